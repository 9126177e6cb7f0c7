/*
 * Tallies classified reads from a tab-separated classification output by taxon. A read is kept
 * only when the first key returned by getSortedKeys(), taken from its per-taxon hit list, has a
 * count of at least 99% of a length derived from the read. The kept taxa are then rolled up to
 * NCBI lineages, and each lineage is printed with its read count and percentage. Counts are keyed
 * by column 2 and merged per joined lineage string.
 */
package hu.garvotor.core.io.metagenome;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.Counter;
import hu.garvotor.core.blast.NCBI_Taxonomy;
import hu.garvotor.core.io.SimpleFileReader;

public class CollectKrakenData {
  public static void main(String[] args) {
	  SimpleFileReader reader = new SimpleFileReader("d:\\munkák\\2021-02\\Kraken\\1025762427_S15-raw.tsv");
	  reader.close();
	  reader = new SimpleFileReader("y:\\Dummy\\1048103421_S18-raw.tsv");
	  
	  Counter<Integer> counts = new Counter<Integer>();
	  Counter<String> finalCounts = new Counter<String>();
	  while(true) {
  	  String line = reader.readLine();
  	  if (line==null) break;
  	  String[] temp = line.split("\t");
  	  if(temp[0].equals("C")){ 
  		  // Column 3 minus 12 minus 37; a value of 150 gives 150-12-37 = 101.
  		  int readLength = Integer.parseInt(temp[3])-(13-1)-37;
  		  String[] occs = temp[4].split(" ");
  		  Counter<String> predicted = new Counter<String>();
  		  for(String occ:occs) {
  			  String[] t = occ.split(":");
  			  // Column 4 holds space-separated "key:count" pairs; repeated keys add up, so "562:40
  			  // 0:10 562:51" gives 562 a total of 91.
  			  predicted.increment(t[0], Integer.parseInt(t[1]));
  		  }
  		  
  		  int max=-1;
  		  try {
  			  // If the first sorted key is not a number, the exception is swallowed, max stays -1
  			  // and the check below looks up the key "-1".
  			  max = Integer.parseInt(predicted.getSortedKeys().get(0));
  			  if(temp[2].equals(165179+"")) {}
  		  } catch(Exception ex) {
  			  
  		  }
  		  // For readLength 101 the cut is 99.99, so the chosen key needs a count of at least 100.
  		  double cut = (double)(readLength)*0.99;
  		  if(predicted.value0(max+"")>=cut) {
  			  // Counted under the taxon in column 2, not under the key that passed the test.
  			  counts.increment(Integer.parseInt(temp[2]));
  			  if(temp[2].equals(165179+""))System.out.println(line);
  		  }
  	  }
  	  
  	  if(temp[2].equals(165179+"")) {}

  	  if(reader.isUpdateable()) {
  		  System.out.println(reader.getProcent());
  		  reader.setUnUpdateable();
  		  
  	  }
	  }
	  reader.close();
	  
	  NCBI_Taxonomy ncbi = new NCBI_Taxonomy();
    // The folder is set before getNames and getNodes run.
    NCBI_Taxonomy.taxonomyFolder = "d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Taxonomy\\2021-02-09\\";
	  
    ncbi.getNames();
    ncbi.getNodes();
    
    for(Integer i:counts.keySet()) {
  	  String[] taxonomy = ncbi.getLineageArrayNull(ncbi.findNodes(i));
  	  // A taxon missing from the taxonomy dump has no lineage and is left out.
  	  if (taxonomy == null) continue;
  	  // Taxa whose lineages join to the same string are summed into one row.
  	  finalCounts.increment(String.join("\t", taxonomy), counts.value0(i));
    } 
	  
	  // Each row's percentage is taken of this total over all kept lineages.
	  long szum = finalCounts.sum();
	  for(String taxonomy:finalCounts.keySet()) {
  	  System.out.println(taxonomy+"\t"+finalCounts.value0(taxonomy)+"\t"+Core_Utils.getPercentDouble(finalCounts.value0(taxonomy), szum, 7));
	  }
  }
}
