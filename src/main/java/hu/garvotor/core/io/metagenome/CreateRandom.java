/*
 * Writes 100000 gzipped FASTQ records with ids from 0 upward, each holding 151 bases drawn with
 * IUPAC.N.getRandom() and a quality line of 151 'A' characters.
 */
package hu.garvotor.core.io.metagenome;

import hu.garvotor.core.bio.IUPAC;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

public class CreateRandom {
  public static void main(String[] args) {
  	SimpleFileWriter w = new SimpleFileWriter("D:\\random szekvenciák.fastq.gz", SimpleFileReader.FileReaderWriterType.GZ);
  	// Records end with "\n" regardless of platform.
  	w.lineSeparator = "\n";
  	for(int i=0; i<100000;i++) {
  		StringBuilder b = new StringBuilder();
  		StringBuilder b2 = new StringBuilder();
  		for(int ii=0; ii<151;ii++) {
  			b.append(IUPAC.N.getRandom().toChar());
  			b2.append("A");
  		}
  		w.writeLn("@"+i+" R1");
  		w.writeLn(b.toString());
  		w.writeLn("+");
  		w.writeLn(b2.toString());
  	}
  	w.close();
	}
}
