package kd.bos.algox.core;

import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.Grouper;

/**
 * The rows that the function gives for each group; a null grouper means one group of all rows.
 */
public class GroupReduceDataSetX extends AbstractDataSetX {

	private final Grouper groupBy;

	private final GroupReduceFunction func;

	public GroupReduceDataSetX(DataSetX source, Grouper groupBy, GroupReduceFunction func) {
		// The layout is the function's result row meta; the grouper is kept as given, null
		// included.
		super(source, func.getResultRowMeta());
		this.groupBy = groupBy;
		this.func = func;
	}

	public Grouper getGroupBy() {
		return groupBy;
	}

	public GroupReduceFunction getFunc() {
		return func;
	}

}
