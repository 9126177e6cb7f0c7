/*
 * Builds gzipped nodes and names tables in the NCBI taxonomy dump layout from a small node list,
 * plus the lineage strings tests expect for two species. Node rows carry id, parent and rank; name
 * rows carry scientific names, with one extra common name for yeast.
 */
package hu.garvotor.core.blast;

import java.io.IOException;

import hu.garvotor.TestFiles;

/** Writes a small NCBI taxonomy dump for tests: B. fragilis with a strain, and yeast, whose lineage has no class. */
public final class TaxDump {
	public static final String TAX = "d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Taxonomy\\2021-02-09\\";
	/**
	 * Seven tab-separated ranks, from kingdom-level group down to species.
	 */
	public static final String BF = "Bacteria\tBacteroidota\tBacteroidia\tBacteroidales\tBacteroidaceae\tBacteroides\tBacteroides fragilis";
	/**
	 * Starts at the kingdom Fungi rather than the superkingdom Eukaryota, and the class slot reads
	 * Null since no class node lies on the lineage.
	 */
	public static final String YEAST = "Fungi\tAscomycota\tNull\tSaccharomycetales\tSaccharomycetaceae\tSaccharomyces\tSaccharomyces cerevisiae";
	/**
	 * Each entry is "taxid,parent,rank,name"; root 1 is its own parent.
	 */
	private static final String[] NODES = {"1,1,no rank,root", "2,1,superkingdom,Bacteria", "976,2,phylum,Bacteroidota",
			"200643,976,class,Bacteroidia", "171549,200643,order,Bacteroidales", "815,171549,family,Bacteroidaceae", "816,815,genus,Bacteroides",
			"817,816,species,Bacteroides fragilis", "483216,817,strain,Bacteroides fragilis DSM 2151", "2759,1,superkingdom,Eukaryota",
			"4751,2759,kingdom,Fungi", "4890,4751,phylum,Ascomycota", "4892,4890,order,Saccharomycetales", "4893,4892,family,Saccharomycetaceae",
			"4930,4893,genus,Saccharomyces", "4932,4930,species,Saccharomyces cerevisiae"};

	private TaxDump() {
	}

	/** Writes folder + "nodes.dmp.gz" and folder + "names.dmp.gz". */
	public static void write(String folder) throws IOException {
		String[] nodes = new String[NODES.length];
		// One slot longer than the nodes, for the common-name row written last.
		String[] names = new String[NODES.length + 1];
		for (int i = 0; i < NODES.length; i++) {
			String[] t = NODES[i].split(",");
			// Fields are joined by TAB|TAB and each row ends with |, with an empty fourth field.
			nodes[i] = t[0] + "\t|\t" + t[1] + "\t|\t" + t[2] + "\t|\t\t|";
			names[i] = t[0] + "\t|\t" + t[3] + "\t|\t\t|\tscientific name\t|";
		}
		// Gives taxid 4932 a second, non-scientific name.
		names[NODES.length] = "4932\t|\tbaker's yeast\t|\t\t|\tcommon name\t|";
		TestFiles.write(folder + "nodes.dmp.gz", nodes);
		TestFiles.write(folder + "names.dmp.gz", names);
	}
}
