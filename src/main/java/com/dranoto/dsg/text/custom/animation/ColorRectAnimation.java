/*
 * Animation that fills a rectangle with one solid colour, optionally rotated. The rectangle is
 * blended from startTarget to endTarget over the interval, unless a clipRect is set, which then
 * fixes both the area and the rotation. parse reads the colour from the node's attributes and the
 * three rectangles from its child nodes, after the base class has read the interval and zoom.
 */
package com.dranoto.dsg.text.custom.animation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.dranoto.dsg.text.custom.seqment.BitmapCollection;
import com.dranoto.dsg.text.custom.seqment.CustomTextConstant;
import com.dranoto.dsg.text.custom.seqment.Seqment;
import com.dranoto.dsg.text.custom.xml.Node;

public class ColorRectAnimation extends Animation {
    private static final String TAG = ColorRectAnimation.class.getSimpleName();
    private Seqment.RectFEx startTarget = Seqment.RectFEx.createDefault();
    private Seqment.RectFEx endTarget = Seqment.RectFEx.createDefault();
    private Seqment.RectFEx clipRect;
    /**
     * The default 0x0 is fully transparent.
     */
    private int color = 0x0;
    private String colorStr;

    public Seqment.RectFEx getStartTarget() {
        return startTarget;
    }

    public ColorRectAnimation setStartTarget(Seqment.RectFEx startTarget) {
        this.startTarget = startTarget;
        return this;
    }

    public Seqment.RectFEx getEndTarget() {
        return endTarget;
    }

    public ColorRectAnimation setEndTarget(Seqment.RectFEx endTarget) {
        this.endTarget = endTarget;
        return this;
    }

    public Seqment.RectFEx getClipRect() {
        return clipRect;
    }

    public ColorRectAnimation setClipRect(Seqment.RectFEx clipRect) {
        this.clipRect = clipRect;
        return this;
    }

    public int getColor() {
        return color;
    }

    public ColorRectAnimation setColor(int color) {
        this.color = color;
        return this;
    }

    public String getColorStr() {
        return colorStr;
    }

    public ColorRectAnimation setColorStr(String colorStr) {
        this.colorStr = colorStr;
        return this;
    }

    @Override
    public void onDraw(Seqment segment, BitmapCollection collection, int time, Canvas canvas, float parentOpacity, Paint backgroundOval) {
        super.onDraw(segment, collection, time, canvas, parentOpacity, backgroundOval);
        // save and restore bracket the rotation and clip so they do not carry over to later
        // drawing on the shared canvas.
        canvas.save();
        float animatingFactor = getFactor(time);
        // Blended from the start and end targets by the progress factor of the base class.
        Seqment.RectFEx target = Seqment.RectFEx.createAnimated(startTarget, endTarget, animatingFactor);
        Seqment.RectEx rectEx = CustomTextConstant.Utils.createRect(canvas, target);
        // When a clipRect exists, it replaces the animated target for both the area and the
        // rotation, so the rectangle no longer moves.
        if (clipRect != null) {
            rectEx = CustomTextConstant.Utils.createRect(canvas, clipRect);
        }
        // Rotates by the chosen rectangle's Z rotation around its own centre before clipping, so
        // the clip applies in the rotated frame.
        canvas.rotate((clipRect != null ? clipRect : target).getRotation().getZ(), rectEx.getRect().centerX(), rectEx.getRect().centerY());
        canvas.clipRect(rectEx.getRect());
        // drawColor fills the whole current clip, which here is the rotated rectangle.
        canvas.drawColor(color);
        canvas.restore();
    }


    @Override
    public Animation parse(Node node) {
        super.parse(node);
        // If both color and colorValue are present, whichever key the attribute map yields last
        // sets color.
        for (String name : node.attributes.keySet()) {
            switch (name) {
                case "color":
                    colorStr = node.attributes.get(name);
                    // Only the name black is mapped; any other name leaves color unchanged, while
                    // colorStr still records it.
                    if (colorStr.equals("black")) {
                        color = 0xff000000;
                    }
                    break;
                case "colorValue": {
                    String colorStr = node.attributes.get(name);
                    // The value is a signed decimal int in ARGB form, so opaque colours are
                    // negative: -16777216 is opaque black. Hex text or a non-number throws
                    // NumberFormatException.
                    color = Integer.parseInt(colorStr);
                    Log.i(TAG, "colorVal:" + color);
                    break;
                }
            }
        }
        for (Node child : node.childNodes) {
            switch (child.name) {
                case "startTarget":
                    // Each rectangle is parsed into a fresh default instance rather than into the
                    // current field.
                    startTarget = Seqment.RectFEx.createDefault().parse(child);
                    break;
                case "endTarget":
                    endTarget = Seqment.RectFEx.createDefault().parse(child);
                    break;
                case "clipRect":
                    clipRect = Seqment.RectFEx.createDefault().parse(child);
                    break;
            }
        }
        return this;
    }
}
