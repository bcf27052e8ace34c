/*
 * Draws a segment's bitmap into a rect that moves between a start and an end target. It adds an
 * optional start/end pan rect pair, a fixed clip rect and a dim color drawn on top. parse builds
 * the rects from a Node, or callers set them through the chainable setters. onDraw then resolves
 * every present rect against the bitmap and canvas via calculateRect before blending start and end
 * with the offset's factor. Unlike DefaultAnimation, the clip rect is not animated and no fade or
 * background color is applied.
 */
package com.dranoto.dsg.text.custom.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.dranoto.dsg.text.custom.seqment.BitmapCollection;
import com.dranoto.dsg.text.custom.seqment.CustomTextConstant;
import com.dranoto.dsg.text.custom.seqment.Seqment;
import com.dranoto.dsg.text.custom.seqment.Seqment.RectEx;
import com.dranoto.dsg.text.custom.seqment.Seqment.RectFEx;
import com.dranoto.dsg.text.custom.xml.Node;

public class TargetRectAnimation extends Animation implements CustomTextConstant{
    /**
     * The start and end targets begin as default rects; the clip and pan rects stay null unless
     * set.
     */
    private RectFEx startTarget = RectFEx.createDefault();
    private RectFEx endTarget = RectFEx.createDefault();
    /**
     * When null, the animated target rect serves as both the clip area and the rotation center.
     */
    private RectFEx clipRect;
    private RectFEx panTarget;
    private RectFEx panEndTarget;
    /**
     * ARGB color drawn over the clipped area after the bitmap; the default 0 is fully transparent,
     * so nothing is dimmed.
     */
    private int dim = 0;
    public RectFEx getStartTarget() {
        return startTarget;
    }

    /**
     * Setters return this for chaining. The rect is stored as given and recalculated on each draw.
     */
    public TargetRectAnimation setStartTarget(RectFEx startTarget) {
        this.startTarget = startTarget;
        return this;
    }

    public RectFEx getEndTarget() {
        return endTarget;
    }

    public TargetRectAnimation setEndTarget(RectFEx endTarget) {
        this.endTarget = endTarget;
        return this;
    }

    public TargetRectAnimation setClipRect(RectFEx clipRect) {
        this.clipRect = clipRect;
        return this;
    }

    public RectFEx getPanTarget() {
        return panTarget;
    }

    public TargetRectAnimation setPanTarget(RectFEx panTarget) {
        this.panTarget = panTarget;
        return this;
    }

    public RectFEx getPanEndTarget() {
        return panEndTarget;
    }

    public TargetRectAnimation setPanEndTarget(RectFEx panEndTarget) {
        this.panEndTarget = panEndTarget;
        return this;
    }

    @Override
    public void onDraw(Seqment seqment, BitmapCollection bitmapCollection, int offset, Canvas canvas, float canvasDensity, Paint paint) {
        super.onDraw(seqment, bitmapCollection, offset, canvas, canvasDensity, paint);

        // The paint is passed in and the fade animations change its alpha, so it is raised back to
        // fully opaque before drawing.
        if (paint.getAlpha() < 0xff) {
            paint.setAlpha(0xff);
        }

        calculateRect(bitmapCollection.getBitmap(seqment), canvas, seqment);

        canvas.save();

        // The target is blended from the start and end rects with the offset's factor.
        RectFEx tempTarget = RectFEx.createAnimated(startTarget, endTarget, getFactor(offset));
        RectEx rect = Utils.createRect(canvas, tempTarget);

        // When set, the clip rect stays fixed while the target moves, so the moving bitmap is cut
        // by a stationary window.
        RectEx tempClipRect = clipRect != null ? Utils.createRect(canvas, clipRect) : rect;

        // Only the Z angle is used: from the clip rect when present, otherwise from the animated
        // target. The rotation is about the center of the clip area.
        canvas.rotate(clipRect != null ? clipRect.getRotation().getZ() : tempTarget.getRotation().getZ(), tempClipRect.getRect().centerX(), tempClipRect.getRect().centerY());
        canvas.clipRect(tempClipRect.getRect());

        // Pan rects are blended the same way as the targets, and either pan rect may be null.
        Utils.drawBitmap(canvas, bitmapCollection.getBitmap(seqment), rect, Utils.createRect(canvas, RectFEx.createAnimated(panTarget, panEndTarget, getFactor(offset))), paint, canvasDensity, getSourceZoom(offset), false, bitmapCollection.getSourceDescription(seqment));
        // Dim is drawn after the bitmap and before restore, so it covers only the clipped, rotated
        // area.
        canvas.drawColor(dim);
        canvas.restore();
    }

    /**
     * Target rects are resolved against the segment's target, pan rects against its pan target,
     * and the clip rect with null. Null rects are skipped.
     */
    private void calculateRect(Bitmap bitmap, Canvas canvas, Seqment seqment) {
        if (startTarget != null) {
            startTarget.calculate(bitmap, canvas, seqment.getTarget());
        }

        if (endTarget != null) {
            endTarget.calculate(bitmap, canvas, seqment.getTarget());
        }

        if (panTarget != null) {
            panTarget.calculate(bitmap, canvas, seqment.getPanTarget());
        }

        if (panEndTarget != null) {
            panEndTarget.calculate(bitmap, canvas, seqment.getPanTarget());
        }

        if (clipRect != null) {
            clipRect.calculate(bitmap, canvas, null);
        }
    }

    /**
     * Base parsing runs first, then the dim attribute, then the child rects.
     */
    @Override
    public Animation parse(Node node) {
        super.parse(node);

        for (String key: node.attributes.keySet()) {
            switch (key) {
                case "dim":
                    // Dim is read as hex without a prefix. It is parsed as a long, so colors with an
                    // alpha byte of 80 or higher keep their full ARGB value.
                    dim = (int) Long.parseLong(node.attributes.get(key), 16);
                    break;
            }
        }

        // Each child rect is parsed from a fresh default rect, so it replaces any rect set earlier
        // rather than refining it.
        for (Node child : node.childNodes) {
            switch (child.name) {
                case "startTarget":
                    startTarget = RectFEx.createDefault().parse(child);
                    break;
                case "endTarget":
                    endTarget = RectFEx.createDefault().parse(child);
                    break;
                case "clipRect":
                    clipRect = RectFEx.createDefault().parse(child);
                    break;
                case "panTarget":
                    panTarget = RectFEx.createDefault().parse(child);
                    break;
                case "panEndTarget":
                    panEndTarget = RectFEx.createDefault().parse(child);
                    break;
            }
        }

        return this;
    }

    public RectFEx getClipRect() {
        return clipRect;
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }
}
