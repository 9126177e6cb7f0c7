package hu.garvotor.core.bio;

/** The taxonomic ranks, named as the NCBI taxonomy names them. */
public class Taxonomy {
	public static final String superkingdom = "superkingdom";
	public static final String phylum = "phylum";
	/**
	 * "class" is a Java keyword, hence the field name; the value is still "class".
	 */
	public static final String clas = "class";
	public static final String order = "order";
	public static final String family = "family";
	public static final String genus = "genus";
	public static final String species = "species";
}
