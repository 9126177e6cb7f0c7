/*
 * For each selected R1 FASTQ and its R2 mate, assembles read pairs on 6 threads and counts
 * identical trimmed sequences. Only assembled reads longer than 100 are used, with 43 bases cut
 * from each end. Reads with more than 50 converted quality scores of 28 or below are left out of
 * the counts. allDone writes the distinct sequences in getSortedKeys order as FASTA records whose
 * header carries the count: all of them to one file and the first 101 to a second file.
 */
package hu.garvotor.core.io.metagenome;

import hu.garvotor.core.Counter;
import hu.garvotor.core.fastq.FastqRead;
import hu.garvotor.core.fastq.Fastq_Utils;
import hu.garvotor.core.fastq.ModifierAssembly;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;
import hu.garvotor.core.processmanager.ParallelTaskBasic;

import java.io.File;
import java.io.FilenameFilter;

public class MetagenomeBlastFileMaker
{

	public static void main(String[] args)
	{

		File[] files = new File("w:\\FASTQ\\-= Fastq 2021 =-\\2021-02-12-Miseq\\").listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				return name.contains("_R1_") && name.endsWith("fastq.bgzf") && !name.contains("1025058728") && !name.startsWith("CT") && !name.contains("1034969436") && !name.contains("1019701019");
			}
		});
		for (File f : files)
		{
			System.out.println(f);
			SimpleFileReader reader1 = new SimpleFileReader(f);
			// The R2 path replaces every "_R1_" in the full path, including any in folder names.
			SimpleFileReader reader2 = new SimpleFileReader(f.getPath().replaceAll("_R1_", "_R2_"));
			String name = f.getName();
			// Outputs are named by the first 10 characters of the file name; a shorter name
			// throws.
			name = name.substring(0, 10);
			SimpleFileWriter w = new SimpleFileWriter("y:\\Dummy Workspace\\MikrobiomDummy\\upload\\" + name + "_unique.fasta", SimpleFileReader.FileReaderWriterType.PLAINTEXT);
			SimpleFileWriter w2 = new SimpleFileWriter("y:\\Dummy Workspace\\MikrobiomDummy\\upload\\" + name + "_unique1000.fasta", SimpleFileReader.FileReaderWriterType.PLAINTEXT);
			ModifierAssembly assembly = new ModifierAssembly(40, 40, false, true);
			Counter<String> uniques = new Counter<>();
			Counter<Integer> lowQuals = new Counter<>();
			new ParallelTaskBasic(6)
			{
				@Override
				public void allDone()
				{
					System.out.println(lowQuals);
					int ind = 1;
					System.out.println(uniques.size());
					for (String k : uniques.getSortedKeys())
					{
						w.writeLn(">" + ind + ". seq count: " + uniques.value0(k) + System.lineSeparator() + k);
						// ind runs from 1, so records 1 to 101 go to the second file.
						if (ind < 102)
						{
							w2.writeLn(">" + ind + ". seq count: " + uniques.value0(k) + System.lineSeparator() + k);
						}
						ind++;
					}
					w.close();
					w2.close();
				}

				@Override
				public Runnable workingThread()
				{
					return new Runnable()
					{
						@Override
						public void run()
						{
							while (true)
							{
								FastqRead f, r;
								// Both mates are read under one lock so that R1 and R2 records
								// stay paired when several threads pull from the readers.
								synchronized (lock)
								{
									f = reader1.getOneRead();
									if (f == null)
									{
										// Only the main thread closes the readers; the other
										// workers just stop.
										if (inMainThread())
										{
											reader1.close();
											reader2.close();
										}
										break;
									}
									r = reader2.getOneRead();
								}
								if (inMainThread() && reader1.isUpdateable())
								{
									System.out.println(reader1.getProcent());
									reader1.setUnUpdateable();
								}
								assembly.modify(f, r, lock);
								if (f.assemblied && !f.assemblyFailed && f.seq.length() > 100)
								{
									byte[] b = Fastq_Utils.qualityScoreConvert(f.quals);
									int low = 0;;
									for (byte bb : b)
									{
										// Low-quality bases are counted over the whole assembled
										// read, before trimming.
										if (bb <= 28)
										{
											low++;
										}
									}
									String read = f.seq;
									// A read longer than 100 keeps at least 15 bases: length 101
									// leaves 101 - 86 = 15.
									read = read.substring(43, read.length() - 43);
									// Both counters are shared by all workers, so they are updated
									// under the lock.
									synchronized (lock)
									{
										lowQuals.increment(low);
										if (low <= 50)
										{
											uniques.increment(read);
										}
									}
								}
							}
						}
					};
				}
			};
		}
	}
}
