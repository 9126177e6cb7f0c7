/*
 * Parses the MANE GTF the same way into a gene-to-transcript map, but writes only the transcript
 * IDs, one per line, to a plain text file with \n endings.
 */
package hu.garvotor.core.annote;

import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.util.HashMap;

public class ManeSelectFromGTFToFile {
	public static void main(String[] args) {
		SimpleFileReader reader = new SimpleFileReader("w:\\Genomes\\homo_sapiens\\MANE.GRCh38.v0.91.select_ensembl_genomic.gtf.gz");
		SimpleFileWriter writer = new SimpleFileWriter("D:/5/MANE_transcripts.txt", SimpleFileReader.FileReaderWriterType.PLAINTEXT);
		writer.setLineSeparator("\n");
		
		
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
					geneID = t.substring(9, t.indexOf("."));
				}
				
				if (t.startsWith("transcript_id")) {
					transcriptID = t.substring(15, t.indexOf("."));
				}
			}
			
			// Repeated genes overwrite, keeping the transcript from the gene's last line, or an
			// empty string if that line had none.
			mane.put(geneID, transcriptID);
		}
		
		reader.close();
		
		// Output order follows HashMap iteration, not file order; empty values from
		// transcript-less last lines are skipped.
		for (String k : mane.values()) {
			if (!k.equals("")) writer.writeLn(k);
		}
		
		writer.close();
	}
}
