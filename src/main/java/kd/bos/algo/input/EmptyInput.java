/*
 * Describes an input that has a row meta but no rows. EmptyInputExecutor reports zero rows for it,
 * so only the column layout is supplied.
 */
package kd.bos.algo.input;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class EmptyInput implements Input {

	private static final long serialVersionUID = -1984471355300542138L;
	
	private RowMeta rowMeta;
	
	public EmptyInput(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

}
