/*
 * Lets one algox GroupCombineReduceFunction serve as both a Flink group-reduce and its
 * group-combine step, because the class extends the reduce base and also implements
 * GroupCombineFunction. Both entry points open an AlgoContext, wrap the group's rows in a
 * MyAutoCloseIterable and forward to the matching inner method. The row metadata and the inner
 * function's needConvertRow flag are captured at construction and decide which collector the
 * reduce step uses.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.RowMeta;
import kd.bos.algox.GroupCombineReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.GroupCombineFunction;
import org.apache.flink.api.common.functions.RichGroupReduceFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.util.Collector;

public class MyGroupCombineReduceFunction 
extends RichGroupReduceFunction<RowX,RowX> implements GroupCombineFunction<RowX,RowX>,ResultTypeQueryable<RowX> {
	private static final long serialVersionUID = 1L;
	private GroupCombineReduceFunction innerFunc;
	private RowXTypeInfo typeInfo;
	private RowMeta rowMeta;
	/**
	 * Read once from the inner function in the constructor, so later changes to that flag are not
	 * seen.
	 */
	private boolean needConvert;

	public MyGroupCombineReduceFunction(RowMeta rowMeta, GroupCombineReduceFunction func) {
		this.rowMeta = rowMeta;
		this.innerFunc = func;
		this.typeInfo = TypeUtil.toRowXType(rowMeta);
		this.needConvert = func.needConvertRow();
	}
	
	@Override
	public TypeInformation<RowX> getProducedType() {
		return typeInfo;
	}

	@Override
	public void reduce(Iterable<RowX> values, Collector<RowX> out) throws Exception {
		try(AlgoContext ctx = Algo.newContext()){
			try (MyAutoCloseIterable myIterable = MyAutoCloseIterable.wrapper(values)) {
				// Only the reduce output can go through MyCollectorXWithConvert, built on rowMeta;
				// with the flag off, rows pass through the plain MyCollectorX.
				innerFunc.reduce(myIterable, needConvert ? new MyCollectorXWithConvert(rowMeta,out) : new MyCollectorX(out));
			}
		}
	}
	
	@Override
	public void combine(Iterable<RowX> values, Collector<RowX> out) throws Exception {
		try(AlgoContext ctx = Algo.newContext()){
			try (MyAutoCloseIterable myIterable = MyAutoCloseIterable.wrapper(values)) {
				// Combine uses the plain MyCollectorX whatever needConvert says, so partial
				// results never pass through the converting collector.
				innerFunc.combine(myIterable, new MyCollectorX(out));
			}
		}
	}




}
