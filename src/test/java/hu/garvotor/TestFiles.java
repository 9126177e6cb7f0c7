package hu.garvotor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Writes a job's inputs under the names its code uses, reads its outputs, and catches what it prints. */
public final class TestFiles {
	/**
	 * Unlike Runnable, a Job may throw checked exceptions, so job main methods fit as lambdas.
	 */
	public interface Job {
		void run() throws Exception;
	}

	private TestFiles() {
	}

	/** Writes the lines to the file, gzipped when its name ends in .gz; makes the parent folders. */
	public static File write(String name, String... lines) throws IOException {
		File f = new File(name);
		// A bare file name has no parent, so there is nothing to create.
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		try (OutputStream out = name.endsWith(".gz") ? new GZIPOutputStream(new FileOutputStream(f)) : new FileOutputStream(f)) {
			// Lines are joined with "\n" whatever the platform, and a final "\n" follows. With no
			// lines, the file holds just "\n".
			out.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		}
		return f;
	}

	/** The whole text of the file, gunzipped when its name ends in .gz. */
	public static String read(String name) throws IOException {
		try (InputStream in = name.endsWith(".gz") ? new GZIPInputStream(new FileInputStream(name)) : new FileInputStream(name)) {
			// The whole file is read into memory.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Runs the job and gives what it printed to System.out. */
	public static String stdout(Job job) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// UTF-8 makes printed non-ASCII names compare equal to the Java literals. System.err is
		// not captured.
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			job.run();
		} finally {
			// System.out is restored even when the job throws. The exception then propagates, and
			// the captured text is lost.
			System.setOut(old);
		}
		return buf.toString(StandardCharsets.UTF_8);
	}
}
