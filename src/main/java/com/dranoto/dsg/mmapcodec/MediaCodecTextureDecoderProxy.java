/*
 * Keeps one shared texture decoder per process in static maps keyed by file name, along with that
 * file's init result and last decoded frame. init must run before getNextFrame. It reuses the
 * cached decoder, or closes all cached decoders and opens a fresh one, so the maps hold at most
 * one file. getNextFrame answers seeks near the last output from the frame cache and decodes
 * everything else.
 */
package com.dranoto.dsg.mmapcodec;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 这个版本主要是在本地解决缓存，同一进程内的问题。
 *
 */
public class MediaCodecTextureDecoderProxy extends Codec{
    private static final String TAG = "com.dranoto.dsg.mmapcodec.MediaCodecTextureDecoderProxy";
    private static Map<String,Codec> decoders = new HashMap<>();
    private static Map<String,CodecInitParams> initParams = new HashMap<>();
    private static Map<String,CodecFrameParams> lastFrameParams = new HashMap<>();
    private Codec decoder;
    private CodecInitParams codecInitParams;

    public static void closeAll(){
        Log.i(TAG, "::closeAll:");
        for (Codec codec:decoders.values()) {
            codec.closeCodec();
        }

        decoders.clear();
        initParams.clear();
        lastFrameParams.clear();
    }

    @Override
    public CodecInitParams init(CodecInitParams codecInitParams) {
        decoder = decoders.get(codecInitParams.mFileName);
        this.codecInitParams = initParams.get(codecInitParams.mFileName);

        Log.i(TAG, String.format("::init: %s,%s",decoder,this.codecInitParams));

        // On a miss, every cached decoder and cached frame is dropped before the new decoder is
        // created, including those for other files.
        if (decoder == null) {
            closeAll();

            decoder = new MediaCodecTextureDecoderAdvance();
            decoders.put(codecInitParams.mFileName,decoder);

            this.codecInitParams = decoder.init(codecInitParams);

            initParams.put(codecInitParams.mFileName,this.codecInitParams);

            return this.codecInitParams;
        }

        return this.codecInitParams;
    }

    public static void clearCache() {
        lastFrameParams.clear();
    }


    @Override
    public void closeCodec() {
        Log.i(TAG, "::closeCodec:");
    }

    @Override
    public CodecFrameParams getNextFrame(CodecFrameParams codecFrameParams) {
        CodecFrameParams lastFrame = lastFrameParams.get(codecInitParams.mFileName);
        // A seek reuses the cached frame when its output timestamp is within 1,000,000 of the
        // requested input. For example, last out 5,000,000 and request 5,600,000 hit the cache.
        // Plain reads (MV_CSM_NONE) always decode.
        if (codecFrameParams.mSeekMode!=CodecConstants.EMvCodecSeekMode.MV_CSM_NONE && lastFrame!=null && Math.abs(lastFrame.mOutTimeStamp - codecFrameParams.mInTimeStamp) < 1000000) {
            Log.i(TAG, String.format("::getNextFrame cached frame: seekMode=%s,in=%d,out=%d,texture=%d",codecFrameParams.mSeekMode,codecFrameParams.mInTimeStamp,lastFrame.mOutTimeStamp,lastFrame.mOutTextureId));
            return lastFrame;
        }

        long s = System.currentTimeMillis();
        lastFrame = decoder.getNextFrame(codecFrameParams);
        // Only frames with a positive texture id are cached. Any other result removes the entry,
        // so a later seek cannot return an older frame.
        if (lastFrame.mOutTextureId>0) {
            lastFrameParams.put(codecInitParams.mFileName,lastFrame);
        }else {
            lastFrameParams.remove(codecInitParams.mFileName);
        }

        Log.i(TAG, String.format("::getNextFrame: timeTaken=%d",System.currentTimeMillis() - s));
        Log.i(TAG, String.format("::getNextFrame: seekMode=%s,in=%d,out=%d,texture=%d,lastFrame=%d",codecFrameParams.mSeekMode,codecFrameParams.mInTimeStamp,lastFrame.mOutTimeStamp,lastFrame.mOutTextureId,lastFrame.mLastFrame));

        return lastFrame;
    }
}
