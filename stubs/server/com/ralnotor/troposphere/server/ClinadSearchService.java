// Stand-in for the Elasticsearch service the ClinadMenu searches: answers POST _msearch and _search by searching
// the HTML documents of its sections (title: the <h1>; a hit has every query word in its text), and autosuggests title words.
package com.ralnotor.troposphere.server;

import com.mongodb.BasicDBObject;
import com.mongodb.util.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClinadSearchService implements HttpHandler {
	public static final String PATH = "/app/4.2/clinical/es/";
	private static final String[][] SECTIONS = {{"diseases", "app/4.2/clinical/iddx/disease"}, {"pages", "app/4.2/content"}};
	private static final Pattern TITLE = Pattern.compile("<h1>(.*?)</h1>");

	private final File root;

	public ClinadSearchService(File root) {
		this.root = root;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (!"POST".equals(exchange.getRequestMethod()) || !(path.endsWith("/_msearch") || path.endsWith("/_search"))) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			List<Map<String, Object>> docs = documents(new File(root, host), "http://" + host + "/");
			String body = new String(Exchanges.read(exchange.getRequestBody()), "UTF-8");
			Object answer;
			if (path.endsWith("/_msearch")) {
				List<Object> responses = new ArrayList<Object>();
				String[] lines = body.split("\n");
				for (int i = 1; i < lines.length; i += 2) {
					responses.add(search(docs, (Map<?, ?>) JSON.parse(lines[i])));
				}
				answer = new BasicDBObject("responses", responses);
			} else {
				Map<?, ?> query = (Map<?, ?>) JSON.parse(body);
				answer = query.containsKey("facets") ? suggest(docs, query) : search(docs, query);
			}
			Exchanges.answer(exchange, 200, "application/json", JSON.serialize(answer));
		} finally {
			exchange.close();
		}
	}

	private static Object search(List<Map<String, Object>> docs, Map<?, ?> query) {
		String section = (String) path(query, "filter", "term", "section");
		List<String> words = words((String) path(query, "query", "match", "_all"));
		int from = ((Number) query.get("from")).intValue();
		int size = query.containsKey("size") ? ((Number) query.get("size")).intValue() : 10;
		List<Object> found = new ArrayList<Object>();
		for (Map<String, Object> doc : docs) {
			if (doc.get("section").equals(section) && !words.isEmpty() && words((String) doc.get("text")).containsAll(words)) {
				found.add(new BasicDBObject("_id", doc.get("url")).append("fields", new BasicDBObject("title", doc.get("title"))));
			}
		}
		List<Object> page = found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()));
		return new BasicDBObject("hits", new BasicDBObject("total", found.size()).append("hits", new ArrayList<Object>(page)));
	}

	private static Object suggest(List<Map<String, Object>> docs, Map<?, ?> query) {
		String prefix = ((String) path(query, "query", "prefix", "title")).toLowerCase();
		TreeMap<String, Integer> counts = new TreeMap<String, Integer>();
		for (Map<String, Object> doc : docs) {
			for (String word : words((String) doc.get("title"))) {
				if (word.startsWith(prefix)) {
					counts.put(word, counts.containsKey(word) ? counts.get(word) + 1 : 1);
				}
			}
		}
		List<Object> terms = new ArrayList<Object>();
		for (Map.Entry<String, Integer> term : counts.entrySet()) {
			terms.add(new BasicDBObject("term", term.getKey()).append("count", term.getValue()));
		}
		return new BasicDBObject("facets", new BasicDBObject("title", new BasicDBObject("terms", terms)));
	}

	private static List<Map<String, Object>> documents(File hostDir, String hostUrl) throws IOException {
		List<Map<String, Object>> docs = new ArrayList<Map<String, Object>>();
		for (String[] section : SECTIONS) {
			File[] files = new File(hostDir, section[1]).listFiles();
			if (files == null) continue;
			Arrays.sort(files);
			for (File file : files) {
				if (!file.getName().endsWith(".html")) continue;
				String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
				Matcher title = TITLE.matcher(html);
				Map<String, Object> doc = new BasicDBObject("section", section[0]);
				doc.put("url", hostUrl + section[1] + "/" + file.getName());
				doc.put("title", title.find() ? title.group(1) : file.getName());
				doc.put("text", html.replaceAll("<[^>]*>", " "));
				docs.add(doc);
			}
		}
		return docs;
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<String>();
		for (String word : (text == null ? "" : text.toLowerCase()).split("[^\\p{L}\\p{N}]+")) {
			if (!word.isEmpty()) words.add(word);
		}
		return words;
	}

	private static Object path(Map<?, ?> map, String... keys) {
		Object value = map;
		for (String key : keys) {
			value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		}
		return value;
	}
}
