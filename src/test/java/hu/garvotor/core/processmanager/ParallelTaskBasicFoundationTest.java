/*
 * Each test builds an anonymous ParallelTaskBasic whose construction runs the workers, then checks
 * the shared results right after the constructor returns. With the one-argument constructor, the
 * checks rely on all workers having finished. With false as the second argument, the constructor
 * returns while the workers still run.
 */
package hu.garvotor.core.processmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** ParallelTaskBasic hands each item to one worker, has one main worker, and ends with done then allDone once. */
class ParallelTaskBasicFoundationTest {
	@Test
	void everyItemOnceAndAllDoneOnce() {
		ArrayList<Integer> taken = new ArrayList<>();
		AtomicInteger mains = new AtomicInteger();
		ArrayList<String> ends = new ArrayList<>();
		new ParallelTaskBasic(4) {
			// The next item to hand out, shared by all four workers and guarded by lock.
			int next;

			public Runnable workingThread() {
				return () -> {
					if (inMainThread()) {
						mains.incrementAndGet();
					}
					while (true) {
						// Reading and incrementing next and adding to the ArrayList must happen
						// under one lock. Without it, two workers could take the same number or
						// corrupt the list.
						synchronized (lock) {
							if (next == 1000) {
								return;
							}
							taken.add(next++);
						}
					}
				};
			}

			public void done() {
				ends.add("done");
			}

			public void allDone() {
				ends.add("allDone");
			}
		};
		// Workers add items in any order, so sorting lets the loop check that each of 0 to 999
		// appears once.
		Collections.sort(taken);
		for (int i = 0; i < 1000; i++) {
			assertEquals(i, taken.get(i));
		}
		assertEquals(1000, taken.size());
		assertEquals(1, mains.get());
		assertEquals(java.util.List.of("done", "allDone"), ends);
	}

	@Test
	void withoutWaitReturnsBeforeWorkersEnd() throws InterruptedException {
		CountDownLatch go = new CountDownLatch(1);
		CountDownLatch finished = new CountDownLatch(1);
		new ParallelTaskBasic(2, false) {
			public Runnable workingThread() {
				return () -> {
					try {
						// Each worker blocks until the test releases go.
						go.await();
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				};
			}

			public void allDone() {
				finished.countDown();
			}
		};
		// The constructor has returned while both workers still wait. Had it waited for them, the
		// test would never reach this line.
		assertEquals(1, finished.getCount());
		go.countDown();
		// Once released, the workers end and allDone runs.
		assertTrue(finished.await(10, TimeUnit.SECONDS));
	}
}
