package hu.garvotor.core.processmanager;

import java.util.ArrayList;

import javax.swing.SwingWorker;

/**
 * A task run on threads when startProcess() is called: before(), one workingThread() per thread (the
 * largest maxThreads of the Parameters), then done() and allDone() once every worker has ended.
 */
public abstract class ParallelTask {
	protected Object lock = new Object();
	private final ArrayList<Parameters> params;
	private final boolean wait;
	private volatile Thread mainThread;

	/** With wait false, startProcess() returns after before() and the workers go on in the background. */
	public ParallelTask(ArrayList<Parameters> params, boolean wait) {
		this.params = params;
		this.wait = wait;
	}

	@SuppressWarnings("rawtypes")
	public abstract SwingWorker getProcessGUI();
	public abstract void before();
	public abstract Runnable workingThread();
	public abstract void done();
	public abstract void allDone();
	public abstract String name();

	public void startProcess() {
		int n = 1;
		if (params != null) {
			for (Parameters p : params) {
				n = Math.max(n, p.maxThreads);
			}
		}
		before();
		Thread[] workers = new Thread[n];
		for (int i = 0; i < n; i++) {
			workers[i] = new Thread(workingThread(), name() + "-worker-" + i);
		}
		mainThread = workers[0];
		for (Thread t : workers) {
			t.start();
		}
		if (wait) {
			finish(workers);
		} else {
			new Thread(() -> finish(workers), name() + "-finisher").start();
		}
	}

	private void finish(Thread[] workers) {
		boolean interrupted = false;
		for (Thread t : workers) {
			boolean joined = false;
			while (!joined) {
				try {
					t.join();
					joined = true;
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		}
		done();
		allDone();
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/** True in exactly one worker: the first one. */
	public boolean inMainThread() {
		return Thread.currentThread() == mainThread;
	}
}
