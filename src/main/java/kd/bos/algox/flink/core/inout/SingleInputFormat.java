/*
 * Flink input format that reads one Input as a single non-parallel source. It creates exactly one
 * split, so one task does all the reading. open builds an executor for the input through
 * InputExecutorFactory with the job context. nextRecord, reachedEnd and close all forward to that
 * executor, so open must run before them.
 */
package kd.bos.algox.flink.core.inout;

import java.io.IOException;

import kd.bos.algo.Input;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.RowX;
import kd.bos.algox.core.JobContext;

import org.apache.flink.api.common.io.DefaultInputSplitAssigner;
import org.apache.flink.api.common.io.NonParallelInput;
import org.apache.flink.api.common.io.RichInputFormat;
import org.apache.flink.api.common.io.statistics.BaseStatistics;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.io.GenericInputSplit;
import org.apache.flink.core.io.InputSplit;
import org.apache.flink.core.io.InputSplitAssigner;

public class SingleInputFormat extends RichInputFormat<RowX, InputSplit> implements NonParallelInput {

	private static final long serialVersionUID = 7596709072858743484L;

	private Input input;

	private JobContext jobContext;

	/**
	 * Transient, so it is not serialized with the format; open creates it on the task that reads.
	 */
	private transient InputExecutor<?> executor;

	public SingleInputFormat(Input input, JobContext jobContext) {
		this.input = input;
		this.jobContext = jobContext;
	}

	@Override
	public void configure(Configuration configuration) {
		// do nothing
	}

	@Override
	public void open(InputSplit inputSplit) throws IOException {
		executor = InputExecutorFactory.create(input, jobContext);
		executor.open();
	}

	@Override
	public InputSplit[] createInputSplits(int minNumSplits) throws IOException {
		// Always one GenericInputSplit (number 0 of 1 total), whatever minNumSplits asks for.
		return new GenericInputSplit[] { new GenericInputSplit(0, 1) };
	}

	@Override
	public InputSplitAssigner getInputSplitAssigner(InputSplit[] inputSplits) {
		return new DefaultInputSplitAssigner(inputSplits);
	}

	@Override
	public BaseStatistics getStatistics(BaseStatistics statistics) throws IOException {
		// Statistics pass through unchanged, so this format adds nothing to them.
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
		// Flink checks this before each nextRecord call; the end comes when the executor's hasNext
		// turns false.
		return !executor.hasNext();
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "(" + input.getClass().getSimpleName() + ")";
	}
}
