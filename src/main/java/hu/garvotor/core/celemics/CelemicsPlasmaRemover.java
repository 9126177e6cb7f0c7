/*
 * Builds padded exon targets for a fixed gene list, then for each target reads the overlapping BAM
 * records and filters them by the UMI pair in the read name and by base quality. Kept mates are
 * paired by position, grouped by UMI pair and span, and each group of more than two records is
 * written as one consensus record. Targets use the gene's MANE transcript, or its longest
 * transcript when there is none, with exons padded by 1000 bases and merged while the padded
 * ranges overlap. The writer copies the input header and is closed only after every target is
 * processed.
 */
package hu.garvotor.core.celemics;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.bam.BAM_Utils;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.bio.ExonAnnotation;
import hu.garvotor.core.bio.GeneAnnotation;
import hu.garvotor.core.bio.GenomeTarget;
import hu.garvotor.core.bio.Transcript;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.genome.Genome;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class CelemicsPlasmaRemover {
	public static void main(String[] args) { new CelemicsPlasmaRemover(); }

	/**
	 * All work runs here in a fixed order: open the input and writer, build the targets, then
	 * process each target and close the writer.
	 */
	public CelemicsPlasmaRemover() {
		
		BamTools bam = new BamTools("w:\\OneDrive - Example Lab\\NGS eXplorer Cloud OD\\workspace\\-=2021=-\\2021-08-11\\Celemics Plasma Panel\\B267_S123.bam");
		// This reassignment replaces the first BAM, closed here; only the second file is read, and
		// the writer copies its header.
		bam.close();
		bam = new BamTools("w:\\OneDrive - Example Lab\\NGS eXplorer Cloud OD\\workspace\\-=2021=-\\2021-08-18\\Celemics Plasma Panel\\B384_S28.bam");
		// The output takes the input's header, so consensus records share its sequence dictionary.
		SAMFileWriter writer = bam.copyFrom(new File("y:\\temp workspace\\temp\\B384_UMI_REMOVED_hq_reads_ver2_S28.bam"), bam);
		

		bam.getHeader().getSequenceDictionary().getSequences();
		
		
		ArrayList<GenomeTarget> targets = new ArrayList<GenomeTarget>();

		Genome currentGenome = new Genome("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\homo_sapiens\\release-95 - homo sapiens.zgenome");
		
		ArrayList<String> genes = new ArrayList<>();
		genes.add("PIK3CA");
		genes.add("BRCA1");
		
		genes.add("KIT");
		genes.add("MAP3K1");
		genes.add("PIK3R1");
		genes.add("APC");
		genes.add("ESR1");
		genes.add("EGFR");
		genes.add("LETM2");
		genes.add("FGFR1");
		genes.add("MYC");
		genes.add("GATA3");
		genes.add("PTEN");
		genes.add("FGFR2");
		genes.add("CCND1");
		genes.add("LTO1");
		genes.add("KRAS");
		genes.add("MDM2");
		genes.add("CPM");
		genes.add("BRCA2");
		genes.add("RB1");
		genes.add("AKT1");
		genes.add("IGF1R");
		genes.add("PGPEP1L");
		genes.add("CDH1");
		genes.add("TP53");
		genes.add("NF1");
		genes.add("PNMT");
		genes.add("PGAP3");
		genes.add("ERBB2");
		genes.add("GRB7");
		genes.add("GJD3");
		genes.add("TOP2A");
		genes.add("IGFBP4");
		genes.add("AR");
		// A gene the genome doesn't know is only reported and yields no target.
		for (String g: genes) {
			GeneAnnotation currentGene = currentGenome.getGene(g);
			if (currentGene != null) {
				HashMap<String, String> mane = currentGenome.getMane();
				Transcript transcript = null;
				// The MANE map is keyed by gene ID and gives the transcript ID to use.
				if (mane.containsKey(currentGene.geneID)) {
					transcript = currentGene.getTranscriptById(mane.get(currentGene.geneID));
				} else {
					transcript = currentGene.getLongestTranscript();
				}

				int offset = 1000;
				
				ExonAnnotation ann;
				
				// The merge below only ever extends 'to', so exons are taken from the list's front
				// on the plus strand and from its back on the minus strand.
				if (transcript.strandPlus) {
					ann = transcript.exons.get(0);
				} else {
					ann = transcript.exons.get(transcript.exons.size() - 1);
				}
				// Example: an exon at 5000–5200 with offset 1000 opens the target 4000–6200.
				int from = ann.from - offset;
				int to = ann.to + offset;
				
				String name = currentGene.geneName + " " + ann.exonNumber;
				
				// merge neighbouring exons whose padded regions overlap into one target
				for (int i = 1; i < transcript.exons.size(); i++) {
					if (transcript.strandPlus) {
						ann = transcript.exons.get(i);
					} else {
						ann = transcript.exons.get(transcript.exons.size() - 1 - i);
					}
					
					System.out.println(currentGene.geneName + " " + ann.exonNumber + " " + ann.from + " - " + ann.to + " length: " + ann.getLength());
					
					// Example: with the target at 4000–6200, an exon at 6800–6900 pads to
					// 5800–7900 and overlaps, so 'to' becomes 7900 and its number joins the name;
					// an exon at 8000–8100 pads to 7000–9100, so the target is stored and a new
					// one starts.
					if (Core_Utils.isOverlapping(from, to, ann.from - offset, ann.to + offset)) {
						to = ann.to + offset;
						name += ", " + ann.exonNumber;
					} else {
						GenomeTarget t = new GenomeTarget(currentGene.chr, from, to, name);
						targets.add(t);
						System.out.println("   -> " + t + " hossz: " + t.getLength());
						name = currentGene.geneName + " " + ann.exonNumber;
						from = ann.from - offset;
						to   = ann.to   + offset;
					}
				}
				// The last open target is added after the loop, so a one-exon transcript still
				// yields one target.
				GenomeTarget t = new GenomeTarget(currentGene.chr, from, to, name);
				targets.add(t);
				System.out.println("   -> " + t + " hossz: " + t.getLength());
			} else { 
				System.out.println("!!!! null: " + g);
			}
		}
		
		
		
		

		
		// A UMI read from a name is accepted only if it matches one of these exactly or is closest
		// to exactly one of them.
		ArrayList<String> UMI = new ArrayList<String>();
		UMI.add("CGAATCGA");
		UMI.add("ATGGCGCA");
		UMI.add("ACCTGATC");
		UMI.add("CCAGTCTG");
		UMI.add("TTACTGTC");
		UMI.add("AATCCGAC");
		UMI.add("TAGCGGCA");
		UMI.add("CAACGTAG");
		UMI.add("TCCTTCCA");
		UMI.add("GATTATGC");
		UMI.add("GTGAACGG");
		UMI.add("AGTACACA");
		UMI.add("GCCTCAAG");
		UMI.add("GGTGAAGA");
		UMI.add("GTAGGTGA");
		UMI.add("GCTCTGCG");
		UMI.add("ATCCTGGC");
		UMI.add("AACCTCAG");
		UMI.add("TACGTCGA");
		UMI.add("ATCGCATA");
		UMI.add("CTATAGGC");
		UMI.add("ACTGGAAC");
		UMI.add("TAGCCAGG");
		UMI.add("CTTGTCGG");
		UMI.add("CAGTGCTG");
		UMI.add("AGGTTGCG");
		UMI.add("TCATGCTA");
		UMI.add("GGAGCACC");
		UMI.add("CAGCTGAA");
		UMI.add("TGTGATTC");

		HashMap<String, ArrayList<SAMRecord>> recs = new HashMap<String, ArrayList<SAMRecord>>();
		HashMap<String, SAMRecord[]> firstStep = new HashMap<String, SAMRecord[]>();

		
		for (GenomeTarget t: targets) {
			// Both maps are cleared for each target, so mates and groups are matched only within
			// one target.
			firstStep.clear();
			recs.clear();
			System.out.println(t.name + " " + t.from + " " + t.to);
			SAMRecordIterator it = bam.getSequencesIterator(t.chr, t.from, t.to);
			int darab = 0;
			while (it.hasNext()) {
				SAMRecord rec = it.next();
				
				
				String h = rec.getReadName();

							
				// Fields 3 to 6 form a position key shared by both mates, and field 7 names the
				// mate; a name with fewer than eight fields throws ArrayIndexOutOfBoundsException.
				String[] temp = h.split(" |:");
				
				String pos = temp[3] + ":" + temp[4] + ":" + temp[5] + ":" + temp[6];
				darab++;
				
				
				// Progress is printed every 10000 records in thousands, so 20000 prints 20.
				if (darab % 10000 ==0)  System.out.println(darab / 1000);
				
				
				// the last read name field holds the UMI pair joined by '+'
				String[] bctemp = temp[temp.length - 1].split(Pattern.quote("+") );
				// These two reverse-complement checks only print and do not affect matching.
				if (UMI.contains(new ACGTSequence(bctemp[0]).reverseComplement().toString())) {
					System.out.println("BC0 reversecomplement benne");
				}
				if (UMI.contains(new ACGTSequence(bctemp[1]).reverseComplement().toString())) {
					System.out.println("BC1 reversecomplement benne");
				}
				 
				
				String foundUMI = "";
				boolean goodUMI = true;
				
				// Without an exact match, the Hamming distance to each list entry is counted, and
				// this UMI is accepted only if exactly one entry has the lowest distance and it is
				// 3 or less. The read's UMI must be at least as long as each entry, or charAt
				// throws.
				if (UMI.contains(bctemp[0])) {
					foundUMI = bctemp[0];
				} else {
					int bestDistance = 1000;
					ArrayList<String> goodBC = new ArrayList<>();
					
					for (String s: UMI) {
						int distance = 0;
						int i = 0;
						for (char c: s.toCharArray()) {
							if (c != bctemp[0].charAt(i)) distance++;
							i++;
						}
						// Example: distances 4, 2, 2 first keep the entry at 4, then clear it for
						// the first entry at 2, then add the second one, so two tied entries
						// reject the UMI.
						if (distance < bestDistance) {
							bestDistance = distance;
							goodBC.clear();
						}
						if (distance == bestDistance) {
							goodBC.add(s);
						}
					}
					if ((bestDistance > 3) || (goodBC.size() > 1)) {
						goodUMI = false;
					} else {
						foundUMI = goodBC.get(0);
					}
				}
				
				// The second UMI uses the same search but allows at most one mismatch. When both
				// pass, foundUMI reads "first+second".
				if (UMI.contains(bctemp[1])) {
					foundUMI += "+" + bctemp[1];
				} else {
					int bestDistance = 1000;
					ArrayList<String> goodBC = new ArrayList<>();
					
					for (String s: UMI) {
						int distance = 0;
						int i = 0;
						for (char c: s.toCharArray()) {
							if (c != bctemp[1].charAt(i)) distance++;
							i++;
						}
						if (distance < bestDistance) {
							bestDistance = distance;
							goodBC.clear();
						}
						if (distance == bestDistance) {
							goodBC.add(s);
						}
					}
					if ((bestDistance > 1) || (goodBC.size() > 1)) {
						goodUMI = false;
					} else {
						foundUMI += "+" + goodBC.get(0);
					}
				}
				
				// A read is kept only if its mean quality is at least 28 and fewer than 30 bases
				// fall below 28. For example, 150 bases summing to 4500 average 30 and pass with
				// up to 29 low bases. An empty quality array divides to NaN and fails.
				byte[] quals = rec.getBaseQualities();
				int total = 0;
				int low = 0;
				for (byte q: quals) {
					total += q;
					if (q < 28) low++;
				}
				boolean goodQuals = total / (double) quals.length >= 28;
				goodQuals &= low < 30;
				if (!goodUMI || !goodQuals) continue;
				
				// The corrected UMI pair is stored as MC, which later builds the group key and is
				// handed to getConsensus.
				rec.setAttribute("MC", foundUMI);
				
			   
				

				
				// Mates meet under the same position key: field 7 equal to "1" goes to slot 0 and
				// any other value to slot 1. A later read with the same key and slot replaces the
				// earlier one.
				if (!firstStep.containsKey(pos)) {
					firstStep.put(pos, new SAMRecord[2]);
				}
				if (temp[7].equals("1")) {
					firstStep.get(pos)[0] = rec;
				} else {
					firstStep.get(pos)[1] = rec;
				}
				

			}
			
			// Only pairs with both mates left after filtering form groups, and single mates are
			// dropped.
			for (String k: firstStep.keySet()) {
				SAMRecord[] currs = firstStep.get(k);
				
				if ((currs[0] != null) && (currs[1] != null)) {
					boolean overlap = false;
					
					// Mates overlap when the leftmost one ends after the other starts. For
					// example, 100–250 and 200–350 overlap, while 100–150 and 200–350 do not.
					if (currs[0].getStart() < currs[1].getStart()) {
						overlap = currs[0].getEnd() > currs[1].getStart();
					} else {
						overlap = currs[1].getEnd() > currs[0].getStart();
					}
						
					// Non-overlapping mates go to separate groups with suffixes 1 and 2, and
					// overlapping mates share one group with suffix 0. The key also holds mate 1's
					// start and mate 2's end, so only pairs with the same UMI pair and span
					// collapse together.
					if (!overlap) {
						String bc = currs[0].getAttribute("MC") + " " + currs[0].getStart() + "-" + currs[1].getEnd() + " " + 1;
						if (!recs.containsKey(bc)) {
							recs.put(bc, new ArrayList<SAMRecord>(3));
						}
						recs.get(bc).add(currs[0]);

						bc = currs[0].getAttribute("MC") + " " + currs[0].getStart() + "-" + currs[1].getEnd() + " " + 2;
						if (!recs.containsKey(bc)) {
							recs.put(bc, new ArrayList<SAMRecord>(3));
						}
						recs.get(bc).add(currs[1]);

					} else {
						String bc = currs[0].getAttribute("MC") + " " + currs[0].getStart() + "-" + currs[1].getEnd() + " " + 0;
						if (!recs.containsKey(bc)) {
							recs.put(bc, new ArrayList<SAMRecord>(3));
						}
						recs.get(bc).add(currs[0]);
						recs.get(bc).add(currs[1]);
					}
				}
			}
			
			System.out.println("    darab: " + darab);
			
		
			for (String key: recs.keySet()) {
				ArrayList<SAMRecord> curr = recs.get(key);
				
				// More than two records means at least three pairs in a suffix 1 or 2 group, or
				// two pairs in a suffix 0 group.
				if (curr.size() > 2) {
					SAMRecord record = BAM_Utils.getConsensus(curr, "MC", 0);
					// The consensus takes its strand flag from the group's first record.
					record.setReadNegativeStrandFlag(curr.get(0).getReadNegativeStrandFlag());
					writer.addAlignment(record);
				}
			}


			
			
		}
		
		
		
		
		// The writer is closed only here because every target appends to it.
		writer.close();
	}
}
