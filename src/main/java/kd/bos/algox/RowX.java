/*
 * Wraps an Object array as a row. Equality, hash and text come from the array's contents, so two
 * RowX with equal values are equal and hash alike.
 */
package kd.bos.algox;

import java.io.Serializable;
import java.util.Arrays;

import kd.bos.algo.Row;

/**
 * A row of a fixed number of values: the record that every AlgoX operator passes on.
 */
public class RowX implements Row, Serializable {

	private static final long serialVersionUID = -7514386003722745466L;

	private final Object[] values;

	public RowX(int size) {
		this.values = new Object[size];
	}

	/**
	 * Keeps the given array itself, so later writes to that array show in the row.
	 */
	public RowX(Object[] values) {
		this.values = values;
	}

	@Override
	public Object get(int index) {
		return values[index];
	}

	/**
	 * An index outside 0 to size minus 1 throws ArrayIndexOutOfBoundsException.
	 */
	public void set(int index, Object value) {
		values[index] = value;
	}

	public int size() {
		return values.length;
	}

	/**
	 * Returns the backing array, not a copy, so writes through it change the row.
	 */
	public Object[] values() {
		return values;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RowX && Arrays.equals(values, ((RowX) obj).values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}

}
