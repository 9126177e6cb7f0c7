/*
 * Writes a small frequency VCF, runs SNPFrequency, and keeps only the printed lines that start
 * with DPYD.
 */
package hu.garvotor.core.snp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;

/** SNPFrequency: folded ALT frequencies inside the DPYD region of NC_000001 only. */
public class SnpFrequencyGenomeTest {
	@Test
	public void snpFrequency() throws Exception {
		// rs1 has two ALT alleles, rs2 has an AC of 0, rs3 lies further along NC_000001, and rs4
		// lies on NC_000002.
		TestFiles.write("y:\\temp\\latest release\\freq.vcf.gz",
				"NC_000001.11\t97077800\trs1\tA\tG,T\t.\t.\t.\tAN:AC\t1000:800,5",
				"NC_000001.11\t97077900\trs2\tC\tA\t.\t.\t.\tAN:AC\t1000:0",
				"NC_000001.11\t97995001\trs3\tC\tA\t.\t.\t.\tAN:AC\t1000:100",
				"NC_000002.12\t97077800\trs4\tC\tA\t.\t.\t.\tAN:AC\t1000:100");
		String out = TestFiles.stdout(() -> SNPFrequency.main(new String[0]));
		List<String> rows = Arrays.stream(out.split("\\R")).filter(l -> l.startsWith("DPYD")).collect(Collectors.toList());
		// rs1 gives one row per ALT, each with its own count. 800 of 1000 is 80 %, folded to 20,0,
		// and 5 of 1000 is 0,5, written with a decimal comma. rs2, rs3 and rs4 give no row.
		assertEquals(List.of("DPYD\tNC_000001.11\t97077800\trs1\tA\tG\t1000\t800\t20,0", "DPYD\tNC_000001.11\t97077800\trs1\tA\tT\t1000\t5\t0,5"), rows);
	}
}
