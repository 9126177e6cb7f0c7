/*
 * Extracts target regions from reference fasta files. Each tab-separated line of the target list
 * names a folder, a fasta file, a contig and start and end positions. The region is written with
 * the fasta file name to finalTargetSequences.dat beside the list, and each fasta's contig names
 * are printed.
 */
package hu.garvotor.dogdisease;

import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.io.FastaReader;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.io.File;
import java.util.ArrayList;

public class LociExtractor {
	public static void main(String[] args) {
		File targetFile = new File("w:\\working temp\\DogProject\\targetGenes.dat");
		SimpleFileReader reader = new SimpleFileReader(targetFile);
		SimpleFileWriter writer = new SimpleFileWriter(targetFile.getParent() + File.separator + "finalTargetSequences.dat", SimpleFileReader.FileReaderWriterType.PLAINTEXT);
		while(true) {
			String line = reader.readLine();
			if(line == null) break;
			String[] temp = line.split("\t");
			String fasta = targetFile.getParent() + File.separator + temp[0] + File.separator + temp[1];
			System.out.println(fasta);
			FastaReader fastaReader = new FastaReader(fasta);
			fastaReader.readAll();
			// Both positions are lowered by one, so 1-based 100 to 200 is requested as 99 to 199.
			ACGTSequence seq = fastaReader.getSequence(temp[2], Integer.parseInt(temp[3])-1, Integer.parseInt(temp[4])-1);
			ArrayList<String> keys = new ArrayList<String>(fastaReader.getContigs().keySet());
			for(String k : keys) System.out.println("\t" + k);
			writer.writeLn(temp[1] + "\t" + seq);
		}
		reader.close();
		writer.close();
	}
}
