/*
 * Writes to a gzipped FASTQ each read longer than 50 bases whose alignment overlaps one of three
 * fixed genomic targets. Reads are streamed once from the BAM, each is tested against every target
 * in turn, and a set of names makes sure a read name is written at most once.
 */
package hu.garvotor.core.mateslajos;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.bio.GenomeTarget;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class CollectHotReginsToFastq {
	
	public static void main(String[] args) {
		BamTools orig = new BamTools("y:\\temp workspace\\Jane Doe\\SB3362maj_CUTTED.bam");
		orig = new BamTools("y:\\temp workspace\\Jane Doe\\SB3362maj_CUTTED_removed good.bam");
		
		
		// Acts as a set of read names already written, and the stored value is ignored; without it
		// a name seen twice, such as both mates of a pair, would be written twice.
		HashMap<String, Byte> added = new HashMap <String, Byte>();
		
		orig.setTemp("D:/5/");
		
		SimpleFileWriter writer = new SimpleFileWriter(new File("w:\\FASTQ\\-= Fastq 2021 =-\\Jane Doe\\SB3362maj_CUTTED_Hot_region_30bp_chr2_S1_L001_R1_001.fastq.gz"),
				SimpleFileReader.FileReaderWriterType.GZ);
		
				
		
		SAMRecordIterator it = orig.getAllReadIterator();
		
		ArrayList<GenomeTarget> targets = new ArrayList<GenomeTarget>();
		
		// Targets are matched against the read's contig name, so the first argument, not the
		// fourth, must match the BAM naming.
		targets.add(new GenomeTarget("2", 98662000, 98666000, "chr2"));
		targets.add(new GenomeTarget("9", 3000000, 3040000, "chr9"));
		targets.add(new GenomeTarget("14", 19415000, 19420000, "chr14"));
		
		
		
		
		
		while (it.hasNext()) {
			SAMRecord rec = it.next();
			
			for (GenomeTarget t : targets) {
				// Example: a read on contig "2" aligned 98663000–98663100 lies inside the first
				// target and passes this test.
				if (rec.getContig().equals(t.chr) && Core_Utils.isOverlapping(t.from, t.to, rec.getStart(), rec.getEnd())) {
					
					if (rec.getReadString().length() > 50) {
						
						if (!added.containsKey(rec.getReadName())) {
							added.put(rec.getReadName(), Byte.MIN_VALUE);
							// The header carries the target's name and a trailing 1.
							writer.writeLn("@" + rec.getReadName() + " " + t.name + " 1");
							writer.writeLn(rec.getReadString());
							writer.writeLn("+");
							writer.writeLn(Core_Utils.pad("", rec.getReadString().length(), 'A'));
						}
						
					}
					
				}
			}
			
		}		
		
		writer.close();
	}

	

}
