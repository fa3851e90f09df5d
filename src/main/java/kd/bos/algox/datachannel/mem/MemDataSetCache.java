package kd.bos.algox.datachannel.mem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps objects by id in this JVM's memory.
 */
public class MemDataSetCache {

	/**
	 * ConcurrentHashMap lets several threads put and remove without locking; it rejects null ids
	 * and null values.
	 */
	private static final Map<String, Object> cache = new ConcurrentHashMap<>();

	private MemDataSetCache() {
	}

	public static void put(String id, Object value) {
		cache.put(id, value);
	}

	/**
	 * The entry under the id, or null; with remove the entry is taken out.
	 */
	public static Object get(String id, boolean remove) {
		return remove ? cache.remove(id) : cache.get(id);
	}

}
