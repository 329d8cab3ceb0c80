/*
 * Runs login, registration and logout for the app inside a modal HTML view. A jump that this
 * controller accepts picks a state from the URL fragment, downloads four templates and renders the
 * page for that state once they arrive. Pages call back through fragment URLs such as Login,
 * Register, Cancel and Dismiss, which start background login or registration requests. Results are
 * stored in private preferences, mirrored into the shared Environment, and announced through
 * NotificationCenter; the controller also observes some of those notifications and forwards them
 * to the page as JavaScript calls. App launch and resume events may start a quiet login with
 * stored credentials, or schedule the login page for the next jump.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.OldRegistrationDBHelper;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.ModalLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.jsonmap.JSONObject;

public class RALNOTORLoginController extends AsynchronousController {
	private static final String TAG = "ralnotor_login";
	private static final String PREFERENCES = "ralnotor_login";
	private static final String EMAIL = "email";
	private static final String PASSWORD = "password";
	/**
	 * The same key names both the stored preference and the Environment entry, so the two stay in
	 * step through refreshLoginData.
	 */
	private static final String IS_LOGGED_IN = "is_logged_in";

	private enum ControllerState {
		LOGIN,
		REGISTER,
		LOGOUT
	}

	private String registrationWs;
	private String loginWs;

	private String location;
	private String email;
	private String password;
	private LoginTask loginTask;
	private RegisterTask registerTask;
	private HtmlView navbarHtml;
	private HtmlView htmlView;

	/**
	 * Chosen by setState on each accepted jump, changed to REGISTER by the Register fragment, and
	 * read by renderContent and cancelDownloadingResources.
	 */
	private ControllerState state;
	/**
	 * Set to the current time by requestLogin and reset to 0 by handleJump and onExit. A scheduled
	 * login jump runs only if the value is still the one it captured, unless login is required.
	 */
	private long token;

	private String loginUrl;
	private boolean loginRequired;

	/**
	 * Set from loginRequired at launch when no credentials are stored. The next handleJump then
	 * opens the login page, and requestLogin clears the flag.
	 */
	private boolean loginOnFirstJump; 

	public RALNOTORLoginController(NavigationManager navManager) {
		super(navManager, "application/x-ralnotor-login+json");
	}

	@Override
	public void init() throws Exception {
		// getString is used for the two service addresses and opt for the rest, so only login_url
		// and login_required may be absent from the config.
		registrationWs = Config.getString(getAddress("registration_ws"));
		loginWs = Config.getString(getAddress("login_ws"));
		loginUrl = (String) Config.opt(getAddress("login_url"));
		Environment.getInstance().put("login_url", loginUrl);

		loginRequired = Config.opt(getAddress("login_required"), false);
		Environment.getInstance().put("login_required", loginRequired);

		// Migrated data only seeds the email, with the logged-in flag false and no password on
		// disk. The migration is marked done even when nothing was found.
		Pair<String, String> oldRegistrationData = OldRegistrationDBHelper
				.importOldRegistrationData();
		if (oldRegistrationData != null) {
			saveParams(false, oldRegistrationData.first, null);
		}
		OldRegistrationDBHelper.setMigrated(true);

		// apply() updates the in-memory preferences at once, so this read already sees the
		// migrated email.
		refreshLoginData();
		if (oldRegistrationData != null) {
			// The migrated password is kept only in memory; refreshLoginData has just loaded null
			// for it from preferences. This lets onStart run a quiet login with the old
			// credentials.
			password = oldRegistrationData.second;
		}

		// Observers are bound by method name, so renaming onStart, onStartFromBackground, onExit
		// or handleAppMessage breaks these bindings.
		NotificationCenter.addObserver(this, "app.launch", "onStart");
		NotificationCenter.addObserver(this, "app.launch_from_background",
				"onStartFromBackground");
		NotificationCenter.addObserver(this, "app.exit_to_background", "onExit");
		NotificationCenter.addObserver(this, "ralnotor.login", "handleAppMessage");
		NotificationCenter.addObserver(this, "ralnotor.login_error",
				"handleAppMessage");
		NotificationCenter.addObserver(this, "ralnotor.registration_error",
				"handleAppMessage");
	}

	private void refreshLoginData() {
		// Reloads the email and password fields from preferences and publishes the login flag to
		// Environment. user_email is set only while logged in, so logout removes it.
		boolean isLoggedIn = prefs().getBoolean(IS_LOGGED_IN, false);
		email = prefs().getString(EMAIL, null);
		password = prefs().getString(PASSWORD, null);

		Environment env = Environment.getInstance();
		env.put(IS_LOGGED_IN, isLoggedIn);
		if (isLoggedIn) {
			env.put("user_email", email);
		} else {
			env.remove("user_email");
		}
	}

	@Override
	public boolean handleJump(CacheResponse resp) {
		// This runs before the link check. If the jump is then accepted, token is reset to 0, and
		// the scheduled login jump runs only when login is required.
		if (loginOnFirstJump) requestLogin(1);

		final boolean handled;
		if (!checkLink(resp)) {
			handled = false;
		} else {
			token = 0;
			location = resp.getLocation();
			loadTemplates(resp.getResources());
			String url = resp.getURL();
			setState(url);
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Any fragment other than Logout or Register, including none, leaves the state at LOGIN.
	 */
	private void setState(String url) {
		state = ControllerState.LOGIN;

		String fragment = Utils.getFragmentWithoutParams(url);
		if (fragment != null) {
			switch (fragment) {
				case "Logout":
					// Logging out clears the stored flag, email and password, then refreshes
					// Environment before the logout notification is posted.
					saveParams(false, null, null);
					refreshLoginData();
					state = ControllerState.LOGOUT;
					hideNavbar();
					NotificationCenter.postNotification("ralnotor.logout");
					break;
				case "Register":
					state = ControllerState.REGISTER;
					break;
			}
		}
	}
	
	public void onStart() {
		// At launch, stored credentials trigger a quiet login. Without credentials, a required
		// login is deferred to the first jump rather than opened at once.
		boolean loggedIn = Environment.getInstance().optBoolean(IS_LOGGED_IN);
		if (!loggedIn) {
			if (email != null && password != null) {
				loginTask = new LoginTask(email, password, true);
				loginTask.execute();
			} else {
				loginOnFirstJump = loginRequired;
			}
		} else {
			loginOnFirstJump = false;
		}
	}

	public void onStartFromBackground() {
		// A null view means the login modal is not showing, so a resume then repeats the launch
		// logic. Unlike onStart, it leaves loginOnFirstJump unchanged when already logged in.
		if (view == null) {
			boolean loggedIn = Environment.getInstance().optBoolean(IS_LOGGED_IN);
			if (!loggedIn) {
				if (email != null && password != null) {
					loginTask = new LoginTask(email, password, true);
					loginTask.execute();
				} else {
					loginOnFirstJump = loginRequired;
				}
			}
		}
	}
	
	public void onExit() {
		token = 0;
	}
	
	private void requestLogin(long delay) {
		Logger.log("requested login " + loginRequired, TAG);
		loginOnFirstJump = false;
		// Stamps this request with the current time. The runnable copies the stamp so that a later
		// reset of token can cancel an optional login jump.
		token = System.currentTimeMillis();
		TroposphereActivity.handler.postDelayed(new Runnable() {
			private final long token = RALNOTORLoginController.this.token;

			@Override
			public void run() {
				// skip the jump if login is optional and the token was reset in the meantime
				if (RALNOTORLoginController.this.loginRequired
						|| (token == RALNOTORLoginController.this.token)) {
					manager.handleUrl(loginUrl, true);
				}
			}
		}, delay);
	}

	/**
	 * Each template path is resolved against the jump's location. The four downloads are keyed by
	 * the names renderContent later reads through getAsyncState.
	 */
	private void loadTemplates(JSONObject resources) {
		String loginTemplateURL = Utils.realUrl(
				(String) Utils.getFromMap("login.template_url", resources),
				location);
		String successfulLogoutTemplateURL = Utils.realUrl(
				(String) resources.search("successful_logout.template_url"),
				location);
		String navbarTemplateURL = Utils.realUrl(
				(String) resources.search("navbar.template_url"), location);
		String registerTemplateUrl = Utils.realUrl(
				(String) resources.search("register.template_url"), location);
		
		addAsynchronousRequest(loginTemplateURL, "login");
		addAsynchronousRequest(successfulLogoutTemplateURL, "successful_logout");
		addAsynchronousRequest(navbarTemplateURL, "navbar");
		addAsynchronousRequest(registerTemplateUrl, "register");

		downloadAdditionalResources();
	}

	@Override
	protected void createView() {
		// The modal takes 60% of the height and 80% of the width on tablets, and 90% of both on
		// phones.
		view = TroposphereActivity.context.getLayoutInflater().inflate(
				R.layout.login, null);
		((ModalLayout) view).setPercentageHeight(Utils.isTablet() ? 60 : 90);
		((ModalLayout) view).setPercentageWidth(Utils.isTablet() ? 80 : 90);
		htmlView = (HtmlView) view.findViewById(R.id.html);
		htmlView.setController(this);
		htmlView.setHasIndicator(true);
		htmlView.showIndicator();
		htmlView.setBackgroundColor(Color.WHITE);
		htmlView.disableZoom();

		navbarHtml = (HtmlView) view.findViewById(R.id.navbar);
		navbarHtml.setScrollEnabled(false);
		navbarHtml.setController(this);
		navbarHtml.setBackgroundColor(Color.WHITE);

		manager.getLayoutManager().setModal(view, this);
	}

	@Override
	public void destroyResources() {
		view = null;
		super.destroyResources();
	}

	private void hideNavbar() {
		// Posted at the front of the handler queue so the navbar is hidden before any other queued
		// UI work. The null check covers a view already torn down by cancelDownloadingResources.
		TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				if (navbarHtml != null) {
					navbarHtml.setVisibility(View.GONE);
				}
			}
		});
	}

	private void showLogin() {
		// Views are cleared only on the UI thread and only after createView has run; renderContent
		// is called in every case.
		if (htmlView != null && Utils.isUiThread()) {
			htmlView.clearView();
			navbarHtml.clearView();
		}
		renderContent();
	}

	@Override
	public void processUrl(String url) {
		String fragment = Utils.getFragmentWithoutParams(url);
		Logger.log("processing: " + (fragment != null ? fragment : url), TAG);
		if (fragment != null) {
			// Only fragment URLs are handled here; any other URL goes to the superclass.
			htmlView.showIndicator();
			HashMap<String, String> paramMap = Utils.parseParameters(url);
			switch (fragment) {
				case "Login":
					String email = paramMap.get("email");
					String password = paramMap.get("password");
					if (email != null && password != null) {
						// A running login task or an existing login blocks a new submit, so
						// repeated taps send only one request. loginTask returns to null in
						// onPostExecute.
						if (loginTask == null && !isLoggedIn()) {
							NotificationCenter.postNotification("ralnotor.submit");
							loginTask = new LoginTask(Utils.decode(email),
									Utils.decode(password), false);
							loginTask.execute();
						}
					} else {
						showLogin();
					}
					break;
				case "Register":
					String json = paramMap.get("json");
					// Register without a json parameter just switches the page to the registration
					// template; with one, it posts the decoded JSON.
					if (json == null) {
						state = ControllerState.REGISTER;
						renderContent();
					} else {
						if (registerTask == null && !isLoggedIn()) {
							registerTask = new RegisterTask(Utils.decode(json));
							registerTask.execute();
						}
					}
					break;
				case "Cancel":
					// Cancel falls through into Dismiss, so both close the modal and only Cancel
					// posts its notification.
					NotificationCenter.postNotification("ralnotor.cancel");
				case "Dismiss":
					manager.getLayoutManager().clearModal();
			}
		} else {
			super.processUrl(url);
		}
	}

	private String renderNavbar(String navbarTemplate, String title) {
		// The left button goes back in history. is_register lets one navbar template serve both
		// login and registration.
		JSONObject ctx = new JSONObject("title", title,
				"left_button", new JSONObject(
						"label", Config.getString(getAddress("lang.label.cancel")),
						"url", "http://troposphere/history/back"),
				"is_register", state == ControllerState.REGISTER);
		return renderTemplate(navbarTemplate, ctx);
	}

	/**
	 * Converts an exception into the same error shape the services return, with the description
	 * taken from the WebCache error code.
	 */
	private JSONObject getError(Exception ex) {
		int code = WebCache.getInstance().getErrorCode(ex);
		String error = getErrorTitle(code);
		return new JSONObject("error", new JSONObject("description", error));
	}

	/**
	 * POSTs the JSON body and always returns a JSONObject; failures become an error object instead
	 * of being thrown. A 200 response is parsed as JSON, gunzipped when Content-Encoding is gzip.
	 * Any other status uses its body if that is JSON, else the status title.
	 */
	private JSONObject readData(String url, String json) {
		JSONObject result;
		HttpClient httpClient = null;
		HttpPost httpRequest = null;
		try {
			HttpParams params = new BasicHttpParams();
			ConnManagerParams.setMaxTotalConnections(params, 100);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		
			httpClient = new DefaultHttpClient(params);
			HttpContext localContext = new BasicHttpContext();
			httpRequest = new HttpPost(url);
			
			ByteArrayEntity entity = new ByteArrayEntity(json.getBytes());
			entity.setContentType("application/json");
			httpRequest.setEntity(entity);
			
			HttpResponse response = httpClient.execute(httpRequest, localContext);
			
			int status = response.getStatusLine().getStatusCode();
			if (status == 200) {
				HttpEntity httpEntity = response.getEntity();
				InputStream is = httpEntity.getContent();
				
				Header contentEncoding = response.getLastHeader("Content-Encoding");
				if (contentEncoding != null) {
		            String encoding = contentEncoding.getValue(); 
		            if (encoding != null && encoding.equals("gzip")) {
		                is = new GZIPInputStream(is);
		            }
		        }
				byte[] data = Utils.readDataFromStream(is);
				result = new JSONObject(data);
			} else {
				HttpEntity httpEntity = response.getEntity();
				InputStream is = httpEntity.getContent();
				byte[] data = Utils.readDataFromStream(is);
				Logger.log("ERROR STRING: " + new String(data), TAG);

				try {
					result = new JSONObject(new String(data));
				} catch (Exception ex) {
					// response is not json
					result = new JSONObject("error", new JSONObject(
							"description", getErrorTitle(status)));
				}
			}
		} catch (Exception ex) {
			int code = WebCache.getInstance().getErrorCode(ex);
			String error = getErrorTitle(code);
			result = new JSONObject("error", new JSONObject("description", error));
		} finally {
			// The request is aborted and the client shut down whether or not the call succeeded,
			// since each call builds its own client.
			if (httpRequest != null) {
				httpRequest.abort();
			}
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}
	
	/**
	 * GET request used by login. Unlike the POST variant, connection and read errors are thrown,
	 * and LoginTask turns them into an error object through getError.
	 */
	private JSONObject readData(String strUrl) throws IOException {
		Logger.log("reading login response", TAG);
		JSONObject result;
		
		HttpURLConnection con = null;
		try {
			URL url = new URL(strUrl);
			con = WebCache.openConnection(url);
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			int responseCode = con.getResponseCode();
			
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream is = con.getInputStream();
				String encoding = con.getContentEncoding();
				if (encoding != null && encoding.equals("gzip")) {
					is = new GZIPInputStream(is);
				}
				byte[] data = Utils.readDataFromStream(is);
				result = new JSONObject(data);
			} else {
				// On a non-OK status the body is read from the error stream and kept if it parses
				// as JSON. Otherwise only a generic description for the status code is returned.
				byte[] data = Utils.readDataFromStream(con.getErrorStream());
				try {
					result = new JSONObject(new String(data));
				} catch (Exception ex) {
					// response is not json
					result = new JSONObject("error", new JSONObject(
							"description", getErrorTitle(responseCode)));
				}
			}
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return result;
	}

	@Override
	protected void resourcesDownloaded() {
		super.resourcesDownloaded();
		renderContent();
	}

	/**
	 * Returns early when the views have not been created yet or have been released. The LOGIN
	 * state uses location as the navbar base URL, while REGISTER uses the navbar download URL.
	 * LOGOUT renders only the main view and leaves the navbar alone.
	 */
	private void renderContent() {
		final HtmlView htmlView = this.htmlView;
		final HtmlView navbarView = this.navbarHtml;
		if (htmlView == null || navbarView == null) return;
		
		final String data, navbarData;

		AsyncState loginState, navbarState, registerState;
		switch (state) {
			case LOGIN:
				loginState = getAsyncState("login");
				String loginTemplate = (String)loginState.value;
				data = renderTemplate(loginTemplate, null);

				htmlView.loadDataWithBaseUrl(loginState.response.getURL(), data);

				navbarState = getAsyncState("navbar");
				String navbarTemplate = (String)navbarState.value;
				navbarData = renderNavbar(navbarTemplate, Config.getString(getAddress("lang.label.log_in")));

				navbarView.loadDataWithBaseUrl(location, navbarData);
				break;
			case REGISTER:
				registerState = getAsyncState("register");
				String registerTemplate = (String)registerState.value;
				data = renderTemplate(registerTemplate, null);

				htmlView.loadDataWithBaseUrl(registerState.response.getURL(), data);

				navbarState = getAsyncState("navbar");
				navbarTemplate = (String)navbarState.value;
				navbarData = renderNavbar(navbarTemplate, Config.getString(getAddress("lang.label.register")));

				navbarView.loadDataWithBaseUrl(navbarState.response.getURL(), navbarData);
				break;
			case LOGOUT:
				String successfulTemplate = (String)getAsyncState("successful_logout").value;
				data = renderTemplate(successfulTemplate, null);
				htmlView.loadDataWithBaseUrl(location, data);
				break;
		}
	}

	public void handleAppMessage(final NotificationCenter.AppMessage m) {
		final HtmlView view = htmlView;
		if (view != null) {
			// For example, a message named ralnotor.login_error with extra text X becomes
			// javascript:handleAppMessage('ralnotor.login_error',X). Without extra there is no
			// second argument.
			String js = "javascript:handleAppMessage('%s'%s)";
			if (m.extra == null) {
				js = String.format(js, m.name,  "");
			} else {
				String strExtra = String.format(",%s", m.extra.toString());
				js = String.format(js, m.name, strExtra);
			}
			final String jsCommand = js;
			// The view is captured before posting, so a later cancelDownloadingResources that
			// nulls htmlView does not affect this call.
			TroposphereActivity.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.loadUrl(jsCommand);
				}
			});
		}
	}
	
	@Override
	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		// When the modal closes while login is required and the user is not logged in, a finished
		// logout reopens login after 500 ms. Any other state closes the activity.
		if (view != null && !Environment.getInstance().optBoolean(IS_LOGGED_IN) && loginRequired) {
			if (state == ControllerState.LOGOUT) {
				requestLogin(500);
			} else {
				TroposphereActivity.getActivity().finish();
			}
		}
		// Dropping the view references makes renderContent, hideNavbar and the tasks skip UI work
		// after the modal is gone.
		view = null;
		navbarHtml = null;
		htmlView = null;
	}

	private void saveParams(boolean loggedIn, String email, String password) {
		// Writes all three keys together; callers pass null to remove the email or password.
		prefs().edit()
				.putBoolean(IS_LOGGED_IN, loggedIn)
				.putString(EMAIL, email)
				.putString(PASSWORD, password)
				.apply();
	}

	private static SharedPreferences prefs() {
		return TroposphereActivity.getActivity()
				.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static boolean isLoggedIn() {
		return Environment.getInstance().optBoolean(IS_LOGGED_IN);
	}

	/**
	 * quiet marks logins started by the app itself, which never show errors to the page.
	 */
	private final class LoginTask extends AsyncTask<Void, Void, JSONObject> {
		private String email;
		private String password;
		private boolean quiet;

		public LoginTask(String email, String password, boolean quiet) {
			super();
			this.email = email;
			this.password = password;
			this.quiet = quiet;
		}

		/**
		 * Reads credentials from the request object of the JSON that was sent for registration.
		 */
		public LoginTask(JSONObject json) {
			super();
			JSONObject request = json.getJSONObject("request");
			password = request.getString("password");
			email = request.getString("email");
			this.quiet = false;
		}

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			JSONObject result;
			try {
				// Credentials and the vendor id are URL-encoded before being put into the
				// placeholders of the configured login address; the platform placeholder gets a
				// fixed value.
				String url = loginWs.replace("{{email}}", Utils.encode(email))
						.replace("{{password}}", Utils.encode(password))
						.replace("{{platform_id}}", "14")
						.replace("{{uuid}}", Utils.encode(Utils.getVendorId()));
				result = readData(url);
			} catch (Exception ex) {
				result = getError(ex);
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				if (result.containsKey("error")) {
					// A quiet failure reopens the login page only when login is required and the
					// code is NoSubscriptionError or AuthenticationError. Other quiet failures are
					// ignored.
					if (quiet && loginRequired) {
						String code = (String)result.search("error.code");
						if ("NoSubscriptionError".equals(code) || "AuthenticationError".equals(code)) {
							requestLogin(1);
						}
					} else if (!quiet) {
						String error = (String)result.search("error.description");
						// This notification is observed by handleAppMessage, which passes the
						// error to the page script.
						NotificationCenter.postNotification("ralnotor.login_error", "error", error);
					}
				} else {
					// After success only the email and the logged-in flag are stored; the password
					// is saved as null.
					saveParams(true, email, null);
					refreshLoginData();
					NotificationCenter.postNotification("ralnotor.login", "user_email", email);
					hideNavbar();
					NotificationCenter.postNotification("background_update.begin");
				}
			}
			if (htmlView != null) {
				htmlView.hideIndicator();
			}
			// Clearing the task, whatever the outcome, allows processUrl to start another login.
			loginTask = null;
		}
	}

	private final class RegisterTask extends AsyncTask<Void, Void, JSONObject> {

		private String json;

		public RegisterTask(String json) {
			this.json = json;
		}

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			JSONObject result;
			try {
				result = readData(registrationWs, json);
			} catch (Exception ex) {
				result = getError(ex);
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject response) {
			// Cleared first so another registration can be sent, even when a login follows.
			registerTask = null;
			if (response != null) {
				if (response.containsKey("error")) {
					String error = (String)response.search("error.description");
					NotificationCenter.postNotification("ralnotor.registration_error", "error", error);
				} else {
					NotificationCenter.postNotification("ralnotor.registration");
					// A successful registration logs in with the same credentials. The early
					// return keeps the indicator showing until LoginTask hides it.
					loginTask = new LoginTask(new JSONObject(json));
					loginTask.execute();
					return;
				}
			}
			if (htmlView != null) {
				htmlView.hideIndicator();
			}
		}
	}
}
