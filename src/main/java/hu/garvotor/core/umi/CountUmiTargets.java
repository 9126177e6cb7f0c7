/*
 * Counts which genomic targets the reads of each fragment fall on and pulls unique molecular
 * identifiers out of reads. It loads tab-separated targets, then for every BAM record takes the
 * first target on the same contig that overlaps the alignment. It Smith-Waterman aligns the read
 * to two lock sequences and their reverse complements. Target keys are stored per read id in a
 * slot chosen from the read name, and at the end every distinct pair of the first two slots is
 * counted and printed in sorted order.
 */
package hu.garvotor.core.umi;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.Counter;
import hu.garvotor.core.aligner.sw.AlignmentScoreConfig;
import hu.garvotor.core.aligner.sw.SmithWatermanAligner;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.bio.GenomeTarget;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.io.SimpleFileReader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class CountUmiTargets {
	
	public static void main(String[] args) {
		BamTools bam = new BamTools("y:\\Dummy Workspace\\DelMe\\25ciklus SE nofilter.bam");
		SAMRecordIterator it = bam.getAllReadIterator();
		SimpleFileReader reader = new SimpleFileReader("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Targets\\2018-03-01 - ÖsszesítettPrimerszet.target", SimpleFileReader.FileReaderWriterType.PLAINTEXT);
		ArrayList<GenomeTarget> targets = new ArrayList<GenomeTarget>();

		SAMFileWriter writer = bam.copyFrom(new File("y:\\Dummy Workspace\\DelMe\\UMI\\25ciklus SE nofilter UMI.bam"), bam);
		
		while(true) {
			String line = reader.readLine();
			if(line == null) break;
			String[] temp = line.split("\t");
			// Columns are contig, start, end and name; a short line or a non-numeric position
			// throws and stops the program, because this loop is outside the per-record try.
			targets.add(new GenomeTarget(temp[0], Integer.parseInt(temp[1]), Integer.parseInt(temp[2]), temp[3]));
		}
		reader.close();
		Counter<String> found = new Counter<String>();

		HashMap<String, String[]> reads = new HashMap<String, String[]>();
		
		AlignmentScoreConfig config = new AlignmentScoreConfig();
		config.matchScore = 8;
		config.mismatchPenalty = 1;
		config.gapOpenPenalty = 4;
		config.gapExtensionPenalty = 6;
		String lock_0m[] = {"GGCAACCGCCGTGTTGGAGGCCNNNNNNNNNNNNTGCTGTGTGCGTCGCTAAT", "GCGACGCACACAGCACGCGCAGNNNNNNNNNNNNAACACGGCGGTTGCCTAAT"};
		
		while(it.hasNext()) {
			try {
				SAMRecord rec = it.next();
				String[] ids = Core_Utils.getIlluminaCasava18dot2StyleLoci(rec);
				boolean matched = false;
				// The second field parsed from the read name, minus one, picks the array slot, so
				// a value of 1 fills slot 0 and a value of 2 fills slot 1.
				int idx = Integer.parseInt(ids[1]) - 1;
				for(GenomeTarget t : targets) {
					if(!t.chr.equals(rec.getContig())) continue;
					if(!Core_Utils.isOverlapping(t.from, t.to, rec.getAlignmentStart(), rec.getAlignmentEnd())) continue;
					String key = t.name + " " + t.chr;

					StringBuilder b = new StringBuilder();
					ArrayList<SmithWatermanAligner.Alignment> alignments = new ArrayList<SmithWatermanAligner.Alignment>();
					int notNull = 0;
					
					// A hit needs more than (length - 5) matching bases and must start before
					// offset 10. With the 53-base lock sequence, that means at least 49 matches.
					SmithWatermanAligner.Alignment alignment = SmithWatermanAligner.standardAlign(new ACGTSequence(rec.getReadString()), new ACGTSequence(lock_0m[0]), config);
					if(alignment != null && alignment.getMatchNumber() > lock_0m[0].length()-5 && alignment.pos < 10) {
						// The first and last N in row 2 of the detailed alignment bound a column
						// range that is cut from row 0, so twelve Ns with no gap inside give a
						// twelve-character stretch.
						String[] temp = alignment.detailedAlignment().split("\n");
						int start = temp[2].indexOf("N");
						int end = temp[2].lastIndexOf("N") +1;
						String mc = temp[0].substring(start, end);
						b.append(mc).append("\t");
						notNull++;
					}
					else {
						b.append("-").append("\t");					
					}
					// Failed alignments are added too, so the list holds four entries in the same
					// order as the four tab fields in b.
					alignments.add(alignment);

					alignment = SmithWatermanAligner.standardAlign(new ACGTSequence(rec.getReadString()), new ACGTSequence(lock_0m[1]), config);
					if(alignment != null && alignment.getMatchNumber() > lock_0m[1].length()-5 && alignment.pos < 10) {
						String[] temp = alignment.detailedAlignment().split("\n");
						int start = temp[2].indexOf("N");
						int end = temp[2].lastIndexOf("N") +1;
						String mc = temp[0].substring(start, end);
						b.append(mc).append("\t");
						notNull++;
					}
					else {
						b.append("-").append("\t");					
					}
					alignments.add(alignment);

					alignment = SmithWatermanAligner.standardAlign(new ACGTSequence(rec.getReadString()), new ACGTSequence(lock_0m[0]).reverseComplement(), config);
					if(alignment != null && alignment.getMatchNumber() > lock_0m[0].length()-5 && alignment.pos < 10) {
						String[] temp = alignment.detailedAlignment().split("\n");
						int start = temp[2].indexOf("N");
						int end = temp[2].lastIndexOf("N") +1;
						String mc = temp[0].substring(start, end);
						b.append(mc).append("\t");
						notNull++;
					}
					else {
						b.append("-").append("\t");					
					}
					alignments.add(alignment);

					alignment = SmithWatermanAligner.standardAlign(new ACGTSequence(rec.getReadString()), new ACGTSequence(lock_0m[1]).reverseComplement(), config);
					if(alignment != null && alignment.getMatchNumber() > lock_0m[1].length()-5 && alignment.pos < 10) {
						String[] temp = alignment.detailedAlignment().split("\n");
						int start = temp[2].indexOf("N");
						int end = temp[2].lastIndexOf("N") +1;
						String mc = temp[0].substring(start, end);
						b.append(mc).append("\t");
						notNull++;
					}
					else {
						b.append("-").append("\t");					
					}
					alignments.add(alignment);

					matched = true;
					// Records sharing ids[0] write into the same array, each in its own slot.
					if(!reads.containsKey(ids[0])) {
						reads.put(ids[0], new String[4]);
					}
					reads.get(ids[0])[idx] = key;
					
					// Only reads where at least two of the four searches succeeded are printed,
					// with the extracted stretches and every alignment.
					if(notNull > 1) {
						System.out.println(b.toString());
						for(SmithWatermanAligner.Alignment a : alignments) {
							System.out.println(a);
						}
						System.out.println("----------------------\n");
					}
					// Only the first overlapping target in file order is used for a record.
					break;
				}
				
				if(!matched) {
					if(!reads.containsKey(ids[0])) {
						reads.put(ids[0], new String[3]);
					}
					reads.get(ids[0])[idx] = null;
				}				
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		bam.close();
		
		for(String[] k : reads.values()) {
			// Unset slots render as the text null, so a fragment with one read on target X and the
			// other unmatched is counted under X's key, a tab and null.
			String key = k[0] + "\t" + k[1];
			found.increment(key);
		}
		
		
		writer.close();
		for(String k : found.getSortedKeys()) {
			System.out.println(k + "\t" + found.value0(k));
		}
	}
}
