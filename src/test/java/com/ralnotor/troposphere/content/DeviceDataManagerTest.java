/*
 * Selects oncology in the topics modal and applies it. It then polls the stub server's device
 * record, whose URL combines Config's shortname and the vendor id, until the stored JSON shows the
 * topic.
 */
package com.ralnotor.troposphere.content;

import com.ralnotor.troposphere.host.Start;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceDataManagerTest {
	private static final String TOPICS = "http://live.config.example/app/4.2/content/modal/topics.json";

	@Rule
	public Start app = new Start();

	@Test
	public void aTopicChangeIsPutWithItsAuthAndStoredByTheServer() throws Exception {
		app.boot();
		app.step("url:" + TOPICS);
		// Fragment links drive the modal: TopicGroupSelect picks a topic, and Apply commits the
		// selection.
		app.step("link:" + TOPICS + "#TopicGroupSelect?topic_id=oncology");
		app.step("link:" + TOPICS + "#Apply");
		app.step("url:http://live.config.example/app/4.2/content/page.html");
		String stored = "";
		// Polls up to 120 times, 250 ms apart, which is about 30 seconds.
		for (int i = 0; i < 120 && !stored.contains("oncology"); i++) {
			Thread.sleep(250);
			stored = get("http://live.config.example/devices/" + Config.getString("shortname") + "/" + Utils.getVendorId());
		}
		assertTrue(stored, stored.contains("\"topic_groups\"") && stored.contains("oncology") && stored.contains("\"platform_id\""));
	}

	/**
	 * Plain HttpURLConnection GET. Any status other than 200 gives an empty string, so the poll
	 * just tries again; otherwise the body is read in 1 KB chunks until read stops returning bytes
	 * and is decoded as UTF-8.
	 */
	private static String get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (conn.getResponseCode() != 200) {
			return "";
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
