package kd.bos.algox.core;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;

/**
 * The source's fields of these names, in this order.
 */
public class SelectDataSetX extends AbstractDataSetX {

	public SelectDataSetX(DataSetX source, String... fields) {
		super(source, selectFields(source.getRowMeta(), fields));
	}

	/**
	 * This node's own layout: the selected fields in the order given.
	 */
	public RowMeta getRefRowMeta() {
		return rowMeta;
	}

}
