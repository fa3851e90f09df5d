package kd.bos.algox.core;

import java.util.stream.IntStream;

import kd.bos.algox.DataSetX;

/**
 * One row for each distinct key of these fields; no fields means the whole row is the key.
 */
public class DistinctDataSetX extends AbstractDataSetX {

	private final int[] fieldIndexs;

	public DistinctDataSetX(DataSetX source, String... fields) {
		super(source, source.getRowMeta());
		// Without names every column is part of the key, e.g. three fields give indexes {0, 1, 2}.
		this.fieldIndexs = fields.length == 0 ? IntStream.range(0, rowMeta.getFieldCount()).toArray()
				: indexesOf(rowMeta, fields);
	}

	public int[] getFieldIndexs() {
		return fieldIndexs;
	}

}
