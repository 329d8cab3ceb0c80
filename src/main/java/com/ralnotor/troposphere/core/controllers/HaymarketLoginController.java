/*
 * Runs a modal sign-in flow. It renders login, registration and result pages from downloaded
 * templates into two HtmlViews, one for the page body and one for the navbar, and reacts to
 * fragment links clicked in those pages. Users sign in with email and password through a
 * configured login web service, or through a JREngage social sign-in dialog. On success the user
 * id and account details go into the local web cache, and refreshLoginData republishes the derived
 * user fields into the shared Environment, device data and ad tags. The `state` field picks the
 * page renderContent draws, and the `token` timestamp lets only the latest delayed login prompt
 * open the modal.
 */
package com.ralnotor.troposphere.core.controllers;

import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.janrain.android.engage.JREngage;
import com.janrain.android.engage.JREngageDelegate;
import com.janrain.android.engage.JREngageError;
import com.janrain.android.engage.net.async.HttpResponseHeaders;
import com.janrain.android.engage.types.JRActivityObject;
import com.janrain.android.engage.types.JRDictionary;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.DeviceDataManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.OldRegistrationDBHelper;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.ModalLayout;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONException;
import org.jsonmap.JSONObject;

/**
 * Handles responses of the login content type passed to the superclass. It is also the JREngage
 * delegate: it is added on each accepted jump and removed when the modal's view is dropped.
 */
public class HaymarketLoginController extends AsynchronousController implements JREngageDelegate {
    /**
     * MessageCode that the login and account web services return on success; any other code counts
     * as a failure.
     */
    private static final int RESPONSE_OK = 0;

    /**
     * Chooses what renderContent draws. LOGIN and LOGIN_FAILED share the login template, REGISTER
     * loads the external form, and the three success states show a result page and then close the
     * modal.
     */
    private enum ControllerState { LOGIN, REGISTER, LOGIN_SUCCESSFUL, LOGIN_FAILED, LOGOUT_SUCCESSFUL, REGISTRATION_SUCCESSFUL };

    /**
     * URL template whose {{email_address}} and {{password}} placeholders are filled with encoded
     * values in LoginTask.
     */
    private String loginWS;
    /**
     * URL template whose {{user_id}} placeholder is filled in update.
     */
    private String accountUpdateWSURL;
    private String loginUrl;
    private boolean loginRequired;
    /**
     * Milliseconds between repeated login prompts while logged out; 0 turns periodic prompts off.
     */
    private int loginInterval;

    /**
     * True from loadTemplates until resourcesDownloaded. renderContent returns at once meanwhile,
     * and resourcesDownloaded renders the state set during loading.
     */
    private boolean loadingTemplates;
    /**
     * Set by the BackOnCancel fragment; when true, closing the modal also navigates history back.
     */
    private boolean backOnCancel;
    private String registrationFormURL;
    /**
     * Milliseconds a success page stays visible before the modal closes.
     */
    private int successfulJumpDelay;
    /**
     * Location of the current response, used as the base for resolving relative template and link
     * URLs.
     */
    private String location;
    /**
     * Absolute URL to open after a successful flow; when empty, a gater check notification is
     * posted instead.
     */
    private String afterSuccess;
    private ControllerState state;
    /**
     * Name of the sign-in method in use, sent with select, cancel and error notifications; null
     * when none is chosen.
     */
    private String provider;
    /**
     * Set when the token URL payload asks for further action, so the next SuccessfulRegistration
     * also reports that the profile was completed.
     */
    private boolean incompleteProfile;
    /**
     * Email and password imported from the old registration database, replayed by a quiet
     * LoginTask. It is cleared once that attempt ends, whether it succeeds or fails.
     */
    private Pair<String, String> oldLoginData;
    /**
     * Set on start when a prompt is wanted; the next handleJump consumes it by scheduling a
     * prompt.
     */
    private boolean loginOnFirstJump;

    private JREngage mEngage;

    public HaymarketLoginController(NavigationManager manager) {
        super(manager, "application/x-haymarket-login+json");
    }

    @Override
    public void init() throws Exception {
        // Config gives seconds; e.g. a value of 3 becomes a 3000 ms delay.
        successfulJumpDelay = Config.getInt(getAddress("successful_seconds")) * 1000;
        loginWS = Config.getString(getAddress("login_ws"));
        registrationFormURL = Config.getString(getAddress("registration_form"));
        accountUpdateWSURL = Config.getString(getAddress("account_update_ws"));

        // Optional; published so that pages and requestLogin can open the login screen by URL.
        loginUrl = Config.opt(getAddress("login_url"), null);
        Environment.getInstance().put("login_url", loginUrl);

        loginRequired = Config.opt(getAddress("android_is_login_required"), false);
        // Seconds in config, kept in milliseconds; e.g. 300 gives a prompt every 300000 ms.
        loginInterval = Config.opt(getAddress("login_prompt_interval"), 0) * 1000;
        // Pages see login as required when it is forced or when periodic prompts are on.
        Environment.getInstance().put("login_required", loginRequired || loginInterval > 0);

        // Publishes the stored user, if any, before any page renders.
        refreshLoginData();

        oldLoginData = OldRegistrationDBHelper.importOldRegistrationData();

        // Each observer names a method of this class to call for the notification; app launch
        // triggers both an account refresh and onStart.
        NotificationCenter.addObserver(this, "app.launch", "updateAccountData");
        NotificationCenter.addObserver(this, "app.launch_from_background", "updateAccountData");
        NotificationCenter.addObserver(this, "app.launch", "onStart");
        NotificationCenter.addObserver(this, "haymarket.update_user_details", "updateAccountData");
        NotificationCenter.addObserver(this, "app.launch_from_background", "onStartFromBackground");
        NotificationCenter.addObserver(this, "app.exit_to_background", "onExit");

        // JREngage is set up only when both the app id and the token URL are configured; otherwise
        // mEngage stays null and social sign-in links only post notifications.
        String appId = (String)Config.opt(getAddress("janrain.app_id"));
        String tokenUrl = (String)Config.opt(getAddress("janrain.token_url"));
        if(appId != null && tokenUrl != null) {
            mEngage = JREngage.initInstance(TroposphereActivity.getActivity(), appId, tokenUrl, null);
            mEngage.sLoggingEnabled = Utils.isLoggingEnabled();
        }
    }

    /**
     * Returns true when checkLink accepts the response as one for this controller, after resetting
     * per-flow state and starting the template downloads.
     */
    public boolean handleJump(CacheResponse response) {
        boolean done = false;

        // A prompt requested by onStart is scheduled on the first jump, 1 ms later.
        if(loginOnFirstJump) {
            requestLogin(1);
        }

        if(checkLink(response)) {
            incompleteProfile = false;
            provider = null;
            if(mEngage != null)
                mEngage.addDelegate(this);
            afterSuccess = null;
            // Zeroing the token invalidates any queued prompt, including one scheduled just above,
            // so the login modal being handled here is not opened a second time.
            token = 0;
            location = response.getLocation();
            loadTemplates(response.getResources());

            String url = response.getURL();

            // The login page is shown when the URL has no fragment, or when it carries the
            // after_success or BackOnCancel markers after its first character. Other fragments,
            // such as Register, are drawn by checkUrl instead.
            if(!url.contains("#") || (url.indexOf("#after_success") > 0) || (url.indexOf("#BackOnCancel") > 0))
                showLogin();
            // Also run for a fresh jump, so a fragment in the jump URL takes effect at once.
            checkUrl(url);

            done = true;
        }

        return done;
    }

    /**
     * When nobody is signed in, either arms a prompt for the first jump or silently replays the
     * imported old credentials. In the replay case it reports logged-in optimistically, and
     * onPostExecute resets that if the replay fails.
     */
    public void onStart() {
        boolean loggedIn = (Utils.getUserId() != null);

        if(!loggedIn) {
            loginOnFirstJump = (loginRequired || loginInterval > 0);
            if(oldLoginData != null) {
                loginOnFirstJump = false;
                new LoginTask(true).execute(oldLoginData.first, oldLoginData.second);
                loggedIn = true;
            }
        }

        Environment.getInstance().put("is_logged_in", loggedIn);
    }

    /**
     * Acts only when no login modal is open. Imported credentials take priority, then a forced
     * prompt after 1 ms, then a periodic prompt after loginInterval.
     */
    public void onStartFromBackground() {
        if(view == null) {
            boolean loggedIn = (Utils.getUserId() != null);

            if(!loggedIn) {
                if(oldLoginData != null) {
                    new LoginTask(true).execute(oldLoginData.first, oldLoginData.second);
                    loggedIn = true;
                }
                else if(loginRequired) {
                    requestLogin(1);
                }
                else if(loginInterval > 0) {
                    requestLogin(loginInterval);
                }
            }

            Environment.getInstance().put("is_logged_in", loggedIn);
        }
    }

    /**
     * Leaving for the background makes every queued prompt stale.
     */
    public void onExit() {
        token = 0;
    }

    /**
     * Time of the latest requestLogin call; a queued prompt fires only if this still matches the
     * value it captured, and 0 cancels all of them.
     */
    private long token;
    /**
     * Schedules opening loginUrl after `time` milliseconds, unless the user has logged in or
     * another schedule or reset has happened since.
     */
    private void requestLogin(long time) {
        loginOnFirstJump = false;
        token = System.currentTimeMillis();
        TroposphereActivity.handler.postDelayed(new Runnable() {
            // Captured when scheduled; compared with the outer field when the prompt runs.
            private final long token = HaymarketLoginController.this.token;
            @Override
            public void run() {
                if(!Environment.getInstance().optBoolean("is_logged_in") &&
                   (token == HaymarketLoginController.this.token)) {
                    HaymarketLoginController.this.manager.handleUrl(loginUrl, true);

                    // Re-arms itself, so prompts repeat every loginInterval for as long as the
                    // user stays logged out.
                    if((loginInterval > 0))
                        requestLogin(loginInterval);
                }
            }
        }, time);
    }

    /**
     * Returns loginInterval, or 1 ms when periodic prompts are off.
     */
    private long getLoginDelay() {
        return loginInterval > 0? loginInterval: 1;
    }

    /**
     * Resolves each of the five template URLs against location and queues them for download. Each
     * is queued under a key that getAsyncState reads later, and rendering is suspended until the
     * downloads finish.
     */
    private void loadTemplates(JSONObject structuredContent) {
        loadingTemplates = true;

        String loginUrl = Utils.realUrl(structuredContent.searchString("login.template_url"), location);

        String successfulLoginUrl =
            Utils.realUrl(structuredContent.searchString("successful_login.template_url"), location);

        String successfulLogoutUrl =
            Utils.realUrl(structuredContent.searchString("successful_logout.template_url"), location);

        String successfulRegistrationUrl =
            Utils.realUrl(structuredContent.searchString("successful_registration.template_url"),
                          location);

        String navbarUrl = Utils.realUrl(structuredContent.searchString("navbar.template_url"), location);

        addAsynchronousRequest(loginUrl, "login");
        addAsynchronousRequest(successfulLoginUrl, "successful_login");
        addAsynchronousRequest(successfulLogoutUrl, "successful_logout");
        addAsynchronousRequest(successfulRegistrationUrl, "successful_registration");
        addAsynchronousRequest(navbarUrl, "navbar");

        downloadAdditionalResources();
    }

    /**
     * Redraws the login template with an error object and the email entered. The template context
     * is {error: {error: message}, email_address: email}. It does nothing once the view has been
     * dropped.
     */
    private void showLoginError(String error, String email) {
        if(html != null) {
           html.showIndicator();
           state = ControllerState.LOGIN_FAILED;

           JSONObject errorJSON = new JSONObject("error", error);
           JSONObject context = new JSONObject("error", errorJSON, "email_address", email);
           renderContent(context);
        }
    }

    /**
     * Inflates the modal layout, sized 80 percent wide and 60 percent high on tablets and 90 by 90
     * percent on phones, and wires both HtmlViews to this controller.
     */
    @Override
    protected void createView() {
        view = TroposphereActivity.context.getLayoutInflater().inflate(R.layout.login, null);

        ((ModalLayout)view).setPercentageHeight(Utils.isTablet()? 60: 90);
        ((ModalLayout)view).setPercentageWidth(Utils.isTablet()? 80: 90);

        html = (HtmlView)view.findViewById(R.id.html);
        html.setController(this);
        html.setHasIndicator(true);
        html.showIndicator();
        html.setBackgroundColor(Color.WHITE);
        html.disableZoom();

        navbarHtml = (HtmlView)view.findViewById(R.id.navbar);
        navbarHtml.setScrollEnabled(false);
        navbarHtml.setController(this);
        navbarHtml.setBackgroundColor(Color.WHITE);

        // Adjust-resize keeps the form visible above the soft keyboard in the modal dialog.
        manager.getLayoutManager().hideModalKeyboard();
        manager.getLayoutManager().setModal(view, this);
        Dialog dlg = manager.getLayoutManager().getModalDialog();
        Window win = dlg.getWindow();
        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public void destroyResources() {
        view = null;

        super.destroyResources();
    }

    private void hide() {
        manager.getLayoutManager().removeModal();
    }

    /**
     * Posted to the front of the UI queue, so it runs before renders already waiting there. The
     * null check covers a view dropped in the meantime.
     */
    private void hideNavbar() {
        TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
            public void run() {
                if(navbarHtml != null)
                    navbarHtml.setVisibility(View.GONE);
            };
        });
    }

    /**
     * Null whenever no modal is shown; cancelDownloadingResources clears them, so background code
     * copies them into locals before use.
     */
    private HtmlView html, navbarHtml;

    /**
     * Views are cleared only on the UI thread; from other threads the old content stays until the
     * new page loads.
     */
    private void showLogin() {
        if(html != null)
            if(Utils.isUiThread()) {
                html.clearView();
                navbarHtml.clearView();
            }
        NotificationCenter.postNotification("login.view");
        state = ControllerState.LOGIN;
        renderContent(null);
    }

    /**
     * Receives links clicked in either HtmlView; those checkUrl does not handle go to the
     * superclass.
     */
    @Override
    public void processUrl(String url) {
        if(html != null)
            html.hideIndicator();

        if(!checkUrl(url))
            super.processUrl(url);
    }

    /**
     * Returns true when the URL was handled here. That covers the two history URLs, which close
     * the modal, and any URL with a fragment, even one no case matches.
     */
    private boolean checkUrl(String url) {
        boolean result = false;

        // Both history URLs close the modal, but only back posts a cancel for the chosen provider,
        // or a general cancel when there is none.
        if(url.equals("http://troposphere/history/back") ||
           url.equals("http://troposphere/history/current")) {
            if(url.equals("http://troposphere/history/back")) {
                if(provider != null) {
                    NotificationCenter.postNotification("haymarket.cancel_provider", "provider", provider);
                    provider = null;
                }
                else {
                    NotificationCenter.postNotification("haymarket.cancel");
                }
            }

            if((state == ControllerState.LOGIN) || (state == ControllerState.LOGIN_FAILED))
                NotificationCenter.postNotification("login.cancel");
            else if(state == ControllerState.REGISTER)
                NotificationCenter.postNotification("register.cancel");

            manager.getLayoutManager().removeModal();

            if(backOnCancel)
                manager.handleUrl("http://troposphere/history/back");

            return true;
        }

        // The indicator stays up for any other link until the next page or error replaces it.
        if(html != null)
            html.showIndicator();

        String fragment = Utils.getFragmentWithoutParams(url);

        if(fragment != null) {
            HashMap<String, String> args = Utils.parseParameters(url);

            result = true;
            // Stored decoded and resolved against location, for the jump once a success page has
            // been shown.
            if(args.containsKey("after_success")) {
                afterSuccess = Utils.decode(args.get("after_success"));

                if(afterSuccess != null)
                    afterSuccess = Utils.realUrl(afterSuccess, location);
            }

            switch(fragment) {
                // Records registration as the provider and switches to REGISTER. The view is
                // created only when on the UI thread, and renderContent then posts loading of the
                // external registration form.
                case "Register": {

                    provider = "haymarketregistration";
                    NotificationCenter.postNotification("haymarket.select_provider", "provider", provider);

                    NotificationCenter.postNotification("register.view");
                    state = ControllerState.REGISTER;
                    if(Utils.isUiThread())
                        createView();

                    renderContent(null);

                    break;
                }

                case "BackOnCancel":
                    backOnCancel = true;

                    break;

                // Both email_address and password must be present; otherwise the login page is
                // redrawn. Credentials are decoded and checked by a LoginTask off the UI thread.
                case "Login":
                    String email = args.get("email_address"),
                           password = args.get("password");

                    if((email != null) && (password != null)) {
                        NotificationCenter.postNotification("login.submit");

                        html.showIndicator();

                        provider = "haymarket";
                        NotificationCenter.postNotification("haymarket.select_provider", "provider", provider);
                        new LoginTask().execute(Utils.decode(email), Utils.decode(password));
                    }
                    else
                        showLogin();

                break;

                // Prestitials are turned off before the external dialog opens. The local variable
                // shadows the provider field that it also updates, and the outcome arrives through
                // the JREngage delegate methods below.
                case "Janrain": {
                    TroposphereActivity.getActivity().setPrestitialAllowed(false);

                    String provider = Utils.decode(args.get("provider"));
                    this.provider = provider;

                    NotificationCenter.postNotification("haymarket.select_provider", "provider", this.provider);

                    if(mEngage != null)
                        mEngage.showAuthenticationDialog(TroposphereActivity.getActivity(), provider);
                    break;
                }

                // Deletes the stored current-user record, republishes the logged-out fields and
                // shows the logout page, which then closes the modal.
                case "Logout":
                    Localstorage.remove("http://localstorage/haymarket/user/current.json");

                    refreshLoginData();

                    NotificationCenter.postNotification("haymarket.logout");

                    state = ControllerState.LOGOUT_SUCCESSFUL;
                    hideNavbar();
                    renderContent(null);

                    break;

                // Only a SubscriberId parameter leads to a signed-in state; without one, the
                // notification is still posted but nothing is stored or rendered.
                case "SuccessfulRegistration": {
                    if(incompleteProfile) {
                        NotificationCenter.postNotification("haymarket.profile_completed", "provider", provider);
                        incompleteProfile = false;
                    }

                    NotificationCenter.postNotification("register.succeed");

                    String user_id = args.get("SubscriberId");

                    if(user_id != null) {
                        String userId = Utils.decode(user_id);

                        // Stores the current user as {"id": userId}, the same record that login
                        // and logout use.
                        WebCache.put("http://localstorage/haymarket/user/current.json",
                                     new HashMap<String, String>(),
                                     new JSONObject("id", userId).toString().getBytes());

                        HashMap<String, Object> uidMap = new HashMap<String, Object>(1);

                        uidMap.put("user_id", userId);

                        // Starts an asynchronous account fetch. The refreshLoginData call that
                        // follows uses the data already stored, and the fetch refreshes it again
                        // if it succeeds.
                        updateAccountData();

                        refreshLoginData();
                        NotificationCenter.postNotification("haymarket.registration", uidMap);

                        NotificationCenter.postNotification("background_update.begin");

                        state = ControllerState.REGISTRATION_SUCCESSFUL;
                        hideNavbar();
                        renderContent(null);
                    }

                    break;
                }

                // Shows the page at the url parameter beneath a navbar rendered from the
                // navbar_data JSON. The two cache lookups run on a new thread.
                case "Open": {
                    if(html != null) {
                        html.clearView();
                        navbarHtml.clearView();
                    }

                    final String paramUrl = Utils.realUrl(Utils.decode(args.get("url")), location);
                    final JSONObject paramData = new JSONObject(Utils.decode(args.get("navbar_data")));

                    new Thread() {
                        public void run() {
                            CacheResponse navbarResponse = getAsyncState("navbar").response;
                            CacheResponse htmlResponse = WebCache.getInstance().get(paramUrl);

                            // Both responses must be present with status 200. When one is not, an
                            // error page is built from the navbar response first, then from the
                            // page response. If neither gives an error string, only the indicator
                            // is hidden.
                            if((navbarResponse != null) &&
                               (htmlResponse != null) &&
                               (navbarResponse.getStatusCode() == 200) &&
                               (htmlResponse.getStatusCode() == 200)) {
                                String navbar = renderTemplate(navbarResponse.getStringValue(), paramData);
                                // Read into locals because the fields can be set to null while
                                // this thread runs.
                                HtmlView htmlView = navbarHtml;
                                if(htmlView != null)
                                    htmlView.loadDataWithBaseUrl(navbarResponse.getURL(), navbar);

                                htmlView = html;
                                if(htmlView != null)
                                    htmlView.loadDataWithBaseUrl(htmlResponse.getURL(), htmlResponse.getStringValue());
                            }
                            else {
                                HtmlView htmlView = html;
                                if(htmlView != null) {
                                    htmlView.hideIndicator();

                                    String htmlToDisplay =
                                        (((navbarResponse != null) && (navbarResponse.getStatusCode() != 200))?
                                           getErrorString(navbarResponse):
                                           (((htmlResponse != null) && (htmlResponse.getStatusCode() != 200))?
                                               getErrorString(htmlResponse): null));

                                    if(htmlToDisplay != null)
                                        htmlView.loadDataWithBaseUrl(getErrorBaseUrl(), htmlToDisplay);
                                }
                            }
                        };
                    }.start();
                }

                default: ;
            }
        }

        return result;
    }

    /**
     * Builds the navbar context: a title, a cancel button linking to history back, which checkUrl
     * treats as cancel, and an is_register flag for the current state.
     */
    private String renderNavbar(String template, String title) {
        JSONObject context = new JSONObject(
            "title", title,
            "left_button",
                new JSONObject(
                    "label", Config.getString(getAddress("lang.label.cancel")),
                    "url", "http://troposphere/history/back"),
                "is_register", Boolean.valueOf(state == ControllerState.REGISTER));
        return renderTemplate(template, context);
    }

    /**
     * Runs update on a new thread without showing errors; it is used for lifecycle and
     * profile-change notifications.
     */
    public void updateAccountData() {
        new Thread() {
            public void run() {
                update(false);
            }
        }.start();
    }

    /**
     * Fetches the signed-in user's account details. It returns true when the response arrived and
     * parsed, even if its MessageCode reported a failure, and it does nothing for a signed-out
     * user. Only a successful MessageCode stores the data and republishes login data.
     */
    private boolean update(boolean showErrors) {
        boolean result = false;
        String user_id = Utils.getUserId();
        String url = null;
        int errorCode = WebCache.DEFAULT_RESPONSE_ERROR;

        if(user_id != null) {
            String oldCountryCode = Utils.getUserCountryCode();
            url = accountUpdateWSURL.replace("{{user_id}}", user_id);
            byte[] data = null;
            HttpURLConnection connection = null;

            if(Utils.isInternetAvailable()) {
                try {
                    connection = WebCache.openConnection(new URL(url));

                    // Ten-second connect and read limits; the cache is bypassed so the details are
                    // fresh.
                    int timeout = 10000;
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    connection.setUseCaches(false);

                    errorCode = connection.getResponseCode();

                    data = Utils.readDataFromStream(connection.getInputStream());

                    JSONObject response = new JSONObject(new String(data));
                    JSONObject message = response.getJSONObject("Message");

                    if(message.getInt("MessageCode") == RESPONSE_OK) {
                        WebCache.put("http://localstorage/haymarket/" + user_id + "/account_details.json",
                                     connection, data);

                        refreshLoginData();
                    }

                    // A change of country code, e.g. from "US" to "UK", triggers a
                    // user-data-change notification.
                    String newCountryCode = Utils.getUserCountryCode();
                    if(!newCountryCode.equals(oldCountryCode))
                        NotificationCenter.postNotification("haymarket.user_data_change");

                    result = true;
                }
                catch(MalformedURLException e) {
                    Logger.error("Login", e);
                    errorCode = 450;
                }
                catch(ProtocolException e) {
                    errorCode = 500;
                }
                catch(UnknownHostException e) {
                    boolean internetAvailable = Utils.isInternetAvailable();
                    errorCode = (internetAvailable? 400: 450);
                }
                catch(SocketException e) {
                    boolean internetAvailable = Utils.isInternetAvailable();
                    if(!internetAvailable)
                        errorCode = 450;
                }
                catch(SocketTimeoutException e) {
                    errorCode = 408;
                }
                catch(IOException | JSONException e) {
                    Logger.error("Login", e);
                }
                finally {
                    if(connection != null)
                        connection.disconnect();
                }
            }
            else
                errorCode = 450;

            // With showErrors on, the error page for the mapped code is loaded into the body view
            // on the UI thread, provided the view still exists.
            if(!result && showErrors) {
                final CacheResponse tempResponse = new CacheResponse(url, null, errorCode);
                final String temp = getErrorString(tempResponse);

                TroposphereActivity.handler.post(new Runnable() {
                    public void run() {
                        if(html != null) {
                            html.showIndicator();
                            html.loadDataWithBaseURL(errorTemplateURL, temp, "text/html", "utf-8", null);
                        }
                    }
                });
            }
        }

        return result;
    }

    /**
     * Download failures from an earlier round, whose async token no longer matches, are ignored.
     */
    @Override
    public void requestFailed(CacheResponse response) {
        if (response.getAsyncToken() != asyncToken) {
            return;
        }
        // Sets the URL the error handler reports: the registration fragment of the current
        // location while registering, or the base URL otherwise.
        if(state == ControllerState.REGISTER)
            response.setURL(Utils.removeParams(Utils.removeFragment(location))  + "#Register");
        else
            response.setURL(baseUrl);

        // The modal closes one second after the error handler is shown.
        TroposphereActivity.handler.postDelayed(new Runnable() {
            public void run() {
                hide();
            }
        }, 1000);

        showInErrorHandler(response);
    }

    @Override
    protected void resourcesDownloaded() {
        // Clears the loading flag before rendering, so the render requested during loading now
        // draws.
        super.resourcesDownloaded();

        loadingTemplates = false;
        renderContent(null);
    }

    /**
     * Draws the page for `state` into the body and navbar views, and does nothing while templates
     * load or once the views are gone. A success state schedules the modal to close; REGISTER
     * posts the form load instead.
     */
    private void renderContent(JSONObject loginContext) {
        final Runnable postAction;

        if(loadingTemplates)
            return;

        boolean hideAfterRendering = false;

        // Local copies keep the views stable if cancelDownloadingResources nulls the fields during
        // rendering.
        HtmlView htmlCopy = html;
        HtmlView navbarHtmlCopy = navbarHtml;

        if((htmlCopy == null) || (navbarHtmlCopy == null))
            return;

        switch(state) {
            case LOGIN:
            case LOGIN_FAILED: {
                AsyncState loginState = getAsyncState("login");
                String loginTemplate = (String)loginState.value;
                // A null context renders the plain form; showLoginError passes the error and email
                // here.
                String loginPage = renderTemplate(loginTemplate, loginContext);

                htmlCopy.loadDataWithBaseUrl(loginState.response.getURL(), loginPage);

                AsyncState navbarState = getAsyncState("navbar");
                String navbarText = renderNavbar((String)navbarState.value, Config.getString(getAddress("lang.label.log_in")));

                navbarHtmlCopy.loadDataWithBaseUrl(location, navbarText);

                postAction = null;

                break;
            }

            case REGISTER:
                // The registration form loads from its own URL in a later UI message, after the
                // navbar below has been set.
                postAction =
                    new Runnable() {
                        public void run() {
                            htmlCopy.loadUrl(registrationFormURL);
                        };
                    };

                AsyncState navbarState = getAsyncState("navbar");
                String navbarText = renderNavbar((String)navbarState.value, Config.getString(getAddress("lang.label.register")));

                navbarHtmlCopy.loadDataWithBaseUrl(navbarState.response.getURL(), navbarText);

                break;

            case LOGIN_SUCCESSFUL: {
                String successfulLoginTemplate = (String)getAsyncState("successful_login").value;
                String loginSuccessfulPage  = renderTemplate(successfulLoginTemplate, null);

                htmlCopy.loadDataWithBaseUrl(location, loginSuccessfulPage);

                hideAfterRendering = true;
                postAction = null;

                break;
            }

            case LOGOUT_SUCCESSFUL: {
                String successfulLogoutTemplate = (String)getAsyncState("successful_logout").value;
                String logoutSuccessfulPage  = renderTemplate(successfulLogoutTemplate, null);

                htmlCopy.loadDataWithBaseUrl(location, logoutSuccessfulPage);

                hideAfterRendering = true;
                postAction = null;

                break;
            }

            case REGISTRATION_SUCCESSFUL: {
                String registrationSuccessfulTemplate = (String)getAsyncState("successful_registration").value;
                String registrationSuccessfulPage = renderTemplate(registrationSuccessfulTemplate, null);

                htmlCopy.loadDataWithBaseUrl(location, registrationSuccessfulPage);

                hideAfterRendering = true;
                postAction = null;

                break;
            }

            default:
                postAction = null;

                break;
        }

        // After successfulJumpDelay the modal is cleared. The jump is then posted as a separate
        // message, so it runs after the modal's removal has been processed.
        if(hideAfterRendering) {
             TroposphereActivity.handler.postDelayed(
                 new Runnable() {
                     public void run() {
                         // Captured first because cancelDownloadingResources sets afterSuccess to
                         // null when the view is dropped.
                         final String jumpUrl = afterSuccess;

                         manager.getLayoutManager().clearModal();

                         TroposphereActivity.handler.post(
                             new Runnable() {
                                 public void run() {
                                     if(TextUtils.isEmpty(jumpUrl))
                                         NotificationCenter.postNotification("gater.check");
                                     else
                                         manager.handleUrl(jumpUrl);
                                 }
                             });
                     }
                 }, successfulJumpDelay);
        }
        else {
            if(postAction != null)
                TroposphereActivity.handler.post(postAction);
        }
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();

        if(view != null) {
            if(!Environment.getInstance().optBoolean("is_logged_in")) {
                if(loginRequired) {
                    if(state == ControllerState.LOGOUT_SUCCESSFUL)
                        requestLogin(500);
                    else
                        TroposphereActivity.getActivity().finish();
                }
                else if(loginInterval > 0)
                    requestLogin(loginInterval);
            }
        }

        // Drops the views and the delegate registration, so later callbacks and background threads
        // see null views and skip drawing.
        if(view != null) {
            if(mEngage != null)
                mEngage.removeDelegate(this);
            view = null;
            navbarHtml = null;
            html = null;
            afterSuccess = null;
        }
    }

    /**
     * Rebuilds the user fields in Environment from the stored license and user id. It also sends
     * device data, updates ad tags and shows or hides the learning centers tab, and posts a
     * user-data-updated notification at the end. It is static so that LoginTask, update and the
     * fragment handlers share it.
     */
    private static void refreshLoginData() {
        Environment env = Environment.getInstance();
        JSONObject user = new JSONObject();
        JSONObject userData = Utils.getUserLicense();
        String userId = Utils.getUserId(false);

        // With neither a license nor a user id, the user counts as logged out and the login, email
        // and logged-in keys are reset.
        if((userData == null) && (userId == null)) {
            env.put("haymarket_login", null);
            env.put("is_logged_in", false);
            env.put("user_email", null);
        }
        else {
            env.put("is_logged_in", true);
            user.put("user_id", userId);

            if(userData != null) {
                user.put("spr", userData.search("Profession.Id"));
                user.put("ssp1", userData.search("Specialties.Primary.Id"));
                user.put("ssp2", userData.search("Specialties.Secondary.Id"));
                Integer subscriptionAccessLevel = (Integer)userData.search("Subscription.AccessLevel");
                // Paid content is allowed only for access level above 1; e.g. level 2 gives true,
                // while level 1 or a missing level gives false.
                user.put("allow_paid_content", (subscriptionAccessLevel != null) && (subscriptionAccessLevel > 1));
                JSONArray paidActivities = Utils.getPaidActivities(userData);
                user.put("paid_activities", paidActivities);
                user.put("paid_activity_ids", Utils.activitiesToIds(paidActivities));

                env.put("haymarket_login", user);
                env.put("user_email", userData.get("EmailAddress"));
            }
        }

        // Fields that were not set above come out as null in the device data.
        JSONObject devData = new JSONObject("email", env.get("user_email"),
                                            "spr", user.get("spr"),
                                            "ssp1", user.get("ssp1"),
                                            "ssp2", user.get("ssp2"),
                                            "haymarket_id", user.get("user_id"),
                                            "country_code", Utils.getUserCountryCode());

        DeviceDataManager.getInstance().send(devData);

        // Creates google_ads.tags in Environment when absent, so the tag updates below always have
        // an object to write to.
        JSONObject ad_tags = env.searchJSONObject("google_ads.tags");
        if(ad_tags == null){
            ad_tags = new JSONObject();
            JSONObject google_ads = new JSONObject();
            google_ads.put("tags", ad_tags);
            env.put("google_ads", google_ads);
        }

        JSONObject user_data = Utils.getUserLicense();
        if(user_data != null){
            Number primary_spe = (Number)user_data.search("Specialties.Primary.Id");
            Number secondary_spe = (Number)user_data.search("Specialties.Secondary.Id");
            if(primary_spe != null) {
                // Primary 12 with secondary 34 gives "12,34"; with no secondary it is just "12".
                String ad_tag = primary_spe + ((secondary_spe == null)? "": "," + secondary_spe);
                ad_tags.put("ssp", ad_tag);
            }
            else ad_tags.remove("ssp");

            Number proff = (Number)user_data.search("Profession.Id");
            if(proff != null) ad_tags.put("spr", proff); else ad_tags.remove("spr");

            String cc = Utils.getUserCountryCode();
            ad_tags.put("cc", cc);

            // The learning centers tab is hidden for the UK country code and shown for any other.
            if(cc.equals("UK"))
                NotificationCenter.postNotification("tabbar.hide_tab", "name", "learning_centers");
            else
                NotificationCenter.postNotification("tabbar.show_tab", "name", "learning_centers");
        }
        else {
            // Without a license, the tab is hidden and every ad tag is removed.
            NotificationCenter.postNotification("tabbar.hide_tab", "name", "learning_centers");
            ad_tags.clear();
        }

        NotificationCenter.postNotification("haymarket.user_data_updated");
    }

    /**
     * Positions of the email and password in the arguments passed to LoginTask.execute.
     */
    private static final int PARAM_EMAIL_ADDRESS = 0,
                             PARAM_PASSWORD = 1;

    /**
     * Checks credentials against the login web service. In quiet mode, used to replay imported old
     * credentials, it shows no indicator, result page or error page, and it clears oldLoginData
     * once finished.
     */
    private final class LoginTask extends AsyncTask<String, Void, JSONObject> {
        private final boolean quiet;

        public LoginTask() {
            this(false);
        }

        public LoginTask(boolean quiet) {
            this.quiet = quiet;
        }

        /**
         * Returns {user_id, provider} on success and null on any failure. A non-quiet failure
         * draws an error on the login page.
         */
        protected JSONObject doInBackground(String... params) {
            JSONObject ret = null;
            String emailAddress = params[PARAM_EMAIL_ADDRESS];
            String password = params[PARAM_PASSWORD];
            HttpURLConnection connection = null;
            int errorCode = WebCache.DEFAULT_RESPONSE_ERROR;

            try {
                if(!quiet)
                    html.showIndicator();

                String url = loginWS.replace("{{email_address}}", Utils.encode(emailAddress))
                                    .replace("{{password}}", Utils.encode(password));

                connection = WebCache.openConnection(new URL(url));

                // A thirty-second limit for the login request, longer than the account refresh.
                int timeout = 30000;
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setUseCaches(false);

                errorCode = connection.getResponseCode();

                byte[] data = Utils.readDataFromStream(connection.getInputStream());
                JSONObject response = new JSONObject(new String(data));
                JSONObject message = response.getJSONObject("Message");
                int messageCode = message.getInt("MessageCode");
                if(messageCode == RESPONSE_OK) {
                    String userId = response.getString("Id");

                    // Account details are cached under the encoded user id, and the current-user
                    // record points to that id.
                    String cacheUrl = "http://localstorage/haymarket/" + Utils.encode(userId) + "/account_details.json";

                    WebCache.put(cacheUrl, connection, data);
                    WebCache.put("http://localstorage/haymarket/user/current.json",
                                 connection,
                                 new JSONObject("id", userId).toString().getBytes());

                    ret = new JSONObject("user_id", userId, "provider", provider);

                    refreshLoginData();

                    // A quiet success only drops the imported credentials. An interactive success
                    // marks the migration done and switches to the success page, which
                    // onPostExecute then draws.
                    if(quiet)
                        oldLoginData = null;
                    else {
                        OldRegistrationDBHelper.setMigrated(true);

                        state = ControllerState.LOGIN_SUCCESSFUL;
                        hideNavbar();
                    }
                }
                else {
                    // A rejected login shows the service's message text and returns early. That
                    // skips the generic error below, but the finally block still runs.
                    NotificationCenter.postNotification("login.fail");

                    if(!quiet)
                        showLoginError(message.getString("MessageText"), emailAddress);

                    return null;
                }
            }
            catch(MalformedURLException e) {
                Logger.error("Login", e);
                errorCode = 450;
            }
            catch(ProtocolException e) {
                errorCode = 500;
            }
            catch(UnknownHostException e) {
                boolean internetAvailable = Utils.isInternetAvailable();
                errorCode = (internetAvailable? 400: 450);
            }
            catch(SocketException e) {
                boolean internetAvailable = Utils.isInternetAvailable();
                if(!internetAvailable)
                    errorCode = 450;
            }
            catch(SocketTimeoutException e) {
                errorCode = 408;
            }
            catch(Exception e) {
                Logger.error("Login", e);
            }
            finally {
                if(!quiet)
                    if(html != null)
                        html.hideIndicator();
                if(connection != null)
                    connection.disconnect();
            }

            // Any exception leaves ret null, so the login page shows a title derived from the
            // mapped error code.
            if((ret == null) && !quiet) {
                NotificationCenter.postNotification("haymarket.error","provider",provider);
                showLoginError(getErrorTitle(errorCode), emailAddress);
            }

            return ret;
        }

        /**
         * Runs on the UI thread. On success it draws the success page, which schedules the modal
         * to close, and posts the login notifications. A failed quiet replay marks the user logged
         * out and prompts after 1 ms if login is required or periodic.
         */
        protected void onPostExecute(JSONObject result) {
            if(result != null) {
                if(!quiet && (html != null)) {
                    html.clearView();
                    html.showIndicator();
                    renderContent(null);
                }

                NotificationCenter.postNotification("haymarket.login", result);

                NotificationCenter.postNotification("background_update.begin");
                NotificationCenter.postNotification("login.succeed");
            }
            else if(quiet) {
                oldLoginData = null;
                Environment.getInstance().put("is_logged_in", false);
                if(loginRequired || loginInterval > 0)
                    requestLogin(1);
            }
        }
    }

    /**
     * A failed social publish shows its message on the login page.
     */
    public void jrSocialPublishJRActivityDidFail(JRActivityObject activity, JREngageError error, String provider) {
        Logger.log("asderf");
        showLoginError(error.getMessage(), null);
    }

    public void jrSocialDidPublishJRActivity(JRActivityObject activity, String provider) {
        if(Utils.isLoggingEnabled())
            Logger.log("socialDidPublishJRAction", "janrain");
    }

    public void jrSocialDidNotCompletePublishing() {
        if(Utils.isLoggingEnabled())
            Logger.log("socialDidNotCompletePublishing", "janrain");
    }

    public void jrSocialDidCompletePublishing() {
        if(Utils.isLoggingEnabled())
            Logger.log("socialDidCompletePublishing", "janrain");
    }

    /**
     * The dialog failing to open is reported with the provider and shown on the login page.
     */
    public void jrEngageDialogDidFailToShowWithError(JREngageError error) {
        if(Utils.isLoggingEnabled())
            Logger.log("engageDialogDidFailToShowWidError", "janrain");
        NotificationCenter.postNotification("haymarket.error", "provider", provider, "error", error.getMessage());
        showLoginError(error.getMessage(), null);
    }

    /**
     * Only logs; the sign-in completes when the token URL response arrives.
     */
    public void jrAuthenticationDidSucceedForUser(JRDictionary auth_info, String provider) {
        if(Utils.isLoggingEnabled())
            Logger.log("authDidSucceedForUser", "janrain");
    }

    /**
     * The token URL payload is JSON with SubscriberId and an optional FurtherActionUrl. An empty
     * SubscriberId leads to no further action here, and the indicator stays shown.
     */
    public void jrAuthenticationDidReachTokenUrl(String tokenUrl, HttpResponseHeaders response, String tokenUrlPayload, final String provider) {
        if(Utils.isLoggingEnabled())
            Logger.log("authDidReachTokenUrl", "janrain");

        if(html != null)
            html.showIndicator();

        final JSONObject data = new JSONObject(tokenUrlPayload);
        final String userId = data.optString("SubscriberId");
        final String url = data.optString("FurtherActionUrl", null);

        if(!TextUtils.isEmpty(userId)) {
            new Thread() {
                public void run() {
                    // With no further action, the user is stored and the account details are
                    // fetched on this thread with errors shown. The login is then announced and
                    // the success page drawn.
                    if(TextUtils.isEmpty(url)) {
                        Localstorage.put("http://localstorage/haymarket/user/current.json", new JSONObject("id", userId).toString().getBytes());
                        HashMap<String, Object> uidMap = new HashMap<String, Object>(1);
                        uidMap.put("user_id", userId);
                        uidMap.put("provider", provider);

                        update(true);
                        NotificationCenter.postNotification("haymarket.login", uidMap);
                        NotificationCenter.postNotification("background_update.begin");
                        NotificationCenter.postNotification("login.succeed");
                        state = ControllerState.LOGIN_SUCCESSFUL;

                        hideNavbar();
                        renderContent(null);
                    }
                    else if(html != null) {
                        // Further action needed: the page at that URL is shown in the modal. The
                        // flag makes the later SuccessfulRegistration link also report the profile
                        // as completed.
                        incompleteProfile = true;
                        NotificationCenter.postNotification("haymarket.incomplete_profile", "provider", provider);
                        CacheResponse response = WebCache.getInstance().get(url);
                        if((response != null) && (response.getStatusCode() == 200))
                            html.loadDataWithBaseUrl(response.getURL(), response.getStringValue());
                        else {
                            html.hideIndicator();
                            String message;
                            // The error text comes from the payload's Message when present,
                            // otherwise from the configured token URL error label.
                            if(data.containsKey("Message"))
                                message = data.getString("Message");
                            else
                                message = Config.getString(getAddress("lang.error.token_url"));
                            showLoginError(message, null);
                            NotificationCenter.postNotification("haymarket.error","provider",provider,"error",message);
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * The user left the dialog: the indicator is hidden and the provider cancelled and cleared.
     */
    public void jrAuthenticationDidNotComplete() {
        if(Utils.isLoggingEnabled())
            Logger.log("authDidNotComplete", "janrain");
        if(html != null)
            html.hideIndicator();
        NotificationCenter.postNotification("haymarket.cancel_provider", "provider", provider);
        provider = null;
    }

    /**
     * Reported with the provider given by the callback, and shown on the login page.
     */
    public void jrAuthenticationDidFailWithError(JREngageError error, String provider) {
        if(Utils.isLoggingEnabled())
            Logger.log("authDidFailWithError", "janrain");
        NotificationCenter.postNotification("haymarket.error","provider",provider,"error",error.getMessage());
        showLoginError(error.getMessage(), null);
    }

    /**
     * The token URL call failing is reported and shown the same way as an authentication failure.
     */
    public void jrAuthenticationCallToTokenUrlDidFail(String tokenUrl, JREngageError error, String provider) {
        if(Utils.isLoggingEnabled())
            Logger.log("authCallToTokenUrlDidFail", "janrain");
        NotificationCenter.postNotification("haymarket.error", "provider", provider, "error", error.getMessage());
        showLoginError(error.getMessage(), null);
    }
}
