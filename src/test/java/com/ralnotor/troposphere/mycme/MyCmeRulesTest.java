/*
 * Tests three MyCME rules directly, outside any screen flow, by reaching private methods and
 * fields through reflection. The first picks recommended courses for a stored user profile. The
 * second finds the certificate in an exam history. The third checks the multipart upload body and
 * its progress callbacks. setUp builds the two controllers while the static context is null, then
 * installs an activity and main-looper handler for the code under test.
 */
package com.ralnotor.troposphere.mycme;

import android.os.Handler;
import android.os.Looper;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.controllers.MyCmeCertificateController;
import com.ralnotor.troposphere.core.controllers.MyCmeHomeController;
import com.ralnotor.troposphere.io.ProgressMultiPartEntity;

import org.apache.http_android.entity.ContentType;
import org.apache.http_android.entity.mime.content.InputStreamBody;
import org.apache.http_android.entity.mime.content.StringBody;
import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules MyCME rests on: which courses are recommended to a user, which exam holds a course's certificate, the upload body. */
@RunWith(RobolectricTestRunner.class)
public class MyCmeRulesTest {
	private MyCmeHomeController home;
	private MyCmeCertificateController certificate;

	@Before
	public void setUp() {
		// Controllers are made while no activity is set, so that Config does not try to load.
		TroposphereActivity.context = null;
		// The controllers get a null argument, and their fields are filled by reflection in each
		// test.
		home = new MyCmeHomeController(null);
		certificate = new MyCmeCertificateController(null);
		TroposphereActivity.context = Robolectric.buildActivity(TroposphereActivity.class).get();
		TroposphereActivity.handler = new Handler(Looper.getMainLooper());
	}

	@Test
	public void recommendsByProfessionThenSpecialtyThenTopicSkippingUsedCoursesUpToTheLimit() throws Exception {
		// The current user id 77 points to account details with profession 20, specialties 1
		// (primary) and 2 (secondary), and topic 30.
		Localstorage.put("http://localstorage/haymarket/user/current.json", "{\"id\":\"77\"}".getBytes("UTF-8"));
		Localstorage.put("http://localstorage/haymarket/77/account_details.json", ("{\"Profession\":{\"Id\":20},"
				+ "\"Specialties\":{\"Primary\":{\"Id\":1},\"Secondary\":{\"Id\":2}},\"Topics\":[{\"Id\":30}]}").getBytes("UTF-8"));
		// Course 1 matches specialty 2. Course 2 matches profession 20 but is already used. Course
		// 3 matches nothing, and course 4 has no Overview. Course 5 matches topic 30 and course 6
		// matches specialty 1.
		JSONArray courses = new JSONArray(Arrays.asList(
				course(1, "Professions", 21, "Specialties", 2),
				course(2, "Professions", 20, "Topics", 99),
				course(3, "Specialties", 5, "Topics", 31),
				new JSONObject("Id", 4),
				course(5, "Topics", 30, "Specialties", 6),
				course(6, "Specialties", 1, "Topics", 32)));
		set(home, "resources", new JSONObject("recommended_limit", 2));
		set(home, "usedIds", new ArrayList<Integer>(Arrays.asList(2)));
		Method method = MyCmeHomeController.class.getDeclaredMethod("getUserRecommendedItems", JSONArray.class);
		method.setAccessible(true);
		List<?> recommended = (List<?>) method.invoke(home, courses);
		// With the limit of 2 and course 2 skipped as used, courses 1 and 5 are expected. Course
		// 6, whose specialty is the primary one, is not among them.
		assertEquals(Arrays.asList(1, 5), ids(recommended));
	}

	@Test
	public void certificateIsTheExamWhoseActivityOrExternalExamIdIsTheCourse() throws Exception {
		// Exam a is not external, with activity 9 and external id 7. Exam b is external, with
		// activity 9 and external id 7. Exam c is external, with activity 0 and external id 9.
		JSONObject history = new JSONObject("ExamHistory", new JSONArray(Arrays.asList(
				exam(false, 9, 7, "a.pdf"), exam(true, 9, 7, "b.pdf"), exam(true, 0, 9, "c.pdf"))));
		AsynchronousController.AsyncState state = new AsynchronousController.AsyncState();
		state.value = history;
		HashMap<String, AsynchronousController.AsyncState> states = new HashMap<String, AsynchronousController.AsyncState>();
		// prepareExam reads the history from the async state stored under exam_history.
		states.put("exam_history", state);
		set(certificate, "asyncStates", states);
		Method prepare = MyCmeCertificateController.class.getDeclaredMethod("prepareExam");
		prepare.setAccessible(true);

		set(certificate, "courseId", 7);
		prepare.invoke(certificate);
		assertEquals("b.pdf", ((JSONObject) get(certificate, "certificate")).search("Certificate.CertificateURL"));
		set(certificate, "courseId", 9);
		prepare.invoke(certificate);
		assertEquals("a.pdf", ((JSONObject) get(certificate, "certificate")).search("Certificate.CertificateURL"));
	}

	@Test
	public void multipartBodyCarriesBothPartsAndProgressCountsEveryByteWritten() throws Exception {
		final List<Long> progress = new ArrayList<Long>();
		// The listener records each running byte count it receives, in order.
		ProgressMultiPartEntity entity = new ProgressMultiPartEntity(new ProgressMultiPartEntity.ProgressListener() {
			@Override
			public void transferred(long num) {
				progress.add(num);
			}
		});
		// 5000 bytes in which only the first two are set. They are searched for later to show the
		// binary part arrives unchanged.
		byte[] jpeg = new byte[5000];
		jpeg[0] = (byte) 0xFF;
		jpeg[1] = (byte) 0xD8;
		entity.addPart("file", new InputStreamBody(new ByteArrayInputStream(jpeg), ContentType.create("image/jpeg"), "file"));
		entity.addPart("meta", new StringBody("{\"credit_type_id\":1}", ContentType.APPLICATION_JSON));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);

		String body = new String(out.toByteArray(), "ISO-8859-1");
		String type = entity.getContentType().getValue();
		assertTrue(type, type.startsWith("multipart/form-data; boundary="));
		// The boundary is taken from the content type up to any following parameter, then used to
		// check both part openings and the closing marker.
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0];
		// Parts are expected in the order added, so the file part comes first.
		assertTrue(body, body.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"file\"\r\n"));
		assertTrue(body, body.contains("Content-Disposition: form-data; name=\"meta\"\r\nContent-Type: application/json; charset=UTF-8")
				&& body.contains("\r\n\r\n{\"credit_type_id\":1}\r\n--" + boundary + "--"));
		assertTrue(body.contains("Content-Type: image/jpeg\r\nContent-Transfer-Encoding: binary\r\n\r\n\u00ff\u00d8"));
		// The last progress value must equal the total size written.
		assertEquals(Long.valueOf(out.size()), progress.get(progress.size() - 1));
		// Each later value must be strictly larger than the one before it.
		for (int i = 1; i < progress.size(); i++) {
			assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
		}
	}

	/**
	 * Builds a course whose Overview has two keyed arrays, each holding one object with the given
	 * Id.
	 */
	private static JSONObject course(int id, String key1, int id1, String key2, int id2) {
		return new JSONObject("Id", id, "Overview", new JSONObject(
				key1, new JSONArray(Arrays.asList(new JSONObject("Id", id1))),
				key2, new JSONArray(Arrays.asList(new JSONObject("Id", id2)))));
	}

	private static JSONObject exam(boolean external, int activityId, int externalId, String url) {
		return new JSONObject("IsExternalExam", external, "ActivityId", activityId, "ExternalExamId", externalId,
				"Certificate", new JSONObject("CertificateURL", url));
	}

	/**
	 * Each item is cast to JSONObject, and its Id is read in list order.
	 */
	private static List<Integer> ids(List<?> courses) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Object course : courses) {
			ids.add(((JSONObject) course).getInt("Id"));
		}
		return ids;
	}

	/**
	 * Walks up from the object's class so that fields declared on a superclass are found too. It
	 * throws only when no class declares the name.
	 */
	private static Field field(Object target, String name) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target, value);
	}

	private static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target);
	}
}
