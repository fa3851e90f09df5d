/*
 * Describes an OQL query with its parameters and expected row meta. OqlInputExecutor runs it later
 * through ORM.queryDataSet.
 */
package kd.bos.algo.input;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 
 * 一个基于OQL的输入数据集，<br>
 * 用于构建一个输入的DataSet
 *
 */
@SdkPublic
public class OqlInput implements Input {

	private static final long serialVersionUID = -3913277397170123219L;
	
	private RequestContext rc;
	
	private String algoKey;

	private String oql;
	
	private Object[] params;
	
	private RowMeta rowMeta;
	
	public OqlInput(String algoKey, String oql, Object[] params, RowMeta rowMeta) {
		this.algoKey = algoKey;
		this.oql = oql;
		this.params = params;
		this.rowMeta = rowMeta;
		// A RequestContext must be bound to the current thread, or construction ends in
		// AlgoException. The copy kept here is the one the executor installs before it queries.
		RequestContext r = RequestContext.get();
		if(r != null){
			rc = RequestContext.copy(r);
		}else{
			throw new AlgoException("RequestContext can't be null.");
		}
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}
	
	public RequestContext getRequestContext(){
		return rc;
	}

	public String getAlgoKey() {
		return algoKey;
	}

	public String getOql() {
		return oql;
	}

	public Object[] getParams() {
		return params;
	}

}
