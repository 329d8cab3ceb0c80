/*
 * Keeps navigation history as named channels of state maps, with one channel current at a time.
 * add appends the state of each forward-navigation response to the current channel, which the
 * response's history metadata can switch when channels are enabled, and skips an immediate repeat
 * of the same URL. Pages flagged for it also go into a ten-item recently-viewed list stored
 * through the web cache. getJumpState resolves the BACK_URL and CURRENT_URL pseudo-URLs against
 * the current channel and pops an entry on back. Each push or back pop publishes disallow_back
 * into the environment's "history" object.
 */
package com.ralnotor.troposphere.core;

import android.text.Html;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class History {
    /**
     * Pseudo-URLs that getJumpState resolves against the history instead of fetching them.
     */
    public static final String BACK_URL = "http://troposphere/history/back";
    public static final String CURRENT_URL = "http://troposphere/history/current";

    public static final String RECENTLY_VIEWED_URL = "http://localstorage/user/history/recently_viewed.json";

    private static final String DEFAULT_CHANNEL = "default";

    private ArrayList<JSONObject> currentChannel;

    /**
     * When this is false, metadata never switches channels, so every entry stays in the default
     * channel.
     */
    private boolean channelsEnabled = Config.opt("history_channels_enabled", false);

    private final HashMap<String, ArrayList<JSONObject>> channels;
    private String channel;

    History() {
        channels = new HashMap<String, ArrayList<JSONObject>>();
        setChannel(DEFAULT_CHANNEL);
    }

    /**
     * Creates the channel on first use and makes it current.
     */
    private void setChannel(String channel) {
        // Channel names may arrive HTML-escaped. They are unescaped so that "a&amp;b" and "a&b"
        // map to one channel.
        channel = Html.fromHtml(channel).toString();
        if (!channels.containsKey(channel)) {
            currentChannel = new ArrayList<JSONObject>();
            channels.put(channel, currentChannel);
        }
        else {
            currentChannel = channels.get(channel);
        }

        this.channel = channel;
    }

    /**
     * Recently-viewed recording happens for any transition type, but the history stack only
     * records forward jumps.
     */
    public void add(CacheResponse response) {
        JSONObject historyMedatada = response.getMetadata().optJSONObject("history");

        if (historyMedatada != null) {
            boolean addToRecent = historyMedatada.optBoolean("add_to_recently_viewed", false);

            if (addToRecent) {
                String title = response.getMetadata().optString("title", null);
                if ((title == null) || (title.length() == 0)) {
                    title = "";
                }

                String url = response.getURL();
                History.addEntry(title, url);
            }
        }

		// Only forward transitions push an entry; back, modal and untyped jumps leave the stack as
		// it is.
		if (getTransitionType(response.state) == LayoutManager.TRANSITION_TYPE.FORWARD) {
			String name = null;
			String channel = null;
			HashMap<String, Object> metadata = response.getMetadata();

			if (metadata != null) {
    			@SuppressWarnings("unchecked")
				HashMap<String, Object> history = (HashMap<String, Object>) metadata.get("history");
    			if (history != null) {
    				name = (String) history.get("name");
    				if (channelsEnabled) {
    					channel = (String) history.get("channel");
    				}
    			}
			}

			if (channel != null) {
				setChannel(channel);
			}

			int size = currentChannel.size();
			// If the top entry already has this URL, the method returns before naming, pushing or
			// updating the environment.
			if (size > 0) {
				// ignore subsequent duplicates
				@SuppressWarnings("unchecked")
				HashMap<String, Object> oldEntry = (HashMap<String, Object>) currentChannel.get(size - 1);
				if (oldEntry != null) {
					String url = response.getURL();
					String oldURL = (String) oldEntry.get("url");

					if (oldURL.equals(url)) {
						return;
					}
				}
			}

			if (name == null) {
				name = "";
			}

			// The pushed entry is the response's own state map, with the history name (default "")
			// added to it.
			response.state.put("history_name", name);
			currentChannel.add(response.state);
			this.updateEnvironment();
		}
	}

    /**
     * Predicts whether back will be possible once this response is shown. The channel comes from
     * the response's metadata (unescaped as in setChannel) or is the current one, and it must not
     * be empty. Two or more entries always give true. A single entry gives true only for a forward
     * jump to a different URL, which add would push. Example: with [A], forward to B gives true,
     * while forward to A or a back jump gives false.
     */
    public boolean isBackPossible(CacheResponse response) {
        boolean result = true;

        String channel = null;

        if (channelsEnabled) {
            JSONObject metadata = response.getMetadata();

            if (metadata != null) {
                JSONObject history = metadata.optJSONObject("history");
                if (history != null) {
                    channel = history.optString("channel", null);
                    if (channel != null) {
                        channel = Html.fromHtml(channel).toString();
                    }
                }
            }
        }

        if (channel == null) {
            channel = this.channel;
        }

        ArrayList<JSONObject> historyChannel = channels.get(channel);
        if ((historyChannel == null) || historyChannel.isEmpty()) {
            result = false;
        }
        else {
            int size = historyChannel.size();
            if (size <= 1) {
                if (getTransitionType(response.state) != LayoutManager.TRANSITION_TYPE.FORWARD) {
                    result = false;
                }
                else {
                    // ignore subsequent duplicates
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> oldEntry = (HashMap<String, Object>) historyChannel.get(size - 1);
                    if (oldEntry != null) {
                        String url = response.getURL();
                        String oldURL = (String) oldEntry.get("url");

                        if (oldURL.equals(url)) {
                            result = false;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns null when the state has no transition map.
     */
    private static LayoutManager.TRANSITION_TYPE getTransitionType(HashMap<String, Object> state) {
    	@SuppressWarnings("unchecked")
		HashMap<String, Object> transition = (HashMap<String, Object>) state.get("transition");
        return transition == null ? null :
            (LayoutManager.TRANSITION_TYPE) transition.get("type");
    }

    /**
     * Back is possible only when the current channel holds more than one entry.
     */
    public boolean isBackPossible() {
        return currentChannel.size() > 1;
    }

    public boolean isEmpty() {
        return currentChannel.isEmpty();
    }

    public int size() {
        return currentChannel.size();
    }

    /**
     * For BACK_URL with one or no entries, the method finishes the activity and returns null.
     * Otherwise it drops the top entry and returns the previous one, rewriting its transition:
     * "back" takes the popped entry's "out" map and the type becomes BACK. For example, [A, B]
     * returns A with B's out transition. CURRENT_URL returns the top entry without removing it and
     * expects a non-empty channel. Any other URL returns a new state holding only that URL.
     */
    public JSONObject getJumpState(String url) {
        JSONObject jumpState;

        if (url.equals(BACK_URL) || url.equals(CURRENT_URL)) {
            int size = currentChannel.size();

            if (url.equals(BACK_URL)) {
                if (size <= 1) {
                    jumpState = null;
                    TroposphereActivity.context.finish();
                }
                else {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> transition = (HashMap<String, Object>) currentChannel.get(size - 1).get("transition");

                    HashMap<String, Object> backTransition = null;
                    if (transition != null) {
                    	@SuppressWarnings("unchecked")
						HashMap<String, Object> out = (HashMap<String, Object>) transition.get("out");
                        backTransition = out;
                    }

                    // The popped entry's transition is read before removal. After removal the
                    // former index size - 2 is the new top.
                    currentChannel.remove(size - 1);
                    jumpState = currentChannel.get(size - 2);

                    @SuppressWarnings("unchecked")
					HashMap<String, Object> previousTransition = (HashMap<String, Object>) jumpState.get("transition");
                    // Every stored entry was pushed with a forward transition, so its transition
                    // map exists here.
                    previousTransition.put("back", backTransition);
                    previousTransition.put("type", LayoutManager.TRANSITION_TYPE.BACK);

                    this.updateEnvironment();
                }
            }
            else {
                jumpState = currentChannel.get(size - 1);
            }
        }
        else {
            jumpState = new JSONObject();
            jumpState.put("url", url);
        }

        return jumpState;
    }

    /**
     * Moves an existing entry with the same URL to the front, or inserts a new one there, then
     * writes the list back. A non-200 read starts from an empty list.
     */
    private static void addEntry(String title, String url) {
    	JSONObject entry = new JSONObject();

    	entry.accumulate("title", title);
    	entry.accumulate("url", url);

        CacheResponse response = WebCache.getInstance().get(History.RECENTLY_VIEWED_URL);

        JSONArray items;
        if (response.getStatusCode() == 200) {
            items = Utils.json2list(response.getStringValue());
        }
        else {
            items = new JSONArray();
        }

        for (int i = 0; i < items.size(); i++) {
            String u = (String) items.getJSONObject(i).get("url");

            if (u.equals(url)) {
                items.remove(i);
                break;
            }
        }

        items.add(0, entry);

        // Keeps only the ten most recent entries, dropping from index ten onward.
        int max = 10;
        while (items.size() > max) {
            items.remove(max);
        }

        WebCache.put(History.RECENTLY_VIEWED_URL, (HashMap<String, String>) null, items.toString().getBytes());
    }

    /**
     * Creates the environment's "history" object on first use, so templates can read
     * disallow_back.
     */
    private void updateEnvironment() {
        JSONObject history = Environment.getInstance().optJSONObject("history");
        if (history == null) {
            history = new JSONObject();
            Environment.getInstance().put("history", history);
        }

        history.put("disallow_back", !this.isBackPossible());
    }
}
