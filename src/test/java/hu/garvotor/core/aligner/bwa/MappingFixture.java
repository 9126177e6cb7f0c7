package hu.garvotor.core.aligner.bwa;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import hu.garvotor.TestFiles;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.genomebuilder.GenomeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/** A two-contig genome, reads cut from it, and BAM records as "name contig:pos:cigar:strand:PI" for the aligner tests. */
public final class MappingFixture {
	public static final String[] CONTIGS = new String[2];

	static {
		// The fixed seed makes both contigs the same on every run, so expected positions in the
		// tests stay valid.
		Random r = new Random(8);
		for (int c = 0; c < 2; c++) {
			StringBuilder b = new StringBuilder();
			// Contig 1 gets 3000 bases and contig 2 gets 2500.
			for (int i = 0; i < 3000 - 500 * c; i++) {
				b.append("ACGT".charAt(r.nextInt(4)));
			}
			CONTIGS[c] = b.toString();
		}
	}

	public static void fasta(String fasta) throws Exception {
		// c1 is split over two lines at base 1000 and has a description after its name, so
		// building from it covers multi-line sequences and header text.
		TestFiles.write(fasta, ">c1 first", CONTIGS[0].substring(0, 1000), CONTIGS[0].substring(1000), ">c2", CONTIGS[1]);
	}

	/** Writes the FASTA and builds outFolder + fileName + ".zgenome" from it. */
	public static void genome(String fasta, String outFolder, String fileName) throws Exception {
		fasta(fasta);
		GenomeBuilder gb = new GenomeBuilder();
		gb.createReferences(new File(fasta), "fx/t/");
		gb.createBWT(new File(fasta), "fx/t/");
		gb.createZip(fileName, "fx/t/", outFolder, fileName);
	}

	/** len bases of contig c (1 or 2) from 1-based pos, with the bases at the given read offsets changed. */
	public static String cut(int c, int pos, int len, int... changed) {
		// pos is 1-based, while the changed offsets are 0-based within the read. An A becomes C
		// and any other base becomes A, so each listed offset is a real substitution; listing an
		// offset twice changes it again.
		char[] s = CONTIGS[c - 1].substring(pos - 1, pos - 1 + len).toCharArray();
		for (int i : changed) {
			s[i] = s[i] == 'A' ? 'C' : 'A';
		}
		return new String(s);
	}

	/** A FASTQ record of the read with random qualities. */
	public static String fastq(String name, String seq, Random r) {
		StringBuilder q = new StringBuilder();
		for (int i = 0; i < seq.length(); i++) {
			// '#' plus 0..39 gives Phred+33 qualities 2 to 41.
			q.append((char) ('#' + r.nextInt(40)));
		}
		return "@" + name + "\n" + seq + "\n+\n" + q;
	}

	public static String rc(String s) {
		return new ACGTSequence(s).reverseComplement().toString();
	}

	public static ArrayList<String> records(String bam) throws Exception {
		ArrayList<String> out = new ArrayList<>();
		try (SamReader in = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT).open(new File(bam))) {
			for (SAMRecord r : in) {
				// Unmapped reads show no position, and the PI value is appended only when the
				// record has that tag.
				out.add(r.getReadName() + " " + (r.getReadUnmappedFlag() ? "unmapped" : r.getContig() + ":" + r.getAlignmentStart() + ":"
						+ r.getCigarString() + ":" + (r.getReadNegativeStrandFlag() ? "-" : "+")) + (r.hasAttribute("PI") ? ":" + r.getAttribute("PI") : ""));
			}
		}
		return out;
	}
}
