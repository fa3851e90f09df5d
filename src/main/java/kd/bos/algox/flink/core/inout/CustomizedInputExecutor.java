/*
 * Adapts a user-supplied input into executor rows: open asks the input to create an iterator,
 * hasNext and next walk it and convert each value to its declared field type, and close passes
 * closing back to the input itself.
 */
package kd.bos.algox.flink.core.inout;

import java.util.Iterator;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataType;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.RowX;

public class CustomizedInputExecutor extends InputExecutor<CustomizedInput> {

	/**
	 * Transient, so it is not serialized with the executor and exists only after open has run.
	 */
	private transient Iterator<Object[]> iter = null;

	//创建构造方法，需要输入对应的输入类型
	public CustomizedInputExecutor(CustomizedInput input) {
		//input是这里已经定义好的,rowMeta是会获取input中的
		super(input, input.getRowMeta());
	}

	@Override
	public void close() {
		//实现input关闭方法
		input.close();
	}

	//从input中获取到数据
	@Override
	public RowX next(RowX out) {
		Object[] values = iter.next();

		//里面的字段属性可能是多样性的,需要将其转换一下
		for (int i = 0; i < values.length; i++) {
			out.set(i, DataType.convertValue(rowMeta.getFieldDataType(i), values[i]));
		}

		return out;
	}

	//开启时,构建一个迭代器
	@Override
	public void open() {
		iter = input.createIterator();
	}

	//判断是否有下一个
	@Override
	public boolean hasNext() {
		return iter.hasNext();
	}

}
