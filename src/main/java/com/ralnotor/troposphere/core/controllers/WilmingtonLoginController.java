/*
 * Shows a modal login screen for the wilmington account service and keeps the shared Environment
 * login flags in step with what is stored locally. handleJump queues the navbar and message
 * templates, plus the login form unless the link asks for logout, and resourcesDownloaded renders
 * whatever arrived. Links tapped inside the form come back through processUrl: a cancel closes the
 * modal, while a SuccessfulLogin link starts an UpdateThread. That thread fetches account details
 * from the configured web service, saves them in Localstorage, recomputes the Environment flags
 * and shows a message. The message closes the modal after a configured delay, and the state field
 * picks whether it reads as a login or a logout.
 */
package com.ralnotor.troposphere.core.controllers;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.CancellableAsyncRequester;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.ModalLayout;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.jsonmap.JSONObject;

/**
 * Acts both as the requester for its queued downloads and as the activity's back handler while the
 * login modal is up.
 */
public class WilmingtonLoginController extends AsynchronousController implements CancellableAsyncRequester, BackHandler {

    /**
     * Key reused in Localstorage paths, notification names and the Utils user lookups, so these
     * must all agree.
     */
    private static final String WILMINGTON = "wilmington";
    /**
     * Set on each handleJump and read only by showMessage to pick the success text.
     */
    private ControllerState state;
    private HtmlView htmlView;
    private HtmlView navbarHtml;
    private String location;
    private String loginFormURL;
    /**
     * Milliseconds; for example a configured 5 becomes 5000.
     */
    private int messageViewDelay;
    /**
     * Holds a {{user_id}} placeholder that UpdateThread replaces with the URL-encoded user id.
     */
    private String accountUpdateWSURL;
    /**
     * True only when the jump fragment was BackOnCancel; then cancelling or pressing back also
     * navigates back in history.
     */
    private boolean backOnCancel;

    private static enum ControllerState {
        LOGIN,
        LOGOUT
    }

    public WilmingtonLoginController(NavigationManager navManager) {
        super(navManager, "application/x-wilmington-login+json");
    }

    @Override
    public void init() throws Exception {
        messageViewDelay = Config.getInt(getAddress("message_view_timeout")) * 1000;
        loginFormURL = Config.getString(getAddress("login_form_url"));
        accountUpdateWSURL = Config.getString(getAddress("account_update_ws"));

        // Publishes the configured login URL so other code can find it through Environment.
        Environment.getInstance().put("login_url", Config.opt(getAddress("login_url")));

        // The flags are first derived from the stored license, then a quiet UpdateThread refreshes
        // the account in the background and shows nothing if it fails.
        refreshLoginData();
        updateAccountData();
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        boolean processed = false;

        // An unrecognised link returns false so the jump is left to other handlers.
        if (!checkLink(response)) {
            processed = false;
        } else {
            // Registering here routes the device back button to backPressed while this modal is
            // active.
            TroposphereActivity.getActivity().setBackHandler(this);
            location = response.getLocation();
            String url = response.getURL();
            resources = response.getResources();

            // The request keys "navbar", "message_view" and "main" must match the later
            // getAsyncState lookups.
            String templateUrl = (String) resources.search("navbar.template_url");
            templateUrl = Utils.realUrl(templateUrl, url);
            addAsynchronousRequest(templateUrl, "navbar");

            templateUrl = (String) resources.search("message_view.template_url");
            templateUrl = Utils.realUrl(templateUrl, url);
            addAsynchronousRequest(templateUrl, "message_view");

            String fragment = Utils.getFragment(url);
            // Reset on every jump so an earlier BackOnCancel does not carry over.
            backOnCancel = false;
            // BackOnCancel falls through to the login case, and any unmatched fragment also loads
            // the login form; Logout queues no "main" request, which makes resourcesDownloaded
            // show the logout message instead.
            switch (fragment) {
                case "Logout":
                    state = ControllerState.LOGOUT;
                    logout();
                    break;
                case "BackOnCancel":
                    backOnCancel = true;
                default:
                case "Login":
                    state = ControllerState.LOGIN;
                    addAsynchronousRequest(loginFormURL, "main");
                    break;
            }

            // Once these downloads finish, resourcesDownloaded renders them.
            downloadAdditionalResources();
            processed = true;
        }
        return processed;
    }

    /**
     * Deletes the stored current-user record, then recomputes the Environment flags before
     * announcing the logout.
     */
    private void logout() {
        String websiteUrl = String.format("http://localstorage/%s/user/current.json", WILMINGTON);
        Localstorage.remove(websiteUrl);
        websiteUrl = String.format("http://localstorage/%s/user/current.json", WILMINGTON);
        Localstorage.remove(websiteUrl);
        refreshLoginData();
        NotificationCenter.postNotification(WILMINGTON + ".logout");
    }

    @Override
    protected void createView() {
        LayoutInflater inflater = TroposphereActivity.context.getLayoutInflater();
        view = inflater.inflate(R.layout.login, null);
        ((ModalLayout)view).setPercentageHeight(Utils.isTablet() ? 60 : 90);
        ((ModalLayout)view).setPercentageWidth(Utils.isTablet() ? 80 : 90);
        htmlView = (HtmlView) view.findViewById(R.id.html);
        htmlView.setController(this);
        htmlView.setHasIndicator(true);
        // The indicator stays visible until one of the loadDataWithBaseUrl calls fills this view.
        htmlView.showIndicator();
        htmlView.disableZoom();

        navbarHtml = (HtmlView) view.findViewById(R.id.navbar);
        navbarHtml.setScrollEnabled(false);
        navbarHtml.setController(this);

        manager.getLayoutManager().setModal(view, this);
    }

    @Override
    public void processUrl(String url) {
        // The history/back URL is also the navbar's cancel button target, so that button ends up
        // here; the login.cancel notification is posted before the modal is removed.
        if (url.contains("#Cancel") || url.equals("http://troposphere/history/back") ||
                url.equals("http://troposphere/history/current")) {
            NotificationCenter.postNotification("login.cancel");
            manager.getLayoutManager().removeModal();
            if (backOnCancel) {
                manager.handleUrl("http://troposphere/history/back");
            }
        } else {
            String fragment = Utils.getFragment(url);
            // A link with no fragment is ignored.
            if (!TextUtils.isEmpty(fragment)) {
                HashMap<String, String> params = Utils.parseParameters(url);
                if (fragment.startsWith("SuccessfulLogin")) {
                    String userId = params.get("SubscriberId");
                    if (!TextUtils.isEmpty(userId)) {
                        // The id is decoded here and re-encoded by UpdateThread; for example
                        // "a%20b" becomes "a b" here and then "a+b" in the web service URL.
                        userId = URLDecoder.decode(userId);
                        new UpdateThread(userId, false).start();
                    } else {
                        renderMessage("error.login");
                    }
                } else {
                    // Any other fragment falls back to the inherited URL handling.
                    super.processUrl(url);
                }
            }
        }
    }

    private void hideNavbar() {
        // Posted to the UI handler because renderMessage can run on an UpdateThread.
        TroposphereActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                navbarHtml.setVisibility(View.GONE);
            }
        });
    }

    private void renderNavbar() {
        // The navbar is null after cancelDownloadingResources, and then nothing is rendered.
        if (navbarHtml != null) {
            JSONObject data;
            String title = Config.getString(getAddress("lang.label.log_in"));
            // An empty configured title hides the navbar rather than rendering it.
            if (TextUtils.isEmpty(title)) {
                hideNavbar();
            } else {
                data = new JSONObject(
                        "title", title,
                        "left_button", new JSONObject(
                        "label", Config.getString(getAddress("lang.label.cancel")),
                        "url", "http://troposphere/history/back"
                ));
                String template = (String) getAsyncState("navbar").value;
                String html = renderTemplate(template, new JSONObject(data));
                navbarHtml.loadDataWithBaseUrl(location, html);
            }
        }
    }

    public void updateAccountData() {
        // A null id makes the thread use the stored user id; quiet suppresses notifications and
        // messages.
        new UpdateThread(null, true).start();
    }

    /**
     * Runs the network call and storage writes off the UI thread.
     */
    private class UpdateThread extends Thread {

        private boolean quiet;
        private String userId;

        public UpdateThread(String userId, boolean quiet) {
            this.quiet = quiet;
            this.userId = userId;
        }

        @Override
        public void run() {
            if (TextUtils.isEmpty(userId)) {
                // Falls back to the stored id; if that is also empty the thread ends without doing
                // anything.
                userId = Utils.getUserId(WILMINGTON, null, false);
            }

            if (!TextUtils.isEmpty(userId)) {
                String websiteUrl = accountUpdateWSURL.replace("{{user_id}}", URLEncoder.encode(userId));

                // With no connection the request is skipped and the code reaches the error path
                // below.
                if (Utils.isInternetAvailable()) {
                    HttpURLConnection connection = null;
                    try {

                        URL url = new URL(websiteUrl);
                        connection = WebCache.openConnection(url);
                        // Ten-second limits for both connecting and reading.
                        connection.setConnectTimeout(1000 * 10);
                        connection.setReadTimeout(1000 * 10);
                        connection.setUseCaches(false);

                        int responseCode = connection.getResponseCode();
                        // Only 200 counts as success; any other code falls through to the error
                        // message.
                        if (responseCode == 200) {
                            byte[] responseBody = Utils.readDataFromStream(connection.getInputStream());

                            // The current-user record holds only the id, while the raw response
                            // body is saved as the account details under the encoded id.
                            JSONObject user = Utils.mapFromArray("id", userId);
                            String saveUrl = String.format("http://localstorage/%s/user/current.json", WILMINGTON);
                            Localstorage.put(saveUrl, user.toString().getBytes());
                            saveUrl = String.format("http://localstorage/%s/%s/account_details.json",
                                    WILMINGTON, URLEncoder.encode(userId));
                            Localstorage.put(saveUrl, responseBody);
                            // Recomputed before any notification so listeners see the updated
                            // login flags.
                            refreshLoginData();

                            if (!quiet) {
                                NotificationCenter.postNotification(WILMINGTON + ".login");
                                NotificationCenter.postNotification("background_update.begin");
                                showMessage();
                            }
                            // Skips the error message below; the finally block still disconnects.
                            return;
                        }
                    } catch (Exception e) {
                        Logger.error("Login", e);
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }

                // Reached when there is no connection, on a non-200 response or after an
                // exception.
                if (!quiet) {
                    renderMessage("error.login");
                }
            }
        }
    }

    private void showMessage() {
        // renderMessage adds the "lang." prefix, so LOGIN reads "lang.text.login_successful".
        switch (state) {
            case LOGIN:
                renderMessage("text.login_successful");
                break;
            case LOGOUT:
                renderMessage("text.logout_successful");
                break;
        }
    }

    private void renderMessage(String stateName) {
        hideNavbar();
        // htmlView is null after cancelDownloadingResources, and then no message is shown.
        if (htmlView != null) {
            htmlView.showIndicator();
            AsyncState asyncState = getAsyncState("message_view");
            String template = (String) asyncState.value;
            String message = Config.getString(getAddress("lang." + stateName));
            JSONObject data;
            data = Utils.mapFromArray(
                    "message", message
            );
            String html = renderTemplate(template, data);

            // The base URL is the message template's own URL, so relative links in it resolve.
            String websiteUrl = asyncState.response.getURL();
            htmlView.loadDataWithBaseUrl(websiteUrl, html);

            // After messageViewDelay the modal is cleared, and gater.check is posted two passes
            // through the handler queue later.
            TroposphereActivity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips clearing once cancelDownloadingResources has set view to null.
                    if (view != null) {
                        manager.getLayoutManager().clearModal();
                        TroposphereActivity.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                TroposphereActivity.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        NotificationCenter.postNotification("gater.check");
                                    }
                                });
                            }
                        });
                    }
                }
            }, messageViewDelay);
        }
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        renderNavbar();
        // A null "main" entry means the jump was a logout, so the logout message is shown instead
        // of a form.
        AsyncState asyncState = getAsyncState("main");
        if (asyncState == null) {
            showMessage();
        } else if (htmlView != null) {
            String data = (String) asyncState.value;
            String websiteUrl = asyncState.response.getURL();
            htmlView.loadDataWithBaseUrl(websiteUrl, data);
        }
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        // Later callbacks check these fields for null and skip their UI work.
        view = null;
        navbarHtml = null;
        htmlView = null;
    }

    /**
     * Static so it can run from init before any view exists; the flags come from the stored
     * license alone.
     */
    private static void refreshLoginData() {
        Environment env = Environment.getInstance();
        JSONObject user = Utils.getUserLicense(WILMINGTON);
        if (user == null) {
            env.put("is_logged_in", false);
            env.remove("wilmington_login");
        } else {
            env.put("is_logged_in", true);
            Integer accessLevel = (Integer) user.search("Subscription.AccessLevel");
            // Only an access level above 1 allows paid content; for example 2 gives true, while 1
            // or a missing value gives false.
            boolean allowPaidContent = accessLevel != null && accessLevel > 1;
            env.put("wilmington_login",
                    new JSONObject("allow_paid_content", allowPaidContent)
            );
        }
    }

    @Override
    public void backPressed() {
        // Without BackOnCancel the back press does nothing while this modal is shown.
        if (backOnCancel) {
            manager.handleUrl("http://troposphere/history/back", true);
        }
    }
}
