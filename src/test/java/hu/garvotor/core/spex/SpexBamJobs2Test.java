/*
 * Builds a 500-base genome with gene GA at 1–100 and gene GB at 201–300, and writes split-read
 * parts tagged with PI. It then runs CollectJunctions and checks its sorted output lines.
 */
package hu.garvotor.core.spex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;
import hu.garvotor.core.bam.BamToolsBamTest;
import hu.garvotor.core.genome.GenomeTest;

/** CollectJunctions on split reads over two genes. */
class SpexBamJobs2Test {
	@Test
	void collectJunctionsCountsGeneChainsInPIOrder() throws Exception {
		GenomeTest.build("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\homo_sapiens\\release-95 - homo sapiens.zgenome", "h",
				">1\n" + "ACGT".repeat(125), "1\tt\tgene\t1\t100\t.\t+\t.\tgene_id \"G1\"; gene_name \"GA\";\n"
						+ "1\tt\tgene\t201\t300\t.\t+\t.\tgene_id \"G2\"; gene_name \"GB\";");
		// Each entry is name, position and PI. Reads 1 and 2 go from GB (PI 0) to GA (PI 1), read
		// 3 stays in GA, and read 4 has one part. Read 5 goes from GA to 450, outside both genes.
		String[] s = { "1:1:1 250 0", "1:1:1 10 1", "2:2:2 260 0", "2:2:2 20 1", "3:3:3 30 0", "3:3:3 40 1", "4:4:4 50 0", "5:5:5 10 0",
				"5:5:5 450 1" };
		for (int i = 0; i < s.length; i++) {
			String[] t = s[i].split(" ");
			s[i] = "i:1:f:1:" + t[0] + " 1:N:0:A\t0\t1\t" + t[1] + "\t4M\tACGT\tPI:i:" + t[2];
		}
		BamToolsBamTest.writeBam("y:\\temp workspace\\2021-06-16\\Spex\\T2547-vizelet_S117v6.bam", new String[] { "1" }, new int[] { 500 }, s);
		String[] out = TestFiles.stdout(() -> CollectJunctions.main(new String[0])).split("\n");
		Arrays.sort(out);
		// GB-GA counts reads 1 and 2 in PI order, not position order. Read 5's second part is
		// printed as 1:400, and read 4 gives no line.
		assertEquals(Arrays.asList("GA\t1", "GA-1:400\t1", "GB-GA\t2"), Arrays.asList(out));
	}
}
