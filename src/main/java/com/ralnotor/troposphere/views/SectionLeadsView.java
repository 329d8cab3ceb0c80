/*
 * Builds a vertical list of section leads from a JSON array of sections: each section gets a
 * header, one row per item, an optional "more" button and, within a configured cap, an ad
 * container. createView drives the build, first reading ad sizes, drawables and limits through the
 * controller, then adding the sections, then fading the new views in. On tablets in landscape,
 * onMeasure and onLayout place children in two columns, and each child goes to whichever column
 * currently ends higher. Thumbnails load on background threads and post their results back to the
 * activity handler. The portrait flag, refreshed by orientation notifications, chooses both the
 * column layout and which ad size list getBestAdSize reads for ProxyAdView.
 */
package com.ralnotor.troposphere.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.ads.AdViewSize;
import com.ralnotor.troposphere.cache.AsyncRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.LayoutAnimator;
import com.ralnotor.troposphere.core.controllers.SectionLeadsController;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.Html;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Implements Html.ImageGetter so that an <img> tag in an item title is drawn with the configured
 * icon drawable.
 */
public class SectionLeadsView extends LinearLayout implements Html.ImageGetter {

    /**
     * Ten dp in pixels. In the two-column layout each column is pulled back by this amount from
     * the centre line, so the gap between the columns is twice this value.
     */
    private final int spacing;
    /**
     * Both item rows and "more" buttons carry their target URL as the view tag. A view whose tag
     * is null ignores the click. The controller it calls is the one stored by the latest
     * createView.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = (String) v.getTag();
            if(url != null)
                controller.processUrl(url);
        }
    };
    /**
     * Parsed from "WxH" config strings in createView and read by getBestAdSize. The landscape list
     * is consulted only on tablets that are not in portrait.
     */
    private ArrayList<AdViewSize> parsedAdSizes;
    private ArrayList<AdViewSize> parsedAdSizesForLandscapeTablet;
    /**
     * Set in init, recomputed on attach, and updated by orientationChanged. It decides between the
     * stock vertical layout and the two-column layout.
     */
    private boolean portrait;
    private SectionLeadsController controller;
    /**
     * Optional list of ad positions. When present, getAdView cycles through it in place of the
     * computed numeric positions.
     */
    private JSONArray xaxisPositions;
    private JSONObject adMetadata;
    /**
     * Upper bound on ads per built list, read from config in createView and compared against
     * currentAd in createSection.
     */
    private int maxAdCount;
    /**
     * Counts ads placed so far. It is reset by each createView call, so every rebuilt list shows
     * up to maxAdCount ads.
     */
    private int currentAd;
    private Drawable moreBackground;
    private Drawable itemBackground;
    private Drawable headerBackground;
    private Drawable borderHeader;
    private Drawable borderLead;
    private Drawable adBackground;
    private ImageView.ScaleType scaleType;
    private Drawable thumbnailArticle;
    private Drawable thumbnailSlideshow;
    private String baseUrl;
    private Drawable icon;

    public SectionLeadsView(Context context) {
        super(context);
        spacing = Utils.dp2px(10);
        init();
    }

    public SectionLeadsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = Utils.dp2px(10);
        init();
    }

    @SuppressLint("NewApi")
    public SectionLeadsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        spacing = Utils.dp2px(10);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        // Recomputed on every attach, so a view that is reattached after a rotation starts with
        // the current orientation.
        portrait = TroposphereActivity.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        super.onAttachedToWindow();
        try {
            // The observer method is found by reflection using NotificationCenter's parameter
            // types. If no such method exists, the exception is swallowed and no orientation
            // observer is registered.
            Method m = this.getClass().getDeclaredMethod("orientationChanged", NotificationCenter.SUPPORTED_PARAM_TYPES);
            NotificationCenter.addObserver(this, m, "app.orientation_changed");
        } catch (NoSuchMethodException e) {
        }
    }

    /**
     * @param scaleType the scaleType to set
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the observer added in onAttachedToWindow.
        NotificationCenter.removeObserver(this, "app.orientation_changed");
    }

    private void init() {
        setOrientation(VERTICAL);
        portrait = TroposphereActivity.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public void setResources(JSONObject resources) {
        xaxisPositions = resources.optJSONArray("xaxis_positions");
    }

    public void setAdMetadata(JSONObject adMetadata) {
        this.adMetadata = adMetadata;
    }

    /**
     * Starts by removing all children and zeroing the ad counter, so each call rebuilds the list
     * from scratch. The parent of this view must be a LinearLayout that holds R.id.top_header,
     * because createTopHeader depends on it.
     */
    public void createView(JSONArray sections, SectionLeadsController controller) {
        removeAllViews();
        currentAd = 0;
        this.controller = controller;

        JSONArray ad_sizes = Config.opt(
                controller.getAddress("subviews.section_leads.ad.sizes"),
                null);
        if(ad_sizes != null && !ad_sizes.isEmpty()) {
            int sizesCount = ad_sizes.size();
            parsedAdSizes = new ArrayList<AdViewSize>(sizesCount);
            for (int k = 0; k < sizesCount; k++) {
                // An entry such as "320x50" splits into "320" and "50", which gives
                // AdViewSize(320, 50). An entry without an "x" or with non-numeric parts throws.
                String[] ad_size = ad_sizes.getString(k).split("x");

                int width = Integer.parseInt(ad_size[0]);
                int height = Integer.parseInt(ad_size[1]);
                parsedAdSizes.add(new AdViewSize(width, height));
            }
        }

        ad_sizes = Config.opt(
                controller.getAddress("subviews.section_leads.ad.tablet_landscape_sizes"),
                null);
        if(ad_sizes != null && !ad_sizes.isEmpty()) {
            int sizesCount = ad_sizes.size();
            parsedAdSizesForLandscapeTablet = new ArrayList<AdViewSize>(sizesCount);
            for (int k = 0; k < sizesCount; k++) {
                String[] ad_size = ad_sizes.getString(k).split("x");

                int width = Integer.parseInt(ad_size[0]);
                int height = Integer.parseInt(ad_size[1]);
                parsedAdSizesForLandscapeTablet.add(new AdViewSize(width, height));
            }
        }

        adBackground = controller.getDrawable("drawable_ad");
        thumbnailArticle = controller.getDrawable("drawable_thumbnail_article");
        thumbnailSlideshow = controller.getDrawable("drawable_thumbnail_slideshow");
        moreBackground = controller.getDrawable("drawable_more");
        borderHeader = controller.getDrawable("drawable_header_border");
        borderLead = controller.getDrawable("drawable_lead_border");
        itemBackground = controller.getDrawable("drawable_item");
        headerBackground = controller.getDrawable("drawable_header_label");
        icon = controller.getDrawable("icon");
        maxAdCount = Config.getInt(controller.getAddress("max_ad_placements"));
        baseUrl = controller.getBaseUrl();

        View topHeaderParent = createTopHeader();
        // Despite its name, this holds the plain section count. For 4 sections, k = 0 to 2 get
        // block = true and k = 3 gets false, so the last section never receives an ad.
        int sizePlusOne = sections.length();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Headers and item rows are collected here and faded in only after every section has been
        // added.
        ArrayList<View> fadeIn = new ArrayList<View>(sizePlusOne + 1);

        for (int k = 0; k < sizePlusOne; ++k){
            boolean block = k < sizePlusOne - 1;
            View section = createSection(sections.optJSONObject(k), inflater, block, fadeIn);
            addView(section);
        }

        Utils.fadeInView(topHeaderParent);
        for(View v:fadeIn)
            Utils.fadeInView(v);
    }

    private LinearLayout createSection(JSONObject sec, LayoutInflater inflater, boolean block, ArrayList<View> fadeIn){
        LinearLayout sectionView = new LinearLayout(getContext());
        // A null entry still yields an empty layout, so createView adds a child for every index.
        if(sec == null)
            return sectionView;

        sectionView.setOrientation(LinearLayout.VERTICAL);

        createHeader(sec, sectionView, inflater, fadeIn);

        final JSONArray items = sec.optJSONArray("Items");
        if( items != null){
            int size = items.length();
            for(int idx = 0; idx < size; idx++) {
                JSONObject item = items.optJSONObject(idx);
                createItem(item, sectionView, inflater, fadeIn);
            }
        }

        createMoreItem(sec, sectionView);

        // The ad comes after the "more" button. For example, with maxAdCount 2 and 5 sections, ads
        // follow sections 0 and 1 only, because getAdView advances currentAd.
        if(block && currentAd < maxAdCount){
            getAdView(sectionView);
        }

        return sectionView;
    }

    private View createTopHeader() {
        // Casts the parent to LinearLayout and looks up the header there. Any other parent type
        // makes the cast fail.
        LinearLayout parent = (LinearLayout) getParent();
        View topHeader = parent.findViewById(R.id.top_header);
        Drawable headerImage = controller.getDrawable("top_header");
        if(headerImage == null)
            // Hide the header when there is no image for it.
            topHeader.setVisibility(GONE);
        else {
            Utils.setBackground(topHeader, headerImage);

            String path = controller.getAddress("subviews.section_leads.header.height");
            // The header height comes from a config string that dpxString2px converts to pixels.
            topHeader.getLayoutParams().height = Utils.dpxString2px(Config.getString(path));
        }
        return topHeader;
    }

    private void createHeader(JSONObject sec, LinearLayout sectionView, LayoutInflater inflater, ArrayList<View> fadeIn) {
        View header = inflater.inflate(R.layout.section_lead_header, sectionView, false);
        sectionView.addView(header);
        fadeIn.add(header);

        String baseConfigPath = "subviews.section_leads.section_header";

        TextView textView = (TextView)header.findViewById(R.id.title);
        textView.setText(sec.getString("Title"));
        styleTextView(textView, baseConfigPath);
        // newDrawable gives each header its own Drawable instance built from the shared constant
        // state, rather than one instance placed on many views.
        Utils.setBackground(textView,
                headerBackground == null ? null:headerBackground.getConstantState().newDrawable());

        setViewPadding(textView, baseConfigPath);

        // Tablets use a 15 dp top margin above the section title and phones use 20 dp.
        int topMargin = Utils.dp2px(Utils.isTablet()?15:20);

        MarginLayoutParams layoutParams = (MarginLayoutParams) textView.getLayoutParams();

        layoutParams.setMargins(0, topMargin, 0, 0);

        View border = header.findViewById(R.id.border);
        Utils.setBackground(border, borderHeader);
    }

    private void createItem(JSONObject item, LinearLayout sectionView, LayoutInflater inflater, ArrayList<View> fadeIn) {
        // The mere presence of the key, whatever its value, selects the featured layout and the
        // FeaturedImage URL.
        boolean isFeatured = item.containsKey("FeaturedImage");
        View itemView = inflater.inflate(isFeatured?R.layout.section_lead_featured:R.layout.section_lead, sectionView, false);
        itemView.setOnClickListener(clickListener);

        // The Link is resolved against baseUrl and stored as the tag that clickListener reads.
        String articleUrl = Utils.realUrl(item.optString("Link", null), baseUrl);

        itemView.setTag(articleUrl);
        sectionView.addView(itemView);
        fadeIn.add(itemView);

        View border = itemView.findViewById(R.id.border);
        Utils.setBackground(border, borderLead);
        Utils.setBackground(itemView,
                itemBackground == null ? null:itemBackground.getConstantState().newDrawable());

        TextView textView = (TextView)itemView.findViewById(R.id.title);
        String titleText = item.optString("Title");
        if(item.optBoolean("ShowIcon"))
            titleText = "<img src='icon'>" + titleText;
        Spanned formattedTitleText = Html.fromHtml(titleText, this, null);
        textView.setText(formattedTitleText);
        styleTextView(textView, "subviews.section_leads.lead.labels.title");

        textView = (TextView)itemView.findViewById(R.id.author);
        String authorLabel = item.optString("Authors", null);
        if(authorLabel == null)
            textView.setVisibility(View.GONE);
        else {
            textView.setText(authorLabel);
            styleTextView(textView, "subviews.section_leads.lead.labels.author");
        }

        // The author/date row is horizontal with 10 dp vertical padding on tablets. On phones it
        // is stacked vertically, and the author label, which textView still points to here, gets
        // 10 dp top and bottom margins.
        LinearLayout date_and_author = (LinearLayout)itemView.findViewById(R.id.author_and_date);

        int topPad = 0;
        if(Utils.isTablet()){
            topPad = Utils.dp2px(30);
            int topBottomPad = Utils.dp2px(10);
            date_and_author.setPadding(0, topBottomPad, 0, topBottomPad);
        } else {
            date_and_author.setOrientation(LinearLayout.VERTICAL);
            topPad = Utils.dp2px(20);
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) textView.getLayoutParams();
            int topMargin = Utils.dp2px(10);
            params.topMargin = topMargin;
            params.bottomMargin = topMargin;
        }
        // Tablets get 30 dp of top padding and phones 20 dp. The border's top margin is given the
        // same value so it stays aligned with the padded content.
        itemView.setPadding(0, topPad, 0, 0);
        if (border != null) {
            RelativeLayout.LayoutParams borderParams = (RelativeLayout.LayoutParams) border.getLayoutParams();
            borderParams.topMargin = topPad;
            border.setLayoutParams(borderParams);
        }

        textView = (TextView)itemView.findViewById(R.id.date);
        String date = item.optString("Date", null);
        if(date == null)
            textView.setVisibility(View.GONE);
        else {
            textView.setText(date);
            styleTextView(textView, "subviews.section_leads.lead.labels.date");
        }

        // The whole row is hidden only when both date and author are missing or empty. An empty
        // string leaves its own label visible but can still count toward hiding the row.
        if(TextUtils.isEmpty(date) && TextUtils.isEmpty(authorLabel)){
            date_and_author.setVisibility(GONE);
        }

        textView = (TextView)itemView.findViewById(R.id.description);
        String deckLabel = item.optString("Deck", null);
        // The deck text is shown only on tablets, and only when the item has a Deck value.
        if(!Utils.isTablet() || deckLabel == null)
            textView.setVisibility(View.GONE);
        else {
            textView.setText(deckLabel);
            styleTextView(textView, "subviews.section_leads.lead.labels.deck");
        }

        ImageView imageView = (ImageView)itemView.findViewById(R.id.image);
        imageView.setScaleType(scaleType);
        String imageUrl = item.optString(isFeatured ? "FeaturedImage":"Image", null);

        View imageContainer = (View) imageView.getParent();

        // Featured rows hide the thumbnail container. Non-featured rows on phones force it to a 60
        // dp square.
        if(isFeatured)
            imageContainer.setVisibility(View.GONE);
        else if(!Utils.isTablet()) {
            imageContainer.getLayoutParams().height  = Utils.dp2px(60);
            imageContainer.getLayoutParams().width  = Utils.dp2px(60);
        }

        imageUrl = Utils.realUrl(imageUrl, baseUrl);
        // A null URL hides the container at once. Otherwise the image is fetched asynchronously.
        getIcon(imageView, imageUrl);

        // Type defaults to "article". Any other value, for example "slideshow", gets the slideshow
        // thumbnail background.
        styleImageContainer(imageContainer, item.optString("Type", "article"), isFeatured);
    }

    private void createMoreItem(JSONObject sec, LinearLayout sectionView){
        // The button is created only when the MoreLink value resolves to a non-null URL, which
        // becomes the click tag.
        String moreId = Utils.getAlternativeResourceUrl(sec.opt("MoreLink"), baseUrl);
        if( moreId != null){
            TextView tv = new TextView(getContext());
            tv.setGravity(Gravity.CENTER);
            Utils.setBackground(tv, moreBackground);
            tv.setOnClickListener(clickListener);

            tv.setTag(moreId);

            String moreText = sec.optString("MoreLabel", "More");
            tv.setText(moreText);
            styleTextView(tv, "subviews.section_leads.more_button.label");

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            if (Utils.isTablet()) {
                int padding = Utils.dp2px(10);
                params.bottomMargin = padding;
                params.topMargin = padding;
            } else {
                params.bottomMargin = Utils.dp2px(10);
                params.topMargin = Utils.dp2px(20);
            }

            sectionView.addView(tv, params);
            setViewPadding(tv, "subviews.section_leads.more_button");
        }
    }

    /**
     * Reads a padding object at the controller's base path plus the given suffix. If that object
     * is absent, the view's padding is left unchanged.
     */
    private void setViewPadding(View view, String baseConfigPath) {
        if(view == null)
            return;

        String path = controller.getBasePath() + baseConfigPath;

        JSONObject dynamicPadding = (JSONObject) Config.opt(path);

        if(dynamicPadding != null){
            // The path variable is reused as the key name for each side's padding.
            path = "top_padding";
            int paddingTop = Utils.dpxString2px(dynamicPadding.optString(path, null));

            path = "bottom_padding";
            int paddingBottom = Utils.dpxString2px(dynamicPadding.optString(path, null));

            path = "left_padding";
            int paddingLeft = Utils.dpxString2px(dynamicPadding.optString(path, null));

            path = "right_padding";
            int paddingRight = Utils.dpxString2px(dynamicPadding.optString(path, null));

            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    @SuppressLint("NewApi")
    private static void getIcon(final ImageView imageView, final String url) {
        final LinearLayout parent = (LinearLayout) imageView.getParent();
        if(url == null)
            parent.setVisibility(View.GONE);
        else
            new Thread() {
                public void run() {
                    AsyncRequest request = new AsyncRequest(url, new WebCache.AsyncRequestListener() {
                        @Override
                        public void requestFinished(CacheResponse response) {
                            final Drawable icon = Utils.getDrawable(response);
                            if(icon != null) // Do NOT set to GONE if there is a data error
                                TroposphereActivity.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        imageView.setImageDrawable(icon);
                                        parent.setVisibility(View.VISIBLE);
                                        // Do a fade in effect on the image
                                        Animation animation = LayoutAnimator.getFadeAnimation(0.2f, 1);
                                        animation.setDuration(150);
                                        imageView.startAnimation(animation);
                                    }
                                });
                        }

                        @Override
                        public void requestFailed(CacheResponse response) {
                            TroposphereActivity.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setVisibility(GONE);
                                }
                            });
                        }

                        @Override
                        public void requestCancelled() {}
                    });
                    WebCache.getInstance().get(request);
                };
            }.start();
    }

    private void getAdView(LinearLayout sectionView) {

        // No ad is added, and currentAd does not advance, when there is no ad handler or no ad
        // metadata.
        AdHandler adHandler = controller.manager.getAdHandler();
        if(adHandler == null || adMetadata == null)
            return;

        // Each AdView will need a separate metadata
        JSONObject adMetadata = Utils.deepCopy(this.adMetadata);

        final AdContainer adContainer = new AdContainer(getContext(), adHandler, adMetadata);
        Utils.setBackground(adContainer, adBackground);

        String path = controller.getBasePath()+ "subviews.section_leads.ad.top_padding";
        int paddingTop = Utils.dpxString2px(Config.getString(path));

        path = controller.getBasePath()+ "subviews.section_leads.ad.bottom_padding";
        int paddingBottom = Utils.dpxString2px(Config.getString(path));

        adContainer.savePadding(0, paddingTop, 0, paddingBottom);

        // 300x50 and 728x90 are fallbacks, used only when getBestAdSize finds no configured size
        // that fits.
        adContainer.setSmallAdSize(new ProxyAdView(300, 50));
        adContainer.setBigAdSize(new ProxyAdView(728, 90));

        if(xaxisPositions == null){
            // Without a position list, ads get 301, 401, 501 and so on. For example, currentAd 2
            // gives 2 * 100 + 301 = 501.
            int pos = currentAd * 100 + 301;
            adContainer.setPos(pos, false);
        } else {
            Logger.logf("xaxis_c", "POS[%d]: %s -> %s", currentAd, xaxisPositions.get(currentAd % xaxisPositions.size()), xaxisPositions);
            // The list is cycled modulo its size. With 3 entries, currentAd 4 uses index 1.
            adContainer.setPos(xaxisPositions.get(currentAd % xaxisPositions.size()), true);
        }
        // Incremented only after the ad is placed, so the cap check in createSection counts this
        // ad.
        ++currentAd;

        sectionView.addView(adContainer);
    }

    private void styleTextView(TextView textView, String baseConfigPath) {
        if(textView == null)
            return;

        String path = controller.getBasePath()+baseConfigPath;

        // Only the "android_font" sub-object of the text config is applied. If either level is
        // missing, the text view keeps its current font.
        JSONObject textAttributes = (JSONObject) Config.opt(path);
        if(textAttributes != null){
            JSONObject fontAttributes = (JSONObject)textAttributes.opt("android_font");
            if(fontAttributes != null){
                Font font = new Font(fontAttributes);
                font.setFont(textView);
            }
        }
    }

    private void styleImageContainer(View view, String type, boolean isFeatured) {
        if(type.equals("article"))
            Utils.setBackground(view, thumbnailArticle == null ? null :
                    thumbnailArticle.getConstantState().newDrawable());
        else
            Utils.setBackground(view, thumbnailSlideshow == null ? null :
                    thumbnailSlideshow.getConstantState().newDrawable());

        // Featured rows always use the "article.featured" key whatever their type. A non-featured
        // "slideshow" row reads "subviews.section_leads.lead.thumbnail.slideshow".
        String baseConfigPath = String.format("subviews.section_leads.lead.thumbnail.%s", isFeatured?"article.featured":type);
        setViewPadding(view, baseConfigPath);
    }

    /**
     * Any orientation value other than landscape counts as portrait. Only the flag is updated
     * here, so the new value takes effect on the next measure and layout pass.
     */
    public void orientationChanged(final NotificationCenter.AppMessage appMessage) {
        // 1- Portrait, 2- Landscape
        portrait = ((Integer)appMessage.extra.get("orientation")) != Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Phones and portrait tablets use the ordinary vertical LinearLayout measuring.
        if (portrait || !Utils.isTablet()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // For example, a 1000 px width with spacing 20 gives columns 480 px wide.
        final int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        final int halfWidth = (width >> 1) - spacing;
        final int count = getChildCount();
        int yLeft = getPaddingTop();
        int yRight = getPaddingTop();
        // Every visible child is measured at exactly the column width, and the height spec is
        // passed through unchanged.
        final int halfWidthMeasureSpec = MeasureSpec.makeMeasureSpec(halfWidth, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            final View v = getChildAt(i);
            if (v.getVisibility() == View.GONE) {
                continue;
            }

            v.measure(halfWidthMeasureSpec, heightMeasureSpec);
            final int vh =  v.getMeasuredHeight();
            // Each child goes to the column whose bottom is higher, and ties go left. For heights
            // 300, 200 and 150, the first goes left (300), the second goes right (200), and the
            // third goes right (350), so the measured height is 350.
            if (yLeft <= yRight) {
                yLeft += vh;
            } else {
                yRight += vh;
            }
        }

        setMeasuredDimension(width, Math.max(yLeft, yRight));
    }

    @Override
    protected void onLayout(boolean vchanged, int vleft, int vtop, int vright, int vbottom) {
        if (portrait || !Utils.isTablet()) {
            super.onLayout(vchanged, vleft, vtop, vright, vbottom);
            return;
        }

        final int count = getChildCount();
        final int width = vright - vleft;
        final int l = getPaddingLeft();
        // Column bounds run from left padding to half width minus spacing, and from half width
        // plus spacing to width minus right padding. Columns are assigned by the same rule and the
        // same heights as in onMeasure, so each child lands in the column it was measured for.
        final int lr = (width >> 1) - spacing;
        final int rl = (width >> 1) + spacing;
        final int r = width - getPaddingRight();

        int yLeft = getPaddingTop();
        int yRight = getPaddingTop();
        int hv;
        for (int i = 0; i < count; i++) {
            final View v = getChildAt(i);
            if (v.getVisibility() == View.GONE) {
                continue;
            }

            hv = v.getMeasuredHeight();
            if (yLeft <= yRight) {
                v.layout(l, yLeft, lr, yLeft + hv);
                yLeft += hv;
            } else {
                v.layout(rl, yRight, r, yRight + hv);
                yRight += hv;
            }
        }
    }

    /**
     * Among the sizes whose width fits maxWidth, picks the widest, and on equal widths the
     * tallest, with a later entry winning a full tie. For example, 300x50 and 300x250 with
     * maxWidth 400 give 300x250. Returns null when the list is missing or nothing fits.
     */
    private AdViewSize getBestAdSize(int maxWidth) {

        ArrayList<AdViewSize> sizes = null;
        if (Utils.isTablet() && !portrait) {
            sizes = parsedAdSizesForLandscapeTablet;
        } else {
            sizes = parsedAdSizes;
        }

        AdViewSize best = null;
        if(sizes != null)
            for (AdViewSize size : sizes) {
                if (size.width <= maxWidth) {
                    if (best == null)
                        best = size;
                    else if (best.width <= size.width){
                        if(best.width != size.width || best.height <= size.height)
                            best = size;
                    }
                }
            }

        return best;
    }

    @Override
    public Drawable getDrawable(String source) {
        // Ignores the source, so every inline image gets the icon from the latest createView,
        // which may be null.
        return icon;
    }

    /**
     * Starts at -1 x -1 so that the first onMeasure call resolves a real size. The stored defaults
     * apply when no configured size fits.
     */
    private class ProxyAdView extends AdViewSize {
        int defWidth;
        int defHeight;

        public ProxyAdView(int width, int height){
            super(-1, -1);
            defWidth = width;
            defHeight = height;
        }

        int measuredWidth;

        @Override
        public void onMeasure(int parentWidth) {
            // The size is recomputed when it is still unset or the parent width has changed. For
            // example, a width of 768 with sizes 728x90 and 300x250 resolves to 728x90.
            if ((width <= 0 && height <= 0) || measuredWidth != parentWidth) {
                measuredWidth = parentWidth;
                AdViewSize best = getBestAdSize(parentWidth);
                if(best == null){
                    width = defWidth;
                    height = defHeight;
                } else {
                    width = best.width;
                    height = best.height;
                }
            }
        }
    }
}
