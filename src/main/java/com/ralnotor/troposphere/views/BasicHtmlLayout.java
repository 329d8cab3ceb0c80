/*
 * Inflates the basic layout, which holds a main HtmlView and a navbar HtmlView, and connects both
 * to the same controller. The main view starts with its indicator shown, and the navbar does not
 * scroll.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.utils.Utils;

public class BasicHtmlLayout extends LinearLayout {
	private HtmlView htmlView;
	private HtmlView navbarView;

	
	public BasicHtmlLayout(Context context, Controller controller) {
		super(context);
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.basic, this, true);

		htmlView = (HtmlView) findViewById(R.id.html);
		htmlView.setController(controller);
		htmlView.setLayerType(View.LAYER_TYPE_NONE);
		htmlView.setHasIndicator(true);
		htmlView.showIndicator();
		navbarView = (HtmlView) findViewById(R.id.navbar);
		navbarView.setController(controller);

		navbarView.setScrollEnabled(false);
	}
	
	public void setNavbarHeight(String toolbarHeight) {
		// Converts the height string to pixels and applies the layout params again so the new
		// height takes effect. The navbar must already have layout params, which inflation gives
		// it.
		int height = Utils.dpxString2px(toolbarHeight);
		ViewGroup.LayoutParams params = navbarView.getLayoutParams();
		params.height = height;
		navbarView.setLayoutParams(params);
	}
	
	public HtmlView getNavbarView() {
		return navbarView;
	}
	
	public HtmlView getHtmlView() {
		return htmlView;
	}
	
}
