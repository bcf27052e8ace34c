package com.motorola.camera.settings;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.Size;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.utility.SizeUtility;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.List;
import java.util.Locale;

/**
     * Helper class to retrieve the picture size for a specified aspect ratio.
     */
final class PictureSizeHelper
{
    private static final String LANG_CODE_CHINESE = "zh";
    private static final String IMAGE_RATIO_INT_PTN = "#";
    private static final String IMAGE_RATIO_DEC_PTN = "#.#";

    /**
     * Retrieve the picture size with the specified aspect ratio whose area
     * is nearest to the area to compare.
     * @param supportedSizes a list of supported picture sizes
     * @param aspectRatio the aspect ratio the returned size has to abide by
     * @param sizeToCompare the area to compare against
     * @param comparisonType GREATER_THAN_OR_EQUAL to only accept sizes at least
     *                       as large as the area, otherwise the closest one
     * @return the matching picture size or a 0x0 size if none matches
     */
    static Size getPictureSize(@NonNull final List<Size> supportedSizes,
                               final PreviewSize.AspectRatio aspectRatio,
                               int sizeToCompare,
                               SettingsManager.ComparisonType comparisonType)
    {
        Size bestSize = null;
        int bestDiff = Integer.MAX_VALUE;

        for (Size currentSize : supportedSizes)
        {
            int diff;

            // With GREATER_THAN_OR_EQUAL, smaller sizes get Integer.MAX_VALUE and can never beat
            // the initial bestDiff, because the comparison below is strict.
            if (SettingsManager.ComparisonType.GREATER_THAN_OR_EQUAL == comparisonType) {
                if (sizeToCompare <= SizeUtility.getArea(currentSize)) {
                    diff = SizeUtility.getArea(currentSize) - sizeToCompare;
                } else {
                    diff = Integer.MAX_VALUE;
                }
            } else { //default behavior
                // For CLOSEST, a size 100 pixels under the target ties with one 100 over; the
                // first in list order wins the tie.
                diff = Math.abs(sizeToCompare - SizeUtility.getArea(currentSize));
            }

            // Sizes of another aspect ratio are skipped whatever their area, so an empty match
            // gives the 0x0 result.
            if (PreviewSize.isAspectRatio(currentSize.getWidth(), currentSize.getHeight(), aspectRatio) &&
                    (diff < bestDiff))
            {
                bestSize = currentSize;
                bestDiff = diff;
            }
        } // end for

        // A 0x0 size rather than null is returned, so callers test it with
        // SizeUtility.isSizeValid.
        return (bestSize == null) ?
                new Size(0, 0) :
                bestSize;
    } // end getPictureSize

    /**
     * Gets the resolution text to display to the user.
     * @param size the size for which to return the resolution
     * @return resolution text to display to the user
     */
    static String getResolutionString(@NonNull final Size size,
                                      final boolean useIntegerValue)
    {
        final Resources res =
                ARselfieApp.getInstance().getResources();
        final PreviewSize previewSize = new PreviewSize(size);
        final float sizeInMegaPixels = previewSize.getSize();
        String resolution;
        // Standard-ratio sizes follow useIntegerValue as given, while every other ratio uses the
        // opposite precision.
        if(PreviewSize.isAspectRatio(previewSize,
                PreviewSize.AspectRatio.STANDARD))
        {
            if (useIntegerValue)
            {
                resolution = retrieveSensorResolutionInteger(sizeInMegaPixels);
            } else
            {
                resolution = retrieveSensorResolutionToTenths(sizeInMegaPixels);
            }
        } else
        {
            if (useIntegerValue)
            {
                resolution = retrieveSensorResolutionToTenths(sizeInMegaPixels);
            } else
            {
                resolution = retrieveSensorResolutionInteger(sizeInMegaPixels);
            }
        }

        // Chinese locale shows the resolution in units of ten thousand pixels
        if (LANG_CODE_CHINESE.equals(Locale.getDefault().getLanguage()))
        {
            try
            {
                // Float.valueOf expects a '.' decimal point, so a resolution formatted with
                // another separator throws and is left as it was.
                float value = Float.valueOf(resolution) * 100;
                DecimalFormat df = new DecimalFormat(IMAGE_RATIO_INT_PTN);
                resolution = df.format(value);
            } catch (NumberFormatException nfe)
            {
                // keep the unconverted resolution
            }
        }

        PreviewSize returnSize;
        //use a PreviewSize shared field to determine which ratio it is
        if (previewSize.isSameAspectRatio(PreviewSize.HD_WIDESCREEN_PREVIEW_SIZE))
        {
            returnSize = PreviewSize.HD_WIDESCREEN_PREVIEW_SIZE;
        } else if (previewSize.isSameAspectRatio(PreviewSize.STANDARD_PREVIEW_SIZE))
        {
            returnSize = PreviewSize.STANDARD_PREVIEW_SIZE;
        } else if (previewSize.isSameAspectRatio(PreviewSize.EQUIRECTANGULAR_PREVIEW_SIZE))
        {
            returnSize = PreviewSize.EQUIRECTANGULAR_PREVIEW_SIZE;
        } else {
            returnSize = PreviewSize.SQUARE_PREVIEW_SIZE;
        }

        // The width and height shown come from the shared reference PreviewSize for the ratio, not
        // from the size passed in.
        return String.format(res.getString(R.string.image_ratio_res_summary),
                             returnSize.width, returnSize.height, resolution, res.getString(R.string.mega_pixels));
    }


    /**
     * The formatting function floors the value to the tenths place and then
     * rounds it half down to an integer.
     * Ex. if rawResolution is 3500000, then the formated return will be 3.
     *
     * @param rawResolution resolution in pixels
     * @return formatted String in mega pixels represented as an integer
     */
    private static String retrieveSensorResolutionInteger(float rawResolution)
    {
        // This first pass floors to tenths, so 3,590,000 pixels becomes 3.5 and not 3.6.
        DecimalFormat df = new DecimalFormat(IMAGE_RATIO_DEC_PTN);
        df.setRoundingMode(RoundingMode.FLOOR);
        Number sensorRes = df.parse(df.format(rawResolution / 1E06F),
                new ParsePosition(0));
        // The second pass rounds the tenths value half down to an integer, so 3.5 gives 3 and 3.6
        // gives 4.
        df.applyLocalizedPattern(IMAGE_RATIO_INT_PTN);
        df.setRoundingMode(RoundingMode.HALF_DOWN);
        return df.format(sensorRes);
    }

    /**
     * The formatting function will round to nearest tenth place
     * Ex. if rawResolution is 3500000, then the formated return will be 3.5.
     *
     * @param rawResolution resolution in pixels
     * @return formatted String in mega pixels represented to tenths place
     */
    private static String retrieveSensorResolutionToTenths(float rawResolution)
    {
        // DecimalFormat rounds HALF_EVEN by default, so a value exactly halfway between two tenths
        // goes to the even digit.
        DecimalFormat df = new DecimalFormat(IMAGE_RATIO_DEC_PTN);
        return df.format(rawResolution / 1E06F);
    }

    /**
     * Get a supported size of the given ratio with about half the area of the
     * input size, or null if there is none that differs from the input size.
     * A size of at least half the area is preferred over the closest one.
     * @param supportedSizes a list of supported picture sizes
     * @param sizeA the input size
     * @param ratio the aspect ratio the returned size has to abide by
     * @return a size that is half of the input size or null
     */
    static Size getHalfPictureSize(List<Size> supportedSizes, Size sizeA, PreviewSize.AspectRatio ratio)
    {
        Size sizeB;
        if(!SizeUtility.isSizeValid(sizeA))
        {
            return null;
        }
        // Integer division means an odd area loses half a pixel; for example an area of 12,000,001
        // gives a target of 6,000,000.
        sizeB = getPictureSize(supportedSizes,
                ratio,
                SizeUtility.getArea(sizeA)/2, SettingsManager.ComparisonType.GREATER_THAN_OR_EQUAL);
        // Getting back the input size counts as no match, so a list with only that size of the
        // ratio returns null.
        if(!SizeUtility.isSizeValid(sizeB) || sizeA.equals(sizeB))
        {
            sizeB = getPictureSize(supportedSizes, ratio,
                    SizeUtility.getArea(sizeA) / 2, SettingsManager.ComparisonType.CLOSEST);
            if(!SizeUtility.isSizeValid(sizeB) || sizeA.equals(sizeB))
            {
                return null;
            }
        }
        return sizeB;
    }

}
