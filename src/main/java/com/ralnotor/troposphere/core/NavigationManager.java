/*
 * Routes every link the app handles and runs navigation one jump at a time. handleUrl dispatches
 * each URL by scheme to action handlers, the jump path or the UrlFilter. handleJumpUrl lets one
 * jump run and holds at most one further URL in nextUrl; startJumpTo finds the target state in
 * History, starts the layout transition and asks WebCache for the page with this object as
 * listener. requestFinished runs off the UI thread: it offers the response to the controllers
 * built by init, falls back to the error controller and records history. finishJump then posts
 * back to the UI thread to start the waiting URL or clear the flags.
 */
package com.ralnotor.troposphere.core;

import android.support.v4.widget.DrawerLayout;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.cache.AsyncRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.UrlFilter;
import com.ralnotor.troposphere.utils.Utils;

import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * NavigationManager is the central of the navigation in Troposphere
 * It keeps track of all the controllers associated with the content
 * in the application and provides their responses to the LayoutManager
 * which animates a transition and displays content.
 */
public class NavigationManager implements BackHandler, WebCache.AsyncRequestListener {

    /**
     * Supplies the target state for each URL in startJumpTo and receives every finished response
     * in requestFinished.
     */
    private final History history;
    /**
     * Controllers created from the configuration
     */
    private ArrayList<Controller> controllers;

    /**
     * If on, further jump requests are ignored until the current jump finishes
     */
    private boolean ignoreJumps;

    /**
     * This is true while jumping
     */
    private boolean jumping;

    /**
     * Set to false when each jump starts, then from the response: on a 200 it takes the
     * "modal_dismissable" metadata flag (default true), and on any other status it is true.
     */
    private boolean modalDismissable;

    /**
     * If jump is called while other jump is on progress, next is set to the to query and is called by the end of current jump.
     */
    private String nextUrl;

    /**
     * State of the jump in flight; requestFinished attaches it to the response, so controllers see
     * which state was requested.
     */
    private JSONObject currentState;

    private UrlFilter urlFilter;

    private LayoutManager layoutManager;

    /**
     * Keyed by the host of action URLs: init adds each controller under its lowercased class_name
     * and addActionHandler adds others; a duplicate name replaces the earlier handler.
     */
    private HashMap<String, ActionHandler> actionHandlers = new HashMap<>();

    private Controller errorController;

    private ErrorHandler errorHandler;
    private AdHandler adHandler;

    public NavigationManager() {
        history = new History();

        layoutManager = new LayoutManager(this);
    }

    /**
     * Used for handling link press. The URL is processed by its scheme:
     * action URLs go to the matching action handler, http(s) URLs start a jump
     * and all others are handled as external URLs by the UrlFilter.
     */
    public void handleUrl(String url) {
        handleUrl(url, false);
    }

    public void handleUrl(String url, boolean ignore) {
        if (Utils.isLoggingEnabled()) {
            Logger.log("jumpToURL: " + url, "jump");
        }
        // realUrl is applied here and again inside getURI; an unparseable URL gives null and, like
        // a URL without a scheme, is dropped silently.
        final URI urlObj = getURI(Utils.realUrl(url));
        if (urlObj != null && urlObj.getScheme() != null) {
            switch (urlObj.getScheme()) {
                case "action": {
                    ActionHandler handler = actionHandlers.get(urlObj.getHost());
                    if (handler != null) {
                        // The host selects the handler and the last path component names the
                        // action; an unknown host or a null action leaves the URL unhandled, and
                        // when the decoded "params" value is null the handler receives null
                        // instead of a JSONObject.
                        String action = Utils.getLastPathComponent(urlObj);
                        if (action != null) {
                            String params = Utils.decode((String) Utils.parseParameters(url).get("params"));
                            handler.handleAction(action, params == null ? null : new JSONObject(params));
                        }
                    }
                } break;
                case "http":
                case "https":
                    // The original url is passed on, not its realUrl form.
                    handleJumpUrl(url, ignore);
                    break;
                default:
                    urlFilter.handleExternalUrl(url);
            }
        }
    }

    private URI getURI(String url) {
        URI urlObj = null;
        try {
            urlObj = new URI(Utils.realUrl(url));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return urlObj;
    }
    
    public void handleJumpUrl(String url, boolean ignore) {
    	// Jumps are refused while no controllers are configured or while an exclusive jump is
    	// running.
    	if (controllers.isEmpty() || layoutManager == null || ignoreJumps) {
            return;
        }
    	
    	// ignore makes this jump exclusive: later calls return at the check above until finishJump
    	// or a failed start clears the flag. The flag is set even when this URL is only queued.
    	if (ignore) {
            ignoreJumps = true;
        }
    	
        // While a jump or layout animation is running, the URL waits in nextUrl and only the
        // latest one is kept, so calling with A, B and C during one jump runs only C afterwards.
        if (!jumping && !layoutManager.isAnimating()) {
            jumping = true;
            startJumpTo(url);
        }
        else {
            nextUrl = url;
        }
    }

    /**
     * Starts a navigation process: external URLs are passed to the UrlFilter,
     * otherwise the layout transition is started and the page is requested.
     */
    private void startJumpTo(String url) {
        url = Utils.realUrl(url, null);

        String filteredUrl = urlFilter.filterUrl(url);
        // A filter result of "os_browser" sends the URL out of the app and ends the jump at once.
        if (filteredUrl.equals("os_browser")) {
            jumping = false;
            ignoreJumps = false;
            urlFilter.handleExternalUrl(url);
        }
        else {
        	DrawerLayout drawerLayout = layoutManager.getDrawerLayout();
    		if (drawerLayout != null) {
    			// In case that menu is shown, then close it.
    			drawerLayout.closeDrawers();
    		}
            jumping = true;
            // A null state means nothing matches the URL; in that case the flags are cleared and
            // any open modal is removed.
            JSONObject to = history.getJumpState(url);
            if (to != null) {
                modalDismissable = false;
                try {
                    layoutManager.startMainTransition(to);
                }
                catch (LayoutManager.IllegalModalStateException e) {
                    jumping = false;
                    ignoreJumps = false;
                    return;
                }

                // Only a non-modal jump takes over back handling and stops the controllers'
                // pending resource downloads; the modal back handler is cleared either way.
                if (!layoutManager.isModalMode()) {
                    TroposphereActivity.getActivity().setBackHandler(this);

                    for (Controller controller : controllers) {
                        controller.cancelDownloadingResources();
                    }
                }
                TroposphereActivity.getActivity().setModalBackHandler(null);

                String stateUrl = (String) to.get("url");

                NotificationCenter.postNotification("navigation.before_jump");

                AsyncRequest request = new AsyncRequest(stateUrl, this);
                // Set before the request is issued, so requestFinished reads this jump's state
                // even if the request completes at once.
                currentState = to;
                WebCache.getInstance().get(request);
            } else {
                jumping = false;
                ignoreJumps = false;

                if (layoutManager.isModalMode()) {
                    layoutManager.removeModal();
                }
            }
        }
    }

    public void showContent() {
        layoutManager.show();
    }

    public void init() {
        controllers = new ArrayList<Controller>();
        Class<?> controllerClass;
        Constructor<Controller> controllerConstructor;

        String className;
        try {
            urlFilter = new UrlFilter();

            // This local JSONArray shadows the controllers field; the list of built controllers is
            // this.controllers.
            JSONArray controllers = Config.getArray("controllers");
            int count = controllers != null ? controllers.length() : 0;
            for (int j = 0; j < count; j++) {
                try {
                    JSONObject controllerSettings = controllers.optJSONObject(j);
                    if (controllerSettings == null) {
                        continue;
                    }
                    className = controllerSettings.getString("class_name");
                    // A class_name of "Foo" loads
                    // com.ralnotor.troposphere.core.controllers.FooController, whose constructor
                    // must take a NavigationManager.
                    controllerClass = Class.forName("com.ralnotor.troposphere.core.controllers." + className + "Controller");
                    controllerConstructor = (Constructor<Controller>) controllerClass.getDeclaredConstructor(NavigationManager.class);
                    Controller controller = controllerConstructor.newInstance(this);
                    // Each controller is given its position in the config array; the error
                    // controller below is given -1.
                    controller.init(j);
                    this.controllers.add(controller);

                    actionHandlers.put(className.toLowerCase(), controller);
                } catch (ClassNotFoundException e) {
                    if (Utils.isDebugEnabled()) {
                        Logger.error("", e);
                        continue;
                    }
                    this.controllers.clear();
                    break;
                }
            }
            try {
                className = Config.getString("error_controller.class_name");
                controllerClass = Class.forName("com.ralnotor.troposphere.core.controllers." + className + "Controller");
                controllerConstructor = (Constructor<Controller>) controllerClass.getDeclaredConstructor(NavigationManager.class);
                errorController = controllerConstructor.newInstance(this);
                errorController.init(-1);
            } catch (ClassNotFoundException e) {
                // In non-debug builds a missing error controller also empties the list, which
                // leaves navigation disabled.
                if (Utils.isDebugEnabled()) {
                    Logger.error("", e);
                } else {
                    this.controllers.clear();
                }
            }
        } catch (Exception e) {
            Logger.error("Bad NavM config", e);
            this.controllers.clear();
        }

        // An empty list, whether from no config entries or from a failure above, is reported as a
        // config error.
        if (controllers.isEmpty()) {
            Config.showConfigError();
        }
    }

    /****
     * Override from {@link BackHandler}
     *****/
    @Override
    public void backPressed() {
        // Back is a normal jump to a reserved history URL, so it is queued or ignored under the
        // same rules as any link.
        handleUrl("http://troposphere/history/back");
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public History getHistory() {
        return history;
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public void setAdHandler(AdHandler adHandler) {
        this.adHandler = adHandler;
    }

    public AdHandler getAdHandler() {
        return adHandler;
    }

    public boolean isJumping() {
        // A running layout animation counts as jumping, so onExitToBackground waits for both to
        // finish.
        return jumping || (layoutManager != null && layoutManager.isAnimating());
    }

    public void onExitToBackground() {
        if (layoutManager != null && !isJumping()) {
            // Only controllers that are not visible free their resources, and nothing is freed
            // while a jump is in progress.
            for (Controller controller : controllers) {
                if (!controller.isVisible()) {
                    controller.destroyResources();
                }
            }

            if (errorController != null) {
                if (!errorController.isVisible()) {
                    errorController.destroyResources();
                }
            }
        }
    }

    public boolean isInitialized() {
        return controllers != null && !controllers.isEmpty();
    }

    /*********************************************************************************************
     * CAUTION: This method is executed in non-UI-thread.                                        *
     **********************************************************************************************/
    @Override
    public void requestFinished(CacheResponse response) {
        boolean handled = false;

        if (Utils.isLoggingEnabled()) {
            Logger.log(String.format("Request finished: ConType is: %s. StatCode: %d", response.getContentType(), response.getStatusCode()), "jump");
        }

        // A 50 ms pause on the request thread when the layout manager asks for one, before any
        // controller runs.
        if (layoutManager.requiresDelay()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        // On a 200 the metadata decides, defaulting to true; any other status makes the modal
        // dismissable.
        boolean dismiss = response.getStatusCode() == 200 ? response.getMetadata().optBoolean("modal_dismissable", true) : true;
        modalDismissable = dismiss;

        long startTime = System.currentTimeMillis();
        try {
            response.getContentType();

            response.state = currentState;

            // Every controller is offered the response even after one has handled it; handled
            // becomes true if any of them did.
            for (Controller controller : controllers) {
                boolean didHandle = controller.handleJump(response);
                if (didHandle && Utils.isLoggingEnabled()) {
                    Logger.log(String.format("Jump was handled by %s", controller.getClass().getSimpleName()), "jump");
                }
                handled |= didHandle;
            }

            // The error controller receives the response only when no controller accepted it.
            if (!handled && errorController != null) {
                errorController.handleJump(response);
            }

            history.add(response);
        } catch (Throwable e) {
            // Any throwable replaces the response with a default error response for the same URL,
            // which goes to the error controller; the finally block still ends the jump.
            CacheResponse r = new CacheResponse(response.getURL(), null, WebCache.DEFAULT_RESPONSE_ERROR);
            this.errorController.handleJump(r);

            Logger.error("", e);
        } finally {
            finishJump(startTime);
        }
    }

    private void finishJump(long startTime) {
        long jumpDuration = 700;

        // Each jump lasts at least jumpDuration milliseconds
        long duration = jumpDuration + startTime - System.currentTimeMillis();
        if (duration > 0) {
            try {
                Thread.yield();
                Thread.sleep(duration);
            } catch (InterruptedException e) {
            }
        }

        System.gc();
        // The flags are read and the queued URL is started on the UI thread; with a queued URL,
        // jumping stays true and that jump starts directly, without passing through
        // handleJumpUrl's checks.
        TroposphereActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                if (nextUrl != null) {
                    startJumpTo(nextUrl);
                    nextUrl = null;
                }
                else {
                    jumping = false;
                    ignoreJumps = false;
                }
            }
        });
    }

    @Override
    public void requestFailed(CacheResponse response) {
        // Failures take the same path, so controllers and the error controller see them and
        // finishJump still runs.
        requestFinished(response);
    }

    @Override
    public void requestCancelled() {

    }

    public void addActionHandler(String name, ActionHandler handler) {
        this.actionHandlers.put(name, handler);
    }

    public boolean isModalDismissable() {
        return modalDismissable;
    }
}
