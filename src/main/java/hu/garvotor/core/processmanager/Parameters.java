package hu.garvotor.core.processmanager;

/** Settings of a {@link ParallelTask}. */
public class Parameters {
	/**
	 * Read directly by ParallelTask.startProcess(), which uses the largest value among its
	 * Parameters.
	 */
	int maxThreads = 1;

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}
}
