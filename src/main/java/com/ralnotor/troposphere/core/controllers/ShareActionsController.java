/*
 * Turns "app.share" notifications into the Android share chooser and never handles navigation
 * jumps. init reads the localized chooser title and subscribes onAppShare, which builds one
 * text/plain ACTION_SEND intent from each message's url and title extras and starts it on the main
 * thread.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Intent;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;

public class ShareActionsController extends Controller {

  /**
   * Chooser title from config. Inside onAppShare the local title is the shared text's title, so
   * ShareActionsController.this.title is used to reach this field.
   */
  private String title;

  public ShareActionsController(NavigationManager navManager) {
    super(navManager);
  }

  @Override
  protected void init() throws Exception {
    title = Config.getString(getAddress("lang.label.android_share_with"));
    NotificationCenter.addObserver(this, "app.share", "onAppShare");

  }

  @Override
  public boolean handleJump(CacheResponse response) {
    // We don't handle jumps here
    return false;
  }

  public void onAppShare(final NotificationCenter.AppMessage appMessage) {
    final String url = (String) appMessage.extra.get("url");
    final String title = (String) appMessage.extra.get("title");
    TroposphereActivity.handler.post(new Runnable() {

      @Override
      public void run() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The text is the title, a space, then the URL; title "Storm" and url "u" give "Storm u".
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s %s", title, url));
        sendIntent.setType("text/plain");
        // Prestitials are switched off before the app is left for the chosen target.
        TroposphereActivity.getActivity().setPrestitialAllowed(false);
        TroposphereActivity.getActivity().startActivity(
            Intent.createChooser(sendIntent, ShareActionsController.this.title));
      }
    });

  }

}
