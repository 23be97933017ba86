package xtc.server.taSvc.thread;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs jobs on a pool of worker threads (daemon threads, created as needed and reused).
 */
public class JobScheduler {

	private final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger();

		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "JobScheduler-" + count.incrementAndGet());
			// Daemon threads do not keep the JVM running.
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Runs the job on a worker thread.
	 * 
	 * @param wait whether to wait until the job is done
	 * @return if waiting: true if the job ended without a throwable; else: true if the job was
	 *         accepted (false after {@link #shutdown()})
	 */
	public boolean schedule(final Job job, boolean wait) {
		// Cleared first so that a throwable from an earlier run of the same job is not reported
		// for this one.
		job.setThrowable(null);
		Future<?> future;
		try {
			future = pool.submit(new Runnable() {
				public void run() {
					try {
						job.doWork();
					} catch (Throwable e) {
						job.setThrowable(e);
					}
				}
			});
		} catch (RejectedExecutionException e) {
			job.setThrowable(e);
			return false;
		}
		if (!wait)
			return true;
		boolean interrupted = false;
		try {
			// An interrupt does not abandon the job: the loop keeps waiting, and the interrupt
			// status is restored once the job is done.
			while (true) {
				try {
					future.get();
					break;
				} catch (InterruptedException e) {
					interrupted = true;
				} catch (ExecutionException e) {
					job.setThrowable(e.getCause());
					break;
				}
			}
		} finally {
			if (interrupted)
				Thread.currentThread().interrupt();
		}
		return job.getThrowable() == null;
	}

	/**
	 * Accepts no more jobs; running ones finish.
	 */
	public void shutdown() {
		pool.shutdown();
	}
}
