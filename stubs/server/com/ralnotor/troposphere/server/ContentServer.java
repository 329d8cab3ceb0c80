// Stand-in for the app's content web service (not to be had): serves the files of stubs/content/<host>/<path>
// over http on port 80 of the address stubs/hosts gives live.config.example (127.0.0.1), the Host header (without its port) choosing the folder; 404 when there is no such file.
// Content-Type: the text of the file <path>.type when there is one, else by extension: .html and .mustache text/html,
// .json application/json, .png image/png, any other application/octet-stream.
// ETag (MD5 of the body), answered with 304 to a matching If-None-Match: the app's cache revalidates with it.
// -Dprestitial=<ad server page> serves the config with its XAXIS prestitial at that page (demo/video: the VAST video ad);
// -Dads=google serves it with GoogleAds in place of XAXISAds.
// Requests for metrics.example (the analytics' tracking server) are printed, each on a line with its body, kept in METRICS_RECEIVED, and answered 200.
package com.ralnotor.troposphere.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentServer {
	private static final File ROOT = new File("stubs/content");
	private static final String CONFIG = "/app/4.2/config/config.json";
	/** The tracking server of the config's Adobe Mobile settings: its requests are printed, and answered 200. */
	private static final String METRICS = "metrics.example";
	/** The requests for METRICS since the server started, as printed. */
	public static final List<String> METRICS_RECEIVED = new CopyOnWriteArrayList<String>();
	private static HttpServer server;
	private static final Map<String, byte[]> REPLACED = new ConcurrentHashMap<String, byte[]>();

	public static synchronized void start() throws IOException {
		if (server != null) return;
		String config = new String(Files.readAllBytes(new File(ROOT, "live.config.example" + CONFIG).toPath()), "UTF-8");
		String served = config.replace("\"page_name\": \"demo/prestitial\"", "\"page_name\": \"" + System.getProperty("prestitial", "demo/prestitial") + "\"");
		if ("google".equals(System.getProperty("ads"))) {
			// GoogleAds in place of XAXISAds: both take the app's ad handler, so a config lists one.
			served = served.replaceFirst("\\{\"class_name\": \"XAXISAds\".*\\},", "{\"class_name\": \"GoogleAds\", "
					+ "\"ad_unit_prefix\": \"/6499/example/\", \"prestitial\": {\"ad_unit\": \"/6499/example/interstitial\"}},");
		}
		if (!served.equals(config)) {
			replace(CONFIG, served.getBytes("UTF-8"));
		}
		server = bind(new InetSocketAddress(InetAddress.getByName("live.config.example"), 80));
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.createContext(CourseSearchService.PATH, new CourseSearchService());
		server.createContext(CertificateEmailService.PATH, new CertificateEmailService());
		server.createContext(CertificateBankService.PATH, new CertificateBankService());
		server.createContext(ClinadSearchService.PATH, new ClinadSearchService(ROOT));
		server.createContext("/app/4.2/changesets/", new ChangesetService(ROOT));
		server.createContext("/devices/", new DeviceDataService());
		server.createContext("/app/4.2/ws/ralnotor/", new LoginService());
		server.createContext(AgsService.PATH, new AgsService());
		server.createContext(WilmingtonService.PATH, new WilmingtonService());
		HaymarketService haymarket = new HaymarketService();
		server.createContext(HaymarketService.PATH, haymarket);
		server.createContext(HaymarketService.MYCME + "account/", haymarket);
		server.createContext(CourseService.PATH, new CourseService());
		server.createContext(PollService.PATH, new PollService(ROOT));
		server.createContext(TrackingService.PATH, new TrackingService());
		server.start();
	}

	/** Binds the port, waiting a little while the JVM of an earlier test class still holds it. */
	private static HttpServer bind(InetSocketAddress address) throws IOException {
		for (int attempt = 1; ; attempt++) {
			try {
				return HttpServer.create(address, 0);
			} catch (java.net.BindException e) {
				if (attempt == 50) {
					throw e;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException interrupted) {
					throw e;
				}
			}
		}
	}

	/** Serves body at path (as /app/4.2/config/config.json) instead of its file: a test's way to start the app on another config. */
	public static void replace(String path, byte[] body) {
		REPLACED.put(path, body);
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void serve(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host != null && host.startsWith(METRICS)) {
			String request = METRICS + ": " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(Exchanges.read(exchange.getRequestBody()), "UTF-8");
			METRICS_RECEIVED.add(request);
			System.out.println(request);
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		if (!"GET".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			return;
		}
		File file = host == null ? null : new File(new File(ROOT, host.replaceFirst(":\\d+$", "")), exchange.getRequestURI().getPath());
		byte[] body = REPLACED.get(exchange.getRequestURI().getPath());
		if (body == null && (file == null || !file.isFile())) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		send(exchange, contentType(file), body != null ? body : Files.readAllBytes(file.toPath()));
	}

	/** Answers the body with its ETag (the MD5 of the body), or 304 to a matching If-None-Match. */
	static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		String etag = "\"" + md5(body) + "\"";
		exchange.getResponseHeaders().set("ETag", etag);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
			exchange.sendResponseHeaders(304, -1);
			return;
		}
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
	}

	static String contentType(File file) throws IOException {
		File type = new File(file.getPath() + ".type");
		if (type.isFile()) return new String(Files.readAllBytes(type.toPath()), "UTF-8").trim();
		String name = file.getName();
		if (name.endsWith(".html") || name.endsWith(".mustache")) return "text/html";
		if (name.endsWith(".json")) return "application/json";
		if (name.endsWith(".png")) return "image/png";
		return "application/octet-stream";
	}

	private static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
