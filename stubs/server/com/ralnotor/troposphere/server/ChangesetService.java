// Stand-in for the content service's changesets: GET <dir>/N.bson builds, from the documents it holds in <dir>/N/,
// a stream of BSON documents {r: path relative to <dir>/.., v: body, h: headers, s: 200}, and one {r} (no h: delete)
// for each path listed in <dir>/N.deleted. ETag (MD5 of the stream), 304 to a matching If-None-Match.
package com.ralnotor.troposphere.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bson.BasicBSONEncoder;
import org.bson.BasicBSONObject;

public class ChangesetService implements HttpHandler {
	private final File root;

	public ChangesetService(File root) {
		this.root = root;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			File file = new File(new File(root, host), path);
			File docs = new File(file.getPath().replaceFirst("\\.bson$", ""));
			if (!"GET".equals(exchange.getRequestMethod()) || !path.endsWith(".bson") || !docs.isDirectory()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			ContentServer.send(exchange, "application/octet-stream", changeset(docs, new File(docs.getPath() + ".deleted")));
		} catch (Exception e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private static byte[] changeset(File docs, File deleted) throws IOException {
		List<File> files = new ArrayList<File>();
		collect(docs, files);
		Collections.sort(files);
		BasicBSONEncoder encoder = new BasicBSONEncoder();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String prefix = docs.getPath() + File.separator;
		for (File f : files) {
			BasicBSONObject entry = new BasicBSONObject("r", f.getPath().substring(prefix.length()).replace(File.separatorChar, '/'));
			entry.put("v", Files.readAllBytes(f.toPath()));
			entry.put("h", "Content-Type: " + ContentServer.contentType(f) + "\nCache-Control: max-age=86400");
			entry.put("s", 200);
			out.write(encoder.encode(entry));
		}
		if (deleted.isFile()) {
			for (String line : Files.readAllLines(deleted.toPath())) {
				if (!line.trim().isEmpty()) {
					out.write(encoder.encode(new BasicBSONObject("r", line.trim())));
				}
			}
		}
		return out.toByteArray();
	}

	private static void collect(File dir, List<File> out) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				collect(f, out);
			} else if (!f.getName().endsWith(".type")) {
				out.add(f);
			}
		}
	}
}
