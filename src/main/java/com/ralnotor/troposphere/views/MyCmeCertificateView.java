/*
 * Shows a certificate screen with a navbar, an HtmlView with its own indicator, and an image
 * column. renderCertificate appends one full-width image per page bitmap and shows the column in
 * place of the HtmlView, while showHtmlView switches back.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.core.controllers.MyCmeCertificateController;

import java.util.ArrayList;

public class MyCmeCertificateView extends LinearLayout
{

	private IndicatorContainer indicatorContainer;
	private HtmlView navbar;
	private HtmlView html;
	private LinearLayout certificate;

	public MyCmeCertificateView(Context context,
			MyCmeCertificateController controller)
	{
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.certificate, this, true);

		indicatorContainer = (IndicatorContainer) findViewById(R.id.indicator);
		navbar = (HtmlView) findViewById(R.id.navbar);
		navbar.setController(controller);
		navbar.setScrollEnabled(false);
		html = (HtmlView) findViewById(R.id.html);
		html.setHasIndicator(true);
		html.setController(controller);
		html.showIndicator();
		// The image column is looked up only on Lollipop and later and stays null otherwise;
		// showHtmlView checks for that null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			certificate = (LinearLayout) findViewById(R.id.certificate);
	}

	public HtmlView getNavbar()
	{
		return navbar;
	}

	public HtmlView getHtml()
	{
		return html;
	}

	public void renderCertificate(ArrayList<Bitmap> pages)
	{
		Context context = getContext();
		// Images are appended to whatever the column already holds; nothing is removed first.
		for (Bitmap page : pages)
		{
			ImageView image = new ImageView(context);
			image.setImageBitmap(page);
			image.setAdjustViewBounds(true);
			// Width fills the parent and height wraps, and with adjustViewBounds each page keeps
			// its aspect ratio.
			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			certificate.addView(image, param);
		}

		html.setVisibility(GONE);
		certificate.setVisibility(VISIBLE);
	}

	public void showHtmlView()
	{
		html.setVisibility(VISIBLE);
		if (certificate != null)
			certificate.setVisibility(GONE);
	}

	public void showIndicator()
	{
		// Drives the outer container's indicator, separate from the one the HtmlView shows.
		indicatorContainer.showIndicator();
	}

	public void hideIndicator()
	{
		indicatorContainer.hideIndicator();
	}
}
