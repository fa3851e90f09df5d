/*
 * Describes a map step whose layout is the function's result row meta, or the source's unchanged
 * when that is null.
 */
package kd.bos.algox.core;

import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;

public class MapDataSetX extends AbstractDataSetX {

	private final MapFunction func;

	public MapDataSetX(DataSetX source, MapFunction func) {
		super(source, func.getResultRowMeta() != null ? func.getResultRowMeta() : source.getRowMeta());
		this.func = func;
	}

	public MapFunction getFunc() {
		return func;
	}

}
