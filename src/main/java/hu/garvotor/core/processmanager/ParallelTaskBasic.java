package hu.garvotor.core.processmanager;

/**
 * Runs workers on threads; the constructor runs the whole task: before(), one workingThread() per thread,
 * and after every worker has ended done() and then allDone(), each once.
 */
public abstract class ParallelTaskBasic {
	/**
	 * Not used here. It is a shared monitor for subclasses' workers.
	 */
	protected Object lock = new Object();
	/**
	 * Set before any worker starts, so inMainThread() is correct from a worker's first line.
	 */
	private volatile Thread mainThread;

	public ParallelTaskBasic(int threads) {
		this(threads, true);
	}

	/** With wait false the constructor returns after before() and the workers go on in the background. */
	public ParallelTaskBasic(int threads, boolean wait) {
		// before() and workingThread() run inside this constructor. Fields that a subclass
		// initializes are therefore still at their defaults when they run.
		before();
		// A thread count of zero or less still gives one worker.
		int n = Math.max(1, threads);
		Thread[] workers = new Thread[n];
		for (int i = 0; i < n; i++) {
			// workingThread() is called once per worker, and all calls happen before any worker
			// starts.
			workers[i] = new Thread(workingThread(), getClass().getName() + "-worker-" + i);
		}
		mainThread = workers[0];
		for (Thread t : workers) {
			t.start();
		}
		if (wait) {
			finish(workers);
		} else {
			// With wait false, done() and allDone() run on this finisher thread, and their
			// exceptions do not reach the caller.
			new Thread(() -> finish(workers), getClass().getName() + "-finisher").start();
		}
	}

	private void finish(Thread[] workers) {
		try {
			for (Thread t : workers) {
				t.join();
			}
		} catch (InterruptedException e) {
			// On interrupt, done() and allDone() are skipped.
			throw new IllegalStateException("interrupted while waiting for the workers", e);
		}
		done();
		allDone();
	}

	public abstract Runnable workingThread();

	/** Runs once before the workers start. */
	public void before() {
	}

	/** Runs once after every worker has ended. */
	public void done() {
	}

	/** Runs once after done(). */
	public void allDone() {
	}

	/** True in exactly one worker: the first one. */
	public boolean inMainThread() {
		return Thread.currentThread() == mainThread;
	}
}
