package hu.garvotor.core.changelog;

/** The kind of change a {@link ChangeLog} entry records. */
public enum LogType {
	/**
	 * The only kind, so every ChangeLog entry carries it.
	 */
	EXPERIMENT
}
