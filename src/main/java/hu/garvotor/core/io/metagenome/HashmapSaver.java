package hu.garvotor.core.io.metagenome;

import hu.garvotor.core.align.twobit.KmerEncoder;
import hu.garvotor.core.io.SimpleFileWriter;
import hu.garvotor.core.processmanager.ParallelTaskBasic;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Writes "mer<TAB>taxon ID" lines from queued SaveData batches to each batch's own writer on 12
 * worker threads. Writers are closed once end is set, the queue has drained and every worker has ended.
 */
public class HashmapSaver extends ParallelTaskBasic
{

	Queue<SaveData> toSave;
	KmerEncoder enc;
	volatile boolean end = false;

	HashMap<String, SimpleFileWriter> writers;

	public HashmapSaver(HashMap<String, SimpleFileWriter> writers)
	{
		super(12, false);
		this.writers = writers;
	}

	public void add(SaveData d)
	{
		// Under the same lock the workers take items with.
		synchronized (lock)
		{
			toSave.add(d);
		}
	}

	@Override

	public void before()
	{
		// The queue is created in before(), so add() must not be called before that runs.
		toSave = new LinkedList<>();
		enc = new KmerEncoder();
	}

	@Override

	public void allDone()
	{
		System.out.println("before close");
		for (SimpleFileWriter w : writers.values())
		{
			w.close();
		}
		System.out.println("after close");
	}

	@Override

	public Runnable workingThread()
	{

		return new Runnable()
		{

			@Override
			public void run()
			{
				while (true)
				{
					if (end && toSave.isEmpty())
					{
						// allDone() closes the writers once no worker is still writing.
						return;
					}
					SaveData data = null;
					synchronized (lock)
					{
						if (!toSave.isEmpty())
						{
							data = toSave.remove();
						}
					}
					if (data == null)
					{
						try
						{
							// An empty queue is polled every 100 ms rather than awaited.
							Thread.sleep(100);
						}
						catch (InterruptedException ex)
						{
							ex.printStackTrace();
						}
						continue;
					}
					for (Object[] current : data.save)
					{
						String k = (String) current[0];
						int s = (int) current[1];
						data.w.writeLn(k + "\t" + s);
					}

					data = null;

				}
			}
		};
	}
}
