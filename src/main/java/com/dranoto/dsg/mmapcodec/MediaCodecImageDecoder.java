/*
 * Produces still-image frames as raw ARGB_8888 pixel bytes at the requested size. A frame is made
 * by decoding the image file, applying its orientation and an optional per-file face transform,
 * and scaling to the output size. When the engine has an image cache, rendered frames are cached
 * by file id and size and reused. The pixels are then copied into the caller's buffer or a new
 * one. getNextFrame turns any failure into a black frame; init only stores the params.
 */
package com.dranoto.dsg.mmapcodec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.dranoto.dsg.mams.image.cache.ImageCache;
import com.dranoto.dsg.mams.image.cache.ImageCacheUtil;
import com.dranoto.dsg.mmap.api.videoeditor.FaceDescriptor;
import com.dranoto.dsg.mmapcodec.booster.ImageBitmapHolder;
import com.dranoto.dsg.sdk.Engine;

import java.nio.ByteBuffer;

public class MediaCodecImageDecoder extends Codec implements CodecConstants
{
    private static final String TAG = "com.dranoto.dsg.mmapcodec.MediaCodecImageDecoder";
    private CodecInitParams codecInitParams;
    private static final boolean DRAW_GUIDE = false;

    public MediaCodecImageDecoder() {
    }

    /**
     * Only stores the params; the image is read on each getNextFrame call, not here.
     */
    public CodecInitParams init(CodecInitParams codecInitParams)
    {

        this.codecInitParams = codecInitParams;
        codecInitParams.mCodecStatus = EMvCodecStatus.MV_CS_OK;
        return codecInitParams;
    }
    /**
     * Returns a black frame instead of failing when the render throws, is not OK, or yields no
     * bytes. The black frame is ARGB_8888 at the requested size, mReqdWidth*mReqdHeight*4 bytes
     * (1,228,800 for 640x480), in a newly allocated direct buffer. mDecodeStatus is not changed
     * here.
     */
    public CodecFrameParams getNextFrame(CodecFrameParams frameParams)
    {
        try
        {
            CodecFrameParams cfp = privateGetNextFrame(frameParams);

            if(cfp.mDecodeStatus == EMvCodecStatus.MV_CS_OK && cfp.mOutBufferSize > 0) {
                return cfp;
            }

            //fall back to a black frame
            Bitmap outFrame = Bitmap.createBitmap(codecInitParams.mReqdWidth, codecInitParams.mReqdHeight, Bitmap.Config.ARGB_8888);
            outFrame.eraseColor(Color.BLACK);
            frameParams.mOutBufferData = ByteBuffer.allocateDirect(outFrame.getByteCount());
            outFrame.copyPixelsToBuffer(frameParams.mOutBufferData);
            frameParams.mOutBufferSize = outFrame.getByteCount();
            return frameParams;
        }
        catch (Throwable th)
        {
            Log.w(TAG, "getNextFrame: Failed in getNextFrame", th);

            Bitmap outFrame = Bitmap.createBitmap(codecInitParams.mReqdWidth, codecInitParams.mReqdHeight, Bitmap.Config.ARGB_8888);
            outFrame.eraseColor(Color.BLACK);
            frameParams.mOutBufferData = ByteBuffer.allocateDirect(outFrame.getByteCount());
            outFrame.copyPixelsToBuffer(frameParams.mOutBufferData);
            frameParams.mOutBufferSize = outFrame.getByteCount();
            return frameParams;
        }
    }

    /**
     * Renders the file to the requested size and copies it to the caller's buffer. Status starts
     * as fail and becomes OK only after the pixels are copied. With an engine image cache, a
     * cached bitmap for this key and size is reused; otherwise the file is decoded and drawn
     * afresh.
     */
    private CodecFrameParams privateGetNextFrame(CodecFrameParams outFrameParams)
    {
        final long startTime = System.currentTimeMillis();

        outFrameParams.mDecodeStatus = EMvCodecStatus.MV_CS_FAIL;
        final Bitmap outFrame;
        final Matrix faceMatrix = new Matrix();

        final ImageCache imageCache = Engine.getInstance().getImageCache();

        if(imageCache != null) {
            final FaceDescriptor fd = Engine.getInstance().getFaceDescriptorMap().get(codecInitParams.mFileName);
            Log.d(TAG, "privateGetNextFrame: " + codecInitParams.mFileName + " " + fd);
            // Face-adjusted renders get an FD suffix on the cache key, so they are cached apart
            // from the plain render of the same file.
            String cacheString = fd != null ? "FD" : "";
            String useId = ImageCache.createIdForFile(codecInitParams.mFileName) + cacheString;
            final Bitmap sync = imageCache.getSync(useId, codecInitParams.mReqdWidth, codecInitParams.mReqdHeight);

            Log.i(TAG, String.format("::getNextFrame: isPreview=%b %s %d %d",
                    Engine.getInstance().isPreview(), sync, codecInitParams.mReqdWidth, codecInitParams.mReqdHeight));

            if(sync == null) {
                outFrame = Bitmap.createBitmap(codecInitParams.mReqdWidth, codecInitParams.mReqdHeight, Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(outFrame);

                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes a subsampled RGB_565 copy (2 bytes per pixel) to cut memory before
                // drawing it into the ARGB_8888 frame.
                options.inSampleSize = ImageCache.getInSampleSize(codecInitParams.mFileName, codecInitParams.mReqdWidth, codecInitParams.mReqdHeight, 2f);
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                final Bitmap cropBitmap = BitmapFactory.decodeFile(codecInitParams.mFileName, options);

                final Matrix originalMatrix = ImageCacheUtil.correctOrientationWrtSize(codecInitParams.mFileName, cropBitmap.getWidth(), cropBitmap.getHeight());

                if(fd != null) {
                    // Face position is in percent: for a 1000-pixel-wide crop with facePositionX
                    // 30, the translation is 300 and the pivot x is 500 - 300 = 200.
                    final float px = ((cropBitmap.getWidth()/2 -  cropBitmap.getWidth() * fd.facePositionX/100f));
                    final float py = ((cropBitmap.getHeight()/2 - cropBitmap.getHeight() * fd.facePositionY/100f));

                    // Pre-operations act on source points first, in reverse order of these calls.
                    // Scale comes first (faceScale 150 means 1.5x), then rotation, both about
                    // px/py, then the translation, then the orientation fix.
                    originalMatrix.preTranslate(cropBitmap.getWidth() * fd.facePositionX / 100f, cropBitmap.getHeight() * fd.facePositionY / 100f);
                    originalMatrix.preRotate(fd.faceRotationDegZ, px, py);
                    originalMatrix.preScale(fd.faceScale / 100f, fd.faceScale / 100f, px, py);
                }

                // Stretches the crop to the output frame; for example, a 1000x750 crop drawn into
                // 500x375 scales by 0.5 on each axis.
                originalMatrix.postScale((float)outFrame.getWidth() / (float)cropBitmap.getWidth(), (float)outFrame.getHeight() / (float)cropBitmap.getHeight());

                canvas.drawBitmap(cropBitmap, originalMatrix, new Paint(Paint.ANTI_ALIAS_FLAG));

                // Stores the rendered frame, so later calls for this key and size skip decoding.
                imageCache.push(useId, codecInitParams.mReqdWidth, codecInitParams.mReqdHeight, outFrame);

            } else {
                outFrame = sync;
                // A cache hit is also registered in ImageBitmapHolder under the file name.
                ImageBitmapHolder.getInstance().put(codecInitParams.mFileName, outFrame);
            }

            //allocate directly when the caller provided no buffer
            if (outFrameParams.mBufferAllocation == 0) {
                Log.d("ImageDecoder","Warning!!! Direct allocation of buffer of size : " + outFrame.getByteCount());

                // Adds 32 bytes beyond the width*height*4 pixel bytes; a caller-supplied buffer is
                // instead written from its current position.
                outFrameParams.mOutBufferData = ByteBuffer.allocateDirect(outFrame.getByteCount() + 32);
            }
            outFrame.copyPixelsToBuffer(outFrameParams.mOutBufferData);

            outFrameParams.mOutBufferSize = outFrame.getByteCount();
            outFrameParams.mDecodeStatus = EMvCodecStatus.MV_CS_OK;
            Log.i(TAG, String.format("::getNextFrame: 00 TimeTaken = %d", System.currentTimeMillis() - startTime));
        }
        else{
            // Without an image cache, the same decode, orientation, face and scale steps run on
            // every call, and nothing is stored.
            outFrame = Bitmap.createBitmap(codecInitParams.mReqdWidth, codecInitParams.mReqdHeight, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(outFrame);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = ImageCache.getInSampleSize(codecInitParams.mFileName, codecInitParams.mReqdWidth, codecInitParams.mReqdHeight, 2f);
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            final Bitmap cropBitmap = BitmapFactory.decodeFile(codecInitParams.mFileName, options);

            final Matrix originalMatrix = ImageCacheUtil.correctOrientationWrtSize(codecInitParams.mFileName, cropBitmap.getWidth(), cropBitmap.getHeight());

            final String fileName = codecInitParams.mFileName;
            final FaceDescriptor fd = Engine.getInstance().getFaceDescriptorMap().get(fileName);

            Log.d(TAG, "privateGetNextFrame: " + fileName + " " + fd);

            if(fd != null) {
                final float px = ((cropBitmap.getWidth()/2 - cropBitmap.getWidth() * fd.facePositionX/100f));
                final float py = ((cropBitmap.getHeight()/2 - cropBitmap.getHeight() * fd.facePositionY/100f));

                originalMatrix.preTranslate(cropBitmap.getWidth() * fd.facePositionX / 100f, cropBitmap.getHeight() * fd.facePositionY / 100f);
                originalMatrix.preRotate(fd.faceRotationDegZ, px, py);
                originalMatrix.preScale(fd.faceScale / 100f, fd.faceScale / 100f, px, py);
            }

            originalMatrix.postScale((float) outFrame.getWidth() / (float) cropBitmap.getWidth(), (float) outFrame.getHeight() / (float) cropBitmap.getHeight());

            canvas.drawBitmap(cropBitmap, originalMatrix, new Paint(Paint.ANTI_ALIAS_FLAG));

            // The decoded source is recycled once drawn; only outFrame is copied out.
            cropBitmap.recycle();

            if (outFrameParams.mBufferAllocation == 0) {
                Log.d("ImageDecoder","Warning!!! Direct allocation of buffer of size : " + outFrame.getByteCount());

                outFrameParams.mOutBufferData = ByteBuffer.allocateDirect(outFrame.getByteCount() + 32);
            }
            outFrame.copyPixelsToBuffer(outFrameParams.mOutBufferData);

            outFrameParams.mOutBufferSize = outFrame.getByteCount();
            outFrameParams.mDecodeStatus = EMvCodecStatus.MV_CS_OK;
        }
        return outFrameParams;
    }

    /**
     * Holds no decoder resources, so there is nothing to release.
     */
    public void closeCodec(){
    }
}
