/*
 * Stand-in for the platform's JSON helpers, over Jackson.
 */
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils {

	private static final ObjectMapper mapper = new ObjectMapper();

	private JSONUtils() {
	}

	public static <T> T cast(String json, Class<T> type) throws IOException {
		return mapper.readValue(json, type);
	}

}
