/*
 * Stand-in for the platform's read/write splitting context: the mode that says whether this
 * thread's reads may go to a read-only copy of the database. The stand-in DB has one database, so
 * the mode is carried but does not change where reads go.
 */
package kd.bos.db.splittingread;

public class ThreadReadWriteContext implements AutoCloseable {

	public enum Mode {
		READ_WRITE, READ_ONLY
	}

	private static final ThreadLocal<ThreadReadWriteContext> current = new ThreadLocal<>();

	private final Mode mode;

	private final ThreadReadWriteContext previous;

	private ThreadReadWriteContext(Mode mode, ThreadReadWriteContext previous) {
		this.mode = mode;
		this.previous = previous;
	}

	/**
	 * The context of this thread, or null when none is set.
	 */
	public static ThreadReadWriteContext get() {
		return current.get();
	}

	/**
	 * Sets the mode on this thread until the context closes, which restores the context before it.
	 */
	public static ThreadReadWriteContext create(Mode mode) {
		ThreadReadWriteContext context = new ThreadReadWriteContext(mode, current.get());
		current.set(context);
		return context;
	}

	public Mode getMode() {
		return mode;
	}

	@Override
	public void close() {
		current.set(previous);
	}

}
