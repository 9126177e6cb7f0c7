package hu.garvotor.core.bam;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.BAMIndexer;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.CloserUtil;
import hu.garvotor.core.LongCounter;
import hu.garvotor.core.genome.Genome;

/** Reads a BAM (region queries go through its index, made when missing) and makes sorted, indexed BAM writers. */
public class BamTools {
	private File file;
	/**
	 * Shared reader. htsjdk lets a SamReader serve one iterator at a time, so a busy reader gets a
	 * second one opened beside it.
	 */
	private SamReader reader;
	/** The iterator last handed out on the shared reader. */
	private Iter open;
	private File temp;

	public BamTools() {}

	public BamTools(String bam) {
		this(new File(bam));
	}

	public BamTools(File bam) {
		file = bam;
		reader = openReader(bam, false);
	}

	private static SamReader openReader(File bam, boolean withSource) {
		// SILENT stringency: malformed records are read without validation errors.
		SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT);
		// The indexer reads each record's file offset from its source, and only this option
		// attaches it.
		if (withSource) factory.enable(SamReaderFactory.Option.INCLUDE_SOURCE_IN_RECORDS);
		return factory.open(bam);
	}

	/** The folder where writers spill records while sorting. */
	public void setTemp(String tempFolder) {
		temp = new File(tempFolder);
		temp.mkdirs();
	}

	/** A coordinate-sorted, indexed BAM writer with the header of the source BAM. */
	public SAMFileWriter copyFrom(File out, BamTools headerSource) {
		// The header is cloned so that setting the sort order leaves the source reader's header as
		// it is.
		return makeWriter(headerSource.getHeader().clone(), out);
	}

	/** A coordinate-sorted, indexed BAM writer whose header holds the genome's contigs, each marked with the genome's name (AS). */
	public SAMFileWriter newBam(File out, Genome genome) {
		SAMSequenceDictionary dict = new SAMSequenceDictionary();
		for (String chr : genome.sequenceBoundenary.chrs) {
			SAMSequenceRecord seq = new SAMSequenceRecord(chr, genome.sequenceBoundenary.getChrLength(chr));
			seq.setAssembly(genome.getName());
			dict.addSequence(seq);
		}
		SAMFileHeader header = new SAMFileHeader();
		header.setSequenceDictionary(dict);
		return makeWriter(header, out);
	}

	private SAMFileWriter makeWriter(SAMFileHeader header, File out) {
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		// The absolute form gives a bare file name a parent folder.
		out.getAbsoluteFile().getParentFile().mkdirs();
		SAMFileWriterFactory factory = new SAMFileWriterFactory().setCreateIndex(true);
		if (temp != null) factory.setTempDirectory(temp);
		// presorted false: the writer sorts the records itself, so they may be added in any order.
		// The index needs coordinate order.
		return factory.makeBAMWriter(header, false, out);
	}

	public SAMFileHeader getHeader() {
		return reader.getFileHeader();
	}

	/** Closes the shared reader; call it once the iterators handed out have run out. */
	public void close() {
		// Only the shared reader is closed here; an iterator on a reader of its own closes that
		// reader when it ends.
		CloserUtil.close(reader);
	}

	/** The genome name newBam wrote into the header, null when there is none. */
	public String getGenomeName() {
		for (SAMSequenceRecord seq : getHeader().getSequenceDictionary().getSequences()) {
			if (seq.getAssembly() != null) return seq.getAssembly();
		}
		return null;
	}

	/** The contigs, in header order, with at least minReads mapped records. */
	public ArrayList<String> getMappedContigs(int minReads) {
		HashMap<String, Integer> counts = new HashMap<>();
		SAMRecordIterator it = getAllReadIterator();
		while (it.hasNext()) {
			SAMRecord rec = it.next();
			if (!rec.getReadUnmappedFlag()) counts.merge(rec.getReferenceName(), 1, Integer::sum);
		}
		ArrayList<String> ret = new ArrayList<>();
		for (SAMSequenceRecord seq : getHeader().getSequenceDictionary().getSequences()) {
			if (counts.getOrDefault(seq.getSequenceName(), 0) >= minReads) ret.add(seq.getSequenceName());
		}
		return ret;
	}

	/** Every record of the file, mapped or not, in file order. */
	public SAMRecordIterator getAllReadIterator() {
		SamReader r = freeReader();
		return handOut(r, r.iterator());
	}

	/** Records overlapping chr:from-to (1-based, inclusive). */
	public SAMRecordIterator getSequencesIterator(String chr, int from, int to) {
		return query(chr, from, to);
	}

	public SAMRecordIterator getSequencesIteratorOnChr(String chr) {
		// to 0 asks htsjdk for everything up to the end of the contig.
		return query(chr, 1, 0);
	}

	/** Records overlapping chr:from-to; every caller passes true. */
	public ArrayList<SAMRecord> getSequences(String chr, int from, int to, boolean flag) {
		ArrayList<SAMRecord> ret = new ArrayList<>();
		SAMRecordIterator it = query(chr, from, to);
		while (it.hasNext()) ret.add(it.next());
		return ret;
	}

	/** The number of records overlapping chr:from-to. */
	public int getSequencesNumber(String chr, int from, int to) {
		int count = 0;
		SAMRecordIterator it = getSequencesIterator(chr, from, to);
		while (it.hasNext()) {
			it.next();
			count++;
		}
		return count;
	}

	/** Depth of the aligned (M, =, X) bases of the mapped records at each covered 1-based position of chr. */
	public LongCounter<Integer> getCoverageOnchr(String chr) {
		LongCounter<Integer> cov = new LongCounter<>();
		// Sweep line: +1 where a block starts and -1 one past its end. state[0] is the current
		// depth and state[1] the position where it began.
		TreeMap<Integer, Long> diff = new TreeMap<>();
		long[] state = new long[2];
		SAMRecordIterator it = getSequencesIteratorOnChr(chr);
		while (it.hasNext()) {
			SAMRecord rec = it.next();
			if (rec.getReadUnmappedFlag()) continue;
			// records come sorted, so nothing will change before this start any more
			flush(diff, rec.getAlignmentStart(), cov, state);
			for (AlignmentBlock b : rec.getAlignmentBlocks()) {
				diff.merge(b.getReferenceStart(), 1L, Long::sum);
				diff.merge(b.getReferenceStart() + b.getLength(), -1L, Long::sum);
			}
		}
		// Integer.MAX_VALUE flushes every remaining change.
		flush(diff, Integer.MAX_VALUE, cov, state);
		return cov;
	}

	private static void flush(TreeMap<Integer, Long> diff, int upTo, LongCounter<Integer> cov, long[] state) {
		while (!diff.isEmpty() && diff.firstKey() <= upTo) {
			Map.Entry<Integer, Long> e = diff.pollFirstEntry();
			if (state[0] > 0) {
				// Blocks 10-14 and 12-19 give depth 1 at 10-11, 2 at 12-14 and 1 at 15-19.
				for (int p = (int) state[1]; p < e.getKey(); p++) cov.increment(p, state[0]);
			}
			state[0] += e.getValue();
			state[1] = e.getKey();
		}
	}

	private SAMRecordIterator query(String chr, int from, int to) {
		int start = Math.max(from, 1);
		// An unknown contig or a range ending before its start gives an empty iterator without
		// touching the reader.
		if (getHeader().getSequenceIndex(chr) < 0 || (to > 0 && to < start)) return new Iter(null, null);
		indexIfMissing();
		SamReader r = freeReader();
		// contained false returns overlapping records, not only records fully inside the range.
		return handOut(r, r.query(chr, start, Math.max(to, 0), false));
	}

	/** Makes the index beside the BAM when it has none, and reopens the shared reader so that it sees it. */
	private void indexIfMissing() {
		if (reader.hasIndex()) return;
		String name = file.getName();
		// "x.bam" gets "x.bai"; any other name gets ".bai" appended.
		File bai = new File(file.getAbsoluteFile().getParentFile(), (name.endsWith(".bam") ? name.substring(0, name.length() - 4) : name) + ".bai");
		try (SamReader r = openReader(file, true)) {
			BAMIndexer.createIndex(r, bai);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// a running iterator keeps the old reader and closes it when it ends
		if (open != null && !open.done) open.own = reader;
		else CloserUtil.close(reader);
		reader = openReader(file, false);
		// No iterator runs on the fresh reader yet.
		open = null;
	}

	/** The shared reader when no iterator of ours still runs on it, else a reader of its own. */
	private SamReader freeReader() {
		// A reader opened here is owned by the iterator built on it and closed when that iterator
		// ends.
		if (open == null || open.done) return reader;
		return openReader(file, false);
	}

	private SAMRecordIterator handOut(SamReader r, SAMRecordIterator it) {
		// own null marks the shared reader, which closing the iterator leaves open.
		Iter ret = new Iter(it, r == reader ? null : r);
		if (r == reader) open = ret;
		return ret;
	}

	/** Closes itself (and its own reader) once it runs out, so the next query can reuse the shared reader. */
	private static class Iter implements SAMRecordIterator {
		private final SAMRecordIterator it;
		private SamReader own;
		private boolean done;

		Iter(SAMRecordIterator it, SamReader own) {
			this.it = it;
			this.own = own;
			// A null iterator is empty from the start.
			done = it == null;
		}

		@Override
		public boolean hasNext() {
			// Running out closes the iterator, which frees the shared reader for the next query.
			if (!done && !it.hasNext()) close();
			return !done;
		}

		@Override
		public SAMRecord next() {
			if (!hasNext()) throw new NoSuchElementException();
			return it.next();
		}

		@Override
		public void close() {
			if (done) return;
			done = true;
			it.close();
			if (own != null) CloserUtil.close(own);
		}

		@Override
		public SAMRecordIterator assertSorted(SAMFileHeader.SortOrder sortOrder) {
			if (it != null) it.assertSorted(sortOrder);
			return this;
		}
	}
}
