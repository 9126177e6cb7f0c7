/*
 * Concatenates FASTQ files by folder. For every subdirectory of a fixed folder it collects R1/R2
 * files with WildCardCaller. It writes the lines of all R1 files of all samples into one gzip file
 * and all R2 lines into another, both named after the subdirectory. Samples follow the key order
 * of nameR1R2Map, and within a sample the file order of getR1() and getR2().
 */
package hu.garvotor.core.fastqtools;

import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;
import hu.garvotor.core.wildcard_collector.R1R2Files;
import hu.garvotor.core.wildcard_collector.WildCardCaller;

import java.io.File;
import java.io.FileFilter;

public class FastqFolderMerger {
	public static void main(String[] args) {
		
		File[] dirs=new File("w:\\FASTQ\\-= Fastq 2020 =-\\temp\\").listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		
		WildCardCaller wc=new WildCardCaller();
		
		for(File dir: dirs) {
			
			// The same caller is reused for every directory, so wc.clear() runs at the end of each
			// iteration before the next collection.
			wc.collectFastq(dir.getAbsolutePath());
			
			String name=dir.getName();
			
			SimpleFileWriter writer1=new SimpleFileWriter(new File("w:\\FASTQ\\-= Fastq 2020 =-\\DG pl\\"+name+"_S0_L001_R1_001.fastq.gz"),SimpleFileReader.FileReaderWriterType.GZ);
			writer1.setLineSeparator("\n");
			
			SimpleFileWriter writer2=new SimpleFileWriter(new File("w:\\FASTQ\\-= Fastq 2020 =-\\DG pl\\"+name+"_S0_L001_R2_001.fastq.gz"),SimpleFileReader.FileReaderWriterType.GZ);
			writer2.setLineSeparator("\n");
			
			
			System.out.println(name);
			
			
			for(String sampleName:wc.nameR1R2Map.keySet()) {
				
				R1R2Files curr=wc.nameR1R2Map.get(sampleName);
				
				System.out.println("\t"+sampleName);
				
					for(File r1:curr.getR1()) {
						
						SimpleFileReader reader=new SimpleFileReader(r1);
						
						System.out.println("\t\t"+r1);
						
						while(true) {
							String line=reader.readLine();
							
							if (line==null) {
								reader.close();
								break;
							}
							
							// Blank and whitespace-only lines are skipped; every other line is
							// copied unchanged.
							if (!line.trim().equals("")) {
								writer1.writeLn(line);
							}
							
						}
						
					}
					
				
				
				for(File r2:curr.getR2()) {
					
					SimpleFileReader reader=new SimpleFileReader(r2);
					
					System.out.println("\t\t"+r2);
					
					
					while(true) {
						String line=reader.readLine();
						
						if (line==null) {
							reader.close();
							break;
						}
						
						if (!line.trim().equals("")) {
							writer2.writeLn(line);
						}
						
					}
					
				}
				
			}
			
			// Both writers are closed per directory, so each gzip file is complete before the next
			// directory starts.
			writer1.close();
			
			writer2.close();
			
			wc.clear();
			
		}
		
		
	}
}
