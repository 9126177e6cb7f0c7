package hu.garvotor.core.genomebuilder;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import hu.garvotor.core.io.SimpleFileReader;

/** Builds the entries of a .zgenome file. */
public class GenomeBuilder {
	private static final int BLOCK_SIZE = 1 << 20;

	/**
	 * Reads a plain or gzipped GTF (gene, transcript, exon and CDS rows) and writes genes.tsv into the folder: a G line per gene,
	 * a T line per transcript and an E line per exon in transcript order. A transcript without exon rows gets its CDS rows as exons.
	 */
	public void createGenomeGeneAnnotation(File gtf, String outFolder) throws IOException {
		LinkedHashMap<String, GeneRows> genes = new LinkedHashMap<>();
		SimpleFileReader in = new SimpleFileReader(gtf);
		String line;
		while ((line = in.readLine()) != null) {
			String[] t = line.split("\t");
			if (line.startsWith("#") || t.length < 9) {
				continue;
			}
			HashMap<String, String> attr = attributes(t[8]);
			String geneId = attr.get("gene_id");
			if (geneId == null || geneId.isEmpty()) {
				continue;
			}
			int from = Integer.parseInt(t[3]);
			int to = Integer.parseInt(t[4]);
			boolean plus = !t[6].equals("-");
			GeneRows gene = genes.computeIfAbsent(geneId, k -> new GeneRows(t[0], plus));
			gene.from = Math.min(gene.from, from);
			gene.to = Math.max(gene.to, to);
			String name = attr.containsKey("gene_name") ? attr.get("gene_name") : attr.get("gene");
			if (gene.name == null && name != null && !name.isEmpty()) {
				gene.name = name;
			}
			String transcriptId = attr.get("transcript_id");
			boolean exon = t[2].equals("exon");
			boolean cds = t[2].equals("CDS");
			if (transcriptId == null || transcriptId.isEmpty() || !(exon || cds || t[2].equals("transcript"))) {
				continue;
			}
			TranscriptRows transcript = gene.transcripts.computeIfAbsent(transcriptId, k -> new TranscriptRows(plus));
			if (exon || cds) {
				String number = attr.get("exon_number");
				(exon ? transcript.exons : transcript.cds).add(new int[] { from, to, exon && number != null ? Integer.parseInt(number) : 0 });
			}
		}
		in.close();
		File folder = new File(outFolder);
		folder.mkdirs();
		try (PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(folder, "genes.tsv")), StandardCharsets.UTF_8)))) {
			for (Map.Entry<String, GeneRows> g : genes.entrySet()) {
				GeneRows gene = g.getValue();
				out.print("G\t" + g.getKey() + "\t" + (gene.name == null ? g.getKey() : gene.name) + "\t" + gene.chr + "\t" + gene.from + "\t" + gene.to + "\t" + (gene.plus ? "+" : "-") + "\n");
				for (Map.Entry<String, TranscriptRows> tr : gene.transcripts.entrySet()) {
					TranscriptRows transcript = tr.getValue();
					ArrayList<int[]> exons = transcript.exons.isEmpty() ? transcript.cds : transcript.exons;
					exons.sort((a, b) -> transcript.plus ? Integer.compare(a[0], b[0]) : Integer.compare(b[0], a[0]));
					out.print("T\t" + tr.getKey() + "\t" + (transcript.plus ? "+" : "-") + "\n");
					for (int i = 0; i < exons.size(); i++) {
						int[] e = exons.get(i);
						out.print("E\t" + (e[2] > 0 ? e[2] : i + 1) + "\t" + e[0] + "\t" + e[1] + "\n");
					}
				}
			}
			if (out.checkError()) {
				throw new IOException("Cannot write " + new File(folder, "genes.tsv"));
			}
		}
	}

	/**
	 * Reads a plain or gzipped FASTA and writes into the folder boundaries.tsv (name, length and 0-based offset of each contig in
	 * the concatenation, in file order, without separators) and the bases, upper case with N for anything not ACGT, in blocks of
	 * BLOCK_SIZE: sequence_&lt;contig index&gt;_&lt;block index&gt;.dna.
	 */
	public void createReferences(File fasta, String tempFolder) {
		File folder = new File(tempFolder);
		folder.mkdirs();
		SimpleFileReader in = new SimpleFileReader(fasta);
		try (PrintWriter boundaries = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(folder, "boundaries.tsv")), StandardCharsets.UTF_8)))) {
			boundaries.print("#blockSize\t" + BLOCK_SIZE + "\n");
			byte[] block = new byte[BLOCK_SIZE];
			String name = null;
			int contig = -1;
			int filled = 0;
			int blockIndex = 0;
			long length = 0;
			long offset = 0;
			String line;
			while (true) {
				line = in.readLine();
				if (line == null || line.startsWith(">")) {
					if (name != null) {
						if (filled > 0) {
							writeBlock(folder, contig, blockIndex, block, filled);
						}
						boundaries.print(name + "\t" + length + "\t" + offset + "\n");
						offset += length;
					}
					if (line == null) {
						break;
					}
					String[] header = line.substring(1).trim().split("\\s+");
					name = header[0];
					contig++;
					filled = 0;
					blockIndex = 0;
					length = 0;
				} else if (name != null) {
					for (int i = 0; i < line.length(); i++) {
						char c = Character.toUpperCase(line.charAt(i));
						if (Character.isWhitespace(c)) {
							continue;
						}
						if (filled == BLOCK_SIZE) {
							writeBlock(folder, contig, blockIndex++, block, filled);
							filled = 0;
						}
						block[filled++] = (byte) (c == 'A' || c == 'C' || c == 'G' || c == 'T' ? c : 'N');
						length++;
					}
				}
			}
			if (boundaries.checkError()) {
				throw new IOException("Cannot write " + new File(folder, "boundaries.tsv"));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		in.close();
	}

	/** Writes genome.bwt and genome.ssa (BWT and sampled suffix array of the contigs joined in file order) into the folder. */
	public void createBWT(File fasta, String tempFolder) {
		try {
			hu.garvotor.core.aligner.bwa.BWTBuilder.build(fasta, tempFolder);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Packs every file of the folder (sub-folders as "dir/file" entries) into outFolder + fileName + ".zgenome", with name.txt
	 * holding the genome's name.
	 */
	public void createZip(String name, String tempFolder, String outFolder, String fileName) {
		File out = new File(outFolder + fileName + ".zgenome");
		out.getAbsoluteFile().getParentFile().mkdirs();
		Path root = Paths.get(tempFolder);
		try (Stream<Path> walk = Files.walk(root); ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(out), 1 << 16))) {
			zip.setLevel(Deflater.BEST_SPEED);
			zip.putNextEntry(new ZipEntry("name.txt"));
			zip.write(name.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			for (Path p : files) {
				String entry = root.relativize(p).toString().replace(File.separatorChar, '/');
				zip.putNextEntry(new ZipEntry(entry));
				Files.copy(p, zip);
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void writeBlock(File folder, int contig, int blockIndex, byte[] block, int length) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(folder, "sequence_" + contig + "_" + blockIndex + ".dna"))) {
			out.write(block, 0, length);
		}
	}

	/** The key-value pairs of a GTF attribute column; values may be quoted or bare. */
	private static HashMap<String, String> attributes(String column) {
		HashMap<String, String> attr = new HashMap<>();
		Matcher m = ATTRIBUTE.matcher(column);
		while (m.find()) {
			attr.putIfAbsent(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		}
		return attr;
	}

	private static final Pattern ATTRIBUTE = Pattern.compile("(\\S+)\\s+(?:\"([^\"]*)\"|([^;\\s]+))\\s*;?");

	private static class GeneRows {
		final String chr;
		final boolean plus;
		String name;
		int from = Integer.MAX_VALUE;
		int to = Integer.MIN_VALUE;
		final LinkedHashMap<String, TranscriptRows> transcripts = new LinkedHashMap<>();

		GeneRows(String chr, boolean plus) {
			this.chr = chr;
			this.plus = plus;
		}
	}

	private static class TranscriptRows {
		final boolean plus;
		final ArrayList<int[]> exons = new ArrayList<>();
		final ArrayList<int[]> cds = new ArrayList<>();

		TranscriptRows(boolean plus) {
			this.plus = plus;
		}
	}
}
