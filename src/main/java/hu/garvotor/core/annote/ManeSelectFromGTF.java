/*
 * Reads a gzipped MANE GTF line by line, pulls gene and transcript IDs from the ninth
 * tab-separated column, maps each unversioned gene ID to its transcript ID, then writes the map as
 * gzipped XML.
 */
package hu.garvotor.core.annote;

import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;
import hu.garvotor.core.io.XmlStream;

import java.util.HashMap;

public class ManeSelectFromGTF {
	public static void main(String[] args) {
		SimpleFileReader reader = new SimpleFileReader("w:\\Genomes\\homo_sapiens\\MANE.GRCh38.v0.91.select_ensembl_genomic.gtf.gz");
		HashMap<String, String> mane = new HashMap<String, String>();
		while (true) {
			String line = reader.readLine();
			if (line == null) break;
			String[] temp = line.split("\t");
			String[] temp2 = temp[8].split("; ");
			String geneID = "";
			String transcriptID = "";
			for (String t : temp2) {
				if (t.startsWith("gene_id")) {
					// Offset 9 skips the gene_id key, space and opening quote; ending at the first
					// dot drops the version suffix.
					geneID = t.substring(9, t.indexOf("."));
				}
				
				if (t.startsWith("transcript_id")) {
					// Offset 15 skips transcript_id, the space and the quote, for the same reason.
					transcriptID = t.substring(15, t.indexOf("."));
				}
			}
			
			// Lines lacking transcript_id store an empty string, and a later line for the same
			// gene overwrites, so each gene keeps its last line's value.
			mane.put(geneID, transcriptID);
		}
		
		reader.close();
		
		XmlStream xstream = new XmlStream();
		String xml = xstream.toXML(mane);
		SimpleFileWriter w = new SimpleFileWriter("w:\\Genomes\\homo_sapiens\\mane.xml.gz", SimpleFileReader.FileReaderWriterType.GZ);
		w.write(xml);
		w.close();
	}
}
