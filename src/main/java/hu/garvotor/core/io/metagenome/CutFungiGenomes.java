/*
 * Packs fungal genomes into numbered gzipped FASTA files, one record per genome. At most 5,000,000
 * bases are kept from each genome, and a new file is started once a part would exceed
 * 8,000,000,000 bases. Contigs are joined by 300 Ns, which count toward neither limit.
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

public class CutFungiGenomes {
  public static void main(String[] args) {
  	File[] files = new File("y:\\DeltabiomeTaxons\\Refs\\Fungi\\").listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".fna.gz");
			}
		});
  	String folder = "fungi";
  	long maxBase = 8_000_000_000L;
  	long totalbase = 0;
  	
  	int part = 0;

  	String N = Core_Utils.pad("", 300, 'N');
  	
  	String downloadFolder = "y:\\DeltabiomeTaxons\\Refs\\";
  	int max = 5_000_000;
  	
  	SimpleFileWriter writer = new SimpleFileWriter(downloadFolder+folder+"_"+part+".fa.gz", SimpleFileReader.FileReaderWriterType.GZ);
  	
  	for(File f:files) {
  		
  		FastaReader r = new FastaReader(f.toString());
  		r.readAll(); 

  		System.out.println(f+" "+r.fullLength()+" "+Core_Utils.humanReadableByteCount(f.length(), true));
  		ArrayList<String> parts = new ArrayList<String>();
  		int writtenLength = 0;
  		for(ACGTSequence sec:r.getContigs().values()){
  			// With 4,800,000 bases written and a 300,000-base contig, 5,100,000 >= 5,000,000, so
  			// only 200,000 bases are taken and the genome stops at exactly 5,000,000; a contig
  			// ending exactly at the limit also takes this branch.
  			if(writtenLength+sec.length()>=max) {
  				int diff = max-writtenLength;
  				parts.add(sec.subString(0, diff).toString());
  				writtenLength += diff;
  				System.out.println("\tMUST CUT");
  				break;
  			}
  			parts.add(sec.toString());
  			writtenLength += sec.length();
  		}
  		String name = f.getName();
  		// Drops ".fna.gz" and turns dots into underscores.
  		name = name.substring(0, name.length()-7).replaceAll(Pattern.quote("."), "_");
  		
  		// Checked before writing, so a genome never straddles two parts; the new part starts
  		// counting from zero.
  		if(totalbase+writtenLength>maxBase) {
  			writer.close();
  			part++;
  			writer = new SimpleFileWriter(downloadFolder+folder+"_"+part+".fa.gz", SimpleFileReader.FileReaderWriterType.GZ);
  			totalbase = 0;
  		}
  		
			writer.writeLn(">"+name);
			writer.writeLn(String.join(N, parts));
  		
  		totalbase+=writtenLength;
  	}
  	writer.close();
	}

}
