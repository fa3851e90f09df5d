/*
 * Wraps an existing DataSet as an input. A caller may give a row meta that overrides the one the
 * DataSet reports.
 */
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.sdk.annotation.SdkPublic;

/**
 * 
 * 一个基于DataSet的输入数据集，<br>
 * 用于构建一个输入的DataSet
 *
 */
@SdkPublic
public class DataSetInput implements Input {

	private static final long serialVersionUID = 4994848568634223232L;
	
	private DataSet dataSet;
	
	private RowMeta rowMeta;
	
	public DataSetInput(DataSet dataSet) {
		this.dataSet = dataSet;
	}
	
	public DataSetInput(DataSet dataSet, RowMeta rowMeta) {
		this.dataSet = dataSet;
		this.rowMeta = rowMeta;
	}

	/**
	 * The row meta from the two-argument constructor wins. Otherwise the meta is read from the
	 * wrapped DataSet on each call, so the one-argument form needs a non-null dataSet.
	 */
	@Override
	public RowMeta getRowMeta() {
		if(rowMeta != null){
			return rowMeta;
		}
		return dataSet.getRowMeta();
	}
	
	public DataSet getDataSet(){
		return dataSet;
	}
	
}
