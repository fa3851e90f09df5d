/*
 * Maps each concrete Input to its executor through a chain of instanceof checks and casts the
 * result back to InputExecutor<I>. The unchecked cast holds because each branch builds the
 * executor for the type it just tested. The first match wins, which matters only if one input type
 * extends another. Any input type not tested here ends in AlgoException naming its class.
 */
package kd.bos.algo.input.executor;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.Input;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.dataset.input.InputExecutorFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.input.DataSetLocalCacheInput;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.EmptyInput;
import kd.bos.algo.input.IterableInput;
import kd.bos.algo.input.IteratorInput;
import kd.bos.algo.input.OqlInput;
import kd.bos.algo.input.OrmInput;

public class InputExecutorFactoryImpl extends InputExecutorFactory {

	@SuppressWarnings("unchecked")
	@Override
	public <I extends Input> InputExecutor<I> _create(I input) {
		if (input instanceof DbInput) {
			return (InputExecutor<I>) new DbInputExecutor((DbInput) input);
		} else if (input instanceof OrmInput) {
			return (InputExecutor<I>) new OrmInputExecutor((OrmInput) input);
		} else if (input instanceof OqlInput) {
			return (InputExecutor<I>) new OqlInputExecutor((OqlInput) input);
		} else if (input instanceof CollectionInput) {
			// 基于 集合 或迭代器 创建的输入数据集
			return (InputExecutor<I>) new CollectionInputExecutor((CollectionInput) input);
		} else if (input instanceof IteratorInput) {
			return (InputExecutor<I>) new IteratorInputExecutor((IteratorInput) input);
		}else if (input instanceof IterableInput) {
			return (InputExecutor<I>) new IterableInputExecutor((IterableInput) input);
		} else if (input instanceof DataSetLocalCacheInput) {
			return (InputExecutor<I>) new DataSetLocalCacheInputExecutor((DataSetLocalCacheInput) input);
		} else if(input instanceof CustomizedInput) {
			return (InputExecutor<I>) new CustomizedInputExecutor((CustomizedInput)input);
		} else if(input instanceof EmptyInput) {
			return (InputExecutor<I>) new EmptyInputExecutor((EmptyInput)input);
		}
		// A null input fails every instanceof test and then throws NullPointerException on
		// input.getClass() rather than AlgoException.
		throw new AlgoException("Not support input " + input.getClass());
	}


}
