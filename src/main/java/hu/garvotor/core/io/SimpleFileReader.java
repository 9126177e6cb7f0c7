package hu.garvotor.core.io;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import hu.garvotor.core.fastq.FastqRead;

/** Reads plain or gzipped text, FASTQ records or serialized objects. */
public class SimpleFileReader {
	public enum FileReaderWriterType { PLAINTEXT, GZ, OBJECT }

	private final String name;
	private final long total;
	private final CountingInputStream counter;
	private BufferedReader reader;
	private ObjectInputStream objects;
	private int lastProcent = 0;
	private volatile boolean closed = false;

	public SimpleFileReader(String file) {
		this(new File(file), null);
	}

	public SimpleFileReader(File file) {
		this(file, null);
	}

	public SimpleFileReader(String file, FileReaderWriterType type) {
		this(new File(file), type);
	}

	public SimpleFileReader(File file, FileReaderWriterType type) {
		this(open(file), file.getPath(), file.length(), type);
	}

	public SimpleFileReader(InputStream in) {
		this(in, "stream", 0, null);
	}

	private SimpleFileReader(InputStream in, String name, long total, FileReaderWriterType type) {
		this.name = name;
		this.total = total;
		this.counter = new CountingInputStream(in);
		try {
			InputStream buffered = new BufferedInputStream(counter, 1 << 16);
			if (type == FileReaderWriterType.OBJECT) {
				objects = new ObjectInputStream(buffered);
			} else {
				// text is gunzipped whenever it starts with the gzip magic, whatever the name or type says
				InputStream text = isGzip(buffered) ? new GZIPInputStream(buffered, 1 << 16) : buffered;
				reader = new BufferedReader(new InputStreamReader(text, StandardCharsets.UTF_8), 1 << 16);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("cannot open " + name, e);
		}
	}

	private static InputStream open(File file) {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new UncheckedIOException("cannot open " + file.getPath(), e);
		}
	}

	private static boolean isGzip(InputStream in) throws IOException {
		in.mark(2);
		int b1 = in.read();
		int b2 = in.read();
		in.reset();
		return b1 == 0x1f && b2 == 0x8b;
	}

	/** The next line without its line break, or null at the end and once the reader is closed. */
	public String readLine() {
		if (closed) {
			return null;
		}
		try {
			return reader.readLine();
		} catch (IOException e) {
			throw new UncheckedIOException("cannot read " + name, e);
		}
	}

	public String readLineStream() {
		return readLine();
	}

	/** The next four-line FASTQ record, or null at the end (also for a record cut short); blank lines between records are skipped. */
	public FastqRead getOneRead() {
		String header = readLine();
		while (header != null && header.trim().isEmpty()) {
			header = readLine();
		}
		if (header == null) {
			return null;
		}
		String seq = readLine();
		String plus = readLine();
		String quals = readLine();
		return quals == null ? null : new FastqRead(header, seq, plus, quals);
	}

	/** The next serialized object, or null at the end. */
	public Object readObject() {
		try {
			return objects.readObject();
		} catch (EOFException e) {
			return null;
		} catch (IOException e) {
			throw new UncheckedIOException("cannot read " + name, e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(name + ": unknown class " + e.getMessage(), e);
		}
	}

	public boolean isUpdateable() {
		return getProcent() != lastProcent;
	}

	public void setUnUpdateable() {
		lastProcent = getProcent();
	}

	/** Share of the underlying file read so far, 0 to 100; 0 when the size is not known. */
	public int getProcent() {
		if (total <= 0) {
			return 0;
		}
		return (int) Math.min(100, counter.count * 100 / total);
	}

	/** Closes the file; later reads give null, as at the end (workers sharing a reader may still ask). */
	public synchronized void close() {
		closed = true;
		try {
			if (reader != null) {
				reader.close();
			}
			if (objects != null) {
				objects.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException("cannot close " + name, e);
		}
	}

	private static class CountingInputStream extends FilterInputStream {
		private volatile long count;

		CountingInputStream(InputStream in) {
			super(in);
		}

		/** The only read the BufferedInputStream above calls. */
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			if (n > 0) {
				count += n;
			}
			return n;
		}
	}
}
