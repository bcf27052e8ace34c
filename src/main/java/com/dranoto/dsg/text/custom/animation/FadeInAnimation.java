/*
 * Draws a segment's bitmap fading in. The canvas is rotated by the target rect's Z rotation about
 * its center and clipped to it, and the paint alpha rises with the offset's factor.
 */
package com.dranoto.dsg.text.custom.animation;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.dranoto.dsg.text.custom.seqment.BitmapCollection;
import com.dranoto.dsg.text.custom.seqment.CustomTextConstant;
import com.dranoto.dsg.text.custom.seqment.Seqment;
import com.dranoto.dsg.text.custom.xml.Node;

/**
 * The simple fade in text animation
 */
public class FadeInAnimation extends Animation {
	@Override
	public void onDraw(Seqment seqment, BitmapCollection bitmapCollection, int offset, Canvas canvas, float canvasDensity, Paint paint) {
		super.onDraw(seqment, bitmapCollection, offset, canvas, canvasDensity, paint);

		canvas.save();
		Seqment.RectEx targetRect = seqment.getTarget(canvas);
		// Only the Z rotation is applied. The clip comes after it, so the bitmap is cut to the
		// rotated rect.
		canvas.rotate(targetRect.getRotation().getZ(), targetRect.getRect().centerX(), targetRect.getRect().centerY());
		canvas.clipRect(targetRect.getRect());

		// Factor 0 gives alpha 0 and factor 1 gives 255; null is passed as the pan rect.
		paint.setAlpha((int) (getFactor(offset) * 0xff));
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
