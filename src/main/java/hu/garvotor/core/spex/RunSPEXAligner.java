/*
 * Maps paired-end FASTQ samples into one BAM per sample. The BWA index and the full reference are
 * loaded once and shared by all samples. For each sample, a new BAM writer is attached to the BWA
 * object, and each of the four lanes is processed by a ParallelTaskBasic pool. Its workers pull
 * R1/R2 pairs under a shared lock, merge each pair with ModifierAssembly, trim the merged read and
 * pass it to AlignMultipleSplice. The writer is closed after the lane loop, and the elapsed time
 * is printed.
 */
package hu.garvotor.core.spex;

import htsjdk.samtools.SAMFileWriter;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.aligner.AlignMultipleSplice;
import hu.garvotor.core.aligner.bwa.BWA;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.fastq.FastqRead;
import hu.garvotor.core.fastq.ModifierAssembly;
import hu.garvotor.core.genome.Genome;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.processmanager.ParallelTaskBasic;

import java.io.File;
import java.io.FilenameFilter;

public class RunSPEXAligner {
	static long start;

	public static void main(String[] args) {
		String input = "w:\\-= Munka =-\\2021\\2021-04\\Spex\\";
		input = "w:\\-= Fastq =-\\-= Fastq 2021 =-\\2021-05-05\\Project_CtPanel\\Spex\\";
		input = "w:\\-= Fastq =-\\-= Fastq 2021 =-\\2021-04-21 NextSeq\\ProjectB\\";
		// Only this last assignment of input reaches listFiles.
		input = "w:\\-= Fastq =-\\-= Fastq 2020 =-\\NextSeq-2020-09-02\\SPEX\\";
		String output = "y:\\temp workspace\\2020-05-13 SPEX 2020-09-02\\";
		String temp = "D:\\5\\";
		File[] samples = new File(input).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Only lane-1 R1 files are accepted, giving one entry per sample. The other lanes
				// and the R2 files are derived from this name later.
				return name.contains("_R1_") && name.contains("_L001_") && !name.endsWith(".zindex");
			}
		});

		Genome g = new Genome(
				"d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\homo_sapiens\\release-95 - homo sapiens.zgenome");

		BWA bwa = new BWA();
		bwa.setGenome(g);
		bwa.loadToMapping();
		bwa.getGenome().loadFullReference();
		bwa.setMaxHit(100);
		ModifierAssembly assembly = new ModifierAssembly(15, 15, false, true);

		for (File f : samples) {
			AlignMultipleSplice aligner = new AlignMultipleSplice(bwa);
			System.out.println(f);
			String sample = f.getName();
			// The sample name is the file name up to "_L001", and "v6.bam" is appended to it for
			// the output file.
			sample = sample.substring(0, sample.indexOf("_L001"));

			String bamFile = output + sample + "v6.bam";
			System.out.println(bamFile);
			File bam = new File(bamFile);
			File coi = new File(bam.getPath().replaceAll(".bam", ".coi"));
			// Any existing .coi file beside the output BAM is deleted before the new BAM is
			// written.
			coi.delete();
			start = System.nanoTime();
			BamTools bamtools = new BamTools();
			bamtools.setTemp(temp);

			SAMFileWriter writer = bamtools.newBam(bam, g);
			// Pointing bwa.writer at this sample's writer sends this sample's output into its own
			// BAM.
			bwa.writer = writer;

			for (int i = 0; i < 4; i++) {
				// Lane paths come from swapping "_L001_" for "_L00n_", so i = 2 opens the "_L003_"
				// file.
				final File inputFastq = new File(f.getPath().replaceAll("_L001_", "_L00" + (i + 1) + "_"));

				System.out.println("start to map: " + inputFastq);
				// The worker count is the number of available processors minus two.
				new ParallelTaskBasic(Runtime.getRuntime().availableProcessors() - 2, true) {
					SimpleFileReader reader;
					SimpleFileReader reader2;

					@Override
					public void before() {
						System.out.println(Thread.currentThread().getName() + " start");
						reader = new SimpleFileReader(inputFastq);
						// The mate file is found by replacing "_R1_" with "_R2_", so both readers
						// must hold reads in the same order.
						reader2 = new SimpleFileReader(inputFastq.getPath().replaceAll("_R1_", "_R2_"));
					}

					int count = 0;

					@Override
					public void allDone() {
						reader.close();
						reader2.close();
						System.out.println("Lane done");
					}

					@Override
					public Runnable workingThread() {

						return new Runnable() {
							@Override
							public void run() {
								System.out.println("thread " + Thread.currentThread().getName() + " start");
								while (true) {
									FastqRead read;
									FastqRead read2;
									// Both reads are taken inside one lock so that R1 and R2 stay
									// paired across threads. The shared count is only changed
									// here.
									synchronized (lock) {
										read = reader.getOneRead();
										if (read == null) {
											System.out.println(Thread.currentThread().getName() + " break");
											break;
										}
										read2 = reader2.getOneRead();
										count++;

										if (reader.isUpdateable()) {
											System.gc();
											reader.setUnUpdateable();
										}
										// Every 1000 pairs, memory use, the reader's percentage
										// and the count are printed.
										if (count % 1000 == 0)
											System.out.println(Core_Utils.currentDate() + " Max: "
													+ Core_Utils.humanReadableByteCount(Runtime.getRuntime().maxMemory(), true) + " free: "
													+ Core_Utils.humanReadableByteCount(Runtime.getRuntime().freeMemory(), true) + " total: "
													+ Core_Utils.humanReadableByteCount(Runtime.getRuntime().totalMemory(), true) + " "
													+ reader.getProcent() + "% " + count);
									}

									// The same lock is passed to modify. Pairs whose assembly
									// failed are skipped without aligning.
									assembly.modify(read, read2, lock);
									if (read.assemblyFailed)
										continue;
									try {
										// The last 35 bases and qualities are cut off. If a string
										// is too short, the exception is printed and the read is
										// still aligned with whatever was trimmed before the
										// failure.
										read.seq = read.seq.substring(0, read.seq.length()-35);
										read.quals = read.quals.substring(0, read.quals.length()-35);
									} catch (Exception e) {
										e.printStackTrace();
									}

									aligner.alignRead(read);

								}
							}
						};
					}
				};

			}
			writer.close();
			// start is reset for each sample, so the time printed covers only that sample.
			System.out.println(" Total time: " + Core_Utils.convertNanotimeTo_HH_mm_ss((System.nanoTime() - start)));
		}
	}
}
