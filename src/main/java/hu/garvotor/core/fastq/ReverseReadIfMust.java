/*
 * Sorts paired reads from up to `lanes` lane files into classes: low quality, failed assembly, bad
 * start (no lock sequence found at the read's start on either strand) and target match. Rejected
 * reads go to one output file per class, and counts and percentages are printed at the end. The
 * constructor fills the static sequence tables, so it must run before those tables are passed to
 * analyse. The writers map is shared between analyse, write and assemlyFailed.
 */
package hu.garvotor.core.fastq;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.aligner.sw.AlignmentScoreConfig;
import hu.garvotor.core.aligner.sw.SmithWatermanAligner;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.io.File;
import java.util.HashMap;

public class ReverseReadIfMust {

	/**
	 * Four targets: index 0 and 1 are given directly, and index 2 and 3 are their reverse
	 * complements. Runs of N mark variable positions.
	 */
	static String[] target_0mm;
	static String[] target_3mm;
	
	/**
	 * Two lock sequences. analyse checks lock[1] first, then lock[0], near the read start.
	 */
	static String[] lock_0m;
	static String[] lock_3m;
	
	Object lock = new Object();

	SimpleFileReader.FileReaderWriterType writeType = SimpleFileReader.FileReaderWriterType.PLAINTEXT;

	/**
	 * Keyed by class name ("lowquality", "assemblyfailed", "badStart", "notTarget"). Filled in
	 * analyse and read by write.
	 */
	HashMap<String, SimpleFileWriter> writers;

	public ReverseReadIfMust() {
		 target_0mm = new String [4];
	        target_0mm[0] = "GCGACGCACACAGCACGCGCAG" + "NNNNNNNNNNNN"+  "AACACGGCGGTTGCC" + "TAATGGTTCAGAAACTATAAAAGG" + "TCTTTGGC" + 
			                "TTCCTATATACATATTGATTCATAGTTGCATTTGCTTTCTTCATCACAGGATT" + "AGCGACGCACACAGCA" +  "NNNNNNNNNNNN" + "GGCCTCCAACACGGCGGTTGCC";
	        target_0mm[1] = "GCGACGCACACAGCACGCGCAG" + "NNNNNNNNNNNN"+  "AACACGGCGGTTGCC" + "TAATGGTTCAGAAACTATAAAAGG" + "TCTTTGGC" + 
                    "TTCATAGATAGATAGATAGATTGATAGTTGCATTTGCTTTCTTCATCACAGGATT" + "AGCGACGCACACAGCA" +  "NNNNNNNNNNNN" + "GGCCTCCAACACGGCGGTTGCC";
            target_0mm[2] = new ACGTSequence(target_0mm[0]).reverseComplement().toString();
    	    target_0mm[3] = new ACGTSequence(target_0mm[1]).reverseComplement().toString();
    	    
    	target_3mm = new String [4];
	    target_3mm[0]="GCGACGCACACAGCACGCGCAGNNNNNNNNNNNNAATACGTCGATTGCCGGTTCAGAAACTATAAAAGGTCTTTGGCTTCCTATATACATATTGATTCATAGTTGCATTTGCTTTCTTCATCACAGGGCTACGTACAAAGCANNNNNNNNNNNNGGCCTCCAACACGGCGGTTGCC";
	    target_3mm[1]="GCGACGCACACAGCACGCGCAGNNNNNNNNNNNNAATACGTCGATTGCCGGTTCAGAAACTATAAAAGGTCTTTGGCTTCATAGATAGATAGATAGATTGATAGTTGCATTTGCTTTCTTCATCACAGGGCTACGTACAAAGCANNNNNNNNNNNNGGCCTCCAACACGGCGGTTGCC";
        target_3mm[2] = new ACGTSequence(target_3mm[0]).reverseComplement().toString();
        target_3mm[3] = new ACGTSequence(target_3mm[1]).reverseComplement().toString();
	    
	    lock_0m = new String[] {
		"GGCAACCGCCGTGTTGGAGGCCNNNNNNNNNNNN" + "TGCTGTGTGCGTCGCTAAT", 
    	"GCGACGCACACAGCACGCGCAGNNNNNNNNNNNN" + "AACACGGCGGTTGCCTAAT"};
	    
	    lock_3m = new String[] {
	    "GGCAACCGCCGTGTTGGAGGCCNNNNNNNNNNNN" +  "TGCTTTGTACGTAGC", 
	    "GCGACGCACACAGCACGCGCAGNNNNNNNNNNNN" +  "AATACGTCGATTGCC"};
	    
	    writers = new HashMap<>();

	}

	/**
	 * f is the lane-1 R1 file. The R2 file and the other lanes are derived from its path by text
	 * replacement, and lanes that have no R1 file are skipped.
	 */
	public void analyse(File f, String[] lock, int lanes, String[] targets) {
		ModifierAssembly assembly = new ModifierAssembly(15, 15, false, true);
		int low_quality = 0;
		int assemblyfailed = 0;
		int assemblyPassed = 0;
		int total = 0;

		int badStart = 0;

		int[] targetsCount = new int[targets.length];

		int goodTarget = 0;
		int goodStart = 0;

		AlignmentScoreConfig c = new AlignmentScoreConfig();
		c.matchScore = 3;
		c.mismatchPenalty = 1;
		c.gapOpenPenalty = 4;
		c.gapExtensionPenalty = 6;

		// A pair is low quality when both reads together have more than 50 bases scoring below 28.
		// For example, 30 + 25 = 55 rejects the pair.
		int lowTreshold = 28;
		int lowCount = 50;

		// replaceAll reads its first argument as a regex, where '.' matches any character. Calling
		// put on the same keys replaces the writers from an earlier call.
		writers.put("lowquality", new SimpleFileWriter(f.getPath().replaceAll(".fastq.bgzf", ".lowquality (Q" + lowTreshold + ", " + lowCount + ").dat"), writeType));

		writers.put("assemblyfailed", new SimpleFileWriter(f.getPath().replaceAll(".fastq.bgzf", ".asemblyfailed.dat"), writeType));

		writers.put("badStart", new SimpleFileWriter(f.getPath().replaceAll(".fastq.bgzf", ".badStart.dat"), writeType));
		writers.put("notTarget", new SimpleFileWriter(f.getPath().replaceAll(".fastq.bgzf", ".notTarget.dat"), writeType));

		
		for (int l = 1; l <= lanes; l++) {
			
			// Replacing "_L001_" with "_L00" + l + "_" yields a well-formed lane name only for l
			// from 1 to 9.
			File ff1 = new File(f.getPath().replaceAll("_L001_", "_L00" + l + "_"));
			File ff2 = new File(f.getPath().replaceAll("_R1_", "_R2_").replaceAll("_L001_", "_L00" + l + "_"));
			
			System.out.println(ff1);
			System.out.println(ff2);
			if (!ff1.exists())
				continue;
			
			SimpleFileReader r1 = new SimpleFileReader(ff1);

			SimpleFileReader r2 = new SimpleFileReader(ff2);

			while (true) {
				FastqRead fr1 = r1.getOneRead();
				if (fr1 == null) {
					r1.close();
					r2.close();
					break;
				}
				total++;
				FastqRead fr2 = r2.getOneRead();
	
				if (lowQuality(lowTreshold, fr1) + lowQuality(lowTreshold, fr2) > lowCount) {
					// The line holds R1, ten N, then the reverse complement of R2. The quality
					// line below uses ten 'A' and R2 reversed, so each quality stays under its
					// base.
					write("lowquality", fr1.seq + "NNNNNNNNNN" + String.valueOf(new ACGTSequence(fr2.seq).reverseComplement()));
					write("lowquality", fr1.quals + "AAAAAAAAAA" + (new StringBuilder(fr2.quals)).reverse());
					low_quality++;
					continue;
				}
				// Keeps the unassembled sequences, because modify changes seq. They are used in
				// the output for reads longer than 200.
				String or1 = fr1.seq;
				String or2 = fr2.seq;
				boolean assemblySuccess = false;
				assembly.modify(fr1, fr2, lock);
				// on a failed assembly retry once with both reads reverse complemented
				if (fr1.assemblied) {
					if (fr1.assemblyFailed) {
						fr1.assemblyFailed = false;
						fr1.assemblied = false;
						fr1.seq = new ACGTSequence(fr1.seq).reverseComplement().toString();
						fr2.seq = new ACGTSequence(fr2.seq).reverseComplement().toString();
						assembly.modify(fr1, fr2, lock);
					}
				}
				// Counts as a failure only when both flags are set after the retry. A pair whose
				// assemblied flag stays false is still treated as a success.
				if (fr1.assemblied && fr1.assemblyFailed) {
					assemblyfailed++;
					assemlyFailed(fr1, fr2);
				} else {
					assemblySuccess = true;
				}

				if (assemblySuccess) {
					assemblyPassed++;

					boolean goodStartedRead = false;

					// A lock match needs more than length − 5 matches and r.pos below 5. Both
					// lock_0m entries are 53 long, so at least 49 matches are needed.
					SmithWatermanAligner.Alignment r = SmithWatermanAligner.standardAlign(new ACGTSequence(fr1.seq), new ACGTSequence(lock[1]), c);

					if ((r != null) && (r.getMatchNumber() > lock[1].length() - 5) && (r.pos < 5)) {
						fr1.seq = new ACGTSequence(fr1.seq).reverseComplement().toString();
						fr1.quals = (new StringBuilder(fr1.quals).reverse()).toString();

						goodStartedRead = true;
					}
					// The checks run in order: lock[1] on the reverse complement, then lock[0] on
					// the read, then lock[0] on the reverse complement. Each hit except the last
					// flips the read and reverses its quals, and the last hit keeps its
					// orientation.
					r = SmithWatermanAligner.standardAlign(new ACGTSequence(fr1.seq).reverseComplement(), new ACGTSequence(lock[1]), c);
					if ((r != null) && (r.getMatchNumber() > lock[1].length() - 5) && (r.pos < 5)) {
						fr1.seq = new ACGTSequence(fr1.seq).reverseComplement().toString();
						fr1.quals = (new StringBuilder(fr1.quals).reverse()).toString();
						goodStartedRead = true;
					} else {
						r = SmithWatermanAligner.standardAlign(new ACGTSequence(fr1.seq), new ACGTSequence(lock[0]), c);
						if ((r != null) && (r.getMatchNumber() > lock[0].length() - 5) && (r.pos < 5)) {
							fr1.seq = new ACGTSequence(fr1.seq).reverseComplement().toString();
							fr1.quals = (new StringBuilder(fr1.quals).reverse()).toString();
							goodStartedRead = true;
						} else {
							r = SmithWatermanAligner.standardAlign(new ACGTSequence(fr1.seq).reverseComplement(), new ACGTSequence(lock[0]), c);
							if ((r != null) && (r.getMatchNumber() > lock[0].length() - 5) && (r.pos < 5)) {
								goodStartedRead = true;
							} else {
								// No check matched, so the sequence and quality lines are written
								// and the pair is counted as a bad start.
								write("badStart", fr1.seq);
								write("badStart", fr1.quals);
								badStart++;
							}
						}
					}
					if (goodStartedRead) {
						goodStart++;
	
						// Picks the target with the highest score above 0. On equal scores the
						// earlier index wins.
						r = null;
						int bestTargetNum = -1;
						int tIndex = 0;
						int bestScore = 0;
						for (String t : targets) {
							SmithWatermanAligner.Alignment targetAlignment = SmithWatermanAligner.standardAlign(new ACGTSequence(fr1.seq), new ACGTSequence(t), c);
							if (targetAlignment.score > bestScore) {
								r = targetAlignment;
								bestTargetNum = tIndex;
								bestScore = targetAlignment.score;
							}
							tIndex++;
						}
	
						// Output for assembled reads longer than 200: the assembled read, the
						// original R1, the reverse complement of R2, and the alignment of R1 with
						// that reverse complement.
						if (fr1.seq.length() > 200) 
						{
							System.out.println(fr1.seq);
							System.out.println(or1);
							System.out.println(new ACGTSequence(or2).reverseComplement());
							SmithWatermanAligner.Alignment pairAlignment = SmithWatermanAligner.standardAlign(new ACGTSequence(or1), new ACGTSequence(or2).reverseComplement(), c);
							System.out.println(pairAlignment.detailedAlignment());
							System.out.println("");
						}
						
						// Needs more than length − 7 matches. A target_0mm entry is 184 long, so
						// at least 178 matches are needed.
						if ((r != null) && (r.getMatchNumber() > targets[bestTargetNum].length() - 7)) 
						{
							targetsCount[bestTargetNum]++;
							goodTarget++;
						} 
						else 
						{
							write("notTarget", fr1.seq);
							write("notTarget", fr1.quals);
							write("notTarget", "");
						}
					}
				}
			}
		}
		System.out.println("total\t" + total);
		System.out.println("lowquality\t" + low_quality + "\t" + Core_Utils.getPercent(low_quality, total));
		System.out.println("assemblyfailed\t" + assemblyfailed + "\t" + Core_Utils.getPercent(assemblyfailed, total));
		// Assembly failures are reported against all reads and against the pairs that passed the
		// quality filter. Bad starts are reported against assembled pairs, and good targets
		// against good starts.
		int goodQuality = total - low_quality;
		System.out.println("assemblyfailed from good quality reads\t\t" + Core_Utils.getPercent(assemblyfailed, goodQuality));
		System.out.println("bad start from assembly passed reads\t" + badStart + "\t" + Core_Utils.getPercent(badStart, assemblyPassed));
		System.out.println("good targets from good started reads (6mm)\t" + goodTarget + "\t" + Core_Utils.getPercent(goodTarget, goodStart));
		for (int i = 0; i < targetsCount.length; i++) {
			System.out.println("target[" + i + "]\t" + targetsCount[i] + "\t" + Core_Utils.getPercent(targetsCount[i], goodTarget));
		}
		// Closes all four writers, which were opened at the start of this call.
		for (SimpleFileWriter w : writers.values()) {
			w.close();
		}
	}

	/**
	 * name must be one of the four keys registered in analyse.
	 */
	public void write(String name, String out) {
		writers.get(name).writeLn(out);
	}

	/**
	 * Counts the bases scoring below low. Scores 30, 20, 27, 28 with low 28 give 2.
	 */
	public int lowQuality(int low, FastqRead fr) {
		int c = 0;
		byte[] l = Fastq_Utils.qualityScoreConvert(fr.quals);
		for (byte q : l) {
			if (q < low) {
				c++;
			}
		}
		return c;
	}

	/**
	 * Uses the same layout as the low-quality output: R1, ten N, the reverse complement of R2, and
	 * the matching quality line.
	 */
	public void assemlyFailed(FastqRead fr1, FastqRead fr2) {
		write("assemblyfailed", fr1.seq + "NNNNNNNNNN" + String.valueOf(new ACGTSequence(fr2.seq).reverseComplement()));
		write("assemblyfailed", fr1.quals + "AAAAAAAAAA" + (new StringBuilder(fr2.quals)).reverse());
	}

	public static void main(String[] args) {
		
		String f = "d:\\NGS eXplorer source\\NGS eXplorer GUI\\workspace\\LalaLock\\35c-0mm.2020-12-01 09-23-36.FASTQ_S3_L001_R1_.fastq.gz";
		f = "d:\\NGS eXplorer source\\NGS eXplorer GUI\\workspace\\LalaLock\\25c-0mm.2020-12-01 09-23-36.FASTQ_S3_L001_R1_.fastq.gz";

		// Must come before lock_0m and target_0mm are read, because they stay null until the
		// constructor fills them.
		ReverseReadIfMust tool = new ReverseReadIfMust();
		
		// Scans lanes L001 to L004 using the 0mm lock and target tables.
		tool.analyse(new File("w:\\FASTQ\\-= Fastq 2020 =-\\NextSeq-2020-11-25\\LockLig\u00e1l\u00e1s\\35c-0mm_S117_L001_R1_001.fastq.bgzf"), lock_0m, 4, target_0mm);
	
	}

}
