/*
 * For every file in a directory (the filter accepts all names), counts the base qualities that are
 * at least 30 and those below 30 over all reads. Prints the file name, the Q30 count and the Q30
 * share of all bases.
 */
package hu.garvotor.core.fastq;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.io.SimpleFileReader;

import java.io.File;
import java.io.FilenameFilter;

public class Q30Check {

	public static void main(String[] args) {
		File[] files = new File("w:\\-= Fastq =-\\-= Fastq 2021 =-\\Q30teszt\\").listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return true;
			}
		});

		for (File f : files) {
			long q30 = 0;
			long low = 0;

			SimpleFileReader r = new SimpleFileReader(f);

			while (true) {
				FastqRead fr = r.getOneRead();
				if (fr == null) {
					break;
				}
				byte[] l = Fastq_Utils.qualityScoreConvert(fr.quals);
				for (byte q : l) {
					// Compares the converted numeric scores, so a score of exactly 30 counts as
					// Q30.
					if (q >= 30) {
						q30++;
					} else {
						low++;
					}
				}
			}
			r.close();
			System.out.println(f.getName() + "\t" + q30 + "\t" + Core_Utils.getPercentWithoutSign(q30, q30 + low, 2));
		}

	}

}
