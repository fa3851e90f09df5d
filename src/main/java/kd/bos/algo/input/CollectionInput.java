/*
 * Describes an input built from a collection of Object[] rows plus the row meta that gives their
 * columns. CollectionInputExecutor later takes an iterator over the collection and turns each
 * array into a row with this meta.
 */
package kd.bos.algo.input;

import java.util.Collection;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.sdk.annotation.SdkPublic;

/**
 * 
 * 一个基于Collection创建的输入数据集，<br>
 * 用于构建一个输入的DataSet
 *
 */
@SdkPublic
public class CollectionInput implements Input {

	private static final long serialVersionUID = 1L;
	
	private RowMeta rowMeta;
	
	private Collection<Object[]> collection;
	
	/**
	 * Both references are kept as given, so later changes to the collection are seen by any
	 * executor opened afterwards.
	 */
	public CollectionInput(RowMeta rowMeta, Collection<Object[]> collection) {
		this.rowMeta = rowMeta;
		this.collection = collection;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}
	
	public Collection<Object[]> getCollection(){
		return collection;
	}

}
