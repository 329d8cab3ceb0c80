// Stand-in for the MyCME course search web service: answers {"CMEs":[...]} with the courses of its own list
// (mycme/courses.json) whose title or description contains the query's "term", ignoring case.
package com.ralnotor.troposphere.server;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.util.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

public class CourseSearchService implements HttpHandler {
	public static final String PATH = "/app/4.2/mycme/search";
	private static final File COURSES = new File("stubs/content/live.config.example/app/4.2/mycme/courses.json");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String term = Exchanges.query(exchange.getRequestURI().getRawQuery()).get("term");
			term = term == null ? null : term.trim().toLowerCase(Locale.US);
			if (term == null || term.isEmpty()) {
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			BasicDBObject courses = (BasicDBObject) JSON.parse(new String(Files.readAllBytes(COURSES.toPath()), "UTF-8"));
			BasicDBList found = new BasicDBList();
			for (Object item : (BasicDBList) courses.get("CMEs")) {
				BasicDBObject course = (BasicDBObject) item;
				BasicDBObject overview = (BasicDBObject) course.get("Overview");
				String text = course.getString("Title", "") + " " + (overview == null ? "" : overview.getString("Description", ""));
				if (text.toLowerCase(Locale.US).contains(term)) {
					found.add(course);
				}
			}
			Exchanges.answer(exchange, 200, "application/json", JSON.serialize(new BasicDBObject("CMEs", found)));
		} finally {
			exchange.close();
		}
	}
}
