/*
 * Holds one UMI sequence with an occurrence count starting at zero and optional base composition
 * counts, either supplied or computed with fastCountACGTN over the whole sequence.
 */
package hu.garvotor.delseq;

import hu.garvotor.core.fasta.ACGTSequence;

public class UMINode {
	String sequence;
	int count;
	int[] counts;
	
	public UMINode(String sequence) {
		this.sequence = sequence;
		this.count = 0;
	}
	
	public void increment() {
		count++;
	}
	
	@Override
	public String toString() {
		return sequence;
	}
	
	public void setCounts(int[] counts) {
		this.counts = counts;
	}
	
	public void setCounts() {
		this.counts = new ACGTSequence(this.sequence).fastCountACGTN(0L, sequence.length());
	}
}
