/*
 * Flink input format that reads several inputs of different kinds in parallel, one input per
 * split. createInputSplits makes exactly one split per input, numbered by its array index; open
 * uses the split number to pick that input, builds its executor through the factory and opens it;
 * reachedEnd, nextRecord and close then delegate to that executor. Splits are handed out by
 * Flink's default assigner.
 */
package kd.bos.algox.flink.core.inout;

import java.io.IOException;

import kd.bos.algo.Input;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.RowX;
import kd.bos.algox.core.JobContext;

import org.apache.flink.api.common.io.DefaultInputSplitAssigner;
import org.apache.flink.api.common.io.RichInputFormat;
import org.apache.flink.api.common.io.statistics.BaseStatistics;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.io.GenericInputSplit;
import org.apache.flink.core.io.InputSplit;
import org.apache.flink.core.io.InputSplitAssigner;

public class MultiInputFormat extends RichInputFormat<RowX, InputSplit> {

	private static final long serialVersionUID = 7596709072858743484L;
	private Input[] inputs;
	private JobContext jobContext;
	/**
	 * Transient and replaced in each open, so one instance reads one input at a time.
	 */
	private transient InputExecutor<?> executor;

	public MultiInputFormat(Input[] inputs, JobContext jobContext) {
		this.inputs = inputs;
		this.jobContext = jobContext;
	}

	@Override
	public void configure(Configuration configuration) {
	}

	@Override
	public void open(InputSplit inputSplit) throws IOException {
		executor = InputExecutorFactory.create(inputs[inputSplit.getSplitNumber()], jobContext);
		executor.open();
	}

	@Override
	public InputSplit[] createInputSplits(int minNumSplits) throws IOException {
		// minNumSplits is not used; with three inputs the splits are numbered 0, 1 and 2 out of a
		// total of 3, and split 1 reads inputs[1].
		GenericInputSplit[] ret = new GenericInputSplit[inputs.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new GenericInputSplit(i, ret.length);
		}
		return ret;
	}

	@Override
	public InputSplitAssigner getInputSplitAssigner(InputSplit[] inputSplits) {
		return new DefaultInputSplitAssigner(inputSplits);
	}

	@Override
	public BaseStatistics getStatistics(BaseStatistics statistics) throws IOException {
		// Returns the given statistics unchanged, so no size estimates are added.
		return statistics;
	}

	@Override
	public void close() throws IOException {
		executor.close();
	}

	@Override
	public RowX nextRecord(RowX out) throws IOException {
		return executor.next(out);
	}

	@Override
	public boolean reachedEnd() throws IOException {
		return !executor.hasNext();
	}

	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();

		ret.append(getClass().getSimpleName()).append('(').append(inputs[0].getClass().getSimpleName());
		for (int i = 1; i < inputs.length; i++) {
			ret.append(',').append(inputs[i].getClass().getSimpleName());
		}
		ret.append(')');

		return ret.toString();
	}
}
