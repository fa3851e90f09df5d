/*
 * Flink sink that discards every row; open, close and writeRecord do nothing, and its only output
 * is the row type derived from the given row metadata.
 */
package kd.bos.algox.flink.core.inout;

import java.io.IOException;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;

public class IgnoreOutputFormat extends RichOutputFormat<RowX> implements ResultTypeQueryable<RowX> {

	private static final long serialVersionUID = -2821686075873207315L;
	/**
	 * Built once in the constructor and returned unchanged by getProducedType.
	 */
	private TypeInformation<RowX> typeInfo;

	public IgnoreOutputFormat(RowMeta rowMeta) {
		typeInfo = TypeUtil.toRowXType(rowMeta);
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public void configure(Configuration configuration) {
	}

	@Override
	public void open(int taskNumber, int numTasks) throws IOException {
	}

	@Override
	public void writeRecord(RowX out) throws IOException {
	}

	@Override
	public TypeInformation<RowX> getProducedType() {
		return typeInfo;
	}

}
