/*
 * Runs over a fixed list of paired-end FASTQ files and, for each one, assembles R1/R2 read pairs
 * in parallel worker threads and tallies the assembled reads. Each worker takes one pair from the
 * two readers under the task's lock and merges it with ModifierAssembly. It then counts trimmed
 * sequences, 20-base prefixes and matches against each primer triple. The counters and the read
 * count are shared by all workers of one task, and allDone() reports them. The R2 path is derived
 * from the R1 path by replacing _R1_ with _R2_, so both files must sit side by side.
 */
package hu.garvotor.core.fastq;

import hu.garvotor.core.Counter;
import hu.garvotor.core.aligner.sw.AlignmentScoreConfig;
import hu.garvotor.core.aligner.sw.SmithWatermanAligner;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.processmanager.ParallelTask;
import hu.garvotor.core.processmanager.Parameters;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingWorker;

public class WereAreSPOPs {
	public static void main(String[] args) {
		
		ArrayList<String> files=new ArrayList<String>();
		
		files.add("w:\\FASTQ\\-= Fastq 2020 =-\\MiniSeq-2020-08-12\\SPEX\\SPEX-prosztata_S52_L001_R1_001.fastq.gz");
		
		files.add("w:\\FASTQ\\-= Fastq 2020 =-\\MiniSeq-2020-09-23\\SPEX\\cDNS-prosztatamix_S49_L001_R1_001.fastq.gz");
		files.add("w:\\FASTQ\\-= Fastq 2020 =-\\MiniSeq-2020-09-23\\SPEX\\cDNS-SPOP5_S50_L001_R1_001.fastq.gz");
		
		files.add("w:\\FASTQ\\-= Fastq 2020 =-\\MiniSeq-2020-09-11\\SPEX\\SPEX1_S49_L001_R1_001.fastq.bgzf");
		files.add("w:\\FASTQ\\-= Fastq 2020 =-\\MiniSeq-2020-09-11\\SPEX\\SPEX2_S50_L001_R1_001.fastq.gz");
		files.add("w:\\FASTQ\\-= Fastq 2020 =-\\MiniSeq-2020-09-11\\SPEX\\SPEX3_S51_L001_R1_001.fastq.gz");
		files.add("w:\\FASTQ\\-= Fastq 2020 =-\\MiniSeq-2020-09-11\\SPEX\\SPEX4_S52_L001_R1_001.fastq.gz");
		files.add("w:\\FASTQ\\-= Fastq 2020 =-\\MiniSeq-2020-09-11\\SPEX\\SPEX5_S53_L001_R1_001.fastq.gz");
		files.add("w:\\FASTQ\\-= Fastq 2020 =-\\MiniSeq-2020-09-23\\SPEX\\cDNS-SPOP6_S51_L001_R1_001.fastq.gz");
		
		// One assembler instance is shared by every file and every worker thread, and each modify
		// call is passed the task's lock.
		ModifierAssembly assembly=new ModifierAssembly(15, 15, false, false);
		
		// Each entry is {primer, label, longer target}: a read matched to element 0 is counted
		// under element 1, and only then is it checked against element 2.
		ArrayList<String[]> primers=new ArrayList<String[]>();
		
		primers.add(new String[] {"CCTTGGCATTCAGGATGGAG","SPOP5","ATTCAGGATGGAGAATTTGAATTTTGCCCGAACTTCACTC"});
		primers.add(new String[] {"CCGTTGGCCTCATCCAAAAG","SPOP6","TCATCCAAAAGAAAATCTCTACGGATGAATTTCTTGAATC"});
		
		primers.add(new String[] {"ATTCCTCACTGATTGCTCTTA","TP53 ecxon6","ATTCCTCACTGATTGCTCTTA"});
		
		for(String f:files) {
			
			// Counts the first 20 bases of each assembled read longer than 36 bases; allDone()
			// prints these with their reverse complements.
			Counter<String> mistery=new Counter<String>();
			
			System.out.println(new File(f).getName());
			
			// primerAcc counts reads whose local alignment to a primer has fewer than 3
			// mismatches; spopAcc counts those that also align to the longer target with the same
			// limit.
			Counter<String> primerAcc=new Counter<String>();
			Counter<String> spopAcc=new Counter<String>();
			
			SimpleFileReader reader1 = new SimpleFileReader(f);
			SimpleFileReader reader2 = new SimpleFileReader(f.replaceAll("_R1_", "_R2_"));
		
			Parameters param=new Parameters();
			param.setMaxThreads(Runtime.getRuntime().availableProcessors());
			
			ArrayList<Parameters> params=new ArrayList<>();
			params.add(param);
			
			// Counts each assembled read with its last 37 bases removed; allDone() merges these
			// keys by prefix.
			Counter<String> seqs=new Counter<String>();
			
			ParallelTask task=new ParallelTask(params, true) {
				
				// Replaced in before() by the scoring used for every alignment in this task.
				AlignmentScoreConfig config=new AlignmentScoreConfig();
				
				// Incremented only inside the lock, once per R1 read taken.
				int count=0;
				
				@Override
				public SwingWorker getProcessGUI() {
					return null;
				}
				@Override
				public void before() {
					// Only the match score and mismatch penalty are set, so every other setting
					// keeps AlignmentScoreConfig's defaults.
					config=new AlignmentScoreConfig();
					config.mismatchPenalty=1;
					config.matchScore=5;
				}
				@Override
				public Runnable workingThread() {
					return new Runnable() {
						@Override
						public void run() {
							while(true) {
								FastqRead read1;
								FastqRead read2;
								
								// R1 and R2 are read in one critical section so pairs stay in step
								// across threads; the first worker to reach the end of R1 closes
								// both readers and returns.
								synchronized (lock) {
									read1 = reader1.getOneRead();
									if (read1 == null) {
										reader1.close();
										reader2.close();
										return;
										
									}
									read2 = reader2.getOneRead();
									count++;
								}
								
								assembly.modify(read1, read2, lock);
								
								if (read1.assemblied && !read1.assemblyFailed) {
									
									// The key drops the last 37 bases, e.g. a 100-base read is
									// counted by its first 63 bases.
									if (read1.seq.length()>36) {
										seqs.increment(read1.seq.substring(0, read1.seq.length()-37));
										mistery.increment(read1.seq.substring(0, 20));
									}
									
									
									
									for(String[] p:primers) {
										
										// The longer target is aligned only after the primer
										// matched, so for each label spopAcc never exceeds
										// primerAcc; one read can still count under several
										// labels.
										SmithWatermanAligner.Alignment alignment = SmithWatermanAligner.standardAlign(new ACGTSequence(read1.seq), new ACGTSequence(p[0]), config);
										
										if (alignment!=null && alignment.numMismatches<3) {
											primerAcc.increment(p[1]);
											
											alignment = SmithWatermanAligner.standardAlign(new ACGTSequence(read1.seq), new ACGTSequence(p[2]), config);
											if (alignment!=null && alignment.numMismatches<3) {
												spopAcc.increment(p[1]);
											}
										}
									}
									
									if (read1.seq.contains("CCTTGGCATTCAGGATGGAGAAAGCAAAGATTACCTGTCACTTTACCTGTTACTGGTCAGCTGTCCAAAGAGTGAAG")) {
										
										
										
									}
									
								}
								
								// Clearing the reader's update flag under the lock means each
								// progress value is printed by one thread only.
								synchronized (lock) {
									if (reader1.isUpdateable()) {
										reader1.setUnUpdateable();
										
										System.out.println(reader1.getProcent());
										
										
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
					
					System.out.println(new File(f).getName());
					System.out.println("total read "+count);
					
					ArrayList<String> keys=new ArrayList<String>(seqs.keySet());
					Collections.sort(keys, new Comparator<String>() {

						@Override
						public int compare(String o1, String o2) {
							
							// Comparing o2 to o1 sorts by descending length; the sort is stable,
							// so equal-length keys keep their key-set order.
							return Integer.compare(o2.length(), o1.length());
						}
					});
					
					Counter<String> finalCollected=new Counter<String>();
					
					// longest sequences first, so shorter prefixes are merged into an already collected longer one
					for(String orig:keys) {
						
						boolean found=false;
						
						// Keys seen only once are dropped. A key joins the first collected key it
						// is a prefix of, e.g. with ACGTAC (3) already collected, ACG (2) raises
						// it to 5; otherwise the key becomes a new entry.
						if (seqs.value0(orig)>1) {
							for(String c:finalCollected.keySet()) {
								
								if (c.startsWith(orig)) {
									finalCollected.increment(c, seqs.value0(orig));
									found=true;
									break;
								}
							}
							
							if (!found) {
								finalCollected.increment(orig, seqs.value0(orig));
							}
						}
					}
					
					System.out.println("primer "+String.valueOf(primerAcc));
					System.out.println("spop "+String.valueOf(spopAcc));
					
					
					
					for(String s:finalCollected.getSortedKeys(100, false)) {
						
					}
					
					
					
					for(String k:mistery.getSortedKeys(100, false)) {
						
						// Each listed prefix is printed with its reverse complement and, after a
						// tab, its count.
						System.out.println(k+" "+new ACGTSequence(k).reverseComplement()+"\t"+mistery.value0(k));
						
					}
				}
				@Override
				public String name() {
					return "";
				}
			};
			
			// A new task with its own readers, counters and read count is built and started for
			// each file.
			task.startProcess();
		}
		
	}
}
