/*
 * Copies a paired R1/R2 FASTQ file pair, read by read, into two gzip outputs named with three
 * characters taken from the input name. The R2 path is built from the R1 path by replacing "_R1_"
 * with "_R2_". Both readers advance together, so the mates stay paired, and the loop ends when R1
 * runs out.
 */
package hu.garvotor.core.fastq;

import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

public class CreateAnonimDeltabiom {

	public static void main(String[] args) {

		String in = "w:\\-= Fastq =-\\-= Fastq 2021 =-\\2021-03-08-MiSeq\\";
		String infile = "1006237019_S9_L001_R1_001.fastq.bgzf";
		infile = "1017006621_S30_L001_R1_001.fastq.bgzf";
		infile = "1019701019_S5_L001_R1_001.fastq.bgzf";
		infile = "1022825222_S25_L001_R1_001.fastq.bgzf";
		String out = "w:\\-= Fastq =-\\-= Fastq 2021 =-\\VKE mint\u00e1k\\"; 
		SimpleFileReader r1 = new SimpleFileReader( in + infile);
		SimpleFileReader r2 = new SimpleFileReader( in + infile.replaceAll("_R1_", "_R2_"));
		// substring(6, 9) takes characters 6 to 8 of the name, e.g. "522" from
		// "1022825222_S25...", so it needs a name at least 9 characters long.
		SimpleFileWriter w1 = new SimpleFileWriter(out + infile.substring(6, 9) + "_S0_L001_R1_001.fastq.gz", SimpleFileReader.FileReaderWriterType.GZ);
		// Set before any writeLn so that every record line ends with "\n".
		w1.lineSeparator = "\n";
		SimpleFileWriter w2 = new SimpleFileWriter(out + infile.substring(6, 9) + "_S0_L001_R2_001.fastq.gz", SimpleFileReader.FileReaderWriterType.GZ);
		w2.lineSeparator = "\n";
		
		// Each pass takes one R1 read and then one R2 read, so the N-th record of each output
		// comes from the N-th record of each input.
		while (true) {
			FastqRead fr1 = r1.getOneRead();
			if (fr1 == null)
				break;
			FastqRead fr2 = r2.getOneRead();
			w1.writeLn(fr1.toString());
			w2.writeLn(fr2.toString());
		}
		
		r1.close();
		r2.close();
		w1.close();
		w2.close();

	}

}
