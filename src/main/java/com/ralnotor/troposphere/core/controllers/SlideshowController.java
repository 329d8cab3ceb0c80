/*
 * Shows a full-screen modal slideshow of images with a top navbar ("N of M"), a bottom bar holding
 * the current image's title and caption, and a tap indicator that slides both bars in and out.
 * handleJump takes the image list from the response resources and picks the starting image from
 * the URL fragment. It then hands the list to SlideshowView on the UI handler, which makes the
 * view modal on a black background. The UI fields are filled by createView and cleared by
 * cancelDownloadingResources, so callbacks posted to the handler check view for null before
 * touching them.
 */
package com.ralnotor.troposphere.core.controllers;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.SlideshowView;

import java.util.ArrayList;
import java.util.HashMap;

public class SlideshowController extends Controller {
	
	private TextView navbarText;
	private TextView captionText;
	private SlideshowView slideshowView;
	private View navbar;
	private View bottomBar;
	private String of;
	private String doneString;
	/**
	 * Each entry is read by key; updateLabels uses "title" and "caption", and either may be
	 * missing.
	 */
	private ArrayList<HashMap<String,Object>> images;
	/**
	 * Set while a toggle animation runs, so toggleViews ignores taps until the current slide has
	 * finished.
	 */
	private boolean animating;
	private ImageView tapIndicator;
	private TextView titleText;
	private Drawable collapsed;
	private Drawable expanded;
	private View navbarContainer;
	private String errorImageUrl;
	/**
	 * Activity-indicator delay in milliseconds, converted from the configured seconds in init.
	 */
	private int delay;
		
	public SlideshowController(NavigationManager navigationManager) {
		super(navigationManager, "application/x-slideshow+json");
	}

	/**
	 * Reads labels and settings from configuration.
	 */
	@Override
	public void init() throws Exception {
		of = Config.getString(getAddress("lang.label.of"));
		doneString = Config.getString(getAddress("lang.label.done"));
		// The config value is in seconds; for example, 2 becomes 2000 ms.
		delay = Config.getInt(getAddress("activity_indicator_delay")) * 1000;
		errorImageUrl = Config.getURL(getAddress("error_image_url"));
	}
	
	/**
	 * Maps a one-based numeric fragment to a zero-based index: "...#3" gives index 2. A
	 * non-numeric fragment, "#0", or a number past the end falls back to the first image.
	 */
	@Override
	public boolean handleJump(CacheResponse response) {
		if (!checkLink(response))
			return false;
		resources = response.getResources();
		images = (ArrayList<HashMap<String, Object>>) resources.get("images");
		String fragment = Utils.getFragment(response.getURL());
		int index = 0;
		if (fragment != null) {
			if (fragment.matches("\\d+")) {
				index = Integer.parseInt(fragment) - 1;
			}
		}
		if (index < 0 || index >= images.size())
			index = 0;
		final int finalIndex = index;
		final String baseUrl = response.getURL();
		
		// Runs ahead of other queued UI work. releaseJump sits in finally so the jump block set
		// below is lifted even if init or setModal throws.
		TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
			public void run() {
				try {
					slideshowView.init(finalIndex, images, SlideshowController.this, baseUrl, errorImageUrl, delay);
					manager.getLayoutManager().setModal(view, SlideshowController.this, true);
					manager.getLayoutManager().setModalBackgroundColor(Color.BLACK);
				}finally{
					releaseJump();
				}
			}			
		});		
		blockJump();
		return true;
	}
	
	
	@Override
	protected void createView() {
		view = TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.slideshow, null);
		slideshowView = (SlideshowView) view.findViewById(R.id.slideshow);
		navbar = view.findViewById(R.id.navbar);
		navbarText = (TextView) navbar.findViewById(R.id.text);
		navbarContainer = view.findViewById(R.id.navbar_container);
		bottomBar = view.findViewById(R.id.scroll);
		captionText = (TextView) bottomBar.findViewById(R.id.caption);
		titleText = (TextView) bottomBar.findViewById(R.id.title);
		tapIndicator = (ImageView) view.findViewById(R.id.tap_notifier);

		// Configured margins are dp strings converted to pixels and applied as left and top
		// padding, which places the icon.
		int leftPadding = Utils.dpxString2px(Config.getString(getAddress("tap_indicator.left_margin")));
		int topPadding = Utils.dpxString2px(Config.getString(getAddress("tap_indicator.top_margin")));

		tapIndicator.setPadding(leftPadding, topPadding, 0, 0);
		Button done = (Button)view.findViewById(R.id.done);
		done.setText(doneString);
		// Closing the modal is the only action of the done button.
		done.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				manager.getLayoutManager().removeModal();
			}
		});
		
		// Both icons are loaded off the UI thread. The indicator is made visible and clickable
		// only when both load, because toggleViews swaps between them.
		new Thread() {
            public void run() {
                String address = getAddress("tap_indicator.icon_collapsed_url");
                collapsed = Utils.getAlternativeBitmap(Config.getAsMap(), address, null);
                address = getAddress("tap_indicator.icon_expanded_url");
                expanded = Utils.getAlternativeBitmap(Config.getAsMap(), address, null);
                if (collapsed != null && expanded != null) {
                	
                	TroposphereActivity.handler.post(new Runnable() {
                        public void run() {
                        	// view is null once cancelDownloadingResources has run, so a late icon
                        	// load does nothing.
                        	if (view != null) {
                        		tapIndicator.setImageDrawable(expanded);
                        		tapIndicator.setVisibility(View.VISIBLE);
                        		tapIndicator.setOnClickListener(new View.OnClickListener() {
                        			public void onClick(View v) {
                        				toggleViews();
                        			}
                        		});
                        	}
                        }
                    });
                }
            };
        }.start();
	}

	
	@Override
	public void destroyResources() {
		super.destroyResources();
		slideshowView = null;
		titleText = null;
		captionText = null;
		navbarText = null;
		bottomBar = null;
		navbar = null;
	}

	/**
	 * Sets the navbar to the one-based position, e.g. index 2 of 10 images with label "of" gives
	 * "3 of 10". It then fills or hides the title and caption for that image.
	 */
	public void updateLabels(int index) {
		navbarText.setText(String.format("%d %s %d", index + 1, of, images.size()));
		// Becomes true when the image has a title or a caption, which decides whether the bottom
		// bar is shown.
		boolean layout = false;
		// caption
		String text = (String) images.get(index).get("caption");

		if (text == null) {
			captionText.setText("");
			captionText.setVisibility(View.GONE);
		} else {
			layout = true;
			captionText.setText(Html.fromHtml(text));
			captionText.setVisibility(View.VISIBLE);
		}

		// title
		text = (String) images.get(index).get("title");
		if (text == null) {
			titleText.setVisibility(View.GONE);
			titleText.setText("");
		} else {
			layout = true;
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(Html.fromHtml(text));
		}

		// While the bars are hidden, the bottom bar's visibility is left to toggleViews.
		if (navbar.getVisibility() != View.GONE) {
			if (layout)
				TroposphereActivity.handler.post(new Runnable() {
					public void run() {
						if (view != null) {
							bottomBar.scrollTo(0, 1);
							bottomBar.setVisibility(View.VISIBLE);
							((ScrollView)view.findViewById(R.id.scroll)).scrollTo(0, 0);
						}
					}
				});
			else
				bottomBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Slides the navbar down from above its own height, or up out of view. The bottom bar moves by
	 * its own full height in step, but only when a title or caption is visible. Both animations
	 * last 400 ms. animating is cleared and the indicator icon swapped in the navbar animation's
	 * end listener.
	 */
	public void toggleViews() {
		if (animating)
			return;
		boolean shouldAnimateBotBar = titleText.getVisibility() == View.VISIBLE
				|| captionText.getVisibility() == View.VISIBLE;

		if (navbar.getVisibility() == View.GONE) {
			animating = true;
			navbar.setVisibility(View.VISIBLE);
			if(shouldAnimateBotBar){
				bottomBar.setVisibility(View.VISIBLE);
			}
			Animation.AnimationListener listener = new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					animating = false;
					if (tapIndicator != null)
						tapIndicator.setImageDrawable(expanded);
				}
			};
			Animation navbarAnimation = new TranslateAnimation(0, 0, -navbar.getMeasuredHeight(), 0);
			navbarAnimation.setDuration(400);
			navbarAnimation.setAnimationListener(listener);
			navbarContainer.startAnimation(navbarAnimation);
			if(shouldAnimateBotBar){
				Animation bottomBarAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 
						0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
				bottomBarAnimation.setDuration(400);
				bottomBar.startAnimation(bottomBarAnimation);
			}
		} else {
			animating = true;
			final boolean finalShouldAnimateBotBar = shouldAnimateBotBar;
			Animation.AnimationListener listener = new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				// On hide, the bars become GONE only after the slide ends, so they stay drawn
				// while moving. The navbar null check covers a cancel that happens during the
				// animation.
				public void onAnimationEnd(Animation animation) {
					if (navbar != null) {
						navbar.setVisibility(View.GONE);
						
						if(finalShouldAnimateBotBar){
							bottomBar.setVisibility(View.GONE);
						}
						animating = false;
						tapIndicator.setImageDrawable(collapsed);
						// A 1 ms zero-distance animation replaces the finished one on the
						// container.
						Animation dummyAnimation = new TranslateAnimation(0, 0, 0, 0);
						dummyAnimation.setDuration(1);
						navbarContainer.startAnimation(dummyAnimation);
					}
				}
			};
			Animation navbarAnimation = new TranslateAnimation(0, 0, 0, -navbar.getMeasuredHeight());
			navbarAnimation.setDuration(400);
			navbarAnimation.setAnimationListener(listener);
			navbarContainer.startAnimation(navbarAnimation);
			if(shouldAnimateBotBar){
				Animation bottomBarAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 
						0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
				bottomBarAnimation.setDuration(400);
				bottomBar.startAnimation(bottomBarAnimation);
			}			
		}
	}
	
	/**
	 * The status code is turned into a title off the UI thread. If there is no title, both text
	 * views are hidden. Otherwise the bottom bar is shown only when the navbar is visible, so
	 * hidden bars stay hidden.
	 */
	public void showError(CacheResponse request) {
		final String message = getErrorTitle(request.getStatusCode());
		
		TroposphereActivity.handler.post(new Runnable() {
			public void run() {
				if (view != null) {
					captionText.setVisibility(View.GONE);
					if (message == null) {
						titleText.setVisibility(View.GONE);
						titleText.setText("");
					} else {
						if (navbar.getVisibility() == View.VISIBLE) {
							bottomBar.setVisibility(View.VISIBLE);
						}
						titleText.setVisibility(View.VISIBLE);
						titleText.setText(Html.fromHtml(message));
					}
				}
			}
		});
	}
	
	public void setHeight(int height) {
		if (view != null) {
			
			// The bottom scroll area gets 40% of the given height in integer math; for example,
			// 800 gives 320 and 799 gives 319.
			view.findViewById(R.id.scroll_parent).getLayoutParams().height = (height * 40 / 100);
			TroposphereActivity.handler.post(new Runnable() {
	            public void run() {
	            	if (view != null) {
	            		view.requestLayout();
	            		view.postInvalidate();
	            	}
            		
	            }
	        });


		}
		
	}

	/**
	 * Drops the list and every view reference. The view != null checks in posted runnables depend
	 * on view being cleared here.
	 */
	@Override
	public void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		resources = null;
		images = null;
		view = null;
		slideshowView = null;
		titleText = null;
		captionText = null;
		navbarText = null;
		bottomBar = null;
		navbar = null;
		tapIndicator = null;
		navbarContainer = null;
	}	
}
