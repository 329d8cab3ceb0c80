// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): the interstitial's activity, a full-screen
// placeholder saying "Interstitial ad", closed by BACK.
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

public class AdActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		TextView placeholder = new TextView(this);
		placeholder.setText("Interstitial ad");
		placeholder.setTextColor(Color.WHITE);
		placeholder.setBackgroundColor(Color.rgb(0x60, 0x7d, 0x8b));
		placeholder.setGravity(Gravity.CENTER);
		setContentView(placeholder);
	}
}
