/*
 * Simulates paired-end FASTQ reads from genome assemblies. Lists files ending genomic.fna.gz,
 * shuffles them, and for each assembly with at most 50 contigs tiles every contig with R1 and R2
 * pairs, writing two gzipped FASTQ files with constant quality. Stops after 101 assemblies have
 * been used.
 */
package hu.garvotor.core.bacterium;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.io.FastaReader;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Random;

public class CreateFastqFromAssembly {
	public static void main(String[] args) {
		String input = "w:\\Genomes\\Klebsiella pneumoniae all assembly\\";
		File[] files = new File(input).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith("genomic.fna.gz");
			}
		});
		
		// Shuffling matters because the loop stops after a count, so it picks which assemblies are
		// used.
		Random rand = new Random();
		for (int i = 0; i < files.length; i++) {
		   int randomIndexToSwap = rand.nextInt(files.length);
		   File temp = files[randomIndexToSwap];
		   files[randomIndexToSwap] = files[i];
		   files[i] = temp;
		}
		
		// interval only appears in the output names; the pair offsets below are fixed.
		int interval = 450;
		
		SimpleFileWriter w1 = new SimpleFileWriter("D:\\5\\Klebsiella_pneumoniae_"+interval+"_S0_L001_R1_001.fastq.gz", SimpleFileReader.FileReaderWriterType.GZ);
		w1.lineSeparator = "\n";
		SimpleFileWriter w2 = new SimpleFileWriter("D:\\5\\Klebsiella_pneumoniae_"+interval+"_S0_L001_R2_001.fastq.gz", SimpleFileReader.FileReaderWriterType.GZ);
		w2.lineSeparator = "\n";
		
		int read = 0;
		int added = 0;
		for (File f : files) {
			FastaReader reader = new FastaReader(f.toString());
			reader.readAll();
			System.out.println(f.getName()+" "+reader.getContigs().size()+" "+read);
			// Assemblies with more than 50 contigs are skipped and do not count toward the limit.
			if (reader.getContigs().size()<=50) {
				// local runs across all contigs of a file, keeping headers unique within it even
				// though from restarts at zero per contig.
				int local = 0;
				for (ACGTSequence ref : reader.getContigs().values()) {
					int from = 0;
					
					while (true) {
						String header1;
						String header2;
						String r1;
						String r2;
						// Any exception while building a pair ends tiling of this contig. For
						// from=0, R1 comes from subSequence(0,151) and R2 is the reverse
						// complement of subSequence(300,451); the next pair starts at 150.
						try {
							header1 = f.getName()+":"+local+" 0";
							header2 = f.getName()+":"+local+" 1";
							r1 = ref.subSequence(from, from+151).toString();
							r2 = ref.subSequence(from+300, from+451).reverseComplement().toString();
						} catch (Exception e) {
							break;
						}
						
						from+=150;
						local+=150;
						
						w1.writeLn("@"+header1);
						w1.writeLn(r1);
						w1.writeLn("+");
						// The quality line is 'A' repeated to the read length.
						w1.writeLn(Core_Utils.pad("", r1.length(), 'A'));
						
						w2.writeLn("@"+header2);
						w2.writeLn(r2);
						w2.writeLn("+");
						w2.writeLn(Core_Utils.pad("", r2.length(), 'A'));
					}
				}
				
				// read counts only kept assemblies; the loop breaks when it reaches 101.
				if (++read>100) break;
			}
		}
		
		w1.close();
		w2.close();
	}
}
