/*
 * Pooled navigation-bar entries, each wrapping an inflated layout with a back button, a title and
 * a right button. getItemFromPool hands out a detached item only after an earlier call has already
 * seen it detached; otherwise it creates and pools a new one. updateVisibility then attaches the
 * item to the controller's navigation bar, fills it from a cached response's metadata, images and
 * font map, and fades it in. The pool is static and shared by all callers, and items are only ever
 * added to it.
 */
package com.ralnotor.troposphere.views;

import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.LayoutAnimator;
import com.ralnotor.troposphere.core.controllers.NavBarController;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONObject;

public class NavigationBarItem
{

  private final RelativeLayout view;
  private final Button leftButton;
  private final Button rightButton;
  private final TextView title;

  /**
   * 3 is only the initial capacity; the list grows as needed.
   */
  private static ArrayList<NavigationBarItem> pool = new ArrayList<NavigationBarItem>(3);
  /**
   * Set to true when a pool pass finds the item detached, and cleared when the item is handed out.
   */
  private boolean usable = false;

  private NavigationBarItem(LinearLayout parent)
  {
    super();

    LayoutInflater layoutInflater = TroposphereActivity.getActivity().getLayoutInflater();
    // Inflated against the parent for its layout params but not attached; updateVisibility
    // attaches it.
    view = (RelativeLayout) layoutInflater.inflate(R.layout.navbar_item, parent, false);
    leftButton = (Button) view.findViewById(R.id.left);
    rightButton = (Button) view.findViewById(R.id.right);
    title = (TextView) view.findViewById(R.id.title);
  }

  @SuppressWarnings({"deprecation", "unchecked"})
  public void updateVisibility(final NavBarController controller, final CacheResponse response,
      HashMap<String, StateListDrawable> images, HashMap<String, Object> fontMap)
  {
    // Added to the bar only when it has no parent, so repeated updates do not add it again.
    if (view.getParent() == null)
      controller.manager.getLayoutManager().getNavigationBar().addView(view);
    Utils.setBackground(leftButton, images.get("back"));
    String button_back = Config.getString(controller.getBasePath() + "lang.label.back");
    leftButton.setText(button_back);
    style(leftButton, fontMap);
    // The listener checks history again at click time and hides the button if going back is no
    // longer possible.
    if (controller.manager.getHistory().isBackPossible(response))
    {
      leftButton.setVisibility(View.VISIBLE);
      leftButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          if (controller.manager.getHistory().isBackPossible(response))
            controller.processUrl("http://troposphere/history/back");
          else
            leftButton.setVisibility(View.INVISIBLE);
        }
      });
    }
    // The title comes from nav_bar.title, then from metadata title; if both are missing, the
    // current text stays, which is empty for a reset item.
    JSONObject nav_bar = (JSONObject) response.getMetadata().get("nav_bar");
    String titleString = null;
    if (nav_bar != null)
      titleString = (String) nav_bar.get("title");
    if (titleString == null)
      titleString = (String) response.getMetadata().get("title");
    if (titleString != null)
      title.setText(titleString);
    style(title, fontMap);
    String codeString = nav_bar == null ? null : (String) nav_bar.get("right_button");
    // Only a nav_bar right_button code configures the right button, and only "bookmark" makes it
    // visible here; for other codes it is enabled and wired, but its visibility is left as it was.
    if (codeString != null)
    {
      rightButton.setEnabled(true);
      if (codeString.equals("bookmark"))
      {
        rightButton.setVisibility(View.VISIBLE);
        Boolean isBookmarked = (Boolean) Environment.getInstance().get("is_bookmarked");
        // Selected only when the flag is present and true; it is never cleared here, because reset
        // does that.
        if (isBookmarked != null && isBookmarked)
          rightButton.setSelected(true);
      }
      style(rightButton, fontMap);
      final String rightButtonType = codeString;
      rightButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          controller.rightButtonClicked(rightButtonType);
        }
      });
      // The background is looked up by the same code, so "bookmark" uses images.get("bookmark").
      Utils.setBackground(rightButton, images.get(codeString));
    }
    show();
  }

  /**
   * Returns every widget to a blank, hidden, unselected state, so a reused item keeps nothing from
   * its last use.
   */
  private void reset()
  {
    Utils.setBackground(leftButton, null);
    leftButton.setText("");
    leftButton.setVisibility(View.GONE);
    leftButton.setEnabled(true);
    leftButton.setOnClickListener(null);
    leftButton.setSelected(false);

    title.setText("");

    rightButton.setEnabled(true);
    rightButton.setVisibility(View.GONE);
    Utils.setBackground(rightButton, null);
    rightButton.setText("");
    rightButton.setSelected(false);
    rightButton.setEnabled(true);
    rightButton.setOnClickListener(null);
  }

  public TextView getTitle()
  {
    return title;
  }

  public Button getRightButton()
  {
    return rightButton;
  }

  public Button getLeftButton()
  {
    return leftButton;
  }

  /**
   * fontMap must hold an Integer color, an Integer pixel size and a Typeface; buttons keep their
   * own text size.
   */
  private void style(TextView view, HashMap<String, Object> fontMap)
  {
    view.setTextColor((Integer) fontMap.get("color"));
    if (!(view instanceof Button))
      view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Integer) fontMap.get("size"));
    view.setTypeface((Typeface) fontMap.get("typeface"));
  }

  private void show()
  {
    // Fades from half to full opacity.
    Animation animation = LayoutAnimator.getFadeAnimation(.5f, 1.0f);
    view.startAnimation(animation);
  }

  public void setTitleText(String text)
  {
    title.setText(text);

    title.startAnimation(LayoutAnimator.getFadeAnimation(0.2f, 1.0f));
  }

  private boolean isUsable()
  {
    return usable;
  }

  public void setUsable(boolean usable)
  {
    this.usable = usable;
  }

  /**
   * Example: item A is detached when call 1 runs, so it is only marked usable and a new item is
   * made; call 2 then resets A and returns it. The loop goes on marking other detached items after
   * a pick, and parent is used only when a new item is inflated.
   */
  public static NavigationBarItem getItemFromPool(LinearLayout parent)
  {
    NavigationBarItem item = null;
    // detached items become usable only on the pass after they were detached
    for (NavigationBarItem element : pool)
    {
      if (element.view.getParent() == null)
      {
        if (element.isUsable())
        {
          if (item == null)
          {
            item = element;
            item.reset();
            item.setUsable(false);
          }
        }
        else
          element.setUsable(true);
      }
    }

    if (item == null)
    {
      item = new NavigationBarItem(parent);
      pool.add(item);
    }
    return item;
  }
}
