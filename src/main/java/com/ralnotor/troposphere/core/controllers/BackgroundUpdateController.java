package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.BackgroundUpdateThread;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

/**
 * Schedules background update checks of the "version_urls" address every
 * "checking_interval" seconds, and can forward to a "post_fail_url" when
 * the layout is not in modal mode.
 */

public class BackgroundUpdateController extends Controller {
    /**
     * Null until init runs. Every public method checks it before use.
     */
    private BackgroundUpdateThread timer;

    public BackgroundUpdateController(NavigationManager manager) {
        super(manager);
    }

    @Override
    public void init() throws Exception {
        // The config value is in seconds, for example 60 becomes 60000 ms.
        int period = Config.getInt(getAddress("checking_interval")) * 1000;
        String urls = getAddress("version_urls");
        this.timer = BackgroundUpdateThread.scheduleUpdate(period, urls, null, this);

        NotificationCenter.addObserver(this, "background_update.cancel", "cancel");
        NotificationCenter.addObserver(this, "background_update.slow_down", "slowDown");
        NotificationCenter.addObserver(this, "background_update.speed_up", "speedUp");
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        // Records the last page so that jumpToPostFailUrl can avoid jumping to the page already
        // shown.
        this.baseUrl = response.getURL();
        return false;
    }

    /**
     * Cancels the timer.
     */
    public void cancel() {
        if (this.timer != null) {
            this.timer.cancelTask();
        }
    }

    /**
     * Puts the timer into slow mode and clears its pause time.
     */
    public void slowDown() {
        if (this.timer != null) {
            this.timer.setSlowMode(true);
            this.timer.setPauseTime(-1);
        }
    }

    /**
     * Leaves slow mode, pausing the timer for a short moment first.
     */
    public void speedUp() {
        if (this.timer != null) {
            // Pauses for 500 ms from now before fast checks resume.
            this.timer.setPauseTime(System.currentTimeMillis() + 500);
            this.timer.setSlowMode(false);
        }
    }

    @Override
    public boolean handleAction(String action, JSONObject event) {
        boolean handled = false;
        if ("begin".equals(action)) {
            if (this.timer != null) {
                this.timer.onUpdateBegin();
            }
            // "begin" counts as handled even when no timer exists.
            handled = true;
        }
        return handled;
    }

    /**
     * Update failed, forward the page to a special URL if one is defined and
     * LayoutManager is not in modal mode.
     */
    public void jumpToPostFailUrl() {
        if (!manager.getLayoutManager().isModalMode()) {
            final String postFailUrl = Config.opt(getAddress("post_fail_url"), null);
            if (postFailUrl != null) {
                //check to ensure it isn't the same page
                String lastPath = Utils.getPath(baseUrl);
                String failPath = Utils.getPath(postFailUrl);
                if (!lastPath.equals(failPath)) {
                    // Navigation is posted to the activity handler rather than run on the calling
                    // thread.
                    TroposphereActivity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            manager.handleUrl(postFailUrl);
                        }
                    });
                }
            }
        }
    }
}
