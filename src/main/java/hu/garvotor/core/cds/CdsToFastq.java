/*
 * Turns each coding sequence into simulated paired reads. A 76-base window is taken at every start
 * offset: R1 gets the window as it is, and R2 gets its reverse complement. Both mates carry a
 * quality string of 76 'A' characters and are written to two gzipped FASTQ files with "\n" line
 * endings.
 */
package hu.garvotor.core.cds;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.fastq.FastqRead;
import hu.garvotor.core.io.FastaReader;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.io.File;
import java.util.HashMap;

public class CdsToFastq
{
	public static void main(String[] args)
	{
		int cycle = 76;
		
		FastaReader reader = new FastaReader("w:\\Genomes\\Drosophila_melanogaster.BDGP6.28.cds.all.fa.gz");
		reader.readAll();
		
		SimpleFileWriter writer1 = new SimpleFileWriter(new File("w:\\FASTQ\\Drozi CDS\\Drosophila_melanogaster_CDS_S0_R1_0.fastq.gz"), SimpleFileReader.FileReaderWriterType.GZ);
		writer1.setLineSeparator("\n");
		
		SimpleFileWriter writer2 = new SimpleFileWriter(new File("w:\\FASTQ\\Drozi CDS\\Drosophila_melanogaster_CDS_S0_R2_0.fastq.gz"), SimpleFileReader.FileReaderWriterType.GZ);
		writer2.setLineSeparator("\n");
		
		HashMap <String, ACGTSequence> contigs = reader.getContigs();
		
		for (String k : contigs.keySet())
		{
			System.out.println(k);
			
			ACGTSequence s = contigs.get(k);
			
			// A sequence of length L yields L - 76 + 1 windows, so a 100-base sequence gives 25
			// windows (i = 0 to 24). A sequence shorter than 76 bases gives none.
			for (int i=0; i <= s.length() - cycle; i++)
			{
				// Both mates get the same name, the contig header plus ":" plus the offset, so the
				// pair can be matched.
				FastqRead read1 = new FastqRead(k + ":" + i, s.subString(i, i + cycle).toString(), "+", Core_Utils.pad("", cycle, 'A'));			
				FastqRead read2 = new FastqRead(k + ":" + i, s.subString(i, i + cycle).reverseComplement().toString(), "+", Core_Utils.pad("", cycle, 'A'));
				
				writer1.writeLn(read1.toString());
				writer2.writeLn(read2.toString());
			}
		}
		
		// Closing both writers finishes the gzip streams; without it the output files are
		// incomplete.
		writer1.close();
		writer2.close();		
	}
}
