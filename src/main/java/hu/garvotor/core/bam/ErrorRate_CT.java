/*
 * For each BAM file in a folder, measures how often aligned bases inside fixed genome targets
 * match the reference. Writes a per-position table of match, mismatch, deletion and insertion
 * counts, plus a summary row, to a dated text file. Each read's CIGAR is walked with two cursors,
 * one into the read and one into the reference, and goodPos decides at every step whether that
 * reference position is counted. Mismatches and insertions enter the table only when their base
 * quality is at least 28.
 */
package hu.garvotor.core.bam;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.Counter;
import hu.garvotor.core.bio.GenomeTarget;
import hu.garvotor.core.genome.Genome;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Pattern;

public class ErrorRate_CT {
	public static void main(String[] args) {
		File[] LDs = new File("d:\\NGS eXplorer source\\NGS eXplorer GUI\\workspace\\2021-04-28\\").listFiles((dir, name) -> name.endsWith(".bam"));

		ArrayList<GenomeTarget> targets = new ArrayList<>();
		// Positions listed here are never counted for any target; they are matched by contig name
		// and exact reference position.
		ArrayList<Exclude> exclude = new ArrayList<>();
		exclude.add(new Exclude("7", 55181370));
		exclude.add(new Exclude("7", 55191822));

		targets.add(new GenomeTarget("7", 55181292, 55181391, "EGFR20"));

		Genome g = new Genome("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\homo_sapiens\\release-95 - homo sapiens.zgenome");
		ArrayList<String> header = new ArrayList<>();
		header.add("Sample");
		for (GenomeTarget s : targets) {
			header.add(s.name + "Count");
			header.add(s.name + "Percent");
		}
		SimpleFileWriter w = new SimpleFileWriter("D:\\5\\" + Core_Utils.dateForFileName() + ".txt", SimpleFileReader.FileReaderWriterType.PLAINTEXT);
		w.writeLn(String.join("\t", header));

		for (File f : LDs) {

			// Keyed by reference position and created once per file, so it gathers positions from
			// every target of that file, and each later table repeats the earlier ones.
			HashMap<Integer, Counter> errors = new HashMap<>();

			w.writeLn(f.toString());
			System.out.println(Core_Utils.dateForFileName() + " " + f);

			BamTools bam = new BamTools(f);

			ArrayList<String> out = new ArrayList<>();
			out.add(Core_Utils.filenameWithoutExtension(f));
			for (GenomeTarget t : targets) {
				String sample = Core_Utils.filenameWithoutExtension(f) + " " + t.name;
				System.out.println(sample);
				Counter<String> types = new Counter<>();
				SAMRecordIterator it = bam.getSequencesIterator(t.chr, t.from, t.to);
				long totalBase = 0;

				int seqs = 0;
				while (it.hasNext()) {
					SAMRecord rec = it.next();
					// seqStart is the offset into the read bases, and refFrom is the reference
					// position that the next aligned base lands on; each CIGAR operator moves one
					// or both.
					int seqStart = 0;
					int refFrom = rec.getStart();
					byte[] qualString = rec.getBaseQualities();
					seqs++;
					if (seqs % 10000 == 0) System.out.println(seqs);

					for (CigarElement e : rec.getCigar().getCigarElements()) {
						switch (e.getOperator()) {
						case S:
							// A soft clip is tallied once by its length and moves only the read
							// cursor, because clipped bases do not touch the reference.
							if (goodPos(sample, refFrom, seqStart, rec, g, t, exclude)) types.increment("Soft" + e.getLength());
							for (int i = 0; i < e.getLength(); i++) {
								seqStart++;
							}
							break;
						case I:
							// An insertion is filed under the reference position that follows it
							// and adds nothing to totalBase. Its position entry is created even
							// when the quality test fails, so that position shows 0 rather than
							// "-".
							if (goodPos(sample, refFrom, seqStart, rec, g, t, exclude)) {
								types.increment("ins" + rec.getReadString().substring(seqStart, seqStart + e.getLength()));
								if (!errors.containsKey(refFrom)) errors.put(refFrom, new Counter<String>());
								if (qualString[seqStart] >= 28) errors.get(refFrom).increment("I");
							}
							seqStart += e.getLength();
							break;
						case D:
							// Only the first deleted position is tested, but every deleted
							// position gets a "D" with no quality test, since no read base exists;
							// e.g. a 3-base deletion at 55181300 marks 55181300 to 55181302 and
							// adds 3 to totalBase.
							if (goodPos(sample, refFrom, seqStart, rec, g, t, exclude)) {
								types.increment("Del" + e.getLength());
								for (int i = 0; i < e.getLength(); i++) {
									if (!errors.containsKey(refFrom + i)) errors.put(refFrom + i, new Counter<String>());
									errors.get(refFrom + i).increment("D");
								}
								totalBase += e.getLength();
							}
							refFrom += e.getLength();
							break;
						case X:
							for (int i = 0; i < e.getLength(); i++) {
								if (goodPos(sample, refFrom, seqStart, rec, g, t, exclude)) {
									types.increment("X" + rec.getReadString().charAt(seqStart));
									if (!errors.containsKey(refFrom)) errors.put(refFrom, new Counter<String>());
									if (qualString[seqStart] >= 28) errors.get(refFrom).increment("X");
									totalBase++;
								}
								seqStart++;
								refFrom++;
							}
							break;
						// Each aligned base is compared with the genome's reference base at
						// refFrom. types records the read base for every mismatch, while the
						// table's "X" needs quality 28 or more.
						case M:
							for (int i = 0; i < e.getLength(); i++) {
								if (goodPos(sample, refFrom, seqStart, rec, g, t, exclude)) {
									if (rec.getReadString().charAt(seqStart) == g.getReference(rec.getContig(), refFrom).toChar()) {
										types.increment("M");
										if (!errors.containsKey(refFrom)) errors.put(refFrom, new Counter<String>());
										errors.get(refFrom).increment("M");
									} else {
										types.increment("X" + rec.getReadString().charAt(seqStart));
										if (!errors.containsKey(refFrom)) errors.put(refFrom, new Counter<String>());
										if (qualString[seqStart] >= 28) errors.get(refFrom).increment("X");
									}
									totalBase++;
								}
								seqStart++;
								refFrom++;
							}
							break;
						// Any other operator moves neither cursor.
						default:
							break;
						}
					}
				}

				// Nothing is written for a target whose reads added no position.
				ArrayList<Integer> keys = new ArrayList<>(errors.keySet());

				if (!keys.isEmpty()) {
					String[] find = new String[] { "M", "X", "D", "I" };
					ArrayList<String> parts0 = new ArrayList<String>();
					parts0.add(" ");
					// Columns span every position from the lowest key to the highest, with "-"
					// where no entry exists.
					for (int i = Collections.min(keys); i <= Collections.max(keys); i++)
						parts0.add(i + "");
					w.writeLn(String.join("\t", parts0));

					for (String c : find) {
						ArrayList<String> parts = new ArrayList<String>();
						parts.add(c);

						for (int i = Collections.min(keys); i <= Collections.max(keys); i++) {
							if (errors.containsKey(i)) {
								Counter<String> s = errors.get(i);
								parts.add(s.value0(c) + "");
							} else parts.add("-");
						}
						w.writeLn(String.join("\t", parts));
					}
				}

				// Gives matched bases over all counted bases, then a percent with every '.' turned
				// into ','; e.g. 950 matches of 1000 gives "950/1000", and a percent written as
				// 95.0 becomes 95,0.
				String rep = types.value0("M") + "/" + totalBase + "\t" + Core_Utils.getPercentWithoutSign(types.value0("M"), totalBase, 5);
				out.add(rep.replaceAll(Pattern.quote("."), ","));
			}
			// One summary row per file, written after all of that file's tables.
			w.writeLn(String.join("\t", out));
			w.writeLn("");
			bam.close();
		}
		System.out.println("End");
		w.close();
	}

	public static class Exclude {
		String chr;
		int pos;

		public Exclude(String chr, int pos) {
			this.chr = chr;
			this.pos = pos;
		}

	}

	/**
	 * Passes a position only when three conditions hold: the read spans at least 60 reference
	 * bases (end - start + 1), the position lies within the target's inclusive from..to range, and
	 * it is not an excluded position on the read's contig. For example, a read from 100 to 158
	 * spans 59 and is rejected at every position.
	 */
	public static boolean goodPos(String sample, int refFrom, int seqFrom, SAMRecord rec, Genome g, GenomeTarget target, ArrayList<Exclude> exlude) {
		boolean ret = true;
		if (rec.getEnd() - rec.getStart() + 1 < 60) return false;
		if (refFrom < target.from) return false;
		if (refFrom > target.to) return false;
		for (Exclude e : exlude) {
			if (e.chr.equals(rec.getContig()) && e.pos == refFrom) return false;
		}
		return ret;
	}

}
