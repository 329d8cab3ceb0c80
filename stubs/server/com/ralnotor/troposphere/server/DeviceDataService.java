// Stand-in for the device data service: PUT /devices/<shortname>/<device id> with Basic auth, user = shortname and
// password = hex SHA-256 of secret + body + device id + shortname; a good one is stored (201 first, then 200), a bad one
// refused with 401. The app sends only what changed since its last PUT, so each body is merged into the stored one.
// Each stored PUT is printed (device data: PUT <path> <merged body>). GET answers the stored data.
package com.ralnotor.troposphere.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.jsonmap.JSONObject;

public class DeviceDataService implements HttpHandler {
	private static final byte[] SECRET = "YOUR_SECRET_HERE".getBytes();
	private final Map<String, JSONObject> stored = new HashMap<String, JSONObject>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String[] parts = exchange.getRequestURI().getPath().split("/");
			if (parts.length != 4) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			String shortname = parts[2], device = parts[3], key = shortname + "/" + device;
			if ("GET".equals(exchange.getRequestMethod())) {
				if (!stored.containsKey(key)) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				Exchanges.answer(exchange, 200, stored.get(key));
				return;
			}
			if (!"PUT".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			byte[] body = Exchanges.read(exchange.getRequestBody());
			MessageDigest hash = MessageDigest.getInstance("SHA-256");
			hash.update(SECRET);
			hash.update(body);
			hash.update(device.getBytes("utf-8"));
			hash.update(shortname.getBytes("utf-8"));
			String expected = "Basic " + Base64.getEncoder().encodeToString(
					(shortname + ":" + String.format("%064x", new BigInteger(1, hash.digest()))).getBytes("US-ASCII"));
			if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			int status = stored.containsKey(key) ? 200 : 201;
			if (status == 201) {
				stored.put(key, new JSONObject());
			}
			stored.get(key).putAll(new JSONObject(body));
			System.out.println("device data: PUT " + exchange.getRequestURI().getPath() + " " + stored.get(key));
			Exchanges.answer(exchange, status, new JSONObject());
		} catch (Exception e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}
}
