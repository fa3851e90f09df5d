/*
 * Selects and reorders columns by name: each output field of rowMeta is found in sourceRowMeta at
 * construction. For each input row, map then builds a new RowX from the values at those
 * precomputed positions.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.RichMapFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;

public class MySelectMapFunction extends RichMapFunction<RowX,RowX> implements ResultTypeQueryable<RowX> {
	private static final long serialVersionUID = 1L;
	private RowXTypeInfo typeInfo;
	private int[] fieldIndexes;
	
	public MySelectMapFunction(RowMeta rowMeta,RowMeta sourceRowMeta) {
		this.typeInfo = TypeUtil.toRowXType(rowMeta);

		Field[] fields = rowMeta.getFields();
		this.fieldIndexes = new int[fields.length];
		for(int i=0;i<fields.length;i++) {
			// Resolving names once here keeps map to plain index reads. For example, selecting (c,
			// a) from (a, b, c) stores {2, 0}.
			fieldIndexes[i] = sourceRowMeta.getFieldIndex(fields[i].getName());
		}
	}
	
	@Override
	public TypeInformation<RowX> getProducedType() {
		return this.typeInfo;
	}

	@Override
	public RowX map(RowX value) throws Exception {
		Object[] vals = new Object[this.fieldIndexes.length];
		for(int i=0;i<vals.length;i++) {
			// Output column i always comes from source column fieldIndexes[i], so a field named
			// twice in rowMeta copies the same value twice.
			vals[i] = value.get(this.fieldIndexes[i]);
		}
		return new RowX(vals);
	}

}
