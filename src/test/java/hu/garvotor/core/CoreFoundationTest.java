/*
 * Checks how Counter orders and sums keys, how MultiDimensionMap prunes branches, and how
 * Core_Utils handles interval overlap and splits Illumina read names.
 */
package hu.garvotor.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import htsjdk.samtools.SAMRecord;

/** Rules of Counter, MultiDimensionMap and Core_Utils that the jobs rest on. */
class CoreFoundationTest {
	@Test
	void counterOrdersByCountAndSums() {
		Counter<String> c = new Counter<>();
		c.increment("a");
		c.increment("a");
		c.increment("b");
		c.increment("c", 5);
		// The counts are c=5, a=2 and b=1, so keys come with the highest count first.
		assertEquals(List.of("c", "a", "b"), c.getSortedKeys());
		assertEquals(List.of("c", "a"), c.getSortedKeys(2, false));
		assertEquals(8, c.sum());
		// A key that was never incremented reads as 0.
		assertEquals(0, c.value0("x"));
	}

	@Test
	void multiDimensionMapNestedLookups() {
		MultiDimensionMap m = new MultiDimensionMap();
		ArrayList<String> v = new ArrayList<>();
		m.put(new Object[] { "chr1", 100, "START" }, v);
		m.put(new Object[] { "chr1", 100, "END" }, "e");
		MultiDimensionMap contig = (MultiDimensionMap) m.get("chr1");
		assertSame(v, contig.get(new Object[] { 100, "START" }));
		assertTrue(m.contains(new Object[] { "chr1", 100, "END" }));
		m.remove(new Object[] { "chr1", 100, "START" });
		assertFalse(contig.contains(new Object[] { 100, "START" }));
		// Key 100 stays because its END entry is still there.
		assertTrue(contig.keySet().contains(100));
		m.remove(new Object[] { "chr1", 100, "END" });
		// Removing the last leaf also drops the emptied chr1 branch.
		assertNull(m.get("chr1"));
	}

	@Test
	void overlapAndCasava() {
		// Ends are inclusive, so intervals that touch at 10 overlap.
		assertTrue(Core_Utils.isOverlapping(1, 10, 10, 20));
		assertFalse(Core_Utils.isOverlapping(1, 10, 11, 20));
		// Both values equal the smaller end minus the larger start: 10-5 and 6-5.
		assertEquals(5, Core_Utils.getOverlapping(1, 10, 5, 20));
		assertEquals(1, Core_Utils.getOverlapping(5, 6, 1, 10));
		SAMRecord rec = new SAMRecord(null);
		rec.setReadName("M1:55:FC1:1:2104:15343:1192 2:N:0:ACGT");
		String[] loci = Core_Utils.getIlluminaCasava18dot2StyleLoci(rec);
		// The name splits at the space and then at the colons of the part after it; the
		// coordinates are the last four colon fields of the first part.
		assertArrayEquals(new String[] { "M1:55:FC1:1:2104:15343:1192", "2", "N", "0", "ACGT" }, loci);
		assertArrayEquals(new String[] { "1", "2104", "15343", "1192" }, Core_Utils.getIlluminaCasava18dot2StyleLociOnlyCoords(rec));
	}
}
