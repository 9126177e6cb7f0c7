/*
 * Tallies a lowest-common-ancestor classification over a folder of BLAST JSON reports. For each
 * report, hits that tie the top score, have a resolvable taxid lineage and pass a name filter are
 * collected, provided the top hit's identity over its query span is at least 95 percent. Their
 * shared lineage prefix over seven ranks is counted as one path. Debug counters record reports
 * with no hit, no usable classification or no common kingdom, and the end prints each path with
 * its count and share of the total.
 */
package hu.garvotor.core.io.metagenome;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.Counter;
import hu.garvotor.core.blast.NCBI_Taxonomy;
import hu.garvotor.core.io.SimpleFileReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectBlastData {
	public static void main(String[] args) {
		new CollectBlastData();
	}

	public CollectBlastData() {
		File[] jsons = new File("y:\\Dummy\\deltabiom_blast_result\\deltabiom_result\\").listFiles();
		System.out.println(jsons.length);
		int notnull = 0;
		NCBI_Taxonomy.taxonomyFolder = "d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Taxonomy\\2021-02-09\\";
		NCBI_Taxonomy ncbi = new NCBI_Taxonomy();
		ncbi.getNames();
		ncbi.getNodes();
		Counter<String> distribution = new Counter<>();
		Counter<String> debug = new Counter<>();
		for (int ii = 0; ii < jsons.length; ii++) {
			// The report must contain BlastOutput2.report.results.search, or getJSONObject throws.
			JSONObject search = getJson(jsons[ii].getPath()).getJSONObject("BlastOutput2").getJSONObject("report").getJSONObject("results").getJSONObject("search");
			JSONArray hits = search.getJSONArray("hits");
			if (!hits.isEmpty()) {
				int score = 0;
				ArrayList<Object> found = new ArrayList<>();
				notnull++;
				int tried = 0;
				double distance = 100;
				ArrayList<String[]> collect = new ArrayList<>();
				boolean debugBlast = false;
				for (int i = 0; i < hits.length(); i++) {
					JSONObject hit = hits.getJSONObject(i);
					JSONObject hsps = hit.getJSONArray("hsps").getJSONObject(0);
					JSONObject description = hit.getJSONArray("description").getJSONObject(0);
					// Only the top hit sets the reference score and distance: identity 95 over
					// query 1..100 gives 5.0 and passes, while 94 gives 6.0 and excludes every
					// hit.
					if (i == 0) {
						score = hsps.getInt("score");
						int identity = hsps.getInt("identity");
						int identityDiv = hsps.getInt("query_to") - hsps.getInt("query_from") + 1;
						distance = 100.0 - (((double) identity) / ((double) identityDiv) * 100.0);
					}
					if (description.has("taxid") && !(distance > 5)) {
						int taxId = description.getInt("taxid");
						String[] currValue = ncbi.getLineageArrayNull(ncbi.findNodes(taxId));
						// found blocks repeated taxids, including ones whose lineage the name
						// filter then drops.
						if (hsps.getInt("score") == score && !found.contains(taxId) && currValue != null) {
							found.add(taxId);
							
								String ret = Arrays.toString(currValue);
								if (!(ret.contains("vector") || ret.contains("uncultured bacterium") || ret.contains("unidentified plasmid") || ret.contains("eukaryotic synthetic construct") || ret.contains("uncultured organism") || ret.contains("uncultured human fecal virus") || ret.contains("uncultured prokaryote") || ret.contains("uncultured pig faeces bacterium") || ret.contains("uncultured rumen bacterium") || ret.contains("synthetic construct"))) {
									collect.add(currValue);
									if (Arrays.toString(currValue).contains("Clostridium perfringens")) {
									}
								}
						}
					}
				}
				if (!collect.isEmpty()) {
					debug.increment("has classification");
					if (debugBlast) {
						System.out.println("-------------------");
						for (int j = 0; j < collect.size(); j++) {
							System.out.println(String.join("\t", collect.get(j)));
						}
					}
					ArrayList<String> finalVals = new ArrayList<>();
					boolean LCA = false;
					// Once any rank disagrees, LCA stays set, so that rank and all deeper ones
					// become null: [B,P,C,O,F,G1,S1] and [B,P,C,O,F,G2,S2] yield
					// B,P,C,O,F,null,null. Each lineage needs at least seven entries.
					for (int i = 0; i < 7; i++) {
						int j = 0;
						String first = collect.get(0)[i];
						boolean allMatch = true;
						for (j = 1; j < collect.size(); j++) {
							if (!collect.get(j)[i].equals(first)) {
								allMatch = false;
								LCA = true;
								break;
							}
						}
						if (allMatch && !LCA) {
							finalVals.add(first);
						} else {
							finalVals.add("null");
						}
					}
					// A disagreement already at rank 0 leaves no kingdom, and such reports only
					// reach the debug counter.
					if (!finalVals.get(0).equals("null")) {
						distribution.increment(String.join("\t", finalVals));
					} else {
						debug.increment("null kingdom");
					}
				} else {
					debug.increment("no classification");
				}
			} else {
				debug.increment("no hit");
			}
			// Progress is printed every 1000 reports, starting with the first.
			if (ii % 1000 == 0) {
				System.out.println(ii);
				System.out.println(debug);
			}
		}
		long total = distribution.sum();
		for (String k : distribution.getSortedKeys()) {
			System.out.println(k + "\t" + distribution.value0(k) + "\t" + Core_Utils.getPercentWithoutSign(distribution.value0(k), total, 7));
		}
	}

	/**
	 * Reads the whole file as plain text, rejoining lines with newlines, and parses it; malformed
	 * JSON makes the JSONObject constructor throw.
	 */
	public final JSONObject getJson(String entry) {
		SimpleFileReader reader = new SimpleFileReader(entry, SimpleFileReader.FileReaderWriterType.PLAINTEXT);
		StringBuilder b = new StringBuilder();
		while (true) {
			String line = reader.readLineStream();
			if (line == null) {
				break;
			}
			b.append(line).append("\n");
		}
		reader.close();
		return new JSONObject(b.toString());
	}
}
