/*
 * For each reference sequence in a BAM, collects the records getSequences returns for the first 50
 * and last 50 positions and tags each read name with the sequence name plus S or E. Prints
 * per-sequence counts of newly tagged names, then every read name carrying more than one tag. The
 * positions map is shared across all sequences, which lets a read be linked to ends of different
 * sequences.
 */
package hu.garvotor.core.bacterium;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;

import hu.garvotor.core.bam.BamTools;

import java.util.ArrayList;
import java.util.HashMap;

public class CollectScaffoldEnds {
	public static void main(String[] args) {
		BamTools bam = new BamTools("y:\\Dummy Workspace\\'Sample'\\K1 v3.bam");
		SAMFileHeader header = bam.getHeader();
		SAMSequenceDictionary dict = header.getSequenceDictionary();
		
		HashMap<String, ArrayList<String>> positions = new HashMap<String, ArrayList<String>>();
		for (SAMSequenceRecord ref : dict.getSequences()) {
			ArrayList<SAMRecord> records = bam.getSequences(ref.getSequenceName(), 0, 50, true);
			// s and e count read names newly tagged for this sequence's start and end; a name seen
			// twice at one end, such as both mates, counts once.
			int s = 0;
			int e = 0;
			for (SAMRecord rec : records) {
				if (!positions.containsKey(rec.getReadName())) positions.put(rec.getReadName(), new ArrayList<String>());
				ArrayList<String> current = positions.get(rec.getReadName());
				if (!current.contains(ref.getSequenceName()+"S")) {
					current.add(ref.getSequenceName()+"S");
					s++;
				}
			}
			
			// End window runs from length-50 to length.
			records = bam.getSequences(ref.getSequenceName(), ref.getSequenceLength()-50, ref.getSequenceLength(), true);
			for (SAMRecord rec : records) {
				if (!positions.containsKey(rec.getReadName())) positions.put(rec.getReadName(), new ArrayList<String>());
				ArrayList<String> current = positions.get(rec.getReadName());
				if (!current.contains(ref.getSequenceName()+"E")) {
					current.add(ref.getSequenceName()+"E");
					e++;
				}
			}
			
			System.out.println(ref.getSequenceName()+" "+ref.getSequenceLength()+" s: "+s+" e: "+e);
		}
		
		for (String k : positions.keySet()) {
			ArrayList<String> junctions = positions.get(k);
			// More than one tag means the name was seen at both ends of one sequence or at ends of
			// different sequences.
			if (junctions.size()>1) System.out.println(k+" "+String.join(", ", junctions));
		}
	}
}
