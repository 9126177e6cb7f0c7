/*
 * Aligns a read against integration-site sequences and trims it to the bases beyond an accepted
 * site: position 'S' keeps bases after the match, 'E' keeps those before it. Repeated checkSite
 * calls keep the top-scoring accepted alignments and the latest trim in shared fields, which are
 * never reset. modifyFastqRecord then writes that trim into the read and tallies the outcome, or
 * printBests prints it.
 */
package hu.garvotor.core.integration;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.Counter;
import hu.garvotor.core.aligner.sw.SmithWatermanAligner;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.fastq.FastqRead;

import java.util.ArrayList;

public class IntegrationAlign {
	ArrayList<SmithWatermanAligner.Alignment> bests = new ArrayList<>();
	int bestScore = 0;
	boolean reverse = false;
	String cutType = "";
	String debug=" not good";
	int overlap;
	int ORF_size;
	int start;
	int end;
	int offset1;
	int offset2;
	String newSeq=null;
	String newQual=null;
	
	public void checkSite(IntegrationSites.IntegrationSitesType type, ACGTSequence curr, boolean reverse, char position,FastqRead rec) {
		SmithWatermanAligner.Alignment align=SmithWatermanAligner.standardAlign(type.seq, curr);
		int min_overlap_length=15;
		int min_ORF_Size=15;
		// At least 15 matching bases are needed before any layout checks run, and a hit scoring
		// below the best so far is skipped, so it cannot overwrite the best hit's trimmed read.
		if (align!=null && align.getMatchNumber()>=min_overlap_length && align.score>=bestScore) {
			// temp[1] marks matched columns with '|'; each offset is the first non-space column of
			// its row from index 3 on.
			String[] temp=align.detailedAlignment().split("\n");
			boolean goodAlign=false;
			start=temp[1].indexOf("|");
			end=temp[1].lastIndexOf("|");
			offset1=getOffset(temp[0]);
			offset2=getOffset(temp[2]);
			// The site match must start within 3 columns of the read's first base, and at least
			// 15 read bases must remain after its end.
			if (position=='S' && Math.abs(start-offset2)<4 && end+min_ORF_Size<temp[2].length() && temp[0].length()>end+3 && temp[0].charAt(end+3)==' ') {
				debug=" Math.abs(start-offset2)<4 vége";
				goodAlign=true;
				cutType="END";
				// overlap spans the first to last matched column, so start 10 and end 34 give 25.
				overlap=end-start+1;
				ORF_size=temp[2].length()-end-1;
				if (reverse) {
					newSeq=new ACGTSequence(temp[2].substring(end+1).toUpperCase()).reverseComplement().toString();
					// Reverse hits are reverse-complemented and take their qualities from the
					// front of rec.quals, forward hits from its end.
					newQual=rec.quals.substring(0, newSeq.length());
				}else {
					newSeq=temp[2].substring(end+1).toUpperCase();
					newQual=rec.quals.substring(rec.quals.length()-newSeq.length());
				}
			} else if (position=='E' && Math.abs(start-offset1)<4 && offset1>min_ORF_Size+3 && temp[0].charAt(start-3)==' ') {
				debug=" Math.abs(start-offset2)<4 eleje ";
				goodAlign=true;
				cutType="START";
				overlap=end-start+1;
				ORF_size=start-3;
				if (reverse) {
					newSeq=new ACGTSequence(temp[2].substring(3,start).toUpperCase()).reverseComplement().toString();
					newQual=rec.quals.substring(rec.quals.length()-newSeq.length());
				}else {
					newSeq=temp[2].substring(3,start).toUpperCase();
					newQual=rec.quals.substring(0, start-3);
				}
			}
			if (goodAlign) {
				// A higher score restarts the tie list and sets the orientation; an equal score is
				// appended, and newSeq has already been overwritten by this hit.
				if (align.score>bestScore) {
					bests.clear();
					bests.add(align);
					bestScore=align.score;
					this.reverse=reverse;
				}else if (align.score==bestScore) {
					bests.add(align);
				}
			}
		}
	}
	
	/**
	 * Skips three leading columns and then counts spaces, so three prefix characters followed by
	 * two spaces give 5; a row of length 3 or less gives 3.
	 */
	public int getOffset(String t) {
		int offset=3;
		for (int i=3;i<t.length();i++) {
			if (t.charAt(i)==' ') {
				offset++;
			}else {
				break;
			}
		}
		return offset;
	}
	
	public void printBests(String s) {
		if (bests.size()>1) {
			System.out.println("kettő is van");
		}else if (!bests.isEmpty()) {
			System.out.println("#################### "+s+" "+debug+" ####################");
			for (SmithWatermanAligner.Alignment align:bests) {
				System.out.println(align);
			}
			System.out.println("-----------##################-----------");
			System.out.println("");
		}
	}
	
	public void modifyFastqRecord(FastqRead rec,Counter<String> counts,Object lock) {
		// counts is shared, so each increment is synchronized on the caller's lock; ambiguous
		// reads are left unchanged.
		if (bests.size()>1) {
			System.out.println("kettő is van");
			synchronized (lock) {
				counts.increment("To many");
			}
		}else if (!bests.isEmpty()) {
			SmithWatermanAligner.Alignment align=bests.get(0);
			IntegrationSiteInformation info=new IntegrationSiteInformation(overlap,align.numMismatches,ORF_size);
			rec.seq=newSeq;
			rec.quals=newQual;
			// Appends '#cutType;reverse;overlap;mismatches;ORF_size', e.g. '#END;false;25;1;40'.
			rec.header=rec.header+"#"+cutType+";"+reverse+";"+info.toString();
			synchronized (lock) {
				counts.increment(cutType+" "+Core_Utils.getYOrN(reverse));
			}
		}else {
			synchronized (lock) {
				counts.increment("IN");
			}
		}
	}
	
}
