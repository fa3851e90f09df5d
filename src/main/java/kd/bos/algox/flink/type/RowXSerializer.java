/*
 * Writes a row as ceil(n/8) null-mask bytes followed by the non-null fields in order. copy and
 * deserialize reuse a given RowX only when its size matches the field count. The stream copy
 * decodes and rewrites the masks, then lets each present field copy its own bytes, so no RowX is
 * built. The nested snapshot records the field serializers so Flink can check restored state
 * against them.
 */
package kd.bos.algox.flink.type;

import java.io.IOException;
import java.util.Arrays;

import kd.bos.algox.RowX;

import org.apache.flink.api.common.typeutils.CompositeTypeSerializerSnapshot;
import org.apache.flink.api.common.typeutils.TypeSerializer;
import org.apache.flink.api.common.typeutils.TypeSerializerSnapshot;
import org.apache.flink.core.memory.DataInputView;
import org.apache.flink.core.memory.DataOutputView;

/**
 * Serializes a RowX of a fixed number of fields: a bit mask of the null fields (one bit per field,
 * eight to a byte), then each non-null field with its own serializer.
 */
public class RowXSerializer extends TypeSerializer<RowX> {

	private static final long serialVersionUID = -2893564106291447311L;

	/**
	 * One serializer per field, in field order; its length fixes the row size and the number of
	 * mask bytes.
	 */
	private final TypeSerializer<Object>[] fieldSerializers;

	public RowXSerializer(TypeSerializer<Object>[] fieldSerializers) {
		this.fieldSerializers = fieldSerializers;
	}

	@Override
	public boolean isImmutableType() {
		return false;
	}

	@Override
	@SuppressWarnings("unchecked")
	public TypeSerializer<RowX> duplicate() {
		// Returns this when every field serializer duplicates to itself; otherwise it builds a new
		// serializer over the copies.
		TypeSerializer<Object>[] copies = new TypeSerializer[fieldSerializers.length];
		boolean stateful = false;
		for (int i = 0; i < copies.length; i++) {
			copies[i] = fieldSerializers[i].duplicate();
			stateful |= copies[i] != fieldSerializers[i];
		}
		return stateful ? new RowXSerializer(copies) : this;
	}

	@Override
	public RowX createInstance() {
		return new RowX(fieldSerializers.length);
	}

	@Override
	public RowX copy(RowX from) {
		return copy(from, createInstance());
	}

	@Override
	public RowX copy(RowX from, RowX reuse) {
		// A reuse row of the wrong size is replaced, so callers must use the returned row.
		if (reuse == null || reuse.size() != fieldSerializers.length) {
			reuse = createInstance();
		}
		for (int i = 0; i < fieldSerializers.length; i++) {
			Object value = from.get(i);
			// A null field stays null without calling its serializer; a non-null value is copied
			// by the field's serializer.
			reuse.set(i, value == null ? null : fieldSerializers[i].copy(value));
		}
		return reuse;
	}

	@Override
	public int getLength() {
		// -1 marks a variable length, since null fields write no bytes.
		return -1;
	}

	@Override
	public void serialize(RowX record, DataOutputView target) throws IOException {
		int n = fieldSerializers.length;
		// Example: with n = 10 there are two mask bytes; a null field 9 sets bit 1 (value 2) of
		// the second byte, and the upper six bits of that byte stay zero.
		for (int start = 0; start < n; start += 8) {
			int mask = 0;
			for (int i = start; i < n && i < start + 8; i++) {
				if (record.get(i) == null) {
					mask |= 1 << (i - start);
				}
			}
			target.writeByte(mask);
		}
		// Null fields write nothing, so a reader can find where each field starts only after
		// decoding the masks.
		for (int i = 0; i < n; i++) {
			Object value = record.get(i);
			if (value != null) {
				fieldSerializers[i].serialize(value, target);
			}
		}
	}

	@Override
	public RowX deserialize(DataInputView source) throws IOException {
		return deserialize(createInstance(), source);
	}

	@Override
	public RowX deserialize(RowX reuse, DataInputView source) throws IOException {
		if (reuse == null || reuse.size() != fieldSerializers.length) {
			reuse = createInstance();
		}
		// The masks come first on the stream and must be read before any field.
		boolean[] nulls = readNullMask(source);
		for (int i = 0; i < fieldSerializers.length; i++) {
			reuse.set(i, nulls[i] ? null : fieldSerializers[i].deserialize(source));
		}
		return reuse;
	}

	@Override
	public void copy(DataInputView source, DataOutputView target) throws IOException {
		// The mask bytes are rebuilt from the decoded flags, one bit per field, in the same layout
		// serialize uses.
		boolean[] nulls = readNullMask(source);
		for (int start = 0; start < nulls.length; start += 8) {
			int mask = 0;
			for (int i = start; i < nulls.length && i < start + 8; i++) {
				mask |= nulls[i] ? 1 << (i - start) : 0;
			}
			target.writeByte(mask);
		}
		for (int i = 0; i < nulls.length; i++) {
			if (!nulls[i]) {
				// Each present field's bytes pass straight through its serializer.
				fieldSerializers[i].copy(source, target);
			}
		}
	}

	private boolean[] readNullMask(DataInputView source) throws IOException {
		boolean[] nulls = new boolean[fieldSerializers.length];
		for (int start = 0; start < nulls.length; start += 8) {
			// One byte covers fields start to start + 7; bits past the last field are ignored.
			int mask = source.readUnsignedByte();
			for (int i = start; i < nulls.length && i < start + 8; i++) {
				nulls[i] = (mask & (1 << (i - start))) != 0;
			}
		}
		return nulls;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash depend only on the field serializers, the same state the snapshot
		// restores from.
		return obj instanceof RowXSerializer && Arrays.equals(fieldSerializers, ((RowXSerializer) obj).fieldSerializers);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(fieldSerializers);
	}

	@Override
	public TypeSerializerSnapshot<RowX> snapshotConfiguration() {
		return new RowXSerializerSnapshot(this);
	}

	/**
	 * Snapshot of a RowXSerializer: its field serializers' snapshots; compatible as long as they are.
	 */
	public static final class RowXSerializerSnapshot extends CompositeTypeSerializerSnapshot<RowX, RowXSerializer> {

		/**
		 * Version of the outer snapshot format, written alongside the nested serializers'
		 * snapshots.
		 */
		private static final int VERSION = 1;

		/** For Flink, which restores snapshots by reflection. */
		public RowXSerializerSnapshot() {
			super(RowXSerializer.class);
		}

		RowXSerializerSnapshot(RowXSerializer serializer) {
			super(serializer);
		}

		@Override
		protected int getCurrentOuterSnapshotVersion() {
			return VERSION;
		}

		@Override
		protected TypeSerializer<?>[] getNestedSerializers(RowXSerializer outerSerializer) {
			// These are the nested serializers whose snapshots are stored and checked for
			// compatibility, in field order.
			return outerSerializer.fieldSerializers;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected RowXSerializer createOuterSerializerWithNestedSerializers(TypeSerializer<?>[] nestedSerializers) {
			// Restoring keeps the order of the nested serializers, so the field count and
			// positions come back unchanged.
			return new RowXSerializer((TypeSerializer<Object>[]) nestedSerializers);
		}

	}

}
