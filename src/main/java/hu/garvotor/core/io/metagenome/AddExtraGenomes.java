/*
 * Builds a gzip FASTA database by copying an existing one up to a marker entry, then appending
 * every .fna.gz genome in a folder as one record whose contigs are joined by 300 N. A base count,
 * seeded from the copied sequence lines, caps each output at 8 billion bases and rolls over to
 * numbered part files.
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

public class AddExtraGenomes {

	public static void main(String[] args) {
		File[] files=new File("y:\\DeltabiomeTaxons\\Refs\\Extra Szekvenciák Good\\").listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".fna.gz");
			}
		});
		String input="y:\\DeltabiomeTaxons\\Kész\\Bacteria_7.fa.gz";
		String out="y:\\DeltabiomeTaxons\\Kész\\Bacteria_7_new.fa.gz";
		String downloadFolder="y:\\DeltabiomeTaxons\\Kész\\";
		String folder="added";
		SimpleFileReader reader=new SimpleFileReader(input);
		SimpleFileWriter writer=new SimpleFileWriter(out, SimpleFileReader.FileReaderWriterType.GZ);
		long totalbase=0;
		while (true) {
			String line=reader.readLine();
			if (line==null) {
				break;
			}
			// Copying stops at the first line naming this assembly, dropping it and everything
			// after it.
			if (line.contains("GCA_000020605_1_ASM2060v1_genomic")) {
				break;
			}
			writer.writeLn(line);
			if (!line.startsWith(">")) {
				totalbase+=line.length();
			}
		}
		reader.close();
		long maxBase=8_000_000_000l;
		String N=Core_Utils.pad("", 300, 'N');
		int part=0;
		for (File f:files) {
			FastaReader r=new FastaReader(f.toString());
			r.readAll();
			ArrayList<String> parts=new ArrayList<>();

			for (ACGTSequence sec:r.getContigs().values()) {
				parts.add(sec.toString());
			}
			
			String name=f.getName();
			// Cuts the 7-character '.fna.gz' suffix and turns dots into underscores, so
			// 'a.1.fna.gz' gives 'a_1'.
			name=name.substring(0, name.length()-7).replaceAll(Pattern.quote("."), "_");
			
			// The check comes before writing, so a genome above the cap still goes whole into a
			// fresh part.
			if (totalbase+r.fullLength()>maxBase) {
				writer.close();
				part++;
				writer=new SimpleFileWriter(downloadFolder+folder+"_"+part+".fa.gz", SimpleFileReader.FileReaderWriterType.GZ);
				totalbase=0;
			}
			
			
			writer.writeLn(">"+name);
			writer.writeLn(String.join(N, parts));
			totalbase+=r.fullLength();
		}
		writer.close();
	}
	
}
