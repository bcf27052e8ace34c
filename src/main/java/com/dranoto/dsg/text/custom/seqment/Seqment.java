/*
 * Builds a tree of drawable segments from an XML description and draws that tree onto a Canvas one
 * frame at a time. Loading parses the stream into a Node tree, then parse() fills in each
 * segment's interval, target and pan rectangles, animations, blend mode and child segments. For
 * each frame, onDraw() gets the segment's bitmap from a BitmapCollection and recomputes its
 * rectangles. It then lets the first animation active at that frame draw the segment, or draws it
 * directly, and recurses into children whose interval contains the frame. RectFEx, Rotation and
 * Point2D hold placement data and interpolate linearly between two states for animations.
 */
package com.dranoto.dsg.text.custom.seqment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;

import com.dranoto.dsg.text.custom.animation.Animation;
import com.dranoto.dsg.text.custom.xml.Node;
import com.dranoto.dsg.text.custom.xml.XmlParse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Seqment implements CustomTextConstant {
    private static final String TAG = "Seqment";
    /**
     * The parent's onDraw checks this before recursing into the segment, so the root segment's own
     * interval is never checked here.
     */
    private Interval interval = new Interval();
    /**
     * Starts as the unit rectangle (0,0,1,1) and is replaced as a whole when a target child is
     * parsed.
     */
    private RectFEx target = RectFEx.createDefault();
    /**
     * Checked in list order while drawing, so when intervals overlap the earlier animation is the
     * one that draws.
     */
    private List<Animation> animations = new ArrayList<>();
    private List<Seqment> seqments = new ArrayList<>();
    /**
     * A value of -1 means no indexed source; canDraw() still accepts a segment that has only a
     * resourceId.
     */
    private int sourceId = -1;
    private String resourceId = null;
    /**
     * Passed to drawBitmap on the plain draw path; parse() never sets it, only setSourceZoom does.
     */
    private float sourceZoom = 1f;
    /**
     * Each segment has its own Paint, which is also handed to animations; the xfermode that
     * parse() sets from blendMode stays on it for every later draw.
     */
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stays null unless a panTarget child is parsed or setPanTarget is called; it is converted and
     * passed to drawBitmap alongside target.
     */
    private RectFEx panTarget;

    public Interval getInterval() {
        return interval;
    }

    public Seqment setInterval(Interval interval) {
        this.interval = interval;
        return this;
    }

    public RectFEx getTarget() {
        return target;
    }

    public Seqment setTarget(RectFEx target) {
        this.target = target;
        return this;
    }

    public Seqment setPanTarget(RectFEx panTarget) {
        this.panTarget = panTarget;
        return this;
    }

    public List<Animation> getAnimations() {
        return animations;
    }

    public Seqment setAnimations(List<Animation> animations) {
        this.animations = animations;
        return this;
    }

    public List<Seqment> getSeqments() {
        return seqments;
    }

    public Seqment setSeqments(List<Seqment> seqments) {
        this.seqments = seqments;
        return this;
    }

    public int getSourceId() {
        return sourceId;
    }

    public Seqment setSourceId(int sourceId) {
        this.sourceId = sourceId;
        return this;
    }

    public String getResourceId() {
        return resourceId;
    }

    public Seqment setResourceId(String resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    /**
     * Draws this segment and then its active children for one frame; alpha is passed unchanged to
     * the animation, to drawBitmap and to each child.
     */
    public void onDraw(BitmapCollection bitmapCollection, int frame, Canvas canvas, float alpha) {
        Bitmap bitmap = null;
        int size = bitmapCollection.getSourcesSize();
        // A segment whose sourceId is at or past the number of sources returns here, so none of
        // its children are drawn either; a sourceId of -1 always passes this check.
        if (sourceId >= size) {
            return;
        }
        if (canDraw()) {
            bitmap = bitmapCollection.getBitmap(this);
            // The rectangles are recomputed every frame because a FIT_SMALL result depends on the
            // current bitmap and canvas size.
            calculateRect(bitmap, canvas);
            boolean drawPlan = true;
            // Only the first animation whose interval contains the frame draws, and it replaces
            // the plain draw instead of adding to it.
            for (Animation animation : animations) {
                if (animation.getInterval().contains(frame)) {
                    drawPlan = false;
                    animation.onDraw(this, bitmapCollection, frame, canvas, alpha, paint);
                    break;
                }
            }
            if (drawPlan) {
                // The plain draw is opaque, whatever alpha an animation left on the paint.
                paint.setAlpha(0xff);
                CustomTextConstant.Utils.drawBitmap(canvas, bitmapCollection.getBitmap(this), CustomTextConstant.Utils.createRect(canvas, target), CustomTextConstant.Utils.createRect(canvas, panTarget), paint, alpha, sourceZoom, true, bitmapCollection.getSourceDescription(this));
            }
        }
        // Children are drawn after this segment, so they paint over it, and each child repeats the
        // same source-count, canDraw and animation checks.
        for (Seqment seqment : seqments) {
            if (seqment.getInterval().contains(frame)) {
                seqment.onDraw(bitmapCollection, frame, canvas, alpha);
            }
        }
    }

    /**
     * Passing null as the related rectangle means a RELATED_SEGMENT type keeps the rect it already
     * has, and a null bitmap leaves a FIT_SMALL rect unchanged.
     */
    private void calculateRect(Bitmap bitmap, Canvas canvas) {
        if (target != null) {
            target.calculate(bitmap, canvas, null);
        }
        if (panTarget != null) {
            panTarget.calculate(bitmap, canvas, null);
        }
    }

    public boolean canDraw() {
        return sourceId >= 0 || resourceId != null;
    }

    /**
     * Uses the same conversion that onDraw applies to target on the plain draw path.
     */
    public RectEx getTarget(Canvas canvas) {
        return CustomTextConstant.Utils.createRect(canvas, target);
    }

    /**
     * Parses a whole XML stream into a root segment and returns null if the parser or the stream
     * throws; runtime errors, such as a non-numeric sourceId, still propagate. Passing null as the
     * encoding leaves the parser to detect it from the stream.
     */
    public static Seqment loadSeqment(InputStream ins) {
        try {
            XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
            // With namespace processing off, attribute and element names are matched as written,
            // prefix included.
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlPullParser.setInput(ins, null);
            Node node = new XmlParse(xmlPullParser).parse();
            Seqment seqment = new Seqment().parse(node);
            ins.close();
            return seqment;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works like the stream overload but reads a raw resource by its id.
     */
    public static Seqment loadSeqment(Context context, int resId) {
        try {
            XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream ins = context.getResources().openRawResource(resId);
            xmlPullParser.setInput(ins, null);
            Node node = new XmlParse(xmlPullParser).parse();
            Seqment seqment = new Seqment().parse(node);
            ins.close();
            return seqment;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works like the stream overload but reads from a filesystem path; a missing file is an
     * IOException and so yields null.
     */
    public static Seqment loadSeqment(Context context, String file) {
        try {
            XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            File f = new File(file);
            FileInputStream ins = new FileInputStream(f);
            xmlPullParser.setInput(ins, null);
            Node node = new XmlParse(xmlPullParser).parse();
            Seqment seqment = new Seqment().parse(node);
            ins.close();
            return seqment;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills this segment from a node and returns it for chaining. Attributes are read first, then
     * child nodes in document order; attribute and child names it does not know are ignored.
     */
    public Seqment parse(Node node) {
        for (String name : node.attributes.keySet()) {
            switch (name) {
                case "sourceId":
                    // Integer.valueOf throws NumberFormatException on non-integer text, and that
                    // exception escapes parse() and the load methods.
                    setSourceId(Integer.valueOf(node.attributes.get(name)));
                    break;
                case "resourceId":
                    setResourceId(node.attributes.get(name));
                    break;
                case "blendMode":
                    // codes "1".."4" select a blend mode, anything else falls back to ADD
                    String blendMode = node.attributes.get(name);
                    PorterDuffXfermode mode;
                    switch (blendMode){
                        case "1":
                            mode = new PorterDuffXfermode(PorterDuff.Mode.DARKEN);
                            break;
                        case "2":
                            mode = new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN);
                            break;
                        case "3":
                            mode = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);
                            break;
                            case "4":
                            mode = new PorterDuffXfermode(PorterDuff.Mode.OVERLAY);
                            break;
                        default:
                            mode = new PorterDuffXfermode(PorterDuff.Mode.ADD);
                    }
                    paint.setXfermode(mode);
                    break;
            }
        }
        for (Node subNode : node.childNodes) {
            Log.d(TAG, "parse: "+subNode.name);
            switch (subNode.name) {
                // Each nested seqment is parsed recursively and appended, so document order is
                // also drawing order.
                case "seqment":
                    Seqment segment = new Seqment().parse(subNode);
                    getSeqments().add(segment);
                    break;
                // A repeated target or panTarget child replaces the earlier one, and each starts
                // from the unit rectangle before its attributes apply.
                case "target":
                    target = RectFEx.createDefault().parse(subNode);
                    break;
                case "panTarget":
                    panTarget = RectFEx.createDefault().parse(subNode);
                    break;
                case "interval":
                    // A repeated interval child likewise replaces the earlier one.
                    interval = new Interval().parse(subNode);
                    break;
                case "animation":
                    Animation animation = Animation.create(subNode);
                    getAnimations().add(animation);
                    break;
                // A TextSegment goes into the same child list, so onDraw's interval check and
                // recursion apply to it as to any nested seqment.
                case "textSegment":
                    getSeqments().add(new TextSegment().parse(subNode));
                    break;
            }
        }
        return this;
    }

    /**
     * A placement rectangle whose type controls how calculate() derives the drawn rect from the
     * parsed one; original keeps the parsed coordinates, and rect, when non-null, takes its place
     * in getRect().
     */
    public static class RectFEx {
        private RectF original;
        private RectF rect;
        private String type = "NORMAL";
        private Rotation rotation = new Rotation();

        private RectFEx() {
        }

        /**
         * The copy takes only original and rotation, so its type resets to NORMAL and its rect
         * starts null.
         */
        private RectFEx(RectFEx copy) {
            this.original = new RectF(copy.original);
            this.rotation = new Rotation(copy.rotation);
        }

        public RectF getRect() {
            // Falls back to original until calculate() has produced a FIT_SMALL or RELATED_SEGMENT
            // result, and again after a NORMAL calculate() clears rect.
            if (rect == null) {
                return original;
            }
            return rect;
        }

        public RectFEx setRect(RectF rect) {
            this.rect = rect;
            return this;
        }

        /**
         * FIT_SMALL shrinks one axis of original so the bitmap's aspect ratio fits inside the
         * target. For example, a 100x200 bitmap in a 400x400 pixel target on a 1000-wide canvas
         * gives w = 100*400/200/1000 = 0.2, centred horizontally. A null bitmap leaves the
         * previous rect as it was.
         */
        public void calculate(Bitmap bitmap, Canvas canvas, RectFEx relatedRect) {
            switch (type) {
                case "FIT_SMALL":
                    if (bitmap != null) {
                        RectEx targetEx = CustomTextConstant.Utils.createRect(canvas, original, rotation);
                        rect = new RectF();
                        // Compares aspect ratios: a bitmap relatively taller than the target keeps
                        // the full height and is narrowed, otherwise it keeps the full width and
                        // is shortened.
                        if (bitmap.getWidth() * 1f / bitmap.getHeight() <= targetEx.getRect().width() * 1f / targetEx.getRect().height()) {
                            float w = bitmap.getWidth() * 1f * targetEx.getRect().height() / bitmap.getHeight() / canvas.getWidth();
                            rect.top = original.top;
                            rect.bottom = original.bottom;
                            rect.left = original.centerX() - w / 2;
                            rect.right = original.centerX() + w / 2;
                        } else {
                            float h = bitmap.getHeight() * 1f * targetEx.getRect().width() / bitmap.getWidth() / canvas.getHeight();
                            rect.left = original.left;
                            rect.right = original.right;
                            rect.top = original.centerY() - h / 2;
                            rect.bottom = original.centerY() + h / 2;
                        }
                        Log.d(TAG, "calculate: " + type+" " + original + " " + targetEx+" "+bitmap.getWidth()+" "+bitmap.getHeight()+" "+canvas.getWidth()+" "+canvas.getHeight());
                    }
                    break;
                // Treats original as fractions of the related rectangle: with a related rect of
                // (0.2,0.2,0.6,0.6), whose width is 0.4, an original left of 0.5 becomes 0.2 +
                // 0.5*0.4 = 0.4.
                case "RELATED_SEGMENT":
                    if (relatedRect != null) {
                        RectF rect = relatedRect.getRect();
                        this.rect = new RectF(rect.left + original.left * rect.width(), rect.top + original.top * rect.height(), rect.left + original.right * rect.width(), rect.top + original.bottom * rect.height());
                    }
                    break;
                case "NORMAL":
                default:
                    // NORMAL and any unrecognised type clear rect, so getRect() returns original
                    // unchanged.
                    rect = null;
            }
        }

        public Rotation getRotation() {
            return rotation;
        }

        public RectFEx setRotation(Rotation rotation) {
            this.rotation = rotation;
            return this;
        }

        public String getType() {
            return type;
        }

        public RectFEx setType(String type) {
            this.type = type;
            return this;
        }

        /**
         * A unit rectangle of type NORMAL with zero rotation about the centre pivot (0.5, 0.5).
         */
        public static RectFEx createDefault() {
            RectFEx rectFEx = new RectFEx();
            rectFEx.original = new RectF(0, 0, 1, 1);
            rectFEx.rotation = new Rotation();
            return rectFEx;
        }

        /**
         * A null source yields a fresh default rather than null.
         */
        public static RectFEx createCopy(RectFEx rectFEx) {
            if (rectFEx != null) {
                return new RectFEx(rectFEx);
            }
            return createDefault();
        }

        /**
         * Blends the original edges and the rotation linearly: alpha 0 gives start, 1 gives end,
         * and a left edge going from 0 to 1 lands at 0.25 when alpha is 0.25. The result has type
         * NORMAL. A null end returns start itself rather than a copy, and a null start returns
         * null.
         */
        public static RectFEx createAnimated(RectFEx start, RectFEx end, float alpha) {
            if (start != null) {
                if (end != null) {
                    RectFEx v = new RectFEx();
                    v.original = new RectF(
                            start.original.left + (end.original.left - start.original.left) * alpha,
                            start.original.top + (end.original.top - start.original.top) * alpha,
                            start.original.right + (end.original.right - start.original.right) * alpha,
                            start.original.bottom + (end.original.bottom - start.original.bottom) * alpha
                    );
                    v.rotation = Rotation.createAnimated(start.getRotation(), end.getRotation(), alpha);
                    return v;
                } else
                    return start;
            }
            return null;
        }

        /**
         * Attributes that are absent keep their current values, so on a default instance any
         * unspecified edge stays at 0 or 1.
         */
        public RectFEx parse(Node node) {
            for (String name : node.attributes.keySet()) {
                switch (name) {
                    case "left":
                        original.left = node.getFloatAttribute(name);
                        break;
                    case "top":
                        original.top = node.getFloatAttribute(name);
                        break;
                    case "right":
                        original.right = node.getFloatAttribute(name);
                        break;
                    case "bottom":
                        original.bottom = node.getFloatAttribute(name);
                        break;
                    case "type":
                        type = node.getStringAttribute(name);
                        break;
                    case "rotation":
                        rotation.setZ(node.getFloatAttribute(name));
                        break;
                }
            }
            // This runs as a second pass, so rotationZ overrides the plain rotation attribute
            // whatever order the attributes come in.
            for (String name : node.attributes.keySet()) {
                switch (name) {
                    case "rotationX":
                        rotation.setX(node.getFloatAttribute(name));
                        break;
                    case "rotationY":
                        rotation.setY(node.getFloatAttribute(name));
                        break;
                    case "rotationZ":
                        rotation.setZ(node.getFloatAttribute(name));
                        break;
                    case "rotationPivotX":
                        rotation.getPivot().setX(node.getFloatAttribute(name));
                        break;
                    case "rotationPivotY":
                        rotation.getPivot().setY(node.getFloatAttribute(name));
                        break;
                }
            }
            // A rotation child is applied last and overrides any rotation attributes on the
            // rectangle node itself.
            for (Node subNode : node.childNodes) {
                switch (subNode.name) {
                    case "rotation":
                        rotation.parse(subNode);
                        break;
                }
            }
            return this;
        }

        /**
         * Expects at least two elements and uses only the first two.
         */
        public static RectFEx createAnimated(RectFEx[] pair, float alpha) {
            return createAnimated(pair[0], pair[1], alpha);
        }

        @Override
        public String toString() {
            return "RectFEx{" +
                    "type='" + type + '\'' +
                    ", original=" + original +
                    ", rect=" + rect +
                    ", rotation=" + rotation +
                    '}';
        }
    }

    /**
     * Rotation about x, y and z around a pivot that starts at the centre (0.5, 0.5); values are
     * stored as given.
     */
    public static class Rotation {
        private float x;
        private float y;
        private float z;
        private Point2D pivot = new Point2D(0.5f, 0.5f);

        public Rotation() {
        }

        /**
         * If the source has a null pivot, this copy keeps its own centre pivot instead of null.
         */
        public Rotation(Rotation copy) {
            this.x = copy.getX();
            this.y = copy.getY();
            this.z = copy.getZ();
            if (copy.getPivot() != null) {
                this.pivot = new Point2D(copy.getPivot());
            }
        }

        public float getX() {
            return x;
        }

        public Rotation setX(float x) {
            this.x = x;
            return this;
        }

        public float getY() {
            return y;
        }

        public Rotation setY(float y) {
            this.y = y;
            return this;
        }

        public float getZ() {
            return z;
        }

        public Rotation setZ(float z) {
            this.z = z;
            return this;
        }

        public Point2D getPivot() {
            return pivot;
        }

        public Rotation setPivot(Point2D pivot) {
            this.pivot = pivot;
            return this;
        }

        /**
         * Attributes set the angles and the pivot coordinates; a pivot child is parsed afterwards
         * and overrides pivotX and pivotY.
         */
        public Rotation parse(Node node) {
            for (String name : node.attributes.keySet()) {
                switch (name) {
                    case "x":
                        this.x = node.getFloatAttribute(name);
                        break;
                    case "y":
                        this.y = node.getFloatAttribute(name);
                        break;
                    case "z":
                        this.z = node.getFloatAttribute(name);
                        break;
                    case "pivotX":
                        this.pivot.setX(node.getFloatAttribute(name));
                        break;
                    case "pivotY":
                        this.pivot.setY(node.getFloatAttribute(name));
                        break;
                }
            }
            for (Node subNode : node.childNodes) {
                switch (subNode.name) {
                    case "pivot":
                        this.pivot.parse(subNode);
                        break;
                }
            }
            return this;
        }

        /**
         * Blends each component linearly, so z going from 0 to 90 gives 45 at alpha 0.5; both
         * rotations and both pivots must be non-null because each one is dereferenced.
         */
        public static Rotation createAnimated(Rotation start, Rotation end, float alpha) {
            Log.d(TAG, "createAnimated: "+start+end+" "+alpha);
            Rotation rotation = new Rotation();
            rotation.setX(start.getX() + (end.getX() - start.getX()) * alpha);
            rotation.setY(start.getY() + (end.getY() - start.getY()) * alpha);
            rotation.setZ(start.getZ() + (end.getZ() - start.getZ()) * alpha);
            rotation.setPivot(Point2D.createAnimated(start.getPivot(), end.getPivot(), alpha));
            return rotation;
        }

        @Override
        public String toString() {
            return "Rotation{" +
                    "x=" + x +
                    ", y=" + y +
                    ", z=" + z +
                    ", pivot=" + pivot +
                    '}';
        }
    }

    /**
     * A mutable 2D point; the no-argument constructor starts it at (0, 0).
     */
    public static class Point2D {
        public Point2D() {
        }

        public Point2D(float x, float y) {
            this.x = x;
            this.y = y;
        }

        private float x;
        private float y;

        public Point2D(Point2D copy) {
            x = copy.getX();
            y = copy.getY();
        }

        public float getX() {
            return x;
        }

        public Point2D setX(float x) {
            this.x = x;
            return this;
        }

        public float getY() {
            return y;
        }

        public Point2D setY(float y) {
            this.y = y;
            return this;
        }

        /**
         * Reads only the x and y attributes, and a missing one keeps its current value.
         */
        public Point2D parse(Node node) {
            for (String name : node.attributes.keySet()) {
                switch (name) {
                    case "x":
                        this.x = node.getFloatAttribute(name);
                        break;
                    case "y":
                        this.y = node.getFloatAttribute(name);
                        break;
                }
            }
            Log.d(TAG, "parse: "+this);
            return this;
        }

        /**
         * Interpolates each coordinate linearly, so x going from 0.5 to 1 gives 0.75 at alpha 0.5.
         */
        public static Point2D createAnimated(Point2D start, Point2D end, float alpha) {
            Point2D point2D = new Point2D();
            point2D.setX(start.getX() + (end.getX() - start.getX()) * alpha);
            point2D.setY(start.getY() + (end.getY() - start.getY()) * alpha);
            return point2D;
        }

        @Override
        public String toString() {
            return "Point2D{" +
                    "x=" + x +
                    ", y=" + y +
                    '}';
        }
    }

    /**
     * Pairs a rectangle with a rotation; onDraw and getTarget obtain one from
     * CustomTextConstant.Utils.createRect.
     */
    public static class RectEx {
        private RectF rect;
        private Rotation rotation = new Rotation();

        public RectEx(RectF rect, Rotation rotation) {
            this.rect = rect;
            this.rotation = rotation;
        }

        public RectF getRect() {
            return rect;
        }

        public RectEx setRect(RectF rect) {
            this.rect = rect;
            return this;
        }

        public Rotation getRotation() {
            return rotation;
        }

        public RectEx setRotation(Rotation rotation) {
            this.rotation = rotation;
            return this;
        }
    }

    public float getSourceZoom() {
        return sourceZoom;
    }

    public void setSourceZoom(float sourceZoom) {
        this.sourceZoom = sourceZoom;
    }

    /**
     * Collects resource ids depth first: this segment's id, if it has one, comes before its
     * children's, and duplicates are kept, so a root with id "a" and one child with id "b" gives
     * [a, b].
     */
    public List<String> getResourceIdList() {
        List<String> array = new ArrayList<>();
        if (resourceId != null) {
            array.add(resourceId);
        }
        for (Seqment seqment : seqments) {
            array.addAll(seqment.getResourceIdList());
        }
        return array;
    }

    public RectFEx getPanTarget() {
        return panTarget;
    }
}
