package kd.bos.algox.flink.utils;

import java.io.IOException;

import kd.bos.algox.AlgoXException;

import org.apache.flink.util.InstantiationUtil;

/**
 * Java serialization of objects sent as bytes (e.g. a JobGraph to the master).
 */
public class ObjectSerde {

	private ObjectSerde() {
	}

	public static byte[] toBytes(Object object) {
		try {
			return InstantiationUtil.serializeObject(object);
		} catch (IOException e) {
			throw new AlgoXException("Cannot serialize " + object.getClass().getName(), e);
		}
	}

	/**
	 * Reads back what toBytes wrote, resolving classes through the thread's context class loader.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T fromBytes(byte[] bytes) {
		try {
			// The context class loader lets classes that only the job's loader knows resolve. A
			// wrong T shows up as a ClassCastException at the caller, not here.
			return (T) InstantiationUtil.deserializeObject(bytes, Thread.currentThread().getContextClassLoader());
		} catch (IOException | ClassNotFoundException e) {
			// The message gives only the length, because the content could not be read.
			throw new AlgoXException("Cannot deserialize an object of " + bytes.length + " bytes", e);
		}
	}

}
