/*
 * Flink output format that writes each RowX to standard output using the row's toString. It
 * reports a RowX type built once from the row metadata given at construction. open, configure and
 * close do nothing, so instances hold no resources and need no setup.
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

/**
 * A sink that prints every record on standard output, one line per row.
 */
public class PrintOutputFormat extends RichOutputFormat<RowX> implements ResultTypeQueryable<RowX> {

	private static final long serialVersionUID = -2821686075873207315L;
	private TypeInformation<RowX> typeInfo;

	public PrintOutputFormat(RowMeta rowMeta) {
		this.typeInfo = TypeUtil.toRowXType(rowMeta);
	}

	@Override
	public void close() throws IOException {
		// do nothing
	}

	@Override
	public void configure(Configuration configuration) {
		// do nothing
	}

	@Override
	public void open(int taskNumber, int numTasks) throws IOException {
		// do nothing
	}

	@Override
	public void writeRecord(RowX out) throws IOException {
		// System.out is the standard output of whichever process runs this sink task.
		System.out.println(out);
	}

	@Override
	public TypeInformation<RowX> getProducedType() {
		return this.typeInfo;
	}

}
