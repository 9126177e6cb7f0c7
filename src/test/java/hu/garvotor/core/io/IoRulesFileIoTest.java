/*
 * Exercises the core reader and writer in each of their modes: plain and gzip text, object streams
 * of SAMRecords, FASTQ record parsing and progress tracking. It also checks FastaReader's contig
 * naming and its 1-based ranges. Every test writes its own files under h2io and reads them back.
 */
package hu.garvotor.core.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;

import org.junit.jupiter.api.Test;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import hu.garvotor.TestFiles;
import hu.garvotor.core.fastq.FastqRead;
import hu.garvotor.core.io.SimpleFileReader.FileReaderWriterType;

/** Round trips through SimpleFileWriter/SimpleFileReader, FASTQ parsing, FastaReader naming and ranges. */
class IoRulesFileIoTest {
	@Test
	void textRoundTripsPlainAndGzip() throws Exception {
		for (FileReaderWriterType type : new FileReaderWriterType[] { FileReaderWriterType.PLAINTEXT, FileReaderWriterType.GZ }) {
			SimpleFileWriter w = new SimpleFileWriter("h2io/t_" + type + ".txt", type);
			// With a CRLF separator, readLine still returns the text without the carriage return.
			w.setLineSeparator("\r\n");
			w.writeLn("árvíz\ttűrő");
			w.write("last");
			w.close();
			try (FileInputStream in = new FileInputStream("h2io/t_" + type + ".txt")) {
				// 0x1f 0x8b are the gzip magic bytes. Because && short-circuits, the second byte
				// of a plain file is never read.
				assertEquals(type == FileReaderWriterType.GZ, in.read() == 0x1f && in.read() == 0x8b);
			}
			// no type given and no .gz in the name: the gzip magic decides
			SimpleFileReader r = new SimpleFileReader("h2io/t_" + type + ".txt");
			assertEquals("árvíz\ttűrő", r.readLine());
			// write adds no separator, so the file ends without a newline, yet the last line is
			// still returned.
			assertEquals("last", r.readLineStream());
			assertNull(r.readLine());
			r.close();
			// readLine after close returns null instead of throwing.
			assertNull(r.readLine());
		}
	}

	@Test
	void progressFollowsTheBytesRead() throws Exception {
		SimpleFileWriter w = new SimpleFileWriter("h2io/big.txt", FileReaderWriterType.PLAINTEXT);
		for (int i = 0; i < 20000; i++) {
			// 20000 lines of about 50 bytes come to roughly a megabyte, so one line read leaves
			// the percentage strictly between 0 and 50.
			w.writeLn("line " + i + " of a file much larger than the read buffers");
		}
		w.close();
		SimpleFileReader r = new SimpleFileReader("h2io/big.txt");
		r.readLine();
		int p = r.getProcent();
		assertTrue(p > 0 && p < 50, "after one line: " + p);
		assertTrue(r.isUpdateable());
		r.setUnUpdateable();
		assertFalse(r.isUpdateable());
		while (r.readLine() != null) {
		}
		// Reading to the end brings the percentage to 100 and makes the reader updateable again,
		// clearing what setUnUpdateable set.
		assertEquals(100, r.getProcent());
		assertTrue(r.isUpdateable());
		r.close();
	}

	@Test
	void fastqRecordsEndWithNull() throws Exception {
		// The second record's plus line repeats the read name, and the trailing empty string adds
		// a final newline. The parser has to accept both.
		TestFiles.write("h2io/r.fastq.gz", "@r1 1", "ACGT", "+", "IIII", "@r2", "GG", "+r2", "#I", "");
		SimpleFileReader r = new SimpleFileReader("h2io/r.fastq.gz");
		assertEquals("@r1 1\nACGT\n+\nIIII", r.getOneRead().toString());
		FastqRead second = r.getOneRead();
		assertEquals("GG", second.seq);
		assertEquals("#I", second.quals);
		assertNull(r.getOneRead());
		r.close();
		TestFiles.write("h2io/cut.fastq", "@r1", "ACGT", "+");
		// A record cut off after its plus line, with no quality line, gives null rather than a
		// partial read.
		assertNull(new SimpleFileReader("h2io/cut.fastq").getOneRead());
	}

	@Test
	void samRecordsRoundTripAsObjects() {
		SAMFileHeader header = new SAMFileHeader();
		header.addSequence(new SAMSequenceRecord("chr1", 1000));
		SimpleFileWriter w = new SimpleFileWriter("h2io/recs.dat", FileReaderWriterType.OBJECT);
		for (int i = 0; i < 1002; i++) {
			SAMRecord rec = new SAMRecord(header);
			rec.setReadName("q" + i);
			rec.setReferenceName("chr1");
			rec.setAlignmentStart(i + 1);
			rec.setCigarString("2M");
			rec.setReadString("AC");
			w.writeObject(rec);
		}
		// closeObject, not close, finishes an object-mode file before it is read back.
		w.closeObject();
		SimpleFileReader r = new SimpleFileReader("h2io/recs.dat", FileReaderWriterType.OBJECT);
		for (int i = 0; i < 1002; i++) {
			SAMRecord rec = (SAMRecord) r.readObject();
			assertEquals("q" + i + " chr1 " + (i + 1) + " AC", rec.getReadName() + " " + rec.getReferenceName() + " " + rec.getAlignmentStart() + " " + rec.getReadString());
		}
		// After the last object, readObject returns null.
		assertNull(r.readObject());
		r.close();
	}

	@Test
	void fastaNamesAndInclusiveRanges() throws Exception {
		TestFiles.write("h2io/g.fa.gz", ">c1 first contig", "ACGTA", "CCGG", "", ">c2", "TTN");
		FastaReader whole = new FastaReader("h2io/g.fa.gz");
		whole.readAll();
		// Without setUseSpace, the whole header line, description included, is the contig key, and
		// the keys come out in file order.
		assertEquals("[c1 first contig, c2]", whole.getContigs().keySet().toString());
		// 12 is 5 + 4 + 3; the empty line adds nothing.
		assertEquals(12, whole.fullLength());
		FastaReader first = new FastaReader("h2io/g.fa.gz");
		// setUseSpace cuts the name at the first space, which is why the key below is c1.
		first.setUseSpace(true);
		first.readAll();
		assertEquals("ACGTACCGG", first.getContigs().get("c1").toString());
		// The bounds are 1-based and inclusive: positions 2 to 5 of ACGTACCGG are GTAC.
		assertEquals("GTAC", first.getSequence("c1", 2, 5).toString());
	}
}
