package hu.garvotor.core.genome;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import hu.garvotor.core.bio.ExonAnnotation;
import hu.garvotor.core.bio.GeneAnnotation;
import hu.garvotor.core.bio.Transcript;
import hu.garvotor.core.fasta.ACGT;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.io.XmlStream;

/**
 * A genome stored in a .zgenome file (written by genomebuilder.GenomeBuilder). Only the contig boundaries are read when it is
 * opened; sequence blocks, genes and the MANE map are read when first asked for.
 */
public class Genome {
	public static int CHECKPONTSIZE = 64;
	public SequenceBoundenary sequenceBoundenary = new SequenceBoundenary();

	private static final int CACHED_BLOCKS = 16;
	private final ZipFile zip;
	private int blockSize = 1 << 20;
	private String name;
	private final ConcurrentHashMap<String, byte[]> loaded = new ConcurrentHashMap<>();
	private final LinkedHashMap<String, byte[]> blockCache = new LinkedHashMap<String, byte[]>(32, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
			return size() > CACHED_BLOCKS;
		}
	};
	private ArrayList<GeneAnnotation> genes;
	private HashMap<String, GeneAnnotation> genesByName;
	private HashMap<String, HashMap<Integer, ArrayList<int[]>>> geneBins;
	private HashMap<String, String> mane;

	public Genome(String zgenome) {
		this(new File(zgenome));
	}

	public Genome(File zgenome) {
		// ComputePeaks and ClearBamsForPrenatal end the path with a backslash
		String path = zgenome.getPath();
		if (path.endsWith("\\")) {
			zgenome = new File(path.substring(0, path.length() - 1));
		}
		try {
			zip = new ZipFile(zgenome);
			try (BufferedReader in = entryReader("boundaries.tsv")) {
				String line;
				while ((line = in.readLine()) != null) {
					String[] t = line.split("\t");
					if (line.startsWith("#blockSize")) {
						blockSize = Integer.parseInt(t[1]);
					} else {
						sequenceBoundenary.add(t[0], Long.parseLong(t[1]), Long.parseLong(t[2]));
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The name recorded when the genome was built (GenomeBuilder.createZip). */
	public synchronized String getName() {
		if (name == null) {
			try (InputStream in = getInputStreamFromEntry("name.txt")) {
				name = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return name;
	}

	/** Loads every contig into memory, for aligners; getReferenceFromHash and getReference then read from memory. */
	public void loadFullReference() {
		loadReferenceHash();
	}

	/** Loads every contig into memory (a contig name to bases map). */
	public synchronized void loadReferenceHash() {
		for (String chr : sequenceBoundenary.chrs) {
			if (!loaded.containsKey(chr)) {
				loaded.put(chr, readContig(chr));
			}
		}
	}

	/** The base at the 1-based position; reads one block of the contig unless it is loaded. */
	public ACGT getReference(String chr, int pos) {
		byte[] full = loaded.get(chr);
		if (full != null) {
			return ACGT.encode((char) full[pos - 1]);
		}
		return ACGT.encode((char) block(chr, (pos - 1) / blockSize)[(pos - 1) % blockSize]);
	}

	/** The bases from..to (1-based, inclusive), cut to the contig's ends; empty when nothing is left. */
	public ACGTSequence getReferenceFromHash(String chr, int from, int to) {
		int length = sequenceBoundenary.getChrLength(chr);
		from = Math.max(from, 1);
		to = Math.min(to, length);
		if (from > to) {
			return new ACGTSequence("");
		}
		byte[] full = loaded.get(chr);
		if (full != null) {
			return new ACGTSequence(new String(full, from - 1, to - from + 1, StandardCharsets.ISO_8859_1));
		}
		StringBuilder sb = new StringBuilder(to - from + 1);
		for (int b = (from - 1) / blockSize; b <= (to - 1) / blockSize; b++) {
			int start = Math.max(from - 1 - b * blockSize, 0);
			int end = Math.min(to - b * blockSize, blockSize);
			sb.append(new String(block(chr, b), start, end - start, StandardCharsets.ISO_8859_1));
		}
		return new ACGTSequence(sb.toString());
	}

	/** The gene of this name; null if there is none. */
	public GeneAnnotation getGene(String name) {
		loadGenes();
		return genesByName.get(name);
	}

	/** The genes whose span covers the 1-based position; empty if none. */
	public ArrayList<GeneAnnotation> getGeneSharedMemory(String chr, int pos) {
		loadGenes();
		ArrayList<GeneAnnotation> ret = new ArrayList<>();
		HashMap<Integer, ArrayList<int[]>> bins = geneBins.get(chr);
		ArrayList<int[]> bin = bins == null ? null : bins.get(pos >> 16);
		if (bin != null) {
			for (int[] span : bin) {
				if (span[0] <= pos && pos <= span[1]) {
					ret.add(genes.get(span[2]));
				}
			}
		}
		return ret;
	}

	/** The gene id to MANE Select transcript id map packed as mane.xml.gz; empty if the genome has none. */
	@SuppressWarnings("unchecked")
	public synchronized HashMap<String, String> getMane() {
		if (mane == null) {
			try (InputStream in = getInputStreamFromEntry("mane.xml.gz")) {
				mane = in == null ? new HashMap<>() : (HashMap<String, String>) new XmlStream().fromXML(new String(new GZIPInputStream(in).readAllBytes(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return mane;
	}

	/** A stream of the named entry of the .zgenome file (e.g. genome.bwt); null if there is no such entry. */
	public InputStream getInputStreamFromEntry(String entry) {
		ZipEntry e = zip.getEntry(entry);
		try {
			return e == null ? null : zip.getInputStream(e);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	private BufferedReader entryReader(String entry) {
		InputStream in = getInputStreamFromEntry(entry);
		return in == null ? null : new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 1 << 16);
	}

	private byte[] block(String chr, int index) {
		String key = chr + "\t" + index;
		synchronized (blockCache) {
			byte[] b = blockCache.get(key);
			if (b == null) {
				b = readEntry("sequence_" + sequenceBoundenary.index.get(chr) + "_" + index + ".dna");
				blockCache.put(key, b);
			}
			return b;
		}
	}

	private byte[] readContig(String chr) {
		int length = sequenceBoundenary.getChrLength(chr);
		byte[] seq = new byte[length];
		for (int b = 0; (long) b * blockSize < length; b++) {
			byte[] block = readEntry("sequence_" + sequenceBoundenary.index.get(chr) + "_" + b + ".dna");
			System.arraycopy(block, 0, seq, b * blockSize, block.length);
		}
		return seq;
	}

	private byte[] readEntry(String entry) {
		try (InputStream in = getInputStreamFromEntry(entry)) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Reads genes.tsv (G, T and E lines, see GenomeBuilder.createGenomeGeneAnnotation) once. */
	private synchronized void loadGenes() {
		if (genes != null) {
			return;
		}
		ArrayList<GeneAnnotation> list = new ArrayList<>();
		genesByName = new HashMap<>();
		geneBins = new HashMap<>();
		try (BufferedReader in = entryReader("genes.tsv")) {
			String line;
			GeneAnnotation gene = null;
			Transcript transcript = null;
			while (in != null && (line = in.readLine()) != null) {
				String[] t = line.split("\t");
				if (t[0].equals("G")) {
					gene = new GeneAnnotation(t[3], t[1], t[2]);
					genesByName.putIfAbsent(gene.geneName, gene);
					int from = Integer.parseInt(t[4]);
					int to = Integer.parseInt(t[5]);
					HashMap<Integer, ArrayList<int[]>> bins = geneBins.computeIfAbsent(gene.chr, k -> new HashMap<>());
					for (int b = from >> 16; b <= to >> 16; b++) {
						bins.computeIfAbsent(b, k -> new ArrayList<>()).add(new int[] { from, to, list.size() });
					}
					list.add(gene);
				} else if (t[0].equals("T")) {
					transcript = new Transcript(t[1], t[2].equals("+"));
					gene.transcripts.add(transcript);
				} else if (t[0].equals("E")) {
					transcript.exons.add(new ExonAnnotation(Integer.parseInt(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[1])));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		genes = list;
	}

	/** The contigs in the order of the FASTA they were built from, and their places in the concatenated genome. */
	public static class SequenceBoundenary {
		public ArrayList<String> chrs = new ArrayList<>();
		private final HashMap<String, Integer> index = new HashMap<>();
		private long[] lengths = new long[0];
		private long[] offsets = new long[0];

		private void add(String chr, long length, long offset) {
			int i = chrs.size();
			if (i == lengths.length) {
				lengths = Arrays.copyOf(lengths, 2 * i + 16);
				offsets = Arrays.copyOf(offsets, 2 * i + 16);
			}
			index.putIfAbsent(chr, i);
			chrs.add(chr);
			lengths[i] = length;
			offsets[i] = offset;
		}

		public int getChrLength(String chr) {
			return (int) lengths[index.get(chr)];
		}

		/** The contig holding this 0-based offset of the concatenated genome; null outside it. */
		public String getChrFromOffset(long offset) {
			int lo = 0;
			int hi = chrs.size() - 1;
			while (lo <= hi) {
				int mid = (lo + hi) >>> 1;
				if (offset < offsets[mid]) {
					hi = mid - 1;
				} else if (offset >= offsets[mid] + lengths[mid]) {
					lo = mid + 1;
				} else {
					return chrs.get(mid);
				}
			}
			return null;
		}

		/** The 0-based offset where the contig starts in the concatenated genome. */
		public long getAktuálisOffsetFromChr(String chr) {
			return offsets[index.get(chr)];
		}
	}
}
