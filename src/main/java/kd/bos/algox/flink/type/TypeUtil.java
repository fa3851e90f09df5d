package kd.bos.algox.flink.type;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

import org.apache.flink.api.common.typeinfo.BasicTypeInfo;
import org.apache.flink.api.common.typeinfo.TypeInformation;

/**
 * Flink types for the algo data types and for rows of them.
 */
public class TypeUtil {

	private TypeUtil() {
	}

	/**
	 * Flink's basic type of the values of a data type (DATETIME values are java.util.Date).
	 */
	public static TypeInformation<?> toTypeInfo(DataType type) {
		// A null type throws NullPointerException here, since a switch on an enum dereferences it.
		switch (type) {
		case STRING:
			return BasicTypeInfo.STRING_TYPE_INFO;
		case INTEGER:
			return BasicTypeInfo.INT_TYPE_INFO;
		case LONG:
			return BasicTypeInfo.LONG_TYPE_INFO;
		case DOUBLE:
			return BasicTypeInfo.DOUBLE_TYPE_INFO;
		case BIGDECIMAL:
			return BasicTypeInfo.BIG_DEC_TYPE_INFO;
		case BOOLEAN:
			return BasicTypeInfo.BOOLEAN_TYPE_INFO;
		case DATETIME:
			return BasicTypeInfo.DATE_TYPE_INFO;
		default:
			// Any other data type fails here, so a row layout holding such a field cannot become a
			// RowXTypeInfo.
			throw new IllegalArgumentException("No Flink type for " + type);
		}
	}

	/**
	 * The type of rows of this layout, with its field names.
	 */
	public static RowXTypeInfo toRowXType(RowMeta rowMeta) {
		Field[] fields = rowMeta.getFields();
		TypeInformation<?>[] types = new TypeInformation<?>[fields.length];
		String[] names = new String[fields.length];
		// Types and names share index i, so each field keeps its position and name in the row
		// type.
		for (int i = 0; i < fields.length; i++) {
			types[i] = toTypeInfo(fields[i].getDataType());
			names[i] = fields[i].getName();
		}
		return new RowXTypeInfo(types, names);
	}

	/**
	 * The type of rows of these field types, with the names f0, f1, ...
	 */
	public static RowXTypeInfo toRowXType(DataType[] dataTypes) {
		TypeInformation<?>[] types = new TypeInformation<?>[dataTypes.length];
		String[] names = new String[dataTypes.length];
		for (int i = 0; i < dataTypes.length; i++) {
			types[i] = toTypeInfo(dataTypes[i]);
			// For example, three types get the names f0, f1 and f2.
			names[i] = "f" + i;
		}
		return new RowXTypeInfo(types, names);
	}

}
