package com.ralnotor.troposphere.utils.html;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.StringReader;

/**
 * HTML to styled text, like android.text.Html in its legacy mode, except that lists are not
 * rendered here: ul, li and every other tag it does not know go to the TagHandler. The result is
 * a mutable SpannableStringBuilder.
 */
public class Html {

	public interface ImageGetter {
		Drawable getDrawable(String source);
	}

	public interface TagHandler {
		void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader);
	}

	private static final HTMLSchema SCHEMA = new HTMLSchema();

	private static final float[] HEADING_SIZES = { 1.5f, 1.4f, 1.3f, 1.2f, 1.1f, 1f };

	private Html() {
	}

	public static Spanned fromHtml(String source) {
		return fromHtml(source, null, null);
	}

	public static Spanned fromHtml(String source, ImageGetter imageGetter, TagHandler tagHandler) {
		Parser parser = new Parser();
		try {
			parser.setProperty(Parser.schemaProperty, SCHEMA);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
		Converter converter = new Converter(parser, imageGetter, tagHandler);
		parser.setContentHandler(converter);
		try {
			parser.parse(new InputSource(new StringReader(source == null ? "" : source)));
		} catch (IOException | SAXException e) {
			throw new RuntimeException(e);
		}
		return converter.text;
	}

	private static class Converter implements ContentHandler {
		private final SpannableStringBuilder text = new SpannableStringBuilder();
		private final XMLReader reader;
		private final ImageGetter imageGetter;
		private final TagHandler tagHandler;

		Converter(XMLReader reader, ImageGetter imageGetter, TagHandler tagHandler) {
			this.reader = reader;
			this.imageGetter = imageGetter;
			this.tagHandler = tagHandler;
		}

		private static class Mark {
			final String tag;
			final Object[] spans;

			Mark(String tag, Object... spans) {
				this.tag = tag;
				this.spans = spans;
			}
		}

		private void start(String tag, Object... spans) {
			int len = text.length();
			text.setSpan(new Mark(tag, spans), len, len, Spannable.SPAN_MARK_MARK);
		}

		private void end(String tag) {
			int len = text.length();
			Mark[] marks = text.getSpans(0, len, Mark.class);
			for (int i = marks.length - 1; i >= 0; i--) {
				Mark mark = marks[i];
				if (mark.tag.equals(tag)) {
					int where = text.getSpanStart(mark);
					text.removeSpan(mark);
					if (where != len) {
						for (Object span : mark.spans) {
							text.setSpan(span, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
					return;
				}
			}
		}

		/** Makes the text end with the given number of line breaks, unless it is still empty. */
		private void breakLines(int count) {
			int len = text.length();
			if (len == 0) {
				return;
			}
			int present = 0;
			while (present < count && present < len && text.charAt(len - 1 - present) == '\n') {
				present++;
			}
			for (; present < count; present++) {
				text.append('\n');
			}
		}

		private void handleStart(String tag, Attributes attributes) {
			if (tag.equals("br")) {
				text.append('\n');
			} else if (tag.equals("p")) {
				breakLines(2);
			} else if (tag.equals("div")) {
				breakLines(1);
			} else if (tag.equals("blockquote")) {
				breakLines(2);
				start(tag, new QuoteSpan());
			} else if (tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
				breakLines(2);
				start(tag, new RelativeSizeSpan(HEADING_SIZES[tag.charAt(1) - '1']), new StyleSpan(Typeface.BOLD));
			} else if (tag.equals("b") || tag.equals("strong")) {
				start(tag, new StyleSpan(Typeface.BOLD));
			} else if (tag.equals("i") || tag.equals("em") || tag.equals("cite") || tag.equals("dfn")) {
				start(tag, new StyleSpan(Typeface.ITALIC));
			} else if (tag.equals("u")) {
				start(tag, new UnderlineSpan());
			} else if (tag.equals("s") || tag.equals("strike") || tag.equals("del")) {
				start(tag, new StrikethroughSpan());
			} else if (tag.equals("tt") || tag.equals("code")) {
				start(tag, new TypefaceSpan("monospace"));
			} else if (tag.equals("big")) {
				start(tag, new RelativeSizeSpan(1.25f));
			} else if (tag.equals("small")) {
				start(tag, new RelativeSizeSpan(0.8f));
			} else if (tag.equals("sup")) {
				start(tag, new SuperscriptSpan());
			} else if (tag.equals("sub")) {
				start(tag, new SubscriptSpan());
			} else if (tag.equals("font")) {
				start(tag, fontSpans(attributes.getValue("", "color"), attributes.getValue("", "face")));
			} else if (tag.equals("a")) {
				String href = attributes.getValue("", "href");
				start(tag, href == null ? new Object[0] : new Object[] { new URLSpan(href) });
			} else if (tag.equals("img")) {
				image(attributes.getValue("", "src"));
			} else if (!tag.equals("html") && !tag.equals("body") && tagHandler != null) {
				tagHandler.handleTag(true, tag, text, reader);
			}
		}

		private void handleEnd(String tag) {
			if (tag.equals("br") || tag.equals("img")) {
				return;
			} else if (tag.equals("p")) {
				breakLines(2);
			} else if (tag.equals("div")) {
				breakLines(1);
			} else if (tag.equals("blockquote") || (tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6')) {
				end(tag);
				breakLines(2);
			} else if (tag.equals("b") || tag.equals("strong") || tag.equals("i") || tag.equals("em")
					|| tag.equals("cite") || tag.equals("dfn") || tag.equals("u") || tag.equals("s")
					|| tag.equals("strike") || tag.equals("del") || tag.equals("tt") || tag.equals("code")
					|| tag.equals("big") || tag.equals("small") || tag.equals("sup") || tag.equals("sub")
					|| tag.equals("font") || tag.equals("a")) {
				end(tag);
			} else if (!tag.equals("html") && !tag.equals("body") && tagHandler != null) {
				tagHandler.handleTag(false, tag, text, reader);
			}
		}

		private static Object[] fontSpans(String color, String face) {
			Object colorSpan = null;
			if (color != null) {
				try {
					colorSpan = new ForegroundColorSpan(Color.parseColor(color.trim()));
				} catch (IllegalArgumentException e) {
				}
			}
			Object faceSpan = face == null ? null : new TypefaceSpan(face);
			if (colorSpan != null && faceSpan != null) {
				return new Object[] { colorSpan, faceSpan };
			} else if (colorSpan != null) {
				return new Object[] { colorSpan };
			} else if (faceSpan != null) {
				return new Object[] { faceSpan };
			}
			return new Object[0];
		}

		/** An image the getter cannot supply is left out. */
		private void image(String source) {
			Drawable drawable = imageGetter == null ? null : imageGetter.getDrawable(source);
			if (drawable != null) {
				int len = text.length();
				text.append('\uFFFC');
				text.setSpan(new ImageSpan(drawable, source), len, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			handleStart(localName.toLowerCase(), attributes);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			handleEnd(localName.toLowerCase());
		}

		/** Runs of white space become one space, and none is kept at the start of a line. */
		@Override
		public void characters(char[] ch, int start, int length) {
			StringBuilder sb = new StringBuilder();
			for (int i = start; i < start + length; i++) {
				char c = ch[i];
				if (c == ' ' || c == '\n' || c == '\t' || c == '\r' || c == '\f') {
					char previous;
					if (sb.length() > 0) {
						previous = sb.charAt(sb.length() - 1);
					} else if (text.length() > 0) {
						previous = text.charAt(text.length() - 1);
					} else {
						previous = '\n';
					}
					if (previous != ' ' && previous != '\n') {
						sb.append(' ');
					}
				} else {
					sb.append(c);
				}
			}
			text.append(sb);
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) {
		}

		@Override
		public void setDocumentLocator(Locator locator) {
		}

		@Override
		public void startDocument() {
		}

		@Override
		public void endDocument() {
		}

		@Override
		public void startPrefixMapping(String prefix, String uri) {
		}

		@Override
		public void endPrefixMapping(String prefix) {
		}

		@Override
		public void processingInstruction(String target, String data) {
		}

		@Override
		public void skippedEntity(String name) {
		}
	}
}
