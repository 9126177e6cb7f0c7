/*
 * Opens one file either as a UTF-8 text writer, gzip-compressed for GZ, or as an object stream for
 * OBJECT; the constructor picks one and leaves the other field null. Text goes through write and
 * writeLn, SAMRecords through writeObject, and close shuts whichever stream was opened. The
 * writing and closing methods are synchronized on the instance, so threads sharing one writer
 * never mix the text of two calls.
 */
package hu.garvotor.core.io;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import htsjdk.samtools.SAMRecord;
import hu.garvotor.core.io.SimpleFileReader.FileReaderWriterType;

/** Writes plain or gzipped text, or serialized objects. */
public class SimpleFileWriter {
	/** Objects written between two resets of the object stream, so its back-reference table stays small. */
	private static final int OBJECT_RESET = 1000;

	/**
	 * Public and also set by setLineSeparator; writeLn reads it on each call, so a change affects
	 * only lines written after it.
	 */
	public String lineSeparator = System.lineSeparator();

	private final String name;
	private BufferedWriter writer;
	private ObjectOutputStream objects;
	/**
	 * Counts the objects written so far; it is used only to reset the stream after every 1000th
	 * object.
	 */
	private int written = 0;

	public SimpleFileWriter(String file, FileReaderWriterType type) {
		this(new File(file), type, 64);
	}

	public SimpleFileWriter(File file, FileReaderWriterType type) {
		this(file, type, 64);
	}

	/** bufferKB is the size of the output buffer in kilobytes. */
	public SimpleFileWriter(String file, FileReaderWriterType type, int bufferKB) {
		this(new File(file), type, bufferKB);
	}

	private SimpleFileWriter(File file, FileReaderWriterType type, int bufferKB) {
		this.name = file.getPath();
		// With the default 64 this is 65536; the same number sizes the gzip buffer in bytes and
		// the BufferedWriter in chars.
		int buffer = bufferKB * 1024;
		// Missing parent folders are made first, because FileOutputStream fails when the folder
		// does not exist.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try {
			OutputStream out = new FileOutputStream(file);
			if (type == FileReaderWriterType.OBJECT) {
				objects = new ObjectOutputStream(new BufferedOutputStream(out, buffer));
			} else {
				OutputStream raw = type == FileReaderWriterType.GZ ? new GZIPOutputStream(out, buffer) : out;
				writer = new BufferedWriter(new OutputStreamWriter(raw, StandardCharsets.UTF_8), buffer);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("cannot create " + name, e);
		}
	}

	public void setLineSeparator(String separator) {
		this.lineSeparator = separator;
	}

	public synchronized void write(String text) {
		try {
			writer.write(text);
		} catch (IOException e) {
			throw new UncheckedIOException("cannot write " + name, e);
		}
	}

	public synchronized void writeLn(String line) {
		write(line + lineSeparator);
	}

	public synchronized void writeObject(SAMRecord obj) {
		try {
			objects.writeObject(obj);
			// The increment comes first, so the reset follows objects 1000, 2000 and so on.
			if (++written % OBJECT_RESET == 0) {
				objects.reset();
			}
		} catch (IOException e) {
			throw new UncheckedIOException("cannot write " + name, e);
		}
	}

	public void closeObject() {
		close();
	}

	/**
	 * Closing the BufferedWriter flushes its buffer and, for GZ, finishes the gzip stream; a file
	 * that is never closed can be left incomplete.
	 */
	public synchronized void close() {
		try {
			if (writer != null) {
				writer.close();
			}
			if (objects != null) {
				objects.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException("cannot close " + name, e);
		}
	}
}
