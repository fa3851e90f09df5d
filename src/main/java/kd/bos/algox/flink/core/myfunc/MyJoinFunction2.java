/*
 * Builds each joined row by picking fields from either side, as directed by two parallel arrays.
 * For output column i, lefts[i] chooses row1 or row2, and indexes[i] is the field position in that
 * row.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.RichJoinFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;

public class MyJoinFunction2 extends RichJoinFunction<RowX,RowX,RowX> implements ResultTypeQueryable<RowX>{
	private static final long serialVersionUID = 1L;
	private RowXTypeInfo typeInfo;
	private int[] indexes;
	/**
	 * Must be at least as long as indexes. For example, indexes {0,2} with lefts {true,false}
	 * gives the row [row1[0], row2[2]].
	 */
	private boolean[] lefts;
	
	public MyJoinFunction2(RowMeta rowMeta,int[] indexes,boolean[] lefts) {
		this.indexes = indexes;
		this.lefts = lefts;
		this.typeInfo = TypeUtil.toRowXType(rowMeta);
	}
	
	@Override
	public TypeInformation<RowX> getProducedType() {
		return typeInfo;
	}

	@Override
	public RowX join(RowX row1, RowX row2) throws Exception {
		Object[] vals = new Object[indexes.length];
		for(int i=0;i<indexes.length;i++) {
			Object val;
			if (lefts[i]) {
				val = getValue(row1,indexes[i]);
			} else {
				val = getValue(row2,indexes[i]);
			}
			vals[i] = val;
		}
		return new RowX(vals);
	}
	
	private Object getValue(RowX row,int index) {
		// A null side, as a Flink outer join can pass, yields null for each column taken from it
		// instead of failing.
		return row==null ? null : row.get(index);
	}

}
