package kd.bos.algo;

/**
 * A row whose values are read by field position.
 */
public interface Row {

	/**
	 * index is the field's position in the RowMeta, counted from 0.
	 */
	Object get(int index);

}
