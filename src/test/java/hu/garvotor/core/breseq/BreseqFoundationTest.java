/*
 * Writes an HTML results page per sample, runs JoinBreseqs, and compares the joined mutation
 * table: one row per mutation, one x column per sample that has it.
 */
package hu.garvotor.core.breseq;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;

/** Job test of JoinBreseqs. */
class BreseqFoundationTest {
	/**
	 * Each row string is one mutation with cells split by |; the evidence cell RA is added in
	 * front.
	 */
	static void page(String sample, String... rows) throws Exception {
		StringBuilder b = new StringBuilder("<html><body><table><tr><td>summary</td></tr></table><table>"
				+ "<tr><th colspan=6>Predicted mutations</th></tr><tr><th>evidence</th><th>seq id</th><th>position</th>"
				+ "<th>mutation</th><th>annotation</th><th>gene</th></tr>");
		for (String r : rows) {
			b.append("<tr><td>RA</td><td>").append(r.replace("|", "</td><td>")).append("</td></tr>");
		}
		TestFiles.write("w:\\-= Munka =-\\2021\\2021-05\\ProjectA Breseq\\/" + sample + "/index.html", b + "</table></body></html>");
	}

	@Test
	void joinBreseqs() throws Exception {
		page("S1", "NC_1|1,234|A→G|G12D|gyrA", "NC_1|20|+GC|coding|rpoB");
		page("S2", "NC_1|1,234|A→G|G12D|gyrA");
		String out = TestFiles.stdout(() -> JoinBreseqs.main(new String[0]));
		// Skips any printed text before the table, which starts at the first three-tab header.
		String table = out.substring(out.indexOf("\t\t\t"));
		List<String> head = Arrays.asList(table.split("\n")[0].split("\t"));
		// Sample column order is not fixed, so the expected marker for the S1-only row follows the
		// header.
		String s1 = head.indexOf("S1") < head.indexOf("S2") ? "x\t\t" : "\tx\t";
		// Expected: 1,234 printed as 1234, +GC as insGC, rows sorted 20 before 1234, and the
		// shared mutation marked in both columns.
		assertEquals("\t\t\t" + String.join("\t", head.subList(3, 5)) + "\t\n"
				+ "NC_1\t20\tinsGC\t" + s1 + "\n"
				+ "NC_1\t1234\tA→G\tx\tx\t\n\n", table);
	}
}
