/*
 * Converts every read of a BAM file into a gzipped FASTQ record, in the order the BAM's all-read
 * iterator returns them. Each record is a header from the read name, the read bases, a "+" line
 * and a quality line of 'A' characters padded to the read length, so the BAM's base qualities are
 * not carried over.
 */
package hu.garvotor.core.mateslajos;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.io.File;

public class CollectBamToFastq {
	
	public static void main(String[] args) {
		BamTools orig = new BamTools("y:\\temp workspace\\Jane Doe\\SB3362maj_CUTTED norcomm and others.bam");
		orig.setTemp("D:/5/");
		
		
		SimpleFileWriter writer = new SimpleFileWriter(new File("w:\\FASTQ\\-= Fastq 2021 =-\\Jane Doe\\SB3362maj_CUTTED_NorcommAndOthers_S1_L001_R1_001.fastq.gz"),
				SimpleFileReader.FileReaderWriterType.GZ);
		
		SAMRecordIterator it = orig.getAllReadIterator();
		while (it.hasNext()) {
			SAMRecord rec = it.next();
			
			
			writer.writeLn("@" + rec.getReadName());
			writer.writeLn(rec.getReadString());
			writer.writeLn("+");
			writer.writeLn(Core_Utils.pad("", rec.getReadLength(), 'A'));
			
		}
		
		writer.close();
	}

	

}
