package hu.garvotor.core.changelog;

/** The authors a {@link ChangeLog} entry can name. */
public enum Author {
	/**
	 * Constants serve as ChangeLog author values; renaming one breaks every annotation that names
	 * it.
	 */
	Gabor_Jaksa
}
