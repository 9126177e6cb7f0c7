/*
 * For each FASTA file in the folder whose name contains "fungi", writes every contig name and its
 * length, tab-separated, into one plain-text file.
 */
package hu.garvotor.core.io.metagenome;

import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.io.FastaReader;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.io.File;
import java.io.FilenameFilter;

public class CreateBamHeaderFromFasta {

  public static void main(String[] args) {
	  // listFiles returns null if the folder is missing, and the loop below would then fail.
	  File[] input = new File("y:\\DeltabiomeTaxons\\Kész\\").listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.contains("fungi");
			}
		});
	  
	  SimpleFileWriter w = new SimpleFileWriter("y:\\DeltabiomeTaxons\\Kész\\header_fungi.dat" , SimpleFileReader.FileReaderWriterType.PLAINTEXT);
	  for(File f:input) {
	  	FastaReader fasta = new FastaReader(f.getPath());
	  	fasta.readAll();
	  	for(String c:fasta.getContigs().keySet()) {
	  		// One line per contig, e.g. "chr1\t5000".
	  		w.writeLn(c+"\t"+fasta.getContigs().get(c).length());
	  	}
	  }
		
		w.close();
	}

}
