/*
 * Stand-in for an IBM FlashSystem 840 array's REST API, which is not here. It serves one array's
 * data, read from a JSON file ("versions" and "endpoints"), on 127.0.0.1, and holds none of the
 * project's logic. Usage: FS840ArrayStandIn <port> <username> <password> <data file>
 */
package com.me.opstor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class FS840ArrayStandIn {
	
	private final JSONObject data;
	private final String username;
	private final String password;
	private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
	
	private FS840ArrayStandIn(JSONObject data, String username, String password) {
		this.data = data;
		this.username = username;
		this.password = password;
	}
	
	/**
	 * Starts serving; port 0 takes a free port, which the returned server tells.
	 */
	public static HttpServer start(int port, String username, String password, String dataFile) throws IOException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		FS840ArrayStandIn array = new FS840ArrayStandIn(data, username, password);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", array::handle);
		server.start();
		return server;
	}
	
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("Array stand-in serving " + args[3] + " at http://127.0.0.1:" + server.getAddress().getPort());
	}
	
	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		JSONArray versions = data.optJSONArray("versions");
		JSONObject endpoints = data.optJSONObject("endpoints");
		String[] parts = path.substring(1).split("/", 2);
		int status = 404;
		String body = "";
		if (path.equals("/")) {
			if (versions != null) {
				status = 200;
				body = versions.toString();
			}
		}
		else if (parts.length < 2 || versions == null || !versions.toList().contains(parts[0])) {
			status = 404;
		}
		else if (parts[1].equals("auth")) {
			if (username.equals(exchange.getRequestHeaders().getFirst("X-Auth-Username"))
					&& password.equals(exchange.getRequestHeaders().getFirst("X-Auth-Password"))) {
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				status = 200;
				body = new JSONObject().put("token", token).toString();
			}
			else {
				status = 403;
			}
		}
		else if (!tokens.contains(exchange.getRequestHeaders().getFirst("X-Auth-Token"))) {
			status = 403;
		}
		else if (endpoints != null && endpoints.has(parts[1])) {
			status = 200;
			body = endpoints.get(parts[1]).toString();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
