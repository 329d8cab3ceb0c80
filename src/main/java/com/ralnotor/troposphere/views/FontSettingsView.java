/*
 * Wraps the inflated font settings layout, giving callers its container plus a navbar and a
 * content HtmlView, both bound to one controller; navbar visibility changes are posted through the
 * activity handler.
 */
package com.ralnotor.troposphere.views;

import android.view.View;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.utils.Utils;

public class FontSettingsView {
	
	/**
	 * Field initializers run in declaration order before the constructor body, so the layout must
	 * be inflated here before navbar and html look up their views in it.
	 */
	final private IndicatorContainer view = (IndicatorContainer) 
			 TroposphereActivity.getActivity()
	            .getLayoutInflater()
	            .inflate(R.layout.font_settings, null);
	
	final private HtmlView navbar = (HtmlView) view.findViewById(R.id.navbar); 
	final private HtmlView html = (HtmlView) view.findViewById(R.id.html);
	
	public FontSettingsView (Controller controller) {
		
		// The navbar height is 90dp on tablets and 70dp elsewhere, converted to pixels.
		navbar.getLayoutParams().height = 
				Utils.dp2px(Utils.isTablet() ? 90 : 70);
	
		navbar.setScrollEnabled(false);
		navbar.setController(controller);
		
		html.setHasIndicator(true);
		html.setController(controller);
		html.setLayerType(View.LAYER_TYPE_NONE);
	}
	
	public HtmlView getHtml() {
		return html;
	}
	
	public HtmlView getNavbar() {
		return navbar;
	}
	
	public IndicatorContainer getView() {
		return view;
	}
	
	public void hideNavbar() {
		TroposphereActivity.handler.post(new Runnable() {
			public void run() {
				navbar.setVisibility(View.GONE);
			}
		});
	}
	
	public void showNavbar() {
		TroposphereActivity.handler.post(new Runnable() {
			public void run() {
				navbar.setVisibility(View.VISIBLE);
			}
		});
	}
}
