/*
 * Builds rows over an array of values and can first convert each value to its field's type.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowFactory {

	private RowFactory() {
	}

	public static Row createRow(RowMeta rowMeta, Object[] values) {
		return createRow(rowMeta, values, false);
	}

	/**
	 * With convert, each value is first converted to its field's type.
	 */
	public static Row createRow(RowMeta rowMeta, Object[] values, boolean convert) {
		if (convert) {
			// Converting fills a new array and leaves the caller's array as it is. Without
			// convert, the row uses the caller's array itself.
			Object[] converted = new Object[values.length];
			for (int i = 0; i < values.length; i++) {
				converted[i] = DataType.convertValue(rowMeta.getFieldDataType(i), values[i]);
			}
			values = converted;
		}
		Object[] rowValues = values;
		return new AbstractRow() {
			@Override
			public Object[] values() {
				return rowValues;
			}
		};
	}

}
