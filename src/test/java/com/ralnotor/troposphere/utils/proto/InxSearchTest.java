/*
 * Builds a tiny interaction database in memory and queries it through InxSearch, which returns
 * nested maps. With one name it lists each matched drug, and trade names under their own name,
 * with five class slots of partners. With several names it reports only interactions that join two
 * entered drugs lying in opposite groups. is_result tells whether anything was found. The helpers
 * encode drugs, groups and interactions as protobuf records and frame each list as a FAST vector.
 */
package com.ralnotor.troposphere.utils.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jarlehansen.protobuf.javame.output.OutputWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InxSearchTest {
	// drugs 0 Aspirin (trade: Bayer), 1 Bayer, 2 ibuprofen, 3 Naproxen, 4 Warfarin;
	// groups 0 {Aspirin, Bayer}, 1 {ibuprofen, Naproxen}, 2 {Warfarin};
	// interactions 0: class 2, id 7, groups 0-1; 1: class 0, id 8, groups 0-2.
	private final InxSearch search = new InxSearch(blob());

	@Test
	public void singleDrugGroupsPartnersByClassSortedIgnoringCase() throws IOException {
		HashMap<String, Object> found = search.getInteractions(new String[] {"warfarin"});
		List<HashMap<String, Object>> result = list(found.get("result"));
		assertEquals(1, result.size());
		assertEquals("Warfarin", result.get(0).get("drug1"));
		List<HashMap<String, Object>> classes = list(result.get(0).get("classes"));
		// Slot 0 holds group 0 through interaction 1 (class 0). Slot 2 has class2 false and no
		// has_interactions key, because Warfarin's group takes part in no class-2 interaction.
		assertEquals(5, classes.size());
		assertEquals(true, classes.get(0).get("class0"));
		assertEquals(true, classes.get(0).get("has_interactions"));
		assertEquals("[Aspirin, Bayer]", names(classes.get(0), "drug2"));
		assertEquals(false, classes.get(2).get("class2"));
		assertEquals(null, classes.get(2).get("has_interactions"));

		found = search.getInteractions(new String[] {"Aspirin"});
		result = list(found.get("result"));
		// the trade name is listed under its own name, each partner list in its class slot
		assertEquals("Aspirin", result.get(0).get("drug1"));
		assertEquals("Bayer", result.get(1).get("drug1"));
		classes = list(result.get(0).get("classes"));
		// Interaction 0 (class 2) joins Aspirin's group 0 to group 1, and interaction 1 (class 0)
		// joins it to group 2, so each partner list lands in the slot of its class.
		assertEquals("[ibuprofen, Naproxen]", names(classes.get(2), "drug2"));
		assertEquals("[Warfarin]", names(classes.get(0), "drug2"));
		// info holds one entry per name entered; Aspirin's carries its trade flag and its trade
		// name as other_names.
		HashMap<String, Object> info = list(found.get("info")).get(0);
		assertEquals(true, info.get("trade"));
		assertEquals("Bayer", info.get("other_names"));
		assertEquals(false, info.get("plural"));

		// a name missing from the list finds nothing, not the drug after it
		assertEquals(false, search.getInteractions(new String[] {"warfarim"}).get("is_result"));
	}

	/**
	 * Two drugs of one group never match, because the fixture has interactions only between groups
	 * 0-1 and 0-2.
	 */
	@Test
	public void crossMatchesOnlyDrugsReachingAnInteractionFromOppositeGroups() throws IOException {
		HashMap<String, Object> sameGroup = search.getInteractions(new String[] {"ibuprofen", "naproxen"});
		assertEquals(false, sameGroup.get("is_result"));

		HashMap<String, Object> found = search.getInteractions(new String[] {"Warfarin", "Naproxen", "Aspirin"});
		assertEquals(true, found.get("is_result"));
		List<HashMap<String, Object>> classes = list(found.get("result"));
		// drug1 is the one entered first; Bayer is reached through Aspirin's trade names, so it is shown as Aspirin
		assertEquals("[Naproxen, Naproxen]", names(classes.get(2), "drug1"));
		assertEquals("[Aspirin, Aspirin]", names(classes.get(2), "drug2"));
		// id 7 is interaction 0, the class-2 one between groups 0 and 1.
		assertEquals(7, list(classes.get(2).get("interactions")).get(0).get("id"));
		assertEquals("[Warfarin, Warfarin]", names(classes.get(0), "drug1"));
		assertEquals("[Aspirin, Aspirin]", names(classes.get(0), "drug2"));
		// No class-1 interaction exists, so slot 1 lacks the key rather than holding false.
		assertFalse(classes.get(1).containsKey("has_interactions"));
		assertTrue(search.getInteractionCount(new Drug[] {drug("Ibuprofen"), drug("Aspirin")}) == 2);
	}

	/**
	 * Only the name is set, which is the one field that Drug parsing requires.
	 */
	private static Drug drug(String name) {
		return Drug.newBuilder().setName(name).build();
	}

	@SuppressWarnings("unchecked")
	private static List<HashMap<String, Object>> list(Object value) {
		return (List<HashMap<String, Object>>) value;
	}

	/**
	 * Collects one key from every interaction in a class slot, in list order, and prints them with
	 * ArrayList.toString, e.g. [Aspirin, Bayer]; the slot must have an interactions list.
	 */
	private static String names(HashMap<String, Object> class_, String key) {
		List<Object> names = new ArrayList<Object>();
		for (HashMap<String, Object> ixn : list(class_.get("interactions"))) {
			names.add(ixn.get(key));
		}
		return names.toString();
	}

	/**
	 * Writes three vectors back to back: drugs, groups, interactions. Indexes inside the records
	 * are positions within their own vector. Checked IOException is rethrown unchecked so that the
	 * field initializer can call this method.
	 */
	private static byte[] blob() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Aspirin's trade value 1 is the index of Bayer; -1 leaves field 3 out.
			vector(out, drug("Aspirin", 0, 1), drug("Bayer", 0, -1), drug("ibuprofen", 1, -1), drug("Naproxen", 1, -1), drug("Warfarin", 2, -1));
			// Each group lists the interactions it takes part in. Group 0 is in both, group 1 in
			// interaction 0 and group 2 in interaction 1, matching each interaction's group pair.
			vector(out, group(new int[] {0, 1}, new int[] {0, 1}), group(new int[] {2, 3}, new int[] {0}), group(new int[] {4}, new int[] {1}));
			vector(out, ixn(2, 7, 0, 1), ixn(0, 8, 0, 2));
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Field 1 is the name, 2 the group index, and 3 the optional trade index.
	 */
	private static byte[] drug(String name, int group, int trade) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputWriter writer = new OutputWriter(bytes);
		writer.writeString(1, name);
		writer.writeInt(2, group);
		if (trade >= 0) {
			writer.writeInt(3, trade);
		}
		return bytes.toByteArray();
	}

	/**
	 * Every drug index is written as a repeated field 1, then every interaction index as a
	 * repeated field 2.
	 */
	private static byte[] group(int[] drugs, int[] ixns) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputWriter writer = new OutputWriter(bytes);
		for (int drug : drugs) {
			writer.writeInt(1, drug);
		}
		for (int ixn : ixns) {
			writer.writeInt(2, ixn);
		}
		return bytes.toByteArray();
	}

	private static byte[] ixn(int class_, int id, int group1, int group2) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Interaction.newBuilder().setClass_(class_).setIxn_id(id).setGroup1(group1).setGroup2(group2).build().writeFields(new OutputWriter(bytes));
		return bytes.toByteArray();
	}

	/**
	 * The header is the magic FAST, the total length, the record count, then count+1 big-endian
	 * offsets measured from the vector start. Example with records of 10 and 12 bytes: the header
	 * is 4*(3+2+1)=24, so the offsets are 24, 34, 46 and the length is 46.
	 */
	private static void vector(ByteArrayOutputStream blob, byte[]... records) throws IOException {
		int offset = 4 * (3 + records.length + 1);
		int length = offset;
		for (byte[] record : records) {
			length += record.length;
		}
		DataOutputStream out = new DataOutputStream(blob);
		out.writeBytes("FAST");
		out.writeInt(length);
		out.writeInt(records.length);
		out.writeInt(offset);
		for (byte[] record : records) {
			// Each write stores the end of one record, which is also the start of the next; the
			// last offset equals length.
			out.writeInt(offset += record.length);
		}
		for (byte[] record : records) {
			out.write(record);
		}
	}
}
