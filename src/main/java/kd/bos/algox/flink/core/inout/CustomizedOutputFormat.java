/*
 * Flink sink that forwards each row to a user-supplied output: open and close delegate to that
 * output, each record is written as its raw value array, and the row type reported to Flink is
 * derived once from the output's row metadata at construction.
 */
package kd.bos.algox.flink.core.inout;

import java.io.IOException;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;

/**
 * Customized Output 的flink api
 * 将数据写到自定义的output中
 */
public class CustomizedOutputFormat extends RichOutputFormat<RowX> implements ResultTypeQueryable<RowX> {

	private static final long serialVersionUID = -2821686075873207315L;
	private TypeInformation<RowX> typeInfo;
	/**
	 * Not transient, so it travels with the format to each parallel task; each task's copy is
	 * opened in open and closed in close.
	 */
	private CustomizedOutput output;

	//通过output的rowMeta生成typeInfo
	public CustomizedOutputFormat(CustomizedOutput output) {
		this.output = output;

		RowMeta rowMeta = output.getRowMeta();
		typeInfo = TypeUtil.toRowXType(rowMeta);
	}

	@Override
	public void close() throws IOException {
		output.close();
	}

	@Override
	public void configure(Configuration configuration) {
	}

	@Override
	public void open(int taskNumber, int numTasks) throws IOException {
		output.open();
	}

	//写数据到output
	@Override
	public void writeRecord(RowX out) throws IOException {
		//写入行数据
		output.write(out.values());
	}


	//生成TypeInformation
	@Override
	public TypeInformation<RowX> getProducedType() {
		return typeInfo;
	}

}
