/*
 * Projects each row onto the fields of a target row metadata, matched by name. The constructor
 * looks up, once, the position in the source metadata of every target field; map then copies the
 * values at those positions, in target order, into a new row.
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

public class MyRemoveFieldsMapFunction extends RichMapFunction<RowX,RowX> implements ResultTypeQueryable<RowX> {
	private static final long serialVersionUID = 1L;
	private RowXTypeInfo typeInfo;
	private int[] fieldIndexes;
	
	public MyRemoveFieldsMapFunction(RowMeta rowMeta, RowMeta sourceRowMeta) {
		this.typeInfo = TypeUtil.toRowXType(rowMeta);
		Field[] fields = rowMeta.getFields();
		fieldIndexes = new int[fields.length];
		for (int i=0;i<fields.length;i++) {
			// For example, a target of (b, d) over a source of (a, b, c, d) gives indexes {1, 3}.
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
		for (int i=0;i<vals.length;i++) {
			// The input row is left unchanged. The new row holds only the kept columns, in the
			// order of rowMeta.
			vals[i] = value.get(this.fieldIndexes[i]);
		}
		return new RowX(vals);
	}

}
