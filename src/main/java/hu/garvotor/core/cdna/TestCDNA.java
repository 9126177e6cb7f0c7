/*
 * Matches the reads of one BAM file against the stored cDNA bins and prints gene and transcript
 * details for each hit. The whole annotation map is read back from the first line of the gzipped
 * XML. For each mapped read, the bin of its start position is looked up, and each annotation there
 * that overlaps the read is resolved to a GeneAnnotation by name through the Genome. The
 * transcript with the matching ID is then printed; when there is none, every transcript of the
 * gene is listed first.
 */
package hu.garvotor.core.cdna;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.bio.GeneAnnotation;
import hu.garvotor.core.bio.Transcript;
import hu.garvotor.core.genome.Genome;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.XmlStream;

import java.util.ArrayList;
import java.util.HashMap;

public class TestCDNA
{
	public static void main(String[] args)
	{
		XmlStream xml = new XmlStream();
		
		SimpleFileReader reader = new SimpleFileReader("D:\\5\\Homo_sapiens.GRCh38.cdna.all.annotations.gz", SimpleFileReader.FileReaderWriterType.GZ);
		
		HashMap <Integer, ArrayList <CDNA_ToGenomeConverter.CDNA_Annotation>> annotations =
				(HashMap <Integer, ArrayList <CDNA_ToGenomeConverter.CDNA_Annotation>>) xml.fromXML(reader.readLine());
	
		BamTools b = new BamTools("w:\\OneDrive - Example Kft\\NGS eXplorer Cloud OD\\workspace\\-=2021=-\\Spex Temp\\CDS\\2020-12-16\\T2007-SPEX_S53v6.bam");
		
		Genome genome = new Genome("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\homo_sapiens\\release-95 - homo sapiens.zgenome");
		
		SAMRecordIterator it = b.getAllReadIterator();
		
		HashMap <String, GeneAnnotation> genomeAnnotations = new HashMap<>();
		
		while (it.hasNext())
		{
			SAMRecord rec = it.next();
			
			// A reference name of "*" marks an unmapped read, which has no position to look up.
			if (!rec.getReferenceName().equals("*"))
			{
				// Uses the same 100000-wide bins as the stored annotations, where a cDNA is filed
				// in every bin it runs into.
				int key = rec.getStart() / 100000;
			
				// A bin with no annotations gives an empty list.
				ArrayList <CDNA_ToGenomeConverter.CDNA_Annotation> curr = annotations.getOrDefault(key, new ArrayList<>());
				
				System.out.println(rec.getStart());
				
				for (CDNA_ToGenomeConverter.CDNA_Annotation ann : curr)
				{
					if (Core_Utils.isOverlapping(ann.from, ann.to, rec.getStart(), rec.getEnd()))
					{
						System.out.println(ann.name);
						
						// The map also caches null results, so each gene name is looked up in the
						// genome only once, even when it is missing.
						if (!genomeAnnotations.containsKey(ann.name))
						{
							GeneAnnotation found = genome.getGene(ann.name);
							
							System.out.println("Found: " + found);
							
							genomeAnnotations.put(ann.name, found);
						}
						
						GeneAnnotation gene = genomeAnnotations.get(ann.name);
						// a gene name missing from the genome has no transcripts to list
						if (gene == null) continue;
																		
						Transcript t = gene.getTranscriptById(ann.id);
						
						// When the ID matches no transcript, all transcript IDs are listed for
						// comparison, and null is printed below.
						if (t == null)
						{
							for (Transcript tt : gene.transcripts)
							{
								System.out.println(tt + " vs " +  ann.id);
							}
						}
						
						System.out.println(t);
					}
					
				}
				
			}
		}

	}

}
