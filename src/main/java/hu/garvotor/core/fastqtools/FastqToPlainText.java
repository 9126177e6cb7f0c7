/*
 * Writes just the sequence of every read in one gzip FASTQ file to a plain-text file, one sequence
 * per line, leaving out headers and quality strings.
 */
package hu.garvotor.core.fastqtools;

import hu.garvotor.core.fastq.FastqRead;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

public class FastqToPlainText {
	public static void main(String[] args) {
		
		SimpleFileReader reader=new SimpleFileReader("w:\\FASTQ\\-= Fastq 2020 =-\\Miseq-2020-05-22\\COVID\\COVID60_S114_L001_R2_001.fastq.gz");
		
		SimpleFileWriter w=new SimpleFileWriter("y:\\temp workspace\\InSilico\\Mikrobiom COVID60.dat",SimpleFileReader.FileReaderWriterType.PLAINTEXT);
		
		while(true) {
			FastqRead read=reader.getOneRead();
			if (read==null) {
				break;
			}
			
			w.writeLn(read.seq);
			
		}
		
		w.close();
		reader.close();
		
		
		
	}
	
}
