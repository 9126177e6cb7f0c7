/*
 * Builds and prints a shell command that maps one gzipped FASTQ file against a FASTA reference
 * with bwa mem and keeps only the mapped records with samtools, turning Windows drive paths into
 * /mnt/ paths. Separately, searchSiteFastq streams paired gzipped FASTQ lanes through worker
 * threads that take R1/R2 reads together under a shared lock and pass each read to findSequence
 * for four fixed probe/locus pairs. findSequence aligns the read to a short probe with a
 * bit-parallel Smith-Waterman and skips reads that mostly match the surrounding locus. For each
 * hit it counts the site and writes the read part before or after the probe as a new FASTQ record.
 * Counter and writer updates all go through the same lock object the workers use for reading.
 */
package hu.garvotor.core.fehertamas;

import hu.garvotor.core.Counter;
import hu.garvotor.core.aligner.sw.BitParallelSmithWaterman;
import hu.garvotor.core.aligner.sw.SmithWatermanAligner;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.fastq.FastqRead;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;
import hu.garvotor.core.processmanager.ParallelTaskBasic;

import java.io.File;
import java.util.regex.Pattern;

public class CollectSitesFeherTamas {

	/**
	 * Hit tallies keyed by the site label plus " F"; findSequence increments them inside the
	 * worker lock, because several threads update the map at once.
	 */
	Counter<String> counts = new Counter<String>();
	/**
	 * Gzip FASTQ output that searchSiteFastq opens and every worker writes to; each write is done
	 * under the shared lock so records do not interleave.
	 */
	SimpleFileWriter w1;
	SimpleFileWriter w2;
	
	/**
	 * Only runs the constructor, which prints the mapping command; no reads are scanned from here.
	 */
	public static void main(String[] args) {
		new CollectSitesFeherTamas();
	}

	// converts a Windows path (e.g. "w:\dir\file") into its /mnt/ mount path
	public String formatPath(String p) {
		// Example: "w:\a\b" gives "w" from the first character and "\a\b" after the colon, so the
		// result is "/mnt/w/a/b". Pattern.quote is needed because a lone backslash is a regex
		// escape in replaceAll. Input shorter than two characters throws.
		return "/mnt/" + p.substring(0, 1).toLowerCase() + p.substring(2).replaceAll(Pattern.quote("\\"), "/");
	}

	public CollectSitesFeherTamas() {

		// Used only as bwa's -t value in the printed command.
		int threads = 8;

		File r1 = new File("w:\\-= Fastq =-\\-= Fastq 2021 =-\\2021-06-30\\KovacsB\\Collected\\FT3_S133_L001_R1_001.fastq.gz");

		File file = new File("w:\\-= Munka =-\\Kovacs Bela\\2021-06-30\\mapping\\integrations\\FT3.integrations.bam");
		File indexFile = new File("w:\\-= Munka =-\\Kovacs Bela\\2021-06-30\\data\\BL21-ISKO_IS3_VioAE.fasta");
		// Each path is wrapped in single quotes so the spaces and dashes in the folder names stay
		// one shell argument. The -F 4 option makes samtools view drop records flagged unmapped,
		// and -o names the output file. The command is printed, not executed.
		String command = "bwa mem -t " + threads + " '" + formatPath(indexFile.getPath()) + "' '"
				+ formatPath(r1.getPath()) + "' | samtools view -F 4 -o '" + formatPath(file.getPath()) + "'";


		System.out.println(command);

	}

	/**
	 * Lanes are handled one after another, each by a new eight-worker task, and every lane's hits
	 * go into the single file opened below, which is closed once the loop ends.
	 */
	public void searchSiteFastq(String name, int lanes, String out) {

		File outFile1 = new File(out + "_L001_R1_001.fastq.gz");
		File outFile2 = new File(out + "_L001_R2_001.fastq.gz");

		w1 = new SimpleFileWriter(outFile1, SimpleFileReader.FileReaderWriterType.GZ);

		for (int i = 1; i <= lanes; i++) {
			// Lane numbers are glued after "_L00", so i = 2 gives "..._L002_R1_001.fastq.gz"; this
			// pattern only fits one-digit lanes.
			File read1 = new File(name + "_L00" + i + "_R1_001.fastq.gz");
			File read2 = new File(name + "_L00" + i + "_R2_001.fastq.gz");

			SimpleFileReader reader1 = new SimpleFileReader(read1);
			SimpleFileReader reader2 = new SimpleFileReader(read2);

			// workingThread supplies the loop each worker runs, and done releases both readers of
			// this lane.
			new ParallelTaskBasic(8) {
				
				@Override
				public Runnable workingThread() {
					return new Runnable() {
						
						@Override
						public void run() {
							while (true) {
								FastqRead r1;
								FastqRead r2;
								
								// R1 and R2 are pulled in one lock block, so each R1 keeps its own
								// R2; done() closes the readers once every worker has ended.
								synchronized (lock) {
									r1 = reader1.getOneRead();
									r2 = reader2.getOneRead();
								}
								
								// The loop stops only when R1 runs out; R2 is read in the same
								// step, so the two files stay paired only while they hold the same
								// number of reads.
								if (r1 == null) {
									break;
								}
								
								
								
								// Progress is printed when the reader marks itself updateable and
								// inMainThread accepts the caller; setUnUpdateable clears the mark
								// so one print happens per update.
								synchronized (lock) {
									if (reader1.isUpdateable()) {
										if (inMainThread()) {
											System.out.println(reader1.getProcent());
											reader1.setUnUpdateable();
										}
									}
								}
								
								
								// Each of the four sites is checked on R1: a 25-base probe, the
								// locus it sits in, the lock, the label for the output record, and
								// whether to keep the bases before the probe (true only for the
								// first site) or after it.
								findSequence(r1, new ACGTSequence("TGATCCTACCCACGTAATATGGACA"), new ACGTSequence("GGCGATAATCCTGAATACGCTATACCACAAAAAGTGACGATTAGTATTGGCGCTGTTGTGACTCAGGAAAATGCGTTAAACCCAAATGAGATCTATCGACTGGCTGATAACGCACTTTACGAGGCGAAAGAGACCGGGCGTAATAAGGTGGTTGTGAGGGATGTGGTGAATTTTTGTGAGTCACCATAAAGCGGCATTTTGATCCTACCCACGTAATATGGACACAGGCCTAAGCGAGGTTCTTGTTTTCAAATTGTTCCGGACTGAGGCCGCCACACCAACTGTGCCGCCGCCACCGATTGTAATCACATTCGATATAATTAAACACCGTTGCCCGCATTATTTCCCGGCTGATAAAGTGTTCTCCATGGATACATTCCACTTTCAGCGAATGAAAGAAGCTTTCCACG"), lock, "649K", true, w1);
								findSequence(r1, new ACGTSequence("GCCCATGCCGAGGGCAGAGCGTAAT"), new ACGTSequence("ATCGGCGAGCAGGCCGCCAGCCATTGGGCCGAGCAACGCACCACTAACGCCGCCTGTGGAGAGCGTACCCAGCGCCCAGCCGCTTTTATTACGCGGTACTTGTGTGGCGATAAGAGCATTAGCGTTGGGGACAAATCCGCCAAGTAACCCAAGAAGCGCCCGCAGGATCAAAAACTGCCAGATATTTTGTGCCAGCCCCATCAACACCATCACGATGCCCATGCCGAGGGCAGAGCGTAATAGCATGAGTTTTCGGCCTTTACGGTCGGCGAGTCCACCCCAAAACGGTGAGGCGATGGCCGAAAATAAAAATGTAATGCTGAAGACAATACCGGACCACATATTCAGGGCGGAGTGACCGGTAACGCCAAGCTGCTCAACGTAGAGGGGTAAGAAGGGCATTACCAGACTGAAGGCGGCACCGGTAAGAAAACAGCCTAGCCAGGCGACGATCAGGTTTCGTTTCCAGTTTATAGGGGTGTCATT"), lock, "677K", false, w1);
								findSequence(r1, new ACGTSequence("TTTGGTCTGTTGCAGCGCGGTCGTG"), new ACGTSequence("AATCTATCTGCGCGATAAAGTCGGCAAACTGGGGGTTGCACCGTTAACCAGTATGTTCCTGTTTGGGCCGAACCAACCGTCGCCTGCAAATAACTATCGTCCGGAGTTGCACGACTCTAACGGTCTCTCTATCCATGCCGGTAATGGCGAATGGATCTGGCGTCCGTTGAATAACCCGAAACATTTAGCGGTCAGCAGCTTCTCCATGGAAAACCCGCAAGGCTTTGGTCTGTTGCAGCGCGGTCGTGATTTCTCCCGCTTTGAAGATCTCGATGATCGTTACGATCTCCGTCCAAGCGCATGGGTGACTCCGAAAGGGGAGTGGGGTAAAGGCAGCGTTGAGCTGGTGGAAATTCCAACCAACGATGAAACCAACGATAACATCGTCGCTTACTGGACGCCGGATCAGCTGCCGGAGCCGGGTAAAGAGATGAACTTTAAATACACCATCACCTTCAGCCGTGATGAAGACAAACTGCA"), lock, "672K", false, w1);
								findSequence(r1, new ACGTSequence("TGTCCACTATTGCTGGGTAAGATCA"), new ACGTSequence("TGCAATCTCGGTAGACATCTCCAGTTCACGTTCAGAAGACGTCTGCTGATTTTGCTGTTTACTGCGCCAGTTGTAGAGTTGTGATTCATACAGGCTGAGTTCACGGGCTGCGGCAGTAACACCGATGCGTTCAGCAAGCTTCAGGGCTTCACTGCGAAATTCAGGCGAATGCTGTTTACGGGGTTTTTTACTGGTTGATACTGTTTTTGTCATGTGAGTCACCTCTGACTGAGAGTTTACTCACTTAGCCGCGTGTCCACTATTGCTGGGTAAGATCATGACTCGCTTCGCTCGCCCTGCGGGCAGCCCGCTCACTGCGTTCACGGTCTGTCCAACTGGCTGTCGCCAGTTGTCGAACCCCGGTCGGGGCTTCTCATCCCCCCGGTGTGTGCAATATACGAAAAAAAAGCCCGTACTTTCGTACGA"), lock, "659K", false, w1);
								
								
								// The same four checks on the mate; its hits go to the same output
								// under the mate's own header.
								findSequence(r2, new ACGTSequence("TGATCCTACCCACGTAATATGGACA"), new ACGTSequence("GGCGATAATCCTGAATACGCTATACCACAAAAAGTGACGATTAGTATTGGCGCTGTTGTGACTCAGGAAAATGCGTTAAACCCAAATGAGATCTATCGACTGGCTGATAACGCACTTTACGAGGCGAAAGAGACCGGGCGTAATAAGGTGGTTGTGAGGGATGTGGTGAATTTTTGTGAGTCACCATAAAGCGGCATTTTGATCCTACCCACGTAATATGGACACAGGCCTAAGCGAGGTTCTTGTTTTCAAATTGTTCCGGACTGAGGCCGCCACACCAACTGTGCCGCCGCCACCGATTGTAATCACATTCGATATAATTAAACACCGTTGCCCGCATTATTTCCCGGCTGATAAAGTGTTCTCCATGGATACATTCCACTTTCAGCGAATGAAAGAAGCTTTCCACG"), lock, "649K", true, w1);
								findSequence(r2, new ACGTSequence("GCCCATGCCGAGGGCAGAGCGTAAT"), new ACGTSequence("ATCGGCGAGCAGGCCGCCAGCCATTGGGCCGAGCAACGCACCACTAACGCCGCCTGTGGAGAGCGTACCCAGCGCCCAGCCGCTTTTATTACGCGGTACTTGTGTGGCGATAAGAGCATTAGCGTTGGGGACAAATCCGCCAAGTAACCCAAGAAGCGCCCGCAGGATCAAAAACTGCCAGATATTTTGTGCCAGCCCCATCAACACCATCACGATGCCCATGCCGAGGGCAGAGCGTAATAGCATGAGTTTTCGGCCTTTACGGTCGGCGAGTCCACCCCAAAACGGTGAGGCGATGGCCGAAAATAAAAATGTAATGCTGAAGACAATACCGGACCACATATTCAGGGCGGAGTGACCGGTAACGCCAAGCTGCTCAACGTAGAGGGGTAAGAAGGGCATTACCAGACTGAAGGCGGCACCGGTAAGAAAACAGCCTAGCCAGGCGACGATCAGGTTTCGTTTCCAGTTTATAGGGGTGTCATT"), lock, "677K", false, w1);
								findSequence(r2, new ACGTSequence("TTTGGTCTGTTGCAGCGCGGTCGTG"), new ACGTSequence("AATCTATCTGCGCGATAAAGTCGGCAAACTGGGGGTTGCACCGTTAACCAGTATGTTCCTGTTTGGGCCGAACCAACCGTCGCCTGCAAATAACTATCGTCCGGAGTTGCACGACTCTAACGGTCTCTCTATCCATGCCGGTAATGGCGAATGGATCTGGCGTCCGTTGAATAACCCGAAACATTTAGCGGTCAGCAGCTTCTCCATGGAAAACCCGCAAGGCTTTGGTCTGTTGCAGCGCGGTCGTGATTTCTCCCGCTTTGAAGATCTCGATGATCGTTACGATCTCCGTCCAAGCGCATGGGTGACTCCGAAAGGGGAGTGGGGTAAAGGCAGCGTTGAGCTGGTGGAAATTCCAACCAACGATGAAACCAACGATAACATCGTCGCTTACTGGACGCCGGATCAGCTGCCGGAGCCGGGTAAAGAGATGAACTTTAAATACACCATCACCTTCAGCCGTGATGAAGACAAACTGCA"), lock, "672K", false, w1);
								findSequence(r2, new ACGTSequence("TGTCCACTATTGCTGGGTAAGATCA"), new ACGTSequence("TGCAATCTCGGTAGACATCTCCAGTTCACGTTCAGAAGACGTCTGCTGATTTTGCTGTTTACTGCGCCAGTTGTAGAGTTGTGATTCATACAGGCTGAGTTCACGGGCTGCGGCAGTAACACCGATGCGTTCAGCAAGCTTCAGGGCTTCACTGCGAAATTCAGGCGAATGCTGTTTACGGGGTTTTTTACTGGTTGATACTGTTTTTGTCATGTGAGTCACCTCTGACTGAGAGTTTACTCACTTAGCCGCGTGTCCACTATTGCTGGGTAAGATCATGACTCGCTTCGCTCGCCCTGCGGGCAGCCCGCTCACTGCGTTCACGGTCTGTCCAACTGGCTGTCGCCAGTTGTCGAACCCCGGTCGGGGCTTCTCATCCCCCCGGTGTGTGCAATATACGAAAAAAAAGCCCGTACTTTCGTACGA"), lock, "659K", false, w1);

								
							}
						}
					};
				}

				@Override
				public void done() {
					reader1.close();
					reader2.close();
				}
			};


			
		}
		
		w1.close();

	}

	/**
	 * Returns nothing and works only by side effects. The forward read is tried first, and the
	 * reverse complement only if the forward read fails the test. Any exception inside, for
	 * example from substring bounds, is caught, and that read then gives no output.
	 */
	public void findSequence(FastqRead rec, ACGTSequence ps, ACGTSequence origin, Object lock, String name, boolean prefix, SimpleFileWriter w) {
		
		ACGTSequence currSeq = new ACGTSequence(rec.seq);
		String currQual = rec.quals;
		
		SmithWatermanAligner.Alignment align = BitParallelSmithWaterman.alignBlockDetailed(currSeq, ps,10);
		// The locus alignment takes the locus first and the read second; a null result from either
		// call means no alignment and is treated as no hit.
		SmithWatermanAligner.Alignment originAlign = BitParallelSmithWaterman.alignBlockDetailed(origin, currSeq,50);
		
		// reads that lie almost entirely within the original locus are skipped
		boolean isOrigin = false;
		if (originAlign != null) {
			// Example: a 151-base read counts as lying in the locus once 141 or more of its bases
			// match it.
			if (originAlign.getMatchNumber() >= currSeq.length() - 10) {
				isOrigin = true;
			}
		}
		String newSeq = null;
		String newQual = null;
		
		try {
			// With a 25-base probe, 23 matches leave room for at most two mismatched or missing
			// positions.
			if (align != null && align.getMatchNumber() >= 23 && !isOrigin) {

				synchronized (lock) {
					counts.increment(name + " F");
				}
			
				// Row 0 is used as the read row and row 1 as the match row; start and end are the
				// columns of the first and last "|" mark.
				String[] temp = align.detailedAlignment().split("\n");
				int start = temp[1].indexOf("|");
				int end = temp[1].lastIndexOf("|");
				
				if (prefix) {
					// The read row from column 3 up to the first match mark gives the bases before
					// the probe. Example: start = 13 gives 10 bases and quality characters 0 to 9.
					newSeq = temp[0].substring(3, start);
					newQual = currQual.substring(0, newSeq.length());
				} else {
					// The rows carry a 3-column prefix, so end - 2 is the read base just after the
					// last match mark; the downstream flank runs from there to the read's end.
					newSeq = currSeq.subString(end-2, currSeq.length()).toString();
					// The qualities are the matching tail. Example: a 150-base read with end - 2 =
					// 120 keeps the last 30 bases and the last 30 quality characters.
					newQual = currQual.substring(currQual.length() - newSeq.length());
				}

				
				// Pieces under 15 bases are not written, but the site was already counted above.
				// The record keeps the read header and puts the site label on the "+" line.
				if (newSeq.length() >= 15) {
					synchronized (lock) {
						w.writeLn(new FastqRead(rec.header, newSeq, "+" + name, newQual).toString());
					}
				}
			} else {
				// retry on the reverse complement of the read
				currSeq = new ACGTSequence(rec.seq).reverseComplement();
				// Reversing the qualities keeps each one aligned with its base in the
				// reverse-complemented sequence.
				currQual = new StringBuilder(rec.quals).reverse().toString();
				align = BitParallelSmithWaterman.alignBlockDetailed(currSeq, ps,10);
				originAlign = BitParallelSmithWaterman.alignBlockDetailed(origin, currSeq,50);
				
				isOrigin = false;
				if (originAlign != null) {
					if (originAlign.getMatchNumber() >= currSeq.length() - 10) {
						isOrigin = true;
					}
				}
				
				if (align != null && align.getMatchNumber() >= 23 && !isOrigin) {

					synchronized (lock) {
						counts.increment(name + " F");
					}
				
					String[] temp = align.detailedAlignment().split("\n");
					int start = temp[1].indexOf("|");
					int end = temp[1].lastIndexOf("|");
					
					if (prefix) {
						newSeq = temp[0].substring(3, start);
						newQual = currQual.substring(0, newSeq.length());
					} else {
						newSeq = currSeq.subString(end-2, currSeq.length()).toString();
						newQual = currQual.substring(currQual.length() - newSeq.length());
					}

					synchronized (lock) {
					}
					
					
					if (newSeq.length() >= 15) {
						synchronized (lock) {
							// The cut piece is reverse-complemented again and its qualities
							// reversed back, so the written record is in the read's own
							// orientation; a prefix of the reverse complement is therefore written
							// as bases from the original read's end.
							w.writeLn(new FastqRead(rec.header, new ACGTSequence(newSeq).reverseComplement().toString(), "+" + name, new StringBuilder(newQual).reverse().toString()).toString());
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

}
