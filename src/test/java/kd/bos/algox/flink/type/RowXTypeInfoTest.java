/*
 * Checks the Flink type information for RowX: its serializer and its key comparator. The
 * serializer must round-trip rows over every DataType, with and without nulls, through
 * deserialize, copy and record-to-record copy. The comparator must order null keys first when
 * ascending and last when descending, and ignore non-key fields. It must treat equal keys alike in
 * compare, reference checks and hash, including BigDecimal keys equal in value but not in scale.
 */
package kd.bos.algox.flink.type;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

import org.apache.flink.api.common.ExecutionConfig;
import org.apache.flink.api.common.operators.Keys;
import org.apache.flink.api.common.typeutils.TypeComparator;
import org.apache.flink.api.common.typeutils.TypeSerializer;
import org.apache.flink.core.memory.DataInputDeserializer;
import org.apache.flink.core.memory.DataOutputSerializer;
import org.junit.jupiter.api.Test;

class RowXTypeInfoTest {

	/**
	 * One default configuration serves every serializer and comparator these tests create.
	 */
	private static final ExecutionConfig CONFIG = new ExecutionConfig();

	private static RowX row(Object... values) {
		return new RowX(values);
	}

	@Test
	void rowsWithNullsInEveryTypeSurviveTheSerializer() throws Exception {
		// values is cycled by its own length, so a value matches its field's type only if
		// DataType.values() lists the same types in the same order.
		DataType[] types = DataType.values();
		DataType[] twice = new DataType[types.length * 2]; // more than 8 fields: two bytes of null mask
		for (int i = 0; i < twice.length; i++) {
			twice[i] = types[i % types.length];
		}
		TypeSerializer<RowX> ser = TypeUtil.toRowXType(twice).createSerializer(CONFIG);
		Object[] values = { "s", 1, 2L, 3.5, new BigDecimal("1.20"), true, new Date(1000) };
		RowX full = new RowX(twice.length);
		RowX mixed = new RowX(twice.length);
		for (int i = 0; i < twice.length; i++) {
			full.set(i, values[i % values.length]);
			// Fields 1, 4, 7 and every third field after them are left null in mixed.
			mixed.set(i, i % 3 == 1 ? null : values[i % values.length]);
		}
		// Covers a row with every field set, a row with some nulls, and a fresh row of the same
		// width.
		for (RowX r : new RowX[] { full, mixed, new RowX(twice.length) }) {
			DataOutputSerializer out = new DataOutputSerializer(64);
			ser.serialize(r, out);
			assertEquals(r, ser.deserialize(new DataInputDeserializer(out.getCopyOfBuffer())));
			// Deserializing into a reused instance must give the same row as the plain form.
			assertEquals(r, ser.deserialize(ser.createInstance(), new DataInputDeserializer(out.getCopyOfBuffer())));
			DataOutputSerializer copied = new DataOutputSerializer(64);
			// Copying straight from serialized input must reproduce the original bytes exactly.
			ser.copy(new DataInputDeserializer(out.getCopyOfBuffer()), copied);
			assertArrayEquals(out.getCopyOfBuffer(), copied.getCopyOfBuffer());
			// A deep copy must equal the row; the Date check below shows mutable values are not
			// shared.
			RowX copy = ser.copy(r);
			assertEquals(r, copy);
			assertEquals(r, ser.copy(r, ser.createInstance()));
			if (r.get(6) != null) {
				assertNotSame(r.get(6), copy.get(6)); // Date is mutable: copied, not shared
			}
		}
		// A new instance has one slot per field.
		assertEquals(twice.length, ser.createInstance().size());
	}

	@Test
	void comparatorOrdersNullsFirstAscendingAndTreatsEqualKeysAlike() throws Exception {
		RowXTypeInfo type = TypeUtil.toRowXType(new RowMeta(new Field("id", DataType.INTEGER),
				new Field("name", DataType.STRING), new Field("amount", DataType.BIGDECIMAL)));
		// positions as Flink takes them from groupBy/where(int...): keys id ascending, name descending
		int[] keys = new Keys.ExpressionKeys<>(new int[] { 0, 1 }, type).computeLogicalKeyPositions();
		// The order flags follow the key positions: true makes id ascending, false makes name
		// descending.
		TypeComparator<RowX> cmp = type.createComparator(keys, new boolean[] { true, false }, 0, CONFIG);
		RowX nullId = row(null, "a", null);
		RowX one = row(1, "a", null);
		RowX oneNullName = row(1, null, null);
		// Ascending id puts the null id before 1.
		assertTrue(cmp.compare(nullId, one) < 0);
		assertTrue(cmp.compare(one, nullId) > 0);
		assertTrue(cmp.compare(oneNullName, one) > 0); // descending: null last
		// amount is not a key, so rows differing only in amount compare equal, and null keys match
		// null keys.
		assertEquals(0, cmp.compare(row(null, null, 1), row(null, null, 2)));

		// duplicate gives an independent comparator, so each one can hold its own reference.
		TypeComparator<RowX> other = cmp.duplicate();
		cmp.setReference(one);
		other.setReference(nullId);
		// By Flink's contract the sign is that of the other comparator's reference relative to
		// this one's: nullId comes before one, so the result is negative.
		assertTrue(cmp.compareToReference(other) < 0);
		assertTrue(other.compareToReference(cmp) > 0);
		// Only id and name are compared, so amount 5 does not matter.
		assertTrue(cmp.equalToReference(row(1, "a", 5)));
		assertFalse(cmp.equalToReference(oneNullName));
		other.setReference(row(null, null, null));
		assertTrue(other.equalToReference(row(null, null, 7)));
		// Rows with equal keys must hash equally, even when the keys are null and amount differs.
		assertEquals(cmp.hash(row(null, null, 1)), cmp.hash(row(null, null, 2)));

		// BigDecimal keys equal by value: 1.0 and 1.00 group, join and hash together
		TypeComparator<RowX> dec = type.createComparator(new int[] { 2 }, new boolean[] { true }, 0, CONFIG);
		RowX a = row(1, "x", new BigDecimal("1.0"));
		RowX b = row(2, "y", new BigDecimal("1.00"));
		// 1.0 and 1.00 differ in scale but are equal in value, so they compare as 0.
		assertEquals(0, dec.compare(a, b));
		dec.setReference(a);
		assertTrue(dec.equalToReference(b));
		assertEquals(dec.hash(a), dec.hash(b));

		TypeSerializer<RowX> ser = type.createSerializer(CONFIG);
		DataOutputSerializer out = new DataOutputSerializer(64);
		ser.serialize(nullId, out);
		ser.serialize(one, out);
		DataInputDeserializer in = new DataInputDeserializer(out.getCopyOfBuffer());
		// Both arguments read from one stream in turn, first nullId and then one, so the result is
		// negative.
		assertTrue(cmp.compareSerialized(in, in) < 0);
	}

}
