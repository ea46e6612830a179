/*
 * Stand-in for the merchant's pay service that CallWebServices calls: an HTTP server on loopback
 * keeping users and orders, signing order info with a key pair of its own, marking orders paid.
 */
package com.priderio.pay.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.*;

/**
 * Answers each GET with a status line, followed by a value line where there is one: 100 on
 * success, 400 for an unknown method or missing input, and 500 with the exception text when
 * answering throws. Order ids count up from 1, and a notify request naming a known orderid marks
 * that order paid.
 */
public class PayService {
	public static class Order {
		public String user;
		public int money;
		public boolean paid;
	}

	public final Set<String> users = new HashSet<String>();
	public final Map<String, Order> orders = new HashMap<String, Order>();
	public final List<String> signed = new ArrayList<String>();
	/** the base URL to set as CallWebServices.strUrl */
	public final String url;
	final HttpServer server;
	final KeyPair keys;

	PayService(int port) throws Exception {
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		url = "http://localhost:" + server.getAddress().getPort() + "/";
		server.createContext("/", this::handle);
		server.start();
	}

	/** starts the service on port (0 picks a free one) */
	public static PayService start(int port) throws Exception {
		return new PayService(port);
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange exchange) throws java.io.IOException {
		String method = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int i = pair.indexOf('=');
			params.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		String answer;
		try {
			answer = answer(method, params);
		} catch (Exception e) {
			answer = "500\n" + e;
		}
		System.out.println("pay service: " + method + " " + params + " -> " + answer.split("\n")[0]);
		byte[] body = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	synchronized String answer(String method, Map<String, String> params) throws Exception {
		String value = params.containsKey("id") ? params.get("id") : params.get("content");
		Order order = orders.get(params.get("orderid"));
		if (method.equals("TVuserlog") && value != null && !value.isEmpty()) {
			users.add(value);
			return "100";
		} else if (method.equals("Get_OrderId") && users.contains(value)) {
			order = new Order();
			order.user = value;
			order.money = Integer.parseInt(params.get("money"));
			String id = String.valueOf(orders.size() + 1);
			orders.put(id, order);
			return "100\n" + id;
		} else if (method.equals("Get_CallbackUrl") && order != null) {
			return "100\n" + url + "notify?orderid=" + params.get("orderid");
		} else if (method.equals("Get_Sign") && value != null && !value.isEmpty()) {
			signed.add(value);
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(keys.getPrivate());
			signature.update(value.getBytes("UTF-8"));
			return "100\n" + Base64.getEncoder().encodeToString(signature.sign());
		} else if (method.equals("notify") && order != null) {
			order.paid = true;
			return "100";
		}
		return "400";
	}
}
