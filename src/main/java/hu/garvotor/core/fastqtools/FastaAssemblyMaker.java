/*
 * Merges one pair of R1/R2 FASTQ files into single assembled reads and writes them
 * gzip-compressed, using as many worker threads as the machine has processors. Workers take a pair
 * under the task lock, assemble it outside the lock, and take the lock again to write a successful
 * assembly, so records from different threads never interleave. Output order therefore need not
 * match input order. allDone() closes both readers and the writer.
 */
package hu.garvotor.core.fastqtools;

import hu.garvotor.core.fastq.FastqRead;
import hu.garvotor.core.fastq.ModifierAssembly;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;
import hu.garvotor.core.processmanager.ParallelTask;
import hu.garvotor.core.processmanager.Parameters;

import java.util.ArrayList;

import javax.swing.SwingWorker;

public class FastaAssemblyMaker {
	public static void main(String[] args) {
		ModifierAssembly assembly=new ModifierAssembly(15, 15, false, true);
		SimpleFileReader readerR1=new SimpleFileReader("w:\\FASTQ\\-= Fastq 2020 =-\\MiSeq-2020-01-17\\1048147126_S60_L001_R1_001.fastq.bgzf");
		SimpleFileReader readerR2=new SimpleFileReader("w:\\FASTQ\\-= Fastq 2020 =-\\MiSeq-2020-01-17\\1048147126_S60_L001_R2_001.fastq.bgzf");
		
		SimpleFileWriter writer=new SimpleFileWriter("D:\\4\\1048147126_fa.fastq.gz",SimpleFileReader.FileReaderWriterType.GZ);
		// Output uses "\n" line endings whatever the platform.
		writer.setLineSeparator("\n");
		ArrayList<Parameters> dummy=new ArrayList<Parameters>();
		Parameters dummypm=new Parameters();
		dummypm.setMaxThreads(Runtime.getRuntime().availableProcessors());
		dummy.add(dummypm);
		
		ParallelTask multi=new ParallelTask(dummy, true) {
			@Override
			public SwingWorker getProcessGUI() {
				return null;
			}
			@Override
			public void before() {
				
				
			}
			@Override
			public Runnable workingThread() {
				
				return new Runnable() {
					@Override
					public void run() {
						while(true) {
							FastqRead read1;
							FastqRead read2;
							
							// Both reads are taken in one critical section so R1 and R2 records
							// stay paired across threads.
							synchronized(lock) {
								read1=readerR1.getOneRead();
								// At end of input the worker just returns; allDone() closes the readers and the writer.
								if (read1==null) {
									return;
									
								}
								read2=readerR2.getOneRead();
							}
							
							assembly.modify(read1, read2, lock);
							
							// Pairs that fail to assemble are left out of the output.
							if (read1.assemblied && !read1.assemblyFailed) {
								synchronized(lock) {
									writer.writeLn(read1.toString());
								}
							}
							
							synchronized(lock) {
								// The update flag is cleared right after printing, under the lock,
								// so only one thread prints each progress value.
								if (readerR1.isUpdateable()) {
									System.out.println(readerR1.getProcent());
									readerR1.setUnUpdateable();
								}
								
							}
						}
						
					}
				};
			}
			@Override
			public void done() {
				
				
			}
			@Override
			public void allDone() {
				readerR1.close();
				readerR2.close();
				writer.close();
			}
			@Override
			public String name() {
				return "n";
			}
		};
		
		
		multi.startProcess();
		
		

	}
}
