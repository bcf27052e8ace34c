/*
 * Base timed animation parsed from an XML node. It holds an interval and a start/end source zoom,
 * maps a time to a progress factor, and interpolates the zoom linearly with that factor. The
 * static create picks a subclass from the node's type attribute and lets its parse fill it.
 * Subclasses extend parse and override onDraw, which does nothing here.
 */
package com.dranoto.dsg.text.custom.animation;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.dranoto.dsg.text.custom.seqment.BitmapCollection;
import com.dranoto.dsg.text.custom.seqment.Interval;
import com.dranoto.dsg.text.custom.seqment.Seqment;
import com.dranoto.dsg.text.custom.xml.Node;

public class Animation {
    protected Interval interval = new Interval();
    protected float[] sourceZoom = new float[]{1, 1};

    public Interval getInterval() {
        return interval;
    }

    public Animation setInterval(Interval interval) {
        this.interval = interval;
        return this;
    }

    /**
     * Progress through the interval, not clamped: with start 100 and duration 200, time 200 gives
     * 0.5, time 0 gives -0.5 and time 400 gives 1.5. The 1.0f makes the division floating point.
     */
    public float getFactor(int time) {
        return (time - interval.getStart()) * 1.0f / interval.getDuration();
    }

    /**
     * A missing type yields a DefaultAnimation; an unrecognised type returns null, so callers must
     * handle null.
     */
    public static Animation create(Node node) {
        String type = node.getStringAttribute("type");
        if (type != null) {
            switch (type) {
                case "TargetRectAnimation":
                    TargetRectAnimation instance = new TargetRectAnimation();
                    return instance.parse(node);
                case "FadeOutAnimation":
                    FadeOutAnimation fadeOutAnimation = new FadeOutAnimation();
                    return fadeOutAnimation.parse(node);
                case "FadeInAnimation":
                    FadeInAnimation fadeInAnimation = new FadeInAnimation();
                    return fadeInAnimation.parse(node);
                case "ColorRectAnimation":
                    ColorRectAnimation colorRectAnimation = new ColorRectAnimation();
                    return colorRectAnimation.parse(node);
                default:
                    break;
            }
            return null;
        } else {
            DefaultAnimation defaultAnimation = new DefaultAnimation();
            return defaultAnimation.parse(node);
        }
    }

    /**
     * Children other than interval and sourceZoom are ignored, and a missing child keeps its
     * default. Returns this so create can return the parsed instance directly.
     */
    public Animation parse(Node node) {
        for (Node child : node.childNodes) {
            switch (child.name) {
                case "interval":
                    interval = new Interval().parse(child);
                    break;
                case "sourceZoom":
                    sourceZoom[0] = child.getFloatAttribute("start");
                    sourceZoom[1] = child.getFloatAttribute("end");
                    break;
            }
        }
        return this;
    }

    /**
     * Linear interpolation: a zoom from 1 to 2 at factor 0.5 gives 1.5; outside the interval it
     * extrapolates because the factor is not clamped.
     */
    public float getSourceZoom(int time) {
        return sourceZoom[0] + (sourceZoom[1] - sourceZoom[0]) * getFactor(time);
    }

    /**
     * Draws nothing by default; subclasses override this.
     *
     * @param segment        the seqment for which this animation acts on
     * @param parentOpacity  [0,1]
     */
    public void onDraw(Seqment segment, BitmapCollection collection, int time, Canvas canvas, float parentOpacity, Paint backgroundOval) {

    }


}
