/*
 * Loads a whole FASTA into memory, prints each contig name and length, and copies only contigs
 * whose names contain "scaffold" into a gzipped FASTA.
 */
package hu.garvotor.core.mateslajos;

import hu.garvotor.core.io.FastaReader;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

public class CreateScaffolds {
	
	public static void main(String[] args) {
	FastaReader r = new FastaReader("w:\\Genomes\\Mouse\\GCA_001632555.1_C57BL_6NJ_v1_genomic.fasta");
	r = new FastaReader("d:\\5\\GCF_000001635.27_GRCm39_genomic.fna.gz");
	
	SimpleFileWriter w = new SimpleFileWriter("w:\\Genomes\\Mouse\\GCF_000001635.27_GRCm39_genomic_scaffolds_only.fasta.gz", SimpleFileReader.FileReaderWriterType.GZ);
	
	// readAll fills the contig map, so getContigs is only read after it.
	r.readAll();
	
	for (String ref : r.getContigs().keySet()) {
		System.out.println(ref + "\t" + r.getContigs().get(ref).length());
		
		if (ref.contains("scaffold")) {
			w.writeLn(">" + ref);
			// Each sequence is written on a single line, with no wrapping.
			w.writeLn(r.getContigs().get(ref).toString());
		}
		
	}
	
	
	w.close();
	}
	
	
}
