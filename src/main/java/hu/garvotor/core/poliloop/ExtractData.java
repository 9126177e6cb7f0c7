/*
 * Filters assembly FASTA files in one fixed folder, keeping only contigs whose names report a
 * length of at least 1000 and a coverage of at least 5. For each input file every contig is read
 * into memory, and length and coverage are parsed from its name. Passing contigs go to a sibling
 * file named after the input plus ".selected.fasta", and the total kept length is printed per
 * file. The filter skips names containing "selected", so outputs from earlier runs in the same
 * folder are not read again.
 */
package hu.garvotor.core.poliloop;

import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.io.FastaReader;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;

public class ExtractData
{
	
	public ExtractData()
	{
		String base="y:\\Dummy Workspace\\poliloop_all_scaffolds_blast\\"; 
	
		FilenameFilter fileFilter;
		fileFilter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {                                     
			     return (name.endsWith(".fasta") && !name.contains("selected"));
			}
		};
		
		File[] files = new File(base).listFiles(fileFilter);
		ArrayList<String> goodReads=new ArrayList<String>();
		for(File f:files)
		{
			System.out.println(f);
			FastaReader fasta=new FastaReader(f.getAbsolutePath());
			fasta.readAll();
			HashMap<String,ACGTSequence> contigs=fasta.getContigs();
			SimpleFileWriter writer=new SimpleFileWriter(f.getPath()+".selected.fasta",SimpleFileReader.FileReaderWriterType.PLAINTEXT);
			long total=0;
			for (String k : contigs.keySet()) 
			{
				try
				{
					// contig names carry "_length_<len>_cov_<coverage>"
					int covIndex=k.indexOf("_cov_");
					int lenIndex=k.indexOf("_length_");
					// Coverage is all text after "_cov_" and length is the text between the two
					// markers, so "k_length_2500_cov_7.3" gives 2500 and 7.3 and is kept.
					double cov=Double.parseDouble(k.substring(covIndex+5));
					int len=Integer.parseInt(k.substring(lenIndex+8, covIndex));
					
					if (len>=1000 && cov>=5)
					{
						
						
						writer.writeLn(">"+k);
						writer.writeLn(contigs.get(k).toString());
						goodReads.add(k);
						total+=len;
					}	
					
				}
				catch (Exception e)
				{
					// A name whose parts do not parse throws into this handler, so that contig is
					// reported and skipped and the loop goes on.
					System.out.println("   Error  "+k);
				}
			}
			System.out.println(total);
			writer.close();
			String name=f.getName();
			// The part before " scaffolds.fasta"; a name without it is kept whole.
			if (name.contains(" scaffolds.fasta")) name=name.substring(0, name.indexOf(" scaffolds.fasta"));
		
		}
	}
	
	
	 
	public static void main(String[] args)
	{
		new ExtractData();
		
		
	}

}
