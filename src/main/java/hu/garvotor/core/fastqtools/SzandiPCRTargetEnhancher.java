/*
 * Single-threaded: each R1 .fastq.bgzf file in a folder is paired with its R2 file, and each read
 * pair is assembled. A successful assembly is trimmed by 21 bases at both ends, wrapped in two
 * fixed flanking sequences, and written gzip-compressed; failed pairs are dropped. Output goes to
 * a separate folder, named after the input with .bgzf replaced by .gz.
 */
package hu.garvotor.core.fastqtools;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.changelog.Author;
import hu.garvotor.core.changelog.ChangeLog;
import hu.garvotor.core.changelog.LogType;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.fastq.FastqRead;
import hu.garvotor.core.fastq.ModifierAssembly;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.io.File;
import java.io.FilenameFilter;

@ChangeLog(author = Author.Gabor_Jaksa,comment = "Bori PCRjének fastq fájljait módosító algoritmus.",date = "2020-02-05",logTpye = LogType.EXPERIMENT)
 public class SzandiPCRTargetEnhancher {
	 public static void main(String[] args) {
		
		File[] files=new File("w:\\FASTQ\\-= Fastq 2020 =-\\Miniseq-2020-01-29\\Bori\\").listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".fastq.bgzf") && name.contains("_R1_");
				
			}
		});
		
		String out="w:\\FASTQ\\-= Fastq 2020 =-\\Miniseq-2020-01-29\\BoriEnhanced\\";
		
		// A local lock object fills modify's lock argument; only the main thread uses it here.
		Object lock=new Object();
		
		ModifierAssembly assembly=new ModifierAssembly(15, 15, false, false);
		
		for(File file:files) {
			
			SimpleFileReader reader1=new SimpleFileReader(file);
			SimpleFileReader reader2=new SimpleFileReader(file.getPath().replaceAll("_R1_", "_R2_"));
			
			SimpleFileWriter writer=new SimpleFileWriter(out+file.getName().replaceAll(".bgzf", ".gz"),SimpleFileReader.FileReaderWriterType.GZ);
			
			System.out.println(file);
			
			while(true) {
				
				FastqRead read=reader1.getOneRead();
				if (read==null) {
					reader1.close();
					reader2.close();
					writer.close();
					break;
				}
				
				FastqRead read2=reader2.getOneRead();
				
				assembly.modify(read,read2, lock);
				
				if (read.assemblied && !read.assemblyFailed) {
					// The clip needs an assembly of at least 42 bases; e.g. 150 bases leave
					// positions 21 to 128, 108 bases. Quals are cut with the same bounds so they
					// stay aligned with seq.
					int seqLength=read.seq.length();
					
					// clip 21 bases from both ends of the assembled read
					read.seq=read.seq.substring(21,seqLength-21);
					read.quals=read.quals.substring(21,seqLength-21);
					
					// enchanceR1 appends its flank and enchanceR2 prepends its flank, so swapping
					// these two calls gives the same result.
					enchanceR1(read);
					enchanceR2(read);
					
					writer.writeLn(read.toString());
				}
			}
		}
		
		
	}
	 
	/**
	 * Appends the reverse complement of a fixed sequence and extends quals by the same length with
	 * 'A', keeping seq and quals equal in length.
	 */
	public static void enchanceR1(FastqRead read) {
		String pre=new ACGTSequence("GGTGGCCACTGAGAACCGGGCAGGTCACGCATCCCCCCCTTCCCTCCCACCCCCTGCCAAGCTCTCCCTCCCAGGATCCTCTCTGGCTCCATCGTAAGCAAACCTTAGAGGTTCTGGCAAGGAGAGAGATGGCTCCAGGAAATGGGGGTGTGTCACCAGATAAGGAATCTGCCTAACAGGAGGTGG").reverseComplement().toString();
		
		read.seq=read.seq+pre;
		read.quals=read.quals+Core_Utils.pad("", pre.length(),'A');
		
	}
	
	/**
	 * Prepends the reverse complement of a fixed sequence and adds 'A' qualities of the same
	 * length in front.
	 */
	public static void enchanceR2(FastqRead read) {
		String post=new ACGTSequence("TAACCGGCCCTGGGAATATAAGGTGGTCCCAGCTCGGGGACACAGGATCCCTGGAGGCAGCAAACATGCTGTCCTGAAGTGGACATAGGGGCCCGGGTTGGAGGAAGAAGACTAGCTGAGCTCTCGGACCCCTGGAAGATGCCATGACAGGGGGCTGGAAGAGCTAGCACAGACTAGAGAGGTAAGGGGGGTAGGG").reverseComplement().toString();
		
		read.seq=post+read.seq;
		read.quals=Core_Utils.pad("", post.length(),'A')+read.quals;
		
	}
	
}
