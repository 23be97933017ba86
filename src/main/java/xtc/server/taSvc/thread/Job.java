package xtc.server.taSvc.thread;

/**
 * A piece of work that the {@link JobScheduler} runs on one of its threads. What doWork throws is
 * kept as the job's throwable.
 */
public abstract class Job {

	/**
	 * Volatile because a worker thread writes it and the scheduling thread reads it afterwards.
	 */
	private volatile Throwable throwable;

	public abstract void doWork() throws Throwable;

	/**
	 * @return what the last run threw (or stored with {@link #setThrowable(Throwable)}), null if
	 *         nothing
	 */
	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}
}
