/*
 * Writes a three-exon GTF, out of order and on the minus strand, where CreateNewAssembly.main
 * reads it, and compares the genes.tsv it writes.
 */
package hu.garvotor.core.mateslajos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;

/** CreateNewAssembly: a plain GTF of exon rows only, unnumbered and unordered, on the minus strand. */
public class CreateNewAssemblyGenomeTest {
	@Test
	public void createNewAssembly() throws Exception {
		String a = "\tgene_id \"puro\"; transcript_id \"puro.1\";";
		TestFiles.write("w:\\Genomes\\Mouse\\TerapiasVektorPB.gtf",
				"PB\tSnapGene\texon\t300\t400\t.\t-\t." + a,
				"PB\tSnapGene\texon\t100\t200\t.\t-\t." + a,
				"PB\tSnapGene\texon\t500\t600\t.\t-\t." + a);
		CreateNewAssembly.main(new String[0]);
		// Exons are numbered from the high end of the minus-strand gene, so 500 to 600 is exon 1.
		// The gene spans from the lowest start, 100, to the highest end, 600, and with no name
		// attribute the gene_id fills both the id and the name.
		assertEquals("G\tpuro\tpuro\tPB\t100\t600\t-\nT\tpuro.1\t-\nE\t1\t500\t600\nE\t2\t300\t400\nE\t3\t100\t200\n",
				TestFiles.read(new File("d:\\5\\genome\\", "genes.tsv").getPath()));
	}
}
