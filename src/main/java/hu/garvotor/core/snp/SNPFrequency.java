/*
 * Streams a VCF line by line and keeps only records whose contig starts with a target chromosome
 * plus "." and whose position lies within the target's inclusive from..to range. For each
 * alternate allele with a nonzero count in the tenth column, it prints a minor allele percentage
 * next to the record fields.
 */
package hu.garvotor.core.snp;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.bio.GenomeTarget;
import hu.garvotor.core.io.SimpleFileReader;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class SNPFrequency {
	public static void main(String[] args) {
		SimpleFileReader reader = new SimpleFileReader("y:\\temp\\latest release\\freq.vcf.gz");
		ArrayList<GenomeTarget> targets = new ArrayList<GenomeTarget>();
		targets.add(new GenomeTarget("NC_000001", 97077743, 97995000, "DPYD"));
		while (true) {
			String line = reader.readLine();
			if (line == null)
				break;
			String[] t = line.split("\t");
			// Progress is printed only when the reader raises its update flag, and the flag is
			// cleared right after.
			if (reader.isUpdateable()) {
				System.out.println(reader.getProcent());
				reader.setUnUpdateable();
			}
			for (GenomeTarget target : targets) {
				if (t[0].startsWith(target.chr + ".")) {
					int start = Integer.parseInt(t[1]);
					if (target.from <= start && start <= target.to) {
						String[] alts = t[4].split(",");
						// The tenth column is split on both ":" and ",". eur[0] is used as the
						// total and eur[1 + i] as the count for alternate allele i.
						String[] eur = t[9].split(":|,");
						for (int i = 0; i < alts.length; i++) {
							if (!eur[1 + i].equals("0")) {
								double f = Core_Utils.getPercentDouble(Integer.parseInt(eur[1 + i]), Integer.parseInt(eur[0]), 2);
								// Folding keeps the value at or below 50, so 70.0 becomes 30.0.
								if (f > 50)
									f = 100 - f;

								// The decimal point is swapped for a comma, so 12.5 prints as
								// "12,5".
								String freq = (f + "").replaceAll(Pattern.quote("."), ",");

								System.out.println(target.name + "\t" + t[0] + "\t" + t[1] + "\t" + t[2] + "\t" + t[3] + "\t" + alts[i] + "\t" + eur[0]
										+ "\t" + eur[1 + i] + "\t" + freq);
							}
						}
					}
				}
			}
		}
		reader.close();
	}
}
