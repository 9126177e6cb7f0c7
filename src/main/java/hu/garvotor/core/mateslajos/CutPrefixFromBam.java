/*
 * Trims each read of a gzipped FASTQ to its first 30 bases, writes the trimmed reads to a new
 * gzipped FASTQ, and prints how many were written.
 */
package hu.garvotor.core.mateslajos;

import hu.garvotor.core.fastq.FastqRead;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

public class CutPrefixFromBam {

	public static void main(String[] args) {

		int cut = 30;
		
		SimpleFileReader reader = new SimpleFileReader("w:\\FASTQ\\-= Fastq 2021 =-\\Jane Doe Cutted\\SB3362maj_S1_CUTTED_S1_L001_R1_001.fastq.gz");
		SimpleFileWriter w = new SimpleFileWriter("w:\\FASTQ\\-= Fastq 2021 =-\\Jane Doe Cutted\\SB3362maj_S1_CUTTED_first" + cut + "_S1_L001_R1_001.fastq.gz", SimpleFileReader.FileReaderWriterType.GZ);
		
		FastqRead read;
		
		int count = 0;
		while (true) {
			read = reader.getOneRead();
			
			if (read == null) break;
			
			// Reads shorter than cut are dropped; a read of exactly 30 bases is written unchanged.
			if (read.seq.length() >= cut) {
				read.seq = read.seq.substring(0, cut);
				// Qualities are cut along with the bases so they stay as long as the sequence.
				read.quals = read.quals.substring(0, cut);
				w.writeLn(read.toString());
				count++;
			}
			
		}
		
		w.close();
		reader.close();
		System.out.println(count);
		
	}

}
