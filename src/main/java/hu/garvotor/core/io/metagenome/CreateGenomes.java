/*
 * Turns each .fna.gz genome in a folder into a single record of one gzipped FASTA file. Its
 * contigs are joined with a run of 300 Ns and written under a header built from the file name plus
 * " ref".
 */
package hu.garvotor.core.io.metagenome;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.io.FastaReader;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class CreateGenomes {

  public static void main(String[] args) {
	  File[] files = new File("d:\\munkák\\2021-03\\Customer\\").listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".fna.gz");
			}
		});
	
	  String out = "w:\\Genomes\\customer 2 Baci.fa.gz";
	  SimpleFileWriter writer = new SimpleFileWriter(out, SimpleFileReader.FileReaderWriterType.GZ);
	  
	  String N = Core_Utils.pad("",300, 'N');
	  for(File f:files) {
	  	System.out.println(f);
	  	FastaReader r = new FastaReader(f.toString());
	  	r.readAll();
	  	
	  	ArrayList<String> parts = new ArrayList<String>();
	  	// Contigs are joined in the order getContigs().values() yields them.
	  	for(ACGTSequence sec:r.getContigs().values()){
	  		parts.add(sec.toString());
	  	}
	  	String name = f.getName();
	  	// Cuts the 7 characters of ".fna.gz" and swaps spaces for underscores, so "Bacillus
	  	// sp.fna.gz" becomes "Bacillus_sp".
	  	name = name.substring(0, name.length()-7).replaceAll(Pattern.quote(" "), "_");
	  	writer.writeLn(">"+name+" ref");
	  	writer.writeLn(String.join(N, parts));
	  }
		
	  writer.close();
	}

}
