/*
 * Wraps an algox MapFunction as a Flink map over RowX, with the produced type taken from the row
 * metadata passed in. Each row is mapped inside a fresh AlgoContext, which try-with-resources
 * closes after the inner map returns or throws.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.RichMapFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;

public class MyMapFunction extends RichMapFunction<RowX,RowX> implements ResultTypeQueryable<RowX>{
	private static final long serialVersionUID = 1L;
	private MapFunction innerFunc;
	private RowXTypeInfo typeInfo;
	
	public MyMapFunction(RowMeta rowMeta, MapFunction func) {
		this.innerFunc = func;
		// The caller's rowMeta must describe the rows the inner map returns, since Flink uses this
		// type for the output.
		this.typeInfo = TypeUtil.toRowXType(rowMeta);
	}
	
	@Override
	public TypeInformation<RowX> getProducedType() {
		return typeInfo;
	}

	@Override
	public RowX map(RowX value) throws Exception {
		try(AlgoContext ctx = Algo.newContext()){
			return innerFunc.map(value);
		}
	}

}
