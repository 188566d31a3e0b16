/*
 * Helpers for the REST calls. sendGET fetches one response body over HttpURLConnection. The
 * getXFromY methods read typed values out of nested maps and lists, giving null instead of
 * throwing when a container is null, an index is out of range, a key is missing or a value has the
 * wrong type. getLatestVersion picks the newer of two dotted versions. Callers share one instance
 * through getInstance, and it keeps no state between calls.
 */
package com.me.opstor.utils.storageapi;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class StorageAPIUtil {
	
	private static final StorageAPIUtil INSTANCE = new StorageAPIUtil();
	
	public static StorageAPIUtil getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Sends a GET with the given headers (may be null) and returns the response body. An answer
	 * that is not 2xx throws, naming the URL and the status.
	 */
	public String sendGET(String url, Properties headers, int timeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("GET");
			// The same value bounds both connecting and each read; 0, the StorageInstanceBuilder
			// default, means no limit for HttpURLConnection.
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			if (headers != null) {
				for (String name : headers.stringPropertyNames()) {
					connection.setRequestProperty(name, headers.getProperty(name));
				}
			}
			// getResponseCode is what sends the request, so every header has to be set before this
			// line.
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("GET " + url + " answered HTTP " + status);
			}
			// The body is always decoded as UTF-8, whatever charset the response declares.
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		finally {
			// Runs on every exit, including the IOException thrown for a non-2xx status.
			connection.disconnect();
		}
	}
	
	/**
	 * The string getters turn any non-null value into text with String.valueOf, so a stored number
	 * 4 comes back as "4"; the list and map getters give null unless the value really is a List or
	 * a Map.
	 */
	public String getStringFromMap(Map map, String key) {
		Object value = map != null ? map.get(key) : null;
		return value != null ? String.valueOf(value) : null;
	}
	
	public String getStringFromList(List list, int index) {
		Object value = list != null && index >= 0 && index < list.size() ? list.get(index) : null;
		return value != null ? String.valueOf(value) : null;
	}
	
	public List getListFromMap(Map map, String key) {
		Object value = map != null ? map.get(key) : null;
		return value instanceof List ? (List) value : null;
	}
	
	public Map getMapFromList(List list, int index) {
		Object value = list != null && index >= 0 && index < list.size() ? list.get(index) : null;
		return value instanceof Map ? (Map) value : null;
	}
	
	/**
	 * Returns the newer of two dotted versions, comparing part by part as numbers, so "1.10" is
	 * newer than "1.9". A null or empty side gives the other.
	 */
	public String getLatestVersion(String first, String second) {
		if (first == null || first.isEmpty()) {
			return second;
		}
		if (second == null || second.isEmpty()) {
			return first;
		}
		// split takes a regex, hence the escaped dot.
		String[] firstParts = first.split("\\.");
		String[] secondParts = second.split("\\.");
		for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
			// A missing part counts as 0. For "1.0.1" against "1.0", the parts tie at 1 and 0,
			// then 1 beats the padded 0, so "1.0.1" wins. A part that is not a number, such as
			// "v2", makes parseInt throw NumberFormatException.
			int firstPart = i < firstParts.length ? Integer.parseInt(firstParts[i]) : 0;
			int secondPart = i < secondParts.length ? Integer.parseInt(secondParts[i]) : 0;
			if (firstPart != secondPart) {
				return firstPart > secondPart ? first : second;
			}
		}
		// Equal on every part, as "1.0" and "1.0.0" are, so the first argument is returned.
		return first;
	}
}
