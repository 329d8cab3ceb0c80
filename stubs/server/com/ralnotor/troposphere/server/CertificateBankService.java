// Stand-in for the MyCME certificate bank web service: a multipart POST with a JPEG "file" and a JSON "meta" part
// (subscriber_id, provider_name, credit_type_id, completion_date in s) is stored under target/bank-uploads and answered 201;
// a part missing or wrong is answered 400 with a text/plain message.
package com.ralnotor.troposphere.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsonmap.JSONObject;

public class CertificateBankService implements HttpHandler {
	public static final String PATH = "/app/4.2/mycme/ws/bank";
	private static final File STORE = new File("target/bank-uploads");

	public static final List<JSONObject> STORED = new ArrayList<JSONObject>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			int at = type == null ? -1 : type.indexOf("boundary=");
			if (at < 0 || !type.startsWith("multipart/form-data")) {
				Exchanges.answer(exchange, 400, "text/plain", "The upload must be multipart/form-data.");
				return;
			}
			Map<String, byte[]> parts = parts(Exchanges.read(exchange.getRequestBody()), type.substring(at + 9).split(";")[0].replace("\"", "").trim());
			byte[] file = parts.get("file");
			JSONObject meta = parts.containsKey("meta") ? new JSONObject(new String(parts.get("meta"), "UTF-8")) : null;
			String error = null;
			if (file == null || file.length < 3 || (file[0] & 0xFF) != 0xFF || (file[1] & 0xFF) != 0xD8) {
				error = "Please add a photo of the certificate.";
			} else if (meta == null) {
				error = "The certificate details are missing.";
			} else if (meta.optString("subscriber_id", "").isEmpty()) {
				error = "Please log in to upload certificates.";
			} else if (meta.optString("provider_name", "").trim().isEmpty()) {
				error = "Please enter the provider.";
			} else if (meta.optInt("credit_type_id", 0) <= 0) {
				error = "Please choose the credit type.";
			} else if (meta.optLong("completion_date", 0) > System.currentTimeMillis() / 1000 + 86400) {
				error = "The completion date can't be in the future.";
			}
			if (error != null) {
				Exchanges.answer(exchange, 400, "text/plain", error);
				return;
			}
			int id;
			synchronized (STORED) {
				STORED.add(meta);
				id = STORED.size();
			}
			STORE.mkdirs();
			Files.write(new File(STORE, id + ".jpg").toPath(), file);
			Files.write(new File(STORE, id + ".json").toPath(), meta.toString().getBytes("UTF-8"));
			Exchanges.answer(exchange, 201, "application/json", new JSONObject("Id", id).toString());
		} finally {
			exchange.close();
		}
	}

	private static Map<String, byte[]> parts(byte[] body, String boundary) throws IOException {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		byte[] delimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		int start = indexOf(data, delimiter, 0);
		while (start >= 0) {
			int from = start + delimiter.length + 2;
			int next = indexOf(data, delimiter, from);
			if (next < 0) break;
			int headersEnd = indexOf(data, "\r\n\r\n".getBytes("ISO-8859-1"), from);
			if (headersEnd > 0 && headersEnd < next) {
				String headers = new String(data, from, headersEnd - from, "ISO-8859-1");
				int name = headers.indexOf("name=\"");
				if (name >= 0) {
					parts.put(headers.substring(name + 6, headers.indexOf('"', name + 6)), Arrays.copyOfRange(data, headersEnd + 4, next));
				}
			}
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
