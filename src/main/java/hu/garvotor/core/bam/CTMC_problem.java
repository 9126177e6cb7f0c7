/*
 * Tallies the two '+'-separated halves of each read's MC tag from one BAM file. It then reports
 * how many distinct first halves reappear among the second halves or among the first halves,
 * either unchanged or reversed, complemented or reverse-complemented. The first loop fills both
 * counters and the second only reads them.
 */
package hu.garvotor.core.bam;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.Counter;
import hu.garvotor.core.fasta.ACGTSequence;

import java.util.regex.Pattern;

public class CTMC_problem {
	public static void main(String[] args) {
		BamTools bam = new BamTools("w:\\OneDrive\\NGS Explorer New\\workspace\\-=2021=-\\2021-01-27\\B375-splex.bam");
		bam = new BamTools("w:\\OneDrive\\NGS Explorer New\\workspace\\-=2021=-\\2021-01-27\\B377T-splex.bam");
		bam = new BamTools("w:\\OneDrive\\NGS Explorer New\\workspace\\-=2021=-\\2021-01-27\\B388-splex.bam");
		// Only the file assigned last is iterated.
		SAMRecordIterator it = bam.getAllReadIterator();

		Counter<String> forward = new Counter<>();
		Counter<String> reverse = new Counter<>();
		while (it.hasNext()) {
			SAMRecord rec = it.next();
			if (rec.hasAttribute("MC")) {
				// The tag text must have characters after a '+'; otherwise t[1] does not exist and
				// the loop throws.
				String[] t = rec.getAttribute("MC").toString().split(Pattern.quote("+"));
				forward.increment(t[0]);
				reverse.increment(t[1]);
			}
		}

		System.out.println(forward.size());

		int fR = 0;
		int rR = 0;
		int cR = 0;
		int rcR = 0;
		int rF = 0;
		int cF = 0;
		int rcF = 0;
		// Keys are distinct, so each total counts distinct first halves, and each adds at most one
		// to every total.
		for (String s : forward.keySet()) {
			if (reverse.containsKey(s)) fR++;
			if (reverse.containsKey(new ACGTSequence(s).reverse().toString())) rR++;
			if (reverse.containsKey(new ACGTSequence(s).complement().toString())) cR++;
			if (reverse.containsKey(new ACGTSequence(s).reverseComplement().toString())) rcR++;

			if (forward.containsKey(new ACGTSequence(s).reverse().toString())) rF++;
			if (forward.containsKey(new ACGTSequence(s).complement().toString())) cF++;
			if (forward.containsKey(new ACGTSequence(s).reverseComplement().toString())) rcF++;
		}
		System.out.println("F in R: " + fR);
		System.out.println("F reverse in R: " + rR);
		System.out.println("F complementer in R: " + cR);
		System.out.println("F reverse complementer in R: " + rcR);

		System.out.println("F reverse in F: " + rF);
		System.out.println("F complementer in F: " + cF);
		System.out.println("F reverse complementer in F: " + rcF);
	}
}
