// Stand-in for the MyCME certificate email web service: GET ?SubscriberId=&CourseId=|ExternalExamId= records the request
// and answers {MessageCode:0} when the exam history of that Haymarket account (stubs/content/haymarket-accounts.json) has a certificate for it.
package com.ralnotor.troposphere.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class CertificateEmailService implements HttpHandler {
	public static final String PATH = "/app/4.2/mycme/ws/email_certificate";
	private static final File ACCOUNTS = new File("stubs/content/haymarket-accounts.json");

	public static final List<String> SENT = new ArrayList<String>();

	private final JSONObject accounts;

	public CertificateEmailService() throws IOException {
		accounts = new JSONObject(Files.readAllBytes(ACCOUNTS.toPath()));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> params = Exchanges.query(exchange.getRequestURI().getRawQuery());
			String subscriber = params.get("SubscriberId");
			boolean external = params.containsKey("ExternalExamId") && !params.get("ExternalExamId").isEmpty();
			String course = external ? params.get("ExternalExamId") : params.get("CourseId");
			if (subscriber == null || subscriber.isEmpty() || course == null || course.isEmpty()) {
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			JSONObject answer;
			String email = certificateOwner(subscriber, course, external);
			if (email != null) {
				synchronized (SENT) {
					SENT.add(email + " " + (external ? "exam " : "course ") + course);
				}
				answer = new JSONObject("MessageCode", 0, "MessageText", "The certificate was sent.");
			} else {
				answer = new JSONObject("MessageCode", 2, "MessageText", "There is no certificate for this course.");
			}
			Exchanges.answer(exchange, 200, answer, "no-store");
		} finally {
			exchange.close();
		}
	}

	/** The email address of the account with this id when its exam history has a certificate for the course, else null. */
	private String certificateOwner(String subscriber, String course, boolean external) {
		for (String email : accounts.keySet()) {
			JSONObject account = accounts.getJSONObject(email);
			JSONArray exams = account.optJSONArray("ExamHistory");
			if (!subscriber.equals(account.optString("Id")) || exams == null) continue;
			for (int i = 0; i < exams.size(); i++) {
				JSONObject exam = exams.getJSONObject(i);
				String id = String.valueOf(exam.optInt(external ? "ExternalExamId" : "ActivityId"));
				if (exam.optBoolean("IsExternalExam") == external && id.equals(course) && exam.optJSONObject("Certificate") != null) {
					return email;
				}
			}
		}
		return null;
	}
}
