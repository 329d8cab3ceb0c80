/*
 * Builds a modal from the login layout, sized to 70% of height and width on tablets and 90%
 * otherwise. It holds a non-scrolling navbar HtmlView and a main HtmlView, both tied to the poll
 * controller. The show and hide indicator calls pass straight to the main view.
 */
package com.ralnotor.troposphere.views;

import android.view.View;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.controllers.ClinadPollController;
import com.ralnotor.troposphere.utils.Utils;

public class ClinadPollView {

	private final HtmlView navbar;
	private final HtmlView htmlView;
	private final ModalLayout view;

	public ClinadPollView(ClinadPollController controller) {
		view = (ModalLayout) 
				TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.login, null);
		boolean isTablet = Utils.isTablet();
		view.setPercentageHeight(isTablet? 70 : 90);
		view.setPercentageWidth(isTablet? 70 : 90);

		navbar = (HtmlView) view.findViewById(R.id.navbar);
		navbar.setScrollEnabled(false);
		navbar.setController(controller);
		
		htmlView = (HtmlView) view.findViewById(R.id.html);
		htmlView.setHasIndicator(true);
		htmlView.setController(controller);
	}
	
	public HtmlView getHtmlView() {
		return htmlView;
	}
	
	public HtmlView getNavbar() {
		return navbar;
	}
	
	public View getView() {
		return view;
	}
	
	public void hideIndicator() {
		htmlView.hideIndicator();
	}
	
	public void showIndicator() {
		htmlView.showIndicator();
	}
}
