/*
 * Registers Supplier providers under separate app ids and checks that ServiceLookup returns a
 * proxy per group. A lookup reaches only a provider registered for its own group and throws
 * IllegalStateException while there is none. A provider registered after the lookup is still
 * found, so the proxy must look up its provider when it is called.
 */
package kd.bos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.function.Supplier;

import kd.bos.service.lookup.ServiceLookup;
import kd.bos.service.register.ServiceRegister;

import org.junit.jupiter.api.Test;

class ServiceLookupTest {

	public static class RegionA implements Supplier<String> {
		public String get() {
			return "a";
		}
	}

	public static class RegionB implements Supplier<String> {
		public String get() {
			return "b";
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void lookupReachesTheProviderOfItsGroup() {
		// The registration text holds key=value lines; appending "$RegionA" or "$RegionB"
		// completes the name of the nested class.
		String type = "interface=java.util.function.Supplier\nclass=" + ServiceLookupTest.class.getName();
		ServiceRegister.registerService("S", type + "$RegionA\nappIds=a");
		Supplier<String> a = ServiceLookup.lookup(Supplier.class, "a");
		Supplier<String> b = ServiceLookup.lookup(Supplier.class, "b");
		assertEquals("a", a.get());
		// Nothing is registered for group "b" yet, so calling through its proxy throws.
		assertThrows(IllegalStateException.class, b::get);

		// the proxy finds a provider registered after the lookup
		ServiceRegister.registerService("S", type + "$RegionB\nappIds=b");
		assertEquals("b", b.get());
	}

}
