/*
 * Builds small jobs on one local session and checks each operator's output against rows worked out
 * by hand. The expected results show that the shared item source holds four rows: [1, a, 1.5], [2,
 * a, 2.5], [3, b, 4] and [4, null, null], and every worked number below is traced from them. Each
 * test wires several operators to their own outputs, runs them all with a single commit, then
 * reads each output back. The static functions below are the user code the operators call.
 */
package kd.bos.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.core.AddFieldsDataSetX;
import kd.bos.algox.core.AggField;
import kd.bos.algox.core.AggregatorDataSetX;
import kd.bos.algox.core.DataSourceX;
import kd.bos.algox.core.DistinctDataSetX;
import kd.bos.algox.core.FilterDataSetX;
import kd.bos.algox.core.FlatMapDataSetX;
import kd.bos.algox.core.GroupCombineDataSetX;
import kd.bos.algox.core.GroupCombineReduceDataSetX;
import kd.bos.algox.core.GroupReduceDataSetX;
import kd.bos.algox.core.JoinSelectedField;
import kd.bos.algox.core.MapDataSetX;
import kd.bos.algox.core.PartitionByHashDataSetX;
import kd.bos.algox.core.RemoveFieldsDataSetX;
import kd.bos.algox.core.SelectDataSetX;
import kd.bos.algox.core.SortGlobalDataSetX;
import kd.bos.algox.core.TopDataSetX;
import kd.bos.algox.core.UnionDataSetX;

class LocalOperatorsTest extends JobTestSupport {

	static final RowMeta COUNTS = new RowMeta(new Field("grp", DataType.STRING), new Field("n", DataType.LONG));

	/**
	 * Counts map calls for the whole JVM. Being static, it keeps earlier counts until it is reset.
	 */
	static final AtomicInteger mapped = new AtomicInteger();

	static final MapFunction DOUBLE_ID = new MapFunction() {
		@Override
		public RowMeta getResultRowMeta() {
			// Returns no result meta, and the map assertions show that the rows still carry the
			// input's three fields.
			return null;
		}

		@Override
		public RowX map(RowX row) {
			mapped.incrementAndGet();
			// Doubles the id and keeps grp and amount, so [3, b, 4] becomes [6, b, 4]. The cast
			// assumes column 0 holds an Integer.
			return new RowX(new Object[] { (Integer) row.get(0) * 2, row.get(1), row.get(2) });
		}
	};

	static final FlatMapFunction TWICE = new FlatMapFunction() {
		@Override
		public RowMeta getResultRowMeta() {
			return new RowMeta(new Field("id", DataType.INTEGER));
		}

		@Override
		public void flatMap(RowX row, Collector collector) {
			// Emits the input row's id twice, so one input row yields two output rows.
			collector.collect(new RowX(new Object[] { row.get(0) }));
			collector.collect(new RowX(new Object[] { row.get(0) }));
		}
	};

	/** Counts the rows of a group; with conversion its int counts become the declared longs. */
	static class CountGroup implements GroupReduceFunction, GroupCombineFunction {
		private static final long serialVersionUID = 1L;
		final boolean convert;

		CountGroup(boolean convert) {
			this.convert = convert;
		}

		@Override
		public RowMeta getResultRowMeta() {
			return COUNTS;
		}

		@Override
		public boolean needConvertRow() {
			return convert;
		}

		@Override
		public void reduce(Iterable<RowX> rows, Collector collector) {
			// If the group is empty, grp stays null and n stays zero. Otherwise grp is read from
			// column 1 of the last row, and that value is the same for every row of a grp group.
			String grp = null;
			long n = 0;
			for (RowX row : rows) {
				grp = (String) row.get(1);
				n++;
			}
			// With convert set, the count goes out as an Integer even though COUNTS declares a
			// LONG, so the converted case runs the conversion path. Its expected rows match the
			// unconverted ones.
			collector.collect(new RowX(new Object[] { grp, convert ? (Object) (int) n : n }));
		}

		@Override
		public void combine(Iterable<RowX> rows, Collector collector) {
			// Combine uses the same count, so a combine-only operator emits a finished count for
			// each group it sees.
			reduce(rows, collector);
		}
	}

	/** Passes the rows of a group on at the combine step, then counts them. */
	static final GroupCombineReduceFunction COMBINE_COUNT = new GroupCombineReduceFunction() {
		@Override
		public RowMeta getResultRowMeta() {
			return COUNTS;
		}

		@Override
		public boolean needConvertRow() {
			return false;
		}

		@Override
		public void combine(Iterable<RowX> rows, Collector collector) {
			// Rows pass through unchanged, which leaves all counting to reduce, so the result
			// equals a plain group reduce.
			rows.forEach(collector::collect);
		}

		@Override
		public void reduce(Iterable<RowX> rows, Collector collector) {
			new CountGroup(false).reduce(rows, collector);
		}
	};

	static final CoGroupFunction SIZES = new CoGroupFunction() {
		@Override
		public RowMeta getResultRowMeta() {
			return new RowMeta(new Field("left", DataType.INTEGER), new Field("right", DataType.INTEGER));
		}

		@Override
		public void coGroup(Iterable<RowX> rows1, Iterable<RowX> rows2, Collector collector) {
			// Counts the rows on each side of one key. A key present on only one side gives zero
			// for the other.
			int left = 0, right = 0;
			for (RowX r : rows1) left++;
			for (RowX r : rows2) right++;
			collector.collect(new RowX(new Object[] { left, right }));
		}
	};

	static final JoinFunction IDS = new JoinFunction() {
		@Override
		public RowMeta getResultRowMeta() {
			return new RowMeta(new Field("l", DataType.INTEGER), new Field("r", DataType.INTEGER));
		}

		@Override
		public RowX join(RowX row1, RowX row2) {
			// Outer joins pass null for the side with no match, so each side is checked before its
			// id is read.
			return new RowX(new Object[] { row1 == null ? null : row1.get(0), row2 == null ? null : row2.get(0) });
		}
	};

	@Test
	void rowByRowOperators() {
		JobSession session = new JobSession("row by row");
		DataSourceX items = items(session);
		// Checks grp for null before calling equals, since row 4 has no grp. Rows 1 and 2 pass.
		DataSetOutput byFunc = sink(new FilterDataSetX(items, row -> row.get(1) != null && row.get(1).equals("a")));
		// With min bound to 2, rows 2 (2.5) and 3 (4) pass. Row 1 fails the amount test and row 4
		// has a null grp.
		DataSetOutput byExpr = sink(new FilterDataSetX(items, "amount > :min and grp is not null", Collections.singletonMap("min", 2)));
		MapDataSetX doubled = new MapDataSetX(items, DOUBLE_ID);
		DataSetOutput map = sink(doubled);
		// Reads from the same mapped node as the map output. The count of 4 asserted below shows
		// the map runs once per row even with two consumers.
		DataSetOutput sameNode = sink(new SelectDataSetX(doubled, "id"));
		// Only the first row reaches the flat map, so the output is id 1 twice.
		DataSetOutput flatMap = sink(new FlatMapDataSetX(new TopDataSetX(items, 1), TWICE));
		DataSetOutput select = sink(new SelectDataSetX(items, "amount", "id"));
		DataSetOutput remove = sink(new RemoveFieldsDataSetX(items, "grp"));
		DataSetOutput add = sink(new AddFieldsDataSetX(new TopDataSetX(items, 1),
				new Field[] { new Field("flag", DataType.BOOLEAN) }, new Object[] { true }));
		// Reset after wiring and just before commit, so only calls made while the job runs are
		// counted.
		mapped.set(0);
		commit(session);

		assertEquals(list("[1, a, 1.5]", "[2, a, 2.5]"), sorted(byFunc, 3));
		assertEquals(list("[2, a, 2.5]", "[3, b, 4]"), sorted(byExpr, 3));
		assertEquals(list("[2, a, 1.5]", "[4, a, 2.5]", "[6, b, 4]", "[8, null, null]"), sorted(map, 3));
		assertEquals(list("[2]", "[4]", "[6]", "[8]"), sorted(sameNode, 1));
		assertEquals(4, mapped.get());
		assertEquals(list("[1]", "[1]"), rows(flatMap, 1));
		assertEquals(list("[1.5, 1]", "[2.5, 2]", "[4, 3]", "[null, 4]"), sorted(select, 2));
		assertEquals(list("[1, 1.5]", "[2, 2.5]", "[3, 4]", "[4, null]"), sorted(remove, 2));
		assertEquals(list("[1, a, 1.5, true]"), rows(add, 4));
	}

	@Test
	void groupingOperators() {
		JobSession session = new JobSession("grouping");
		DataSourceX items = items(session);
		AggregatorDataSetX grouped = new AggregatorDataSetX(items, new Grouper("grp"), Arrays.asList(
				new AggField(AggField.SUM, "amount", "total"), new AggField(AggField.COUNT, "amount", null),
				new AggField(AggField.MAX, "id * 2", "top"), new AggField(AggField.MIN, "id", "low")));
		DataSetOutput aggregate = sink(grouped);
		DataSetOutput all = sink(new AggregatorDataSetX(items, null, Arrays.asList(new AggField(AggField.SUM, "id", "s"))));
		DataSetOutput reduce = sink(new GroupReduceDataSetX(items, new Grouper("grp"), new CountGroup(false)));
		DataSetOutput converted = sink(new GroupReduceDataSetX(items, new Grouper("grp"), new CountGroup(true)));
		DataSetOutput combine = sink(new GroupCombineDataSetX(new TopDataSetX(items, 2), new Grouper("grp"), new CountGroup(false)));
		DataSetOutput combineReduce = sink(new GroupCombineReduceDataSetX(items, new Grouper("grp"), COMBINE_COUNT));
		DataSetOutput distinct = sink(new DistinctDataSetX(new SelectDataSetX(items, "grp"), "grp"));
		DataSetOutput partitioned = sink(new PartitionByHashDataSetX(items, "grp"));
		// A false flag sorts id ascending, so the top two rows are ids 1 and 2.
		DataSetOutput top = sink(new TopDataSetX(new SortGlobalDataSetX(items, new String[] { "id" }, new boolean[] { false }), 2));
		// Sorts grp ascending, then id descending because its flag is true. The null grp comes
		// first, then a with id 2 before id 1, then b.
		DataSetOutput sort = sink(new SortGlobalDataSetX(items, new String[] { "grp", "id" }, new boolean[] { false, true }));
		DataSetOutput union = sink(new UnionDataSetX(new TopDataSetX(items, 1), new TopDataSetX(items, 1)));
		commit(session);

		// A COUNT with no alias is named count_amount, built from the function and its field.
		assertEquals(Arrays.asList("grp", "total", "count_amount", "top", "low"),
				Arrays.stream(grouped.getRowMeta().getFields()).map(Field::getName).collect(java.util.stream.Collectors.toList()));
		// Group a: SUM is 1.5 + 2.5 = 4.0, COUNT is 2, MAX of id*2 is 4 and MIN id is 1. The null
		// group's only amount is null, so its sum is null and its count is 0.
		assertEquals(list("[a, 4.0, 2, 4, 1]", "[b, 4, 1, 6, 3]", "[null, null, 0, 8, 4]"), sorted(aggregate, 5));
		// With no grouper, all rows form one group: 1 + 2 + 3 + 4 = 10.
		assertEquals(list("[10]"), rows(all, 1));
		assertEquals(list("[a, 2]", "[b, 1]", "[null, 1]"), sorted(reduce, 2));
		assertEquals(list("[a, 2]", "[b, 1]", "[null, 1]"), sorted(converted, 2));
		// The top two rows are both in group a, so combine sees one group of 2.
		assertEquals(list("[a, 2]"), sorted(combine, 2));
		assertEquals(list("[a, 2]", "[b, 1]", "[null, 1]"), sorted(combineReduce, 2));
		assertEquals(list("[a]", "[b]", "[null]"), sorted(distinct, 1));
		assertEquals(4, rows(partitioned, 3).size());
		assertEquals(list("[1, a, 1.5]", "[2, a, 2.5]"), rows(top, 3));
		assertEquals(list("[4, null, null]", "[2, a, 2.5]", "[1, a, 1.5]", "[3, b, 4]"), rows(sort, 3));
		// Union keeps duplicates, so the same first row appears twice.
		assertEquals(list("[1, a, 1.5]", "[1, a, 1.5]"), rows(union, 3));
	}

	@Test
	void joinsAndCoGroup() {
		JobSession session = new JobSession("joins");
		DataSourceX items = items(session);
		// left holds (1, a) and (2, a). right holds (a, 2.5), (b, 4) and (null, null). rightIds
		// holds 2, 3 and 4.
		DataSetX left = new SelectDataSetX(new FilterDataSetX(items, "id <= 2", null), "id", "grp");
		DataSetX right = new SelectDataSetX(new FilterDataSetX(items, "id >= 2", null), "grp", "amount");
		DataSetX rightIds = new SelectDataSetX(new FilterDataSetX(items, "id >= 2", null), "id");
		java.util.List<Tuple2<String, String>> onId = Collections.singletonList(new Tuple2<>("id", "id"));
		// With no join function, the inner join's row is the left fields followed by the right
		// one: [2, a, 2].
		DataSetOutput inner = sink(new JoinDataSetX(left, rightIds, JoinType.INNER, onId));
		DataSetOutput leftJoin = sink(new JoinDataSetX(left, rightIds, JoinType.LEFT, onId, IDS));
		DataSetOutput rightJoin = sink(new JoinDataSetX(left, rightIds, JoinType.RIGHT, onId, IDS));
		DataSetOutput full = sink(new JoinDataSetX(left, rightIds, JoinType.FULL, onId, IDS));
		// Joining on grp matches both left rows with (a, 2.5). The result shows that
		// JoinSelectedField(1, false) takes field 1 of the right side (amount) and (0, true) takes
		// field 0 of the left side (id).
		DataSetOutput selected = sink(new JoinDataSetX(left, right, JoinType.INNER, Collections.singletonList(new Tuple2<>("grp", "grp")),
				Arrays.asList(new JoinSelectedField(1, false), new JoinSelectedField(0, true))));
		// Keys 1 to 4 each give one row. Key 1 is only on the left, giving [1, 0]. Key 2 is on
		// both sides, giving [1, 1]. Keys 3 and 4 are only on the right, giving [0, 1].
		DataSetOutput coGroup = sink(new CoGroupDataSetX(left, rightIds, onId, SIZES));
		commit(session);

		assertEquals(list("[2, a, 2]"), rows(inner, 3));
		assertEquals(list("[1, null]", "[2, 2]"), sorted(leftJoin, 2));
		assertEquals(list("[2, 2]", "[null, 3]", "[null, 4]"), sorted(rightJoin, 2));
		assertEquals(list("[1, null]", "[2, 2]", "[null, 3]", "[null, 4]"), sorted(full, 2));
		assertEquals(list("[2.5, 1]", "[2.5, 2]"), sorted(selected, 2));
		assertEquals(list("[0, 1]", "[0, 1]", "[1, 0]", "[1, 1]"), sorted(coGroup, 2));
	}

}
