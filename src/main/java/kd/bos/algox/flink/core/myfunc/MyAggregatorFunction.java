/*
 * Group-reduce function that computes SUM, COUNT, MAX and MIN aggregates for each group of RowX.
 * The constructor stores the metadata, the group-by indexes and the aggregate specs. open, run on
 * the task, picks an Aggregator per function name and compiles each aggregate expression against
 * the source metadata into a Calc. reduce copies the group-key values from a group's first row
 * into the leading output slots and folds every row's evaluated values into the slots after them.
 * It then finalizes those values and emits one row per non-empty group.
 */
package kd.bos.algox.flink.core.myfunc;

import java.util.Optional;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.sql.parser.SqlParser;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.agg.CountExpr;
import kd.bos.algo.sql.tree.agg.MaxExpr;
import kd.bos.algo.sql.tree.agg.MinExpr;
import kd.bos.algo.sql.tree.agg.SumExpr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;
import kd.bos.algo.util.Aggregator;
import kd.bos.algox.RowX;
import kd.bos.algox.core.AggField;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.RichGroupReduceFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.util.Collector;

public class MyAggregatorFunction extends RichGroupReduceFunction<RowX, RowX> implements ResultTypeQueryable<RowX> {

	private static final long serialVersionUID = 1L;
	private RowXTypeInfo typeInfo;

	private Aggregator[] aggregators;
	private int[] fieldPositions;

	private final int[] groupByIndexes;
	private AggField[] aggFields;
	private Calc[] aggCalcs;
	private RowMeta sourceMeta;
	/**
	 * Output index of the first aggregate. Group-by values fill slots 0 to
	 * groupByIndexes.length-1, so with 2 group keys the aggregates start at slot 2.
	 */
	private int aggBeginPos = -1;

	public MyAggregatorFunction(RowMeta sourceMeta, RowMeta rowMeta, int[] groupByIndexes, AggField[] aggFields) {
		this.sourceMeta = sourceMeta;
		this.groupByIndexes = groupByIndexes;
		this.aggFields = aggFields;
		typeInfo = TypeUtil.toRowXType(rowMeta);
		fieldPositions = new int[aggFields.length];
		aggBeginPos = groupByIndexes.length;
		for (int i = 0; i < aggFields.length; i++) {
			fieldPositions[i] = sourceMeta.getFieldIndex(aggFields[i].field);
		}
	}

	@Override
	public TypeInformation<RowX> getProducedType() {
		return typeInfo;
	}

	@Override
	public void open(Configuration parameters) throws Exception {
		// Built on each open; aggregators[i] and, later, aggCalcs[i] correspond to aggFields[i].
		aggregators = new Aggregator[aggFields.length];
		for (int i = 0; i < aggFields.length; i++) {
			aggregators[i] = Aggregator.getAggregator(aggFields[i].getFuncName());
		}
		// Must follow the aggregator loop, because initAggExpr sizes aggCalcs from
		// aggregators.length.
		initAggExpr();
	}

	// 编译
	private void initAggExpr() {
		// Each AggField becomes a parsed aggregate expression. All of them are resolved and
		// aliased together against the source metadata, and then each is compiled into a Calc that
		// reduce evaluates on every row.
		SqlParser parser = new SqlParser();
		Expr[] exprs = new Expr[aggFields.length];
		for (int i = 0; i < aggFields.length; i++) {
			AggField aggField = aggFields[i];
			exprs[i] = getAggExpr(aggField, parser);
		}

		ExprParser exprParser = new ExprParser(sourceMeta);
		// Element i of this result is compiled as the expression for aggFields[i].
		Alias[] aggAliasExprs = exprParser.transformAlias(exprParser.resolve(exprs));
		this.aggCalcs = new Calc[aggregators.length];

		for (int i = 0; i < aggregators.length; i++) {
			aggCalcs[i] = CalcCompiler.compile(sourceMeta, aggAliasExprs[i]);
		}
	}

	/**
	 * Wraps the parsed field expression in a SumExpr, CountExpr, MaxExpr or MinExpr, tagged with a
	 * NodeLocation naming the field. The result is wrapped in an Alias when the AggField has one.
	 * Any other function throws UnsupportedOperationException.
	 */
	private Expr getAggExpr(AggField aggField, SqlParser parser) {
		Expr expr = null;
		switch (aggField.func) {
		case AggField.SUM:
			Expr child = parser.parseExpr(aggField.field);
			Optional<NodeLocation> op = Optional.of(new NodeLocation(aggField.field));
			expr = new SumExpr(op, child);
			if (aggField.alias != null) {
				expr = new Alias(op, expr, aggField.alias);
			}
			break;
		case AggField.COUNT:
			child = parser.parseExpr(aggField.field);
			op = Optional.of(new NodeLocation(aggField.field));
			expr = new CountExpr(op, child);
			if (aggField.alias != null) {
				expr = new Alias(op, expr, aggField.alias);
			}
			break;
		case AggField.MAX:
			child = parser.parseExpr(aggField.field);
			op = Optional.of(new NodeLocation(aggField.field));
			expr = new MaxExpr(op, child);
			if (aggField.alias != null) {
				expr = new Alias(op, expr, aggField.alias);
			}
			break;
		case AggField.MIN:
			child = parser.parseExpr(aggField.field);
			op = Optional.of(new NodeLocation(aggField.field));
			expr = new MinExpr(op, child);
			if (aggField.alias != null) {
				expr = new Alias(op, expr, aggField.alias);
			}
			break;
		default:
			throw new UnsupportedOperationException("Unsupported aggField function: " + aggField.func);
		}
		return expr;
	}


	@Override
	public void reduce(Iterable<RowX> iter, Collector<RowX> collector) throws Exception {

		Object[] retValues = null;

		// implement custom reduce/aggregate functionality
		for (RowX row : iter) {
			if (retValues == null) {
				// Created on the first row only and sized to the output metadata's field count;
				// the group-key values are taken from this first row.
				retValues = new Object[typeInfo.getFieldNames().length];

				for (int i = 0; i < groupByIndexes.length; i++) {
					// add group defValues into output row
					retValues[i] = row.get(groupByIndexes[i]);
				}
			}

			// add/update aggregates
			for (int i = 0; i < aggregators.length; i++) {
				// appendValue folds the row's evaluated value into the running value, which is
				// null before the group's first row.
				Object value = aggCalcs[i].execute(row, null);
				retValues[aggBeginPos + i] = aggregators[i].appendValue(retValues[aggBeginPos + i], value);
			}
		}

		// an empty group leaves retValues null and produces no row
		if (retValues != null) {
			// finalize aggregate values
			for (int i = 0; i < aggregators.length; i++) {
				// getValue turns each running accumulator into its final result before the row is
				// emitted.
				retValues[aggBeginPos + i] = aggregators[i].getValue(retValues[aggBeginPos + i]);
			}

			// finally output row
			collector.collect(new RowX(retValues));
		}
	}

}
