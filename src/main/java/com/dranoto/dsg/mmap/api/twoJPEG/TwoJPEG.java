/*
 * Decodes the image at a path through native code into a caller-supplied ByteBuffer at the
 * requested size and Bitmap.Config, giving native code one CustomImageDecoder per instance.
 */
package com.dranoto.dsg.mmap.api.twoJPEG;

import android.graphics.Bitmap;

import com.dranoto.dsg.mmapcodec.CustomImageDecoder;

import java.nio.ByteBuffer;

public class TwoJPEG {
    private static final String TAG = "com.dranoto.dsg.mmap.api.twoJPEG.TwoJPEG";

    private native int nativeInit();
    private native int nativeGetFrame(CustomImageDecoder decoder, String path, int width , int height ,Bitmap.Config config, ByteBuffer buf);
    private native int nativeClose();

    public void init() {
        nativeInit();
    }

    public void close() {
        nativeClose();
    }

    /**
     * Created once with the instance and reused for every getBitmapBytes call.
     */
    private CustomImageDecoder decoder = new CustomImageDecoder();

    public void getBitmapBytes(String path,int width , int height ,Bitmap.Config config, ByteBuffer buf) {
        // Output arrives only through buf; the native int status is not passed back.
        nativeGetFrame(decoder,path,width,height,config,buf);
    }
}
