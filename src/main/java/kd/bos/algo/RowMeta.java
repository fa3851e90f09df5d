package kd.bos.algo;

import java.io.Serializable;

/**
 * The layout of a row: its fields, in order.
 */
public class RowMeta implements Serializable {

	private static final long serialVersionUID = 2262209424725958127L;

	private final Field[] fields;

	public RowMeta(Field... fields) {
		// The array is kept as passed and getFields returns it, so changes to it show in this
		// meta.
		this.fields = fields;
	}

	public Field[] getFields() {
		return fields;
	}

	public int getFieldCount() {
		return fields.length;
	}

	public DataType getFieldDataType(int index) {
		return fields[index].getDataType();
	}

	/**
	 * The position of the field with this name, ignoring case, or -1 when there is none.
	 */
	public int getFieldIndex(String name) {
		for (int i = 0; i < fields.length; i++) {
			// When two names differ only in case, the first one wins.
			if (fields[i].getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	public DataType[] getDataTypes() {
		// A new array on each call.
		DataType[] types = new DataType[fields.length];
		for (int i = 0; i < fields.length; i++) {
			types[i] = fields[i].getDataType();
		}
		return types;
	}

}
