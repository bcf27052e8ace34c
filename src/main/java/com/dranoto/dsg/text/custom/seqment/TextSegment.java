/*
 * Renders a segment's text into a bitmap and configures that text from parsed XML nodes. parse
 * reads attributes and child nodes into a list of text pieces, a color, a font key, two alignments
 * and an optional shadow. onDraw joins the pieces and picks the largest text size that fits the
 * target rectangle on one line. It then draws the text onto a new bitmap, stores it in the
 * collection's text bitmap map and hands over to the parent's drawing. When the collection already
 * returns a bitmap for this segment, the rendering step is skipped.
 */
package com.dranoto.dsg.text.custom.seqment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dranoto.dsg.text.custom.xml.Node;

import java.util.ArrayList;
import java.util.List;

public class TextSegment extends Seqment {
	private static final String TAG = "TextSegment";

	/**
	 * Pieces are joined in list order. Attribute pieces are added before child text nodes, and the
	 * order between the text and textId attributes follows the attribute map's iteration order.
	 */
	private List<Text> textList = new ArrayList<Text>();

	private int color = Color.WHITE;
	private String font;
	/**
	 * Matched against LEFT, CENTER and RIGHT; any other value leaves the horizontal offset at 0.
	 */
	private String hAlignment = "LEFT";
	/**
	 * Only BOTTOM and TOP change placement; any other value keeps the text vertically centered.
	 */
	private String vAlignment = "CENTER";

	private Shadow textShadow = null;

	public TextSegment() {
		super();
		paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	}

	public static class Text {
		private String text;
		private String textId;

		public String getText() {
			return text;
		}

		public Text setText(String text) {
			this.text = text;
			return this;
		}

		public String getTextId() {
			return textId;
		}

		public Text setTextId(String textId) {
			this.textId = textId;
			return this;
		}

		/**
		 * Unknown attribute names are ignored, so a node with neither attribute yields a piece
		 * that contributes nothing when drawn.
		 */
		public Text parse(Node node) {
			for (String key : node.attributes.keySet()) {
				switch (key) {
				case "text":
					text = node.attributes.get(key);
					break;
				case "textId":
					textId = node.attributes.get(key);
					break;
				}
			}

			return this;
		}

		/**
		 * A set textId wins over the literal text, even when both are present; the id is looked up
		 * in the collection's text map.
		 */
		public String getText(BitmapCollection c) {
			if (textId != null)
				return (String) c.getTextMap().get(textId);
			return text;
		}
	}

	@Override
	public boolean canDraw() {
		return true;
	}

	@Override
	public void onDraw(BitmapCollection c, int index, Canvas canvas, float zoom) {
		Bitmap bitmap = c.getBitmap(this);

		if (bitmap == null) {
			TextPaint paint = (TextPaint) this.paint;
			StringBuilder builder = new StringBuilder();
			for (Text t : this.textList) {
				String text = t.getText(c);
				if (text != null)
					builder.append(text);
			}

			// The bitmap height is the canvas height scaled by the target rect height. For
			// example, 1000 * 0.1 gives 100, and text sizes are then taken as percentages of this
			// value.
			int h = (int) (canvas.getHeight() * getTarget().getRect().height());
			final int hh = h;

			// These settings mutate the shared paint field, so they persist into later draws of
			// this segment.
			paint.setColor(color);

			if (font != null) {
				// The font key is resolved to a file through the collection; if no path is found,
				// the paint keeps its current typeface.
				String filePath = (String) c.getFontFilePathMap().get(font);

				if (filePath != null) {
					Typeface tf = Typeface.createFromFile(filePath);
					if (tf != null)
						paint.setTypeface(tf);
				}
			}

			if (textShadow != null)
				paint.setShadowLayer(textShadow.getRadius(), textShadow.getDx(), textShadow.getDy(),
						textShadow.getShadowColor());

			Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
			StaticLayout layout;

			// size is a percentage of the height and is tried at 90, 80 and so on down to 10. With
			// h = 100 the text sizes are 90px, 80px and so on.
			int size = 90;
			int end = builder.length();

			// shrink the text size until it fits on a single line (or reaches the minimum)
			while (size >= 10) {
				int w = (int) (canvas.getWidth() * getTarget().getRect().width());
				paint.setTextSize(hh * 1.0f * size / 100);
				layout = new StaticLayout(builder.toString(), 0, end, paint, w, alignment, 1, 1,
						false, null, 0);

				if (layout.getLineCount() <= 1 || size == 10) {
					Rect temp = new Rect();
					layout.getLineBounds(0, temp);

					bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					Canvas tt = new Canvas(bitmap);
					tt.save();
					float x = 0, y = 0;
					// Integer halves center the layout vertically. For example, with a bitmap
					// height of 100 and a layout height of 60, y = 50 - 30 = 20.
					y = tt.getHeight() / 2 - layout.getHeight() /2;
					switch (hAlignment) {
					case "LEFT":
						break;
					case "CENTER":
						// With a width of 400 and a line width of 250, x = 200 - 125 = 75.
						x = tt.getWidth() / 2 - layout.getLineWidth(0) / 2f;
						break;
					case "RIGHT":
						x = tt.getWidth() - layout.getLineWidth(0);
						break;
					}

					switch (vAlignment) {
					case "BOTTOM":
						// Aligns the layout's bottom with the bitmap's bottom; y goes negative
						// when the layout is taller than the bitmap.
						y = tt.getHeight() - layout.getHeight();
						break;
					case "TOP":
						y = 0;
						break;
					default:
						break;
					}

					tt.translate(x, y);

					layout.draw(tt);
					tt.restore();

					c.getTextBitmapMap().put(this, bitmap);
					break;
				}

				size -= 10;
			}
		}

		// Runs whether or not a new bitmap was rendered in this call.
		super.onDraw(c, index, canvas, zoom);
	}

	@Override
	public Seqment parse(Node node) {
		// Base attributes are read first; only text-specific keys are handled below.
		super.parse(node);

		for (String key : node.attributes.keySet()) {
			switch (key) {
			case "text":
				this.textList.add(new Text().setText(node.attributes.get(key)));
				break;
			case "textId":
				this.textList.add(new Text().setTextId(node.attributes.get(key)));
				break;
			case "font":
				this.font = node.attributes.get(key);
				break;
			case "color":
				// Parsing as a long and narrowing to int keeps ARGB values above
				// Integer.MAX_VALUE. For example, 4294967295 becomes -1, which is Color.WHITE.
				this.color = (int) (long) Long.valueOf(node.attributes.get(key));
				break;
			case "colorHex":
				// Expects bare hex digits. For example, FF0000FF becomes 0xFF0000FF, which is
				// opaque blue; a leading # makes Long.valueOf throw.
				this.color = (int) (long) Long.valueOf(node.attributes.get(key), 16);
				break;
			case "hAlignment":
				// Upper-casing lets lowercase values match the alignment switches in onDraw.
				this.hAlignment = node.attributes.get(key).toUpperCase();
				break;
			case "vAlignment":
				this.vAlignment = node.attributes.get(key).toUpperCase();
				break;
			default:
				break;
			}
		}

		// Child text nodes append pieces, while a later textShadow child replaces an earlier one.
		for (Node n : node.childNodes) {
			switch (n.name) {
			case "text":
				this.textList.add(new Text().parse(n));
				break;
			case "textShadow":
				this.textShadow = new Shadow().parse(n);
				break;
			}
		}

		return this;
	}
}
