/*
 * Counts gene-to-gene junction patterns in a BAM. Mapped reads are grouped by coordinates parsed
 * from the read name. Groups with more than one record are ordered by their PI attribute, and each
 * record is labelled with the gene names at its alignment start. The distinct labels are joined
 * into a chain, each chain is tallied in a Counter, and the totals are printed in the Counter's
 * sorted key order.
 */
package hu.garvotor.core.spex;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.Counter;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.bio.GeneAnnotation;
import hu.garvotor.core.genome.Genome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class CollectJunctions {

	
	public CollectJunctions(String file) {
		Genome genome = new Genome("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\homo_sapiens\\release-95 - homo sapiens.zgenome");
		BamTools bam = new BamTools( file );
		SAMRecordIterator it = bam.getAllReadIterator();
		HashMap<String,ArrayList<SAMRecord>> recs = new HashMap<String, ArrayList<SAMRecord>>();
		HashMap<String,String> hash = new HashMap<String, String>();
		while (it.hasNext()) {
			SAMRecord rec = it.next();
			if( rec.getReadUnmappedFlag() )
				continue;
			String[] coords =Core_Utils.getIlluminaCasava18dot2StyleLociOnlyCoords(rec);
			// Records that share the same name coordinates land under one "-"-joined key, which
			// gathers the pieces of a single fragment.
			String key =  String.join("-",coords );
			if( ! recs.containsKey( key ) )
				recs.put(key, new ArrayList<SAMRecord>());
			recs.get(key).add(rec);
			
		}
		bam.close();
		boolean debug = false;
		Counter<String> fusions = new Counter<String>();
		for( String key : recs.keySet()) {
			ArrayList<SAMRecord> records =recs.get(key);
			// Single-record groups are skipped, so only fragments aligned in several pieces add to
			// the tally.
			if( records.size() >1 ) {
				
				Collections.sort(records, new Comparator<SAMRecord>() {
					@Override
					public int compare(SAMRecord o1, SAMRecord o2) {
						// PI is parsed as an integer, so ordering is numeric: 2 comes before 10.
						return Integer.compare(Integer.parseInt(o1.getAttribute("PI").toString()), Integer.parseInt(o2.getAttribute("PI").toString()));						
					}
				});
				
				ArrayList<String> parts = new ArrayList<String>();
				for( SAMRecord rec : records ) {
					// Gene lookups are cached per 100-base bin. A start of 12345 gives bin 123,
					// and any later record in that bin reuses the labels found for the first one.
					String hashKey = rec.getContig()+":"+rec.getAlignmentStart()/100;
					if( ! hash.containsKey(hashKey) ) {
						ArrayList<GeneAnnotation> genes =genome.getGeneSharedMemory(rec.getContig(), rec.getAlignmentStart());
						ArrayList<String> genelist = new ArrayList<String>();
						for( GeneAnnotation ann : genes )
							genelist.add( ann.geneName );
						if( genelist.isEmpty() )
							genelist.add(rec.getContig()+":"+rec.getAlignmentStart()/100*100);
						hash.put( hashKey,  String.join(",", genelist)	);
					}
					String add = hash.get(hashKey);
					// Repeated labels are added only once, so two pieces in the same gene
					// contribute a single name to the chain.
					if( ! parts.contains(add) )
						parts.add(add);
					
					if( debug )
					System.out.println(rec +" "+rec.getAttribute("SE")+" "+rec.getAttribute("SK") +" " + add +" " +rec.getAttribute("PI"));
				}
				// The chain keeps PI order, for example "GENEA-GENEB", and identical chains across
				// fragments add to one count.
				fusions.increment(String.join("-",parts));

				if( debug )
				System.out.println("");
			}
		}
		for(String k : fusions.getSortedKeys() )
			System.out.println(k+"\t" +fusions.value0(k));
	}
	public static void main(String[] args) {
		new CollectJunctions("y:\\temp workspace\\2021-06-16\\Spex\\T2547-vizelet_S117v6.bam");
	}
}
