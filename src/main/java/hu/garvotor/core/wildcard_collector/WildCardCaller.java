package hu.garvotor.core.wildcard_collector;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Collects the _R1_ and _R2_ FASTQ files of a folder by sample name (the file name before _S&lt;n&gt;_, _L&lt;nnn&gt;_ or _R1_). */
public class WildCardCaller {
	/**
	 * Group 1 is lazy and the _S and _L parts are optional. "A_S1_L001_R1_001.fastq.gz" gives
	 * sample "A", and so does "A_R1_x.fq".
	 */
	private static final Pattern SAMPLE = Pattern.compile("^(.+?)(_S\\d+)?(_L\\d{3})?_R1_");
	/**
	 * The check is case-sensitive: ".FASTQ" files are skipped.
	 */
	private static final Pattern FASTQ = Pattern.compile(".*\\.(fastq|fq)(\\.gz|\\.bgzf)?$");

	/**
	 * A LinkedHashMap keeps samples in first-seen order, which, given the sorted listing, is name
	 * order.
	 */
	public HashMap<String, R1R2Files> nameR1R2Map = new LinkedHashMap<>();

	/** Adds every R1 file of the folder whose R2 file (the name with _R2_ for its _R1_) is there too. */
	public void collectFastq(String folder) {
		File[] files = new File(folder).listFiles();
		// Sorting puts a sample's lanes in order, so that index i of r1 and r2 follows L001, L002
		// and so on.
		Arrays.sort(files);
		for (File f : files) {
			String name = f.getName();
			Matcher m = SAMPLE.matcher(name);
			if (!f.isFile() || !FASTQ.matcher(name).matches() || !m.find()) {
				continue;
			}
			// m.end() falls just after "_R1_". For "A_S1_R1_001.fq", end is 8 and at is 4, giving
			// the mate "A_S1_R2_001.fq".
			int at = m.end() - 4;
			File mate = new File(f.getParentFile(), name.substring(0, at) + "_R2_" + name.substring(at + 4));
			if (!mate.isFile()) {
				System.err.println("no R2 file for " + f + ", left out");
				continue;
			}
			// All lanes of one sample go into a single entry.
			R1R2Files sample = nameR1R2Map.computeIfAbsent(m.group(1), k -> new R1R2Files());
			sample.r1.add(f);
			sample.r2.add(mate);
		}
	}

	public void clear() {
		nameR1R2Map.clear();
	}
}
