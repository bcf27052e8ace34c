package com.motorola.camera.utility;

import android.support.annotation.NonNull;
import android.util.Size;

import com.motorola.camera.PreviewSize;

import java.util.Comparator;

/**
 * Size utility class.
 */
public class SizeUtility {
    /**
     * @param size The size to valid.
     * @return true if the size is valid; and false otherwise.
     */
    public static boolean isSizeValid(Size size) {
        // Negative sizes still pass; only zero or null fail.
        return (size != null) && (size.getHeight() != 0) && (size.getWidth() != 0);
    }

    /**
     * Get only wide screen preview sizes.
     * @param sizes a set of sizes
     * @return an array of non null sizes that are wide screen aspect ratio
     */
    public static Size[] pruneNonWsSizes(Size[] sizes) {
        if (sizes == null) {
            return null;
        }

        // Sized for the worst case where every size is widescreen; trimmed to the real count
        // afterwards.
        Size[] widescreenSizes = new Size[sizes.length];
        int wsSizes = 0;
        // A null element in the array throws a NullPointerException here.
        for (Size size : sizes) {
            if (PreviewSize.isAspectRatio(size.getWidth(), size.getHeight(),
                    PreviewSize.AspectRatio.HD_WIDESCREEN)) {
                widescreenSizes[wsSizes++] = size;
            }
        }

        // An input without widescreen sizes yields an empty array, not null.
        Size[] tmpWsSizes = new Size[wsSizes];
        System.arraycopy(widescreenSizes, 0, tmpWsSizes, 0, wsSizes);
        return tmpWsSizes;
    }

    /**
     * Get a size area in pixels.
     */
    public static int getArea(Size size) {
        // Null counts as area 0; large sizes may overflow int.
        return size != null ? (size.getWidth() * size.getHeight()) : 0;
    }

    /**
     * @return the ratio of the sizes dimensions so that (long / short) is always >=1
     */
    public static float getAspectRatio(@NonNull Size size) {
        int longerEdge = Math.max(size.getWidth(), size.getHeight());
        int shorterEdge = Math.min(size.getWidth(), size.getHeight());
        // Only the shorter edge is checked, so a 0x0 size also throws here.
        if (shorterEdge == 0) {
            throw new IllegalArgumentException("dimension is zero");
        }
        return ((float) longerEdge) / shorterEdge;
    }

    /**
     * Compares area size of sizes.
     * NOTE: When comparing values always check size is not null.
     */
    public static class SizeComparator implements Comparator<Size> {

        @Override
        public int compare(Size s1, Size s2) {
            // Subtraction may overflow for very large areas and flip the order; null sizes throw.
            return (s1.getHeight() * s1.getWidth()) - (s2.getHeight() * s2.getWidth());
        }
    }
}
