/*
 * Stand-in for the host program's JSON helper, which is not part of this project. It only hands
 * on to org.json, so the project's code can run outside the host.
 */
package com.adventnet.me.opmanager.server.api;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIUtil {
	
	private static final APIUtil INSTANCE = new APIUtil();
	
	public static APIUtil getInstance() {
		return INSTANCE;
	}
	
	public List JSONArrayToList(JSONArray array) {
		return array.toList();
	}
	
	public Map JSONObjectToMap(JSONObject object) {
		return object.toMap();
	}
}
