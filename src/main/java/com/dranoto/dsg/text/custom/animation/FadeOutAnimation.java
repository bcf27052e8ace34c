/*
 * Draws a segment's bitmap fading out. The canvas is rotated by the target rect's Z rotation about
 * its center and clipped to it, and the paint alpha falls as the offset's factor grows.
 */
package com.dranoto.dsg.text.custom.animation;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.dranoto.dsg.text.custom.seqment.BitmapCollection;
import com.dranoto.dsg.text.custom.seqment.CustomTextConstant;
import com.dranoto.dsg.text.custom.seqment.Seqment;
import com.dranoto.dsg.text.custom.xml.Node;

/**
 * The simple fade out text animation
 */
public class FadeOutAnimation extends Animation {
	@Override
	public void onDraw(Seqment seqment, BitmapCollection bitmapCollection, int offset, Canvas canvas, float canvasDensity, Paint paint) {
		super.onDraw(seqment, bitmapCollection, offset, canvas, canvasDensity, paint);

		canvas.save();
		Seqment.RectEx targetRect = seqment.getTarget(canvas);
		canvas.rotate(targetRect.getRotation().getZ(), targetRect.getRect().centerX(), targetRect.getRect().centerY());
		canvas.clipRect(targetRect.getRect());

		// The inverse of the fade-in: factor 0 gives alpha 255 and factor 1 gives 0. For example,
		// factor 0.25 gives 0.75 * 255 = 191.25, truncated to 191.
		paint.setAlpha((int) ((1 - getFactor(offset)) * 0xff));
		CustomTextConstant.Utils.drawBitmap(canvas, bitmapCollection.getBitmap(seqment), targetRect, null, paint, canvasDensity, getSourceZoom(offset), false, bitmapCollection.getSourceDescription(seqment));
		canvas.restore();
	}

	/**
	 * Adds nothing beyond the base class parsing.
	 */
	@Override
	public Animation parse(Node node) {
		super.parse(node);

		return this;
	}
}
