/*
 * Finds a fixed tag in paired reads, keeps only the sequence after it, writes those trimmed reads
 * to one gzipped FASTQ and tallies their first four bases. The constructor does all the work.
 * Worker threads pull read pairs and try to assemble each pair, then align the tag against the
 * assembled read's reverse complement or, when assembly fails, against read 2, with the same
 * acceptance checks either way. The shared readers, the writer and the tally are touched only
 * under the task's lock, and when the task finishes the tally is saved as a three-row table.
 */
package hu.garvotor.core.mateslajos;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.Counter;
import hu.garvotor.core.aligner.sw.SmithWatermanAligner;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.fastq.FastqRead;
import hu.garvotor.core.fastq.ModifierAssembly;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;
import hu.garvotor.core.processmanager.ParallelTaskBasic;

import java.io.File;
import java.util.ArrayList;

public class PreProcessFASTQ {
	
	
	public PreProcessFASTQ(String out, String base1, String sample) {
		
	
	SimpleFileReader reader1 = new SimpleFileReader(new File(base1 + sample + ".R1.fastq.gz"));
	SimpleFileReader reader2 = new SimpleFileReader(new File(base1 + sample + ".R2.fastq.gz"));
	
	// This is the number of tag bases allowed to go unmatched; with the 22-base tag a hit needs at
	// least 18 non-N matches. It is also written into the output name.
	final int mismatch = 4;
	
	
	SimpleFileWriter w1 = new SimpleFileWriter(out + sample + "_CUTTED_mm" + mismatch + "_L001_R1_001.fastq.gz", SimpleFileReader.FileReaderWriterType.GZ);
	
	ModifierAssembly assembly = new ModifierAssembly(20, 30, false, false);
	
	ACGTSequence PB_Tag = new ACGTSequence("TACGCAGACTATCTTTCTAGGG");
	ACGTSequence tagEgeres = new ACGTSequence("GTGAGTTTTAATGACTCCAACTTAAGTGTATGTAAACTTCCGACTTCAACTG");
	int minOverlapLength = 15;
	ACGTSequence tag = PB_Tag;
	
	
	// Counts the first integrationSize bases of every kept sequence and is shared by all workers.
	Counter<String> twobase = new Counter<String>();
	final int integrationSize = 4;
	
	new ParallelTaskBasic(3) {
		
		@Override
		public Runnable workingThread() {
			return new Runnable() {
				
				@Override
				public void run() {
					
					while (true) {
						
						FastqRead r1, r2;
						// Both reads are taken under one lock so that R1 and R2 records stay
						// paired while several threads read at once; a null R1 ends this worker.
						synchronized (lock) { r1 = reader1.getOneRead(); r2 = reader2.getOneRead(); }
						if (r1 == null) return;
						
						
						// Progress and the tally print only from the thread that inMainThread()
						// accepts, and the tally prints under the lock because other workers keep
						// adding to it.
						if (reader1.isUpdateable() && inMainThread()) {
							System.out.println(reader1.getProcent());
							synchronized (lock) {printPercent(twobase);}
							reader1.setUnUpdateable();
						}
						
						
						// When modify sets assemblyFailed, read 2 alone is searched for the tag;
						// otherwise r1 is used, reverse complemented.
						assembly.modify(r1, r2, lock);
						if (r1.assemblyFailed) {
							SmithWatermanAligner.Alignment align = SmithWatermanAligner.standardAlign(tag, new ACGTSequence(r2.seq));
							
							int min_ORF_Size = 15;
							if (align == null || align.getMatchNumber() < min_ORF_Size) continue;
							
							// temp[1] holds the '|' match marks and temp[2] is the line the kept
							// sequence is cut from; marks facing an N are not counted.
							String[] temp = align.detailedAlignment().split("\n");
							
							int match =0;
							for (int i = 0; i < temp[1].length(); i++) {
								if (temp[1].charAt(i) == '|' && temp[2].charAt(i) != 'N')
									match++;
							}
							
							if (temp[1].length() <= tag.length() + 2) continue;
							
							// Example with the 22-base tag: match must be at least 18, and the
							// mark at index 24 must be '|'.
							if (match < tag.length() - mismatch || temp[1].charAt(tag.length() + 2) != '|') continue;
							
							
							// keep only the part of the read after the last matched tag base
							String newSeq = temp[2].substring(temp[1].lastIndexOf("|") + 1);
							
							// Example: 40 kept bases from a 150-base read take
							// quals.substring(110).
							if (newSeq.length() >= min_ORF_Size) {
								// The kept part is the read's tail, and so are its qualities.
								String newQuals = r2.quals.substring(r2.quals.length() - newSeq.length());
								r2.quals = newQuals;
								r2.seq = newSeq;
								synchronized (lock) {
									twobase.increment(newSeq.substring(0, integrationSize));
									
									w1.writeLn(r2.toString());
								}								
							}
							
							
							continue;
						}
						
						// Assembled reads are searched in reverse complement, so the kept part is
						// in that orientation.
						ACGTSequence seq = new ACGTSequence(r1.seq).reverseComplement();
						
						SmithWatermanAligner.Alignment align = SmithWatermanAligner.standardAlign(tag, seq);
						
						int min_ORF_Size = 15;
						if (align == null || align.getMatchNumber() < min_ORF_Size) continue;
						
						String[] temp = align.detailedAlignment().split("\n");
						
						int match =0;
						for (int i = 0; i < temp[1].length(); i++) {
							if (temp[1].charAt(i) == '|' && temp[2].charAt(i) != 'N')
								match++;
						}
						
						if (temp[1].length() <= tag.length() + 2) continue;
						
						// Any exception prints the stack trace and the alignment and stops only
						// this worker; the other workers carry on.
						try {
							if (match < tag.length() - mismatch || temp[1].charAt(tag.length() + 2) != '|') continue;
							
							String newSeq = temp[2].substring(temp[1].lastIndexOf("|") + 1);
							
							if (newSeq.length() >= min_ORF_Size) {
								// The kept part is the reverse complemented read's tail: the reversed qualities' tail.
								String newQuals = new StringBuilder(r1.quals).reverse().substring(r1.quals.length() - newSeq.length());
								r1.quals = newQuals;
								r1.seq = newSeq;
								synchronized (lock) {
									twobase.increment(newSeq.substring(0, integrationSize));
									w1.writeLn(r1.toString());
								}
								
							}
							
						} catch (Exception e) {
							e.printStackTrace();
							System.out.println(align);
							return;
						}
						
					}
					
				}
			};
		}
		
		@Override
		public void done() {
			reader1.close();
			reader2.close();
			
			w1.close();
			
			// Writes three tab-separated rows: the keys, the raw counts, and the percentages of
			// the total with 2 as the precision argument.
			SimpleFileWriter w11 = new SimpleFileWriter(out + sample + "_integration.dat",  SimpleFileReader.FileReaderWriterType.PLAINTEXT);
			ArrayList<String> keys = new ArrayList<String> (twobase.keySet()); 
			w11.writeLn(String.join("\t", keys));
			ArrayList<String> ps0 = new ArrayList<String>(); 
			ArrayList<String> ps = new ArrayList<String>();
			long total = twobase.sum();
			for (String k : keys) {
				ps0.add("" + twobase.value0(k));
				ps.add(Core_Utils.getPercentWithoutSign(twobase.value0(k), total, 2));
			}
			w11.writeLn(String.join("\t", ps0));
			w11.writeLn(String.join("\t", ps));
			w11.close();
		}
	};
	
	
	printPercent(twobase);
}
	
	public static void main(String[] args) {
		
		
		String base1 = "w:\\-= Munka =-\\Jane Doe\\Egér transzpozon\\Fastq\\PB\\";
		base1 = "w:\\-= Munka =-\\Jane Doe\\Egér transzpozon\\Fastq\\PB\\";
		
		String out = "w:\\-= Munka =-\\Jane Doe\\Egér transzpozon\\Fastq\\PB\\Cutted\\";
		out = "w:\\-= Munka =-\\Jane Doe\\Egér transzpozon\\Fastq\\PB\\Cutted\\";
		
		
		
		
		
		for (int i = 1; i <= 1; i++) {
			String sample = "PB" + i + "_liver";
			
			new PreProcessFASTQ(out, base1, sample);
		}
		
	}
	
	/**
	 * Prints the keys, the counts and the percentages of the total as three tab-separated lines,
	 * in the counter's key order.
	 */
	public static void printPercent(Counter<String> twobase) {
		
		ArrayList<String> keys = new ArrayList<String> (twobase.keySet()); 
		System.out.println(String.join("\t", keys));
		ArrayList<String> ps0 = new ArrayList<String>(); 
		ArrayList<String> ps = new ArrayList<String>();
		long total = twobase.sum();
		for (String k : keys) {
			ps0.add("" + twobase.value0(k));
			ps.add(Core_Utils.getPercentWithoutSign(twobase.value0(k), total, 3));
		}
		System.out.println(String.join("\t", ps0));
		System.out.println(String.join("\t", ps));
	}

}
