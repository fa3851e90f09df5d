/*
 * Describes hash partitioning on named fields, resolved to indexes in the unchanged source layout
 * at construction.
 */
package kd.bos.algox.core;

import kd.bos.algox.DataSetX;

public class PartitionByHashDataSetX extends AbstractDataSetX {

	private final int[] fieldIndexs;

	public PartitionByHashDataSetX(DataSetX source, String... fields) {
		super(source, source.getRowMeta());
		this.fieldIndexs = indexesOf(rowMeta, fields);
	}

	public int[] getFieldIndexs() {
		return fieldIndexs;
	}

}
