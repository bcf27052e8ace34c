/*
 * Draws one segment's bitmap while moving it from a start state to an end state: target rect,
 * optional clip rect, pan rect, fade, background and foreground colors. Each of these is a
 * two-element array, with index 0 as the start and index 1 as the end. parse fills the arrays from
 * an XML Node. onDraw reads them every frame: calculateRect first resolves the rects against the
 * current bitmap, canvas and segment, then each pair is blended with the factor for the frame
 * offset. Drawing happens inside a save/restore pair, in this order: rotation about a pivot, clip,
 * background fill, bitmap, foreground fill.
 */
package com.dranoto.dsg.text.custom.animation;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.dranoto.dsg.text.custom.seqment.BitmapCollection;
import com.dranoto.dsg.text.custom.seqment.CustomTextConstant;
import com.dranoto.dsg.text.custom.seqment.Interval;
import com.dranoto.dsg.text.custom.seqment.Seqment;
import com.dranoto.dsg.text.custom.seqment.Seqment.RectEx;
import com.dranoto.dsg.text.custom.seqment.Seqment.RectFEx;
import com.dranoto.dsg.text.custom.seqment.Seqment.Rotation;
import com.dranoto.dsg.text.custom.xml.Node;

/**
 * Animation that interpolates target, clip, pan, fade and colors between start and end values.
 */
public class DefaultAnimation extends Animation {
	private static final String TAG = "DefaultAnimation";

	/**
	 * Index 0 is the start value and index 1 the end value in this array and the ones below.
	 * target begins with default rects, while targetPan and clip stay null until parsing sets
	 * them.
	 */
	private Seqment.RectFEx[] target = new Seqment.RectFEx[] { Seqment.RectFEx.createDefault(), Seqment.RectFEx.createDefault() };
	private Seqment.RectFEx[] targetPan = new Seqment.RectFEx[] { null, null };
	private Seqment.RectFEx[] clip = new Seqment.RectFEx[] { null, null };
	private int[] background = { Color.TRANSPARENT, Color.TRANSPARENT };
	private int[] foreground = { Color.TRANSPARENT, Color.TRANSPARENT };

	/**
	 * Opacity fraction per end, scaled to a 0–255 alpha in getAnimatedFade; the default 1 keeps
	 * both ends fully opaque.
	 */
	private float[] fade = { 1f, 1f };

	/**
	 * Rects are recalculated on every call because calculateRect resolves them against the bitmap
	 * and canvas passed in at draw time.
	 */
	@Override
	public void onDraw(Seqment seqment, BitmapCollection bitmapCollection, int offset, Canvas canvas, float canvasDensity, Paint paint) {
		super.onDraw(seqment, bitmapCollection, offset, canvas, canvasDensity, paint);

		calculateRect(bitmapCollection.getBitmap(seqment), canvas, seqment);

		// Alpha is set on the passed-in paint before anything is drawn, so the bitmap draw below
		// uses it.
		paint.setAlpha(getAnimatedFade(offset));

		canvas.save();
		RectFEx newTarget = RectFEx.createAnimated(target, getFactor(offset));
		RectEx destination = CustomTextConstant.Utils.createRect(canvas, newTarget);

		RectFEx newClip = RectFEx.createAnimated(clip, getFactor(offset));
		// When no animated clip rect results, clipping and the rotation pivot fall back to the
		// animated target rect.
		RectEx clippedDestination = newClip != null ? CustomTextConstant.Utils.createRect(canvas, newClip) : destination;

		// handle rotation
		Rotation rotation = newClip != null ? newClip.getRotation() : newTarget.getRotation();
		// Camera builds a 3D rotation about the origin. Translating by the negative pivot before
		// it and back by the pivot after it makes the rotation turn about the pivot instead.
		// Example: a rect with left 100, width 200 and pivot x 0.5 gives centerX 100 + 200 * 0.5 =
		// 200.
		Camera c = new Camera();
		c.rotate(rotation.getX(), rotation.getY(), rotation.getZ());
		Matrix mm = new Matrix();
		c.getMatrix(mm);
		float centerX = clippedDestination.getRect().left + clippedDestination.getRect().width() * rotation.getPivot().getX();
		float centerY = clippedDestination.getRect().top + clippedDestination.getRect().height() * rotation.getPivot().getY();
		mm.preTranslate(-centerX, -centerY);
		mm.postTranslate(centerX, centerY);
		// concat applies the rotation on top of the existing canvas matrix.
		canvas.concat(mm);

		// The clip is applied after the rotation is concatenated, so the clip area is rotated
		// along with the drawing.
		canvas.clipRect(clippedDestination.getRect());
		// The background fills the clipped area under the bitmap and the foreground is painted
		// over it, each with its own interpolated color.
		canvas.drawColor(getAnimatedBackground(offset));
		CustomTextConstant.Utils.drawBitmap(canvas, bitmapCollection.getBitmap(seqment), destination, CustomTextConstant.Utils.createRect(canvas, RectFEx.createAnimated(targetPan, getFactor(offset))), paint, canvasDensity, getSourceZoom(offset), false, bitmapCollection.getSourceDescription(seqment));
		canvas.drawColor(getAnimatedForeground(offset));

		canvas.restore();
	}

	/**
	 * Blends the fade fraction linearly and scales it to an alpha. With fade 1 at the start, 0 at
	 * the end and factor 0.5, the result is (1 + (0 - 1) * 0.5) * 255 = 127.5, truncated to 127.
	 */
	private int getAnimatedFade(int index) {
		float factor = getFactor(index);
		return (int) ((fade[0] + (fade[1] - fade[0]) * factor) * 0xff);
	}

	/**
	 * Blends the two packed color ints as plain numbers. When both ends are equal, as after a
	 * single background attribute, the color stays constant for every factor.
	 */
	private int getAnimatedBackground(int index) {
		float factor = getFactor(index);
		return (int) (background[0] + (background[1] - background[0]) * factor);
	}

	private int getAnimatedForeground(int index) {
		float factor = getFactor(index);
		return (int) (foreground[0] + (foreground[1] - foreground[0]) * factor);
	}

	/**
	 * Resolves each non-null rect against the bitmap and canvas. Target rects receive the
	 * segment's target, pan rects its pan target, and clip rects null.
	 */
	private void calculateRect(Bitmap original, Canvas canvas, Seqment seqment) {
		if (target[0] != null) {
			target[0].calculate(original, canvas, seqment.getTarget());
		}

		if (target[1] != null) {
			target[1].calculate(original, canvas, seqment.getTarget());
		}

		if (targetPan[0] != null) {
			targetPan[0].calculate(original, canvas, seqment.getPanTarget());
		}

		if (targetPan[1] != null) {
			targetPan[1].calculate(original, canvas, seqment.getPanTarget());
		}

		if (clip[0] != null) {
			clip[0].calculate(original, canvas, null);
		}

		if (clip[1] != null) {
			clip[1].calculate(original, canvas, null);
		}
	}

	/**
	 * Reads in three passes so that later, more specific values override earlier ones. Attributes
	 * set both ends at once; top-level children then set start/end ranges or shared rects; finally
	 * start and end children set a single end through parseNode. For example, a fade attribute of
	 * 0.5 with an end child whose fade is 0 yields fade {0.5, 0}.
	 */
	@Override
	public Animation parse(Node node) {
		Log.d(TAG, "parse: ");

		for (String key: node.attributes.keySet()) {
			switch (key) {
				case "sourceZoom":
					sourceZoom[0] = sourceZoom[1] = Float.valueOf(node.attributes.get(key));
					break;
				case "fade":
					fade[0] = fade[1] = Float.valueOf(node.attributes.get(key));
					break;
				case "background":
					background[0] = background[1] = parseColor(node.attributes.get(key));
					break;
				case "foreground":
					foreground[0] = foreground[1] = parseColor(node.attributes.get(key));
					break;
			}
		}

		for (Node child: node.childNodes) {
			switch (child.name) {
				case "interval":
					interval = new Interval().parse(child);
					break;
				case "sourceZoom":
					// A missing start or end attribute keeps the value already held, such as one
					// set by the sourceZoom attribute.
					sourceZoom[0] = child.getFloatAttribute("start", sourceZoom[0]);
					sourceZoom[1] = child.getFloatAttribute("end", sourceZoom[1]);
					break;
				case "fade":
					fade[0] = child.getFloatAttribute("start", fade[0]);
					fade[1] = child.getFloatAttribute("end", fade[1]);
					break;
				case "target":
					// Both ends first share one rect, copied from the current start and parsed
					// from this child's attributes. Nested start and end children then copy that
					// shared rect and override only their own end.
					target[1] = target[0] = RectFEx.createCopy(target[0]).parse(child);
					for (Node childChild: child.childNodes) {
						switch (childChild.name) {
							case "start":
								target[0] = RectFEx.createCopy(target[0]).parse(childChild);
								break;
							case "end":
								target[1] = RectFEx.createCopy(target[1]).parse(childChild);
								break;
						}
					}
					break;
				case "clip":
					// clip and targetPan follow the same scheme as target; clip begins null, so
					// with no clip settings onDraw falls back to the target rect.
					clip[1] = clip[0] = RectFEx.createCopy(clip[0]).parse(child);
					for (Node childChild: child.childNodes) {
						switch (childChild.name) {
							case "start":
								clip[0] = RectFEx.createCopy(clip[0]).parse(childChild);
								break;
							case "end":
								clip[1] = RectFEx.createCopy(clip[1]).parse(childChild);
								break;
						}
					}
					break;
				case "targetPan":
					targetPan[1] = targetPan[0] = RectFEx.createCopy(targetPan[0]).parse(child);
					for (Node childChild: child.childNodes) {
						switch (childChild.name) {
							case "start":
								targetPan[0] = RectFEx.createCopy(targetPan[0]).parse(childChild);
								break;
							case "end":
								targetPan[1] = RectFEx.createCopy(targetPan[1]).parse(childChild);
								break;
						}
					}
					break;
			}
		}

		for (Node child: node.childNodes) {
			switch (child.name) {
				case "start":
					parseNode(child, 0);
					break;
				case "end":
					parseNode(child, 1);
					break;
			}
		}

		return this;
	}

	/**
	 * Applies a start or end child to index 0 or 1 only. Rect children copy the current rect for
	 * that index before parsing, so fields not given keep what the earlier passes set.
	 */
	private void parseNode(Node node, int index) {
		for (String key: node.attributes.keySet()) {
			switch (key) {
				case "sourceZoom":
					sourceZoom[index] = Float.valueOf(node.attributes.get(key));
					break;
				case "fade":
					fade[index] = Float.valueOf(node.attributes.get(key));
					break;
				case "background":
					background[index] = parseColor(node.attributes.get(key));
					break;
				case "foreground":
					foreground[index] = parseColor(node.attributes.get(key));
					break;
			}
		}

		for (Node child: node.childNodes) {
			switch (child.name) {
				case "target":
					target[index] = RectFEx.createCopy(target[index]).parse(child);
					break;
				case "clip":
					clip[index] = RectFEx.createCopy(clip[index]).parse(child);
					break;
				case "targetPan":
					targetPan[index] = RectFEx.createCopy(targetPan[index]).parse(child);
					break;
			}
		}
	}

	/**
	 * Accepts 0x- or #-prefixed hex, a named color in any letter case, or a decimal integer. Only
	 * the named and decimal forms sit inside the try. A bad decimal string is therefore logged and
	 * yields 0 (transparent), while a bad hex string throws to the caller.
	 */
	private static int parseColor(String string) {
		if (string.startsWith("0x")) {
			return hexToInt(string.substring(2));
		}

		if (string.startsWith("#")) {
			return hexToInt(string.substring(1));
		}

		try {
			switch (string.toUpperCase()) {
				case "BLACK":
					return Color.BLACK;
				case "DKGRAY":
					return Color.DKGRAY;
				case "GRAY":
					return Color.GRAY;
				case "LTGRAY":
					return Color.LTGRAY;
				case "WHITE":
					return Color.WHITE;
				case "RED":
					return Color.RED;
				case "GREEN":
					return Color.GREEN;
				case "BLUE":
					return Color.BLUE;
				case "YELLOW":
					return Color.YELLOW;
				case "CYAN":
					return Color.CYAN;
				case "TRANSPARENT":
					return Color.TRANSPARENT;
				default:
					return Integer.valueOf(string);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Parses as a long so an eight-digit ARGB value with a high alpha byte, such as FF000000,
	 * fits; intValue then keeps its low 32 bits as the color int.
	 */
	private static int hexToInt(String hex) {
		return ((Long) Long.parseLong(hex, 16)).intValue();
	}
}
