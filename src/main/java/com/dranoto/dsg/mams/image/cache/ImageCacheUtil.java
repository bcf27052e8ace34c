/*
 * Builds android.graphics.Matrix transforms for drawing images. One scales a source into a
 * destination box by cropping or letterboxing, with an optional quarter-turn rotation, and centers
 * the result. The other two turn a file's EXIF orientation tag into a rotation and flip, the
 * second pivoting at the center of a given size. All methods are static, and an EXIF read failure
 * is caught and returns the identity matrix.
 */
package com.dranoto.dsg.mams.image.cache;

import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

public class ImageCacheUtil {

    public static Matrix createMatrixForResizeRotateCropOrLetterBox(boolean cropOrLetterBox, int degree, int destinatonWidth, int destinatonHeight, int sourceWidth, int sourceHeight) {
        // For example, a 640 by 640 source into a 320 by 240 box gives scaleX 0.5 and scaleY
        // 0.375.
        float scaleX = ((float) destinatonWidth) / sourceWidth;
        float scaleY = ((float) destinatonHeight) / sourceHeight;
        // After a quarter turn, the source's height lies along the destination's width, so the
        // ratios use swapped source sides.
        if (degree == 90 || degree == 270) {
            scaleX = ((float) destinatonWidth) / sourceHeight;
            scaleY = ((float) destinatonHeight) / sourceWidth;
        }
        float scale;
        // Cropping takes the larger scale so the box is fully covered and the overflow falls
        // outside; letterboxing takes the smaller so the whole source fits.
        if (cropOrLetterBox == true) {
            scale = Math.max(scaleX, scaleY);
        } else {
            scale = Math.min(scaleX, scaleY);
        }
        Matrix matrix = new Matrix();
        // Both calls are pre-concatenated, so points are scaled first, then rotated about the
        // origin, and the translation below is applied last.
        matrix.preRotate(degree);
        matrix.preScale(scale, scale);
        // Degrees other than 0, 90, 180 and 270 get no translation, and each half-size uses
        // integer division, which drops the half pixel of an odd size.
        switch (degree) {
            case 0:
                // In the example above, the crop scale is 0.5, so the offset is (160 - 160, 120 -
                // 160) = (0, -40), which trims 40 rows from the top and from the bottom.
                matrix.postTranslate(destinatonWidth / 2 - sourceWidth / 2 * scale, destinatonHeight / 2 - sourceHeight / 2 * scale);
                break;
            case 90:
                // A 90-degree turn moves the scaled image into negative x, so half its rotated
                // width is added back rather than subtracted.
                matrix.postTranslate(destinatonWidth / 2 + sourceHeight / 2 * scale, destinatonHeight / 2 - sourceWidth / 2 * scale);
                break;
            case 180:
                matrix.postTranslate(destinatonWidth / 2 + sourceWidth / 2 * scale, destinatonHeight / 2 + sourceHeight / 2 * scale);
                break;
            case 270:
                matrix.postTranslate(destinatonWidth / 2 - sourceHeight / 2 * scale, destinatonHeight / 2 + sourceWidth / 2 * scale);
                break;
        }
        return matrix;
    }

    /**
     * The rotations and flips are about the origin, so the result is not shifted back into
     * positive coordinates.
     */
    public static Matrix correctOrientation(String path) {
        Matrix matrix = new Matrix();

        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing orientation tag reads as normal and leaves the identity matrix.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    // Rotating by -90 is the same as 270 degrees.
                    matrix.setRotate(-90);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_UNDEFINED:
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return matrix;
    }

    /**
     * Same mapping as correctOrientation, but every transform pivots at the center of the width by
     * height box.
     */
    public static Matrix correctOrientationWrtSize(String path, int width, int height) {
        Matrix matrix = new Matrix();
        // For quarter turns, scaling by height over width makes the rotated image fit the box; for
        // example, 400 by 300 rotated becomes 300 by 400, and scaling by 0.75 gives 225 by 300.
        float ratio = ((float) height)/width;
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Log.d("ImageCacheUtil", "::correctOrientationWrtSize:orientation="+orientation);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90, width/2, height/2);
                    matrix.postScale(ratio, ratio, width/2, height/2);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180, width/2, height/2);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90, width/2, height/2);
                    matrix.postScale(ratio, ratio, width/2, height/2);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1, width/2, height/2);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setRotate(180, width/2, height/2);
                    matrix.postScale(-1, 1, width/2, height/2);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90, width/2, height/2);
                    // Transpose and transverse flip x after the quarter turn, so the x scale is
                    // negated while the fitting ratio is kept.
                    matrix.postScale(-ratio, ratio, width/2, height/2);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90, width/2, height/2);
                    matrix.postScale(-ratio, ratio, width/2, height/2);
                    break;
                case ExifInterface.ORIENTATION_UNDEFINED:
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return matrix;
    }
}
