package com.ralnotor.troposphere.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import org.jsonmap.JSONObject;

/**
 * A text style from a config "android_font" object: "family" (a typeface name, looked up as
 * assets/fonts/&lt;family&gt;.ttf first), "size" ("NNdpx") and "color" ("#RRGGBB[AA]"), plus
 * "selected_color" for selected or pressed text. Parts that are not given leave the TextView as
 * it is.
 */
public class Font {
	private static final int DEFAULT_SIZE_DP = 14;

	private Typeface typeface;
	private int size;
	private Integer color;
	private Integer selectedColor;
	private boolean stateful;

	public Font(JSONObject spec, boolean stateful) {
		this.stateful = stateful;
		if (spec != null) {
			String family = spec.optString("family", null);
			if (family != null) {
				typeface = Utils.getFont(family);
			}
			size = Utils.dpxString2px(spec.optString("size", null));
			String colorString = spec.optString("color", null);
			if (colorString != null && colorString.length() > 0) {
				color = Utils.string2color(colorString);
			}
			colorString = spec.optString("selected_color", null);
			if (colorString != null && colorString.length() > 0) {
				selectedColor = Utils.string2color(colorString);
			}
		}
	}

	public Font(JSONObject spec) {
		this(spec, false);
	}

	public Font(Font font) {
		typeface = font.typeface;
		size = font.size;
		color = font.color;
		selectedColor = font.selectedColor;
		stateful = font.stateful;
	}

	/**
	 * A stateful font gives the TextView a colour list, so pressed, selected or focused text
	 * takes the selected colour.
	 */
	public void forceStateful() {
		stateful = true;
	}

	public void setTypeFace(Typeface typeface) {
		this.typeface = typeface;
	}

	public void setFont(TextView view) {
		if (typeface != null) {
			view.setTypeface(typeface);
		}
		if (size > 0) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		if (stateful) {
			int normal = getTextColor();
			int active = selectedColor == null ? normal : selectedColor;
			view.setTextColor(new ColorStateList(new int[][] {
					new int[] { android.R.attr.state_pressed },
					new int[] { android.R.attr.state_selected },
					new int[] { android.R.attr.state_focused },
					new int[0] }, new int[] { active, active, active, normal }));
		} else if (color != null) {
			view.setTextColor(color);
		}
	}

	public void setFontColor(TextView view, boolean selected) {
		if (selected && selectedColor != null) {
			view.setTextColor(selectedColor);
		} else if (color != null) {
			view.setTextColor(color);
		}
	}

	/** Text size in px; a font without a size reports the default 14dp. */
	public int getHeight() {
		return size > 0 ? size : Utils.dp2px(DEFAULT_SIZE_DP);
	}

	public int getTextColor() {
		return color == null ? Color.BLACK : color;
	}
}
