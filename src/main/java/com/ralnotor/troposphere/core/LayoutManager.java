/*
 * Builds and manages the app's single window layout: the main content area, tab bar, navigation
 * bar, overlays, docked views, an optional side drawer, and a modal layer hosted in a separate
 * Dialog. Each navigation calls startMainTransition first, which resolves a transition description
 * for the target URL from the configured "transitions" rules, or reuses one stored in the
 * navigation state. It then switches modal mode on or off and starts any animation. The loaded
 * view arrives afterwards through setMainView, or through setModal for modal transitions, and
 * removeModal or clearModal tear the modal down. The flags modalMode, animating and removingModal,
 * plus the modalState map, are shared with LayoutAnimator and the root FixedLayout, which blocks
 * touches while any of them is set.
 */
package com.ralnotor.troposphere.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.interfaces.CancellableAsyncRequester;
import com.ralnotor.troposphere.models.DrawerMenu;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.BackgroundUpdateView;
import com.ralnotor.troposphere.views.IndicatorContainer;
import com.ralnotor.troposphere.views.ModalLayout;
import com.ralnotor.troposphere.views.NavigationBarItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class LayoutManager implements ActionHandler {
   
   /**
    * Animation kinds stored under the "animation" key of the in, out and back maps that
    * findTransition and getTransition build.
    */
   public static enum TRANSITION_ANIMATION {
      COVER, FADE, NONE, PUSH
   }
   
   public static enum TRANSITION_TYPE {
      FORWARD, BACK, MODAL
   }
   
   public static enum TRANSITION_DIRECTION {
      IN, OUT, TOP, BOTTOM, LEFT, RIGHT
   }
   
   public static enum OVERLAY_POSITION {
      TOP_LEFT, TOP_RIGHT, BELOW_NAVBAR
   }
   
   public static enum DOCKABLE_POSITION {
      TOP, BOTTOM
   }
   
   /**
    * Root view set as the activity content. It detects the soft keyboard through layout changes,
    * swallows touches during transitions, and keeps a non-fullscreen modal sized as the window
    * changes.
    */
   private final class FixedLayout extends RelativeLayout {
  
      public FixedLayout(Context context) {
         super(context);
         // With SOFT_INPUT_ADJUST_RESIZE, a keyboard shows up only as a change in the visible
         // frame height while the width stays put. A width change, such as a rotation, is not
         // treated as a keyboard event, and the sizes are just recorded for the next pass.
         getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				int oldH, oldW;
				
				@Override
				public void onGlobalLayout() {
					Rect r = new Rect();
					
					getWindowVisibleDisplayFrame(r);
					
					// Example: the frame goes from 1800 to 1000 px high at a width of 1080, so
					// this is an opening and the docked views are hidden. Going back to 1800 shows
					// them again.
					if (softInputMode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE && oldW == r.width()) {
						// keyboard event
						if (r.height() > oldH) { // closing
							updateAds(View.VISIBLE);
						}
						else if (r.height() < oldH) { // opening
							updateAds(View.GONE);
						}
					}
					
					oldH = r.height();
					oldW = r.width();
				}
         });
      }
      
      @Override
      protected void dispatchDraw(@NonNull Canvas canvas) {
      	try {
      		super.dispatchDraw(canvas);
      	}
      	catch (Throwable e) {
      		// drawing failed; retry shortly
      		postInvalidateDelayed(200);
      	}
      }
          
      @Override
      public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
      	// Returning true consumes the event, so children see no touches while a modal is shown, a
      	// transition is animating, or the post-animation block is active.
      	return modalMode || blockTouch || animating ||
               super.dispatchTouchEvent(ev);
      }
      
      private boolean blockTouch;
      private long token;
      
      /**
       * Each call stamps a fresh token and starts a thread that clears the block after 250 ms, but
       * only if no later call replaced the token. Overlapping calls therefore keep touches blocked
       * until 250 ms after the last call.
       */
      public void setBlockTouchForAnimation() {
         blockTouch = true;
         final long token = System.currentTimeMillis();
         this.token = token;
         
         new Thread() {
            @Override
            public void run() {
               try {
                  Thread.sleep(250);
               }
               catch (InterruptedException ignored) {
               } finally {
                  if (token == FixedLayout.this.token)
                     blockTouch = false;
               }
            }
         }.start();
      }
      
      @Override
      protected void onSizeChanged(int w, int h, int oldw, int oldh) {
         super.onSizeChanged(w, h, oldw, oldh);
         
         // Posted so the modal is resized after this layout pass, using the new size of this
         // layout. Percentage sizes from getModalWidth and getModalHeight are recomputed from it.
         // Fullscreen modals need no resizing.
         TroposphereActivity.handler.post(new Runnable() {  
            @Override
            public void run() {
               if (modalView != null && !modalFullScreen) {
                  RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) modalView.getLayoutParams(); 
                  params.width = getModalWidth();
                  params.height = getModalHeight();
                  modalView.requestLayout();
               }
            }
         });
      }
      
      private void updateAds(int visibility) {
      	updateAds(dockableBottom, visibility);
      	updateAds(dockableBottomModal, visibility);
      	requestLayout();
      }
      
      /**
       * Only containers that hold a child are toggled, so an empty docked container stays GONE
       * when the keyboard closes.
       */
      private void updateAds(ViewGroup parent, int visibility) {
      	if (parent.getChildCount() > 0) {
      		parent.setVisibility(visibility);
      	}
      }
   }

	public ActionBarDrawerToggle getDrawerToggle() {
		return drawerToggle;
	}

	public DrawerLayout getDrawerLayout() {
		return drawerLayout;
	}

	/**
	 * Thrown by startMainTransition when the modal dialog cannot be shown.
	 */
	public static class IllegalModalStateException extends Exception {
		private static final long serialVersionUID = 8700160252963868914L;
	}
	
	public static final class StateHolder {
		public boolean focusable;
		public Object tag;
		public boolean focusableInTouchMode;
		
		public StateHolder(boolean focusable, boolean focusableInTouchMode, Object tag) {
			this.focusable = focusable;
			this.tag = tag;
			this.focusableInTouchMode = focusableInTouchMode;
		}
	}

	protected final IndicatorContainer indicatorContainer;
	protected final IndicatorContainer defaultIndicator;
	private final LinearLayout tabBarPane;
	private final LinearLayout contentPane;
	private final View focusFixer;
	private final LayoutAnimator layoutAnimator;
	protected final LinearLayout contentContainer;
	public final ViewGroup mainContainer;
	private final InputMethodManager inputMethodManager;

	/**
	 * Transition description for the navigation currently in progress. It holds the keys type, in,
	 * out, color, navbar_visible and optionally image and size.
	 */
	JSONObject transitionMap;

	private boolean usesNavbar;
	protected LinearLayout navigationBar;
	private LinearLayout tabBarContainer;

	protected View content;
	protected View modalView;
	protected boolean modalMode;
	protected boolean removingModal;
	protected boolean animating;
	protected boolean hideContent;
	protected final RelativeLayout modalPlaceholder;
	protected final ModalLayout modalContent;
	protected Dialog modalDialog;
	private boolean modalHasSize;
	protected boolean modalFullScreen;
	private CancellableAsyncRequester cancellableAsyncRequester;
	protected Integer modalBackgroundColor;
	private final FrameLayout mainFrame;

	protected final FixedLayout fixedLayout;
	private         View overlayView;
	private LinearLayout overlay;
	
	private LayoutInflater inflater;
	private Toast toast;
	private View hudView;
	
	private final LinearLayout dockableTop;
	private final LinearLayout dockableBottom;
	
	private final LinearLayout dockableTopModal;
	private final LinearLayout dockableBottomModal;
	
	/**
	 * Navigation state of the current modal. setModal only acts while this is set, and size and
	 * direction lookups read "transition.*" paths from it.
	 */
	protected HashMap<String, Object> modalState;
	
	private JSONArray matchList;
	
	private NavigationBarItem navigationBarItem;
	/**
	 * True until the first startMainTransition, which only sets the background and navbar
	 * visibility without animating.
	 */
	private boolean firstJump = true;
	/**
	 * Kept in step with the window's mode by setSoftInputMode. The keyboard detection in
	 * FixedLayout only runs when this is SOFT_INPUT_ADJUST_RESIZE.
	 */
	private int softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
	protected boolean clearAds;
	protected final RelativeLayout.LayoutParams relativeFullScreenParams;
	protected final LinearLayout.LayoutParams linearFullScreenParams;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private FrameLayout toolbar;
   
   /**
    * Registers this object as the "layoutmanager" action handler. The presence of a
    * "basement_menu" config object decides between the drawer and plain main layouts, and decides
    * whether the drawer is wired up below.
    */
   LayoutManager(NavigationManager navigationManager) {
      TroposphereActivity context = TroposphereActivity.context;
   	navigationManager.addActionHandler("layoutmanager", this);
   	
   	linearFullScreenParams = new LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT, 
         ViewGroup.LayoutParams.MATCH_PARENT);
   	
   	linearFullScreenParams.weight = 1;
   	
   	relativeFullScreenParams = new RelativeLayout.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT, 
         ViewGroup.LayoutParams.MATCH_PARENT);
   	
   	JSONObject basementMenuConfig = Config.getAsMap().optJSONObject("basement_menu");
   	
   	boolean useDrawer = basementMenuConfig != null;
   	
      inflater = LayoutInflater.from(context);

		mainContainer = (ViewGroup) inflater.inflate(useDrawer ? R.layout.main_with_drawer : R.layout.main, null);
		layoutAnimator = new LayoutAnimator(this);

		tabBarPane = (LinearLayout) mainContainer.findViewById(R.id.tabbar_pane);

		focusFixer = mainContainer.findViewById(R.id.modalFocusFixer);

		mainFrame = (FrameLayout) mainContainer.findViewById(R.id.main_frame);

		contentPane = (LinearLayout) mainContainer.findViewById(R.id.content_pane);

		contentContainer = (LinearLayout) contentPane.findViewById(R.id.content);

		indicatorContainer = new IndicatorContainer(TroposphereActivity.getActivity());

		defaultIndicator = (IndicatorContainer) mainContainer.findViewById(R.id.indicator);

		modalPlaceholder = (RelativeLayout) inflater.inflate(R.layout.modal, null);

		// The modal lives in its own Dialog window. It cannot be cancelled or dismissed by
		// touching outside, and window animations are turned off.
		modalDialog = new Dialog(TroposphereActivity.getActivity(), R.style.ModalView);
		modalContent = (ModalLayout) modalPlaceholder.findViewById(R.id.modal_content);

		modalDialog.setContentView(modalPlaceholder);
		modalDialog.setCancelable(false);
		modalDialog.getWindow().getAttributes().windowAnimations = 0;
		// Key-down events in the dialog are forwarded to the activity's onKeyUp, so keys behave as
		// they do outside the modal. All other actions, and key-downs when no activity exists, are
		// consumed.
		modalDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					TroposphereActivity activity = TroposphereActivity.getActivity();
					return activity == null || activity.onKeyUp(keyCode, event);
				}
				return true;
			}
		});
		modalDialog.setCanceledOnTouchOutside(false);

		dockableBottomModal = (LinearLayout) modalPlaceholder.findViewById(R.id.modal_ad_bottom);
		dockableTopModal = (LinearLayout) modalPlaceholder.findViewById(R.id.modal_ad_top);
		
		// Compiles the regex patterns once, so findTransition can match each URL against the
		// stored Pattern objects.
		parseTransitions();
		
		fixedLayout = new FixedLayout(context);
      
      fixedLayout.addView(mainContainer, linearFullScreenParams);
      
      dockableTop = (LinearLayout) mainContainer.findViewById(R.id.dockable_top);
      dockableBottom = (LinearLayout) mainContainer.findViewById(R.id.dockable_bottom);
		inputMethodManager = (InputMethodManager) TroposphereActivity.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (basementMenuConfig != null) {
			drawerLayout = ((DrawerLayout) mainContainer.findViewById(R.id.drawer_layout));
			DrawerMenu list = new DrawerMenu(basementMenuConfig, navigationManager, drawerLayout);
			ListView drawerList = ((ListView) mainContainer.findViewById(R.id.left_drawer));

			drawerList.setBackgroundColor(Utils.string2color(basementMenuConfig.getString("background_color")));
			drawerList.setDivider(new ColorDrawable(Utils.string2color(basementMenuConfig.getString("separator_color"))));
			drawerList.setDividerHeight(Utils.dp2px(1));

			drawerList.setOnItemClickListener(list);
			BackgroundUpdateView backgroundUpdateView = (BackgroundUpdateView) drawerLayout.findViewById(R.id.background_update);
			// On tablets the background update view is cancelled and hidden, and the list footer
			// divider is turned off. On phones the view is given the navigation manager and the
			// drawer.
			if (Utils.isTablet()) {
				backgroundUpdateView.cancel();
				backgroundUpdateView.setVisibility(View.GONE);
				drawerList.setFooterDividersEnabled(false);
			}
			else {
				backgroundUpdateView.setManager(navigationManager);
				backgroundUpdateView.setDrawer(drawerLayout);
			}
			drawerList.setAdapter(list);

			// ActionBarDrawerToggle ties together the the proper interactions
			// between the sliding drawer and the action bar app icon
			drawerToggle = new ActionBarDrawerToggle(
					context,                  /* host Activity */
					drawerLayout,         /* DrawerLayout object */
					R.string.abc_action_bar_home_description,  /* "open drawer" description for accessibility */
					R.string.abc_action_bar_up_description  /* "close drawer" description for accessibility */
			) {
				// Opening and closing the drawer are reported as "basement_menu.view" and
				// "basement_menu.cancel" notifications.
				@Override
				public void onDrawerClosed(View view) {
					NotificationCenter.postNotification("basement_menu.cancel");
				}

				@Override
				public void onDrawerOpened(View drawerView) {
					NotificationCenter.postNotification("basement_menu.view");
				}
			};
			drawerLayout.setDrawerListener(drawerToggle);
			drawerToggle.syncState();
			context.setDrawerToggle(drawerToggle);
		}
   }
   
   /**
    * Order matters here. The transition is resolved and cached in the state first, and an existing
    * modal is replaced or removed before modalMode is recomputed. Focus and the keyboard are
    * released, and modalState is assigned before checkModalFullscreen reads sizes from it. Docked
    * views are cleared before the dialog is shown. Only then is the animation chosen.
    */
   public synchronized void startMainTransition(HashMap<String, Object> state)
			throws IllegalModalStateException {
		String url = (String) state.get("url");
		
		// A state that already carries a transition, for example when returning to an earlier
		// page, reuses it. Otherwise the result of findTransition is stored back into the state,
		// where later lookups of "transition.*" find it.
		if ((transitionMap = (JSONObject) state.get("transition")) == null) {
			transitionMap = findTransition(url);
			state.put("transition", transitionMap);
		}
		
		TRANSITION_TYPE type = (TRANSITION_TYPE) transitionMap.get("type");

		
		// Going from one modal to another keeps the dialog open but empties its content and
		// cancels pending downloads of the old modal. Any other type closes the modal.
		if (modalMode) {
			if (type == TRANSITION_TYPE.MODAL) {
				modalContent.removeAllViews();

				if (cancellableAsyncRequester != null) {
					cancellableAsyncRequester.cancelDownloadingResources();
				}
			}
			else {
				removeModal();
			}
		}
		
		modalMode = type == TRANSITION_TYPE.MODAL;

		if (modalMode) {
			NotificationCenter.postNotification("app.modal_show");
		}
		
		focusFixer.requestFocus();
      inputMethodManager.hideSoftInputFromWindow(fixedLayout.getWindowToken(), 0);

		boolean visible = false;
		if (getNavigationBar() != null && !modalMode) {
			hideNavbarItem(type);
			navigationBarItem = NavigationBarItem.getItemFromPool(getNavigationBar());

			visible = (Boolean) transitionMap.get("navbar_visible");

			// Without a type only the navbar visibility is applied, and the rest of the transition
			// is skipped. This only happens while the navbar is in use and no modal is shown.
			if (type == null) {
				navigationBar.setVisibility(visible ? View.VISIBLE :View.GONE);
				return;
			}

			if (firstJump) {
				navigationBar.setVisibility(visible ? View.VISIBLE :View.GONE);
			}
		}

		// Reset before checkModalFullscreen. For non-modal navigations it stays false.
		modalHasSize = false;
		if (modalMode) {
			layoutAnimator.setFadeInAnimationForModal(false);
			modalBackgroundColor = null;
			modalView = null;
			modalState = state;
			checkModalFullscreen(transitionMap);
		}

		clearDockableViews();

		if (modalMode) {
			modalPlaceholder.setVisibility(RelativeLayout.VISIBLE);

			try {
				modalDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				modalDialog.show();
			} catch (Exception e) {
				throw new IllegalModalStateException();
			}
		}

		// BACK transitions use the "back" animation map and all others use "in".
		@SuppressWarnings("unchecked")
		HashMap<String, Object> transition = type == TRANSITION_TYPE.BACK
				? (HashMap<String, Object>) transitionMap.get("back")
				: (HashMap<String, Object>) transitionMap.get("in");

		if (firstJump) {
			firstJump = false;
			setBackgroundForTransition(transitionMap, contentContainer);
		}
		else {
			TRANSITION_ANIMATION animation = (TRANSITION_ANIMATION) (transition == null ? null : transition.get("animation"));

			// An animation runs only with a non-NONE animation and a direction. Otherwise the
			// content is replaced at once with the spinner container and the navbar visibility is
			// applied directly.
			if (transition != null
					&& animation != null
					&& animation != TRANSITION_ANIMATION.NONE
					&& transition.get("direction") != null) {

				fixedLayout.setBlockTouchForAnimation();

				if (modalMode) {
					modalContent.setOnTouchListener(null);
					setBackgroundForTransition(transitionMap, modalContent);
					if (modalHasSize) {
						layoutAnimator.animateNonFullscreenModalPlaceholder();
					} else {
						layoutAnimator.animateModalView(transition);
					}

				} else {
					setBackgroundForTransition(transitionMap, contentContainer);

					// Clearing content marks that the new page's view has not arrived yet, while
					// the default indicator covers the gap during the animation.
					content = null;
					defaultIndicator.hideIndicator();
					setBackgroundForTransition(transitionMap, defaultIndicator);
					defaultIndicator.setVisibility(View.VISIBLE);

					layoutAnimator.animateTransition(transition);
				}

				contentContainer.requestLayout();

				if (type != TRANSITION_TYPE.MODAL) {
					clearAds = true;
				}
			} else {
				contentContainer.removeAllViews();

				setBackgroundForTransition(transitionMap, contentContainer);
				contentContainer.addView(indicatorContainer, linearFullScreenParams);
				indicatorContainer.showIndicator();
				defaultIndicator.setVisibility(View.VISIBLE);
				if (navigationBar != null) {
					navigationBar.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
			}
		}
   }

	/**
	 * Removes every navbar child except the last, then animates that one out and removes it once
	 * its animation ends. The height of a WRAP_CONTENT or MATCH_PARENT bar is pinned to its
	 * measured height first, so the bar does not collapse while the item is going.
	 */
	private void hideNavbarItem(TRANSITION_TYPE type) {
		{
			while (navigationBar.getChildCount() > 1) {
				navigationBar.removeViewAt(0);
			}

			if (navigationBar.getChildCount() >= 1) {
				if (navigationBar.getLayoutParams().height < 0 && navigationBar.getMeasuredHeight() > 0) {
					navigationBar.getLayoutParams().height = navigationBar.getMeasuredHeight();
				}
				final View button = navigationBar.getChildAt(0);

				Animation animation;

				// BACK slides only the title with a translate animation. Other types clear the
				// title and fade the whole item from 1 to 0.5.
				boolean standartAnimation = type == TRANSITION_TYPE.BACK;

				if (standartAnimation) {
					animation = LayoutAnimator.getTranslateAnimation(0, 1, 0, 0);
				} else {
					animation = LayoutAnimator.getFadeAnimation(1, 0.5f);
				}

				animation.setAnimationListener(new LayoutAnimator.AnimationListenerAdapter() {
					@Override
					public void onAnimationEnd(Animation animation) {
						// Posted so the view is removed outside the animation callback.
						TroposphereActivity.handler.post(new Runnable() {
							@Override
							public void run() {
								navigationBar.removeView(button);
							}
						});
					}
				});

				if (standartAnimation) {
					View viewById = button.findViewById(R.id.title);
					viewById.startAnimation(animation);
				} else {
					TextView title = (TextView) (button.findViewById(R.id.title));
					title.setText("");
					button.startAnimation(animation);
				}

				final View btn = button.findViewById(R.id.right);

				// The right-hand button is faded as well and hidden when its fade ends, but only
				// if it is enabled and visible.
				if (btn.isEnabled() && btn.getVisibility() == View.VISIBLE) {
					animation = LayoutAnimator.getFadeAnimation(1, 0.5f);
					animation.setAnimationListener(new LayoutAnimator.AnimationListenerAdapter() {
						@Override
						public void onAnimationEnd(Animation animation) {
							btn.setVisibility(View.GONE);
						}
					});
					btn.startAnimation(animation);
				}
			}
		}
	}

	public IndicatorContainer getIndicator() {
		return indicatorContainer;
	}

	/**
	 * Starts from defaults: FORWARD, white background, navbar visible, empty in and out maps.
	 * Every rule whose match keys all hold is applied in list order, so a later match overrides
	 * the keys an earlier one set. Example: rule 1 with regex "^/a" sets type modal, and rule 2
	 * with regex "/a/b" sets a fade in. For "/a/b" both apply, giving a modal with a fade. A
	 * ClassCastException stops matching and returns what has been built so far.
	 */
	private JSONObject findTransition(String url) {
		String s = Utils.unifyPath(url);

		JSONObject result = new JSONObject();

		HashMap<String, Object> in = new HashMap<>();
		HashMap<String, Object> out = new HashMap<>();

		result.put("in", in);
		result.put("out", out);
		result.put("type", TRANSITION_TYPE.FORWARD);
		result.put("color", Color.WHITE);
		result.put("navbar_visible", true);

		try {
			//noinspection ConstantConditions
			if (matchList != null) {
				int size = matchList.size();

				for (int i = 0; i < size; i++) {
					//noinspection unchecked
					HashMap<String, Object> rule = (HashMap<String, Object>) matchList.get(i);
					HashMap<String, Object> patterns = (HashMap<String, Object>) rule.get("match");

					if (patterns != null) {
						Iterator<String> iterator = patterns.keySet().iterator();
						boolean match = true;

						while (iterator.hasNext()) {
							String key = iterator.next();

							Object pattern = patterns.get(key);

							// The regex is tested with find, so it may match anywhere in the
							// unified path unless anchored. A "layout" key matches only "tablet"
							// on tablets or "phone" on other devices. Unknown keys leave the match
							// unchanged.
							if (key.equals("regex")) {
								match &= ((Pattern) pattern).matcher(s).find();
							} else {
								if (key.equals("layout")) {
									match &= (pattern.equals("tablet") && Utils.isTablet())
											|| (pattern.equals("phone") && !Utils.isTablet());
								}
							}
						}

						if (match) {
							//noinspection unchecked
							HashMap<String, Object> transition = (HashMap<String, Object>) rule.get("transition");

							if (transition != null) {
								if (transition.containsKey("in")) {
									getTransition((HashMap<String, Object>) transition.get("in"), in);
								}
								if (transition.containsKey("out")) {
									getTransition((HashMap<String, Object>) transition.get("out"), out);
								}
								if (transition.containsKey("type")) {
									result.put("type", getTransitionType((String) transition.get("type")));
								}

								HashMap<String, Object> background = (HashMap<String, Object>) transition.get("background");

								if (background != null) {
									if (background.containsKey("color")) {
										int color = Utils.string2color((String) background.get("color"));
										result.put("color", color);
									}

									if (background.containsKey("image")) {
										result.put("image", background.get("image"));
									}
								}

								if (transition.containsKey("size")) {
									result.put("size", transition.get("size"));
								}

								if (transition.containsKey("nav_bar")) {
									HashMap<String, Object> bar = (HashMap<String, Object>) transition.get("nav_bar");
									if (bar.containsKey("visible")) {
										result.put("navbar_visible", bar.get("visible"));
									}
								}
							}
						}
					}
				}
			}
		} catch (ClassCastException ignored) {
		}

		return result;
	}

	/**
	 * Any string other than "back" or "modal" gives FORWARD.
	 */
	private static TRANSITION_TYPE getTransitionType(String string) {
		return string.equals("back") ? TRANSITION_TYPE.BACK
				: string.equals("modal") ? TRANSITION_TYPE.MODAL
				: TRANSITION_TYPE.FORWARD;
	}
   
   /**
    * Writes into result rather than returning a new map. When several rules match, each call
    * overwrites the animation and direction of the one before. A missing or unknown direction
    * removes any direction set earlier.
    */
   private static void getTransition(HashMap<String, Object> t, HashMap<String, Object> result) {
      String animation = (String) t.get("animation");
		if (animation != null && !animation.equals("none")
            && !animation.equals("push")) {
			switch (animation) {
				case "fade":
					result.put("animation", TRANSITION_ANIMATION.FADE);
					break;

				case "push":
					result.put("animation", TRANSITION_ANIMATION.PUSH);
					break;

				case "cover":
					result.put("animation", TRANSITION_ANIMATION.COVER);
					break;

				// An unknown animation name yields NONE and skips the direction.
				default:
					result.put("animation", TRANSITION_ANIMATION.NONE);
					return;
			}

			String direction = (String) t.get("direction");

			if (direction == null) {
				result.remove("direction");
			} else if (direction.equals("in")) {
				result.put("direction", TRANSITION_DIRECTION.IN);
			} else if (direction.equals("out")) {
				result.put("direction", TRANSITION_DIRECTION.OUT);
			} else if (direction.equals("top")) {
				result.put("direction", TRANSITION_DIRECTION.TOP);
			} else if (direction.equals("bottom")) {
				result.put("direction", TRANSITION_DIRECTION.BOTTOM);
			} else if (direction.equals("right")) {
				result.put("direction", TRANSITION_DIRECTION.RIGHT);
			} else if (direction.equals("left")) {
				result.put("direction", TRANSITION_DIRECTION.LEFT);
			} else {
				result.remove("direction");
			}
		} else {
			result.put("animation", TRANSITION_ANIMATION.NONE);
		}
   }
   
   /**
    * The view is always recorded in content. It is put on screen here only when no animation is
    * running or a modal is shown, and posted to the front of the queue so it runs before other
    * pending UI work.
    */
   public synchronized void setMainView(final View v) {
		content = v;
   	if (!animating || modalMode) {
			TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					defaultIndicator.hideIndicator();

					if (indicatorContainer != null) {
						indicatorContainer.hideIndicator();
					}
					// A view may have only one parent, so it is detached from any previous
					// container before being added.
					ViewGroup parent = (ViewGroup) v.getParent();

					if (parent != null) {
						parent.removeView(v);
					}

					contentContainer.removeAllViews();
					contentContainer.addView(v, linearFullScreenParams);

					layoutAnimator.showContent();
				}
			});
		}
   }
   
   public void show() {
      TroposphereActivity.context.setContentView(fixedLayout);
   }
   
   public void clearDockableViews() {
   	clearDockableViews(modalMode);
   }
   
   /**
    * The modal containers are always emptied and hidden. The main window's containers are emptied
    * only when not in modal mode, so a modal does not wipe the page's docked views.
    */
   public void clearDockableViews(boolean modalMode) {
		dockableBottomModal.removeAllViews();
		dockableTopModal.removeAllViews();
		dockableBottomModal.setVisibility(View.GONE);
		dockableTopModal.setVisibility(View.GONE);
		
		if (!modalMode) {
			dockableBottom.removeAllViews();
			dockableTop.removeAllViews();
			dockableBottom.setVisibility(View.GONE);
			dockableTop.setVisibility(View.GONE);
		}
		
		mainContainer.requestLayout();
   }
   
   /**
    * Re-adds the tab bar at the top of its pane if hideTabBar detached it. It does nothing until
    * getTabBar has created the bar.
    */
   public synchronized void showTabBar() {
		if (tabBarContainer != null) {
			tabBarContainer.setVisibility(View.VISIBLE);
			
			if (tabBarContainer.getParent() == null) {
				tabBarPane.addView(tabBarContainer, 0);
			}
		}
   }
   
   /**
    * Created lazily on first use and inserted at index 0 of the tab bar pane.
    */
   public LinearLayout getTabBar() {
		if (tabBarContainer == null) {
			tabBarContainer = (LinearLayout) inflater.inflate(R.layout.tabbar, tabBarPane, false);
			tabBarPane.addView(tabBarContainer, 0);
		}

		return tabBarContainer;
   }
   
   public synchronized void hideTabBar() {
		if (tabBarContainer != null) {
			tabBarContainer.setVisibility(View.GONE);
			tabBarPane.removeView(tabBarContainer);
		}
   }

	/**
	 * Without a modal view there is nothing to animate. Without modal state the animating flag is
	 * just cleared; otherwise LayoutAnimator runs the modal's entrance.
	 */
	private synchronized void startModalTransition() {
		if (modalView != null) {
			modalView.setVisibility(View.VISIBLE);

			if (modalState == null) {
				animating = false;
			}
			else {
				layoutAnimator.startModalTransition();
			}
		}

	}

	public void startModalTransition(boolean fadeIn) {
		layoutAnimator.setFadeInAnimationForModal(fadeIn);
      startModalTransition();
   }
   
   public void setModal(View v, CancellableAsyncRequester cancellableAsyncRequester) {
   	setModal(v, cancellableAsyncRequester, false, true);
	}
	
	public void setModal(View v, CancellableAsyncRequester cancellableAsyncRequester, boolean hideContent) {
		setModal(v, cancellableAsyncRequester, hideContent, true);
	}

	/**
	 * The colour is stored either way, but applied right away only when no animation is running.
	 */
	public void setModalBackgroundColor(int modalBackgroundColor) {
		this.modalBackgroundColor = modalBackgroundColor;
		if (!animating) {
			modalContent.setBackgroundColor(this.modalBackgroundColor);
		}
	}
   
   /**
    * Ignored unless startMainTransition has set up modalState. A sized modal is added hidden with
    * size and edge-alignment params and shown by startModalTransition. It never hides the page
    * behind it. A fullscreen modal is added filling the dialog, but only when no animation is
    * running.
    */
   public synchronized void setModal(View v, CancellableAsyncRequester cancellableAsyncRequester, boolean hideContent, boolean startTransition) {
		if (modalState != null) {
			this.hideContent = hideContent;
			this.cancellableAsyncRequester = cancellableAsyncRequester;

			modalMode = true;
			modalView = v;

			if (modalHasSize) {
				this.hideContent = false;

				RelativeLayout.LayoutParams params = getModalParams();
				v.setVisibility(View.GONE);
				ViewGroup parent = (ViewGroup) v.getParent();

				if (parent != null) {
					// Clears every child of the view's previous parent, not just this view, before
					// it is moved into the modal.
					parent.removeAllViews();
				}

				modalContent.addView(v, params);
				modalContent.setFocusable(true);

				if (startTransition) {
					startModalTransition();
				}
			} else if (!animating) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				params.alignWithParent = true;

				modalContent.addView(v, params);
				modalView = v;

				if (hideContent) {
					hideContent();
				}
			}
		}
	}

	/**
	 * Size comes from getModalWidth and getModalHeight. The in-direction anchors the modal to the
	 * matching edge and centres it along that edge. IN and OUT add no rules, which leaves the view
	 * at the top-left.
	 */
	private RelativeLayout.LayoutParams getModalParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getModalWidth(), getModalHeight());
		TRANSITION_DIRECTION direction = (TRANSITION_DIRECTION) Utils.getFromMap("transition.in.direction", modalState);

		switch (direction) {
			case BOTTOM:
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				break;

			case LEFT:
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				break;

			case RIGHT:
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				break;

			case TOP:
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				break;

			default:
				break;
		}
		return params;
	}

	/**
	 * Skipped when the content is already hidden. Otherwise it is posted to the front of the queue
	 * and hides the tab bar along with the content.
	 */
	protected void hideContent() {
		if (contentContainer.getVisibility() == View.VISIBLE) {
			TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					contentContainer.setVisibility(View.GONE);
					if (tabBarContainer != null) {
						tabBarContainer.setVisibility(View.GONE);
					}
				}
			});
		}
	}
   
   /**
    * removingModal stops re-entry while an exit animation runs. LayoutAnimator takes over when the
    * modal view is visible and its out transition has both an animation and a direction. Otherwise
    * clearModal tears down at once. Outside modal mode only the leftover modalState is dropped.
    */
   public synchronized void removeModal() {
		if (!removingModal) {
			if (contentContainer.getVisibility() == View.GONE) {
				restoreContent();
			}
			focusFixer.requestFocus();

			if (modalMode) {
				if (modalView != null && modalView.getVisibility() == View.VISIBLE) {
					removingModal = true;
					HashMap<String, Object> transition = null;

					if (modalState != null) {
						//noinspection unchecked
						HashMap<String, Object> transitionMap = (HashMap<String, Object>) modalState.get("transition");

						if (transitionMap != null) {
							//noinspection unchecked
							transition = (HashMap<String, Object>) transitionMap.get("out");
						}
					}

					if (transition == null || transition.get("animation") == null || transition.get("direction") == null) {
						clearModal();
					} 
					else {
						layoutAnimator.removeModal(transition);
					}
				} 
				else {
					clearModal();
					removingModal = false;
				}
			} 
			else {
				modalState = null;
			}

			modalMode = false;
		}
	}

	public void restoreContent() {
		contentContainer.setVisibility(View.VISIBLE);
		if (tabBarContainer != null) {
			tabBarContainer.setVisibility(View.VISIBLE);
		}
	}
	
	public boolean isModalMode() {
		return modalMode;
	}
	
	/**
	 * Each teardown step runs inside a try, and the state fields below are reset even if a step
	 * throws. Pending downloads are cancelled before the content views are removed, and
	 * "app.modal_hide" is posted last.
	 */
	public synchronized void clearModal() {
		try {
			modalPlaceholder.setVisibility(RelativeLayout.GONE);
			try {
				modalDialog.dismiss();
			}
			catch (Exception ignored) {
			}
			
			if (cancellableAsyncRequester != null) {
				cancellableAsyncRequester.cancelDownloadingResources();
				cancellableAsyncRequester = null;
			}
			
			modalPlaceholder.clearAnimation();

			modalContent.removeAllViews();

			animating = false;
			
			InputMethodManager imm = (InputMethodManager) TroposphereActivity.getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			
			imm.hideSoftInputFromWindow(fixedLayout.getWindowToken(), 0);
			
			NotificationCenter.postNotification("app.modal_hide");
		} 
		catch (Exception ignored) {
		}

		modalView = null;
		modalState = null;
		modalMode = false;
		removingModal = false;
	}

	public boolean isAnimating() {
		return animating;
	}
	
	/**
	 * modalHasSize is true when the state's transition has any "size" entry. A modal counts as
	 * non-fullscreen only when it uses COVER and a width or height resolves to something other
	 * than MATCH_PARENT.
	 */
	private void checkModalFullscreen(HashMap<String, Object> t) {
		modalFullScreen = true;
		modalHasSize = Utils.getFromMap("transition.size", modalState) != null;

		TRANSITION_ANIMATION animation = (TRANSITION_ANIMATION) Utils.getFromMap("in.animation", t);
		
		if (animation == TRANSITION_ANIMATION.COVER) {
			int h = getModalHeight();
			int w = getModalWidth();
	      
	      if (w != ViewGroup.LayoutParams.MATCH_PARENT
	            || h != ViewGroup.LayoutParams.MATCH_PARENT) {
	         modalFullScreen = false;
	      }
	   }
	}
	
	/**
	 * "50%" on a 1080 px wide layout gives 1080 * 50 / 100 = 540. "320dpx" converts 320 dp to
	 * pixels. "100%", a missing value and any other suffix give MATCH_PARENT.
	 */
	private int getModalWidth() {
		String str = (String) Utils.getFromMap("transition.size.width", modalState);
		int w = ViewGroup.LayoutParams.MATCH_PARENT;

		if (str != null) {
			if (str.endsWith("%") && !str.equals("100%")) {
            w = fixedLayout.getWidth() * Integer.parseInt(str.substring(0, str.length() - 1)) / 100;
			} else if (str.endsWith("dpx")) {
            w = Utils.dp2px(Integer.parseInt(str.substring(0, str.length() - 3)));
			}
		}
		return w;
	}

	/**
	 * Same rules as getModalWidth, applied to the layout height. For example, "40%" of 1800 px
	 * gives 720.
	 */
	private int getModalHeight() {
		String str = (String) Utils.getFromMap("transition.size.height", modalState);
		int h = ViewGroup.LayoutParams.MATCH_PARENT;
		
		if (str != null) {
			if (str.endsWith("%") && !str.equals("100%")) {
            h = fixedLayout.getHeight() * Integer.parseInt(str.substring(0, str.length() - 1)) / 100;
			} else if (str.endsWith("dpx")) {
            h = Utils.dp2px(Integer.parseInt(str.substring(0, str.length() - 3)));
			}
		}
		
		return h;
	}

	public synchronized void setOverlay(View v, OVERLAY_POSITION anchor, boolean scroll) {
		setOverlay(v, anchor, scroll, 0);
	}
   
   /**
    * Setting the view already shown does nothing, and a different one replaces the previous
    * overlay. TOP_RIGHT wraps content at the top end. BELOW_NAVBAR fills the frame with topPadding
    * as the top margin. TOP_LEFT keeps wrap-content with default gravity. The overlay is added to
    * the main frame only when it is not already attached.
    */
   public synchronized void setOverlay(View v, OVERLAY_POSITION anchor,
         boolean scroll, int topPadding) {
   	LinearLayout overlayLayout = getOverlay();
      if (overlayView != null) {
			if (overlayView == v)
				 return;

         overlayLayout.removeView(overlayView);
      }

		overlayLayout.setOnClickListener(null);
		overlayLayout.setBackgroundColor(Color.TRANSPARENT);
      
      overlayView = v;
      
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

      if (anchor == OVERLAY_POSITION.TOP_RIGHT) {
         params.gravity = Gravity.TOP|Gravity.END;
         params.topMargin = 0;
      } else if (anchor == OVERLAY_POSITION.BELOW_NAVBAR) {
         params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
         params.topMargin = topPadding;
		}

		overlayLayout.setLayoutParams(params);
		overlayLayout.addView(v);

      if (scroll) {
         layoutAnimator.animateOverlay(v);
      }
      
      overlayLayout.setVisibility(View.VISIBLE);
      
      if (overlayLayout.getParent() == null) {
         mainFrame.addView(overlayLayout, params);
      }
   }

	/**
	 * Inflated once and reused. clearOverlay detaches it but keeps the instance.
	 */
	public LinearLayout getOverlay() {
		if (overlay == null) {
			overlay = (LinearLayout) inflater.inflate(R.layout.overlay, mainFrame, false);
		}
		return overlay;
	}

	public void clearOverlay() {
      overlayView = null;
      
   	LinearLayout overlayLayout = getOverlay();
      
      overlayLayout.removeAllViews();
      overlayLayout.setVisibility(View.GONE);
      mainFrame.removeView(overlayLayout);
   }
   
   /**
    * Each docked container holds at most one view, so setting a new one replaces the old. Null
    * view or position does nothing, but clearAds is reset either way.
    */
   public void setDockableView(View view, DOCKABLE_POSITION position, boolean modal) {
		clearAds = false;
		
   	if (view != null && position != null) {
         switch (position) {
         	case BOTTOM:
         		if (modal) {
         			dockableBottomModal.removeAllViews();
         			dockableBottomModal.addView(view);
               	dockableBottomModal.setVisibility(View.VISIBLE);
         		}
         		else {
         			dockableBottom.removeAllViews();
         			dockableBottom.addView(view);
               	dockableBottom.setVisibility(View.VISIBLE);
         		}
            	break;
            
         	case TOP:
         		if (modal) {
         			dockableTopModal.removeAllViews();
         			dockableTopModal.addView(view);
               	dockableTopModal.setVisibility(View.VISIBLE);
         		}
         		else {
         			dockableTop.removeAllViews();
         			dockableTop.addView(view);
               	dockableTop.setVisibility(View.VISIBLE);
         		}
            	break;
            
            default:
               break;
         }
      }
   }
   
   /**
    * Returns the single docked view for that position and layer, or null if none is set.
    */
   public View getDockableView(DOCKABLE_POSITION position, boolean modal) {
   	View r = null;
   	
   	if (position != null) {
   		LinearLayout parent = null;
   		
         switch (position) {
         	case BOTTOM:
         		parent = modal ? dockableBottomModal : dockableBottom;
         		break;
         		
         	case TOP:
         		parent = modal ? dockableTopModal : dockableTop;
         		break;
            
            default:
               break;
         }
         
         if (parent != null && parent.getChildCount() != 0) {
      		r = parent.getChildAt(0);
      	}
      }
   	
   	return r;
   }

	/**
	 * A Drawable image is used directly. Otherwise the image is read as a JSON object with a "url"
	 * and the loaded drawable is cached back into the map, so later calls take the fast path.
	 * Without an image the colour is used, which defaults to white.
	 */
	private static void setBackgroundForTransition(JSONObject transition, View v) {
		Object image = transition.get("image");
		if (image != null) {
			if (image instanceof Drawable) {
				Utils.setBackground(v, (Drawable) image);
				return;
			}

			Drawable bm = Utils.getAlternativeBitmap((JSONObject) image, "url", null);

			if (bm != null) {
				Utils.setBackground(v, bm);
				transition.put("image", bm);
				return;
			}
		}

		v.setBackgroundColor((Integer) transition.get("color"));
	}
   
   /**
    * Returns null unless setUsesNavbar(true) was called. Otherwise the bar is inflated once and
    * placed at the top of the content pane.
    */
   public LinearLayout getNavigationBar() {
		if (!usesNavbar) {
			return null;
		}

		if (navigationBar == null) {
			navigationBar = (LinearLayout) inflater.inflate(R.layout.navigation_bar, contentPane, false);

			contentPane.addView(navigationBar, 0);
		}

		return navigationBar;
   }
   
	/**
	 * Shows the message directly on the main thread and posts it there from any other thread.
	 */
	public void showHudMessage(final Drawable icon, final String msg) {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			showHud(icon, msg);
		}
		else {
			TroposphereActivity.handler.post(new Runnable() {
				
				@Override
				public void run() {
					showHud(icon, msg);
				}
			});
		}
	}
	
	/**
	 * One Toast and HUD view are created lazily and reused for every message. A null icon hides
	 * the icon view.
	 */
	private void showHud(Drawable icon, String msg) {
		if (toast == null) {
			toast = new Toast(TroposphereActivity.getActivity());
			
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
	
			hudView = inflater.inflate(R.layout.hud_message, null);
			
			toast.setView(hudView);
		}
		
		ImageView iconView = (ImageView) hudView.findViewById(R.id.icon);
		
		if (icon == null) {
			iconView.setVisibility(View.GONE);
		} else {
			iconView.setImageDrawable(icon);
			iconView.setVisibility(View.VISIBLE);
		}
		
		TextView msgView = (TextView) hudView.findViewById(R.id.msg);
		msgView.setText(msg);
		toast.show();
	}
   
   public NavigationBarItem getNavigationBarItem() {
		return navigationBarItem;
   }
   
   /**
    * Replaces each rule's regex string in place with a compiled Pattern, which findTransition
    * casts to directly. A ClassCastException stops processing the remaining rules.
    */
   @SuppressWarnings("unchecked")
	private void parseTransitions() {
		matchList = Config.getArray("transitions");

		try {
			//noinspection ConstantConditions
			if (matchList != null) {
				int size = matchList.size();

				for (int i = 0; i < size; i++) {
					JSONObject rule = matchList.getJSONObject(i);
					JSONObject patterns = rule.getJSONObject("match");

					if (patterns != null) {
						Iterator<String> iterator = patterns.keySet().iterator();
						while (iterator.hasNext()) {
							String key = iterator.next();
							if (key.equals("regex")) {
								// precompile so findTransition can match directly
								patterns.put(key, Pattern.compile(patterns.getString(key)));
								break;
							}
						}
					}
				}
			}
		} catch (ClassCastException ignored) {
		}
	}
	
	public Dialog getModalDialog() {
		return modalDialog;
	}

	/**
	 * True for a modal without an explicit size.
	 */
	public boolean requiresDelay() {
		return modalMode && !modalHasSize;
	}
   
   public void syncDrawer() {
   	if (drawerToggle != null) {
         drawerToggle.syncState();
	      TroposphereActivity.getActivity().setDrawerToggle(drawerToggle);
      }
   }

	/**
	 * Reads the type that startMainTransition or findTransition stored under "transition" in a
	 * navigation state.
	 */
	public static boolean isTransitionModal(HashMap<String, Object> state) {
		return  Utils.getFromMap("transition.type", state) == TRANSITION_TYPE.MODAL;
	}

	public void release() {
		try {
			modalDialog.dismiss();
		} catch (Exception ignored) {
		}
	}

	/**
	 * The modal sits in the dialog's own window, so its token is needed to close the keyboard
	 * opened there.
	 */
	public void hideModalKeyboard() {
		inputMethodManager.hideSoftInputFromWindow(modalDialog.getWindow().getDecorView().getWindowToken(), 0);
		modalPlaceholder.requestFocus();
	}

	public boolean isRemovingModal() {
		return removingModal;
	}

	public FrameLayout getToolbarLayout() {
		if (toolbar == null) {
			toolbar = (FrameLayout) inflater.inflate(R.layout.toolbar, contentPane, false);
			contentPane.addView(toolbar, 0);
		}
		return toolbar;
	}

	/**
	 * Reached through the "layoutmanager" registration made in the constructor. Only
	 * "cancel_modal" is handled; other actions return false.
	 */
	@Override
	public boolean handleAction(String action, JSONObject args) {
		if ("cancel_modal".equals(action)) {
			removeModal();
			return true;
		}
		return false;
	}

	/**
	 * Also stored here, because FixedLayout only treats height changes as keyboard events under
	 * ADJUST_RESIZE.
	 */
	public void setSoftInputMode(int softInputMode) {
		this.softInputMode = softInputMode;
		TroposphereActivity.getActivity().getWindow().setSoftInputMode(softInputMode);
	}

	public void setUsesNavbar(boolean usesNavbar) {
		this.usesNavbar = usesNavbar;
	}
}
