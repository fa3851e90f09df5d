/*
 * Describes a native SQL query: algo key, route key, SQL text, parameters and the expected row
 * meta. DbInputExecutor runs it later. The constructor captures the caller's RequestContext so the
 * executor can install it before querying.
 */
package kd.bos.algo.input;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 
 * 一个基于原生SQL的输入数据集，<br>
 * 用于构建一个输入的DataSet
 *
 */
@SdkPublic
public class DbInput implements Input {

	private static final long serialVersionUID = -2451623793361277192L;
	
	private RequestContext rc;
	
	private String algoKey;

	private String routeKey;
	
	private String sql;
	
	private Object[] params;
	
	private RowMeta rowMeta;
	
	public DbInput(String algoKey, String routeKey, String sql, Object[] params, RowMeta rowMeta) {
		this.algoKey = algoKey;
		this.routeKey = routeKey;
		this.sql = sql;
		this.params = params;
		this.rowMeta = rowMeta;
		// Construction fails with AlgoException when no RequestContext is bound to the current
		// thread. Otherwise the input keeps the result of RequestContext.copy rather than the live
		// context.
		RequestContext r = RequestContext.get();
		if(r != null){
			rc = RequestContext.copy(r);
		}else{
			throw new AlgoException("RequestContext can't be null.");
		}
	}
	
	public RequestContext getRequestContext(){
		return rc;
	}

	public String getAlgoKey() {
		return algoKey;
	}
	
	public String getRouteKey(){
		return routeKey;
	}
	
	public String getSql(){
		return sql;
	}
	
	public Object[] getParams(){
		return params;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

}
