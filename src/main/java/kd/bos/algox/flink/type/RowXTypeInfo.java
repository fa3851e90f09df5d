package kd.bos.algox.flink.type;

import java.util.Arrays;
import java.util.List;

import kd.bos.algox.RowX;

import org.apache.flink.api.common.ExecutionConfig;
import org.apache.flink.api.common.typeinfo.AtomicType;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.common.typeutils.CompositeType;
import org.apache.flink.api.common.typeutils.TypeComparator;
import org.apache.flink.api.common.typeutils.TypeSerializer;

/**
 * The Flink type of RowX records: a tuple-like composite of atomic field types, so that Flink
 * accepts keys given by field position. Field names are those of the row's layout; two types are
 * equal when their field types are (as for Flink tuples), so rows of different names can be unioned.
 */
public class RowXTypeInfo extends CompositeType<RowX> {

	private static final long serialVersionUID = 5391744282716120658L;

	/**
	 * types and names run in parallel, one entry per field, and are kept without copying.
	 */
	private final TypeInformation<?>[] types;

	private final String[] names;

	/**
	 * @param types atomic types (e.g. Flink's basic types), one per field
	 * @param names the field names, in the same order
	 */
	public RowXTypeInfo(TypeInformation<?>[] types, String[] names) {
		super(RowX.class);
		this.types = types;
		this.names = names;
	}

	@Override
	public boolean isBasicType() {
		return false;
	}

	@Override
	public boolean isTupleType() {
		// Reporting a tuple type makes Flink accept keys given by field position.
		return true;
	}

	@Override
	public int getArity() {
		return types.length;
	}

	@Override
	public int getTotalFields() {
		// All fields are atomic, so the flat field count equals the arity.
		return types.length;
	}

	@Override
	public boolean hasDeterministicFieldOrder() {
		return true;
	}

	@Override
	public String[] getFieldNames() {
		// A copy is returned, so callers cannot change this type's names.
		return names.clone();
	}

	@Override
	public int getFieldIndex(String fieldName) {
		for (int i = 0; i < names.length; i++) {
			// With duplicate names, the first field wins.
			if (names[i].equals(fieldName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A field name gives that field; "*" or "_" gives every field.
	 */
	@Override
	public void getFlatFields(String fieldExpression, int offset, List<FlatFieldDescriptor> result) {
		// Both wildcards add every field, shifted by offset.
		if ("*".equals(fieldExpression) || "_".equals(fieldExpression)) {
			for (int i = 0; i < types.length; i++) {
				result.add(new FlatFieldDescriptor(offset + i, types[i]));
			}
		} else {
			// A dotted expression has no nested meaning here; it is looked up as a plain name and
			// throws if absent.
			int pos = fieldPosition(fieldExpression);
			result.add(new FlatFieldDescriptor(offset + pos, types[pos]));
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <X> TypeInformation<X> getTypeAt(String fieldExpression) {
		return (TypeInformation<X>) types[fieldPosition(fieldExpression)];
	}

	@Override
	@SuppressWarnings("unchecked")
	public <X> TypeInformation<X> getTypeAt(int pos) {
		// pos is not checked; out of range gives ArrayIndexOutOfBoundsException.
		return (TypeInformation<X>) types[pos];
	}

	private int fieldPosition(String name) {
		int pos = getFieldIndex(name);
		if (pos < 0) {
			throw new InvalidFieldReferenceException("No field \"" + name + "\" in " + this);
		}
		return pos;
	}

	@Override
	@SuppressWarnings("unchecked")
	public TypeSerializer<RowX> createSerializer(ExecutionConfig config) {
		// A new serializer is built from the field types on every call.
		TypeSerializer<Object>[] serializers = new TypeSerializer[types.length];
		for (int i = 0; i < types.length; i++) {
			serializers[i] = (TypeSerializer<Object>) types[i].createSerializer(config);
		}
		return new RowXSerializer(serializers);
	}

	/**
	 * Every field is atomic, so logical key field k (counted from logicalFieldOffset) is field
	 * k - logicalFieldOffset of the row.
	 */
	@Override
	public TypeComparator<RowX> createComparator(int[] logicalKeyFields, boolean[] orders, int logicalFieldOffset,
			ExecutionConfig config) {
		int[] keys = new int[logicalKeyFields.length];
		TypeComparator<?>[] comparators = new TypeComparator<?>[keys.length];
		for (int i = 0; i < keys.length; i++) {
			// With offset 3, logical keys [4, 6] become fields 1 and 3.
			keys[i] = logicalKeyFields[i] - logicalFieldOffset;
			// Every key field must have an AtomicType, or the cast throws ClassCastException.
			comparators[i] = ((AtomicType<?>) types[keys[i]]).createComparator(orders[i], config);
		}
		return new RowXComparator(keys, orders, comparators, (RowXSerializer) createSerializer(config));
	}

	/** Not used: {@link #createComparator(int[], boolean[], int, ExecutionConfig)} is overridden. */
	@Override
	protected TypeComparatorBuilder<RowX> createTypeComparatorBuilder() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean equals(Object obj) {
		// Names are ignored, so RowX(a: Integer) equals RowX(b: Integer). canEqual is checked from
		// the other side for symmetry with subclasses.
		return obj instanceof RowXTypeInfo && ((RowXTypeInfo) obj).canEqual(this)
				&& Arrays.equals(types, ((RowXTypeInfo) obj).types);
	}

	@Override
	public boolean canEqual(Object obj) {
		return obj instanceof RowXTypeInfo;
	}

	@Override
	public int hashCode() {
		// Names are left out so the hash agrees with equals.
		return Arrays.hashCode(types);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("RowX(");
		for (int i = 0; i < types.length; i++) {
			// Two fields print as "RowX(a: Integer, b: String)".
			sb.append(i == 0 ? "" : ", ").append(names[i]).append(": ").append(types[i]);
		}
		return sb.append(')').toString();
	}

}
