package kd.bos.algox.flink.type;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kd.bos.algox.RowX;

import org.apache.flink.api.common.typeutils.CompositeTypeComparator;
import org.apache.flink.api.common.typeutils.TypeComparator;
import org.apache.flink.api.java.typeutils.runtime.NullAwareComparator;
import org.apache.flink.core.memory.DataInputView;
import org.apache.flink.core.memory.DataOutputView;
import org.apache.flink.core.memory.MemorySegment;

/**
 * Compares and hashes RowX records on some key fields, each ascending or descending. A null key is
 * smaller than any value: first when ascending, last when descending. Two keys are equal when
 * their values compare as equal (so BigDecimal 1.0 equals 1.00), and the hash agrees with that.
 * Normalized keys are not supported.
 */
public class RowXComparator extends CompositeTypeComparator<RowX> {

	private static final long serialVersionUID = 3120370981412766093L;

	private final int[] keys;

	private final boolean[] ascending;

	/** Null-aware comparators of the key values, for Flink's pair comparators (joins, coGroup). */
	private final TypeComparator<Object>[] fieldComparators;

	private final RowXSerializer serializer;

	/**
	 * This holds the key values of the row given to setReference, not the row itself.
	 */
	private final Object[] reference;

	/**
	 * Reused by compareSerialized, so one instance serves one thread; other threads need
	 * duplicate. Being transient, these start null again after Java deserialization.
	 */
	private transient RowX row1;

	private transient RowX row2;

	/**
	 * @param keys the positions of the key fields
	 * @param ascending the order of each key field
	 * @param comparators comparators of each key field's values (not null-aware)
	 * @param serializer the serializer of the whole row
	 */
	@SuppressWarnings("unchecked")
	public RowXComparator(int[] keys, boolean[] ascending, TypeComparator<?>[] comparators, RowXSerializer serializer) {
		this.keys = keys;
		this.ascending = ascending;
		this.fieldComparators = new TypeComparator[keys.length];
		for (int i = 0; i < keys.length; i++) {
			// Flink's pair comparators can pass null keys. Wrapping keeps them from reaching a
			// field comparator that cannot take null. Comparators that are already null-aware, as
			// duplicate passes, are not wrapped again.
			fieldComparators[i] = comparators[i] instanceof NullAwareComparator ? (TypeComparator<Object>) comparators[i]
					: new NullAwareComparator<>((TypeComparator<Object>) comparators[i], ascending[i]);
		}
		this.serializer = serializer;
		this.reference = new Object[keys.length];
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private int compareKey(int i, Object a, Object b) {
		// Null sorts below any value, and the sign flip for descending moves it last. Ascending
		// gives [null, 1, 2]; descending gives [2, 1, null].
		if (a == null || b == null) {
			int cmp = a == null ? (b == null ? 0 : -1) : 1;
			return ascending[i] ? cmp : -cmp;
		}
		// compareTo is used directly, so BigDecimal 1.0 and 1.00 compare as 0 here even though
		// equals would differ.
		int cmp = ((Comparable) a).compareTo(b);
		return ascending[i] ? cmp : -cmp;
	}

	@Override
	public int hash(RowX record) {
		int code = 0;
		for (int key : keys) {
			Object value = record.get(key);
			if (value instanceof BigDecimal) {
				// BigDecimal.hashCode depends on scale. Stripping maps 1.0 and 1.00 both to 1, so
				// equal keys hash alike.
				value = ((BigDecimal) value).stripTrailingZeros();
			}
			// Null adds 0. Integer keys (2, null) hash to 31 * (31 * 0 + 2) + 0 = 62.
			code = 31 * code + (value == null ? 0 : value.hashCode());
		}
		return code;
	}

	@Override
	public void setReference(RowX toCompare) {
		for (int i = 0; i < keys.length; i++) {
			reference[i] = toCompare.get(keys[i]);
		}
	}

	@Override
	public boolean equalToReference(RowX candidate) {
		for (int i = 0; i < keys.length; i++) {
			if (compareKey(i, reference[i], candidate.get(keys[i])) != 0) {
				return false;
			}
		}
		return true;
	}

	/** Flink's contract: below zero when the other comparator's reference is the smaller. */
	@Override
	public int compareToReference(TypeComparator<RowX> referencedComparator) {
		Object[] other = ((RowXComparator) referencedComparator).reference;
		for (int i = 0; i < keys.length; i++) {
			// The other reference goes first, giving the sign Flink's contract expects.
			int cmp = compareKey(i, other[i], reference[i]);
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	@Override
	public int compare(RowX first, RowX second) {
		for (int i = 0; i < keys.length; i++) {
			int cmp = compareKey(i, first.get(keys[i]), second.get(keys[i]));
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	@Override
	public int compareSerialized(DataInputView firstSource, DataInputView secondSource) throws IOException {
		// The reused rows may start null; deserialize then creates them.
		row1 = serializer.deserialize(row1, firstSource);
		row2 = serializer.deserialize(row2, secondSource);
		return compare(row1, row2);
	}

	@Override
	public boolean supportsNormalizedKey() {
		return false;
	}

	@Override
	public boolean supportsSerializationWithKeyNormalization() {
		return false;
	}

	@Override
	public int getNormalizeKeyLen() {
		return 0;
	}

	@Override
	public boolean isNormalizedKeyPrefixOnly(int keyBytes) {
		// With no normalized key at all, reporting prefix-only makes every tie fall back to a full
		// comparison.
		return true;
	}

	@Override
	public void putNormalizedKey(RowX record, MemorySegment target, int offset, int numBytes) {
		throw new UnsupportedOperationException("RowX has no normalized keys");
	}

	@Override
	public void writeWithKeyNormalization(RowX record, DataOutputView target) throws IOException {
		throw new UnsupportedOperationException("RowX has no normalized keys");
	}

	@Override
	public RowX readWithKeyDenormalization(RowX reuse, DataInputView source) throws IOException {
		throw new UnsupportedOperationException("RowX has no normalized keys");
	}

	@Override
	public boolean invertNormalizedKey() {
		return false;
	}

	@Override
	public TypeComparator<RowX> duplicate() {
		TypeComparator<?>[] copies = new TypeComparator<?>[keys.length];
		for (int i = 0; i < keys.length; i++) {
			copies[i] = fieldComparators[i].duplicate();
		}
		// keys and ascending are shared with the copy; only field comparators and the serializer,
		// which hold state, are duplicated.
		return new RowXComparator(keys, ascending, copies, (RowXSerializer) serializer.duplicate());
	}

	@Override
	public int extractKeys(Object record, Object[] target, int index) {
		for (int i = 0; i < keys.length; i++) {
			// Writes keys.length values starting at index and returns that count so the caller can
			// advance.
			target[index + i] = ((RowX) record).get(keys[i]);
		}
		return keys.length;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void getFlatComparator(List<TypeComparator> flatComparators) {
		// There is one flat comparator per key field, in the same order extractKeys writes the
		// values.
		Collections.addAll(flatComparators, fieldComparators);
	}

}
