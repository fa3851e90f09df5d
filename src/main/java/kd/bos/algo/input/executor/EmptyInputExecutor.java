/*
 * Executes an EmptyInput. open() and close() do nothing, hasNext() is always false and next()
 * returns null, so callers see zero rows.
 */
package kd.bos.algo.input.executor;

import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.input.EmptyInput;

public class EmptyInputExecutor extends InputExecutor<EmptyInput> {

	public EmptyInputExecutor(EmptyInput input) {
		super(input, input.getRowMeta());
	}

	@Override
	public void close() {
	}

	@Override
	public Row next() {
		return null;
	}

	@Override
	public void open() {
	}

	@Override
	public boolean hasNext() {
		return false;
	}

}
