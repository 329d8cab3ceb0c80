/*
 * Answers drug-interaction queries over three indexed tables of drugs, groups and interactions,
 * parsing each entry from its bytes when it is needed. A query first turns names into drug indices
 * by binary search. get_drugs then widens that set with linked Canadian names, trade names and
 * components, and get_interactions lists every interaction reachable through each drug's groups.
 * One drug goes to find_simple, which lists partner drugs from the other side of each interaction.
 * Several drugs go to find_cross, which pairs drugs that share an interaction from different
 * groups. Results are nested maps sorted into five importance classes.
 */
package com.ralnotor.troposphere.utils.proto;

import com.ralnotor.troposphere.models.FastVector;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.InteractionsTextView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class InxSearch {
	/**
	 * Pairs a drug index with its parsed record; overwrite_name holds the drug whose Canadian or
	 * trade list led to this one, so that drug's name can be shown instead.
	 */
	protected class Drg {
		public Drug data;
		public Drug overwrite_name;
		public int ix;

		public Drg(int ix, Drug data) {
			this.ix = ix;
			this.data = data;
		}

		public Drg(int ix, Drug data, Drug overwrite_name) {
			this.ix = ix;
			this.data = data;
			this.overwrite_name = overwrite_name;
		}

		@Override
		public String toString() {
			return "Drg: " + data.getName() + (overwrite_name == null ? "" : "[" + overwrite_name.getName() + "]");
		}
	}

	/**
	 * One interaction reached by a drug through one of its groups; group_ix records that group so
	 * the drug's own side can be told from the other side, and importance picks one of the five
	 * class buckets.
	 */
	protected class Intrctn {
		public Interaction ixn;
		public int ixn_ix;
		public int ixn_id;
		public int importance;
		public int group_ix;
		public Drg drug;

		public Intrctn(int ixn_ix, Interaction ixn, int group_ix, Drg drug) {
			this.ixn_ix = ixn_ix;
			this.group_ix = group_ix;
			this.drug = drug;
			this.ixn_id = ixn.getIxn_id();
			this.importance = ixn.getClass_();
		}

		@Override
		public String toString() {
			return "Inx: " + ((drug == null || drug.data == null) ? "" : drug.data.getName()) + " " + (ixn == null ? "" : ixn.getClass_());
		}
	}

	/**
	 * Tables read by position; getEntry returns the serialized bytes of one entry, which the get
	 * methods parse.
	 */
	private final FastVector drugs;
	private final FastVector groups;
	private final FastVector ixns;

	/**
	 * When set, drug records come from this provider instead of the drugs table, while groups and
	 * interactions are still read from their tables; the blob constructor leaves it null.
	 */
	private InteractionsTextView.DrugProvider drugProvider;

	public InxSearch(byte[] interactions_blob)  {
		// the blob holds the drugs, groups and interactions vectors back to back
		drugs = new FastVector(interactions_blob, 0);
		groups = new FastVector(interactions_blob, drugs.getLength());
		ixns = new FastVector(interactions_blob, drugs.getLength() + groups.getLength());
	}

	public InxSearch(FastVector drugs, FastVector groups, FastVector interactions, InteractionsTextView.DrugProvider provider) {
		this.drugs = drugs;
		this.groups = groups;
		this.ixns = interactions;
		drugProvider = provider;
	}

	/**
	 * Returns one list per drug, in the same order as all_drugs, so callers match each list to its
	 * drug by index; a drug in several groups gets the interactions of all of them.
	 */
	public ArrayList<ArrayList<Intrctn>> get_interactions(ArrayList<Drg> all_drugs) throws IOException {
		// make interactions vectors
		ArrayList<ArrayList<Intrctn>> all_ixns = new ArrayList<ArrayList<Intrctn>>();
		for (Drg drug : all_drugs) {
			ArrayList<Intrctn> ixns_ = new ArrayList<Intrctn>();
			for (int group_ix : drug.data.getGroups()) {
				Group group = getGroup(group_ix);
				for (int ixn_ix : group.getIxns()) {
					Interaction ixn = getInteraction(ixn_ix);
					ixns_.add(new Intrctn(ixn_ix, ixn, group_ix, drug));
				}
			}
			all_ixns.add(ixns_);
		}
		return all_ixns;
	}

	public ArrayList<String> get_drug_names(ArrayList<Integer> drug_ixs) throws IOException {
		ArrayList<String> names = new ArrayList<String>();
		for (int drug_ix : drug_ixs) {
			names.add(getDrug(drug_ix).getName());
		}
		return names;
	}

	/**
	 * Separates names with ", "; an empty list gives an empty string.
	 */
	private static String join(ArrayList<String> names) {
		StringBuilder result = new StringBuilder();
		for (String name : names) {
			if (result.length() > 0) {
				result.append(", ");
			}
			result.append(name);
		}
		return result.toString();
	}

	// ' Make drug info
	// ' prepare info structure for drugs:
	// ' 0) canadians; 1) tradenames; 2) components.
	public ArrayList<HashMap<String, Object>> make_drug_info(Drug drug) throws IOException {
		// Adds one map per non-empty list, so the result has zero to three entries, each flagged
		// by its list key, e.g. "trade" set to true.
		ArrayList<HashMap<String, Object>> info = new ArrayList<HashMap<String, Object>>(3);
		ArrayList<Integer>[] lists = new ArrayList[] {
				drug.getCanada(),
				drug.getTrade(),
				drug.getCompos()};
		String[] propNames = new String[] {
				"canada", "trade", "compos"};
		for (int i = 0; i < 3; ++i) {
			ArrayList<Integer> list = lists[i];
			String key = propNames[i];
			if (list != null && !list.isEmpty()) {
				String names = join(get_drug_names(list));
				// plural is true only for two or more linked drugs; a trade list of [7, 12] gives
				// plural true and other_names built from the names of drugs 7 and 12.
				boolean z = list.size() > 1;
				info.add(Utils.mapFromArray(
						"name", drug.getName(),
						key, true,
						"other_names", names,
						"plural", z));
			}
		}
		return info;
	}

	// ' Get drugs
	// ' Collect the supplied drugs together with their canadian names,
	// ' trade names and components. Fills all_drugs and the info list.
	public void get_drugs(ArrayList<Integer> drugs_to_find, ArrayList<Drg> all_drugs, ArrayList<HashMap<String, Object>> info) throws IOException {
		// Work queue processed front to back: each pass moves the head into all_drugs and appends
		// its linked drugs, so drugs are collected breadth-first with the requested ones first.
		ArrayList<Drg> drugs = new ArrayList<Drg>();
		for (int drug_ix : drugs_to_find) {
			drugs.add(new Drg(drug_ix, getDrug(drug_ix)));
		}
		while (!drugs.isEmpty()) {
			Drg drug_ = drugs.get(0);
			Drug drug = drug_.data;
			all_drugs.add(drug_);
			info.addAll(make_drug_info(drug));
			ArrayList<Integer>[] lists = new ArrayList[] {
					drug.getCanada(),
					drug.getTrade(),
					drug.getCompos()};
			String[] propNames = new String[] {
					"canada", "trade", "compos"};
			for (int i = 0; i < 3; ++i) {
				ArrayList<Integer> list = lists[i];
				String key = propNames[i];
				if (list != null) {
					for (int drug_ix : list) {
						// Canadian and trade entries keep the current drug as overwrite_name so
						// its name can be shown for them; components are queued as plain drugs,
						// and skipped when they were themselves requested so they are not listed
						// twice.
						if (key.equals("canada") || key.equals("trade")) {
							drugs.add(new Drg(drug_ix, getDrug(drug_ix), drug));
						} else {
							if (!drugs_to_find.contains(drug_ix)) {
								drugs.add(new Drg(drug_ix, getDrug(drug_ix)));
							}
						}
					}
				}
			}
			// The head is removed only after its links are queued, and the loop runs until the
			// queue is empty.
			drugs.remove(0);
		}
	}

	/**
	 * With force_generic true, as in find_simple, the record's own name is used even when an
	 * overwrite name exists.
	 */
	public static String make_drug_name(Drg drug, boolean force_generic) {
		return (drug.overwrite_name != null && !force_generic) ? drug.overwrite_name.getName() : drug.data.getName();
	}

	// ' Find simple interactions
	// ' Find drugs interacting with supplied drug.
	// Returns structure with interactions and helpful information.
	public HashMap<String, Object> find_simple(int drug_to_find) throws IOException {
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();

		ArrayList<Integer> drugs_to_find = new ArrayList<Integer>(1);
		drugs_to_find.add(drug_to_find);

		// Get interactions, that is every drug their groups and interaction
		ArrayList<Drg> all_drugs = new ArrayList<Drg>();
		ArrayList<HashMap<String, Object>> info = new ArrayList<HashMap<String, Object>>();
		get_drugs(drugs_to_find, all_drugs, info);
		ArrayList<ArrayList<Intrctn>> ixns = get_interactions(all_drugs);

		Group group;
		Drug drug2;

		// all_drugs and ixns share indices, so ixns.get(i) holds the interactions of drug i.
		for (int i = 0; i < all_drugs.size(); i++) {
			Drg drug = all_drugs.get(i);
			// Stays null until a partner is found, so a drug with no partners adds no entry to
			// result.
			ArrayList<HashMap<String, Object>> interactions = null;
			for (Intrctn ixn : ixns.get(i)) {
				// Picks the group on the other side: for an interaction between groups 4 and 9, a
				// drug reached through 9 gets 4 (group1), and a drug reached through 4 gets 9
				// (group2).
				int group_ix = getInteraction(ixn.ixn_ix).getGroup1();
				if (group_ix == ixn.group_ix) {
					group_ix = getInteraction(ixn.ixn_ix).getGroup2();
				}
				group = getGroup(group_ix);
				for (int drug_ix : group.getDrugs()) {
					drug2 = getDrug(drug_ix);
					if (interactions == null) {
						interactions = create_interactions_vector();
					}
					// importance indexes the five-entry class vector directly, so it must lie in 0
					// to 4.
					ArrayList<HashMap<String, Object>> tmpInteractions = ((ArrayList<HashMap<String, Object>>) interactions.get(ixn.importance).get("interactions"));
					interactions.get(ixn.importance).put("class" + ixn.importance, true);
					interactions.get(ixn.importance).put("has_interactions", true);
					String drugName = drug2.getName();
					tmpInteractions.add(Utils.mapFromArray("drug2", drugName, "drug2_encoded", URLEncoder.encode(drugName), "id", ixn.ixn_id));
				}
			}
			if (interactions != null) {
				String drugName = make_drug_name(drug, true);
				result.add(Utils.mapFromArray("drug1", drugName, "drug1_encoded", URLEncoder.encode(drugName), "classes", interactions));
			}
		}

		// Partners within each class are ordered by name, ignoring case.
		for (HashMap<String, Object> drugResult : result) {
			ArrayList<HashMap<String, ?>> classes = (ArrayList<HashMap<String, ?>>) drugResult.get("classes");
			for (HashMap<String, ?> class_ : classes) {
				final ArrayList<HashMap<String, ?>> interactions = (ArrayList<HashMap<String, ?>>) class_.get("interactions");
				if (interactions != null) {
					Collections.sort(interactions, new Comparator<HashMap<String, ?>>() {
						@Override
						public int compare(HashMap<String, ?> lhs, HashMap<String, ?> rhs) {
							String drug1 = (String) lhs.get("drug2");
							String drug2 = (String) rhs.get("drug2");
							return drug1.compareToIgnoreCase(drug2);
						}
					});
				}
			}
		}

		return Utils.mapFromArray(
				"info", info,
				"result", result,
				"is_info", !info.isEmpty(),
				"is_result", !result.isEmpty());
	}

	public HashMap<String, Object> find_cross(ArrayList<Integer> drugs_to_find) throws IOException {
		ArrayList<HashMap<String, Object>> result = null;

		ArrayList<Drg> all_drugs = new ArrayList<Drg>();
		ArrayList<HashMap<String, Object>> info = new ArrayList<HashMap<String, Object>>();
		get_drugs(drugs_to_find, all_drugs, info);
		ArrayList<ArrayList<Intrctn>> ixns = get_interactions(all_drugs);

		// Here it gets tricky. We have collected ALL the interactions for ALL
		// the drugs. Now we have to cross match interactions by ixn_ix

		for (int i = 0; i < ixns.size(); i++) {
			ArrayList<Intrctn> ixns1 = ixns.get(i);
			for (int j = i + 1; j < ixns.size(); j++) {
				ArrayList<Intrctn> ixns2 = ixns.get(j);
				for (Intrctn ixn1 : ixns1) {
					for (Intrctn ixn2 : ixns2) {
						// The same interaction reached through different groups puts the two drugs
						// on opposite sides of it; equal groups mean both came from the same side,
						// which is not an interaction between them.
						if (ixn1.ixn_ix == ixn2.ixn_ix && ixn1.group_ix != ixn2.group_ix) { // matched
							if (result == null) {
								result = create_interactions_vector();
							}
							String drug1 = make_drug_name(ixn1.drug, false);
							String drug2 = make_drug_name(ixn2.drug, false);
							// Both matched entries refer to one interaction record, so
							// ixn1.importance gives the class for the pair.
							result.get(ixn1.importance).put("class" + ixn1.importance, true);
							result.get(ixn1.importance).put("has_interactions", true);
							ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result.get(ixn1.importance).get("interactions");
							list.add(Utils.mapFromArray(
									"drug1", drug1, "drug1_encoded", URLEncoder.encode(drug1),
									"drug2", drug2, "drug2_encoded", URLEncoder.encode(drug2),
									"id", ixn1.ixn_id));
						}
					}
				}
			}
		}

		if (result != null) {
			for (HashMap<String, Object> class_ : result) {
				ArrayList<HashMap<String, Object>> interactions = (ArrayList<HashMap<String, Object>>) class_.get("interactions");
				// Orders by drug1 and then by drug2, case-sensitively, unlike the case-insensitive
				// sort in find_simple.
				Collections.sort(interactions, new Comparator<HashMap<String, Object>>() {
					@Override
					public int compare(HashMap<String, Object> map1, HashMap<String, Object> map2) {
						String drug1 = (String) map1.get("drug1");
						String drug2 = (String) map2.get("drug1");
						if (!drug1.equals(drug2)) {
							return drug1.compareTo(drug2);
						} else {
							drug1 = (String) map1.get("drug2");
							drug2 = (String) map2.get("drug2");
							return drug1.compareTo(drug2);
						}
					}
				});
			}
		}

		// result stays null when no pair matched, which is why is_result checks for null.
		return Utils.mapFromArray(
				"info", info,
				"result", result,
				"is_info", !info.isEmpty(),
				"is_result", (result != null && !result.isEmpty()));
	}

	/**
	 * Reads from the provider when one is set; otherwise it parses the entry at this index in the
	 * drugs table.
	 */
	private Drug getDrug(int id) throws IOException {
		if (drugProvider != null) {
			return drugProvider.getDrug(id);
		} else {
			byte[] data = drugs.getEntry(id);
			return Drug.parseFrom(data);
		}
	}

	private Group getGroup(int groupId) throws IOException {
		byte[] data = groups.getEntry(groupId);
		return Group.parseFrom(data);
	}

	private Interaction getInteraction(int id) throws IOException {
		byte[] data = ixns.getEntry(id);
		return Interaction.parseFrom(data);
	}

	/**
	 * Builds five buckets, each with class_id "classN", a "classN" flag set to false and an empty
	 * interactions list; has_interactions is only added when a bucket gets an entry.
	 */
	public static ArrayList<HashMap<String, Object>> create_interactions_vector() {
		ArrayList<HashMap<String, Object>> vector = new ArrayList<HashMap<String, Object>>(5);
		for (int i = 0; i < 5; i++) {
			vector.add(Utils.mapFromArray(
					"class_id", "class" + i,
					"class" + i, false,
					"interactions", new ArrayList<HashMap<String, Object>>()));
		}
		return vector;
	}

	/**
	 * Assumes drug entries are sorted by name ignoring case, and returns the matching index or the
	 * insertion point, which can equal the count. With names a, c, e: the key "b" narrows to index
	 * 1 (c), and the key "f" gives 3.
	 */
	private int bsearch(String text) throws IOException {
		int lo = 0, hi = drugs.getCount();
		while (lo < hi) {
			final int i = (lo + hi) / 2;
			String name = getDrug(i).getName();
			int cmp = name.compareToIgnoreCase(text);
			if (cmp == 0) {
				return i;
			}
			if (cmp < 0) {
				lo = i + 1;
			} else {
				hi = i;
			}
		}
		return lo;
	}

	public HashMap<String, Object> getInteractions(String[] names) throws IOException {
		ArrayList<Integer> ids = new ArrayList<Integer>(names.length);
		for (String name : names) {
			// The name is lower-cased and trimmed before the case-insensitive search.
			// Names not found in the drug list are skipped.
			String key = name.toLowerCase().trim();
			int ix = bsearch(key);
			// The bound check covers an insertion point past the end, and the name check covers a
			// non-match, so neither adds an id.
			if (ix < drugs.getCount() && getDrug(ix).getName().compareToIgnoreCase(key) == 0) {
				ids.add(ix);
			}
		}
		// One resolved name goes to find_simple; a single unresolved name leaves ids empty and
		// falls to find_cross, which finds nothing.
		return (names.length == 1 && !ids.isEmpty() ? find_simple(ids.get(0)) : find_cross(ids));
	}

	/**
	 * Counts by name through getInteractions, so drugs whose names do not resolve are dropped.
	 */
	public int getInteractionCount(Drug[] drugs) throws IOException {
		String[] names = new String[drugs.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = drugs[i].getName();
		}

		int count = 0;
		HashMap<String, Object> resultMap = getInteractions(names);
		// find_simple nests class buckets under "classes" for each drug, while find_cross returns
		// the class buckets directly with "interactions" at the top, so both shapes are counted.
		ArrayList<HashMap<String, Object>> results = (ArrayList<HashMap<String, Object>>) resultMap.get("result");
		if (results != null) {
			for (HashMap<String, Object> result : results) {
				ArrayList<HashMap<String, Object>> classes = (ArrayList<HashMap<String, Object>>) result.get("classes");
				if (classes == null) {
					List<?> inx = (List<?>) result.get("interactions");
					if (inx != null) {
						count += inx.size();
					}
				} else {
					for (HashMap<String, Object> map : classes) {
						List<?> inx = (List<?>) map.get("interactions");
						if (inx != null) {
							count += inx.size();
						}
					}
				}
			}
		}
		return count;
	}
}
