/*
 * Stand-in for the platform's service registration: an in-process registry. The platform's RPC
 * between servers is not rebuilt; ServiceLookup reaches providers of this JVM only.
 */
package kd.bos.service.register;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceRegister {

	/** interface name + "@" + group -> provider */
	private static final Map<String, Object> providers = new ConcurrentHashMap<>();

	/** service name -> consumer config */
	private static final Map<String, String> consumers = new ConcurrentHashMap<>();

	private ServiceRegister() {
	}

	/**
	 * Reads the lines interface=, class= and appIds= (comma-separated groups; none means the group
	 * "default"), creates the class with its no-arg constructor and registers it for each group,
	 * replacing an earlier provider of that group.
	 */
	public static void registerService(String name, String config) {
		Properties props = parse(config);
		String type = props.getProperty("interface");
		String className = props.getProperty("class");
		Object provider;
		try {
			Class<?> clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
			if (!Class.forName(type, false, clazz.getClassLoader()).isAssignableFrom(clazz))
				throw new IllegalStateException("Service " + name + ": " + className + " does not implement " + type);
			provider = clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Service " + name + ": cannot create " + className, e);
		}
		for (String group : props.getProperty("appIds", "default").split(","))
			providers.put(type + "@" + group.trim(), provider);
	}

	public static void registerConsumer(String name, String config) {
		consumers.put(name, config);
	}

	/**
	 * The provider of the interface registered for the group, or null; used by ServiceLookup.
	 */
	public static Object getProvider(String interfaceName, String group) {
		return providers.get(interfaceName + "@" + group);
	}

	private static Properties parse(String config) {
		Properties props = new Properties();
		try {
			props.load(new StringReader(config));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return props;
	}

}
