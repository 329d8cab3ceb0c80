// Stand-in for the ClinadPoll web service: POST .../submit {Id, PublicationId, SubscriberId, Exam} keeps the answers,
// GET .../results?slideshow_id= computes each answer's share of the submissions from all answers kept (polls: stubs/content/.../clinical/poll/modal/<Id>.json).
package com.ralnotor.troposphere.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class PollService implements HttpHandler {
	public static final String PATH = "/app/4.2/ws/poll/";

	private final File polls;
	private final Map<Integer, List<JSONObject>> submissions = new HashMap<Integer, List<JSONObject>>();

	public PollService(File root) {
		polls = new File(root, "live.config.example/app/4.2/clinical/poll/modal");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith("/submit") && "POST".equals(exchange.getRequestMethod())) {
				JSONObject body = new JSONObject(new String(Exchanges.read(exchange.getRequestBody()), "UTF-8"));
				submit(exchange, body.optInt("Id", -1), body.optJSONObject("Exam"));
			} else if (path.endsWith("/results") && "GET".equals(exchange.getRequestMethod())) {
				String query = exchange.getRequestURI().getQuery();
				String id = query == null ? "" : query.replaceFirst("^(.*&)?slideshow_id=([^&]*).*$", "$2");
				results(exchange, id.matches("\\d+") ? Integer.parseInt(id) : -1);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private synchronized void submit(HttpExchange exchange, int id, JSONObject exam) throws IOException {
		JSONObject poll = poll(id);
		if (poll == null || exam == null) {
			Exchanges.answer(exchange, 200, unknown(), "no-cache");
			return;
		}
		list(id).add(exam);
		Exchanges.answer(exchange, 200, new JSONObject("Message", new JSONObject("MessageCode", 0), "Exam", tally(poll, list(id))), "no-cache");
	}

	private synchronized void results(HttpExchange exchange, int id) throws IOException {
		JSONObject poll = poll(id);
		if (poll == null) {
			Exchanges.answer(exchange, 200, unknown(), "no-cache");
			return;
		}
		JSONObject slideShow = new JSONObject("Id", id, "Exam", tally(poll, list(id)));
		Exchanges.answer(exchange, 200, new JSONObject("Message", new JSONObject("MessageCode", 0), "SlideShow", slideShow), "no-cache");
	}

	/** The poll's questions and answers in its order, each answer with the number and share of submissions that chose it. */
	private static JSONObject tally(JSONObject poll, List<JSONObject> exams) {
		JSONArray questions = new JSONArray();
		for (Object q : poll.getJSONObject("Exam").getJSONArray("Questions")) {
			JSONObject question = (JSONObject) q;
			List<Object> chosen = new ArrayList<Object>();
			int answered = 0;
			for (JSONObject exam : exams) {
				JSONObject given = find(exam.optJSONArray("Questions"), question.get("Id"));
				boolean any = false;
				for (Object a : given == null ? new JSONArray() : given.optJSONArray("Answers")) {
					if (((JSONObject) a).optBoolean("IsSelected")) {
						chosen.add(((JSONObject) a).get("Id"));
						any = true;
					}
				}
				answered += any ? 1 : 0;
			}
			JSONArray answers = new JSONArray();
			for (Object a : question.getJSONArray("Answers")) {
				Object answerId = ((JSONObject) a).get("Id");
				int count = 0;
				for (Object c : chosen) {
					count += c.equals(answerId) ? 1 : 0;
				}
				answers.add(new JSONObject("Id", answerId, "AnswerResponses", count,
						"Percentage", answered == 0 ? 0 : Math.round(100f * count / answered)));
			}
			questions.add(new JSONObject("Id", question.get("Id"), "Answers", answers));
		}
		return new JSONObject("Questions", questions);
	}

	private static JSONObject find(JSONArray questions, Object id) {
		for (Object q : questions == null ? new JSONArray() : questions) {
			if (id.equals(((JSONObject) q).get("Id"))) {
				return (JSONObject) q;
			}
		}
		return null;
	}

	private JSONObject poll(int id) throws IOException {
		File file = new File(polls, id + ".json");
		return id < 0 || !file.isFile() ? null : new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	private List<JSONObject> list(int id) {
		List<JSONObject> list = submissions.get(id);
		if (list == null) {
			list = new ArrayList<JSONObject>();
			submissions.put(id, list);
		}
		return list;
	}

	private static JSONObject unknown() {
		return new JSONObject("Message", new JSONObject("MessageCode", -1, "MessageText", "No such poll."));
	}
}
