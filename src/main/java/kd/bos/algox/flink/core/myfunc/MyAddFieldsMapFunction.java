/*
 * Map function that copies each source row's fields into a wider output row and fills the extra
 * columns with constant values. The constructor looks up every source field by name, giving its
 * position in the source metadata and in the output metadata. It also looks up every added field's
 * output position. map then places values only by these precomputed positions, so no name lookups
 * happen per row.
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

public class MyAddFieldsMapFunction extends RichMapFunction<RowX, RowX> implements ResultTypeQueryable<RowX> {

	private static final long serialVersionUID = 1L;
	private RowXTypeInfo typeInfo;
	private int[] sourceFieldIndexs;
	private int[] fieldIndexs;
	private int[] addFieldIndexs;
	/**
	 * values[i] is written to addFieldIndexs[i], so it must line up with addFields and be at least
	 * as long.
	 */
	private Object[] values;

	public MyAddFieldsMapFunction(RowMeta rowMeta, RowMeta sourceRowMeta, Field[] addFields, Object[] values) {
		this.typeInfo = TypeUtil.toRowXType(rowMeta);
		this.values = values;

		int count = sourceRowMeta.getFieldCount();
		this.sourceFieldIndexs = new int[count];
		this.fieldIndexs = new int[count];
		this.addFieldIndexs = new int[addFields.length];

		int pos = 0;
		for (Field field : sourceRowMeta.getFields()) {
			this.sourceFieldIndexs[pos] = sourceRowMeta.getFieldIndex(field.getName());
			this.fieldIndexs[pos] = rowMeta.getFieldIndex(field.getName());
			pos++;
		}

		int addPos = 0;
		for (Field field : addFields) {
			this.addFieldIndexs[addPos] = rowMeta.getFieldIndex(field.getName());
			addPos++;
		}
	}

	@Override
	public TypeInformation<RowX> getProducedType() {
		return this.typeInfo;
	}

	@Override
	public RowX map(RowX row) throws Exception {

		int sourceLen = sourceFieldIndexs.length;
		int addLen = addFieldIndexs.length;
		// Output width is source count plus added count, and every position taken from rowMeta
		// must fall inside it. For example, 3 source fields and 2 added fields give a 5-slot row.
		RowX result = new RowX(sourceLen + addLen);

		for (int i = 0; i < sourceLen; i++) {
			result.set(fieldIndexs[i], row.get(sourceFieldIndexs[i]));
		}

		for (int i = 0; i < addLen; i++) {
			result.set(addFieldIndexs[i], values[i]);
		}

		return result;
	}

}
