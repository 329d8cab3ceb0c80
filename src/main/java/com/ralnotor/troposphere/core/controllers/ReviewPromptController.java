/*
 * Decides at each app start whether a store-review prompt may appear in this session, and shows a
 * three-button dialog on a later navigation when it may. onStart runs at init and again each time
 * the app returns from background. It reads a persisted opt-out flag, checks that some installed
 * activity can open the configured review URL, and counts starts until a configured threshold is
 * passed, then sets a delay deadline. handleJump is called on each navigation and shows the dialog
 * once that deadline has passed and the response metadata allows it. The dialog's buttons either
 * persist the opt-out or just close it.
 */
package com.ralnotor.troposphere.core.controllers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import java.lang.reflect.Method;

import org.jsonmap.JSONObject;

public class ReviewPromptController extends Controller {
  private static final String RUN_COUNT_PREFERENCE = "review_app_run_count";
  private static final String PROMPTS_ALLOWED_PREFERENCE = "review_prompts_alloweds";
  /**
   * In-memory switch for the current session; onStart recomputes it and handleJump clears it once
   * the dialog is shown.
   */
  private boolean promptsAllowed;
  /**
   * Epoch milliseconds after which handleJump may prompt; it only matters while promptsAllowed is
   * true.
   */
  private long promptTime;

  public ReviewPromptController(NavigationManager navManager) {
    super(navManager);
  }

  @Override
  protected void init() throws Exception {
    // Runs the check for the current launch first; the observer registered below repeats it each
    // time the app comes back from background.
    onStart();
    Method onStart = this.getClass().getMethod("onStart", NotificationCenter.EMPTY_PARAM);
    NotificationCenter.addObserver(this, onStart, "app.launch_from_background");

  }

  public void onStart() {
    promptsAllowed = prefs().getBoolean(PROMPTS_ALLOWED_PREFERENCE, true);
    if (promptsAllowed) {

      boolean supportedUrl = checkUrlSupport();
      if (supportedUrl) {
        // The stored count is only written while below the threshold, so once the threshold is
        // passed every start computes the same value. With starts_until_prompt 3, starts one to
        // three store 1, 2 and 3 and stay silent; each later start reads 3, gets 4 and schedules a
        // prompt.
        int runCount = prefs().getInt(RUN_COUNT_PREFERENCE, 0) + 1;
        if (runCount > Config.getInt(getAddress("starts_until_prompt"))) {
          // time_until_prompt is in seconds, so 60 gives a deadline one minute after this start.
          promptTime = System.currentTimeMillis()
              + Config.getInt(getAddress("time_until_prompt")) * 1000L;
        } else {
          prefs().edit().putInt(RUN_COUNT_PREFERENCE, runCount).commit();
          // While below the threshold, this session never prompts.
          promptsAllowed = false;
        }

      } else {
        promptsAllowed = false;
        if (Utils.isLoggingEnabled()) {
          Logger.error(String.format("Prompt url %s is not supported by this device.",
              Config.getString(getAddress("android_review_url"))));
        }
      }

    }
  }

  /**
   * The count and the opt-out flag live in the current activity's private preferences.
   */
  private SharedPreferences prefs() {
    return TroposphereActivity.getActivity().getPreferences(Context.MODE_PRIVATE);
  }

  @Override
  public boolean handleJump(CacheResponse response) {
    // Returns false in every case, so this controller never claims the jump; it only watches
    // navigations for a chance to prompt.
    if (promptsAllowed && System.currentTimeMillis() > promptTime) {
      JSONObject promptForReview = response.getMetadata().optJSONObject("prompt_for_review");

      if (promptForReview != null && promptForReview.optBoolean("is_allowed", false)) {
        // Cleared before showing, so later jumps in this session cannot open a second dialog.
        promptsAllowed = false;

        showPromptDialog();

      }
    }

    return false;
  }

  private void showPromptDialog() {
    // fromHtml turns the configured app name into plain text before it replaces the %@ placeholder
    // in the label and message.
    String appTitle =
        Html.fromHtml(Config.getString("name")).toString();

    final String rateNow = Config.getString(getAddress("lang.label.rate_now"))
        .replace("%@", appTitle);
    final String message = Config.getString(getAddress("lang.text.prompt_text"))
        .replace("%@", appTitle);
    Config.getString(getAddress("lang.label.title"));
    final String rateLater = Config.getString(getAddress("lang.label.rate_later"));
    final String noThanks = Config.getString(getAddress("lang.label.no_thanks"));
    // The strings are read on the calling thread; the dialog is built and shown on the main thread
    // through the activity's handler.
    TroposphereActivity.handler.post(new Runnable() {

      @Override
      public void run() {
        Context context = TroposphereActivity.getActivity();
        View promptView =
            LayoutInflater.from(context).inflate(R.layout.review_prompt, null);

        final Dialog dialog =
            new AlertDialog.Builder(TroposphereActivity.getActivity()).setMessage(message)
                .setView(promptView).create();

        // The user must pick one of the three buttons, because back presses and outside touches do
        // not close the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Button rate_now = (Button) promptView.findViewById(R.id.rate_now);
        rate_now.setText(rateNow);
        rate_now.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            dialog.dismiss();

            // Persisting false stops every later onStart from enabling prompts again.
            prefs().edit().putBoolean(PROMPTS_ALLOWED_PREFERENCE, false).commit();
            // Prestitials are switched off before the app is left for the review page.
            TroposphereActivity.getActivity().setPrestitialAllowed(false);
            Uri uri = Uri.parse(Config.getString(getAddress("android_review_url")));
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            TroposphereActivity.getActivity().startActivity(browserIntent);

          }
        });

        Button rate_later = (Button) promptView.findViewById(R.id.rate_later);
        rate_later.setText(rateLater);
        rate_later.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // Rate later only closes the dialog and stores nothing, so the next start runs the
            // normal checks again.
            dialog.dismiss();

          }
        });

        Button dontRate = (Button) promptView.findViewById(R.id.rate_never);
        dontRate.setText(noThanks);
        dontRate.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            dialog.dismiss();

            // No thanks persists the same opt-out as rating, but does not open the review URL.
            prefs().edit().putBoolean(PROMPTS_ALLOWED_PREFERENCE, false).commit();
          }
        });

        dialog.show();
      }
    });


  }

  /**
   * True when at least one activity resolves a VIEW intent for the configured review URL under
   * MATCH_DEFAULT_ONLY; false turns prompts off for this start and logs the URL.
   */
  private boolean checkUrlSupport() {
    Intent testIntent =
        new Intent(Intent.ACTION_VIEW, Uri.parse(Config.getString(getAddress("android_review_url"))));

    return TroposphereActivity.getActivity().getPackageManager()
        .queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
  }
}
