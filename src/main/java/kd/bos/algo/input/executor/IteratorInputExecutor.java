/*
 * Streams an IteratorInput by using its iterator directly. open() only stores the reference, so a
 * second open continues where the first stopped. next() wraps each Object[] in a row with the
 * input's row meta.
 */
package kd.bos.algo.input.executor;

import java.util.Iterator;

import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.input.IteratorInput;

public class IteratorInputExecutor extends InputExecutor<IteratorInput> {

  private transient Iterator<Object[]> iter = null;
  
  public IteratorInputExecutor(IteratorInput input) {
    super(input, input.getRowMeta());
  }

  @Override
  public void close() {
  }

  @Override
  public Row next() {
    Object[] values = iter.next();
    return RowFactory.createRow(rowMeta, values);
  }

  @Override
  public void open() {
    iter = input.getIterator();
  }

  @Override
  public boolean hasNext() {
    return iter.hasNext();
  }

}
