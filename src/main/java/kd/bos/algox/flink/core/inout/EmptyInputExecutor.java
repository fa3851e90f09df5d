/*
 * Input executor that yields no rows: hasNext is always false, next returns null, and open and
 * close do nothing.
 */
package kd.bos.algox.flink.core.inout;

import kd.bos.algo.input.EmptyInput;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.RowX;

public class EmptyInputExecutor extends InputExecutor<EmptyInput> {

	public EmptyInputExecutor(EmptyInput input) {
		super(input, input.getRowMeta());
	}

	@Override
	public void close() {
	}

	@Override
	public RowX next(RowX out) {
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
