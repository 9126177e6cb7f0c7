/*
 * Loads a tab-separated list of name prefixes and new names, then prints every file in a fixed
 * folder followed by each listed prefix that its name starts with.
 */
package hu.garvotor.core.fastqtools;

import hu.garvotor.core.io.SimpleFileReader;

import java.io.File;
import java.util.HashMap;

public class FileRenamer {
	public static void main(String[] args) {
		SimpleFileReader reader=new SimpleFileReader("d:\\munkák\\2020-04\\átnevezni.txt");
		
		HashMap<String, String> newNames=new HashMap<String, String>();
		
		while(true) {
			String line=reader.readLine();
			if (line==null) {
				reader.close();
				break;
			}
			// Each line needs at least one tab; if a prefix appears twice, the new name from its
			// last line is kept.
			String[] t=line.split("\t");
			newNames.put(t[0], t[1]);
		}
		
		File[] files=new File("w:\\FASTQ\\-= Fastq 2020 =-\\MiSeq-2020-04-15\\").listFiles();
		
		for(File f:files) {
			
			System.out.println(f);
			
			for(String k:newNames.keySet()) {
				if (f.getName().startsWith(k)) {
					
					System.out.println("\t"+k);
					
				}
				
			}
			
		}

		
	}
	
	
}
