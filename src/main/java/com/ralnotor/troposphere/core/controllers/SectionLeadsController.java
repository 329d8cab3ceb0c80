/*
 * Shows the section-leads screen for application/x-section-leads+json responses, with
 * pull-to-refresh. handleJump parses the response into the resources map and its sections array,
 * records the response's URL, location and ETag, queues drawable downloads keyed by the DRAWABLE_
 * names, and installs the view as the main view. After the downloads finish, onUi either builds
 * the list for the first time or rebuilds it from a refreshed response. When
 * useCachedViewForResponse allows it, the cached view is kept instead and nothing is reparsed.
 */
package com.ralnotor.troposphere.core.controllers;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.SectionLeadsContainer;
import com.ralnotor.troposphere.views.SectionLeadsView;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class SectionLeadsController extends PullToRefreshController<SectionLeadsContainer>
    implements SwipeRefreshLayout.OnRefreshListener {

  /**
   * Keys under which downloaded drawables are stored and later fetched with getDrawable.
   */
  public static final String DRAWABLE_TOP_HEADER = "top_header";
  public static final String DRAWABLE_MORE = "drawable_more";
  public static final String DRAWABLE_MAIN = "drawable_main";
  public static final String DRAWABLE_THUMBNAIL_SLIDESHOW = "drawable_thumbnail_slideshow";
  public static final String DRAWABLE_THUMBNAIL_ARTICLE = "drawable_thumbnail_article";
  public static final String DRAWABLE_AD = "drawable_ad";
  public static final String DRAWABLE_ICON = "icon";
  public static final String DRAWABLE_HEADER_BACKGROUND = "drawable_header_label";
  public static final String DRAWABLE_HEADER_BORDER = "drawable_header_border";
  public static final String DRAWABLE_LEAD_BORDER = "drawable_lead_border";
  public static final String DRAWABLE_ITEM = "drawable_item";

  /**
   * The sections array currently on screen; a successful refresh replaces it.
   */
  private JSONArray data;
  private String baseUrl;
  private ImageView.ScaleType scaleType;

  public SectionLeadsController(NavigationManager navManager) {
    super(navManager, "application/x-section-leads+json");
  }

  @Override
  protected void init() throws Exception {
    // Thumbnail scale mode read from config once at init and passed to each new SectionLeadsView.
    String scaleType =
        (String) Config.opt(getAddress("subviews.section_leads.lead.thumbnail.scale_mode"));
    this.scaleType = Utils.getScaleType(scaleType);
  }

  @Override
  public boolean handleJump(CacheResponse response) {
    boolean resp = true;

    // Responses that fail checkLink are left for other controllers.
    if (!checkLink(response)) {
      return false;
    }

    // Everything below runs only when the cached view can't be reused; on reuse the jump is still
    // claimed with true.
    if (!useCachedViewForResponse(response)) {
      // view is cleared so super.checkView starts from no view.
      view = null;
      super.checkView();

      resources = Utils.jsonString2map(new String(response.getData()));

      baseUrl = response.getLocation();

      mainUrl = response.getURL();
      // The ETag is stored per URL, next to mainUrl.
      urlToEtag.put(response.getURL(), response.getHeader("etag"));

      getResources();

      data = resources.getJSONArray("sections");

      manager.getLayoutManager().setMainView(view);
    }

    return resp;
  }

  /**
   * A no-op, so the base checkView logic runs only where handleJump calls super.checkView.
   */
  @Override
  protected void checkView() {
    // DO NOTHING
  }

  /**
   * The icon request is queued only when an alternative URL resolves. Each other drawable goes
   * through createDrawableRequest with its config path and key, and downloadAdditionalResources
   * runs after all of them are queued.
   */
  @Override
  protected void getResources() {
    String iconUrl =
        Utils.getAlternativeResourceUrl(Config.opt(getAddress("subviews.section_leads.lead.icon")));

    if (iconUrl != null) {
      addAsynchronousRequest(iconUrl, DRAWABLE_ICON, null);
    }

    createDrawableRequest("subviews.section_leads.background", DRAWABLE_MAIN);
    createDrawableRequest("subviews.section_leads.ad", DRAWABLE_AD);
    createDrawableRequest("subviews.section_leads.lead.thumbnail.article.background",
        DRAWABLE_THUMBNAIL_ARTICLE);
    createDrawableRequest("subviews.section_leads.lead.thumbnail.slideshow.background",
        DRAWABLE_THUMBNAIL_SLIDESHOW);
    createDrawableRequest("subviews.section_leads.more_button.background", DRAWABLE_MORE);
    createDrawableRequest("subviews.section_leads.section_header.border", DRAWABLE_HEADER_BORDER);
    createDrawableRequest("subviews.section_leads.section_header.label",
        DRAWABLE_HEADER_BACKGROUND);
    createDrawableRequest("subviews.section_leads.lead.border", DRAWABLE_LEAD_BORDER);
    createDrawableRequest("subviews.section_leads.lead.background", DRAWABLE_ITEM);
    createDrawableRequest("subviews.section_leads.header", DRAWABLE_TOP_HEADER);

    downloadAdditionalResources();
  }

  @Override
  protected void resourcesDownloaded() {
    super.resourcesDownloaded();
    callUi();
  }

  @Override
  protected void onUi(Object... params) {
    // Nothing is done if no view exists.
    if (view != null) {
      // With no "main" async state this is taken as the first render, built from the data parsed
      // in handleJump; with one, it is the result of a refresh.
      AsynchronousController.AsyncState mainState = getAsyncState("main");

      if (mainState == null) {
        SectionLeadsContainer container = (SectionLeadsContainer) view;

        View sectionLeadsContent = container.findViewById(R.id.section_leads_content);
        Utils.setBackground(sectionLeadsContent, getDrawable(DRAWABLE_MAIN));
        container.hideIndicator();
        container.getSectionLeadsView().createView(data, this);
      } else {
        completeRefresh(view.getSwipeRefreshLayout());


        // A refresh that is not 200 leaves the old sections on screen; only a 200 replaces data
        // and rebuilds the list.
        if (mainState.response.getStatusCode() == 200) {
          data = mainState.response.getResources().getJSONArray("sections");
          view.getSectionLeadsView().createView(data, this);
        }
      }
    }
  }

  /**
   * Location of the response that built this screen, as recorded in handleJump.
   */
  public String getBaseUrl() {
    return baseUrl;
  }

  @Override
  protected void createView() {
    TroposphereActivity context = TroposphereActivity.getActivity();
    // The new container is also kept as cachedView for later reuse.
    cachedView = view = new SectionLeadsContainer(context);
    // The loading indicator stays until onUi hides it after the first render.
    view.showIndicator();

    SectionLeadsView sectionLeadsView = view.getSectionLeadsView();
    // Ad settings come from the meta.ad path of resources.
    sectionLeadsView.setAdMetadata((JSONObject) Utils.getFromMap("meta.ad", resources));
    sectionLeadsView.setResources(resources);
    sectionLeadsView.setScaleType(scaleType);
    // This controller is the refresh listener, and onRefresh passes the same layout on to the base
    // refresh logic.
    view.getSwipeRefreshLayout().setOnRefreshListener(this);
    embededPullToRefreshView(view.getSwipeRefreshLayout());
  }


  @Override
  public void onRefresh() {
    super.onRefresh(view.getSwipeRefreshLayout());
  }
}
