package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets opened on this thread while the context is open; close closes them and ends the
 * context.
 */
public class AlgoContext implements AutoCloseable {

	private static final ThreadLocal<AlgoContext> current = new ThreadLocal<>();

	private final AlgoContext parent;

	private final List<DataSet> dataSets = new ArrayList<>();

	AlgoContext() {
		// Contexts nest per thread: the new one becomes current and remembers the one it replaced.
		parent = current.get();
		current.set(this);
	}

	static void register(DataSet dataSet) {
		AlgoContext ctx = current.get();
		// With no open context the data set is not tracked, and the caller has to close it.
		if (ctx != null) {
			ctx.dataSets.add(dataSet);
		}
	}

	@Override
	public void close() {
		// The outer context is current again, so contexts should close in the reverse order they
		// were made.
		current.set(parent);
		for (DataSet dataSet : dataSets) {
			dataSet.close();
		}
		dataSets.clear();
	}

}
