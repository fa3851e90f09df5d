/*
 * Pairs a row meta with an Iterable of Object[] rows. IterableInputExecutor asks the iterable for
 * an iterator each time it is opened and builds every array into a row with this meta.
 */
package kd.bos.algo.input;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.sdk.annotation.SdkPublic;

/**
 *
 * 通过Iterable来构建的输入数据集，<br>
 * 用于构建一个输入的DataSet
 */
@SdkPublic
public class IterableInput implements Input {

  private static final long serialVersionUID = 1L;
  
  private RowMeta rowMeta;
  
  private Iterable<Object[]> iterable;

  public IterableInput(RowMeta rowMeta, Iterable<Object[]> iterable) {
    this.rowMeta = rowMeta;
    this.iterable = iterable;
  }

  @Override
  public RowMeta getRowMeta() {
    return rowMeta;
  }

  public Iterable<Object[]> getIterable() {
    return iterable;
  }

}
