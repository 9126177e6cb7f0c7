/*
 * Classifies each BAM read by where its 5' end falls in a GTF annotation and prints running
 * tallies. The GTF is read first into maps: gene intervals keyed by chromosome, and exon, CDS and
 * UTR intervals keyed by gene id. Each read's point is then checked against its contig's genes,
 * and the first gene that contains it decides whether the read counts as exonic, CDS or intronic.
 * Otherwise the read counts as intergenic, and reads on contigs with no genes are counted
 * separately.
 */
package hu.garvotor.core.mateslajos;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.Counter;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.io.SimpleFileReader;

import java.util.ArrayList;
import java.util.HashMap;

public class GTF_FeatureCollector {
	
	public static void main(String[] args) {
		BamTools bam = new BamTools("y:\\temp workspace\\Jane Doe\\SB3362maj_CUTTED_removed good.bam");
		
		SAMRecordIterator it = bam.getAllReadIterator();
		
		
		SimpleFileReader r = new SimpleFileReader("w:\\Genomes\\Mouse\\Mus_musculus.GRCm38.102.gtf.gz");
		
		
				
		
		// Chromosome names here come from the GTF's first column and are looked up by the read's
		// contig name, so both files must use the same naming.
		HashMap <String, ArrayList<GTFFeature>> features = new HashMap <String, ArrayList<GTFFeature>>();
		
		HashMap <String, ArrayList<GTFFeature>> exons = new HashMap <String, ArrayList<GTFFeature>>();
		HashMap <String, ArrayList<GTFFeature>> cds = new HashMap <String, ArrayList<GTFFeature>>();
		HashMap <String, ArrayList<GTFFeature>> five_prime_utr = new HashMap <String, ArrayList<GTFFeature>>();
		HashMap <String, ArrayList<GTFFeature>> three_prime_utr = new HashMap <String, ArrayList<GTFFeature>>();
		
		
		
		String line;
		while (true) {
			line = r.readLine();
			
			if (line == null) break;
			
			
			if (line.startsWith("#")) continue;
			
			// GTF columns: temp[0] is the sequence name, temp[2] the feature type, and temp[3] and
			// temp[4] the start and end; a line matches at most one branch below.
			String temp[] = line.split("\t");
			
			if (temp[2].equals("gene")) {
				String key = temp[0];
				int start = line.indexOf("gene_id \"");
				
				// Skips the 9 characters of gene_id, its space and the opening quote, leaving the id up to
				// the closing quote.
				String gene = line.substring(start + 9);
				gene = gene.substring(0, gene.indexOf("\""));
				
				if (!features.containsKey(key))
					features.put(key, new ArrayList<GTFFeature>());
				features.get(key).add(new GTFFeature(Integer.parseInt(temp[3]), Integer.parseInt(temp[4]), "gene", gene));
				
			}
			
			if (temp[2].equals("exon")) {
				int start = line.indexOf("gene_id \"");
				
				String gene = line.substring(start + 9);
				gene = gene.substring(0, gene.indexOf("\""));
				
				// Exons, CDS and UTR parts are grouped by gene id rather than by chromosome, so
				// each later lookup scans the parts of only one gene.
				if (!exons.containsKey(gene))
					exons.put(gene, new ArrayList<GTFFeature>());
				exons.get(gene).add(new GTFFeature(Integer.parseInt(temp[3]), Integer.parseInt(temp[4]), "exon", ""));
			}
			
			if (temp[2].equals("CDS")) {
				int start = line.indexOf("gene_id \"");
				
				String gene = line.substring(start + 9);
				gene = gene.substring(0, gene.indexOf("\""));
				
				if (!cds.containsKey(gene))
					cds.put(gene, new ArrayList<GTFFeature>());
				cds.get(gene).add(new GTFFeature(Integer.parseInt(temp[3]), Integer.parseInt(temp[4]), "CDS", ""));
			}
			
			
			if (temp[2].equals("five_prime_utr")) {
				int start = line.indexOf("gene_id \"");
				
				String gene = line.substring(start + 9);
				gene = gene.substring(0, gene.indexOf("\""));
				
				if (!five_prime_utr.containsKey(gene))
					five_prime_utr.put(gene, new ArrayList<GTFFeature>());
				five_prime_utr.get(gene).add(new GTFFeature(Integer.parseInt(temp[3]), Integer.parseInt(temp[4]), "CDS", ""));
			}
			
			
			if (temp[2].equals("three_prime_utr")) {
				int start = line.indexOf("gene_id \"");
				
				String gene = line.substring(start + 9);
				gene = gene.substring(0, gene.indexOf("\""));
				
				if (!three_prime_utr.containsKey(gene))
					three_prime_utr.put(gene, new ArrayList<GTFFeature>());
				three_prime_utr.get(gene).add(new GTFFeature(Integer.parseInt(temp[3]), Integer.parseInt(temp[4]), "CDS", ""));
			}
			
			// The progress percentage prints when the reader flags an update, and clearing the
			// flag makes it wait for the next one.
			if (r.isUpdateable()) {
				System.out.println(r.getProcent());
				
				r.setUnUpdateable();
			}
			
			
		}
		r.close();
		System.out.println("exon site " + exons.size());
		
		
		Counter counter = new Counter();
		
		int count = 0;
		while (it.hasNext()) {
			SAMRecord rec = it.next();
			
			
			// Example: a reverse-strand read aligned 1000–1100 gets point 1100, and a forward one
			// gets 1000.
			int intPoint;
			
			// the integration point is the read's 5' end
			if (rec.getReadNegativeStrandFlag()) intPoint = rec.getEnd();
			else intPoint = rec.getStart();
			
			// Each read adds exactly one of "Gene", "Intergenic" or "No annotation chr", so those
			// three sum to the reads processed.
			if (features.containsKey(rec.getContig())) {
				boolean inGene = false;
				ArrayList<GTFFeature> currGenes = features.get(rec.getContig());
				
				for (GTFFeature c : currGenes) {
					// This is a point test: the feature must contain intPoint itself.
					if (Core_Utils.isOverlapping(c.from, c.to, intPoint, intPoint)) {
						counter.increment("Gene");
						inGene = true;												
						
						boolean inExon = false;
						ArrayList<GTFFeature> currExons = exons.get(c.gene);
						
						for (GTFFeature e : currExons) {
							if (Core_Utils.isOverlapping(e.from, e.to, intPoint, intPoint)) {
								counter.increment("Exons");
								inExon = true;
								
								break;
							}
						}
						
						// A point in both an exon and a CDS adds to both "Exons" and "CDS", and
						// either one keeps it out of "Intronic".
						if (cds.containsKey(c.gene)) {
							ArrayList<GTFFeature> currCDS = cds.get(c.gene);
							for (GTFFeature e : currCDS) {
								if (Core_Utils.isOverlapping(e.from, e.to, intPoint, intPoint)) {
									counter.increment("CDS");
									inExon = true;									
									break;
								}
							}
						}
						
						if (!inExon)	
							counter.increment("Intronic");
						// Only the first containing gene in GTF order is counted, even where genes
						// overlap.
						break;
						
					}
					
				}
					
				if (!inGene)
					counter.increment("Intergenic");
				
				
			}
			else
				counter.increment("No annotation chr");
			
			
			// Prints the tallies at reads 0, 10000, 20000 and so on, before count advances.
			if (count % 10000 == 0)
				System.out.println(counter);
			
			
			count++;
		}
		bam.close();
		System.out.println(counter);
		
	}

}
