/*
 * Builds small .zgenome archives with GenomeBuilder from FASTA text, optional GTF text and an
 * optional MANE map. It then opens them with Genome to check contig bounds, reference lookups,
 * gene queries and archive entries. A second test translates codons with AminoAcidDictionary.
 */
package hu.garvotor.core.genome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;
import hu.garvotor.core.bio.GeneAnnotation;
import hu.garvotor.core.bio.Transcript;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.genomebuilder.GenomeBuilder;
import hu.garvotor.core.io.SimpleFileReader.FileReaderWriterType;
import hu.garvotor.core.io.SimpleFileWriter;
import hu.garvotor.core.io.XmlStream;

/** Builds small .zgenome files and reads them back through Genome; also the codon table. Other tests use build(...). */
public class GenomeTest {
	/** Builds a .zgenome at exactly zgenomePath from FASTA text (and GTF text when not null), without a BWT. */
	public static File build(String zgenomePath, String name, String fasta, String gtfOrNull) throws IOException {
		return build(zgenomePath, name, fasta, gtfOrNull, null, false);
	}

	/** As build(4 args), adding a MANE map (gene id to transcript id) when not null and createBWT's entries when withBwt. */
	public static File build(String zgenomePath, String name, String fasta, String gtfOrNull, HashMap<String, String> maneOrNull, boolean withBwt)
			throws IOException {
		// All builder output goes to a fresh temp folder, which is deleted once the archive has
		// been moved out.
		File tmp = Files.createTempDirectory("zgenome").toFile();
		String folder = tmp + File.separator + "folder" + File.separator;
		File fa = TestFiles.write(tmp + File.separator + "in.fasta.gz", fasta);
		GenomeBuilder builder = new GenomeBuilder();
		// References are written first and createZip runs last, because the archive collects
		// whatever the folder holds at that point.
		builder.createReferences(fa, folder);
		if (gtfOrNull != null) {
			builder.createGenomeGeneAnnotation(TestFiles.write(tmp + File.separator + "in.gtf", gtfOrNull), folder);
		}
		if (maneOrNull != null) {
			SimpleFileWriter w = new SimpleFileWriter(folder + "mane.xml.gz", FileReaderWriterType.GZ);
			w.write(new XmlStream().toXML(maneOrNull));
			w.close();
		}
		if (withBwt) {
			builder.createBWT(fa, folder);
		}
		builder.createZip(name, folder, tmp + File.separator, "out");
		// The path is made absolute so getParentFile is not null for a bare file name and mkdirs
		// can create the parent.
		File out = new File(zgenomePath).getAbsoluteFile();
		out.getParentFile().mkdirs();
		Files.move(new File(tmp, "out.zgenome").toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try (Stream<java.nio.file.Path> walk = Files.walk(tmp.toPath())) {
			// Reverse order visits files before their directories, so each directory is already
			// empty when deleted.
			walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
		return out;
	}

	/** A reproducible pseudo-random base string. */
	static String bases(int length, long seed) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each step updates the 64-bit seed; the top two bits pick one of the four letters.
			// The same seed and length always give the same string.
			seed = seed * 6364136223846793005L + 1442695040888963407L;
			sb.append("ACGT".charAt((int) (seed >>> 62)));
		}
		return sb.toString();
	}

	static String fasta(String header, String seq) {
		StringBuilder sb = new StringBuilder(header);
		// Lines hold 70 bases, so 150 bases become lines of 70, 70 and 10.
		for (int i = 0; i < seq.length(); i += 70) {
			sb.append('\n').append(seq, i, Math.min(i + 70, seq.length()));
		}
		return sb.toString();
	}

	@Test
	public void roundTrip() throws IOException {
		// chr1 is longer than one 1 Mb sequence entry, so windows across two entries are read too
		String chr1 = bases((1 << 20) + 700, 1);
		String chr2 = bases(1500, 2);
		// 1-based position 100 becomes r, and positions 101 to 200 are lower-cased. Later asserts
		// read back N at 100 and the original upper-case base at 151.
		String raw1 = chr1.substring(0, 99) + "r" + chr1.substring(100, 200).toLowerCase() + chr1.substring(200);
		// T1 has exons 100-200 and 700-900, 302 bases in all. T2 has one exon, 100-500, 401 bases.
		// T2 is longest by exon length even though T1 spans further.
		String gtf = String.join("\n",
				"#!genome-build test",
				"chr1\tt\tgene\t100\t900\t.\t+\t.\tgene_id \"G1\"; gene_name \"GENA\";",
				"chr1\tt\ttranscript\t100\t900\t.\t+\t.\tgene_id \"G1\"; transcript_id \"T1\"; gene_name \"GENA\";",
				"chr1\tt\texon\t100\t200\t.\t+\t.\tgene_id \"G1\"; transcript_id \"T1\"; exon_number \"1\";",
				"chr1\tt\texon\t700\t900\t.\t+\t.\tgene_id \"G1\"; transcript_id \"T1\"; exon_number \"2\";",
				"chr1\tt\tCDS\t150\t200\t.\t+\t0\tgene_id \"G1\"; transcript_id \"T1\"; exon_number \"1\";",
				"chr1\tt\ttranscript\t100\t500\t.\t+\t.\tgene_id \"G1\"; transcript_id \"T2\";",
				"chr1\tt\texon\t100\t500\t.\t+\t.\tgene_id \"G1\"; transcript_id \"T2\"; exon_number \"1\";",
				"chr2\tt\tgene\t200\t1200\t.\t-\t.\tgene_id \"G2\"; gene_name \"GENB\";",
				"chr2\tt\ttranscript\t200\t1200\t.\t-\t.\tgene_id \"G2\"; transcript_id \"T3\";",
				"chr2\tt\texon\t200\t300\t.\t-\t.\tgene_id \"G2\"; transcript_id \"T3\"; exon_number \"2\";",
				"chr2\tt\texon\t1000\t1200\t.\t-\t.\tgene_id \"G2\"; transcript_id \"T3\"; exon_number \"1\";");
		HashMap<String, String> mane = new HashMap<>();
		mane.put("G1", "T1");
		String path = "genomes\\test genome.zgenome";
		build(path, "Test genome", fasta(">chr1 first contig", raw1) + "\n" + fasta(">chr2", chr2), gtf, mane, false);

		Genome g = new Genome(path);
		assertEquals("Test genome", g.getName());
		Genome.SequenceBoundenary b = g.sequenceBoundenary;
		assertEquals(List.of("chr1", "chr2"), b.chrs);
		assertEquals(chr1.length(), b.getChrLength("chr1"));
		assertEquals(1500, b.getChrLength("chr2"));
		assertEquals(0, b.getAktuálisOffsetFromChr("chr1"));
		// chr2's offset starts where chr1 ends. The offset just past both contigs maps to null.
		assertEquals(chr1.length(), b.getAktuálisOffsetFromChr("chr2"));
		assertEquals("chr1", b.getChrFromOffset(chr1.length() - 1));
		assertEquals("chr2", b.getChrFromOffset(chr1.length()));
		assertNull(b.getChrFromOffset(chr1.length() + 1500));

		assertEquals(chr2.charAt(0), g.getReference("chr2", 1).toChar());
		assertEquals('N', g.getReference("chr1", 100).toChar());
		assertEquals(chr1.charAt(150), g.getReference("chr1", 151).toChar());
		int edge = 1 << 20;
		// 1-based positions edge-4 to edge+5 are string indices edge-5 to edge+4, ten bases across
		// the entry boundary.
		assertEquals(chr1.substring(edge - 5, edge + 5), g.getReferenceFromHash("chr1", edge - 4, edge + 5).toString());
		// The window asks past chr2's last base, 1500, and gets back only the two bases that
		// exist.
		assertEquals(chr2.substring(1498), g.getReferenceFromHash("chr2", 1499, 1502).toString());
		g.loadFullReference();
		// The same windows must read identically after the full reference is loaded.
		assertEquals(chr1.substring(edge - 5, edge + 5), g.getReferenceFromHash("chr1", edge - 4, edge + 5).toString());
		assertEquals(chr2.charAt(1499), g.getReference("chr2", 1500).toChar());

		assertEquals(List.of("GENA"), names(g.getGeneSharedMemory("chr1", 100)));
		// Gene ends are inclusive: 100 finds GENA and 901 finds nothing.
		assertEquals(List.of(), names(g.getGeneSharedMemory("chr1", 901)));
		assertEquals(List.of("GENB"), names(g.getGeneSharedMemory("chr2", 250)));
		GeneAnnotation a = g.getGene("GENA");
		assertEquals("chr1", a.chr);
		assertEquals("G1", a.geneID);
		assertSame(a.getTranscriptById("T2"), a.getLongestTranscript());
		// T1.4 yields a second exon, which only T1 has, so the part after the dot is ignored in
		// the lookup.
		assertEquals(List.of(100, 700), List.of(a.getTranscriptById("T1").exons.get(0).from, a.getTranscriptById("T1.4").exons.get(1).from));
		assertNull(a.getTranscriptById("T9"));
		Transcript t3 = g.getGene("GENB").transcripts.get(0);
		// T3 is on the minus strand and lists its exons by exon_number, 1000-1200 before 200-300.
		assertEquals("T3 - 1:1000-1200 2:200-300", t3.toString());
		assertEquals("GENB (G2) chr2, 1 transcript(s)", g.getGene("GENB").toString());
		assertEquals(mane, g.getMane());
		assertNotNull(g.getInputStreamFromEntry("genes.tsv"));
		// No BWT entry exists because withBwt was false.
		assertNull(g.getInputStreamFromEntry("genome.bwt"));

		// a genome without genes and MANE map
		Genome bare = new Genome(build("genomes/bare.zgenome", "bare", ">c\nACGTN", null));
		assertNull(bare.getGene("GENA"));
		assertTrue(bare.getGeneSharedMemory("c", 1).isEmpty());
		assertTrue(bare.getMane().isEmpty());
		// N stays N when read back from the bare genome.
		assertEquals("ACGTN", bare.getReferenceFromHash("c", 1, 5).toString());
	}

	private static List<String> names(ArrayList<GeneAnnotation> genes) {
		List<String> names = new ArrayList<>();
		genes.forEach(x -> names.add(x.geneName));
		return names;
	}

	@Test
	public void codonTable() {
		AminoAcidDictionary d = new AminoAcidDictionary();
		String orf = "ATGTTTTTAGGCTGGTGTCATAAAGAATAATAGTGANNN";
		StringBuilder prot = new StringBuilder();
		// i + 3 <= length drops any trailing partial codon; the 39 bases give 13 codons.
		for (int i = 0; i + 3 <= orf.length(); i += 3) {
			prot.append(d.hármaskódKeresés(new ACGTSequence(orf.substring(i, i + 3))).jele);
		}
		// Each of the three stop codons gives *, and the NNN codon gives X.
		assertEquals("MFLGWCHKE***X", prot.toString());
	}
}
