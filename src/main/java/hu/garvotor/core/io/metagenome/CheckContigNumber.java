/*
 * Prints, tab-separated, each entry of a fixed folder with its contig count and total length from
 * FastaReader; the filter accepts every entry.
 */
package hu.garvotor.core.io.metagenome;

import hu.garvotor.core.io.FastaReader;

import java.io.File;
import java.io.FilenameFilter;

public class CheckContigNumber {
	public static void main(String[] args) {
		File[] files=new File("w:\\-= Munka =-\\2021\\2021-04\\Aci_scaffolds_ragtag_corrected\\").listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return true;
			}
		});
		for (File f:files) {
			FastaReader reader=new FastaReader(f.getPath());
			reader.readAll();
			System.out.println(f+"\t"+reader.getContigs().keySet().size()+"\t"+reader.fullLength());
		}
	}
}
