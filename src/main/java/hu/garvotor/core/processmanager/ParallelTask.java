package hu.garvotor.core.processmanager;

import java.util.ArrayList;

import javax.swing.SwingWorker;

/**
 * A task run by startProcess() on a {@link ParallelTaskBasic}: before(), one workingThread() per thread (the
 * largest maxThreads of the Parameters), then done() and allDone() once every worker has ended.
 */
public abstract class ParallelTask {
	/**
	 * Not used here. It is a shared monitor for subclasses whose workers touch common state.
	 */
	protected Object lock = new Object();
	private final ArrayList<Parameters> params;

	/** Both callers pass true (wait for the workers), which is what startProcess() does. */
	public ParallelTask(ArrayList<Parameters> params, boolean flag) {
		this.params = params;
	}

	/**
	 * Not called by startProcess().
	 */
	@SuppressWarnings("rawtypes")
	public abstract SwingWorker getProcessGUI();
	public abstract void before();
	public abstract Runnable workingThread();
	public abstract void done();
	public abstract void allDone();
	public abstract String name();

	public void startProcess() {
		// Starting at 1 means an empty params list, or only values below 1, still gives one
		// worker.
		int n = 1;
		for (Parameters p : params) {
			n = Math.max(n, p.maxThreads);
		}
		// The whole task runs inside this constructor, so startProcess() returns only after
		// allDone().
		new ParallelTaskBasic(n) {
			@Override
			public void before() {
				ParallelTask.this.before();
			}

			@Override
			public Runnable workingThread() {
				return ParallelTask.this.workingThread();
			}

			@Override
			public void done() {
				ParallelTask.this.done();
			}

			@Override
			public void allDone() {
				ParallelTask.this.allDone();
			}
		};
	}
}
