/*
 * Stands in for PdfRenderer under Robolectric by reading the PDF as text rather than rendering it.
 * The constructor reads the whole descriptor, counts page objects and takes one MediaBox as the
 * size of every page. openPage builds a Page whose shadow gets that size, and render only paints
 * the bitmap white.
 */
package com.ralnotor.troposphere.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in for the device's PDF renderer (pdfium is not in the host): counts the document's pages and draws them blank at their MediaBox size. */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
	@RealObject
	private PdfRenderer realRenderer;
	private int width;
	private int height;
	private int pages;

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		InputStream in = new FileInputStream(input.getFileDescriptor());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		// ISO-8859-1 maps each byte to one char, so binary streams decode without failing.
		String pdf = out.toString("ISO-8859-1");
		if (!pdf.startsWith("%PDF-")) {
			throw new IOException("not a PDF");
		}
		// The \b rejects "/Type /Pages", the page-tree node, because the following 's' is a word
		// character.
		Matcher page = Pattern.compile("/Type\\s*/Page\\b").matcher(pdf);
		while (page.find()) {
			pages++;
		}
		// Only a box starting at 0 0 with whole numbers matches, and only the first one found is
		// used.
		Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*0\\s+0\\s+(\\d+)\\s+(\\d+)\\s*\\]").matcher(pdf);
		boolean sized = box.find();
		// Without a match the size falls back to 612 by 792. For example, "/MediaBox [0 0 595
		// 842]" gives 595 by 842.
		width = sized ? Integer.parseInt(box.group(1)) : 612;
		height = sized ? Integer.parseInt(box.group(2)) : 792;
	}

	@Implementation
	protected int getPageCount() {
		return pages;
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		// Shadow.newInstance runs ShadowPage's empty constructor, so the size must be copied in
		// afterwards.
		PdfRenderer.Page page = Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[] {PdfRenderer.class, int.class}, new Object[] {realRenderer, index});
		ShadowPage shadow = Shadow.extract(page);
		shadow.width = width;
		shadow.height = height;
		return page;
	}

	@Implementation
	protected void close() {
	}

	@Implements(PdfRenderer.Page.class)
	public static class ShadowPage {
		int width;
		int height;

		@Implementation
		protected void __constructor__(PdfRenderer renderer, int index) {
		}

		@Implementation
		protected int getWidth() {
			return width;
		}

		@Implementation
		protected int getHeight() {
			return height;
		}

		@Implementation
		protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
			// The clip, the transform and the render mode are ignored.
			destination.eraseColor(Color.WHITE);
		}

		@Implementation
		protected void close() {
		}
	}
}
