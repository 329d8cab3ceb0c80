/*
 * Keeps a free automatic subscription window, stored as start and end times in milliseconds, and
 * reports it to the SubscriptionManager as one of its stores. On each app launch or return from
 * background, onAppLaunch first reconciles the private preferences with a copy in external
 * storage. It then works out and saves an end time once, if none exists, and publishes the active
 * flag and dates. Both copies are written only through save. An active-subscription notification
 * zeroes both times, which ends the window for good.
 */
package com.ralnotor.troposphere.core.controllers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.OldRegistrationDBHelper;
import com.ralnotor.troposphere.utils.SubscriptionManager;
import com.ralnotor.troposphere.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jsonmap.JSONObject;

public class AutoSubscriptionStoreController extends Controller {

    private static final String TAG = "auto_sub";

    private static final String MODE_BASIC = "Basic";
    private static final String MODE_GAYF_LIKE = "GAYF-like";
    private static final String MODE_TRSC_LIKE = "TRSC-like";

    private static final String STARTED_AT_KEY = "started_at";
    private static final String ENDS_AT_KEY = "ends_at";

    private static final String FILE_EXT = ".pref31284";

    private static final String PREFERENCES_NAME = "auto_subscription";

    private String mode;
    /**
     * Day counts come from config; numDays is only read by the two migration modes and stays 0 in
     * Basic mode.
     */
    private int maxDays;
    private int numDays; //for GAYF-like and TRSC-like
    private int minDays;

    public AutoSubscriptionStoreController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void init() throws Exception {
        final SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
        subscriptionManager.addStore(this);

        // Both launch events route to the same handler, so the window is checked and republished
        // whenever the app comes to the foreground.
        NotificationCenter.addObserver(this, "app.launch", "onAppLaunch");
        NotificationCenter.addObserver(this, "app.launch_from_background", "onAppLaunch");
        NotificationCenter.addObserver(this, "subscription.had_active", "onHadActiveSubscription");

        this.mode = Config.opt(getAddress("mode"), MODE_BASIC);
        this.minDays = Config.getInt(getAddress("min_days"));
        this.maxDays = Config.getInt(getAddress("max_days"));
        switch (mode) {
            case MODE_BASIC:
                break; // do not read any migration offer
            case MODE_GAYF_LIKE:
                // A missing value leaves -1 here, which makes onAppLaunch fall through to the
                // Basic calculation.
                numDays = Config
                        .opt(getAddress("reader_anonymous_subscription_migration.num_days"), -1);
                break;
            case MODE_TRSC_LIKE:
                numDays = Config.getInt(getAddress("reader_subscription_migration.num_days"));
                break;
        }

    }

    @Override
    public boolean handleJump(CacheResponse response) {
        return false;
    }

    public void onAppLaunch() {
        // Runs before the reads below so that values surviving in external storage, for example
        // after the app's data was cleared, are used first.
        syncFiles();

        long startedAt = getStartedAt();
        long endsAt = getEndsAt();
        boolean isFromReader = OldRegistrationDBHelper.isFromReader();
        // A negative end marks a window not yet computed; once saved, the stored end is reused and
        // never recomputed here.
        if (endsAt < 0) {
            long readerLaunchDate = Utils.getFirstInstallationTime();
            switch (mode) {
                case MODE_GAYF_LIKE:
                    if(numDays > 0) {
                        endsAt = startedAt + numDays * (24 * 3600 * 1000L);
                        break;
                    }
                    // without a positive num_days, falls back to the basic calculation
                case MODE_BASIC:
                    if (isFromReader) {
                        // Reader users get the later of two ends. With install at day 0, start at
                        // day 40, max_days 30 and min_days 7, that is max(day 30, day 47), giving
                        // day 47.
                        endsAt = Math.max(maxDays * (24 * 3600 * 1000L) + readerLaunchDate,
                                minDays * (24 * 3600 * 1000L) + startedAt);
                    } else {
                        endsAt = startedAt + maxDays * (24 * 3600 * 1000L);
                    }
                    break;
                case MODE_TRSC_LIKE:
                    if (isFromReader) {
                        endsAt = readerLaunchDate + maxDays * (24 * 3600 * 1000L); // counted from the first installation time
                        // If the install-based end is already behind the start, for example
                        // install at day 0, max_days 30 and start at day 40, the window becomes
                        // start plus num_days instead.
                        if(endsAt < startedAt) {
                            endsAt = startedAt + numDays * (24 * 3600 * 1000L);
                        }
                    } else {
                        endsAt = startedAt + minDays * (24 * 3600 * 1000L);
                    }
                    break;
            }

            save(startedAt, endsAt);
        }

        boolean isActive = System.currentTimeMillis() < endsAt;
        final JSONObject  subscription =
                new JSONObject("is_active", isActive, "start_date", startedAt, "end_date", endsAt,
                        "is_auto_subscription", true, "is_reader", isFromReader);

        if (Utils.isLoggingEnabled()) {
            Logger.log(String.format("start: %s, end: %s, isReader: %b", Utils.formatDate(startedAt), Utils.formatDate(endsAt),
                    isFromReader), TAG);
            Logger.log(String.format("sub: %s", subscription), TAG);
        }
        SubscriptionManager.getInstance().updateSubscription(this, subscription);
    }

    private long getStartedAt() {
        // With nothing stored, the current time is returned but not written, so the start only
        // becomes fixed when save runs.
        return prefs().getLong(STARTED_AT_KEY, System.currentTimeMillis());
    }

    private long getEndsAt() {
        return prefs().getLong(ENDS_AT_KEY, -1);
    }

    private File getExternalFile() {
        String state = Environment.getExternalStorageState();

        // Returns null when external storage is not mounted, and callers then skip the file copy;
        // the file name is the configured shortname plus FILE_EXT.
        return Environment.MEDIA_MOUNTED.equals(state) ? new File(String.format("%s/%s%s",
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                Config.getString("shortname"), FILE_EXT)) : null;
    }

    private static SharedPreferences prefs() {
        return TroposphereActivity.getActivity().getSharedPreferences(
                PREFERENCES_NAME, Activity.MODE_PRIVATE);
    }

    private void syncFiles() {
        File file = getExternalFile();
        if (file == null) {
            return;
        }

        long startedAt = getStartedAt();
        long endsAt = getEndsAt();
        long startedAtFile = -1;
        long endsAtFile = -1;

        try {
            byte[] data = Utils.readDataFromStream(new FileInputStream(file));
            if(data != null && data.length > 0) {
                JSONObject json = new JSONObject(data);
                startedAtFile = json.optLong("s", -1);
                endsAtFile = json.optLong("e", -1);
            }
        } catch (Exception e) {
        }

        // When the copies differ, each value takes the smaller non-negative one. With prefs start
        // 1000 and end -1, and file s 500 and e 9000, the result is start 500 and end 9000.
        if (startedAt != startedAtFile || endsAt != endsAtFile) {
            long valStartedAt = startedAt < 0 ? startedAtFile :
                    (startedAtFile < 0 ? startedAt : Math.min(startedAt, startedAtFile));
            long valEndsAt = endsAt < 0 ? endsAtFile : (endsAtFile < 0 ? endsAt : Math.min(endsAt,
                    endsAtFile));
            save(valStartedAt, valEndsAt);
        }
    }

    private void save(long startedAt, long endsAt) {
        // Preferences are committed before the file is written, so a failed file write, which is
        // only logged, still leaves the preference copy updated.
        prefs().edit().putLong(STARTED_AT_KEY, startedAt).putLong(ENDS_AT_KEY, endsAt).commit();

        File file = getExternalFile();
        if (file == null) {
            return;
        }

        JSONObject json = new JSONObject("s", startedAt, "e", endsAt);
        byte[] data = json.toString().getBytes();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            out.flush();
        } catch (IOException ex) {
            Logger.error("", ex, TAG);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    Logger.error("", ex, TAG);
                }
            }
        }
    }

    public void onHadActiveSubscription() {
        // an active subscription exists, so end the automatic one
        save(0, 0);
        onAppLaunch();
    }
}
