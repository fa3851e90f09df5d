package kd.bos.algox.core;

import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupCombineReduceFunction;
import kd.bos.algox.Grouper;

/**
 * The rows that the function gives for each group; a null grouper means one group of all rows.
 */
public class GroupCombineReduceDataSetX extends AbstractDataSetX {

	private final Grouper groupBy;

	private final GroupCombineReduceFunction func;

	public GroupCombineReduceDataSetX(DataSetX source, Grouper groupBy, GroupCombineReduceFunction func) {
		// The layout is the function's result row meta; the grouper is kept as given, null
		// included.
		super(source, func.getResultRowMeta());
		this.groupBy = groupBy;
		this.func = func;
	}

	public Grouper getGroupBy() {
		return groupBy;
	}

	public GroupCombineReduceFunction getFunc() {
		return func;
	}

}
