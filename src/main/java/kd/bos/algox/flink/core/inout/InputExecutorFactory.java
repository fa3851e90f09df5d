/*
 * Chooses the executor class for an input by testing its runtime type in a fixed order, and throws
 * an AlgoException for any other type. Only the database and ORM executors receive the job
 * context.
 */
package kd.bos.algox.flink.core.inout;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.Input;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.input.DataChannelInput;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.EmptyInput;
import kd.bos.algo.input.IterableInput;
import kd.bos.algo.input.IteratorInput;
import kd.bos.algo.input.OqlInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.core.JobContext;

public class InputExecutorFactory {

	/**
	 * The casts are unchecked because each executor is built for one concrete input class while
	 * the method is generic in I.
	 */
	@SuppressWarnings("unchecked")
	public static <I extends Input> InputExecutor<I> create(I input, JobContext jobContext) {
		// The first matching instanceof wins, so if one listed input type extends another, the
		// earlier branch decides; more specific types must come before the types they extend.
		if (input instanceof DbInput) {
			return (InputExecutor<I>) new DbInputExecutor((DbInput) input, jobContext);
		} else if (input instanceof OrmInput) {
			return (InputExecutor<I>) new OrmInputExecutor((OrmInput) input, jobContext);
		} else if (input instanceof OqlInput) {
			return (InputExecutor<I>) new OqlInputExecutor((OqlInput) input);
		} else if (input instanceof DataChannelInput) {
			return (InputExecutor<I>) new DataChannelInputExecutor((DataChannelInput) input);
		} else if (input instanceof CollectionInput) {
			return (InputExecutor<I>) new CollectionInputExecutor((CollectionInput) input);
		} else if (input instanceof IteratorInput) {
			return (InputExecutor<I>) new IteratorInputExecutor((IteratorInput) input);
		} else if (input instanceof IterableInput) {
			return (InputExecutor<I>) new IterableInputExecutor((IterableInput) input);
		} else if (input instanceof CustomizedInput) {
			return (InputExecutor<I>) new CustomizedInputExecutor((CustomizedInput) input);
		} else if (input instanceof EmptyInput) {
			return (InputExecutor<I>) new EmptyInputExecutor((EmptyInput) input);
		}

		// A null input matches no branch and fails here with a NullPointerException from getClass.
		throw new AlgoException("Not support input " + input.getClass());
	}

}
