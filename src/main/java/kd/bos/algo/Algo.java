package kd.bos.algo;

import kd.bos.algo.dataset.input.InputExecutorFactory;

/**
 * The entry to the algo engine: data sets made from inputs.
 */
public class Algo {

	private final String algoKey;

	private Algo(String algoKey) {
		this.algoKey = algoKey;
	}

	public static Algo create(String algoKey) {
		return new Algo(algoKey);
	}

	public static AlgoContext newContext() {
		return new AlgoContext();
	}

	public String getAlgoKey() {
		return algoKey;
	}

	/**
	 * The rows of the input, read by the executor that the factory picks for it; the executor is
	 * opened before the first row and closed with the data set.
	 */
	public DataSet createDataSet(Input input) {
		// The data set is registered with the thread's open AlgoContext, if any, so closing that
		// context closes it.
		DataSet dataSet = new ExecutorDataSet(InputExecutorFactory.create(input));
		AlgoContext.register(dataSet);
		return dataSet;
	}

	private static class ExecutorDataSet implements DataSet {

		private final InputExecutor<?> executor;

		private boolean opened;

		private boolean closed;

		ExecutorDataSet(InputExecutor<?> executor) {
			this.executor = executor;
		}

		@Override
		public RowMeta getRowMeta() {
			return executor.rowMeta;
		}

		@Override
		public boolean hasNext() {
			// The executor is opened on the first hasNext or next, so a data set that is never
			// read never opens it.
			if (!opened) {
				opened = true;
				executor.open();
			}
			// After close this is always false.
			return !closed && executor.hasNext();
		}

		@Override
		public Row next() {
			if (!hasNext()) {
				throw new java.util.NoSuchElementException();
			}
			return executor.next();
		}

		@Override
		public void close() {
			// Closing twice closes the executor only once.
			if (!closed) {
				closed = true;
				executor.close();
			}
		}

	}

}
