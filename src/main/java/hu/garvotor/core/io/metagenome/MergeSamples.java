/*
 * Splits one sample's BAM files into serialized SAMRecord object files in a temp folder, one file
 * for each key built from the first two coordinate fields of each read. Unmapped records
 * (reference "*") are skipped. Writers stay open across all input BAMs, so records with the same
 * key from different files land in one file. All writers are closed only after the last BAM is
 * read.
 */
package hu.garvotor.core.io.metagenome;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;

public class MergeSamples
{

	public static void main(String[] args)
	{
		String sample = "1002618523";
		File[] input = new File("y:\\Dummy Workspace\\BWA mikrobiomok Clear\\" + sample + "\\").listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				// The anonymous filter captures sample, so sample must stay effectively final.
				return name.contains(sample) && name.endsWith(".bam");
			}
		});
		String out = "y:\\Dummy Workspace\\BWA mikrobiomok Clear\\Összerakva Temp\\";
		// Emptying the folder first keeps stale .dat files out, because the next step reads every
		// .dat file in this folder.
		Core_Utils.deleteFolder(out);
		new File(out).mkdirs();

		HashMap<String, SimpleFileWriter> writers = new HashMap<>();

		for (File f : input)
		{
			System.out.println(f);
			BamTools bam = new BamTools(f);
			SAMRecordIterator it = bam.getAllReadIterator();
			while (it.hasNext())
			{
				SAMRecord rec = it.next();
				if (rec.getReferenceName().equals("*"))
				{
					continue;
				}
				String[] coords = Core_Utils.getIlluminaCasava18dot2StyleLociOnlyCoords(rec);
				// Coordinate fields "A" and "B" send the record to "<sample>_A_B.dat".
				String key = coords[0] + "_" + coords[1];
				if (!writers.containsKey(key))
				{
					writers.put(key, new SimpleFileWriter(out + sample + "_" + key + ".dat", SimpleFileReader.FileReaderWriterType.OBJECT));
				}
				writers.get(key).writeObject(rec);
			}
			bam.close();
		}
		for (SimpleFileWriter w : writers.values())
		{
			w.closeObject();
		}
	}
}
