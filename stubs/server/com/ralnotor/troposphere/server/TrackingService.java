// Stand-in for the ad server's tracking: GET /track/<event> (a VAST ad's impression and video events) is recorded,
// printed, and answered 204.
package com.ralnotor.troposphere.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingService implements HttpHandler {
	public static final String PATH = "/track/";

	/** The events tracked since the server started, in the order they arrived. */
	public static final List<String> TRACKED = new CopyOnWriteArrayList<String>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String event = exchange.getRequestURI().getPath().substring(PATH.length());
			TRACKED.add(event);
			System.out.println("tracked: " + event);
			exchange.sendResponseHeaders(204, -1);
		} finally {
			exchange.close();
		}
	}
}
