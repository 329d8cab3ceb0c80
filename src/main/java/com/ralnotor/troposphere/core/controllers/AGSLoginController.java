package com.ralnotor.troposphere.core.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.AsyncRequest;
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

import java.net.URLDecoder;
import java.util.HashMap;

import org.jsonmap.JSONObject;

/**
 * Controller showing login
 * 
 */
public class AGSLoginController extends AsynchronousController {

    /**
     * Shared preferences name
     */
    private static final String AGS_LOGIN_USER_KEY = "agslogin";

    /**
     * HtmlView to show login page
     */
    private HtmlView htmlView;
    
    /**
     * AGSLogin data associated with a saved password from an older version
     */
    private Pair<String, String> oldLoginData;
    
    /**
     * Base URL
     */
    private String baseUrl;
    
    /**
     * Set by getResources from the URL fragment; decides whether resourcesDownloaded schedules the
     * automatic logout.
     */
    private LoginState state;
    
    private enum LoginState {LOGIN, LOGOUT};
    
    /**
     * Constructs controller
     *
     * @param manager navigation manager
     */
    public AGSLoginController(NavigationManager manager) {
        // Handles responses of this MIME type; checkLink in handleJump rejects the rest.
        super(manager, "application/x-ags-login+json");
    }
    
    @Override
    protected void init() throws Exception {
    	// Restores the session from the "agslogin" preferences into the Environment so templates
    	// and other controllers see the login state before any page is shown.
    	Environment env = Environment.getInstance();
    	
    	//load the current state of the AGS login session
    	String json = prefs().getString("user_key", null);
    	// No saved session leaves "ags_login" unset in the Environment rather than set to null.
    	if(json != null) {
    		JSONObject user_data = new JSONObject(json);
            env.put("ags_login", user_data);
        }
        env.put("is_logged_in", prefs().getBoolean("is_logged_in", false));
        env.put("login_url", Config.opt(getAddress("login_url")));
        env.put("user_email", prefs().getString("user_email", null));

        //load older login info to attempt to match
        oldLoginData = OldRegistrationDBHelper.importOldRegistrationData();
    	refreshUserData();
        // Repeats the old-account match each time the app returns from the background, while no
        // "user_key" is saved.
        NotificationCenter.addObserver(this, "app.launch_from_background", 
        		"refreshUserData", NotificationCenter.EMPTY_PARAM);
        
    }

    /**
     * Handles external jump. Sets self as modal. Gets resources, then HTML.
     *
     * @param response cached response
     * @return <code>true</code> if succeeded, <code>false</code> otherwise
     */
    @Override
    public boolean handleJump(CacheResponse response) {
        // A response of another type is left for other controllers to handle.
        if (!super.checkLink(response)) return false;

        resources = response.getResources();
        baseUrl = response.getURL();
        // Must run after baseUrl is set, since the fragment of baseUrl picks the login or logout
        // template.
        getResources();
        // Showing the modal is posted to the main handler so it runs on the UI thread.
        TroposphereActivity.handler.post(new Runnable() {
            public void run() {
                manager.getLayoutManager().setModal(view, AGSLoginController.this);
            }
        });
        return true;
    }

    /**
     * Creates view
     */
    @Override
    protected void createView() {
        view = TroposphereActivity.context.getLayoutInflater().inflate(R.layout.login,
                null);
        //tablet gets smaller modal box
        ((ModalLayout)view).setPercentageHeight(Utils.isTablet()?50:90);
        ((ModalLayout)view).setPercentageWidth(Utils.isTablet()?80:90);
        htmlView = (HtmlView)view.findViewById(R.id.html);
        htmlView.setController(this);
        htmlView.setHasIndicator(true);
        htmlView.setBackgroundColor(Color.WHITE);
        View navbar = view.findViewById(R.id.navbar);
        navbar.setVisibility(View.GONE);
    }

    /**
     * Downloads login page template
     */
    private void getResources() {
        // Drops any template request still pending from an earlier jump before queuing a new one.
        super.cancelDownloadingResources();
        String frag = Utils.getFragment(baseUrl);
        String url = null;
        // A fragment starting with "Logout" shows the logout template; any other fragment, or
        // none, shows the login form.
        if(frag != null && frag.startsWith("Logout")) {
        	this.state = LoginState.LOGOUT;
        	url = resources.getString("logout_template_url");
        }else{
        	this.state = LoginState.LOGIN;
        	url = resources.getString("login_template_url");
        }
        // Template addresses may be relative; they are resolved against the jump URL.
        url = Utils.realUrl(url, baseUrl);
        addAsynchronousRequest(url, "html", null);
        downloadAdditionalResources();
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        // Renders with no data, so the template shows the blank form or the logout message.
        render(null);
        
        //if this is a log out screen, automatically close after
        //displaying the message for 3 seconds
        if(this.state == LoginState.LOGOUT) {
        	// The logout is delayed 3000 ms so the message stays visible for 3 seconds before the
        	// modal closes.
        	TroposphereActivity.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					logout();
				}
			}, 3000);
        }
    }
    
    /**
     * Data is null on first display and holds an "error" key after a failed login; a null htmlView
     * means the view was torn down, so nothing is drawn.
     */
    private void render(JSONObject data) {
        if(htmlView == null) return;
        String template = (String)getAsyncState("html").value;
        String html = renderTemplate(template, data);
        if(htmlView != null)
        	htmlView.loadDataWithBaseUrl(baseUrl, html);
    }
    
    /**
     * Removes the session from both the Environment and the "agslogin" preferences, so init will
     * not restore it on the next launch.
     */
    private void logout() {
    	Environment env = Environment.getInstance();
    	env.remove("user_email");
		env.remove("ags_login");
		env.remove("is_logged_in");
		
		TroposphereActivity.getActivity().getSharedPreferences("agslogin", Context.MODE_PRIVATE).edit()
		.clear().commit();
		
		//close the modal
		this.manager.getLayoutManager().clearModal();     
		
		//send a `ags.logout` event
		NotificationCenter.postNotification("ags.logout");
		
		//refresh the AppStore and Gater since the user logged out
		NotificationCenter.postNotification("appstore.reload");
    	// Sent after the session is cleared so listeners see the logged-out state.
    	NotificationCenter.postNotification("gater.check");
    		 
    }

    @Override
    public void processUrl(String link) {
        String frag = Utils.getFragment(link);
        if(frag != null) {
            // Cancel only removes the modal; the stored session is left as it was.
            if(frag.startsWith("Cancel")) {
                manager.getLayoutManager().removeModal();
                return;
            }
            else if(frag.startsWith("Login")) {
                htmlView.showIndicator();
                HashMap<String, String> params = Utils.parseParameters(link);
                // The address entered is published before the request, so it is kept even when the
                // login fails.
                Environment.getInstance().put(
                		"email_address",
                		params.get("email_address"));
                login(params);
                return;
            }
        }
        super.processUrl(link);
    }
    
    /**
     * Log in using parameters
     * Calls the app defined login web service (as defined in config `login_ws`). 
     * Marks as logged in. Closes self as modal.
     *
     * @param params login parameters (email address and password)
     */
    private void login(final HashMap<String, ?> params) {

        // Keeps a handle on this controller for the listener, which clears oldLoginData through
        // it.
        final AGSLoginController t = this;
        //render the login URL with the users provided credentials
        String url = renderTemplate(Config.getString(getAddress("login_ws")), 
        		Utils.deepCopy(params));
        
        // The response is checked in order: HTTP 200 with "response" means success, HTTP 200 with
        // "error" shows that description, and any other status shows a generic error. An HTTP 200
        // with neither key leaves the page unchanged.
        AsyncRequest request = new AsyncRequest(url, new WebCache.AsyncRequestListener() {
            @Override
            public void requestFinished(CacheResponse response) {
                try {
                	//successfully logged in
                    if(response.getStatusCode() == 200) {
                        // Any exception in this block, such as a missing "description", is caught
                        // below and shown as a generic error.
                        JSONObject obj = response.getResources();
                        //if there is a `response`, then the login succeeded
                        if(obj.containsKey("response")) {
                        	//the email may be URL encoded
                        	String email = URLDecoder.decode((String)params.get("email_address"));
                        	JSONObject resp_obj = obj.getJSONObject("response");
                        	
                        	//store the response_obj and user_email in shared prefs
                        	AGSLoginController.prefs().edit().putString("user_key", resp_obj.toString())
                                    .putBoolean("is_logged_in", true)
                                    .putString("user_email", email)
                                    .commit();
                        	
                        	//store that user has logged in inthe Environment
                            Environment.getInstance().put("ags_login",resp_obj);
                            // The same values go to the preferences and the Environment so the
                            // current run and the next launch agree.
                            Environment.getInstance().put("is_logged_in",true);
                            Environment.getInstance().put("user_email", email);
                            
                            //Close the modal on the next iteration of the main loop
                            TroposphereActivity.handler.post(new Runnable() {
                            	@Override
                            	public void run() {
                                    // Closing the modal is posted because this listener may not
                                    // run on the UI thread.
                                    manager.getLayoutManager().clearModal();
                            	}
                            });
                            
                            //if there was a set of old login data, then this login
                            //matched it so clear it
                            if(t.oldLoginData != null) {
                                // Stops refreshUserData from trying the old credentials again.
                                t.oldLoginData = null;
                            }
                            //mark that there is not needed migration
                            OldRegistrationDBHelper.setMigrated(true);
                            
                            //send a `ags.login` event
                            NotificationCenter.postNotification("ags.login");
                            // Subscription and store listeners are told after the session is
                            // stored, so they read the new login.
                            NotificationCenter.postNotification("gater.check");
                            NotificationCenter.postNotification("appstore.reload");
                            NotificationCenter.postNotification("background_update.begin");
                        }
                        //if there is an `error` then the login failed
                        else if(obj.containsKey("error")) {
                        	//display the error description to the user
                        	String error = obj.getJSONObject("error").getString("description");
                            // The template is rendered again with the server's error text; the
                            // form stays open.
                            render(new JSONObject("error", error));
                        }
                    }
                    else {
                    	//some other error occured, so display generic error
                        showError(response);
                    }
                }
                catch(Exception e) {
                    // No response is available here, so showError uses a status of 500.
                    showError(null);
                }
            }

            @Override
            public void requestFailed(CacheResponse response) {
                // Failures from the transport show the same generic error.
                showError(response);
            }
            
            @Override
            public void requestCancelled() {
            }

            // A null response is replaced by a status 500 response so getErrorString always gets
            // an object.
            private void showError(CacheResponse response) {
                if(response == null) {
                    response = new CacheResponse(null, null, 500);
                }
                String error = getErrorString(response);
                render(new JSONObject("error", error));
            }
                        
        });

        WebCache.getInstance().get(request);
    }
    
    /**
     * Both init and logout use the "agslogin" preferences file; keep the names in step.
     */
    private static SharedPreferences prefs() {
        return TroposphereActivity.getActivity().getSharedPreferences("agslogin", Context.MODE_PRIVATE);
    }
    
    /**
     * Cancels pending requests. Destroys view.
     */
    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        // Drops the view references so a later jump has to inflate the view again.
        view = null;
        htmlView = null;
        resources = null;
        baseUrl = null;

		Logger.log("cancelled", "devdm");
    }
    
    /**
     * Attempt to match user account against a saved password from an older 
     * version of this app.
     */
    public void refreshUserData() {
    	//try and login if the account had data saved from
    	//an older version
    	if(oldLoginData != null &&
    			prefs().getString("user_key", null) == null) {
    		// Only runs while old credentials exist and no session is saved; a success clears
    		// oldLoginData, so it is tried until one login works.
    		this.login(new JSONObject(
    				"email_address", this.oldLoginData.first,
    				"password", this.oldLoginData.second));
    	}
    }
    
}
