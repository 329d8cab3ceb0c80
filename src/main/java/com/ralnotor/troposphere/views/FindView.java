/*
 * Builds the browse screen by inflating a tablet or phone layout and binding four HtmlView panes
 * to one find controller. It also manages a search mode whose state is simply whether the overlay
 * is visible. Focusing the search field enters that mode, and submitting from the keyboard sends
 * the text to the controller. Tapping the overlay or the cancel button leaves the mode and
 * restores the menu and main panes. On phones, search hides the other panes; on tablets it shows a
 * popover over them, and menu mode decides which panes are visible outside search.
 */
package com.ralnotor.troposphere.views;

import android.app.Service;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.controllers.MyCmeFindController;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;

public class FindView extends LinearLayout
{
  private HtmlView navigationHtml;
  private HtmlView menuHtml;
  private HtmlView mainHtml;
  private HtmlView searchHtml;
  private EditText searchView;
  private View view;
  private ModalLayout overlay;
  /**
   * Stored only for callers; nothing in this class reads it.
   */
  private boolean navbarRendered;
  /**
   * Remembered so cancelSearchMode knows whether the main pane should be shown again.
   */
  private boolean menuMode;

  public FindView(Context context)
  {
    super(context);
  }

  public FindView(MyCmeFindController controller)
  {
    super(TroposphereActivity.getActivity());

    view = TroposphereActivity.getActivity().getLayoutInflater().
        inflate(Utils.isTablet() ? R.layout.browse_tablet : R.layout.browse, this);

    searchView = (EditText) view.findViewById(R.id.search);
    // Only gaining focus matters; losing focus does not leave search mode, which is left through
    // the overlay or the cancel button.
    searchView.setOnFocusChangeListener(new OnFocusChangeListener()
    {
      public void onFocusChange(View v, boolean hasFocus)
      {
        if (hasFocus)
        {
          showSearch();
        }
      }
    });
    searchView.setHint("Search");

    // Small tablets of at most 7.5 inches get a search field fixed at 1.3 inches wide.
    if (Utils.isTablet() && Utils.getSizeInInches() <= 7.5)
    {
      searchView.getLayoutParams().width = Utils.in2px(1.3f);
    }

    searchView.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        boolean handled = false;

        // Keyboards report a submit as a search or done action, as IME_NULL, or as a raw Enter key
        // event, which is why event is null-checked.
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
            actionId == EditorInfo.IME_ACTION_DONE ||
            actionId == EditorInfo.IME_NULL ||
            (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
        {
          searchHtml.showIndicator();
          // Focus moves to the focusFixer view and the keyboard is hidden, but the overlay stays
          // visible, so search mode continues while results load.
          view.findViewById(R.id.focusFixer).requestFocus();
          InputMethodManager imm = (InputMethodManager) TroposphereActivity.getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

          controller.search(searchView.getText().toString());

          handled = true;
        }

        return handled;
      }
    });

    navigationHtml = (HtmlView) view.findViewById(R.id.navbar);
    navigationHtml.setController(controller);
    navigationHtml.setScrollEnabled(false);

    menuHtml = (HtmlView) view.findViewById(R.id.menu);
    menuHtml.setController(controller);
    menuHtml.setHasIndicator(true);

    mainHtml = (HtmlView) view.findViewById(R.id.html);
    mainHtml.setController(controller);
    mainHtml.setHasIndicator(true);

    searchHtml = (HtmlView) view.findViewById(R.id.searchHtml);
    searchHtml.setController(controller);
    searchHtml.setHasIndicator(true);

    overlay = (ModalLayout) view.findViewById(R.id.overlay);
    overlay.setBlockTouch(false);
    // A click on the overlay leaves search mode the same way the cancel button does.
    overlay.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        cancelSearchMode();
      }
    });

    Button cancelButton = (Button) view.findViewById(R.id.cancel);
    // The cancel button exists only in some layouts, hence the null check; its label is looked up
    // in Config under the controller's base path.
    if (cancelButton != null)
    {
      cancelButton.setText(Config.getString(controller.getBasePath() + "lang.label.cancel"));
      cancelButton.setOnClickListener(new OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          cancelSearchMode();
        }
      });

      // MULTIPLY tints the button's existing background drawable with the given blue, and the text
      // is set to opaque white.
      cancelButton.getBackground().setColorFilter(0xFF2F5F85, PorterDuff.Mode.MULTIPLY);
      cancelButton.setTextColor(0xFFFFFFFF);
    }
  }

  public void clearSearch()
  {
    // Runs through TroposphereActivity.handler rather than inline; the query text and the results
    // pane are emptied together.
    TroposphereActivity.handler.post(new Runnable()
    {
      public void run()
      {
        searchView.setText("");
        searchHtml.clearView();
      }
    });
  }

  public void cancelOverlay()
  {
    // Guarded so that a call outside search mode does nothing, not even moving focus.
    if (overlay.getVisibility() == View.VISIBLE)
    {
      overlay.setVisibility(View.GONE);
      view.findViewById(R.id.focusFixer).requestFocus();
    }
  }

  public void cancelSearchMode()
  {
    // Focus is moved only if the field holds it; cancelOverlay below also moves it when the
    // overlay was visible.
    if (view.findFocus() == searchView)
    {
      view.findViewById(R.id.focusFixer).requestFocus();
    }
    cancelOverlay();

    InputMethodManager imm = (InputMethodManager) TroposphereActivity.getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

    menuHtml.setVisibility(View.VISIBLE);

    // In menu mode the main pane stays hidden, matching what setMenuMode set.
    if (!menuMode)
    {
      mainHtml.setVisibility(View.VISIBLE);
    }

    clearSearch();
  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();

    restoreBackground();
  }

  private void restoreBackground()
  {
    // Only tablets get the popover background and a translucent black overlay; on phones this
    // method changes nothing.
    if (Utils.isTablet())
    {
      ((ViewGroup) searchHtml.getParent()).setBackgroundResource(R.drawable.popover_background);
      overlay.setBackgroundColor(0x99000000);
    }
  }

  private void showSearch()
  {
    // Already in search mode, e.g. when the field regains focus, so nothing changes.
    if (isSearch())
    {
      return;
    }

    if (Utils.isTablet())
    {
      restoreBackground();
    }
    else
    {
      // Phones give the whole screen to search by hiding both content panes; cancelSearchMode
      // shows them again.
      menuHtml.setVisibility(View.GONE);
      mainHtml.setVisibility(View.GONE);
    }

    overlay.setVisibility(View.VISIBLE);
  }

  public boolean isSearch()
  {
    return (overlay.getVisibility() == View.VISIBLE);
  }

  public HtmlView getNavigationHtml()
  {
    return navigationHtml;
  }

  public HtmlView getMenuHtml()
  {
    return menuHtml;
  }

  public HtmlView getMainHtml()
  {
    return mainHtml;
  }

  public HtmlView getSearchHtml()
  {
    return searchHtml;
  }

  public void showContent()
  {
    TroposphereActivity.handler.post(new Runnable()
    {
      public void run()
      {
        searchView.setVisibility(View.VISIBLE);
      }
    });
  }

  public void setNavbarRendered(boolean rendered)
  {
    navbarRendered = rendered;
  }

  public boolean isNavbarRendered()
  {
    return navbarRendered;
  }

  public void setMenuMode(boolean menuMode)
  {
    this.menuMode = menuMode;

    // Tablets only swap the main pane; entering menu mode also widens the menu to match the
    // parent, and leaving it does not reset that width.
    if (Utils.isTablet())
    {
      mainHtml.setVisibility(menuMode ? View.GONE : View.VISIBLE);
      
      if (menuMode)
      {
        ViewGroup.LayoutParams params = menuHtml.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        menuHtml.setLayoutParams(params);
      }
    }
    else
    {
      // On phones, menu mode shows the search bar and menu and hides the main pane; otherwise the
      // reverse.
      findViewById(R.id.searchBar).setVisibility(menuMode ? View.VISIBLE : View.GONE);
      
      menuHtml.setVisibility(menuMode ? View.VISIBLE : View.GONE);
      mainHtml.setVisibility(menuMode ? View.GONE : View.VISIBLE);
    }
  }

  public boolean hasMenu()
  {
    // Reflects current visibility, so on a phone it is false during search as well as outside menu
    // mode.
    return menuHtml.getVisibility() == View.VISIBLE;
  }
}
