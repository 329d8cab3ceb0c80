/*
 * Builds a small SQLite database of four diseases, their symptom rows, jobs and job tasks in a
 * temporary folder, then runs IddxQueryModel searches against it. Each test fills a criteria map
 * and passes it to rows, which runs the query, refreshes the adapter and reads back every label.
 * Each expected list begins with a count header, followed by disease names in the requested order.
 * The criteria maps are changed in place between assertions, so each later check keeps every key
 * set before it.
 */
package com.ralnotor.troposphere.models;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.widget.BaseAdapter;

import com.ralnotor.troposphere.TroposphereActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IddxQueryModelTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private IddxQueryModel model;

	@Before
	public void setUp() throws Exception {
		// The static activity context is set before the model is built, because the model is made
		// from this state at the end of setUp.
		TroposphereActivity.context = Robolectric.buildActivity(TroposphereActivity.class).get();
		String path = new File(folder.getRoot(), "iddx.db").getPath();
		// The database is made at the same path the model is given below, so the model reads
		// exactly these tables.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		// Symptom rows give Anthrax symptoms 1 (ref 3) and 3 (ref 2), Malaria symptom 1 (ref 3)
		// and Q Fever symptoms 1 (ref 3) and 3 (ref 1). Cellulitis has no symptom or task row.
		for (String sql : new String[] {
				"CREATE TABLE diseases (id INTEGER, name TEXT, category_id INTEGER, acuity INTEGER, bioterrorism INTEGER, immunocompromised INTEGER, global_cases INTEGER, us_cases INTEGER)",
				"INSERT INTO diseases VALUES (1, 'Anthrax', 1, 1, 1, 0, 2000, 1), (2, 'Malaria', 2, 2, 0, 1, 9000000, 2000), (3, 'Cellulitis', 3, 1, 0, 0, 5000, 400000), (4, 'Q Fever', 1, 2, 1, 0, 9000, 150)",
				"CREATE TABLE sas_details (disease_id INTEGER, sas_id INTEGER, ref_num INTEGER)",
				"INSERT INTO sas_details VALUES (1, 1, 3), (1, 3, 2), (2, 1, 3), (4, 1, 3), (4, 3, 1)",
				"CREATE TABLE job_details (job_id INTEGER, job_task_id INTEGER)",
				"INSERT INTO job_details VALUES (1, 1), (1, 2), (2, 1)",
				"CREATE TABLE job_tasks (id INTEGER, name TEXT)",
				"INSERT INTO job_tasks VALUES (1, 'Livestock'), (2, 'Outdoors')",
				"CREATE TABLE job_task_details (job_task_id INTEGER, disease_id INTEGER)",
				"INSERT INTO job_task_details VALUES (1, 1), (1, 4), (2, 2)"}) {
			db.execSQL(sql);
		}
		// The handle is closed before the model opens the file by path, so the model is the only
		// open user.
		db.close();
		model = new IddxQueryModel(path);
	}

	@Test
	public void symptomsMatchAllOrAnyAboveTheSensitivityThreshold() {
		// Requiring both symptoms with a threshold of 1 keeps Anthrax and Q Fever, since both have
		// symptom 3 at ref 2 or 1. Switching to any-match adds Malaria through symptom 1.
		HashMap<String, Object> criteria = criteria("sas_ids", ids(1, 3), "sas_and", true, "sas_ref_num", 1, "order_by", "name");
		assertEquals(Arrays.asList("2 Results", "Anthrax", "Q Fever"), rows(criteria));
		criteria.put("sas_and", false);
		assertEquals(Arrays.asList("3 Results", "Anthrax", "Malaria", "Q Fever"), rows(criteria));
		// At threshold 3 every disease still has symptom 1 at ref 3. Ordering by global_cases puts
		// them 9000000, 9000, 2000. Under all-match no symptom-3 row reaches 3, so nothing is
		// left.
		criteria.put("sas_ref_num", 3);
		criteria.put("order_by", "global_cases");
		assertEquals(Arrays.asList("3 Results", "Malaria", "Q Fever", "Anthrax"), rows(criteria));
		criteria.put("sas_and", true);
		assertEquals(Arrays.asList("No Results"), rows(criteria));
	}

	@Test
	public void categoryAndFlagsNarrowTheDiseases() {
		// An empty criteria map is expected to match no disease at all.
		assertEquals(Arrays.asList("No Results"), rows(new HashMap<String, Object>()));
		// The expected list orders by us_cases from the top (2000, 150, 1) and leaves out
		// Cellulitis, even though it has the largest count.
		HashMap<String, Object> criteria = criteria("category_id", -1000, "order_by", "us_cases");
		assertEquals(Arrays.asList("3 Results", "Malaria", "Q Fever", "Anthrax"), rows(criteria));
		// Bioterrorism keeps Anthrax and Q Fever, and acuity {2} then leaves only Q Fever. The top
		// header reads "1 Results" here.
		criteria.put("bioterrorism", true);
		criteria.put("acuity", ids(2));
		assertEquals(Arrays.asList("1 Results", "Q Fever"), rows(criteria));
	}

	@Test
	public void jobsMatchedByAllGetOneSectionPerTask() {
		// Job 1 has tasks 1 and 2 and job 2 has only task 1, so all-match leaves task 1
		// (Livestock), whose diseases are Anthrax and Q Fever. Each task then gets its own headed
		// section.
		HashMap<String, Object> criteria = criteria("job_ids", ids(1, 2), "job_and", true, "order_by", "name");
		assertEquals(Arrays.asList("2 Results", "Anthrax", "Q Fever",
				"2 Results for the Occupational Hazard: Livestock", "Anthrax", "Q Fever"), rows(criteria));
		// Any-match takes both tasks, so Malaria joins the total. The Outdoors section is expected
		// with the singular "1 Result".
		criteria.put("job_and", false);
		assertEquals(Arrays.asList("3 Results", "Anthrax", "Malaria", "Q Fever",
				"2 Results for the Occupational Hazard: Livestock", "Anthrax", "Q Fever",
				"1 Result for the Occupational Hazard: Outdoors", "Malaria"), rows(criteria));
	}

	/**
	 * getDiseases must run before updateAdapter, and the adapter is read only after both. Each
	 * item is cast to IddxQueryModel.Result.
	 */
	private List<String> rows(HashMap<String, Object> criteria) {
		model.getDiseases(criteria);
		model.updateAdapter();
		BaseAdapter adapter = model.getAdapter();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			labels.add(((IddxQueryModel.Result) adapter.getItem(i)).label);
		}
		return labels;
	}

	private static HashSet<Integer> ids(Integer... ids) {
		return new HashSet<Integer>(Arrays.asList(ids));
	}

	/**
	 * Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException, and a
	 * non-String key throws ClassCastException.
	 */
	private static HashMap<String, Object> criteria(Object... pairs) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}
}
