/*
 * Describes a flat-map step whose layout is whatever the function's getResultRowMeta gives, not
 * the source's.
 */
package kd.bos.algox.core;

import kd.bos.algox.DataSetX;
import kd.bos.algox.FlatMapFunction;

public class FlatMapDataSetX extends AbstractDataSetX {

	private final FlatMapFunction func;

	public FlatMapDataSetX(DataSetX source, FlatMapFunction func) {
		super(source, func.getResultRowMeta());
		this.func = func;
	}

	public FlatMapFunction getFunc() {
		return func;
	}

}
