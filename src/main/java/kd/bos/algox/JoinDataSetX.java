/*
 * Holds a join node's settings for the job: the join type, the on pairs, and either a JoinFunction
 * or a list of selected fields. No constructor sets both. The layout is fixed at construction,
 * from the function's getResultRowMeta or from selectRowMeta over the two sources' layouts.
 */
package kd.bos.algox;

import java.util.Collections;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.core.AbstractDataSetX;
import kd.bos.algox.core.JoinSelectedField;

/**
 * An equi-join of two sources; each on pair names a field of the left source and one of the
 * right. The result is the function's rows, or the selected fields, or else all left fields then
 * all right ones.
 */
public class JoinDataSetX extends AbstractDataSetX {

	private final JoinType joinType;

	private final List<Tuple2<String, String>> onList;

	/**
	 * Null unless the JoinFunction constructor was used.
	 */
	private JoinFunction func;

	/**
	 * Empty by default, so the JoinFunction constructor leaves it empty and the four-argument
	 * constructor passes an empty list, which keeps all fields.
	 */
	private List<JoinSelectedField> selectFields = Collections.emptyList();

	public JoinDataSetX(DataSetX left, DataSetX right, JoinType joinType, List<Tuple2<String, String>> onList) {
		this(left, right, joinType, onList, Collections.emptyList());
	}

	public JoinDataSetX(DataSetX left, DataSetX right, JoinType joinType, List<Tuple2<String, String>> onList,
			List<JoinSelectedField> selectFields) {
		super(left, selectRowMeta(left.getRowMeta(), right.getRowMeta(), selectFields), right);
		this.joinType = joinType;
		this.onList = onList;
		this.selectFields = selectFields;
	}

	public JoinDataSetX(DataSetX left, DataSetX right, JoinType joinType, List<Tuple2<String, String>> onList,
			JoinFunction func) {
		super(left, func.getResultRowMeta(), right);
		this.joinType = joinType;
		this.onList = onList;
		this.func = func;
	}

	/**
	 * Example: left fields (a, b) and right (c). An empty selection gives (a, b, c); selecting
	 * right 0 then left 1 gives (c, b). A fieldIndex past the chosen side's fields throws an
	 * ArrayIndexOutOfBoundsException.
	 */
	private static RowMeta selectRowMeta(RowMeta left, RowMeta right, List<JoinSelectedField> selectFields) {
		if (selectFields.isEmpty()) {
			return append(left.getFields(), right.getFields());
		}
		Field[] fields = new Field[selectFields.size()];
		for (int i = 0; i < fields.length; i++) {
			JoinSelectedField sf = selectFields.get(i);
			fields[i] = (sf.left ? left : right).getFields()[sf.fieldIndex];
		}
		return new RowMeta(fields);
	}

	public JoinType getJoinType() {
		return joinType;
	}

	public List<Tuple2<String, String>> getOnList() {
		return onList;
	}

	public JoinFunction getFunc() {
		return func;
	}

	public List<JoinSelectedField> getSelectFields() {
		return selectFields;
	}

}
