/*
 * Streams an IterableInput. Each open() asks the iterable for a new iterator, so reopening starts
 * again from the first row if the iterable allows that. next() turns each Object[] into a row with
 * the input's row meta.
 */
package kd.bos.algo.input.executor;

import java.util.Iterator;

import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.input.IterableInput;

public class IterableInputExecutor extends InputExecutor<IterableInput> {

  private transient Iterator<Object[]> iter = null;
  
  public IterableInputExecutor(IterableInput input) {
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
    iter = input.getIterable().iterator();
  }

  @Override
  public boolean hasNext() {
    return iter.hasNext();
  }

}
