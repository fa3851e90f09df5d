package kd.bos.algo;

import java.io.Serializable;

/**
 * Tells where a cached data set is kept: the cache id its rows are stored under.
 */
public class CacheHint implements Serializable {

	private static final long serialVersionUID = -1862437059417532816L;

	/**
	 * Null until set; CachedDataSetBuilder files rows under this id.
	 */
	private String cacheId;

	public String getCacheId() {
		return cacheId;
	}

	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}

}
