package com.motorola.camera;

import android.graphics.Point;
import android.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A mutable width and height, with the aspect-ratio rules the preview and picture sizes follow.
 * The ratio is always long side / short side, as in SizeUtility.getAspectRatio.
 */
public class PreviewSize {
    /**
     * Sizes whose ratios differ by no more than this count as the same ratio.
     */
    private static final float ASPECT_RATIO_TOLERANCE = 0.05f;

    /**
     * The reference size of each ratio. Their width and height are printed as the ratio part of a
     * picture size summary.
     */
    public static final PreviewSize HD_WIDESCREEN_PREVIEW_SIZE = new PreviewSize(16, 9);
    public static final PreviewSize STANDARD_PREVIEW_SIZE = new PreviewSize(4, 3);
    public static final PreviewSize SQUARE_PREVIEW_SIZE = new PreviewSize(1, 1);
    /**
     * 2:1 gives a ratio of 2.0, which is 0.22 away from 16:9, so those two never match each other.
     */
    public static final PreviewSize EQUIRECTANGULAR_PREVIEW_SIZE = new PreviewSize(2, 1);

    public enum AspectRatio {
        HD_WIDESCREEN(HD_WIDESCREEN_PREVIEW_SIZE),
        STANDARD(STANDARD_PREVIEW_SIZE),
        SQUARE(SQUARE_PREVIEW_SIZE),
        EQUIRECTANGULAR(EQUIRECTANGULAR_PREVIEW_SIZE);

        private final PreviewSize mReference;

        AspectRatio(PreviewSize reference) {
            mReference = reference;
        }
    }

    /**
     * The preview sizes the current camera supports, loaded by transformFrom.
     */
    private static List<PreviewSize> sSupportedSizes = Collections.emptyList();

    public int width;
    public int height;

    public PreviewSize() {
    }

    public PreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public PreviewSize(Size size) {
        this(size.getWidth(), size.getHeight());
    }

    public PreviewSize(Point point) {
        this(point.x, point.y);
    }

    public void set(PreviewSize other) {
        width = other.width;
        height = other.height;
    }

    /**
     * @return long side / short side, or 0 for an empty size.
     */
    public float getAspectRatio() {
        int shortSide = getMin();
        // For example, 1920x1080 and 1080x1920 both give 1.777..., so orientation never changes
        // the ratio.
        return shortSide == 0 ? 0f : ((float) Math.max(width, height)) / shortSide;
    }

    /**
     * @return the pixel count.
     */
    public float getSize() {
        // The cast makes the product a float, so large sizes do not overflow int. The float stays
        // exact up to 16,777,216 pixels.
        return (float) width * height;
    }

    /**
     * @return the short side.
     */
    public int getMin() {
        return Math.min(width, height);
    }

    public boolean isSameAspectRatio(PreviewSize other) {
        // For example, 1440x1080 (1.333) matches 4:3, while 2160x1080 (2.0) does not match 16:9
        // (1.778). Two empty sizes both give 0 and so match.
        return Math.abs(getAspectRatio() - other.getAspectRatio()) <= ASPECT_RATIO_TOLERANCE;
    }

    public static boolean isAspectRatio(int width, int height, AspectRatio aspectRatio) {
        return isAspectRatio(new PreviewSize(width, height), aspectRatio);
    }

    public static boolean isAspectRatio(PreviewSize size, AspectRatio aspectRatio) {
        return size.isSameAspectRatio(aspectRatio.mReference);
    }

    /**
     * Keeps the given sizes as the supported preview sizes that isValid checks.
     */
    public static synchronized List<PreviewSize> transformFrom(List<Size> sizes) {
        List<PreviewSize> previewSizes = new ArrayList<>(sizes.size());
        for (Size size : sizes) {
            previewSizes.add(new PreviewSize(size));
        }
        // The list is replaced, not merged; passing an empty list makes every size invalid.
        sSupportedSizes = previewSizes;
        return previewSizes;
    }

    /**
     * @return true if the size is one of the supported preview sizes.
     */
    public static synchronized boolean isValid(PreviewSize size) {
        // contains compares by equals, so 1080x1920 is not valid when only 1920x1080 is listed,
        // unlike in the ratio checks.
        return size != null && size.width > 0 && size.height > 0 && sSupportedSizes.contains(size);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PreviewSize)) {
            return false;
        }
        PreviewSize other = (PreviewSize) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // Width and height are public and mutable, so changing them on a size held in a hash set
        // or used as a map key loses it there.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
