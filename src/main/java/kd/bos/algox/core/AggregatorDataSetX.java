package kd.bos.algox.core;

import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Aggregator;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;

/**
 * The group fields, then one field for each aggregate, of the type that its aggregator gives; a
 * null grouper aggregates all rows into one.
 */
public class AggregatorDataSetX extends AbstractDataSetX {

	private final Grouper groupBy;

	private final List<AggField> aggFieldList;

	public AggregatorDataSetX(DataSetX source, Grouper groupBy, List<AggField> aggFieldList) {
		super(source, createRowMeta(source.getRowMeta(), groupBy, aggFieldList));
		this.groupBy = groupBy;
		this.aggFieldList = aggFieldList;
	}

	private static RowMeta createRowMeta(RowMeta source, Grouper groupBy, List<AggField> aggFields) {
		String[] groupFields = groupBy == null || groupBy.getFields() == null ? new String[0] : groupBy.getFields();
		Field[] fields = new Field[aggFields.size()];
		for (int i = 0; i < fields.length; i++) {
			AggField agg = aggFields.get(i);
			String name = agg.alias != null ? agg.alias : agg.getFuncName() + "_" + agg.field;
			DataType type = Aggregator.getResultType(agg.getFuncName(), Aggregator.getArgumentType(source, agg.field));
			fields[i] = new Field(name, type);
		}
		return append(selectFields(source, groupFields).getFields(), fields);
	}

	public Grouper getGroupBy() {
		return groupBy;
	}

	public List<AggField> getAggFieldList() {
		return aggFieldList;
	}

}
