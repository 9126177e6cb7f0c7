/*
 * Builds the job, whose constructor prints a bwa mem command piped into samtools view. It then
 * calls findSequence twice on one read to write the flank on each side of a probe.
 */
package hu.garvotor.core.fehertamas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hu.garvotor.TestFiles;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.fastq.FastqRead;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import org.junit.jupiter.api.Test;

/** CollectSitesFeherTamas: the printed command, and the flanks cut beside a probe. */
class FeherTamasAlignerTest {
	@Test
	void collectSitesFeherTamasPrintsTheCommandAndCutsFlanks() throws Exception {
		// A one-element array lets the lambda passed to stdout store the instance it builds.
		CollectSitesFeherTamas[] job = new CollectSitesFeherTamas[1];
		assertEquals("bwa mem -t 8 '/mnt/w/-= Munka =-/Kovacs Bela/2021-06-30/data/BL21-ISKO_IS3_VioAE.fasta' "
				+ "'/mnt/w/-= Fastq =-/-= Fastq 2021 =-/2021-06-30/KovacsB/Collected/FT3_S133_L001_R1_001.fastq.gz' | samtools view -F 4 -o "
				+ "'/mnt/w/-= Munka =-/Kovacs Bela/2021-06-30/mapping/integrations/FT3.integrations.bam'\n",
				TestFiles.stdout(() -> job[0] = new CollectSitesFeherTamas()));
		String flank = "CAGTTCTGCGCGTGCTGTGT";
		String tail = "AAGGCTTACCTGATCCAGTA";
		// Each of the first and last 20 positions has its own letter, so the output shows which
		// qualities follow each flank.
		String q = "ABCDEFGHIJKLMNOPQRST" + "I".repeat(25) + "abcdefghijklmnopqrst";
		FastqRead r = new FastqRead("@r", flank + "TGATCCTACCCACGTAATATGGACA" + tail, "+", q);
		SimpleFileWriter w = new SimpleFileWriter("feher.fastq", SimpleFileReader.FileReaderWriterType.PLAINTEXT);
		ACGTSequence probe = new ACGTSequence("TGATCCTACCCACGTAATATGGACA");
		ACGTSequence origin = new ACGTSequence("ACGT".repeat(20));
		// With true, the 20 bases before the probe and their qualities are written. The label 649K
		// is appended to the plus line.
		job[0].findSequence(r, probe, origin, new Object(), "649K", true, w);
		// With false, the 20 bases after the probe are written instead, labelled 677K.
		job[0].findSequence(r, probe, origin, new Object(), "677K", false, w);
		// The writer is closed before the file is read back, so both records are in it.
		w.close();
		assertEquals("@r\n" + flank + "\n+649K\nABCDEFGHIJKLMNOPQRST\n@r\n" + tail + "\n+677K\nabcdefghijklmnopqrst\n", TestFiles.read("feher.fastq"));
	}
}
