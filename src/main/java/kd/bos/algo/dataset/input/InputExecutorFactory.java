/*
 * Static entry point: create passes each input to one shared InputExecutorFactoryImpl, which picks
 * the executor that reads it.
 */
package kd.bos.algo.dataset.input;

import kd.bos.algo.Input;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.input.executor.InputExecutorFactoryImpl;

/**
 * Picks the executor that reads an input.
 */
public abstract class InputExecutorFactory {

	private static final InputExecutorFactory instance = new InputExecutorFactoryImpl();

	public static <I extends Input> InputExecutor<I> create(I input) {
		return instance._create(input);
	}

	public abstract <I extends Input> InputExecutor<I> _create(I input);

}
