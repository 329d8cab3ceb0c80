// Stand-in for the MyCME course web service: POST .../submit grades a post-test against the answer key of
// stubs/content/mycme_answer_key.json or counts a poll vote; GET .../claim?c=&s= grants credits to a subscriber who passed.
package com.ralnotor.troposphere.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class CourseService implements HttpHandler {
	public static final String PATH = "/app/4.2/mycme/course/";
	private static final File ANSWER_KEY = new File("stubs/content/mycme_answer_key.json");
	private static final String PROFILE_URL = "http://live.config.example/app/4.2/mycme/profile.html";

	private final JSONObject key;
	private final Map<String, Integer> attempts = new HashMap<String, Integer>();
	private final Set<String> passed = new HashSet<String>();
	private final Map<String, Integer> votes = new HashMap<String, Integer>();

	public CourseService() throws IOException {
		key = new JSONObject(new String(Files.readAllBytes(ANSWER_KEY.toPath()), "UTF-8"));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith("/submit") && "POST".equals(exchange.getRequestMethod())) {
				submit(exchange, new JSONObject(new String(Exchanges.read(exchange.getRequestBody()), "UTF-8")));
			} else if (path.endsWith("/claim") && "GET".equals(exchange.getRequestMethod())) {
				claim(exchange, Exchanges.query(exchange.getRequestURI().getRawQuery()));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private synchronized void submit(HttpExchange exchange, JSONObject body) throws IOException {
		JSONObject course = key.optJSONObject(String.valueOf(body.opt("Id")));
		JSONObject content = body.optJSONObject("Content");
		if (course == null || content == null || content.optJSONArray("Questions") == null) {
			Exchanges.answer(exchange, 400, new JSONObject("Message", new JSONObject("MessageCode", 4, "MessageText", "Unknown course.")), "no-cache");
			return;
		}
		List<JSONObject> questions = content.getJSONArray("Questions").toJSONList();
		JSONArray errors = new JSONArray();
		boolean complete = true;
		for (JSONObject question : questions) {
			boolean answered = !selected(question).isEmpty() || !question.optString("AnswerText", "").isEmpty();
			complete &= answered;
			errors.add(new JSONObject("Type", question.opt("Type"), "Error", answered ? "" : "Please answer this question."));
		}
		String type = content.optString("Type", "");
		if (!complete) {
			Exchanges.answer(exchange, 200, new JSONObject("Message", new JSONObject("MessageCode", 2, "MessageText", "Unanswered questions."),
					"Content", new JSONObject("Type", type, "UserMessage", "Answer every question before submitting.", "Questions", errors)), "no-cache");
		} else if (content.has("PollId")) {
			Exchanges.answer(exchange, 200, new JSONObject("Message", new JSONObject("MessageCode", 0),
					"Content", new JSONObject("Type", type, "Questions", new JSONArray(Collections.singletonList(vote(course, questions.get(0)))))), "no-cache");
		} else {
			Exchanges.answer(exchange, 200, grade(course, body, content, questions), "no-cache");
		}
	}

	private JSONObject vote(JSONObject course, JSONObject question) {
		List<Integer> chosen = selected(question);
		List<JSONObject> answers = question.getJSONArray("Answers").toJSONList();
		int total = 0;
		for (JSONObject a : answers) {
			String id = String.valueOf(a.opt("Id"));
			int count = (votes.containsKey(id) ? votes.get(id) : 0) + (chosen.contains(a.getInt("Id")) ? 1 : 0);
			votes.put(id, count);
			total += count;
		}
		JSONArray results = new JSONArray();
		for (JSONObject a : answers) {
			int count = votes.get(String.valueOf(a.opt("Id")));
			results.add(new JSONObject("Id", a.opt("Id"), "AnswerResponses", count, "Percentage", total == 0 ? 0 : Math.round(100f * count / total),
					"IsSelected", chosen.contains(a.getInt("Id"))));
		}
		JSONObject poll = course.optJSONObject("polls") == null ? null : course.getJSONObject("polls").optJSONObject(String.valueOf(question.opt("Id")));
		JSONObject result = new JSONObject("Type", question.opt("Type"), "Answers", results);
		if (poll != null) {
			result.put("Explanation", poll.optString("explanation"));
		}
		return result;
	}

	private JSONObject grade(JSONObject course, JSONObject body, JSONObject content, List<JSONObject> questions) {
		JSONObject keys = course.getJSONObject("questions");
		int scored = 0;
		int correct = 0;
		JSONArray results = new JSONArray();
		for (JSONObject question : questions) {
			JSONObject qkey = keys.optJSONObject(String.valueOf(question.opt("Id")));
			JSONObject result = new JSONObject("Type", question.opt("Type"));
			if (qkey != null) {
				List<Object> right = qkey.getJSONArray("correct");
				List<Integer> chosen = selected(question);
				JSONArray answers = new JSONArray();
				for (JSONObject a : question.getJSONArray("Answers").toJSONList()) {
					answers.add(new JSONObject("Id", a.opt("Id"), "IsCorrect", right.contains(a.opt("Id")), "IsSelected", chosen.contains(a.getInt("Id"))));
				}
				result.put("Answers", answers);
				scored++;
				if (chosen.size() == right.size() && chosen.containsAll(right)) {
					correct++;
				}
			}
			results.add(result);
		}
		int percentage = scored == 0 ? 100 : Math.round(100f * correct / scored);
		boolean isPassed = percentage >= course.getInt("pass_mark");
		String subscriber = subscriber(body.opt("SubscriberId"));
		String attemptKey = subscriber + "/" + body.opt("Id");
		int attempt = (attempts.containsKey(attemptKey) ? attempts.get(attemptKey) : 0) + 1;
		attempts.put(attemptKey, attempt);
		if (isPassed) {
			passed.add(attemptKey);
			for (int i = 0; i < questions.size(); i++) {
				JSONObject qkey = keys.optJSONObject(String.valueOf(questions.get(i).opt("Id")));
				if (qkey != null) {
					results.getJSONObject(i).put("CorrectAnswer", qkey.optString("correct_answer"));
					results.getJSONObject(i).put("Explanation", qkey.optString("explanation"));
				}
			}
		}
		String message = isPassed ? "You passed with " + percentage + "%."
				: "You scored " + percentage + "%; " + course.getInt("pass_mark") + "% is needed to pass. Try again.";
		return new JSONObject("Message", new JSONObject("MessageCode", 0),
				"Content", new JSONObject("Type", content.optString("Type", ""), "Attempts", attempt, "Percentage", percentage,
						"IsPassed", isPassed, "ShowAnswers", isPassed, "UserMessage", message, "Questions", results));
	}

	private synchronized void claim(HttpExchange exchange, Map<String, String> params) throws IOException {
		String subscriber = subscriber(params.get("s"));
		if (!passed.contains(subscriber + "/" + params.get("c"))) {
			Exchanges.answer(exchange, 403, new JSONObject("Message", new JSONObject("MessageCode", 3, "MessageText", "The post-test has not been passed.")), "no-cache");
		} else if (subscriber.isEmpty()) {
			Exchanges.answer(exchange, 200, new JSONObject("IsCompleteProfile", false, "InCompleteProfileURL", PROFILE_URL), "no-cache");
		} else {
			Exchanges.answer(exchange, 200, new JSONObject("IsCompleteProfile", true), "no-cache");
		}
	}

	private static String subscriber(Object id) {
		return id == null ? "" : id.toString();
	}

	private static List<Integer> selected(JSONObject question) {
		List<Integer> ids = new ArrayList<Integer>();
		JSONArray answers = question.optJSONArray("Answers");
		if (answers != null) {
			for (JSONObject a : answers.toJSONList()) {
				Object selected = a.opt("IsSelected");
				if (Boolean.TRUE.equals(selected) || (selected instanceof Number && ((Number) selected).intValue() != 0)) {
					ids.add(a.getInt("Id"));
				}
			}
		}
		return ids;
	}
}
