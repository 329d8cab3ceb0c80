/*
 * Sends page and event tracking to Adobe Mobile Analytics, driven by the module's config. init
 * hands the "settings" JSON to the Adobe SDK and subscribes: onStart to launch, background-launch
 * and push notifications, onTrackEvent to app.track_event, and track to each app message whose
 * track flag isn't false. Each navigation starts a TrackThread that merges the "jumps" defaults
 * into the page's sitecatalyst metadata, and each message merges its configured vars with its
 * extras. Both paths render the vars as Mustache templates in convertVars and report them through
 * the synchronized trackSync.
 */
package com.ralnotor.troposphere.core.controllers;

import android.text.TextUtils;

import com.adobe.mobile.Analytics;
import com.samskivert.mustache.Mustache;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ResourceUpdater;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class SiteCatalystController extends Controller {
  /**
   * Config defaults merged into the sitecatalyst metadata of every page.
   */
  private JSONObject jumps;
  /**
   * Per-message config keyed by notification name, each entry with an optional track flag and
   * vars.
   */
  private JSONObject appMessages;

  /**
   * Creates controller that controls analytics
   *
   * @param mgr
   */
  public SiteCatalystController(NavigationManager mgr) {
    super(mgr);
  }

  @Override
  public void init() throws Exception {

    JSONObject cfg = Config.getJSONObject(getAddress("settings"));
    // The SDK reads its configuration from a stream, so the settings object is serialized to
    // bytes.
    InputStream is = new ByteArrayInputStream(cfg.toString().getBytes());
    com.adobe.mobile.Config.overrideConfigStream(is);
    com.adobe.mobile.Config.setDebugLogging(Utils.isLoggingEnabled());

    if (Utils.isLoggingEnabled()) {
      Logger.log("cfg: " + cfg.toString(2), "analytics");
    }

    com.adobe.mobile.Config.setContext(TroposphereActivity.getActivity());

    Method onStartMethod =
        getClass().getDeclaredMethod("onStart", NotificationCenter.SUPPORTED_PARAM_TYPES);
    NotificationCenter.addObserver(this, onStartMethod, "app.launch");
    NotificationCenter.addObserver(this, onStartMethod, "app.launch_from_background");
    NotificationCenter.addObserver(this, onStartMethod, "app.received_push_notification");

    NotificationCenter.addObserver(this, "app.track_event", "onTrackEvent");

    jumps = Config.getJSONObject(getAddress("jumps"));

    // One track method serves every message name; inside, appMessage.name tells them apart.
    Method method =
        SiteCatalystController.class.getDeclaredMethod("track", NotificationCenter.SUPPORTED_PARAM_TYPES);
    appMessages = Config.getJSONObject(getAddress("app_messages"));
    for (String name : appMessages.keySet()) {
      // A missing track flag counts as enabled; only an explicit false skips the subscription.
      Boolean enabled = (Boolean) ((HashMap) appMessages.get(name)).get("track");

      if (enabled == null || enabled) {
        NotificationCenter.addObserver(this, method, name);
      }
    }
  }

  /**
   * Handles jump into the new location. If any vars/events should be called, does it
   */
  @Override
  public boolean handleJump(CacheResponse response) {
    // Tracking runs off the navigation thread, and returning false leaves the jump to other
    // controllers.
    new TrackThread(response).start();

    return false;
  }

  public void track(NotificationCenter.AppMessage appMessage) {
    final NotificationCenter.AppMessage tempAppMessage = appMessage;

    Thread t = new Thread() {

      @Override
      public void run() {
        // Works on a copy of the configured vars, so putAll and the pageName default apply to
        // this message only.
        JSONObject config = appMessages.getJSONObject(tempAppMessage.name);
        JSONObject vars = new JSONObject();
        if (config != null && config.getJSONObject("vars") != null) {
          vars.putAll(config.getJSONObject("vars"));
        }

        HashMap<String, Object> extra = tempAppMessage.extra;

        if (extra != null) {
          // Extras are added after the configured vars, so an extra with the same key overrides
          // it.
          vars.putAll(extra);
        }
        if (!vars.containsKey("pageName")) {
          vars.put("pageName", tempAppMessage.name);
        }

        // The message extras also serve as the template context, so a var "{{id}}" with extra id
        // 42 is tracked as "42".
        Hashtable<String, Object> trackVars = convertVars(vars, tempAppMessage.extra);
        trackSync(trackVars);
      }
    };

    t.start();
  }

  /**
   * Synchronized so that track threads and TrackThreads report to Analytics one at a time; the
   * state name is the pageName var.
   */
  protected synchronized void trackSync(Hashtable<String, Object> trackVars) {
    String page = (String) trackVars.get("pageName");

    if (Utils.isLoggingEnabled()) {
      Logger.log("Logging: " + page + "->" + trackVars, "analytics");
    }
    Analytics.trackState(page, trackVars);
  }

  /**
   * Retargets the message: its name comes from the extra "name" and its extras from the "params"
   * object.
   */
  public void onTrackEvent(NotificationCenter.AppMessage appMessage) {
    track(new NotificationCenter.AppMessage(appMessage.extra.getString("name"),
        appMessage.extra.getJSONObject("params")));
  }

  /**
   * Used for jumps, which have no message extras, so the templates get a fresh context map.
   */
  private static Hashtable<String, Object> convertVars(HashMap<String, Object> vars) {
    return convertVars(vars, null);
  }

  /**
   * Compiles variables values to final values with mustache variable substitution
   */
  private static synchronized Hashtable<String, Object> convertVars(HashMap<String, Object> vars,
      HashMap<String, Object> extra) {
    Hashtable<String, Object> trackVars = new Hashtable<String, Object>();

    ArrayList<String> keys = new ArrayList<String>(
        vars.keySet());

    // A null extra becomes an empty map, so the Environment copy and template rendering below
    // always have a context.
    extra = (extra == null) ? new HashMap<String, Object>() : extra;

    // The Environment copies into the context map before any template is rendered.
    Environment.getInstance().copyTo(extra);

    for (String key : keys) {
      if (key == null || key.length() == 0) {
        continue;
      }

      // "events" maps event names to conditions. A true Boolean, or a String naming a true
      // Environment value, tracks the event with value 1, and anything else drops it. For example,
      // {"ev1": true, "ev2": "is_paid"} tracks ev1, and tracks ev2 only when Environment holds
      // true under is_paid.
      if (key.equals("events")) {
        HashMap<String, Object> events =
            (HashMap<String, Object>) vars.get(key);
        for (String eventName : events.keySet()) {
          Object eventCondition = events.get(eventName);
          if (eventName == null || eventCondition == null) {
            continue;
          }

          boolean isTruthful = false;
          if (eventCondition instanceof Boolean) {
            isTruthful = (Boolean) eventCondition;
          } else if (eventCondition instanceof String) {
            eventCondition =
                Environment.getInstance().get(eventCondition);
            if (eventCondition != null) {
              isTruthful = (Boolean) eventCondition;
            }
          }

          if (isTruthful) {
            trackVars.put(eventName, 1);
          }
        }

        continue;
      }

      String value = vars.get(key) == null ? null : vars.get(key).toString();

      if (TextUtils.isEmpty(value)) {
        continue;
      }

      // Rendered with HTML escaping off and missing names as empty: "article/{{id}}" with id 42
      // gives "article/42", while "{{id}}" without id gives "", which is dropped below.
      value = Mustache.compiler().emptyStringIsFalse(true).escapeHTML(false).defaultValue("")
          .compile(value).execute(extra);
      if (value == null || value.length() == 0) {
        continue;
      }

      // Only non-empty rendered strings and event flags reach the table.
      trackVars.put(key, value);
    }

    return trackVars;
  }

  /**
   * On each launch-type notification, updates the stored campaign code list on a background
   * thread.
   */
  public void onStart(final NotificationCenter.AppMessage appMessage) {
    Thread thread = new Thread() {

      @Override
      public void run() {

        // Query parameters of the deep link carried by the message, or null when there are none.
        @SuppressWarnings("unchecked")
        final HashMap<String, Object> queryParams = (HashMap<String, Object>) Utils.getFromMap("deep_link.query_params",
            appMessage.extra);

        String name = "http://localstorage/sitecatalyst/campaign_codes_from_past_year";
        // Gets the stored JSON bytes, or null when none exist, and returns the new bytes; it
        // returns null when there is neither stored content nor an incoming code.
        ResourceUpdater updater = new ResourceUpdater() {

          @Override
          public byte[] updateResource(byte[] content) {

            String codesStr =
                (String) (queryParams == null ? null : queryParams.get("campaign_code"));
            // campaign_code may list several codes separated by commas.
            String[] codes = codesStr == null ? null : codesStr.split(",");

            if (content == null && codes == null) {
              return null;
            }

            JSONObject json;
            JSONArray campaigns;
            if (content == null) {
              json = new JSONObject();

              campaigns = new JSONArray();
              json.put("campaign_codes", campaigns);
            } else {
              json = new JSONObject(new String(content));
              campaigns = json.getJSONArray("campaign_codes");
            }

            int len = campaigns.length();

            ArrayList<Integer> invalid = new ArrayList<Integer>(len);
            boolean[] markers = null;

            JSONObject campaign;
            if (codes != null) {
              // markers[c] stays true while incoming code c has no stored match, which means it
              // must be appended.
              markers = new boolean[codes.length];
            }

            if (markers != null) {
              for (int i = 0; i < markers.length; i++) {
                markers[i] = true;
              }
            }

            for (int i = 0; i < len; i++) {
              campaign = campaigns.getJSONObject(i);

              boolean checkExpire = true;
              // A stored campaign that matches an incoming code gets a fresh expiry of now plus
              // 31556952 seconds and skips the expiry check; because of the break, only the first
              // matching incoming entry is cleared.
              if (codes != null && markers != null) {
                for (int c = 0; c < codes.length; c++) {
                  String code = codes[c];

                  if (code.equals(campaign.getString("code"))) {
                    int expires =
                        (int) ((System.currentTimeMillis() / 1000) + 31556952L);
                    campaign.put("expires", expires);

                    markers[c] = false;
                    checkExpire = false;
                    break;
                  }
                }
              }

              if (!checkExpire) {
                continue;
              }

              // expires is stored in epoch seconds, and entries whose time has passed are
              // collected for removal.
              long expires = campaign.getInt("expires") * 1000L;

              if (expires < System.currentTimeMillis()) {
                invalid.add(i);
              }
            }

            // Remove from the end so earlier removals don't shift later indices
            for (int i = invalid.size() - 1; i >= 0; i--) {
              campaigns.remove((int) invalid.get(i));
            }

            // Unmatched incoming codes are appended with the same fresh expiry. Stored [x expired,
            // y valid] with incoming "y,z" removes x, renews y and adds z, leaving codes y,z.
            if (markers != null) {
              for (int i = 0; i < markers.length; i++) {
                if (markers[i]) {
                  int expires =
                      (int) ((System.currentTimeMillis() / 1000) + 31556952L);
                  campaign = Utils.mapFromArray("code", codes[i], "expires", expires);

                  campaigns.add(campaign);
                }
              }
            }

            Environment env = Environment.getInstance();

            // The shared Environment "campaign" object is created on first use, so templates can
            // read the codes.
            JSONObject envCampaign = (JSONObject) env.get("campaign");
            if (envCampaign == null) {
              envCampaign = new JSONObject();
              env.put("campaign", envCampaign);
            }

            len = campaigns.length();
            StringBuilder codesStrBuilder = new StringBuilder();
            for (int i = 0; i < len; i++) {
              if (codesStrBuilder.length() > 0) {
                codesStrBuilder.append(',');
              }

              campaign = campaigns.getJSONObject(i);
              codesStrBuilder.append(campaign.getString("code"));
            }

            // Comma-joined codes of every stored campaign after the update.
            envCampaign.put("codes_from_past_year", codesStrBuilder.toString());
            // The per-launch fields are set only when the deep link had query params: the first
            // incoming code, plus source, medium and content from the matching campaign_ params.
            if (queryParams != null) {
              envCampaign.put("code", codes == null || codes.length == 0 ? null : codes[0]);
              String[] fields = new String[] {"source", "medium", "content"};
              for (String field : fields) {
                envCampaign.put(field, (queryParams.get("campaign_" + field)));
              }
            }

            return json.toString().getBytes();
          }

        };

        Controller.resourcePut(name, updater);
      }
    };

    thread.start();
  }

  /**
   * Tracks one navigation at minimum priority after a short wait.
   */
  private class TrackThread extends Thread {
    private final CacheResponse response;

    public TrackThread(CacheResponse arg) {
      this.response = arg;
      setPriority(MIN_PRIORITY);
    }

    @Override
    public void run() {
      try {
        try {
          // Waits 800 ms before tracking; an interrupt is printed and tracking goes on.
          Thread.sleep(800);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        HashMap<String, Object> sitecatalystData = (HashMap<String, Object>) response.getMetadata().get("sitecatalyst");
        // Pages without sitecatalyst metadata still get the jumps defaults.
        if (sitecatalystData == null) {
          sitecatalystData = new HashMap<String, Object>();
        }

        // Fills the response's metadata map with the jump defaults, and values the page sets win.
        mergeMaps(jumps, sitecatalystData);

        Boolean enabled = (Boolean) sitecatalystData.get("track");
        if (enabled == null || enabled) {
          // vars is copied so the pageName default does not change the original map; the copy is
          // put back only when pageName was added.
          HashMap<String, Object> vars = sitecatalystData.containsKey("vars") ? new HashMap<String, Object>((HashMap<String, Object>) sitecatalystData.get("vars")) : new HashMap<String, Object>();

          if (!vars.containsKey("pageName")) {
            // Without a configured pageName, the response URL names the tracked state.
            vars.put("pageName", response.getURL());
            sitecatalystData.put("vars", vars);
          }

          Hashtable<String, Object> trackVars = convertVars(vars);
          trackSync(trackVars);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Recursively copies src keys that dest lacks. Where both hold maps under one key they merge
     * the same way, and any other conflict keeps dest's value. Merging src {vars:{channel:a},
     * track:true} into dest {vars:{pageName:p}} gives {vars:{pageName:p, channel:a}, track:true}.
     */
    @SuppressWarnings("unchecked")
    private void mergeMaps(HashMap<String, Object> src, HashMap<String, Object> dest) {
      for (String key : src.keySet()) {
        if (!dest.containsKey(key)) {
          dest.put(key, src.get(key));
          continue;
        }

        Object destVal = dest.get(key);
        Object srcVal = src.get(key);

        if (!(destVal instanceof Map) || !(srcVal instanceof Map)) {
          continue;
        }

        mergeMaps((HashMap<String, Object>) srcVal, (HashMap<String, Object>) destVal);
      }
    }
  }

}
