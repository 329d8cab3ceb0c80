/*
 * Builds tab data from the configuration under path. On tablets whose configured position is not
 * bottom it also builds a bar of square ImageButtons; in every other case useMenu is set and only
 * TabItem records are produced. An entry for a tab's name in hiddenTabs takes precedence over that
 * tab's is_hidden flag. In bar mode the constructor waits until the main thread has created the
 * buttons. initContainer later places them in the container's top and bottom sections, and a touch
 * marks its tab active and passes the tab's url to the controller.
 */
package com.ralnotor.troposphere.views;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class TabBar implements View.OnTouchListener {
	
	/**
	 * selectedIcon and position are filled only in bar mode; in menu mode label comes from
	 * getString and name from optString.
	 */
	public static final class TabItem {
		public String label;
		public String url;
		public Drawable unselectedIcon;
		public Drawable selectedIcon;
		public String position;
		public String name;
		public boolean hidden;
		
		public static String POSITION_TOP = "top";
		public static String POSITION_BOTTOM = "bottom";
	}

	private final AsynchronousController controller;
	private final int width;
	private int backgroundColor;
	private Drawable backgroundDrawable;
	private final ArrayList<TabItem> items;
	/**
	 * views and buttons exist only in bar mode. views is indexed like items, and buttons is keyed
	 * by tab name.
	 */
	private ArrayList<ImageButton> views;
	private HashMap<String, ImageButton> buttons;
	private ImageButton active;
	private boolean useMenu;
	/**
	 * Makes initContainer run once.
	 */
	private boolean initialized;
	
	public TabBar(AsynchronousController controller, String path, JSONObject hiddenTabs) {
		this.controller = controller;
		
		boolean actualTabletDevice = Utils.isTablet();
		items = new ArrayList<TabBar.TabItem>();
		
		if (actualTabletDevice) {
			String position = Config.getString(path + "position");
			boolean horizontalBar = position.equals("bottom");
			if (horizontalBar) {
				useMenu = true;
			} else {
				buttons = new HashMap<String, ImageButton>();
				views = new ArrayList<ImageButton>();
			}
		} else {
			useMenu = true;
		}

		if (!useMenu) {
			HtmlView.disableEnterFadeInAnimation();
		}
		
		DisplayMetrics metrics = new DisplayMetrics();
		TroposphereActivity.context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int dpi = metrics.densityDpi;
		int baseWidth = Config.getInt(path + "width");
		// Converts the configured width from density-independent units: 64 at 320 dpi gives 64 *
		// 320 / 160 = 128 px. Multiplying first avoids losing the fraction.
		width = baseWidth * dpi / 160;
		
		if (useMenu) {
			JSONArray tabs = Config.getArray(path + "tabs");
			
			int count = tabs == null ? 0 : tabs.length();
			
			for (int i = 0; i < count; i++) {
				JSONObject jsonTab = tabs.getJSONObject(i);
				TabItem tabItem = new TabItem();
				tabItem.unselectedIcon = controller.getDrawable("icon_" + i);
				tabItem.label = jsonTab.getString("label");
				tabItem.name = jsonTab.optString("name");
				tabItem.url = Config.getURL(path + "tabs[" + i + "].url");
				// A per-name entry in hiddenTabs takes precedence over the tab's own is_hidden
				// flag.
				if (hiddenTabs.containsKey(tabItem.name)) {
					tabItem.hidden = hiddenTabs.getBoolean(tabItem.name);
				} else {
					tabItem.hidden = jsonTab.optBoolean("is_hidden");
				}
				
				items.add(tabItem);
			}
		} else {
			backgroundDrawable = controller.getDrawable("background");
			if (backgroundDrawable == null) {
				backgroundColor = Config.getColor(path + "background_color");
			}
			
			JSONArray tabs = Config.getArray(path + "tabs");
			
			int count = tabs == null ? 0 : tabs.length();
			
			for (int i = 0; i < count; i++) {
				JSONObject jsonTab = tabs.getJSONObject(i);
				TabItem tabItem = new TabItem();
				tabItem.selectedIcon = controller.getDrawable("icon_selected_" + i);
				tabItem.unselectedIcon = controller.getDrawable("icon_unselected_" + i);
				tabItem.url = Config.getURL(path + "tabs[" + i + "].url");
				tabItem.position = jsonTab.getString("position");
				tabItem.label = jsonTab.optString("label");
				tabItem.name = jsonTab.getString("name");
				if (hiddenTabs.containsKey(tabItem.name)) {
					tabItem.hidden = hiddenTabs.getBoolean(tabItem.name);
				} else {
					tabItem.hidden = jsonTab.optBoolean("is_hidden");
				}
				
				items.add(tabItem);
			}
			
			// Buttons are created on the main thread, at the front of its queue, while this thread
			// waits on the semaphore. The constructor therefore must not run on the main thread,
			// where it would wait for a runnable that thread never gets to. Releasing in finally
			// lets the constructor return even if creating a button throws.
			final Semaphore semaphore = new Semaphore(0);
			TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
				
				@Override
				public void run() {
					try {
						// Buttons are square, and all of them share one LayoutParams instance.
						int height = width;
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
						for (int i = 0; i < items.size(); i++) {
							TabItem tabItem = items.get(i);
							ImageButton b = new ImageButton(TroposphereActivity.context);
							Utils.setBackground(b, tabItem.unselectedIcon);
							// The tag is the index into items that onTouch and setActiveTab read
							// back.
							b.setTag(i);
							b.setOnTouchListener(TabBar.this);
							b.setLayoutParams(params);
							b.setVisibility(tabItem.hidden ? View.GONE : View.VISIBLE);
							
							buttons.put(tabItem.name, b);
							views.add(b);
						}
					} finally {
						semaphore.release();
					}
				}
				});
			
			try {
				semaphore.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isMenu() {
		return useMenu;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}
	
	public Drawable getBackgroundDrawable() {
		return backgroundDrawable;
	}
	
	public ArrayList<ImageButton> getViews() {
		return views;
	}
	
	public int getWidth() {
		return width;
	}
	
	/**
	 * Restores the previous active button's unselected icon, then gives the button registered
	 * under name its selected icon; an unknown name leaves no tab active. The tag is either the
	 * plain Integer index or wrapped in a LayoutManager.StateHolder, and either way it indexes
	 * items.
	 */
	public void setActiveTab(String name) {
		if (active != null) {
			Object tag = active.getTag();
			int field = -1;
			if (tag instanceof Integer) {
				field = (Integer) active.getTag();
			} else if (tag instanceof LayoutManager.StateHolder) {
				field = (Integer) ((LayoutManager.StateHolder) tag).tag;
			}
			if (field != -1) {
				Utils.setBackground(active, items.get(field).unselectedIcon);
			}
		}
		active = buttons.get(name);
		if (active != null) {
			Object tag = active.getTag();
			int field = -1;
			if (tag instanceof Integer) {
				field = (Integer) active.getTag();
			} else if (tag instanceof LayoutManager.StateHolder) {
				field = (Integer) ((LayoutManager.StateHolder) tag).tag;
			}
			if (field != -1) {
				Utils.setBackground(active, items.get(field).selectedIcon);
			}
		}
	}
	
	public ArrayList<TabItem> getItems() {
		return items;
	}
	
	/**
	 * Runs only on the first call with a non-null container. Top tabs are added in configuration
	 * order and bottom tabs in reverse order, so bottom tabs 2 and 3 end up as 3 then 2.
	 */
	public void initContainer(LinearLayout tabBarContainer) {
		if (!initialized && tabBarContainer != null) {
			initialized = true;
			tabBarContainer.getLayoutParams().width = getWidth();
			
			Drawable background = getBackgroundDrawable();
			if (background == null) {
				tabBarContainer.setBackgroundColor(getBackgroundColor());
			} else {
				// A bitmap background is tiled in both directions rather than stretched.
				if (background instanceof BitmapDrawable) {
					((BitmapDrawable) background).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				}
				Utils.setBackground(tabBarContainer, background);
			}
			
			LinearLayout top = (LinearLayout) tabBarContainer.findViewById(R.id.tabbar_top);
			LinearLayout bottom = (LinearLayout) tabBarContainer.findViewById(R.id.tabbar_bottom);
	
			final ArrayList<TabItem> items = getItems();
			final ArrayList<ImageButton> buttons = getViews();
			
			int size = items.size();
			for (int i = 0; i < size; i++) {
				if (items.get(i).position.equals(TabItem.POSITION_TOP)) {
					top.addView(buttons.get(i));
				}
			}
			for (int i = size - 1; i >= 0; i--) {
				if (items.get(i).position.equals(TabItem.POSITION_BOTTOM)) {
					bottom.addView(buttons.get(i));
				}
			}
		}

	}

	@Override
	public synchronized boolean onTouch(View v, MotionEvent event) {
		boolean handled = false;
		// Acts only on ACTION_DOWN and returns false for every other action. While the manager
		// reports a jump, the touch is consumed without switching tabs.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (!controller.manager.isJumping()) {
				Object tag = v.getTag();
				int id = tag instanceof LayoutManager.StateHolder ? (Integer) ((LayoutManager.StateHolder) tag).tag : (Integer) tag;
				setActiveTab(items.get(id).name);
				controller.processUrl(items.get(id).url);
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * Returns null for unknown names and has no map to look in when in menu mode.
	 */
	public View getButton(String name) {
		return buttons.get(name);
	}

}
