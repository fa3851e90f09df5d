/*
 * Pairs a row meta with one Iterator of Object[] rows. IteratorInputExecutor reads this same
 * iterator object, so rows already consumed are not produced again if the input is opened a second
 * time.
 */
package kd.bos.algo.input;

import java.util.Iterator;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.sdk.annotation.SdkPublic;

/**
 * 
 * 一个基于Iterator创建的输入数据集，<br>
 * 用于构建一个输入的DataSet
 *
 */
@SdkPublic
public class IteratorInput implements Input {

	private static final long serialVersionUID = 1L;
	
	private RowMeta rowMeta;
	
	private Iterator<Object[]> iterator;
	
	public IteratorInput(RowMeta rowMeta, Iterator<Object[]> iterator) {
		this.rowMeta = rowMeta;
		this.iterator = iterator;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}
	
	public Iterator<Object[]> getIterator(){
		return iterator;
	}

}
