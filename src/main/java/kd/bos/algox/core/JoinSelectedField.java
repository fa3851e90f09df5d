package kd.bos.algox.core;

/**
 * A field of a join's result: the field at fieldIndex of the left row, or else of the right row.
 */
public class JoinSelectedField {

	public int fieldIndex;

	/**
	 * True picks the left row for fieldIndex, false the right row.
	 */
	public boolean left;

	public JoinSelectedField(int fieldIndex, boolean left) {
		this.fieldIndex = fieldIndex;
		this.left = left;
	}

}
