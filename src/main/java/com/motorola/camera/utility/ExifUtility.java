package com.motorola.camera.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.motorola.camera.Util;

import java.io.ByteArrayOutputStream;

/**
 * Exif Utilities.
 */
public class ExifUtility {

    private static final String TAG = "ExifUtility";

    /**
     * Retrieves an integer tag from the given metadata.
     *
     * @param metadata The metadata.
     * @return A tag's integer value, or the default value if the tag is absent.
     * @throws MetadataException if the tag value cannot be read.
     */
    public static int getExifIntValue(final Metadata metadata, final Class clazz, final int tag,
                                      final int defaultVal) throws MetadataException {
        Directory dir = metadata.getDirectory(clazz);
        // A missing directory or tag gives the default instead of an exception; a tag with a value
        // that is not an int still throws.
        if (dir != null && dir.containsTag(tag)) {
            return dir.getInt(tag);
        }
        return defaultVal;
    }

    /**
     * Retrieves the thumbnail from the given metadata and rotates it according to the orientation
     * tag from the exif.
     *
     * @param metadata The metadata.
     * @return A thumbnail.
     */
    public static byte[] getThumbnailFromExif(final Metadata metadata) {
        ExifThumbnailDirectory dir = metadata.getDirectory(ExifThumbnailDirectory.class);
        
        if (dir == null) {
            return null;
        }

        byte[] thumbnail = null;
        try {
            thumbnail = dir.getThumbnailData();

            // rotation in degrees from the thumbnail's orientation tag (274)
            final int exifThumOrientationTag = getOrientationFromExif(
                    getExifIntValue(metadata, ExifThumbnailDirectory.class, 274, 1));

            // if null then we can't rotate the thumbnail
            if (thumbnail == null) {
                return null;
            }
            // Only a rotated thumbnail is decoded and encoded again; otherwise the raw bytes are
            // returned as they are.
            if (exifThumOrientationTag != 0) {
                final Bitmap thumbnailBitmap =
                    BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);

                // null if the data cannot be decoded
                if (thumbnailBitmap == null) {
                    return null;
                }

                Matrix matrix = new Matrix();
                matrix.postRotate(exifThumOrientationTag);
                final Bitmap rotatedThumb = Bitmap.createBitmap(thumbnailBitmap, 0, 0,
                    thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight(), matrix, true);

                final ByteArrayOutputStream bStream = new ByteArrayOutputStream();
                // Re-encoding at quality 100 keeps as much as possible of the already lossy
                // thumbnail.
                rotatedThumb.compress(Bitmap.CompressFormat.JPEG, 100, bStream);
                thumbnail = bStream.toByteArray();
            }

        } catch (MetadataException e) {
            // On a read failure the raw thumbnail read so far, possibly null, is still returned.
            if (Util.DEBUG) {
                Log.d(TAG, "Failed to read exif thumb info");
            }
        }

        return thumbnail;
    }

    /**
     * Gets the orientation from the EXIF orientation tag.
     *
     * @param exifOrientation The orientation.
     * @return The degrees of orientation.
     */
    public static int getOrientationFromExif(final int exifOrientation) {
        int orientation = 0;
        // Mirrored orientations and unknown values fall to 0, so those images are not flipped or
        // rotated.
        switch (exifOrientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
            orientation = 90;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            orientation = 180;
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            orientation = 270;
            break;
        default:
            orientation = 0;
        }
        return orientation;
    }
}
