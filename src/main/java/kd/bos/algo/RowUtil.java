package kd.bos.algo;

import kd.bos.algox.RowX;

public class RowUtil {

	private RowUtil() {
	}

	/**
	 * The row with each value converted to its field's type in the RowMeta.
	 */
	public static RowX convert(RowMeta rowMeta, RowX row) {
		// Sized by the meta, so any values beyond its field count are not copied.
		RowX result = new RowX(rowMeta.getFieldCount());
		for (int i = 0; i < result.size(); i++) {
			result.set(i, DataType.convertValue(rowMeta.getFieldDataType(i), row.get(i)));
		}
		return result;
	}

}
