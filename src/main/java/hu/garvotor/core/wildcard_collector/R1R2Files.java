package hu.garvotor.core.wildcard_collector;

import java.io.File;
import java.util.ArrayList;

/** The R1 and R2 FASTQ files of one sample; getR2().get(i) is the mate file of getR1().get(i). */
public class R1R2Files {
	/**
	 * Package-private so that WildCardCaller adds to both lists in step. Adding to only one would
	 * break the index pairing.
	 */
	final ArrayList<File> r1 = new ArrayList<>();
	final ArrayList<File> r2 = new ArrayList<>();

	public ArrayList<File> getR1() {
		return r1;
	}

	public ArrayList<File> getR2() {
		return r2;
	}
}
