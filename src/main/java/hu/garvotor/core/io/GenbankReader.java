package hu.garvotor.core.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.zip.GZIPInputStream;

/** Reads a GenBank flat file (.gb, .gbk, or gzipped when the name ends in .gz): its loci with their header fields and features. */
public class GenbankReader {
	public ArrayList<Locus> loci = new ArrayList<>();

	public GenbankReader(File gb) {
		try (InputStream raw = new FileInputStream(gb);
				BufferedReader in = new BufferedReader(new InputStreamReader(gb.getName().endsWith(".gz") ? new GZIPInputStream(raw) : raw,
						StandardCharsets.UTF_8))) {
			parse(in);
		} catch (IOException ex) {
			throw new UncheckedIOException("Cannot read " + gb, ex);
		}
	}

	public GenbankReader(String gb) {
		this(new File(gb));
	}

	private void parse(BufferedReader in) throws IOException {
		Locus locus = null;
		GenbankData feature = null;
		boolean inFeatures = false;
		String line;
		while ((line = in.readLine()) != null) {
			line = line.replace("\r", "");
			if (line.trim().isEmpty()) {
				continue;
			}
			if (line.startsWith("//")) {
				locus = null;
			} else if (!Character.isWhitespace(line.charAt(0))) {
				// a header keyword in the first 12 columns, its value after them
				String keyword = line.split("\\s+")[0];
				if (locus == null) {
					locus = new Locus();
					loci.add(locus);
				}
				locus.header.putIfAbsent(keyword, line.length() > 12 ? line.substring(12).trim() : "");
				inFeatures = keyword.equals("FEATURES");
				feature = null;
			} else if (inFeatures && !line.startsWith("      ")) {
				// a feature: its key from column 6, its location from column 22
				String key = line.substring(5, Math.min(21, line.length())).trim();
				feature = new GenbankData(line.length() > 21 ? line.substring(21).trim() : "");
				locus.features.computeIfAbsent(key, k -> new ArrayList<>()).add(feature);
			} else if (inFeatures && feature != null) {
				feature.addFeatureLine(line.trim());
			}
		}
	}

	/** One LOCUS record. */
	public static class Locus {
		private final HashMap<String, String> header = new HashMap<>();
		private final LinkedHashMap<String, ArrayList<GenbankData>> features = new LinkedHashMap<>();

		/** The versioned accession (VERSION, e.g. NC_000913.3); failing that the ACCESSION, failing that the LOCUS name. */
		public GenbankData getAccession() {
			for (String keyword : new String[] {"VERSION", "ACCESSION", "LOCUS"}) {
				String value = header.get(keyword);
				if (value != null && !value.isEmpty()) {
					return new GenbankData(value.split("\\s+")[0]);
				}
			}
			return null;
		}

		/** Feature key (gene, CDS, ...) to its features in file order. */
		public HashMap<String, ArrayList<GenbankData>> getFeaturesData() {
			return features;
		}
	}

	/** An accession, or a feature: its location and its qualifiers. */
	public static class GenbankData {
		private String value;
		private final ArrayList<String[]> qualifiers = new ArrayList<>();

		private GenbankData(String value) {
			this.value = value;
		}

		/** A qualifier line "/key=value" or "/key", or the continuation of the location or of the last qualifier. */
		private void addFeatureLine(String text) {
			if (text.startsWith("/")) {
				int eq = text.indexOf('=');
				qualifiers.add(eq < 0 ? new String[] {text.substring(1), ""} : new String[] {text.substring(1, eq), text.substring(eq + 1)});
			} else if (qualifiers.isEmpty()) {
				value += text;
			} else {
				String[] q = qualifiers.get(qualifiers.size() - 1);
				q[1] += (q[0].equals("translation") ? "" : " ") + text;
			}
		}

		/** The accession; of a feature its location, e.g. complement(join(1..5,10..20)). */
		public String getValue() {
			return value;
		}

		/** The first value of the qualifier (e.g. "gene"), without its quotes; null when the feature has none. */
		public String getSubmetadata(String key) {
			for (String[] q : qualifiers) {
				if (q[0].equals(key)) {
					String v = q[1];
					if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
						v = v.substring(1, v.length() - 1).replace("\"\"", "\"");
					}
					return v;
				}
			}
			return null;
		}
	}
}
