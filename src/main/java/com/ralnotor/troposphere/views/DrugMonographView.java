/*
 * Builds a scrollable drug monograph screen from a JSON object whose "fields" array holds simple,
 * heading and manufacturer entries. It inflates phone or tablet layouts and styles them from
 * Config values read through the controller. setData reads the saved expanded and scroll state
 * from the history map, creates one item view and one ViewHolder per recognized field, then
 * reveals the content, restoring scroll once the ScrollView has been measured. On phones, tapping
 * a simple item expands or collapses the descriptions of all items together: sizes are captured
 * before and after the layout change, and an ObjectAnimator drives setExpandICS or setCollapseICS
 * to scale descriptions, slide items and scroll in step. Links go to the controller as absolute
 * URLs, and saveState writes scroll and expanded state back for navigation.
 */
package com.ralnotor.troposphere.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.ads.AdViewWrapper;
import com.ralnotor.troposphere.core.controllers.DrugMonographController;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.Html;
import com.ralnotor.troposphere.utils.html.LinkMovementMethod;
import com.ralnotor.troposphere.utils.html.MenuTagHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * View that displays the drug data.
 */
@SuppressLint("ViewConstructor")
public class DrugMonographView extends LinearLayout implements LinkMovementMethod.TextViewLinkListener
{

	/** Duration of hide/show animation. */
	private static final int ANIMATION_DURATION = 300;

	/** Y offset for list elements in DrugMonographLinks block. */
	private static final int DM_LINK_LIST_Y_OFFSET;
	static {
		// setupTextView passes this offset to Utils.styleUrls for links in fields named Also or
		// Other Indications; both device types get 26.
		if (Utils.isTablet()) {
			DM_LINK_LIST_Y_OFFSET = 26;
		} else {
			DM_LINK_LIST_Y_OFFSET = 26;
		}
		
	}

	/** Holders of item views for expand animation. */
	private final ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();

	/** Main controller for this view. */
	private final DrugMonographController controller;

	/** Inflater that was used to create views. */
	private final LayoutInflater inflater;

	/** Main "composite" view for drug view. */
	private final IndicatorContainer view;

	/** Layout with items. */
	private final LinearLayout items;

	/** Item scroll view. */
	private final ScrollView scrollView;

	/** Ad layout. */
	private final LinearLayout adLayout;

	/** Content background color. */
	private final int contentColor;

	/** Separator color. */
	private final int separatorColor;

	/** Heading background color. */
	private final int headingBGColor;

	/** Heading font style. */
	private final Font headingFont;

	/** Heading right label font style. */
	private final Font headingRightLabelFont;

	/** Heading description font style. */
	private final Font headingDescriptionFont;

	/** Field name label font style. */
	private final Font fieldNameLabelFont;

	/** Field description label font style. */
	private final Font fieldDescriptionLabelFont;

	/** Manufacturer phone button font style. */
	private final Font manufacturerPhoneButtonFont;

	/** Manufacturer URL button font style. */
	private final Font manufacturerUrlButtonFont;

	/** Field link font style. */
	private final Font fieldLinkFont;

	/** Intendation for "ul" tag in description. */
	private final int listIntendation;

	/** Intendation for nested "ul" tags in description. */
	private final int sublistIntendation;

	/** Width of left pane. */
	private final int leftPaneWidth;

	/** Horizontal description padding. */
	private final int contentOffset;

	/** Horizontal field name padding in phone mode. */
	private final int fieldNameOffset;

	/** Navigation history state. */
	private HashMap<String, Object> historyState;

	/** Whether the field descriptions are currently expanded. */
	private boolean expanded;

	/** Array of fields. */
	private JSONArray fields;

	/** Index of last animated item. */
	private int lastAnimatedItem;

	/** Index of first animated item. */
	private int firstAnimatedItem;

	/** Selected item to be animated. */
	private int selectedAnimationItemId;

	/** Scroll position at the start of expand/collapse animation. */
	private int animationOffset;

	/** Vertical distance to scroll during the expand/collapse animation. */
	private int animationToScroll;

	/** Content margin for "information" text in landscape orientation. */
	private final int contentMarginLandscape;
	/** Content margin for "information" text in portrait orientation. */
	private final int contentMarginPortrait;

	/** Custom link movement method. */
	private final LinkMovementMethod movementMethod;

	/** Base domain for relative links. */
	private String baseUrl;

	/** Are urls underlined. */
	private final boolean underlineUrls;

	/** User has scrolled the content. */
	private boolean moved;

	/** Click listener for the expand/collapse buttons. */
	private final View.OnClickListener clickListener = new View.OnClickListener()
	{
		// Every expandable part of a phone item carries its holder index as its tag, so tapping
		// any of them toggles the shared expanded flag. Clicks are ignored for non-animated
		// holders and while the ScrollView is disabled, which it is while an animation runs.
		// expand or collapse reads the old flag value before it is flipped, and the ad load
		// notification fires 500 ms later.
		@Override
		public void onClick(View v)
		{
			selectedAnimationItemId = (Integer) v.getTag();
			ViewHolder holder = holders.get(selectedAnimationItemId);
			if(holder.animate && scrollView.isEnabled())
			{
				if(expanded)
				{
					collapse();
				}
				else
				{
					expand();
				}
				expanded = !expanded;
				postDelayed(new Runnable(){
					@Override
					public void run()
					{
						NotificationCenter.postNotification("google_ads.load");
					}		
				}, 500L);
			}
		}
	};
	
	/** Helper class containing references to item views and their saved sizes. */
	private class ViewHolder
	{
		/** Item title. */
		public TextView title;

		/** Description. */
		public View description;

		/** View that rotates on click */
		public ImageButton expand;

		/** Vertical translation offset used during animation. */
		public int top;

		/** Expanded height of description view. */
		public int descriptionExpandedHeight;

		/** Saved top of item view in expanded state. */
		public int viewExpandedTop;

		/** Saved height of item view in expanded state. */
		public int viewExpandedHeight;

		/** Saved top of item view in collapsed state. */
		private int viewCollapsedTop;

		/** Saved height of item view in collapsed state. */
		private int viewCollapsedHeight;

		/** View reference. */
		public View view;

		/** Whether to animate described view. */
		public boolean animate;

		/** Index of the field in the fields array. */
		public int fieldIndex;

		/**
		 * Classifies the item view by its children. Views with a name child (headings) only get
		 * padding. Tablet items without one get the content background on the description's
		 * parent. Every other phone item becomes animatable: its tag is holders.size(), which
		 * equals the index the holder gets because initHolder adds it right after construction.
		 * Its description starts visible or gone, and its arrow at 180 degrees or not, according
		 * to the view-wide expanded flag.
		 */
		@SuppressLint("NewApi")
		public ViewHolder(View itemView)
		{
			// Tablet items get a fixed 5 dp inner padding; phones use fieldNameOffset on both
			// sides of titles and contentOffset around descriptions.
			int min = Utils.dp2px(5);
			view = itemView;
			title = (TextView) itemView.findViewById(R.id.drug_field_name);
			if(title != null)
			{
				if(Utils.isTablet())
				{
					title.setPadding(min, title.getPaddingTop(), contentOffset, title.getPaddingBottom());
				}
				else
				{
					title.setPadding(fieldNameOffset, title.getPaddingTop(), fieldNameOffset, title.getPaddingBottom());
				}
			}

			description = itemView.findViewById(R.id.description);
			if(description != null)
			{
				if(Utils.isTablet())
				{
					description.setPadding(contentOffset, description.getPaddingTop(), min,
							description.getPaddingBottom());
				}
				else
				{
					description.setPadding(contentOffset, description.getPaddingTop(), contentOffset,
							description.getPaddingBottom());
				}
			}
			View name = itemView.findViewById(R.id.name);
			if(name != null)
			{
				View right = itemView.findViewById(R.id.right);
				if(Utils.isTablet())
				{
					name.setPadding(min, name.getPaddingTop(), name.getPaddingRight(), name.getPaddingBottom());
					if(right != null)
					{
						MarginLayoutParams params = (MarginLayoutParams) right.getLayoutParams();
						params.rightMargin = min;
						right.setLayoutParams(params);
					}
				}
				else
				{
					name.setPadding(fieldNameOffset, name.getPaddingTop(), fieldNameOffset, name.getPaddingBottom());
					if(right != null)
					{
						MarginLayoutParams params = (MarginLayoutParams) right.getLayoutParams();
						params.rightMargin = fieldNameOffset;
						right.setLayoutParams(params);
					}
				}
			}
			else if(Utils.isTablet())
			{
				ViewGroup parent = (ViewGroup) description.getParent();
				parent.setBackgroundColor(contentColor);
			}
			else
			{
				animate = true;
				expand = (ImageButton) itemView.findViewById(R.id.expand);
				if(expand != null)
				{
					MarginLayoutParams params = (MarginLayoutParams) expand.getLayoutParams();
					params.rightMargin = fieldNameOffset;
					expand.setLayoutParams(params);
					expand.setOnClickListener(clickListener);
				}
				title.setOnClickListener(clickListener);
				ViewGroup parent = (ViewGroup) title.getParent();
				parent.setOnClickListener(clickListener);
				itemView.setOnClickListener(clickListener);
				int tag = holders.size();
				parent.setTag(tag);
				itemView.setTag(tag);
				expand.setTag(tag);
				title.setTag(tag);
				description.setTag(tag);
				description.setVisibility(DrugMonographView.this.expanded ? VISIBLE : GONE);
				if(DrugMonographView.this.expanded)
				{
					expand.setRotation(180.0F);
				}
			}
		}

		/**
		 * Called after a layout pass with descriptions visible. descriptionExpandedHeight is only
		 * filled for animatable holders, so every other holder adds 0 to the scroll and
		 * translation sums.
		 */
		public void saveExpandedSizes()
		{
			if(animate)
			{
				descriptionExpandedHeight = description.getMeasuredHeight();
			}
			viewExpandedHeight = view.getMeasuredHeight();
			viewExpandedTop = view.getTop();
		}

		/**
		 * Records geometry while descriptions are still gone; expand calls this before making them
		 * visible.
		 */
		public void saveNormalSizes()
		{
			viewCollapsedTop = view.getTop();
			viewCollapsedHeight = view.getMeasuredHeight();
		}
	}

	/**
	 * Typeface applied to every Font built by getFont, so the constructor assigns it before the
	 * getFont calls.
	 */
	private final Typeface roboto;
	@SuppressLint("NewApi")
	public DrugMonographView(DrugMonographController controller)
	{
		// Inflates the phone or tablet monograph layout and reads colors, fonts and spacing from
		// Config, each with a fallback default. The content margins default to -1 and are passed
		// on to DrugItemView items in createFields.
		super(TroposphereActivity.getActivity());
		this.controller = controller;
		inflater = TroposphereActivity.getActivity().getLayoutInflater();
		view = (IndicatorContainer) inflater.inflate(Utils.isTablet() ? R.layout.drugs_monograph_tablet
				: R.layout.drugs_monograph_phone, null);
		items = (LinearLayout) view.findViewById(R.id.drug_items);
		scrollView = (ScrollView) view.findViewById(R.id.drug);
		adLayout = (LinearLayout) view.findViewById(R.id.ad_view);
		view.setBackgroundColor(optColor("background_color", "#ffe6e6e6"));
		contentColor = optColor("content_background_color", "#ffffffff");
		separatorColor = optColor("separator_color", "#ffe6e6e6");
		headingBGColor = optColor("field_heading.background_color", null);
		roboto = Utils.getFont("roboto");
		headingFont = getFont("field_heading.heading");
		headingRightLabelFont = getFont("field_heading.right_label");
		headingDescriptionFont = getFont("field_heading.description");
		fieldNameLabelFont = getFont("field_name_label");
		fieldDescriptionLabelFont = getFont("field_description");
		manufacturerPhoneButtonFont = getFont("manufacturer.phone_button");
		manufacturerUrlButtonFont = getFont("manufacturer.manufacturer_button");
		fieldLinkFont = getFont("field_link");
		listIntendation = Config.opt(controller.getAddress("field_description.list_indentation"), 10);
		sublistIntendation = Config.opt(controller.getAddress("field_description.sublist_indentation"), 20);
		leftPaneWidth = Config.opt(controller.getAddress("graphic_defines.left_pane_width"), 33);
		contentOffset = Config.optSize(controller.getAddress("graphic_defines.content_offset"), 30);
		fieldNameOffset = Config.optSize(controller.getAddress("graphic_defines.field_name_offset"), 20);
		contentMarginLandscape = Config.optSize(controller.getAddress("graphic_defines.android_content_margin_landscape"),-1);
		contentMarginPortrait = Config.optSize(controller.getAddress("graphic_defines.android_content_margin_portrait"), -1);	
		movementMethod = new LinkMovementMethod(this);
		underlineUrls = Config.opt(controller.getAddress("field_link.underline_urls"), true);
		// On phones the item list itself gets the content background; on tablets ViewHolder colors
		// each item's parent instead.
		if(!Utils.isTablet())
		{
			items.setBackgroundColor(contentColor);
		}
		addView(view);
	}

	private Font getFont(String path)
	{
		// Looks up the android_font map under the given path; a missing entry passes null to the
		// Font constructor.
		JSONObject fontMap = Config.opt(controller.getAddress(path + ".android_font"), null);
		Font font = new Font(fontMap, false);
		font.setTypeFace(roboto);
		return font;
	}

	private int optColor(String path, String defaultColor)
	{
		// Falls back to defaultColor when the path has no value; for the heading background that
		// default is null, which is passed to Utils.string2color.
		String color = Config.opt(controller.getAddress(path), defaultColor);
		return Utils.string2color(color);
	}

	/** Returns composite view for this class. */
	public IndicatorContainer getView()
	{
		return view;
	}

	/**
	 * Sets data for view.
	 * 
	 * @param baseUrl base URL for relative links.
	 */
	public void setData(JSONObject drug, String baseUrl)
	{
		
		// Content stays invisible until its saved scroll position is applied, so it does not
		// appear at the top and then jump.
		view.setVisibility(INVISIBLE);
		// Must be read before createFields, because each ViewHolder sets its description
		// visibility from this flag.
		expanded = getExpandedState();
		createFields(drug);
		this.baseUrl = baseUrl;	
		final int scroll = getScrollState();
		// The ScrollView cannot scroll to a position before it is measured, so the runnable
		// re-posts itself every 25 ms until the view has a positive height, then scrolls and fades
		// in. A saved scroll of 0 needs no wait.
		if(scroll > 0)
		{
			TroposphereActivity.handler.postDelayed(new Runnable()
			{
				
				@Override
				public void run()
				{
					if(scrollView.getMeasuredHeight() <= 0)
					{
						TroposphereActivity.handler.postDelayed(this, 25);
					}
					else
					{
						view.setVisibility(VISIBLE);
						scrollView.scrollTo(0, scroll);
						Utils.fadeInView(view);
					}
				}
			}, 25);
		}
		else
		{
			view.setVisibility(VISIBLE);
			Utils.fadeInView(view);
		}
	}

	/** Refreshes the ad when the view is attached. */
	@Override
	protected void onAttachedToWindow()
	{
		// Each attach rebuilds the ad slot through refreshAd.
		super.onAttachedToWindow();
		refreshAd();
	}

	/** Creates heading view. */
	private View createHeading(JSONObject heading, int tag)
	{
		// All heading parts carry the holder index as their tag; the right label and description
		// are hidden when optString yields an empty value.
		View view = TroposphereActivity.getActivity().getLayoutInflater().inflate(Utils.isTablet() ? R.layout.drug_monograph_heading_tablet :
			R.layout.drug_monograph_heading_phone, null);
		setupTextView(view, R.id.name, headingFont, heading.getString("heading"), (String) null);
		view.findViewById(R.id.name).setTag(tag);
		TextView right = (TextView) view.findViewById(R.id.right);
		right.setTag(tag);
		String rightLabel = heading.optString("right_label");
		if(TextUtils.isEmpty(rightLabel))
		{
			right.setVisibility(View.GONE);
		}
		else
		{
			setupTextView(right, headingRightLabelFont, rightLabel, null, null);
		}
		TextView description = (TextView) view.findViewById(R.id.description);
		description.setTag(tag);
		String descriptionLabel = heading.optString("description");
		if(TextUtils.isEmpty(descriptionLabel))
		{
			description.setVisibility(View.GONE);
		}
		else
		{
			setupTextView(description, headingDescriptionFont, descriptionLabel, null, null);
		}
		view.setBackgroundColor(headingBGColor);
		if(Utils.isTablet())
		{
			// fieldId -1 never equals 0, so the divider is always colored here rather than hidden.
			setDividerColor(view, R.id.divider, -1);
		}
		return view;
	}

	/** Creates manufacturer view. */
	private View createManufacturer(JSONObject manufacturerInfo, int tag)
	{
		final View view = TroposphereActivity.getActivity().getLayoutInflater()
				.inflate(Utils.isTablet() ? R.layout.drug_monograph_manufacturer_item_tablet :
					R.layout.drug_monograph_manufacturer_item_phone	, null);
		setupTextView(view, R.id.drug_field_name, fieldNameLabelFont, Config.getString(controller
				.getAddress("lang.label.manufacturer")), (String) null);
		setupTextView(view, R.id.manufacturer_name, fieldDescriptionLabelFont, manufacturerInfo.getString("name"),
				(String) null).setTag(tag);
		// A null default lets a missing phone or url remove that button together with its divider.
		final String phone = manufacturerInfo.optString("phone", null);
		if(phone == null)
		{
			view.findViewById(R.id.manufacturer_phone).setVisibility(View.GONE);
			view.findViewById(R.id.manufacturer_name_divider).setVisibility(View.GONE);
		}
		else
		{
			View phoneButton = setupTextView(view, R.id.manufacturer_phone, manufacturerPhoneButtonFont, phone,
					controller.getDrawable("phone_icon"));
			phoneButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Keeps only digits for the dial URI, e.g. "(800) 555-0100" becomes
					// "tel:8005550100". If starting the dial activity throws, the click falls back
					// to the expand/collapse toggle using the button's tag.
					String url = "tel:" + phone.replaceAll("[^\\d]", "");
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					try
					{
						TroposphereActivity.getActivity().startActivity(intent);
					}
					catch(Exception e)
					{
						clickListener.onClick(v);
					}
				}
			});
			phoneButton.setTag(tag);
		}
		final String manufacturerUrl = manufacturerInfo.optString("url", null);
		if(manufacturerUrl == null)
		{
			view.findViewById(R.id.manufacturer_url).setVisibility(View.GONE);
			view.findViewById(R.id.manufacturer_phone_divider).setVisibility(View.GONE);
		}
		else
		{
			View urlButton = setupTextView(view, R.id.manufacturer_url, manufacturerUrlButtonFont,
					Config.getString(controller.getAddress("lang.label.manufacturer_info")),
					controller.getDrawable("url_icon"));
			urlButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Resolves the manufacturer URL against baseUrl at click time, so it uses
					// whatever setData stored last.
					String url = Utils.realUrl(manufacturerUrl, baseUrl);					
					controller.processUrl(url);
				}
			});
		}
		setDividerColor(view, R.id.manufacturer_name_divider, -1);
		setDividerColor(view, R.id.manufacturer_phone_divider, -1);
		return view;
	}

	/** Adds item views. */
	private void createFields(JSONObject drug)
	{
		// Fields with unknown types produce no view and no holder, so a holder's index in holders
		// can be lower than its field index. fieldIndex keeps the mapping that expand and collapse
		// use to look up the field name.
		fields = drug.getJSONArray("fields");
		for(int i = 0, size = fields.size(); i < size; i++)
		{
			JSONObject field = fields.getJSONObject(i);
			View item = null;
			switch(field.getString("type"))
			{
			case "simple":
					String fieldName = field.getString("name");
					String description = field.getString("description");
					item = inflater.inflate(Utils.isTablet() ? R.layout.drug_monograph_item_tablet :
						R.layout.drug_monograph_item_phone, null);
					setupTextView(item, R.id.drug_field_name, fieldNameLabelFont, fieldName, (String) null);
					// Tablet layouts put the description in drug_field, phone layouts in
					// description; passing fieldName lets setupTextView choose the link list
					// offset.
					setupTextView(item, Utils.isTablet() ? R.id.drug_field : R.id.description, fieldDescriptionLabelFont,
							description, fieldName);
					initHolder(item, i);
					break;
				case "heading":
					item = createHeading(field, holders.size());
					initHolder(item, i);
					break;
				case "manufacturer":
					item = createManufacturer(field, holders.size());
					initHolder(item, i);
					break;
			}
			if(item != null)
			{
				// Layouts whose root is a DrugItemView receive the left pane width and content
				// margins from Config.
				if(item instanceof DrugItemView)
				{
					DrugItemView drugItemView = (DrugItemView) item;
					drugItemView.setLeftPaneWidth(leftPaneWidth);
					drugItemView.setContentPaddingLandscape(contentMarginLandscape);
					drugItemView.setContentPaddingPortrait(contentMarginPortrait);
				}
				items.addView(item);
			}
		}
	}

	/**
	 * Sets font and text for some item view.
	 * 
	 * @param viewId
	 *            id of view to apply text and font.
	 * @param font
	 *            font style.
	 * @param text
	 *            text to set.
	 * @param name
	 *            field name to override links style.
	 * @return view reference.
	 */
	private View setupTextView(View parentView, int viewId, Font font, String text, String name)
	{
		// Passes no drawable; name only selects the link offset.
		TextView view = (TextView) parentView.findViewById(viewId);
		return setupTextView(view, font, text, null, name);
	}

	/**
	 * Sets font and text for some item view.
	 * 
	 * @param viewId
	 *            id of view to apply text and font.
	 * @param font
	 *            font style.
	 * @param text
	 *            text to set.
	 * @param left
	 *            drawable to display at left.
	 * @return view reference.
	 */
	private View setupTextView(View parentView, int viewId, Font font, String text, Drawable left)
	{
		// Passes no field name, so the links get no extra offset.
		TextView view = (TextView) parentView.findViewById(viewId);
		return setupTextView(view, font, text, left, null);
	}

	/**
	 * Sets font and text for some item view.
	 * 
	 * @param view
	 *            text view to apply text and font.
	 * @param font
	 *            font style.
	 * @param text
	 *            text to set.
	 * @param left
	 *            drawable to display at left.
	 * @return view reference.
	 */
	private View setupTextView(TextView view, Font font, String text, Drawable left, String name)
	{
		// Parses the text as HTML, with list indentation from Config. Fields named Also or Other
		// Indications get DM_LINK_LIST_Y_OFFSET for their links; any other name, or null, gives 0.
		Spannable s = (Spannable) Html.fromHtml(text, null, new MenuTagHandler(listIntendation, sublistIntendation));
		int offset = 0;
		font.setFont(view);
		if(name != null  && name.equals("Also") || name != null  && name.equals("Other Indications"))		
			offset = DM_LINK_LIST_Y_OFFSET;		
		// When styleUrls reports styled links, a copy of the font is made stateful, leaving the
		// shared Font object used by other views unchanged.
		if(Utils.styleUrls(s, view, offset, fieldLinkFont, underlineUrls))
		{
			font = new Font(font);
			font.forceStateful();
		}
		font.setFont(view);
		view.setText(s);
		if(left != null)
		{
			view.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
		}
		// Only text containing href= gets the link movement method. On phones, plain text instead
		// toggles expansion when tapped, like the rest of the item.
		if(text.contains("href="))
		{
			view.setMovementMethod(movementMethod);
		}
		else
		{
			if(!Utils.isTablet())
			{
				view.setOnClickListener(clickListener);
			}
		}
		return view;
	}

	/** Sets color for divider. */
	private void setDividerColor(View parentView, int viewId, int fieldId)
	{
		// On tablets the field at index 0 hides its divider; otherwise the view named by viewId
		// gets the separator color. Calls with fieldId -1 always color.
		if(Utils.isTablet() && fieldId == 0)
		{
			parentView.findViewById(R.id.divider).setVisibility(View.GONE);
		}
		else
		{
			parentView.findViewById(viewId).setBackgroundColor(separatorColor);
		}

	}

	/** Initializes the view holder. */
	private void initHolder(View view, int id)
	{
		// The holder is built before it is added, which is why ViewHolder can use holders.size()
		// as its own index.
		setDividerColor(view, R.id.divider, id);
		ViewHolder holder = new ViewHolder(view);
		holder.fieldIndex = id;
		holders.add(holder);
	}

	/** Animates the view expansion. */
	@SuppressLint("NewApi")
	private void expand()
	{
		// Posts the tapped field's name, found through fieldIndex, with the expand notification.
		String fieldName = fields.getJSONObject(holders.get(selectedAnimationItemId).fieldIndex).getString("name");
		NotificationCenter.postNotification("hierarchy.expand_monograph_fields", "field_label", fieldName);
		// Collapsed geometry is saved before descriptions become visible; the layout pass that
		// follows then yields the expanded geometry.
		for(ViewHolder holder : holders)
		{
			holder.saveNormalSizes();
			if(holder.animate)
			{
				holder.description.setVisibility(VISIBLE);	
			}
		}
		
		ViewTreeObserver obs = view.getViewTreeObserver();
		// Runs once on the next frame after layout: it removes itself, records the expanded sizes,
		// starts the animation and returns false to skip drawing that frame, so the fully expanded
		// layout is not shown before the first animated frame.
		obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{
			@Override
			public boolean onPreDraw()
			{
				obs.removeOnPreDrawListener(this);
				for(ViewHolder holder : holders)
				{
					holder.saveExpandedSizes();
				}
				startExpandAnimationsICS();
				return false;
			}
		});
	}

	/** Animates the view collapsing. */
	private void collapse()
	{
		String fieldName = fields.getJSONObject(holders.get(selectedAnimationItemId).fieldIndex).getString("name");
		NotificationCenter.postNotification("hierarchy.collapse_monograph_fields", "field_label", fieldName);
		// The layout is already expanded, so collapsed geometry is derived without another layout
		// pass. Each collapsed height drops the item's own description, and each collapsed top
		// moves up by the descriptions above it. Example: expanded tops 0, 200, 450 with
		// description heights 120, 150, 100 give collapsed tops 0, 80, 180.
		int descHeight = 0;
		for(ViewHolder holder : holders)
		{
			holder.saveExpandedSizes();
			holder.viewCollapsedHeight = holder.viewExpandedHeight - holder.descriptionExpandedHeight;
			holder.viewCollapsedTop = holder.viewExpandedTop - descHeight;
			descHeight += holder.descriptionExpandedHeight;
		}
		startCollapseAnimationsICS();
	}


	/** Starts the expand animation. */
	@SuppressLint("NewApi")
	private void startExpandAnimationsICS()
	{
		// Scrolling starts from the current position and moves by the distance
		// getExpandAnimationScroll computes.
		animationOffset = scrollView.getScrollY();
		animationToScroll = getExpandAnimationScroll();
		int top = 0;
		// min and max bound the visible window in content coordinates; an item counts as visible
		// if its collapsed top, expanded top or expanded bottom lies strictly inside it.
		int min = scrollView.getScrollY(), max = min + scrollView.getMeasuredHeight();
		new ScaleAnimation(1.0F, 1.0F, 0.0F, 1.0F).setDuration(ANIMATION_DURATION);

		lastAnimatedItem = -1;
		firstAnimatedItem = -1;
		for(int i = 0; i < holders.size(); i++)
		{
			ViewHolder holder = holders.get(i);
			holder.view.setTranslationY(0.0F);
			boolean visible;
			int collapsedBottom = holder.viewCollapsedTop;
			int expandedBottom = holder.viewExpandedTop + holder.viewExpandedHeight;
			visible = collapsedBottom > min && collapsedBottom < max;
			visible |= holder.viewCollapsedTop > min && holder.viewCollapsedTop < max;
			visible |= expandedBottom > min && expandedBottom < max;
			visible |= holder.viewExpandedTop > min && holder.viewExpandedTop < max;
			if(visible)
			{
				// Every holder from the first to the last visible index is animated. Holders
				// outside that range jump to the end state, with the arrow already at 180 degrees.
				lastAnimatedItem = i;
				if(firstAnimatedItem < 0)
				{
					firstAnimatedItem = i;
				}
			}
			else
			{
				if(holder.animate)
				{
					holder.expand.setRotation(180.0F);
				}
			}
			// top sums the description heights of earlier items, so holder.top is how far the item
			// must shift up to sit where it was while collapsed; e.g. descriptions of 120 and 150
			// above give -270.
			if(top > 0)
			{
				holder.top = -top;
			}
			top += holder.descriptionExpandedHeight;
		}
		// Given one value, the animator reads its start from getExpandICS, which returns 0, and
		// ends at 1. The ScrollView is disabled while it runs, which blocks new toggles, and all
		// translations are reset at the end.
		ObjectAnimator animator = ObjectAnimator.ofFloat(this, "expandICS", 1.0F).setDuration(ANIMATION_DURATION);
		animator.addListener(new Animator.AnimatorListener()
		{

			@Override
			public void onAnimationStart(Animator animation)
			{
				scrollView.setEnabled(false);
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				for(ViewHolder holder : holders)
				{
					holder.view.setTranslationY(0.0F);
				}
				scrollView.setEnabled(true);
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{}
		});
		animator.start();
	}

	/** Starts the collapse animation. */
	@SuppressLint("NewApi")
	private void startCollapseAnimationsICS()
	{
		// getCollapseAnimationScroll also keeps the final position within the shorter collapsed
		// content.
		animationOffset = scrollView.getScrollY();
		animationToScroll = getCollapseAnimationScroll();
		int top = 0;
		int min = scrollView.getScrollY(), max = min + scrollView.getMeasuredHeight();
		new ScaleAnimation(1.0F, 1.0F, 0.0F, 1.0F).setDuration(ANIMATION_DURATION);
		lastAnimatedItem = -1;
		firstAnimatedItem = -1;
		for(int i = 0; i < holders.size(); i++)
		{
			ViewHolder holder = holders.get(i);
			holder.view.setTranslationY(0.0F);
			boolean visible;
			int collapsedBottom = holder.viewCollapsedTop;
			int expandedBottom = holder.viewExpandedTop + holder.viewExpandedHeight;
			visible = collapsedBottom > min && collapsedBottom < max;
			visible |= holder.viewCollapsedTop > min && holder.viewCollapsedTop < max;
			visible |= expandedBottom > min && expandedBottom < max;
			visible |= holder.viewExpandedTop > min && holder.viewExpandedTop < max;
			if(top > 0)
			{
				holder.top = -top;
			}
			top += holder.descriptionExpandedHeight;
			if(visible)
			{
				lastAnimatedItem = i;
				if(firstAnimatedItem < 0)
				{
					firstAnimatedItem = i;
				}
			}
			else
			{
				// Items outside the visible window are moved far off by translation while the
				// animation runs; onAnimationEnd resets translation for every holder.
				holder.view.setTranslationY(-2147483648F);
			}
		}
		// Descriptions are only set to GONE at the end, so during the animation the real layout
		// keeps its expanded size while translation and scaling show the collapse; the arrows are
		// then reset to 0.
		ObjectAnimator animator = ObjectAnimator.ofFloat(this, "collapseICS", 1.0F).setDuration(ANIMATION_DURATION);
		animator.addListener(new Animator.AnimatorListener()
		{

			@Override
			public void onAnimationStart(Animator animation)
			{
				scrollView.setEnabled(false);
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				for(ViewHolder holder : holders)
				{
					holder.view.setTranslationY(0.0F);
					if(holder.animate)
					{
						holder.expand.setRotation(0.0F);
						holder.description.setVisibility(View.GONE);
					}
				}
				scrollView.setEnabled(true);
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{}
		});
		animator.start();
	}

	/**
	 * Setter for the animated expand property.
	 * 
	 * @param value
	 *            progress value [0, 1].
	 */
	@SuppressLint("NewApi")
	public void setExpandICS(float value)
	{
		// Maps progress 0..1 to arrow rotation 0..180 and description scaleY 0..1, pivoting on the
		// top edge so each description grows downward. Translation runs from holder.top to 0: at
		// value 0 each item sits at its collapsed position, at 1 at its real expanded one. Scroll
		// moves linearly from animationOffset by animationToScroll; e.g. offset 400, toScroll 270
		// and value 0.5 give 535.
		float rotation = value * 180.0F;
		for(int i = firstAnimatedItem; i <= lastAnimatedItem; i++)
		{
			ViewHolder holder = holders.get(i);
			if(holder.animate)
			{
				holder.expand.setRotation(rotation);
				holder.description.setPivotY(0.0F);
				holder.description.setPivotX(0.0F);
				holder.description.setScaleY(value);
				holder.description.setScaleX(1.0f);
				holder.description.setPivotY(0.0F);
				holder.description.setPivotX(0.0F);
			}
			holder.view.setTranslationY(holder.top * (1.0F - value));
		}
		int y = (int) (animationOffset + animationToScroll * value);
		scrollView.scrollTo(0, y);
	}

	/**
	 * Getter for the animated expand property.
	 * 
	 * @return progress value [0, 1].
	 */
	public float getExpandICS()
	{
		// Start value for the expandICS animator, which therefore always begins at 0.
		return 0;
	}

	/** Getter for the animated collapse property. */
	public float getCollapseICS()
	{
		// Start value for the collapseICS animator, which therefore always begins at 0.
		return 0;
	}

	/**
	 * Setter for the animated collapse property.
	 * 
	 * @param value
	 *            progress value [0, 1].
	 */
	@SuppressLint("NewApi")
	public void setCollapseICS(float value)
	{
		// Mirror of setExpandICS: the arrow turns from 180 to 360 degrees, which looks the same as
		// the 0 set at the end; description scaleY shrinks from 1 to 0; and items slide from 0 up
		// to holder.top while the scroll moves by animationToScroll.
		float rotation = 180F + 180F * value;
		float detailsScale = (1.0F - value);
		for(int i = firstAnimatedItem; i <= lastAnimatedItem; i++)
		{
			ViewHolder holder = holders.get(i);
			if(holder.animate)
			{
				holder.expand.setRotation(rotation);
				holder.description.setPivotY(0.0F);
				holder.description.setPivotX(0.0F);
				holder.description.setScaleY(detailsScale);
				holder.description.setScaleX(1.0f);
				holder.description.setPivotY(0.0F);
				holder.description.setPivotX(0.0F);
			}
			holder.view.setTranslationY(holder.top * value);
		}
		int y = (int) (animationOffset + animationToScroll * value);
		scrollView.scrollTo(0, y);
	}

	
	/**
	 * Makes selected view visible if user didn't scroll the content manually.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Runs only when the width is unchanged, for example after an expand or collapse changes
		// the height. The check is posted so it runs after the current layout pass.
		if(oldw == w)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					if(!Utils.isTablet())
					{
						if(!holders.isEmpty())
						{
							checkAnimatedItemVisibility();
						}
					}
				}
			});
		}
	}

	/** Checks selected item visibility (on phones). */
	private void checkAnimatedItemVisibility()
	{
		// Skipped once the user has dragged, during an animation, or for a negative selection. If
		// the selected item's bottom is below the viewport, scrolls just far enough to show its
		// top part, at most half the viewport. Example: a viewport of 1000 at scroll 1000 and an
		// item at top 1800 with height 700 give 2000 < 2500; the shown height becomes 500 and the
		// scroll goes to 1300.
		if(!moved && scrollView.isEnabled() && selectedAnimationItemId >= 0)
		{
			ViewHolder holder = holders.get(selectedAnimationItemId);
			int scrollY = scrollView.getScrollY();
			int height = scrollView.getMeasuredHeight();
			int viewTop = holder.view.getTop();
			int viewHeight = holder.view.getMeasuredHeight();
			if(scrollY + height < viewTop + viewHeight)
			{
				int halfHeight = height >> 1;
				viewHeight = Math.min(halfHeight, viewHeight); // max visible
																// height is
																// view or half
																// of
																// screen height
				scrollY = viewTop + viewHeight - height;
				scrollView.scrollTo(0, scrollY);
			}
		}
	}

	/**
	 * Calculates vertical scroll when expanding view.
	 * 
	 * @return vertical scroll value.
	 */
	@SuppressLint("NewApi")
	private int getExpandAnimationScroll()
	{
		// Expanding every description above the selected item pushes it down by their combined
		// height, so scrolling by that sum keeps it in place.
		int toScroll = 0;
		for(int i = 0; i < selectedAnimationItemId; i++)
		{
			ViewHolder holder = holders.get(i);
			toScroll += holder.descriptionExpandedHeight;
		}
		ViewHolder holder = holders.get(selectedAnimationItemId);
		int top = holder.viewCollapsedTop;
		int scrollY = scrollView.getScrollY();
		int height = scrollView.getMeasuredHeight();
		int halfHeight = height >> 1;
		// If the item's collapsed top is below the middle of the viewport, scrolls further by how
		// far its expanded bottom overflows the viewport, but no more than its distance from the
		// middle. Example: scroll 0, viewport 1000, top 700, expanded height 500: distance 200,
		// overflow 200, extra 200.
		int distanceFromMiddle = top - (scrollY + halfHeight);
		if(distanceFromMiddle > 0)
		{
			int max = top + holder.viewExpandedHeight;
			int endOfPage = scrollY + height;
			int extra = Math.min(Math.max(0, max - endOfPage), distanceFromMiddle);
			toScroll += extra;
		}
		return toScroll;
	}

	/**
	 * Calculates vertical scroll when collapsing view.
	 * 
	 * @return vertical scroll value.
	 */
	private int getCollapseAnimationScroll()
	{
		// Collapsing the descriptions above the selected item moves it up by their combined
		// height, so the scroll drops by the same amount.
		int toScroll = 0;
		for(int i = 0; i < selectedAnimationItemId; i++)
		{
			ViewHolder holder = holders.get(i);
			toScroll -= holder.descriptionExpandedHeight;
		}
		// The last holder's collapsed bottom is the collapsed content height, and the target
		// scroll is clamped to that height minus the viewport. Example: scroll 1000, 300 above,
		// content 1500, viewport 1000: target 700 is clamped to 500, so toScroll becomes -500.
		int lastPosition = holders.size() - 1;
		ViewHolder holder = holders.get(lastPosition);
		int top = holder.viewCollapsedTop + holder.viewCollapsedHeight;
		int height =scrollView.getMeasuredHeight();
		int maxPossibleScroll = Math.max(0, top - height);
		int animationScroll = scrollView.getScrollY() + toScroll;
		if(animationScroll >= maxPossibleScroll)
		{
			int extra = maxPossibleScroll - animationScroll;
			toScroll += extra;
		}
		return toScroll;
	}


	@Override
	public void linkClicked(String url)
	{
		// Relative links from the description HTML are resolved against the baseUrl given to
		// setData.
		controller.processUrl( Utils.realUrl(url, baseUrl));
	}

	/** Remembers that the user has moved the content. */
	@Override
	public boolean dispatchTouchEvent(@NonNull MotionEvent ev)
	{
		// Any drag marks the content as moved. Nothing in this class clears the flag, so
		// checkAnimatedItemVisibility stops adjusting the scroll for the rest of this view's life.
		if(ev.getAction() == MotionEvent.ACTION_MOVE)
		{
			moved = true;
		}
		return super.dispatchTouchEvent(ev);
	}


	/** Sets navigation history state. */
	public void setHistoryState(HashMap<String, Object> historyState)
	{
		// setData reads this map and saveState writes it, so it must be set before setData for
		// saved state to apply.
		this.historyState = historyState;
	}

	/** Saves drug state. */
	public void saveState()
	{
		// Reuses an existing drug_monograph entry so its other keys survive; does nothing without
		// a history map.
		if(historyState != null)
		{
			JSONObject state = (JSONObject) historyState.get("drug_monograph");
			if(state == null)
			{
				state = new JSONObject();
			}
			state.put("scroll", scrollView.getScrollY());
			state.put("expanded", expanded);
			historyState.put("drug_monograph", state);
		}
	}

	/** Returns saved expanded state on phones; always expanded on tablets. */
	private boolean getExpandedState()
	{
		// Tablets always report expanded because their holders are never animatable; phones
		// default to collapsed when nothing was saved.
		if(!Utils.isTablet())
		{
			JSONObject state = (JSONObject) Utils.getFromMap("drug_monograph", historyState);
			if(state == null || !state.optBoolean("expanded", false))
			{
				return false;
			}
		}
		return true;
	}

	/** Returns saved content scroll. */
	private int getScrollState()
	{
		JSONObject state = (JSONObject) Utils.getFromMap("drug_monograph", historyState);
		if(state != null)
		{
			// A missing state or key gives 0, which setData treats as no scroll to restore.
			return state.optInt("scroll", 0);
		}
		return 0;
	}

	/** Updates the ad view. */
	public void refreshAd()
	{		

		// The slot is emptied first, so a missing handler or ad view leaves it blank.
		adLayout.removeAllViews();	
		AdHandler adHandler = controller.manager.getAdHandler();
		if(adHandler != null)
		{
			AdViewWrapper wrapper = adHandler.getAdView(null, null, 0);		
									
			if(wrapper != null)
			{
				View view = wrapper.getAdView();
				if(view != null)
				{
					adLayout.addView(view);
				}
			}
		}
	}

}
