/*
 * Builds the bookmarks modal from its layout: a navbar with a done button and a title, and an
 * HtmlView list with a loading indicator, all tied to the controller. The labels come from Config
 * keys under the controller's base path. setResources then styles the done button and navbar,
 * either with the controller's async images or with a tint, and applies the view changes on the
 * activity handler. Done restores the main content and then closes the modal.
 */
package com.ralnotor.troposphere.views;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.controllers.BookmarksController;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;

import java.util.HashMap;

public class BookmarksView {
	private final IndicatorContainer view;
	private final View navbar;
	private final Button done;
	private final TextView title;
	private final HtmlView htmlView;
	
	public BookmarksView(final BookmarksController controller) {
		// Inflated with no parent, so it gets attached wherever the layout manager places the
		// modal.
		view = (IndicatorContainer) 
				TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.bookmarks, null);
		view.showIndicator();

		navbar = view.findViewById(R.id.navbar);
		done = (Button) navbar.findViewById(R.id.done);
		title = (TextView) navbar.findViewById(R.id.title);

		htmlView = (HtmlView) view.findViewById(R.id.bookmarks);
		htmlView.setHasIndicator(true);
		htmlView.setLayerType(View.LAYER_TYPE_NONE);
		
		done.setText(Config.getString(controller.getBasePath() + "lang.label.done"));
		title.setText(Config.getString(controller
				.getBasePath() + "lang.label.bookmarks_list_view_title"));
		
		done.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Restores the content before removing the modal, keeping the order the layout
				// manager is given.
				controller.manager.getLayoutManager().restoreContent();
				controller.manager.getLayoutManager().removeModal();
			}
			
		});
		
		htmlView.setController(controller);

	}
	
	public IndicatorContainer getView() {
		return this.view;
	}
	
	public HtmlView getHtmlView() {
		return htmlView;
	}
	
	public void setResources(HashMap<String, Object> config, final BookmarksController controller) {
		// Reads the async images and the tint on the calling thread. Only the view changes are
		// posted to the handler.
		AsynchronousController.AsyncState backgroundImage = controller.getAsyncState("subviews.nav_bar.background_image");
		Drawable backgroundImageDrawable = backgroundImage == null ? null 
				: (Drawable) backgroundImage.value;
		
		final int tint = Utils.string2color((String) Utils.getFromMap("subviews.nav_bar.tint_color", config));

		AsynchronousController.AsyncState doneButtonNormal = controller.getAsyncState("subviews.nav_bar.done_button_image_normal");
		AsynchronousController.AsyncState doneButtonPressed = controller.getAsyncState("subviews.nav_bar.done_button_image_pressed");
		StateListDrawable temp = null;
		// The state list is built only when both async states and both drawables are present.
		// Otherwise the done button falls back to the tint.
		if (doneButtonNormal != null && doneButtonPressed != null) {
	        Drawable drawableNormal = (Drawable) doneButtonNormal.value;
	        Drawable drawablePressed = (Drawable) doneButtonPressed.value;

	        if (drawableNormal != null && drawablePressed != null) {
	        	temp = new StateListDrawable();
	    		// The pressed image needs both selected and pressed. Any other state falls to the
	    		// wildcard, which is added last because the first matching entry wins.
	    		temp.addState(new int[] {android.R.attr.state_selected, android.R.attr.state_pressed},
	    				drawablePressed);
	    		temp.addState(StateSet.WILD_CARD, drawableNormal);
	        }
		}
		
		final Drawable doneBackgroundImage = temp;
		final Drawable backgroundImageDrawableFinal = backgroundImageDrawable;
		
		TroposphereActivity.handler.post(new Runnable() {
			
			@Override
			public void run() {
				if (doneBackgroundImage != null) {
					done.setBackgroundDrawable(doneBackgroundImage);
				} else {
					// Without images, the current background is multiplied by the tint made
					// brighter by 0.01f.
					done.getBackground().setColorFilter(Utils.getBrighterColor(tint, 0.01f),
							PorterDuff.Mode.MULTIPLY);
				}
				if (backgroundImageDrawableFinal != null) {
					navbar.setBackgroundDrawable(backgroundImageDrawableFinal);
				} else {
					// The glossy fill is sized to the navbar height read when the posted task
					// runs.
					navbar.setBackgroundDrawable(Utils.getGlossyBackground(tint,
							navbar.getHeight()));
				}
			}
		});
	}
}
