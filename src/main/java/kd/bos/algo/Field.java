/*
 * A named, typed column of a RowMeta, serializable so that layouts can travel with inputs to Flink
 * tasks.
 */
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {

	private static final long serialVersionUID = -4331869870212516547L;

	private final String name;

	private final DataType dataType;

	public Field(String name, DataType dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	public String getName() {
		return name;
	}

	public DataType getDataType() {
		return dataType;
	}

}
