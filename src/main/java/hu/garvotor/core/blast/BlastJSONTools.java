package hu.garvotor.core.blast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import hu.garvotor.core.Counter;
import hu.garvotor.core.bio.Taxonomy;

/** A BLAST single-file JSON result (BlastOutput2) and the taxa its queries are classified to. */
public class BlastJSONTools {
	/**
	 * Must stay in the slot order of NCBI_Taxonomy lineage arrays, since r indexes both.
	 */
	private static final String[] RANKS = {Taxonomy.superkingdom, Taxonomy.phylum, Taxonomy.clas, Taxonomy.order, Taxonomy.family,
			Taxonomy.genus, Taxonomy.species};

	/** Rank (a Taxonomy name) to the number of queries classified to each name at that rank. */
	public HashMap<String, Counter<String>> classification = new HashMap<>();
	private final ArrayList<JSONObject> searches = new ArrayList<>();

	/** Reads the search of every query; BlastOutput2 may be one report or an array of them. */
	public BlastJSONTools(File blastJson) {
		JSONObject json;
		try {
			json = new JSONObject(Files.readString(blastJson.toPath(), StandardCharsets.UTF_8));
		} catch (IOException ex) {
			throw new UncheckedIOException("Cannot read " + blastJson, ex);
		}
		JSONArray reports = json.optJSONArray("BlastOutput2");
		// A single report object is wrapped so that both shapes go through one loop.
		if (reports == null) {
			reports = new JSONArray().put(json.getJSONObject("BlastOutput2"));
		}
		for (int i = 0; i < reports.length(); i++) {
			// A report without results.search throws a JSONException.
			searches.add(reports.getJSONObject(i).getJSONObject("report").getJSONObject("results").getJSONObject("search"));
		}
	}

	/**
	 * Classifies every query by its first maxHits hits whose taxon (taxid, or else sciname) is in the NCBI taxonomy of
	 * NCBI_Taxonomy.taxonomyFolder, leaving out hits with a name (sciname or any lineage name) listed in the exceptions
	 * file, one name a line. At each rank the query counts for the name all those hits share, down to the first rank
	 * where they differ; a rank none of them has is passed over.
	 */
	public void buildMetagenomeInformation(int maxHits, File exceptions) {
		HashSet<String> except = new HashSet<>();
		try {
			for (String line : Files.readAllLines(exceptions.toPath(), StandardCharsets.UTF_8)) {
				// Blank lines are skipped and names are trimmed, so surrounding spaces in the file
				// do not matter.
				if (!line.trim().isEmpty()) {
					except.add(line.trim());
				}
			}
		} catch (IOException ex) {
			throw new UncheckedIOException("Cannot read " + exceptions, ex);
		}
		NCBI_Taxonomy ncbi = new NCBI_Taxonomy();
		// Names must be loaded for findID and nodes for findNodes before the loop.
		ncbi.getNames();
		ncbi.getNodes();
		for (String rank : RANKS) {
			classification.put(rank, new Counter<>());
		}
		for (JSONObject search : searches) {
			JSONArray hits = search.getJSONArray("hits");
			ArrayList<String[]> lineages = new ArrayList<>();
			// maxHits limits kept hits, not scanned ones; unknown or excluded hits do not use up
			// the quota.
			for (int i = 0; i < hits.length() && lineages.size() < maxHits; i++) {
				JSONObject d = hits.getJSONObject(i).getJSONArray("description").getJSONObject(0);
				String sciname = d.optString("sciname", "");
				// An unknown sciname gives -1, which has no node, so its lineage is null and the
				// hit is skipped.
				int taxId = d.has("taxid") ? d.getInt("taxid") : ncbi.findID(sciname);
				String[] lineage = ncbi.getLineageArrayNull(ncbi.findNodes(taxId));
				if (lineage == null || except.contains(sciname)) {
					continue;
				}
				boolean excepted = false;
				for (String name : lineage) {
					excepted |= except.contains(name);
				}
				if (!excepted) {
					lineages.add(lineage);
				}
			}
			if (lineages.isEmpty()) {
				continue;
			}
			// Example: Bacteria/Proteobacteria and Bacteria/Firmicutes count Bacteria at
			// superkingdom and stop at phylum.
			for (int r = 0; r < RANKS.length; r++) {
				String name = lineages.get(0)[r];
				for (String[] other : lineages) {
					if (!other[r].equals(name)) {
						name = null;
					}
				}
				if (name == null) {
					break;
				}
				// A rank all hits lack is "Null" in every lineage, so it passes the check but is
				// not counted. A "Null" beside a real name differs and stops the walk.
				if (!name.equals("Null")) {
					classification.get(RANKS[r]).increment(name);
				}
			}
		}
	}
}
