/*
 * Drives MyCmeCourseController's private state handling through reflection, without a screen flow.
 * A course with two contents is loaded, and #SaveAnswer fragments are fed to updateState. The test
 * then checks what the answers map keeps, saves the state, and reads back the progress percentage
 * and a freshly loaded copy. Finally it merges the course into an in-progress list. The same state
 * map object is changed in place and saved twice, so the order of the steps matters.
 */
package com.ralnotor.troposphere.mycme;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.core.controllers.MyCmeCourseController;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** MyCME course state: answers recorded from #SaveAnswer links, saved per user and course, resumed, and the progress and in-progress list read from it. */
@RunWith(RobolectricTestRunner.class)
public class CourseStateRulesTest {
	/**
	 * The storage key that saveState writes to for course 101 without a logged-in user. It is used
	 * here to prove nothing was written yet.
	 */
	private static final String STATE_URL = "http://localstorage/mycme/user/anonymous/course_state/101.json";

	@Test
	public void answersAreRecordedSavedAndResumed() throws Exception {
		TroposphereActivity.context = Robolectric.buildActivity(TroposphereActivity.class).get();
		TroposphereActivity.handler = new Handler(Looper.getMainLooper());
		MyCmeCourseController course = course();
		Map<String, Object> state = (Map<String, Object>) get(course, "state");
		// content_length is 2, the number of entries in the Contents array set up by course().
		assertEquals(2, state.get("content_length"));

		set(course, "view", new View(TroposphereActivity.context));
		// Empty items in answer_ids are dropped, so "5021,,5023" is stored as the list [5021,
		// 5023].
		call(course, "updateState", "x#SaveAnswer?content_id=1012&question_id=502&answer_ids=5021,,5023");
		// For question 503 a text answer is followed by answer_id=5, and only {answer_id=5}
		// remains afterwards.
		call(course, "updateState", "x#SaveAnswer?content_id=1012&question_id=503&answer_text=Lower");
		call(course, "updateState", "x#SaveAnswer?content_id=1012&question_id=503&answer_id=5");
		// For question 501 an answer_id is followed by an empty answer_ids, and the stored
		// {answer_id=7} is expected to stay as it was.
		call(course, "updateState", "x#SaveAnswer?content_id=1012&question_id=501&answer_id=7");
		call(course, "updateState", "x#SaveAnswer?content_id=1012&question_id=501&answer_ids=");
		// A link with no answer parameter leaves no entry for question 504.
		call(course, "updateState", "x#SaveAnswer?content_id=1012&question_id=504");
		Map<String, Object> answers = (Map<String, Object>) ((Map<String, Object>) state.get("answers")).get("1012");
		assertEquals(Arrays.asList(5021, 5023), ((Map<String, Object>) answers.get("502")).get("answer_ids"));
		assertEquals("{answer_id=5}", answers.get("503").toString());
		assertEquals("{answer_id=7}", answers.get("501").toString());
		assertFalse(answers.containsKey("504"));

		HtmlView page = new HtmlView(TroposphereActivity.context);
		set(course, "htmlView", page);
		// The saveState flag is still unset at this point, so this call must not write to storage.
		course.saveState();
		assertNull("nothing is saved before the first page is shown", Localstorage.get(STATE_URL));
		set(course, "saveState", true);
		state.put("progress", 1);
		((Map<String, Object>) state.get("content")).put("id", 1012);
		// With the flag set and progress 1 out of content_length 2, the saved course reads back as
		// 50 percent.
		course.saveState();
		assertEquals(Float.valueOf(50f), Utils.getMyCmeCourseProgress(101));

		// A second controller built by course() loads what was just saved. Content id, scroll
		// position and answer lists come back from storage, not from shared objects.
		MyCmeCourseController resumed = course();
		Map<String, Object> saved = (Map<String, Object>) get(resumed, "state");
		assertEquals(1012, ((Map<String, Object>) saved.get("content")).get("id"));
		assertEquals(page.getScrollY(), ((Map<String, Object>) saved.get("content")).get("scroll_position"));
		assertEquals(Arrays.asList(5021, 5023), ((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) saved.get("answers")).get("1012")).get("502")).get("answer_ids"));

		// Progress 0 with a current content id set is expected to give 25 percent.
		state.put("progress", 0);
		course.saveState();
		assertEquals("a started course shows half a section done", Float.valueOf(25f), Utils.getMyCmeCourseProgress(101));

		// Given a list holding only course 102, this course (101) is placed before it. Passing
		// that result back returns null, because 101 is already present.
		byte[] list = resumed.updateInProgress("[{\"Id\":102}]".getBytes());
		assertEquals(Arrays.asList(101, 102), Arrays.asList(new JSONArray(new String(list)).getJSONObject(0).get("Id"), new JSONArray(new String(list)).getJSONObject(1).get("Id")));
		assertNull("a course already listed is not added again", resumed.updateInProgress(list));
	}

	/**
	 * The constructor gets null, and resources and courseId are filled in by reflection. loadState
	 * needs both fields in place before it runs.
	 */
	private static MyCmeCourseController course() throws Exception {
		MyCmeCourseController course = new MyCmeCourseController(null);
		set(course, "resources", new JSONObject("{\"Id\":101,\"Contents\":[{\"Id\":1011},{\"Id\":1012}]}"));
		set(course, "courseId", 101);
		call(course, "loadState");
		return course;
	}

	private static Field field(Object target, String name) throws Exception {
		// The field may be declared on a superclass, so each class up to Object is tried in turn.
		// NoSuchFieldException is thrown only when none declares it.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target);
	}

	private static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target, value);
	}

	/**
	 * Methods are matched by name and argument count, and when there are arguments the first
	 * parameter must be a String. This tells updateState(String) apart from any overload. Only
	 * methods declared on the object's own class are searched.
	 */
	private static void call(Object target, String name, Object... args) throws Exception {
		for (Method m : target.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length
					&& (args.length == 0 || m.getParameterTypes()[0] == String.class)) {
				m.setAccessible(true);
				m.invoke(target, args);
				return;
			}
		}
		throw new NoSuchMethodException(name);
	}
}
