package kd.bos.algox.core;

import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;

/**
 * The source's fields, then the added fields, each with its constant value.
 */
public class AddFieldsDataSetX extends AbstractDataSetX {

	private final Field[] addFields;

	private final Object[] values;

	public AddFieldsDataSetX(DataSetX source, Field[] addFields, Object[] values) {
		// The added fields go after the source's fields, so their indexes start at the source's
		// field count.
		super(source, append(source.getRowMeta().getFields(), addFields));
		this.addFields = addFields;
		this.values = values;
	}

	public Field[] getAddFields() {
		return addFields;
	}

	public Object[] getValues() {
		return values;
	}

}
