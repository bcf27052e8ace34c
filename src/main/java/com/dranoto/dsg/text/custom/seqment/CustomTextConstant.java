/*
 * Shares the effect time limit MAX_DURATION and two drawing helpers for segments. createRect turns
 * a rectangle given in fractions of the canvas into pixels. drawBitmap cuts a region out of a
 * bitmap that matches the target's aspect ratio, centers it on a chosen point, and shrinks it by
 * the zoom factor. It then draws that region into the target rectangle, or into the alternate one
 * when given, optionally rotating the canvas.
 */
package com.dranoto.dsg.text.custom.seqment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

/**
 * <p>
 * Description:
 * 自定义文字特效的静态变量
 * </p>
 *
 */
public interface CustomTextConstant {

    /**
     * 特效区间的最大时长
     */
    public static final int MAX_DURATION = 10000;

    /**
     * Static helpers shared by segment drawing code; they hold no state besides the log tag.
     */
    class Utils {

        private static final String TAG = CustomTextConstant.class.getSimpleName();

        /**
         * A null rectangle gives null, and otherwise its rotation is carried over unchanged.
         */
        public static Seqment.RectEx createRect(Canvas canvas, Seqment.RectFEx rectFEx) {
            if (rectFEx == null) {
                return null;
            }
            return createRect(canvas, rectFEx.getRect(), rectFEx.getRotation());
        }

        /**
         * Edges are fractions of the canvas size. On a 1080x1920 canvas, (0.1, 0.2, 0.9, 0.5)
         * becomes (108, 384, 972, 960).
         */
        public static Seqment.RectEx createRect(Canvas canvas, RectF rect, Seqment.Rotation rotation) {
            if (rect == null) {
                return null;
            }
            return new Seqment.RectEx(
                    new RectF(
                            canvas.getWidth() * rect.left,
                            canvas.getHeight() * rect.top,
                            canvas.getWidth() * rect.right,
                            canvas.getHeight() * rect.bottom
                    ), rotation
            );
        }

        /**
         * When altTargetRectEx is non-null it replaces targetRectEx completely; the two branches
         * below differ only in which rectangle they use. textDrawingAspRatio multiplies the
         * target's width-to-height ratio, and a sourceZoom above 1 shrinks the crop so the image
         * appears magnified.
         */
        public static void drawBitmap(Canvas canvas, Bitmap bitmap, final Seqment.RectEx targetRectEx, Seqment.RectEx altTargetRectEx, Paint paint,
                                      float textDrawingAspRatio, float sourceZoom, boolean needRotation,
                                      BitmapCollection.SourceDescription description) {
            if (bitmap == null) {
                return;
            }
            // The division is done on integers before widening, so a 101-pixel-wide bitmap gives a
            // center x of 50.0.
            float bitmapCenterX = bitmap.getWidth() / 2;
            float bitmapCenterY = bitmap.getHeight() / 2;
            if (description != null) {
                bitmapCenterX = bitmap.getWidth() * description.getCenterX();
                bitmapCenterY = bitmap.getHeight() * description.getCenterY();
            }
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            // 无Alt
            if (altTargetRectEx == null) {
                // 目标图片显示框
                float targetAspRatio = targetRectEx.getRect().width() * 1.0f / targetRectEx.getRect().height() * textDrawingAspRatio;
                // The description's width and height scale the crop size before it is fitted to
                // the target ratio. For a 1000x800 bitmap with 0.5 for both, the size is 500x400,
                // a ratio of 1.25. Against a target ratio of 1.0 the width is kept and the height
                // becomes 500, giving 500x500.
                if (description != null) {
                    float desSrcW = bitmap.getWidth() * description.getWidth();
                    float desSrcH = bitmap.getHeight() * description.getHeight();
                    if (desSrcW / desSrcH >= targetAspRatio) {
                        bitmapWidth = (int) desSrcW;
                        bitmapHeight = (int) (desSrcW / targetAspRatio);
                    } else {
                        bitmapHeight = (int) desSrcH;
                        bitmapWidth = (int) (desSrcH * targetAspRatio);
                    }
                }
                // The rectangle so far only carries a crop size; the branch below centers it on
                // the chosen point.
                final Rect src = new Rect(0, 0, bitmapWidth, bitmapHeight);
                Log.i(TAG, String.format("::drawBitmap: 000 source = %s , target = %s, targetAspectRatio = %f, sourceZoom = %f", src, targetRectEx, targetAspRatio, sourceZoom));

                // 计算原始裁剪框
                if (1.0f * src.width() / src.height() >= targetAspRatio) {
                    Log.i(TAG, String.format("::drawBitmap: 000 %s", ">="));

                    // A source wider than the target keeps its height and narrows its width to
                    // height times ratio. For 1000x800 with a target ratio of 1.0 and center (500,
                    // 400), this gives 100..900 across and 0..800 down. Nothing here clamps the
                    // crop to the bitmap's bounds.
                    float w = src.height() * targetAspRatio / 2;
                    src.left = (int) (bitmapCenterX - w);
                    src.right = (int) (bitmapCenterX + w);

                    float h = src.height() / 2;
                    src.top = (int) (bitmapCenterY - h);
                    src.bottom = (int) (bitmapCenterY + h);
                } else {
                    Log.i(TAG, String.format("::drawBitmap: 000 %s", "<"));

                    // A source taller than the target keeps its width and cuts its height to width
                    // divided by ratio, both around the same center.
                    float h = src.width() / targetAspRatio / 2;
                    src.top = (int) (bitmapCenterY - h);
                    src.bottom = (int) (bitmapCenterY + h);

                    float w = src.width() / 2;
                    src.left = (int) (bitmapCenterX - w);
                    src.right = (int) (bitmapCenterX + w);
                }

                // 缩放裁剪框
                Matrix scaleMatrix = new Matrix();
                // Scales the crop by 1/sourceZoom around the center. A zoom of 2 turns the 800x800
                // crop at (100, 0) into 400x400 at (300, 200), so the drawn image looks twice as
                // large.
                scaleMatrix.preScale(1.0f / sourceZoom, 1.0f / sourceZoom, bitmapCenterX, bitmapCenterY);
                RectF dst = new RectF(src);
                scaleMatrix.mapRect(dst);

                Log.i(TAG, String.format("::drawBitmap: 000 source = %s , zoomed = %s, targetAspectRatio = %f", src, dst, targetAspRatio));

                // Rotates by the target's Z angle around the target's own center. The save and
                // restore pair stops the rotation from carrying over to later draws on this
                // canvas.
                if (needRotation) {
                    canvas.save();
                    canvas.rotate(targetRectEx.getRotation().getZ(), targetRectEx.getRect().centerX(), targetRectEx.getRect().centerY());
                }
                // The zoomed crop is truncated to whole pixels before drawing.
                canvas.drawBitmap(bitmap, new Rect((int) dst.left, (int) dst.top, (int) dst.right, (int) dst.bottom), targetRectEx.getRect(), paint);
                if (needRotation) {
                    canvas.restore();
                }
            } else { // 有Alt
                // 目标图片显示框
                float targetAspRatio = altTargetRectEx.getRect().width() * 1.0f / altTargetRectEx.getRect().height() * textDrawingAspRatio;
                if (description != null) {
                    float desSrcW = bitmap.getWidth() * description.getWidth();
                    float desSrcH = bitmap.getHeight() * description.getHeight();
                    if (desSrcW / desSrcH >= targetAspRatio) {
                        bitmapWidth = (int) desSrcW;
                        bitmapHeight = (int) (desSrcW / targetAspRatio);
                    } else {
                        bitmapHeight = (int) desSrcH;
                        bitmapWidth = (int) (desSrcH * targetAspRatio);
                    }
                }
                final Rect src = new Rect(0, 0, bitmapWidth, bitmapHeight);

                // 计算原始裁剪框
                if (1.0f * src.width() / src.height() >= targetAspRatio) {
                    Log.i(TAG, String.format("::drawBitmap: %s", ">="));

                    float w = src.height() * targetAspRatio / 2;
                    src.left = (int) (bitmapCenterX - w);
                    src.right = (int) (bitmapCenterX + w);

                    float h = src.height() / 2;
                    src.top = (int) (bitmapCenterY - h);
                    src.bottom = (int) (bitmapCenterY + h);
                } else {
                    Log.i(TAG, String.format("::drawBitmap: %s", "<"));

                    float h = src.width() / targetAspRatio / 2;
                    src.top = (int) (bitmapCenterY - h);
                    src.bottom = (int) (bitmapCenterY + h);

                    float w = src.width() / 2;
                    src.left = (int) (bitmapCenterX - w);
                    src.right = (int) (bitmapCenterX + w);
                }

                // 缩放裁剪框
                Matrix scaleMatrix = new Matrix();
                scaleMatrix.preScale(1.0f / sourceZoom, 1.0f / sourceZoom, bitmapCenterX, bitmapCenterY);
                RectF dst = new RectF(src);
                scaleMatrix.mapRect(dst);

                if (needRotation) {
                    canvas.save();
                    canvas.rotate(altTargetRectEx.getRotation().getZ(), altTargetRectEx.getRect().centerX(), altTargetRectEx.getRect().centerY());
                }
                canvas.drawBitmap(bitmap, new Rect((int) dst.left, (int) dst.top, (int) dst.right, (int) dst.bottom), altTargetRectEx.getRect(), paint);
                if (needRotation) {
                    canvas.restore();
                }
            }
        }
    }
}
