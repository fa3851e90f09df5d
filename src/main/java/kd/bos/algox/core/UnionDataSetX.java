package kd.bos.algox.core;

import kd.bos.algox.DataSetX;

/**
 * The rows of both sources, in the first source's layout.
 */
public class UnionDataSetX extends AbstractDataSetX {

	public UnionDataSetX(DataSetX source1, DataSetX source2) {
		// source2 only joins as a further input; its layout is not compared with source1's.
		super(source1, source1.getRowMeta(), source2);
	}

}
