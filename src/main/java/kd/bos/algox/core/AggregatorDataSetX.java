/*
 * Describes an aggregation step and works out its result layout once, in the constructor. Each
 * aggregate's type comes from Aggregator.getResultType applied to its argument's type, where the
 * argument is a source field if the name matches one, and otherwise is parsed and typed as an
 * expression by typeOf.
 */
package kd.bos.algox.core;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.parser.SqlParser;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.FieldRef;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.algo.sql.tree.Operation;
import kd.bos.algo.util.Aggregator;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;

/**
 * The group fields, then one field for each aggregate, of the type that its aggregator gives; a
 * null grouper aggregates all rows into one.
 */
public class AggregatorDataSetX extends AbstractDataSetX {

	private static final List<DataType> NUMBER_TYPES = Arrays.asList(DataType.INTEGER, DataType.LONG, DataType.BIGDECIMAL, DataType.DOUBLE);

	private final Grouper groupBy;

	private final List<AggField> aggFieldList;

	public AggregatorDataSetX(DataSetX source, Grouper groupBy, List<AggField> aggFieldList) {
		super(source, createRowMeta(source.getRowMeta(), groupBy, aggFieldList));
		this.groupBy = groupBy;
		this.aggFieldList = aggFieldList;
	}

	private static RowMeta createRowMeta(RowMeta source, Grouper groupBy, List<AggField> aggFields) {
		// A null grouper or a null field list gives no key columns, so the layout is the aggregate
		// fields alone.
		String[] groupFields = groupBy == null || groupBy.getFields() == null ? new String[0] : groupBy.getFields();
		Field[] fields = new Field[aggFields.size()];
		for (int i = 0; i < fields.length; i++) {
			AggField agg = aggFields.get(i);
			// Without an alias the name is function_argument, e.g. SUM over amount gives
			// sum_amount.
			String name = agg.alias != null ? agg.alias : agg.getFuncName() + "_" + agg.field;
			DataType type = Aggregator.getResultType(agg.getFuncName(), argumentType(source, agg.field));
			fields[i] = new Field(name, type);
		}
		return append(selectFields(source, groupFields).getFields(), fields);
	}

	private static DataType argumentType(RowMeta source, String field) {
		int index = source.getFieldIndex(field);
		// A negative index means no field has that name, e.g. "price*qty", which is then parsed as
		// an expression.
		return index >= 0 ? source.getFieldDataType(index) : typeOf(new SqlParser().parseExpr(field), source);
	}

	/**
	 * The type of an expression's values by the expression engine's rules: arithmetic gives the
	 * wider number type of its operands, in the order of NUMBER_TYPES; any other operator a boolean.
	 */
	private static DataType typeOf(Expr expr, RowMeta source) {
		if (expr instanceof FieldRef) {
			return source.getFieldDataType(indexOf(source, ((FieldRef) expr).getName()));
		} else if (expr instanceof Literal) {
			Object value = ((Literal) expr).getValue();
			// The first DataType whose Java class is exactly the value's class; a null value or no
			// match gives INTEGER.
			return Arrays.stream(DataType.values()).filter(t -> value != null && t.getJavaClass() == value.getClass())
					.findFirst().orElse(DataType.INTEGER);
		}
		String operator = ((Operation) expr).getOperator();
		if (!Arrays.asList("+", "-", "*", "/", "neg").contains(operator)) {
			return DataType.BOOLEAN;
		}
		// Rank starts at INTEGER's 0; e.g. LONG plus BIGDECIMAL gives max(1, 2) = 2, BIGDECIMAL. A
		// child type outside NUMBER_TYPES has index -1 and never raises the rank.
		int rank = 0;
		for (Expr child : expr.getChildren()) {
			rank = Math.max(rank, NUMBER_TYPES.indexOf(typeOf(child, source)));
		}
		return NUMBER_TYPES.get(rank);
	}

	public Grouper getGroupBy() {
		return groupBy;
	}

	public List<AggField> getAggFieldList() {
		return aggFieldList;
	}

}
