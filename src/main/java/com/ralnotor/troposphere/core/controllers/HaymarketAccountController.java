/*
 * Drives an account screen built from four HtmlViews (navbar, header, menu, main) and shows either
 * an exam-history page or an account-settings page in the main view. handleJump, URL fragments and
 * notifications set content_mode and call refresh. refresh queues asynchronous template and data
 * downloads under the keys "navbar", "header", "menu", "context" and "main", then posts view
 * sizing to the UI handler. Navbar, menu and header render as each of their downloads arrives.
 * Main content renders only after every download finishes, with the "context" exam data reshaped
 * by build_context. cancelDownloadingResources destroys the view and nulls the fields, after which
 * refresh returns immediately because main is null.
 */
package com.ralnotor.troposphere.core.controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.IndicatorContainer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class HaymarketAccountController extends AsynchronousController {
	
	/**
	 * Values for content_mode; only these two are ever assigned.
	 */
	public static final int EXAM_HISTORY = 1;
	public static final int ACCOUNT_SETTINGS = 2;
	
	private IndicatorContainer mainView;
	private HtmlView navbar;
	private HtmlView menu;
	private HtmlView main;
	private HtmlView header;
	/**
	 * Window in seconds within which the most recent exam gets IsNew; with the default of 0 the
	 * flag is set only for an exam dated later than now.
	 */
	private int new_course_time_limit;
	private int content_mode; // one of the EXAM_HISTORY, ACCOUNT_SETTINGS
								// values
	private String location;
	
	public HaymarketAccountController(NavigationManager navManager) {
		// Gives the superclass the manager and this content-type string.
		super(navManager, "application/x-haymarket-account+json");
	}

	@Override
	public void init() throws Exception {
		this.content_mode = EXAM_HISTORY;
		this.new_course_time_limit = Config.opt(
				this.getAddress("new_course_time_limit"), 0);
		// Observers are bound by method name: logout clears persisted providers and refreshes,
		// while login, registration and reload all just call refresh.
		NotificationCenter.addObserver(this, "haymarket.logout", "onLogout");
		NotificationCenter.addObserver(this, "haymarket.login", "refresh");
		NotificationCenter.addObserver(this, "haymarket.registration",
				"refresh");
		
		NotificationCenter.addObserver(this, "haymarket.reload_account_data", "refresh");
	}

	@Override
	protected void createView() {
		// view and mainView refer to the same inflated container.
		this.view = mainView = (IndicatorContainer) TroposphereActivity
				.getActivity().getLayoutInflater()
				.inflate(R.layout.mycme_account, null);

		this.navbar = (HtmlView) this.mainView.findViewById(R.id.navbar);
		this.navbar.setController(this);
		this.navbar.setScrollEnabled(false);

		this.menu = (HtmlView) this.mainView.findViewById(R.id.menu);
		this.menu.setController(this);
		this.menu.setScrollEnabled(false);

		this.main = (HtmlView) this.mainView.findViewById(R.id.html);
		this.main.setController(this);
		// Only main shows a loading indicator; refresh calls showIndicator on it before queuing
		// downloads.
		this.main.setHasIndicator(true);
		this.main.disableZoom();
		this.main.setLayerType(View.LAYER_TYPE_NONE);
		
		this.header = (HtmlView) this.mainView.findViewById(R.id.header);
		this.header.setController(this);
		this.header.setHasIndicator(false);
		this.header.setScrollEnabled(false);

	}

	@Override
	public boolean handleJump(CacheResponse request) {
		// When checkLink rejects the request, nothing is changed and false is returned.
		if (this.checkLink(request)) {
			this.location = request.getLocation();
			this.resources = request.getResources();
			// Mode is reset on every jump, so a jump without a settings fragment always starts on
			// exam history.
			this.content_mode = EXAM_HISTORY;
			
			String url = request.getURL();
			// Account settings is also forced when resources have no exam_history entry, since the
			// exam-history branch of refresh would then have no data URL.
			if(url.contains("#AccountSettings") || url.contains("#AccountSettingsJump") ||  this.resources.get("exam_history") == null) {
				this.content_mode = ACCOUNT_SETTINGS;
			}
			
			// refresh queues the downloads before the container is handed to the layout manager.
			this.refresh();
			this.manager.getLayoutManager().setMainView(this.mainView);
			return true;
		}
		return false;
	}

	public void refresh() {		
		// main is null before createView and after cancelDownloadingResources, so refresh is a
		// no-op then.
		if(this.main == null) { return; }
		
		// clearView runs only on the UI thread; from any other thread the old page stays until the
		// new content is loaded over it.
		if(Utils.isUiThread()) {
			this.main.clearView();
		}
		
		this.main.showIndicator();
		// Calls the superclass version directly, because this class's override would destroy the
		// view and null every field.
		super.cancelDownloadingResources();
		
		if (this.mainView != null && this.location != null) {
			
			boolean hasNavbar = false;
			boolean hasHeader = false;
			boolean hasMenu = false;
			
			int navbarHeight = 0;
			int headerHeight = 0;
			
			// A navbar takes precedence: the header resource is read only when there is no navbar.
			if (this.resources.opt("navbar") != null) {
				hasNavbar = true;
				String dpxHeight = this.resources.searchString("navbar.height");
				navbarHeight = Utils.dpxString2px(dpxHeight);
				String navbar_url = this.resources.searchString("navbar.template_url");
				navbar_url = Utils.realUrl(navbar_url, this.location);
				JSONObject navbar_data = this.resources.searchJSONObject("navbar.data");
				this.addAsynchronousRequest(navbar_url, "navbar", navbar_data);
			} else {
				JSONObject header = this.resources.optJSONObject("header");
				if(header != null) { hasHeader = true; }
				
				if(hasHeader) {
					String dpxHeight = this.resources.searchString("header.height");
					headerHeight = Utils.dpxString2px(dpxHeight);
					String header_url = this.resources.searchString("header.template_url");
					header_url = Utils.realUrl(header_url, this.location);
					JSONObject header_data = this.resources.searchJSONObject("header.data");
					this.addAsynchronousRequest(header_url, "header", header_data);
				}
			}
			
			if (this.resources.opt("menu") != null) {
				hasMenu = true;
				String menu_url = this.resources.searchString("menu.template_url");
				menu_url = Utils.realUrl(menu_url, this.location);
				this.addAsynchronousRequest(menu_url, "menu", null);
			}
			
			// Holds a template URL, which is resolved against location and requested as "main"
			// below.
			String content = null; // url
			
			String user_id = Utils.getUserId();
			// Without a user id the login prompt is shown, whatever content_mode is.
			if (user_id == null) {
				content = this.resources.searchString("login_prompt.template_url");
			} else if (this.content_mode == EXAM_HISTORY) {
				String exam_history_data = this.resources.searchString("exam_history.data_url");
				// If exam_history.data_url is missing, content stays null and no "main" request is
				// made, so renderContent later receives null and draws nothing.
				if (exam_history_data != null) {
					HashMap<String, Object> dct = new HashMap<String, Object>();
					dct.put("user_id", user_id);
					// The user id is substituted into the data URL; that response is stored under
					// "context" and read by renderContent.
					exam_history_data = renderTemplate(exam_history_data, dct);
					this.addAsynchronousRequest(exam_history_data, "context", null);
					content = this.resources.searchString("exam_history.template_url");
				}
			} else if (this.content_mode == ACCOUNT_SETTINGS) {
				// The settings page URL is templated with the user id too, but it has no separate
				// data request.
				content = this.resources.searchString("account_settings.page");
				HashMap<String, Object> dct = new HashMap<String, Object>();
				dct.put("user_id", user_id);
				content = renderTemplate(content, dct);
			}
			
			if (content != null) {
				content = Utils.realUrl(content, this.location);
				this.addAsynchronousRequest(content, "main", null);
			}
			
			this.downloadAdditionalResources();
			
			// Final copies so the posted Runnable can read the values computed here.
			final boolean _use_header = hasHeader;
			final int _header_h = headerHeight;
			final boolean _use_navbar = hasNavbar;
			final int _navbar_h = navbarHeight;
			final boolean _use_menu = hasMenu;

			TroposphereActivity.handler.post(new Runnable() {
				public void run() {
					// Rechecked inside run because a cancel between the post and its execution
					// nulls mainView.
					if (mainView != null) {
						if (_use_navbar) {
							ViewGroup.LayoutParams lparams = navbar.getLayoutParams();
							lparams.height = _navbar_h;
							navbar.setLayoutParams(lparams);
							// With a navbar, the header is hidden; with a header, the navbar is
							// hidden; with neither, both keep their layout visibility.
							header.setVisibility(View.GONE);
						} else if(_use_header) {
							navbar.setVisibility(View.GONE);
							header.setVisibility(View.VISIBLE);
							ViewGroup.LayoutParams lparams = header.getLayoutParams();
							lparams.height = _header_h;
							header.setLayoutParams(lparams);
						}

						if (!_use_menu) {
							// The menu is only ever hidden here and is never set back to VISIBLE
							// in this class.
							menu.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}

	/**
	 * Matches the finished response by identity against each stored state; "main" and "context"
	 * are not handled here and wait for resourcesDownloaded.
	 */
	protected synchronized void resourceDownloaded(CacheResponse response) {
		super.resourceDownloaded(response);
		AsyncState state;
		if ((state = this.getAsyncState("navbar")) != null
				&& state.response == response) {
			this.renderNavbar(state);
		} else if ((state = this.getAsyncState("menu")) != null
				&& state.response == response) {
			this.renderMenu(state);
		} else if ((state = this.getAsyncState("header")) != null
				&& state.response == response) {
			this.renderHeader(state);
		}
	}
	
	private void renderHeader(AsyncState state) {
		// Resources are merged after params, so any resource key overwrites a param of the same
		// name.
		HashMap<String, Object> dct = state.params == null ? new JSONObject() : new JSONObject(state.params);
		dct.putAll(this.resources);
		// The header decides login state from the Environment flag, while renderNavbar checks
		// Utils.getUserId(false).
		if (Environment.getInstance().optBoolean("is_logged_in", false)) {
			HashMap<String, Object> right_button = new JSONObject("url",
					this.resources.get("logout_url"), "label", Config.getString(this.getAddress("lang.label.log_out")));
			dct.put("right_button", right_button);
		} else {
			dct.remove("right_button");
		}
		String data = renderTemplate((String) state.value, dct);
		// Uses the template's own URL as base, whereas navbar and menu load against location.
		this.header.loadDataWithBaseUrl(state.response.getURL(), data);
	}

	protected void resourcesDownloaded() {
		super.resourcesDownloaded();
		// Runs after every queued download, so the "context" data is available when main renders.
		this.renderContent(this.getAsyncState("main"));
	}

	private void renderNavbar(AsyncState state) {
		HashMap<String, Object> dct = state.params;
		if (dct == null) {
			String title = Config.getString(this.getAddress("lang.label.my_account"));
			dct = new JSONObject("title", title);
		} else {
			dct = new JSONObject(dct);
		}
		// A right_button supplied in the navbar params is kept as is; otherwise a logout button is
		// added only when a user id exists.
		if (!dct.containsKey("right_button")) {
			if (Utils.getUserId(false) != null) {
				HashMap<String, Object> right_button = new JSONObject("url",
						this.resources.get("logout_url"), "label", Config.getString(this.getAddress("lang.label.log_out")));
				dct.put("right_button", right_button);
			} else {
				dct.remove("right_button");
			}
		}

		String data = renderTemplate((String) state.value, dct);
		loadData(this.location, this.navbar, data);
	}

	private void renderMenu(AsyncState state) {
		JSONObject dct = new JSONObject();
		// Exactly one flag is set, depending on the current mode.
		if (this.content_mode == ACCOUNT_SETTINGS) {
			dct.put("is_account_settings", true);
		} else {
			dct.put("is_exam_history", true);
		}
		String data = renderTemplate((String) state.value, dct);
		loadData(this.location, this.menu, data);
	}

	/**
	 * Renders main content.
	 */
	private void renderContent(AsyncState state) {
		if(state!=null){
			HashMap<String, Object> dct = null;
			// The "main" request exists in this mode only when data_url was present, and that same
			// branch queued "context", so contextState is expected here.
			if (this.content_mode == EXAM_HISTORY && Utils.getUserId() != null) {
				NotificationCenter.postNotification("haymarket.exam_history_traffic", "traffic_action", "Exam History | View");
				
				AsyncState contextState = this.getAsyncState("context");
				JSONObject data = (JSONObject) contextState.value;
				// Runs before build_context so the IsNew flag is already on each item when
				// build_context builds its entries from them.
				this.findNewExam(data);
				dct = build_context(data);
				
				JSONArray exam_history = data.optJSONArray("ExamHistory");
				// Goal progress is computed from the ExamHistory array as found in the downloaded
				// data.
				JSONObject my_progress = Utils.getMyCmeGoalProgress(exam_history);
				dct.put("MyProgress", my_progress);
			}
			if (dct == null) {
				dct = new HashMap<String, Object>();
			}
			// Resource keys overwrite any same-named keys from the exam context.
			dct.putAll(this.resources);
			String data = renderTemplate((String) state.value, dct);
			this.main.loadDataWithBaseUrl(state.response.getURL(), data);
		}
	}

	@SuppressWarnings("unchecked")
	private void findNewExam(HashMap<String, Object> data) {
		ArrayList<HashMap<String, Object>> exam_history = (ArrayList<HashMap<String, Object>>) data.get("ExamHistory");
		if(exam_history == null) { return; }
		// Scans for the largest ExamDate; on a tie the first exam found is kept.
		int latest_date = Integer.MIN_VALUE;
		HashMap<String, Object> latest_exam = null;
		for(HashMap<String, Object> exam : exam_history) {
			int exam_date = (Integer) exam.get("ExamDate");
			if(exam_date>latest_date) {
				latest_exam = exam;
				latest_date = exam_date;
			}
		}
		if(latest_exam != null) {
			long today = System.currentTimeMillis()/1000;
			// today is cast to int before subtracting. Example: an exam dated 3600 seconds ago
			// with a limit of 86400 gives diff 3600, which is below the limit, so it is marked
			// IsNew.
			int diff = (int) today - latest_date;
			if(diff < this.new_course_time_limit) {
				latest_exam.put("IsNew", true);
			}
		}
	}

	public void processUrl(String url) {
		String fragment = Utils.getFragmentWithoutParams(url);
		if (fragment != null) {
			// The first three fragments return without the superclass seeing the URL; Logout,
			// Login and Register post a notification and then still fall through to
			// super.processUrl.
			if (fragment.equals("ExamHistory")) {
				this.content_mode = EXAM_HISTORY;
				this.refresh();
				return;
			} else if (fragment.equals("AccountSettings")) {
				this.content_mode = ACCOUNT_SETTINGS;
				this.refresh();
				return;
			} else if (fragment.equals("SuccessfulAccountUpdate")) {
				NotificationCenter.postNotification("haymarket.account_update");
				// Pressing OK dismisses the dialog and reloads the screen so it shows the updated
				// account data.
				AlertDialog alertDialog = new AlertDialog.Builder(TroposphereActivity.context).setPositiveButton(Config.getString(this.getAddress("lang.label.ok")), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		                HaymarketAccountController.this.refresh();
		            }
			    }).create();
				alertDialog.setMessage(Config.getString(this.getAddress("lang.text.account_updated_successfully")));
				alertDialog.show();
				
				return;
			} else if(fragment.equals("Logout")) {
				NotificationCenter.postNotification("my_account.logout");
			} else if(fragment.equals("Login")) {
				NotificationCenter.postNotification("my_account.login");
			} else if(fragment.equals("Register")) {
				NotificationCenter.postNotification("my_account.register");
			}
		}
		super.processUrl(url);
	}

	/**
	 * Groups the exam history by year (newest first) with credit totals per type,
	 * and persists the collected bank providers.
	 */
	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> build_context(HashMap<String, Object> data) {
		// An empty or missing history yields one summary object with zero totals and null Exams
		// instead of a list of years.
		ArrayList<JSONObject> exam_history = (ArrayList<JSONObject>) data.get("ExamHistory");
		if (exam_history == null || exam_history.isEmpty()) {
			HashMap<String, Object> default_history = new HashMap<String, Object>();
			default_history.put("TotalCredits", 0);
			default_history.put("TotalCourses", 0);
			default_history.put("Exams", null);
			HashMap<String, Object> dct = new HashMap<String, Object>(1);
			dct.put("ExamHistory", default_history);
			return dct;
		}

		JSONArray years = new JSONArray();
		JSONObject credits_by_type = new JSONObject();
		JSONObject exams_by_year = null;

		// Sorts the list inside data in place, newest first; the year grouping below relies on
		// this so each year's exams are contiguous.
		Collections.sort(exam_history, new Comparator<JSONObject>() {
			public int compare(JSONObject lhs, JSONObject rhs) {
				return rhs.getInt("ExamDate") - lhs.getInt("ExamDate");
			}
		});

		SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));

		Environment env = Environment.getInstance();
		// Persisted providers go into a TreeSet, which together with the new names gives a sorted
		// list without duplicates.
		JSONArray providersArray = env.search("persist.mycme_bank_providers", new JSONArray());
		SortedSet<String> providers = new TreeSet<String>();
		for (int i = 0; i < providersArray.size(); i++) {
			providers.add(providersArray.getString(i));
		}

		for (JSONObject item : exam_history) {
			JSONObject credit = (JSONObject) item.get("Credit");
			Date date = new Date(item.getInt("ExamDate") * 1000L);
			// The year comes from the calendar's default time zone, while ExamDateFormatted is
			// formatted in GMT.
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			int year = calendar.get(GregorianCalendar.YEAR);

			// start a new year group
			if (years.isEmpty()
					|| ((Integer) years.getJSONObject(years.size() - 1).get("Title")).intValue() != year) {
				// Before a new group starts, the finished group receives its per-type credit list.
				if (credits_by_type.size() > 0 && exams_by_year != null) {
					exams_by_year.put("CreditTypes", build_credit_types(credits_by_type));
				}
				credits_by_type = new JSONObject();
				exams_by_year = new JSONObject();
				exams_by_year.put("Title", year);
				exams_by_year.put("TotalCredits", 0);
				exams_by_year.put("TotalCourses", 0);
				exams_by_year.put("CreditTypes", null);
				exams_by_year.put("Exams", new JSONArray());
				years.add(exams_by_year);
			}

			if (exams_by_year != null) {
				// Every exam counts as a course, even one with no Credit object.
				exams_by_year.put("TotalCourses", exams_by_year.optInt("TotalCourses") + 1);
			}

			if (credit != null && exams_by_year != null) {
				String provider = credit.optString("Name");
				if (!TextUtils.isEmpty(provider)) {
					providers.add(provider);
				}
				Number credits = (Number) credit.get("Credits");
				String credit_type = (String) credit.get("CreditType");
				// TotalCredits starts as the integer 0 and becomes a double after the first
				// addition.
				exams_by_year.put("TotalCredits",
						((Number) exams_by_year.get("TotalCredits")).doubleValue() + credits.doubleValue());
				if (credits_by_type.get(credit_type) == null) {
					credits_by_type.put(credit_type, 0.0);
				}
				// Per-type running total; two exams of type X worth 1.5 and 2 leave X at 3.5.
				double total = ((Number) credits_by_type.get(credit_type)).doubleValue() + credits.doubleValue();
				credits_by_type.put(credit_type, total);
			}

			JSONObject exam = new JSONObject(item);
			exam.put("ExamDateFormatted", format.format(date));
			// External exams take their Id from ExternalExamId, and all others take it from
			// ActivityId.
			exam.put("Id", item.optBoolean("IsExternalExam") ? item.get("ExternalExamId") : item.get("ActivityId"));
			JSONObject certificate = item.optJSONObject("Certificate");
			// Without a certificate the exam gets a null URL and IsCreditClaimed false, so both
			// keys are always present.
			if (certificate == null) {
				exam.put("CertificateURL", null);
				exam.put("IsCreditClaimed", false);
			} else {
				exam.put("CertificateURL", certificate.get("CertificateURL"));
				exam.put("IsCreditClaimed", certificate.get("IsCreditClaimed"));
			}
			if (exams_by_year != null) {
				exams_by_year.getJSONArray("Exams").add(exam);
			}
		}

		// The last group is never followed by a year change, so its credit types are set here.
		if (credits_by_type.size() > 0) {
			years.getJSONObject(years.size() - 1).put("CreditTypes", build_credit_types(credits_by_type));
		}

		JSONObject dct = new JSONObject();
		dct.put("ExamHistory", years);

		// The merged, sorted provider list replaces the persisted one.
		providersArray.clear();
		providersArray.addAll(providers);
		env.persist(new JSONObject("mycme_bank_providers", providersArray).toString());

		return dct;
	}

	private static JSONArray build_credit_types(JSONObject items) {
		JSONArray credit_types = new JSONArray();
		// Turns the type-to-total map into a list of CreditType/Credits objects for the template.
		for (String credit_type : items.keySet()) {
			JSONObject item = new JSONObject();
			item.put("CreditType", credit_type);
			item.put("Credits", items.get(credit_type));
			credit_types.add(item);
		}
		return credit_types;
	}
	
	public synchronized void cancelDownloadingResources() {
		// After this override runs, refresh does nothing, because main is null.
		super.cancelDownloadingResources();
		destroyView(this.mainView);
		this.mainView = null;
		this.view = null;
		this.location = null;
		this.main = null;
		this.menu = null;
		this.navbar = null;
		this.resources = null;
	}

	
	public void onLogout() {
		Environment env = Environment.getInstance();
		
		// clear bank providers
		JSONObject state = new JSONObject();
		state.put("mycme_bank_providers", new JSONArray());
		String json = state.toString();
		env.persist(json);
		
		this.refresh();
	}
	
}
