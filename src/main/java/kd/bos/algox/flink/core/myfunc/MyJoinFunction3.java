/*
 * Concatenates the two joined rows into one row of fieldCount values. Left fields come first, and
 * right fields are aligned to the end.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.RichJoinFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;

public class MyJoinFunction3 extends RichJoinFunction<RowX,RowX,RowX> implements ResultTypeQueryable<RowX>{
	private static final long serialVersionUID = 1L;
	private RowXTypeInfo typeInfo;
	private int fieldCount;
	
	public MyJoinFunction3(RowMeta rowMeta) {
		this.typeInfo = TypeUtil.toRowXType(rowMeta);
		this.fieldCount = rowMeta.getFieldCount();
	}
	
	@Override
	public TypeInformation<RowX> getProducedType() {
		return typeInfo;
	}

	@Override
	public RowX join(RowX row1, RowX row2) throws Exception {
		Object[] vals = new Object[fieldCount];
		if (row1!=null) {
			// Left values fill the front. Any slots between the two sides stay null.
			System.arraycopy(row1.values(), 0, vals, 0, row1.size());
		}
		if (row2!=null) {
			// Right values fill the tail: with fieldCount 5 and a row2 of 2 values, they go to
			// positions 3 and 4. A null side leaves its slots null, so outer joins keep the other
			// side's positions.
			System.arraycopy(row2.values(), 0, vals, fieldCount-row2.size(), row2.size());
		}
		return new RowX(vals);
	}
	
}
