package hu.garvotor.core.blast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import hu.garvotor.core.bio.Taxonomy;

/** The NCBI taxonomy dump (names.dmp.gz and nodes.dmp.gz in taxonomyFolder) and the lineages of its taxa. */
public class NCBI_Taxonomy {
	/**
	 * The file name is appended directly, so the folder must end with a separator.
	 */
	public static String taxonomyFolder;

	/** The ranks of a lineage array, in its order. */
	private static final List<String> RANKS = Arrays.asList(Taxonomy.superkingdom, Taxonomy.phylum, Taxonomy.clas, Taxonomy.order,
			Taxonomy.family, Taxonomy.genus, Taxonomy.species);
	/**
	 * Splits "9606\t|\tHomo sapiens\t|\t\t|\tscientific name\t|" into 9606, Homo sapiens, "",
	 * scientific name, ""; the -1 limit keeps empty fields.
	 */
	private static final Pattern SEPARATOR = Pattern.compile("\t\\|\t?");

	private HashMap<Integer, String> names;
	private HashMap<String, Integer> ids;
	private HashMap<Integer, Node> nodes;

	/** Loads names.dmp.gz: the scientific name of every taxon, and every name's taxon for findID. */
	public void getNames() {
		names = new HashMap<>();
		ids = new HashMap<>();
		read("names.dmp.gz", t -> {
			int id = Integer.parseInt(t[0]);
			// Field 3 is the name class.
			if (t[3].equals("scientific name")) {
				names.put(id, t[1]);
				Integer old = ids.get(t[1]);
				// a scientific name wins over a synonym; of two homonyms the first (smaller) ID stays
				if (old == null || !t[1].equals(names.get(old))) {
					ids.put(t[1], id);
				}
			} else {
				// A synonym never replaces an earlier entry for the same text.
				ids.putIfAbsent(t[1], id);
			}
		});
	}

	/** Loads nodes.dmp.gz: every taxon's parent and rank. */
	public void getNodes() {
		nodes = new HashMap<>();
		// Field 1 is the parent ID and field 2 the rank.
		read("nodes.dmp.gz", t -> nodes.put(Integer.parseInt(t[0]), new Node(Integer.parseInt(t[0]), Integer.parseInt(t[1]), t[2])));
	}

	/** The taxon and its ancestors up to the root, the taxon first; empty for an unknown taxon. */
	public ArrayList<Node> findNodes(int taxId) {
		ArrayList<Node> path = new ArrayList<>();
		// Requires getNodes first; nodes is null until then.
		Node n = nodes.get(taxId);
		while (n != null) {
			path.add(n);
			// The root is its own parent, which ends the walk; a parent absent from nodes ends it
			// too.
			n = n.parent == n.id ? null : nodes.get(n.parent);
		}
		return path;
	}

	/** The taxon of the name, scientific names first; -1 for an unknown name. */
	public int findID(String name) {
		// Requires getNames first.
		return ids.getOrDefault(name, -1);
	}

	/** The names at the seven ranks of Taxonomy, "" where the lineage has no such rank; see lineage(). */
	public String[] getLineageArray(ArrayList<Node> nodes) {
		return lineage(nodes, "");
	}

	/** As getLineageArray but "Null" where the lineage has no such rank, and null for an empty path (unknown taxon). */
	public String[] getLineageArrayNull(ArrayList<Node> nodes) {
		return nodes.isEmpty() ? null : lineage(nodes, "Null");
	}

	/**
	 * Slot 0 is the superkingdom ("domain" in newer dumps), except that a eukaryote's is its kingdom when it has one
	 * (Fungi, Metazoa, Viridiplantae), so it tells Bacteria, Archaea, Viruses and Fungi apart.
	 */
	private String[] lineage(ArrayList<Node> path, String missing) {
		String[] ret = new String[RANKS.size()];
		Arrays.fill(ret, missing);
		String kingdom = null;
		for (Node n : path) {
			// A taxon without a scientific name appears as its numeric ID.
			String name = names.getOrDefault(n.id, String.valueOf(n.id));
			if (n.rank.equals("kingdom")) {
				kingdom = name;
			}
			// "domain" fills the superkingdom slot.
			int i = RANKS.indexOf(n.rank.equals("domain") ? Taxonomy.superkingdom : n.rank);
			if (i >= 0) {
				// The path runs upward, so a rank met twice ends with the higher node's name.
				ret[i] = name;
			}
		}
		// With no superkingdom the slot still holds the missing marker, so no kingdom is
		// substituted.
		if (kingdom != null && ret[0].equals("Eukaryota")) {
			ret[0] = kingdom;
		}
		return ret;
	}

	/** Hands the fields of every line of the gzipped .dmp file in taxonomyFolder to the consumer. */
	private static void read(String name, Consumer<String[]> rows) {
		File file = new File(taxonomyFolder + name);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file)), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.isEmpty()) {
					rows.accept(SEPARATOR.split(line, -1));
				}
			}
		} catch (IOException ex) {
			throw new UncheckedIOException("Cannot read " + file, ex);
		}
	}

	/** A taxon of the tree: its ID, its parent's ID and its rank. */
	public static class Node {
		private final int id;
		private final int parent;
		private final String rank;

		private Node(int id, int parent, String rank) {
			this.id = id;
			this.parent = parent;
			this.rank = rank;
		}
	}
}
