/*
 * Builds a RefSeq assembly summary with taxid 817 in its taxid columns and the genome file's name
 * in its path column, writes that genome, and cuts 80 reads from it at known contig, position and
 * strand. AlignTaxons.main indexes the genome and maps the reads into a BAM. Its M1-named records,
 * once sorted, are compared with contig:position:CIGAR:strand strings.
 */
package hu.garvotor.core.io.metagenome;

import static hu.garvotor.core.aligner.bwa.MappingFixture.cut;
import static org.junit.jupiter.api.Assertions.assertEquals;

import hu.garvotor.TestFiles;
import hu.garvotor.core.aligner.bwa.MappingFixture;
import hu.garvotor.core.blast.TaxDump;

import java.util.ArrayList;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** AlignTaxons indexes the genome it finds in place and maps each read, with an all-N mate, to where it was cut. */
public class AlignTaxonsMappingTest {
	@Test
	public void readsMapWhereTheyCameFrom() throws Exception {
		TaxDump.write(TaxDump.TAX);
		TestFiles.write("y:\\RefSeq\\assembly_summary_refseq.txt", "#h", "a\tb\tc\td\treference genome\t817\t817" + "\tx".repeat(12) + "\tftp://127.0.0.1/all/GCF_1_t\tx\tx");
		MappingFixture.fasta("y:\\RefSeq\\GCF_1_t_genomic.fna.gz");
		Random r = new Random(3);
		ArrayList<String> fastq = new ArrayList<>(), expected = new ArrayList<>();
		for (int i = 0; i < 80; i++) {
			// Reads alternate between contigs 1 and 2, and i*113 mod 2300 spreads their starts: i
			// = 3 gives 339, so pos is 340.
			int c = i % 2 + 1, pos = 1 + i * 113 % 2300;
			// Every fourth read goes through the other cut overload, yet every read is still
			// expected to map as a plain 100M.
			String seq = i % 4 == 0 ? cut(c, pos, 100, 30, 70) : cut(c, pos, 100, 50);
			// Every third read is reverse-complemented, and that is why its expected strand is
			// minus.
			fastq.add(MappingFixture.fastq("M1:7:FC:1:1101:" + i + ":9 1:N:0:1", i % 3 == 0 ? MappingFixture.rc(seq) : seq, r));
			expected.add("M1:7:FC:1:1101:" + i + ":9 1:N:0:1 c" + c + ":" + pos + ":100M:" + (i % 3 == 0 ? "-" : "+"));
		}
		TestFiles.write("y:\\Kraken Output\\6 minta\\FastqOut\\/S1/817_x.fastq.gz", fastq.toArray(new String[0]));
		AlignTaxons.main(new String[0]);
		ArrayList<String> mapped = new ArrayList<>();
		for (String rec : MappingFixture.records("y:\\Kraken Output\\6 minta\\FastqOut\\/S1/Result/GCF_1_t_genomic.fna.gz.bam")) {
			// Only records whose names start with the fixture prefix M1 are compared.
			if (rec.startsWith("M1")) {
				mapped.add(rec);
			}
		}
		// Both lists are sorted, because the BAM's order follows alignment position, not the order
		// the reads were written in.
		mapped.sort(null);
		expected.sort(null);
		assertEquals(expected, mapped);
	}
}
