package hu.garvotor.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import htsjdk.samtools.SAMRecord;

/** Static helpers shared by the jobs. */
public class Core_Utils {
	/** Elapsed nanoseconds as {@code HH:mm:ss} (hours may pass 24). */
	public static String convertNanotimeTo_HH_mm_ss(long nanos) {
		// Integer division drops the partial second, e.g. 3_725_500_000_000 ns is 3725 s and gives
		// "01:02:05".
		long seconds = nanos / 1_000_000_000L;
		return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	/** The current date and time, {@code yyyy-MM-dd HH:mm:ss}. */
	public static String currentDate() {
		// A new SimpleDateFormat on each call, so no formatter instance is shared between threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
	}

	/** The current date and time usable in a file name, {@code yyyy-MM-dd HH-mm-ss}. */
	public static String dateForFileName() {
		return new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.ROOT).format(new Date());
	}

	/** Deletes the folder with everything in it; a missing folder is left alone. */
	public static void deleteFolder(String folder) {
		deleteTree(new File(folder));
	}

	private static void deleteTree(File f) {
		// listFiles is null for a plain file or a missing path, which ends the recursion there;
		// children go first because File.delete fails on a non-empty directory.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}

	/** The file's name with its extension, without the folder. */
	public static String filenameWithExtension(File f) {
		return f.getName();
	}

	/** The file's name without the folder and without the last extension. */
	public static String filenameWithoutExtension(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		// Requiring dot > 0 keeps a name that starts with its only dot, like ".bashrc", whole;
		// "a.tar.gz" gives "a.tar".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public static String filenameWithoutExtension(String path) {
		return filenameWithoutExtension(new File(path));
	}

	/**
	 * The read name before the space, then the fields of the Casava 1.8 comment split on ':', e.g.
	 * {@code [name, 1, N, 0, index]}; a name without comment gives only the name.
	 */
	public static String[] getIlluminaCasava18dot2StyleLoci(SAMRecord rec) {
		String name = rec.getReadName().trim();
		int space = name.indexOf(' ');
		if (space < 0) {
			return new String[] { name };
		}
		// split drops trailing empty fields, so the comment "1:N:0:" gives [1, N, 0].
		String[] comment = name.substring(space + 1).trim().split(":");
		String[] ret = new String[comment.length + 1];
		ret[0] = name.substring(0, space);
		System.arraycopy(comment, 0, ret, 1, comment.length);
		return ret;
	}

	/** Lane, tile, x and y: the last four ':' fields of the read name before the space. */
	public static String[] getIlluminaCasava18dot2StyleLociOnlyCoords(SAMRecord rec) {
		String[] fields = getIlluminaCasava18dot2StyleLoci(rec)[0].split(":");
		// The name must have at least four ':' fields, or copyOfRange gets a negative start and
		// throws.
		return Arrays.copyOfRange(fields, fields.length - 4, fields.length);
	}

	/** The end less the start of the part two ranges share: one less than its length, -1 when they only touch. */
	public static int getOverlapping(int from1, int to1, int from2, int to2) {
		// E.g. (1, 10, 5, 20) gives 10 - 5 = 5, for the six shared positions 5..10; ranges further
		// apart than touching give values below -1.
		return Math.min(to1, to2) - Math.max(from1, from2);
	}

	/** value/total as a percentage with 2 decimals and a '%' sign. */
	public static String getPercent(int value, int total) {
		return getPercentWithoutSign(value, total) + "%";
	}

	/** value/total as a percentage rounded to the given decimals; 0 when total is 0. */
	public static double getPercentDouble(int value, long total, int decimals) {
		if (total == 0) {
			return 0;
		}
		return round((double) value * 100.0 / (double) total, decimals);
	}

	/** value/total as a percentage with 2 decimals, '.' as separator. */
	public static String getPercentWithoutSign(int value, int total) {
		return getPercentWithoutSign(value, (long) total, 2);
	}

	/** value/total as a percentage with the given decimals, '.' as separator (parseable by Double.parseDouble). */
	public static String getPercentWithoutSign(long value, long total, int decimals) {
		// A total of 0 gives "0" at the scale, e.g. "0.00". Going through Double.toString rounds
		// the printed decimal, not the binary expansion; 1 of 3 gives "33.33".
		double p = total == 0 ? 0 : (double) value * 100.0 / (double) total;
		return new BigDecimal(Double.toString(p)).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
	}

	/** "y" for true, "n" for false. */
	public static String getYOrN(boolean b) {
		return b ? "y" : "n";
	}

	/** A byte count with unit, e.g. 8.0 MB (SI, powers of 1000) or 7.6 MiB (powers of 1024). */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) {
			return bytes + " B";
		}
		// exp is the largest power of the unit not above bytes, at least 1 here since bytes >=
		// unit. E.g. 8_000_000 gives exp 2 and "8.0 MB" in SI, or 7.6 MiB in powers of 1024.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format(Locale.ROOT, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/** Whether two 1-based inclusive ranges share at least one position. */
	public static boolean isOverlapping(int from1, int to1, int from2, int to2) {
		// Inclusive ends: (1, 5, 5, 9) overlap at position 5.
		return from1 <= to2 && from2 <= to1;
	}

	/** The string padded on the left with c up to the length; a longer string is returned as is. */
	public static String pad(String s, int length, char c) {
		StringBuilder b = new StringBuilder(Math.max(length, s.length()));
		for (int i = s.length(); i < length; i++) {
			b.append(c);
		}
		return b.append(s).toString();
	}

	/** The value rounded half up to the given decimals. */
	public static double round(double value, int decimals) {
		// BigDecimal cannot hold NaN or infinity, so they are returned unchanged instead of being
		// rounded.
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	/** Copies the stream to the PrintStream on a background thread until the stream ends. */
	public static void setUpStreamGobbler(InputStream in, PrintStream out) {
		// Writing each chunk as it arrives, with a flush, lets the output appear while the stream
		// is still open; reading continuously keeps a writer on the other end of a pipe from
		// stalling on a full buffer.
		Thread t = new Thread(() -> {
			byte[] buf = new byte[8192];
			try {
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					out.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}, "StreamGobbler");
		t.start();
	}

	/** The text cut into pieces of the given size; the last piece may be shorter. */
	public static ArrayList<String> splitEqually(String text, int size) {
		// Ceiling division for the capacity: 10 characters in pieces of 3 give 4 pieces, the last
		// of length 1. size must be positive; empty text gives an empty list.
		ArrayList<String> ret = new ArrayList<>((text.length() + size - 1) / size);
		for (int i = 0; i < text.length(); i += size) {
			ret.add(text.substring(i, Math.min(text.length(), i + size)));
		}
		return ret;
	}
}
