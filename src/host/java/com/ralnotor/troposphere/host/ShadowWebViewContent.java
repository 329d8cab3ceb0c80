package com.ralnotor.troposphere.host;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for what the device's WebView renderer does with the view and reports of its page, which Robolectric's
 * WebView lacks: the renderer takes the frame its parent lays out (Robolectric's leaves the view 0 by 0), tells
 * the picture listener of a new picture once it has a page loaded (with no picture: nothing is drawn), its scale
 * is the display's density (the page at its default zoom), and the content height is the view's own height in
 * page pixels (a page no longer than the view fills it); Robolectric's reports 0 for both. HtmlView hides its
 * loading indicator (which takes every touch) at the new picture, and docks a page's bottom ad at the content
 * height less the ad's. Start runs with it: @Config(shadows = ShadowWebViewContent.class).
 */
@Implements(WebView.class)
public class ShadowWebViewContent extends ShadowWebView {
	@RealObject
	private WebView view;
	private WebView.PictureListener pictureListener;

	@Implementation
	protected void setPictureListener(WebView.PictureListener listener) {
		pictureListener = listener;
	}

	@Implementation
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		// The picture is posted, not sent at once, so the listener sees it on the main looper
		// after the load call has returned.
		newPicture();
	}

	@Implementation
	protected void loadUrl(String url) {
		super.loadUrl(url);
		// A javascript: URL runs script in the current page and loads no new page, so it brings no
		// new picture.
		if (!url.startsWith("javascript:")) {
			newPicture();
		}
	}

	private void newPicture() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (pictureListener != null) {
					// The picture is null because nothing is drawn. HtmlView only needs to hear
					// that a picture arrived.
					pictureListener.onNewPicture(view, null);
				}
			}
		});
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		// @Direct calls View's own setFrame and skips ShadowWebView's, so the view takes the size
		// its parent lays out.
		return reflector(ViewReflector.class, view).setFrame(left, top, right, bottom);
	}

	@Implementation
	protected float getScale() {
		return view.getResources().getDisplayMetrics().density;
	}

	@Implementation
	protected int getContentHeight() {
		// For example, a 1200 px tall view at density 2 reports 600. The result is truncated
		// toward zero.
		return (int) (view.getHeight() / getScale());
	}

	@ForType(View.class)
	interface ViewReflector {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}
}
