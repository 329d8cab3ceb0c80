package com.appnexus.oas.mobilesdk.adcontroller.responseparser;

// Replacement of the ad SDK's VAST reader, which the first commit lacks, written from what XVideoAdController
// reads: the linear ads of a VAST document (media files, tracking events, video clicks, skip offset) go into
// XCaching.linearAdModelArrayList, and its impressions into XCaching.adModel. Read with Android's XmlPullParser.

import android.util.Xml;

import com.appnexus.oas.mobilesdk.admanager.XCaching;
import com.appnexus.oas.mobilesdk.model.AdModel;
import com.appnexus.oas.mobilesdk.model.LinearAdModel;
import com.appnexus.oas.mobilesdk.model.TrackingModel;
import com.appnexus.oas.mobilesdk.model.VideoClickModel;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XVASTResponseParser {

	/** Replaces the cached video ad with the ads of this VAST document. */
	public static void parse(String vast) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(vast));
		AdModel adModel = new AdModel();
		ArrayList<LinearAdModel> linearAds = new ArrayList<LinearAdModel>();
		LinearAdModel linear = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			String name = parser.getName();
			if (event == XmlPullParser.END_TAG && "Linear".equals(name)) {
				linear = null;
			} else if (event != XmlPullParser.START_TAG) {
				continue;
			} else if ("Impression".equals(name)) {
				adModel.getImpressionArrayList().add(parser.nextText().trim());
			} else if ("Linear".equals(name)) {
				linear = new LinearAdModel();
				linear.setSkipOffset(seconds(parser.getAttributeValue(null, "skipoffset")));
				linearAds.add(linear);
			} else if (linear == null) {
				continue;
			} else if ("MediaFile".equals(name)) {
				String width = parser.getAttributeValue(null, "width");
				linear.getMediaFilesArrayList().add(new LinearAdModel.MediaFileModel(parser.nextText().trim(),
						width == null ? 0 : Integer.parseInt(width.trim())));
			} else if ("Tracking".equals(name)) {
				String trackedEvent = parser.getAttributeValue(null, "event");
				linear.getTrackingEventArrayList().add(new TrackingModel(trackedEvent, parser.nextText().trim()));
			} else if ("ClickTracking".equals(name)) {
				// XVideoAdController pings the tracking events named "ClickTracking" on a tap.
				linear.getTrackingEventArrayList().add(new TrackingModel(name, parser.nextText().trim()));
			} else if ("ClickThrough".equals(name)) {
				linear.getVideoClicksArrayList().add(new VideoClickModel(parser.nextText().trim()));
			}
		}
		XCaching cache = XCaching.getInstance();
		cache.clear();
		cache.linearAdModelArrayList.addAll(linearAds);
		cache.adModel = adModel;
	}

	/**
	 * VAST's skip offset "HH:MM:SS[.mmm]" as the number of seconds XVideoAdController parses, e.g. "00:00:02" gives
	 * "2.0"; a percentage stays as it is.
	 */
	private static String seconds(String offset) {
		if (offset == null || offset.trim().endsWith("%")) {
			return offset;
		}
		double seconds = 0;
		for (String part : offset.trim().split(":")) {
			seconds = seconds * 60 + Double.parseDouble(part);
		}
		return String.valueOf(seconds);
	}
}
