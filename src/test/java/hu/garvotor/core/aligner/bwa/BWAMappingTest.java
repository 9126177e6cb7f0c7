/*
 * Builds an index for a small genome, aligns one pair with BWA, and checks the two records written
 * to the BAM.
 */
package hu.garvotor.core.aligner.bwa;

import static hu.garvotor.core.aligner.bwa.MappingFixture.cut;
import static hu.garvotor.core.aligner.bwa.MappingFixture.rc;
import static org.junit.jupiter.api.Assertions.assertEquals;

import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.fastq.FastqRead;
import hu.garvotor.core.genome.Genome;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A pair whose first mate has no place, and a mate with a deletion on the reverse strand. */
public class BWAMappingTest {
	@Test
	public void unmappedMateAndDeletion() throws Exception {
		MappingFixture.genome("bw/g.fa", "bw/", "g");
		BWA bwa = new BWA();
		bwa.setGenome(new Genome("bw/g.zgenome"));
		// The index is loaded, the full reference read and the writer set before align, because
		// align writes its records to that writer.
		bwa.loadToMapping();
		bwa.getGenome().loadFullReference();
		bwa.writer = new BamTools().newBam(new File("bw/out.bam"), bwa.getGenome());
		String q = "I".repeat(80);
		// 43 bases from 1201 and then 37 from 1247 skip 1244 to 1246, a 3-base deletion
		// (43M3D37M); reverse complemented, the read maps to the minus strand.
		String del = cut(2, 1201, 43) + cut(2, 1247, 37);
		// Repeated ACGT has no place in the genome, so mate 1 is written as unmapped.
		bwa.align(new FastqRead("@r1 1:N:0:1", "ACGT".repeat(20), "+", q), new FastqRead("@r1 2:N:0:1", rc(del), "+", q), this);
		bwa.writer.close();
		List<String> recs = MappingFixture.records("bw/out.bam");
		// The records are sorted because they need not come in a fixed order.
		assertEquals(List.of("r1 1:N:0:1 unmapped", "r1 2:N:0:1 c2:1201:43M3D37M:-"), recs.stream().sorted().toList());
	}
}
