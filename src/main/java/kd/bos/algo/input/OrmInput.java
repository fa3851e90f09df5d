/*
 * Describes an ORM query over one entity: the select fields, the QFilter conditions and an
 * optional cache size. OrmInputExecutor runs it through ORM.queryDataSet after installing the
 * RequestContext copied here. The three shorter constructors all delegate to the six-argument one
 * and pass null for whichever of rowMeta and cacheSize they leave out.
 */
package kd.bos.algo.input;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

/**
 * 
 * 一个基于ORM的高级输入数据集，<br>
 * 用于构建一个输入的DataSet
 *
 */
@SdkPublic
public class OrmInput implements Input {

	private static final long serialVersionUID = -342283476069474203L;
	
	private RequestContext rc;
	
	private String algoKey;

	private String entityName;
	
	private String selectFields;
	
	private QFilter[] filters;
	
	private RowMeta rowMeta;
	
	/**
	 * This is null when it is built through a constructor that takes no cache size.
	 */
	private Integer cacheSize;
	
	public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		this(algoKey, entityName, selectFields, filters, null,null);
	}
	
	public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, Integer cacheSize) {
		this(algoKey, entityName, selectFields, filters, null,cacheSize);
	}
	
	public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
		this(algoKey, entityName, selectFields, filters, rowMeta,null);
	}

	public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta, Integer cacheSize) {
		this.algoKey = algoKey;
		this.entityName = entityName;
		this.selectFields = selectFields;
		this.filters = filters;
		// When no row meta is given, ORM derives it from the entity name and the select fields.
		// For example, OrmInput(key, entity, fields, filters) takes this branch, so building that
		// input already needs the entity's metadata.
		if (rowMeta == null) {
			this.rowMeta = ORM.create().createRowMeta(entityName, selectFields);
		} else {
			this.rowMeta = rowMeta;
		}
		this.cacheSize = cacheSize;
		// The context check comes after the row meta is built. A missing RequestContext therefore
		// raises AlgoException only after ORM.createRowMeta has already run.
		RequestContext r = RequestContext.get();
		if (r != null) {
			rc = RequestContext.copy(r);
		} else {
			throw new AlgoException("RequestContext can't be null.");
		}
	}
	
	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public RequestContext getRequestContext() {
		return rc;
	}

	public String getAlgoKey() {
		return algoKey;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getSelectFields() {
		return selectFields;
	}

	public QFilter[] getFilters() {
		return filters;
	}
	
	public Integer getCacheSize(){
		return cacheSize;
	}
	

}
