package hu.garvotor.core.io;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import hu.garvotor.core.aligner.sw.BitParallelSmithWaterman;
import hu.garvotor.core.aligner.sw.SmithWatermanAligner;
import hu.garvotor.core.fasta.ACGTSequence;

/** Reads a plain or gzipped FASTA file; contigs are keyed by the whole header, or by its first word after setUseSpace(true). */
public class FastaReader {
	private final String fasta;
	private boolean useSpace = false;
	private HashMap<String, ACGTSequence> contigs;

	public FastaReader(String fasta) {
		this.fasta = fasta;
	}

	/** true: a contig's name is the header up to its first whitespace (as BAM reference names are). */
	public void setUseSpace(boolean useSpace) {
		this.useSpace = useSpace;
	}

	/** Loads every record, in file order. */
	public void readAll() {
		contigs = new LinkedHashMap<>();
		SimpleFileReader reader = new SimpleFileReader(fasta);
		ACGTSequence current = null;
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			if (line.startsWith(">")) {
				String name = line.substring(1).trim();
				if (useSpace) {
					name = name.split("\\s+", 2)[0];
				}
				current = new ACGTSequence();
				contigs.put(name, current);
			} else {
				current.append(new ACGTSequence(line));
			}
		}
		reader.close();
	}

	public HashMap<String, ACGTSequence> getContigs() {
		return contigs;
	}

	/** Sum of the contig lengths. */
	public long fullLength() {
		long sum = 0;
		for (ACGTSequence s : contigs.values()) {
			sum += s.length();
		}
		return sum;
	}

	/** The bases of the contig from from to to, both 0-based and inclusive. */
	public ACGTSequence getSequence(String contig, int from, int to) {
		return contigs.get(contig).subSequence(from, to + 1);
	}

	/** The places of the sequence (either strand, at most maxDifferences differences) by contig; contigs without one are left out. */
	public HashMap<String, ArrayList<SmithWatermanAligner.Alignment>> findSequence(String sequence, int maxDifferences) {
		HashMap<String, ArrayList<SmithWatermanAligner.Alignment>> found = new LinkedHashMap<>();
		ACGTSequence forward = new ACGTSequence(sequence);
		ACGTSequence reverse = forward.reverseComplement();
		for (Map.Entry<String, ACGTSequence> contig : contigs.entrySet()) {
			ArrayList<SmithWatermanAligner.Alignment> hits = BitParallelSmithWaterman.findAll(contig.getValue(), forward, maxDifferences);
			hits.addAll(BitParallelSmithWaterman.findAll(contig.getValue(), reverse, maxDifferences));
			if (!hits.isEmpty()) {
				found.put(contig.getKey(), hits);
			}
		}
		return found;
	}
}
