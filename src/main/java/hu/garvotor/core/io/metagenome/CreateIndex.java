/*
 * Reads each gzipped k-mer bucket file and groups its tab-separated k-mer and taxon lines by the
 * integer code KmerEncoder gives the k-mer. It then prints each k-mer with the distinct taxon ids
 * seen for it. Data is kept per file, so a k-mer found in two files is printed once per file.
 */
package hu.garvotor.core.io.metagenome;

import hu.garvotor.core.MultiDimensionMap;
import hu.garvotor.core.align.twobit.KmerEncoder;
import hu.garvotor.core.io.SimpleFileReader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;

public class CreateIndex {
  public static void main(String[] args) {
  	File[] files = new File("y:\\Refs\\Kmers-Bifido-Lactov2\\").listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".gz");
			}
		});
  	
  	KmerEncoder enc = new KmerEncoder();
  	
  	ArrayList<String> secondKey = new ArrayList<String>();
  	// 4^6 = 4096 six-letter strings.
  	CreateHashTable.printAllKLength(secondKey, new char[] {'A','C','G','T'}, 6);
  	
  	for(File f:files) {
  		// Fresh for each file.
  		HashMap<Integer, ArrayList<Integer>> counts = new HashMap<Integer, ArrayList<Integer>>();
  		SimpleFileReader reader = new SimpleFileReader(f);
  		MultiDimensionMap data = new MultiDimensionMap();
  		
  		while(true) {
  	  	String line = reader.readLine();
  	  	if (line==null) break;
  	  	String[] temp = line.split("\t");
  	  	int coded = enc.encodeInt(temp[0]);
  	  	// Characters 5 to 10, the six after the five-letter prefix: "ACGTACGTACGTACGT" gives
  	  	// "CGTACG"; a k-mer shorter than 11 throws.
  	  	String key2 = temp[0].substring(5, 11);
  	  	if(!counts.containsKey(coded))counts.put(coded, new ArrayList<Integer>(2));
  	  	
  	  	ArrayList<Integer> val = counts.get(coded);
  	  	int add = Integer.parseInt(temp[1]);
  	  	// Repeated taxon ids are dropped; the list keeps first-seen order.
  	  	if(!val.contains(add))val.add(add);
  	  	
  	  	if(reader.isUpdateable()) {
    			System.out.println(reader.getProcent());
    			reader.setUnUpdateable();
    		}
  		}
  		reader.close();
  		
    	HashMap<String, ArrayList<String>> out = new HashMap<String, ArrayList<String>>();
  		for(int code:counts.keySet()) {
  			// Decodes the code back to the k-mer text for printing.
  			String key1 = enc.decodeInt(code);
  			String key2 = key1.substring(5, 11);
  			System.out.println(key1+"\t"+counts.get(code));
  			if(out.containsKey(key2)) {
  				out.put(key2, new ArrayList<String>());
  			}
  		}
  		
  	}
  }
}
