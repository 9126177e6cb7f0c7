/*
 * For lanes 1 to 4, keeps the read pairs whose index matches ATCACG with at most one mismatch and
 * writes both mates to a new gzip file pair per lane. The index is taken from the R1 header.
 * Prints reader progress and, per lane, the number of pairs kept.
 */
package hu.garvotor.core.fastq;

import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

public class FindIndex {

	public static void main(String[] args) {
		// i gives the lane names L001 to L004, used in both the input and the output paths.
		for (int i = 1; i < 5; i++) {
			String base = "w:\\-= Fastq =-\\-= Fastq 2021 =-\\2021-05-19\\Noname\\";
			String t = "Undetermined_S0";
			SimpleFileReader r1 = new SimpleFileReader(base + t + "_L00" + i + "_R1_001.fastq.gz");
			SimpleFileReader r2 = new SimpleFileReader(base + t + "_L00" + i + "_R2_001.fastq.gz");
			SimpleFileWriter w1 = new SimpleFileWriter(base + "DZs_S1_L00" + i + "_R1_001.fastq.gz", SimpleFileReader.FileReaderWriterType.GZ);
			w1.lineSeparator="\n";
			SimpleFileWriter w2 = new SimpleFileWriter(base + "DZs_S1_L00" + i + "_R2_001.fastq.gz", SimpleFileReader.FileReaderWriterType.GZ);
			w2.lineSeparator="\n";
			String find = "ATCACG";
			int count = 0;
			while (true) {
				FastqRead r = r1.getOneRead();
				if (r == null)
					break;
				FastqRead r22 = r2.getOneRead();
				// the index sequence is the last ':'-separated field of the header
				String [] t2 = r.header.split(":");
				String find2 = t2[t2.length - 1];
				int mismatchnum = 0;
				// Only the first find.length() (6) characters are compared, so a header ending
				// "ATCACGAT" counts 0 mismatches.
				for (int i1 = 0; i1 < find.length(); i1++) {
					if (find.charAt(i1) != find2.charAt(i1))
						mismatchnum++;
				}
				// Prints progress once and then clears the flag, so one line is printed each time
				// the reader marks an update.
				if (r1.isUpdateable()) {
					System.out.println(r1.getProcent());
					r1.setUnUpdateable();
				}
				// Keeps exact and one-mismatch indexes: "ATCACT" (1 mismatch) is kept and "ATGACT"
				// (2 mismatches) is dropped.
				if (mismatchnum < 2) {
					count++;
					w1.writeLn(r.toString());
					w2.writeLn(r22.toString());
				}
			}
			r1.close();
			r2.close();
			w1.close();
			w2.close();
			System.out.println("L00" + i + "\t" + count);
		}
	}

}
