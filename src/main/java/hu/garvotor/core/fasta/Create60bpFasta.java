/*
 * Rewrites each file in a fixed folder whose name contains "SampleX" as a .fa file with the same
 * base name and sequence lines wrapped to 60 characters. Each file is streamed line by line:
 * sequence lines build up in a buffer, and each header line flushes that buffer before it is
 * copied through.
 */
package hu.garvotor.core.fasta;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class Create60bpFasta {
	public static void main(String[] args) {
		// listFiles returns null when the folder can't be listed, and the loop below would then
		// throw.
		File[] files = new File("w:\\Genomes\\").listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.contains("SampleX");
			}
		});
		
		for (File file: files) {
			System.out.println(file);
			SimpleFileReader reader = new SimpleFileReader(file);
	
			SimpleFileWriter writer = new SimpleFileWriter("d:/4/" + Core_Utils.filenameWithoutExtension(file) + ".fa", SimpleFileReader.FileReaderWriterType.PLAINTEXT);
			// Output lines end in "\n" whatever the platform.
			writer.setLineSeparator("\n");
			
			StringBuilder b = new StringBuilder();
			while (true) {
				String line = reader.readLine();
				if (line == null) break;
				
				// A header first writes the previous record's sequence, rewrapped to 60 bases per line.
				if (line.startsWith(">")) {
					for (String s: Core_Utils.splitEqually(b.toString(), 60)) writer.writeLn(s);
					// The buffer is reset so that each record's sequence is written only under its
					// own header.
					b.setLength(0);
					writer.writeLn(line);
					
				} else {
					b.append(line);
				}
			}
			reader.close();
			
			// The last record's sequence is rewrapped to 60 bases per line.
			ArrayList<String> finals = Core_Utils.splitEqually(b.toString(), 60);
			for (String s: finals) writer.writeLn(s);
			writer.close();
		}
	}
}
