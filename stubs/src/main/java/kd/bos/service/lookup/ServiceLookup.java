/*
 * Stand-in for the platform's service lookup: proxies onto the in-process registry of
 * ServiceRegister.
 */
package kd.bos.service.lookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import kd.bos.service.register.ServiceRegister;

public class ServiceLookup {

	private ServiceLookup() {
	}

	/**
	 * A proxy that, on each call, reaches the provider registered for the group at that moment;
	 * a call fails with IllegalStateException while none is registered.
	 */
	public static <T> T lookup(Class<T> type, String group) {
		Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			if (method.getDeclaringClass() == Object.class)
				return switch (method.getName()) {
				case "equals" -> self == args[0];
				case "hashCode" -> System.identityHashCode(self);
				default -> type.getName() + "@" + group;
				};
			Object provider = ServiceRegister.getProvider(type.getName(), group);
			if (provider == null)
				throw new IllegalStateException("No provider of " + type.getName() + " registered for group " + group);
			try {
				return method.invoke(provider, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
		return type.cast(proxy);
	}

}
