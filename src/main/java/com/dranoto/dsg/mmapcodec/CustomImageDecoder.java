/*
 * Decodes an image file into a fixed-size ARGB buffer for the engine. It reads the EXIF rotation
 * and decodes with a sample size that still covers the target. It then rotates and stretches the
 * image onto a canvas of the requested size, optionally cuts it with a grayscale mask file, and
 * copies the pixels into the caller's ByteBuffer. The static Paint objects are shared by all
 * calls.
 */
package com.dranoto.dsg.mmapcodec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class CustomImageDecoder
{
    private final static String TAG = "com.dranoto.dsg.mmap.api.twoJPEG.CustomImageDecoder";

    public CustomImageDecoder()
    {
    }

    // Static Calls

    public static Object invoke(Object[] aParams)
    {
        Log.i(TAG, "::invokeCustomImager:" + (String)aParams[1]);
        // Index 1 is the file name, indices 2 and 3 the target width and height, and index 4 the
        // destination buffer. The format is always ARGB_8888, and the success flag is dropped, so
        // invoke always returns null.
        generateEngineBitmapBytesForImage((String)aParams[1], (Integer)aParams[2], (Integer)aParams[3], Bitmap.Config.ARGB_8888, (ByteBuffer) aParams[4]);
        return null;
    }

    ////////// Custom Image Decoder
    static private final Paint PAINT = new Paint();
    // Maps the average of the RGB channels to alpha.
    static private float[] alphaMatrix = {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            1f/3f, 1f/3f, 1f/3f, 0, 0
    };
    /**
     * Turns a grayscale image into an alpha channel: each output alpha is the mean of the source
     * R, G and B, and the color channels are zeroed.
     */
    static Paint grayToAlpha = new Paint();
    static {
        PAINT.setAntiAlias(true);
        PAINT.setFilterBitmap(true);
        PAINT.setTextAlign(Paint.Align.CENTER);
        PAINT.setTextSize(36);
        PAINT.setColor(0xFFFFFFFF);
        grayToAlpha.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(alphaMatrix)));
    }
    static public boolean generateEngineBitmapBytesForImage(String aFileName, int aWidth, int aHeight, Bitmap.Config aConfig, ByteBuffer aBuffer)
    {
        Log.d(TAG, "FileName : "+aFileName+" "+aWidth+" x "+aHeight+" : "+aConfig+" : "+aBuffer);
        int rotation = 0;
        File f = new File(aFileName);
        if(!f.exists()) {
            return false;
        }
        Bitmap fileBitmap = null;
        try {
            ExifInterface exif = new ExifInterface(aFileName);
            int oritentation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            if (oritentation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180;
            } else if (oritentation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90;
            } else if (oritentation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270;
            }
        } catch (IOException e) {
            Log.i(TAG, "::generateEngineBitmapBytesForImage:" + Log.getStackTraceString(e));
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the dimensions, which the sample-size loop needs.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(aFileName, options);
            options.inSampleSize = 1;

            switch (rotation) {
                case 90:
                case 270:
                    // The sample size grows by factors of 4 while the next step would still cover
                    // the target. For 90 and 270 degrees the width is compared with the target
                    // height, because the image will be turned. For example, a 4000x3000 image
                    // with a 640x360 target: at 4 it is 1000x750, which still covers the target;
                    // at 16 it is 250x187, which does not, so the size stays at 4.
                    while ((options.outWidth / (options.inSampleSize << 2) >= aHeight
                            && options.outHeight / (options.inSampleSize << 2) >= aWidth))
                        options.inSampleSize = options.inSampleSize << 2;
                    break;
                default:
                    while ((options.outWidth / (options.inSampleSize << 2) >= aWidth
                            && options.outHeight / (options.inSampleSize << 2) >= aHeight))
                        options.inSampleSize = options.inSampleSize << 2;
                    break;
            }
            options.inJustDecodeBounds = false;
            fileBitmap = BitmapFactory.decodeFile(aFileName, options);

            // The optional mask sits beside the image with .mask appended to its name. It is
            // decoded with the same sample size.
            File mFile = new File(f.getParentFile(), f.getName()+".mask");

            Bitmap maskBitmap = null;
            Bitmap org = mFile.exists() ? BitmapFactory.decodeFile(mFile.getAbsolutePath(), options) : null;
            if(org != null){
                maskBitmap = Bitmap.createBitmap(org.getWidth(), org.getHeight(),	Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(maskBitmap);
                canvas.setDensity(Bitmap.DENSITY_NONE);
                // grayToAlpha turns the mask's brightness into alpha, so bright areas will keep
                // the image and dark areas clear it.
                canvas.drawBitmap(org, 0, 0, grayToAlpha);
                org.recycle();
            }
            if (fileBitmap != null) {
                Bitmap resizedImage = Bitmap.createBitmap(aWidth, aHeight, aConfig);
                Canvas targetCanvas = new Canvas(resizedImage);
                Matrix matrix = new Matrix();
                // The rotation is about the origin, so each case translates the image back into
                // positive coordinates. Each axis is then scaled on its own to fill the target, so
                // the aspect ratio is not kept. For 90 degrees width and height swap, so x scales
                // by aWidth over the bitmap height.
                matrix.preRotate(rotation);
                switch (rotation) {
                    case 90:
                        matrix.postTranslate(fileBitmap.getHeight(), 0);
                        matrix.postScale(aWidth * 1.0f / fileBitmap.getHeight(), aHeight * 1.0f / fileBitmap.getWidth());
                        break;
                    case 180:
                        matrix.postTranslate(fileBitmap.getWidth(), fileBitmap.getHeight());
                        matrix.postScale(aWidth * 1.0f / fileBitmap.getWidth(), aHeight * 1.0f / fileBitmap.getHeight());
                        break;
                    case 270:
                        matrix.postTranslate(0, fileBitmap.getWidth());
                        matrix.postScale(aWidth * 1.0f / fileBitmap.getHeight(), aHeight * 1.0f / fileBitmap.getWidth());
                        break;
                    default:
                        matrix.postScale(aWidth * 1.0f / fileBitmap.getWidth(), aHeight * 1.0f / fileBitmap.getHeight());
                        break;
                }
                targetCanvas.drawBitmap(fileBitmap, matrix, PAINT);
                fileBitmap.recycle();


                if(maskBitmap != null){
                    // DST_IN keeps the image only where the mask is opaque. The mask is drawn with
                    // the same matrix, so it lines up when it has the image's size.
                    PAINT.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    targetCanvas.drawBitmap(maskBitmap, matrix, PAINT);
                    // PAINT is static, so the mode is cleared; otherwise later draws would still
                    // use DST_IN.
                    PAINT.setXfermode(null);
                    maskBitmap.recycle();
                }
                if (aBuffer == null) {
                    Log.e(TAG, "Sent in Buffer is NULL, Unable to copy required data");
                    return false;
                }
                // The buffer needs room for aWidth*aHeight pixels, which is 4 bytes each for
                // ARGB_8888.
                resizedImage.copyPixelsToBuffer(aBuffer);
                resizedImage.recycle();
                return true;
            }
        } catch (OutOfMemoryError e) {
            Log.i(TAG, "### ::generateEngineBitmapBytesForImage: OUT OF MEMORY ERROR  ###");
            e.printStackTrace();
            return false;
        }
        return false;
    }
}
