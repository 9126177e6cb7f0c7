/*
 * Picks one alignment per read end from the serialized SAMRecord .dat files in a temp folder (the
 * folder MergeSamples writes to) and writes the ones it keeps to a single coordinate-sorted,
 * indexed BAM. A sequence dictionary is built first from a tab-separated name/length file, because
 * the writer's header has to list the references. Each input file is loaded whole into a map keyed
 * by read coordinates plus the first-of-pair flag, so the two mates are judged separately. Records
 * on references whose name contains "/" are dropped. Among the rest, the one with the lowest
 * penalty (NM tag plus soft-clipped bases) is kept only when no other record ties it and the
 * penalty is at most 10.
 */
package hu.garvotor.core.io.metagenome;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.io.SimpleFileReader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;

public class GetBestAlignment
{

	public static void main(String[] args)
	{

		// sample only names the output BAM; every .dat file in the input folder is read whatever
		// its name.
		String sample = "1002618523";
		System.out.println("started");
		File[] input = new File("y:\\Dummy Workspace\\BWA mikrobiomok Clear\\Összerakva Temp\\").listFiles(
				new FilenameFilter()
				{
					@Override
					public boolean accept(File dir, String name)
					{
						return name.endsWith(".dat");
					}
				});
		System.out.println(input.length);
		String out = "y:\\Dummy Workspace\\BWA mikrobiomok Clear\\Összerakva\\";

		BamTools bam = new BamTools();
		SAMFileHeader samFileHeaderTemp = new SAMFileHeader();
		samFileHeaderTemp.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		samFileHeaderTemp.addComment("Created by NGS Explorer");

		SAMSequenceDictionary dictionary = new SAMSequenceDictionary();
		SimpleFileReader hreader = new SimpleFileReader("y:\\DeltabiomeTaxons\\Kész\\header.dat");
		while (true)
		{
			String line = hreader.readLine();
			if (line == null)
			{
				break;
			}
			String[] temp = line.split("\t");
			// Each header line must be "name<TAB>length"; a line with one field or a non-numeric
			// length throws and stops the run.
			dictionary.addSequence(new SAMSequenceRecord(temp[0], Integer.parseInt(temp[1])));
		}
		hreader.close();

		samFileHeaderTemp.setSequenceDictionary(dictionary);
		// presorted is false and the header says coordinate order, so the writer sorts records
		// itself, spilling to out as its temp directory, at compression level 5.
		SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true)
		                                                 .setTempDirectory(new File(out))
		                                                 .makeBAMWriter(samFileHeaderTemp, false,
		                                                                new File(out + sample + ".bam"),
		                                                                5);
		for (File in : input)
		{
			System.out.println(in);
			SimpleFileReader reader = new SimpleFileReader(in, SimpleFileReader.FileReaderWriterType.OBJECT);
			HashMap<String, ArrayList<SAMRecord>> map = new HashMap<>();
			while (true)
			{
				Object obj = reader.readObject();
				if (obj == null)
				{
					break;
				}
				SAMRecord rec = (SAMRecord) obj;
				String[] data = Core_Utils.getIlluminaCasava18dot2StyleLociOnlyCoords(rec);
				// Elements 2 and 3 of the read's coordinates plus the first-of-pair flag put every
				// alignment of one read end into the same list.
				String key = data[2] + ":" + data[3] + ":" + rec.getFirstOfPairFlag();
				if (!map.containsKey(key))
				{
					map.put(key, new ArrayList<SAMRecord>());
				}
				map.get(key).add(rec);
			}
			reader.close();
			for (String k : map.keySet())
			{
				ArrayList<SAMRecord> recs = map.get(k);
				try
				{
					// A lone alignment is written with no penalty limit.
					if (recs.size() == 1)
					{
						if (recs.get(0).getReferenceName().contains("/"))
						{
							continue;
						}
						writer.addAlignment(recs.get(0));
					}
					else
					{
						ArrayList<SAMRecord> bests = new ArrayList<>();
						int bestMismatch = Integer.MAX_VALUE;
						for (SAMRecord rec : recs)
						{
							int nm = 0;
							if (rec.getReferenceName().contains("/"))
							{
								continue;
							}
							if (rec.hasAttribute("NM"))
							{
								nm = Integer.parseInt(rec.getAttribute("NM").toString());
							}
							// Soft clips raise the penalty, so a clipped alignment loses to a full
							// one: NM 2 with a 5S clip scores 7.
							for (CigarElement e : rec.getCigar().getCigarElements())
							{
								if (e.getOperator() == CigarOperator.S)
								{
									nm = nm + e.getLength();
								}
							}
							if (nm < bestMismatch)
							{
								bests.clear();
								bestMismatch = nm;
								bests.add(rec);
							}
							else if (nm == bestMismatch)
							{
								bests.add(rec);
							}
						}
						// A tie or a penalty above 10 writes nothing for this read end: penalties
						// 3 and 3 drop both, while 4 and 12 keep the 4.
						if (bests.size() == 1 && bestMismatch <= 10)
						{
							writer.addAlignment(bests.get(0));
						}
						else
						{
							for (SAMRecord rec : bests)
							{
							}
						}
					}
				}
				catch (Exception e)
				{
					// A failure on one group, such as a non-numeric NM, is printed and the
					// remaining groups still run.
					e.printStackTrace();
				}
			}
		}

		// Closing flushes the sorted records and writes the index requested when the writer was
		// built.
		writer.close();
	}
}
