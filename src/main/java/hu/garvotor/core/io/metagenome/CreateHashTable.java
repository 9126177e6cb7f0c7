/*
 * Splits every 16-base k-mer of selected bacterial genomes into per-prefix gzipped files keyed by
 * the k-mer's first five bases, each entry paired with the genome's taxon id. Genomes are chosen
 * by their NCBI lineage and sorted by it. A first pool of six threads claims files one at a time
 * and collects k-mers in shared per-prefix lists under a common lock. Any list reaching 10000
 * entries is passed to a HashmapSaver queue, with threads waiting while that queue holds more than
 * 15 jobs. A second pool then queues what remains in each prefix list, and finally the saver's end
 * flag is set.
 */
package hu.garvotor.core.io.metagenome;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.MultiDimensionMap;
import hu.garvotor.core.align.twobit.KmerEncoder;
import hu.garvotor.core.blast.NCBI_Taxonomy;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.io.FastaReader;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;
import hu.garvotor.core.processmanager.ParallelTaskBasic;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class CreateHashTable {
  /**
   * File name without extension mapped to the taxon id in the info file's second column; every .gz
   * genome read later needs an entry here, since the value is unboxed to int.
   */
  HashMap<String, Integer> info = new HashMap<String, Integer>();
  HashMap<Long, ArrayList<Integer>> hashes = new HashMap<Long, ArrayList<Integer>>();
  ArrayList<String> starts;
  MultiDimensionMap data = new MultiDimensionMap();
  /**
   * Pending k-mers per five-base prefix, each entry an Object[] of the 16-mer string and its
   * Integer taxon id.
   */
  HashMap<String, ArrayList<Object[]>> hashesParts = new HashMap<String, ArrayList<Object[]>>();
  /**
   * One gzip writer per prefix, the same map the saver is given.
   */
  HashMap<String, SimpleFileWriter> writers = new HashMap<String, SimpleFileWriter>();
  
  public static void main(String[] args) throws IOException {
	  new CreateHashTable();
  }
  
  public CreateHashTable() throws IOException {
	  long size = 8000000;
	  System.out.println(Core_Utils.humanReadableByteCount(size, true));
	  
	  SimpleFileReader inforeader = new SimpleFileReader("y:\\RefsStrain\\Bacteria\\lact_bifido_info.txt");
	  String s;
		while(true) {
			s = inforeader.readLine();
	    if (s==null) break;
	    String[] temp = s.split("\t");
			info.put(temp[0], Integer.parseInt(temp[1]));
		}
		inforeader.close();
		
		KmerEncoder enc = new KmerEncoder();
		
		starts = new ArrayList<String>();
		int indexSize = 5;
		// With four letters and length 5 this gives 4^5 = 1024 prefixes, AAAAA first and TTTTT
		// last.
		printAllKLength(starts, new char[]{'A','C','G','T'}, indexSize);
		System.out.println("startok mérete: "+starts.size());
		
		
		String kmerout = "y:\\Refs\\Kmers-Bifido-Lactov2\\";
		new File(kmerout).mkdirs();
		
		int kmerLength = 16;
		
		for(String s2:starts) {
			writers.put(s2, new SimpleFileWriter(kmerout+s2+".gz", SimpleFileReader.FileReaderWriterType.GZ, 100));
		}
		NCBI_Taxonomy.taxonomyFolder = "d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Taxonomy\\2021-02-09\\";
		
    final NCBI_Taxonomy ncbi = new NCBI_Taxonomy();
	  ncbi.getNames();
	  ncbi.getNodes();
		
		final HashmapSaver saver = new HashmapSaver(writers);
		System.out.println("After create saver");
		
		new ParallelTaskBasic(6) {
			File[] inputs;
			// Next unclaimed position in inputs, read and advanced under lock so each file goes to
			// exactly one thread.
			int index = 0;
			int saveCount = 0;
			
			public void before() {
				// Starts the buckets empty before any worker adds to them.
				hashesParts = new HashMap<String, ArrayList<Object[]>>();
				inputs = new File("y:\\RefsStrain\\Bacteria\\").listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						if(!name.endsWith(".gz"))return false;
						String name1 = Core_Utils.filenameWithoutExtension(dir.getPath()+File.separator+name);
	  				int taxID1 = info.get(name1);
	  				String[] ret = ncbi.getLineageArrayNull(ncbi.findNodes(taxID1));
	  				
	  				// Index 6 of the lineage array is the part matched against the listed names; a
	  				// file is kept only if one of them appears there (none for a taxon missing from the dump).
	  				return ret != null && (name.endsWith(".gz")) && (ret[6].contains("Bifidobacterium") || ret[6].contains("Lactobacillus") || ret[6].contains("Citrobacter freundii") || ret[6].contains("Clostridioides difficile") || ret[6].contains("Phocaeicola dorei") || ret[6].contains("Fusicatenibacter saccharivorans") || ret[6].contains("Blautia wexlerae") || ret[6].contains("Faecalibacterium prausnitzii") || ret[6].contains("Roseburia intestinalis") || ret[6].contains("Blautia luti") || ret[6].contains("Blautia faecis") || ret[6].contains("Bacteroides uniformis") || ret[6].contains("Bacteroides fragilis") || ret[6].contains("Barnesiella intestinihominis"));
					     }
					});
					
					// The filter has already dropped files without a lineage, so every file
					// compared here has one; equal lineages keep listing order because the object
					// sort is stable.
					Arrays.sort(inputs, new Comparator<File>() {
						public int compare(File o1, File o2) {
							String name1 = Core_Utils.filenameWithoutExtension(o1.getPath());
	  					String name2 = Core_Utils.filenameWithoutExtension(o2.getPath());
	  					int taxID1 = info.get(name1);
	  					int taxID2 = info.get(name2);
	  					return String.join("\t", ncbi.getLineageArrayNull(ncbi.findNodes(taxID1))).compareTo(String.join("\t", ncbi.getLineageArrayNull(ncbi.findNodes(taxID2))));
						}
	  			});
					System.out.println("SORT DONE "+inputs.length);
				}
			
			public Runnable workingThread() {
				return new Runnable() {
					@Override
					public void run() {
						while(true) {
							int ind=0;
							synchronized(lock) {
								ind = index;
								index++;
							}
							if(ind>=inputs.length)return;
							File input = inputs[ind];
							String comp = kmerout+input.getName()+".bgzf";
							// A genome with a matching .bgzf file already in the output folder is
							// skipped; its slot is still used up.
							if(new File(comp).exists())continue;
							
							System.out.println(ind+"\t"+input);
							System.gc();
							FastaReader reader = new FastaReader(input.getPath());
							reader.readAll();
							String name = Core_Utils.filenameWithoutExtension(input.getPath());
							int taxID = info.get(name);
							System.out.println(name+" -> "+taxID+" -> "+String.join("\t", ncbi.getLineageArrayNull(ncbi.findNodes(taxID))));
								 
							for(ACGTSequence seq:reader.getContigs().values()) {
								// Every full 16-mer of the contig, the last one included.
								for(int i=0;i<=seq.length()-kmerLength;i++) {
									// A contig of 20 bases yields windows at i = 0..4, five
									// 16-mers.
									String curr = seq.subString(i, i+kmerLength).toString();
									
									// Only N is filtered; any other letter passes into the bucket.
									if(!curr.contains("N")) {
										
										// "ACGTACGTACGTACGT" lands in bucket "ACGTA".
										String key = curr.substring(0, indexSize);
										
										// Bucket creation, the append and the flush share one lock
										// because every thread writes the same map.
										synchronized(lock) {
											if(!hashesParts.containsKey(key)){
												hashesParts.put(key, new ArrayList<Object[]>());
											}
											ArrayList<Object[]> occ = hashesParts.get(key);
											occ.add(new Object[] {curr, taxID});
											
											if(occ.size()>=10000) {
												// A copy goes to the saver so that clearing the
												// bucket for reuse does not empty the list being
												// saved.
												ArrayList<Object[]> save = (ArrayList<Object[]>) hashesParts.get(key).clone();
												hashesParts.get(key).clear();
												SimpleFileWriter w = writers.get(key);
												
												// This wait runs while holding the lock, so every
												// other worker stops at its next append until the
												// queue drains to 15 or fewer jobs.
												while(saver.toSave.size()>15) {
													try {
														Thread.sleep(100);
													} catch (InterruptedException ex) {
														ex.printStackTrace();
													}
												}
												saver.add(new SaveData(w, save, key));
											}
										}
									}
								}
							}
				
							reader = null;
						}
					}
				};
			}
		};
    
    // Queues the remainder of each prefix bucket, one prefix per claimed index, under the same
    // queue limit.
    new ParallelTaskBasic(6) {
			int index = 0;
			public Runnable workingThread() {
				return new Runnable() {
					@Override
					public void run() {
						while(true) {
							int ind=0;
							synchronized(lock) {
								ind = index;
								index++;
							}
							
							while(saver.toSave.size()>15) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException ex) {
									ex.printStackTrace();
								}
							}
							
							
							// The bound is checked only after the wait, so a thread may wait once
							// more before it exits.
							if(ind>=starts.size())return;

							String key = starts.get(ind);
							SimpleFileWriter w = writers.get(key);
							// The list is handed over as is, without a copy.
							ArrayList<Object[]> save = hashesParts.get(key);
							
							saver.add(new SaveData(w, save, key));
						}
					}
				};
			}
		};

		// Set after both pools have been constructed.
		saver.end = true;
	}
	
	/**
	 * Fills ret with every string of length k over set, n^k in all; CreateIndex uses it with
	 * length 6.
	 */
	public static void printAllKLength(ArrayList<String> ret, char[] set, int k) {
	  int n = set.length;
	  printAllKLengthRec(ret, set, "", n, k);
	}
 
	/**
	 * Builds each string by appending one letter per level, in the order of set, so for {A,C,G,T}
	 * and k=2 it yields AA, AC, AG, AT, CA, ... TT.
	 */
	public static void printAllKLengthRec(ArrayList<String> ret, char[] set,
		                              String prefix,
		                              int n, int k)  
	{
	
	// Base case: k is 0,
	// add prefix
	if (k == 0) 
	{
	  ret.add(prefix);
	  return;
	}
	// One by one add all characters 
	// from set and recursively 
	// call for k equals to k-1
	for (int i = 0; i < n; ++i) 
	{
	
	  // Next character of input added
	  String newPrefix = prefix + set[i]; 
			        
	  // k is decreased, because 
	  // we have added a new character
	  printAllKLengthRec(ret, set, newPrefix, n, k - 1); 
	}
	}
}
