/*
 * Encodes every contig of one genome FASTA (the second value assigned to input) into a single
 * ACGTSequence, appending 300 N after each contig, and saves the result as a .genome file.
 */
package hu.garvotor.core.io.metagenome;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.fasta.ACGT;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.io.FastaReader;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

public class AddOnlyReferenceGenomesEntry {
	public static void main(String[] args) throws IOException {
		File input=new File("y:\\DeltabiomeTaxons\\Refs\\Bacteria V0\\208962_GCA_001549955.1.fna.gz");
		input=new File("y:\\DeltabiomeTaxons\\Refs\\Viruses\\1225792_GCA_002149485.1.fna.gz");
		ACGTSequence currentChr=new ACGTSequence();
		FastaReader r=new FastaReader(input.getPath());
		r.readAll();
		String N=Core_Utils.pad("", 300, 'N');
		for (ACGTSequence sec:r.getContigs().values()) {
			for (int i=0;i<sec.length();i++) {
				currentChr.append(ACGT.encode(sec.charAt(i)));
			}
			for (int i=0;i<N.length();i++) {
				currentChr.append(ACGT.encode(N.charAt(i)));
			}
		}
		// The unquoted pattern '.fna.gz' still matches '_fna_gz' because '.' is a regex wildcard,
		// so 'x.1.fna.gz' becomes 'x_1.genome'.
		currentChr.saveTo(new File("h:\\-=Letöltés=-\\"+input.getName().replaceAll(Pattern.quote("."), "_").replaceAll(".fna.gz", ".")+"genome"));
	}
}
