package kd.bos.algox.core;

import kd.bos.algox.DataSetX;

/**
 * All rows in one order: by the first field, then the next; desces[i] orders field i descending.
 */
public class SortGlobalDataSetX extends AbstractDataSetX {

	private final String[] fields;

	private final boolean[] desces;

	public SortGlobalDataSetX(DataSetX source, String[] fields, boolean[] desces) {
		super(source, source.getRowMeta());
		// Resolves each name against the layout up front; the indexes are dropped and the names
		// themselves kept.
		indexesOf(rowMeta, fields);
		this.fields = fields;
		this.desces = desces;
	}

	public String[] getFields() {
		return fields;
	}

	public boolean[] getDesces() {
		return desces;
	}

}
