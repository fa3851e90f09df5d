package kd.bos.algo.dataset;

import java.util.Arrays;

import kd.bos.algo.Row;

/**
 * A row over an array of values.
 */
public abstract class AbstractRow implements Row {

	/**
	 * get reads this array at each call, and an index out of range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public abstract Object[] values();

	@Override
	public Object get(int index) {
		return values()[index];
	}

	@Override
	public String toString() {
		return Arrays.toString(values());
	}

}
