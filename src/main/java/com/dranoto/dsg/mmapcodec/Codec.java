/*
 * Connects native callers to Java codec implementations through invoke. invoke takes an Object
 * array holding the target, an operation name and the arguments, then dispatches to create, init,
 * frame fetching, close or a transition check. createCodec picks the implementation from a
 * component name, and subclasses supply init, getNextFrame and closeCodec.
 */
package com.dranoto.dsg.mmapcodec;

import android.util.Log;

import com.dranoto.dsg.sdk.Engine;

public abstract class Codec implements CodecConstants
{
    private final static String TAG = "MMAPCODEC-Codec";

    public static Codec createCodec(Object[] aParams)
    {
        Codec codec = null;

        // Index 2 holds the component name. Both encoders come from getInstance, while the
        // decoders are created new on every call.
        if (aParams[2].equals("encoder"))
            return MediaCodecTextureEncoder.getInstance();

        if (aParams[2].equals("decoder")) {

            // Advanced mode takes precedence over the async-decoder flag; if neither is set, the
            // V2 decoder is used.
            if (Engine.getInstance().isAdvancedMode()) {
                codec = new MediaCodecTextureDecoderProxy();
            } else if (Engine.getInstance().isUseAysnDecoder()) {
                codec = new MediaCodecAysnTextureDecoder();
            } else {
                codec = new MediaCodecTextureDecoderV2();
            }
            return codec;
        }

        if (aParams[2].equals("thumb"))
            return new MediaCodecThumbDecoder();

        if (aParams[2].equals("image"))
            return new MediaCodecImageDecoder();

        if (aParams[2].equals("bufencoder"))
            return MediaCodecBufferEncoder.getInstance();

        if (aParams[2].equals("bufdecoder"))
            return new MediaCodecBufferDecoder();

        // An unknown name is only logged, and null is returned.
        Log.e(TAG, "Bad Codec Selection.. Required Component '" + aParams[2] + "' unavailable");
        return codec;
    }

    public static Object invoke(Object[] aParams)
    {
        Object ret = null;

        Log.i(TAG, "::invoke:" + aParams[1]);

        // Index 0 is the target codec and index 2 is its argument. closeCodec and unknown
        // operations return null.
        if (aParams[1].equals("create")) {
            ret = createCodec(aParams);
        } else if (aParams[1].equals("initCodec")) {
            ret = ((Codec)aParams[0]).init((CodecInitParams)aParams[2]);
        } else if (aParams[1].equals("closeCodec")) {
            ((Codec)aParams[0]).closeCodec();
        } else if (aParams[1].equals("getNextFrame")) {
            ret = ((Codec)aParams[0]).getNextFrame((CodecFrameParams)aParams[2]);
        } else if (aParams[1].equals("isTransitionPossible")){
            ret = isTransitionPossible(aParams);
        }
        return ret;
    }

    public abstract CodecInitParams init(CodecInitParams aParams);
    public abstract CodecFrameParams getNextFrame(CodecFrameParams aParams);
    public abstract void closeCodec();

    private static boolean isTransitionPossible(Object[] aParams){

        //params to int arrays
        int[] sizes = new int [2];
        // Indices 2 and 3 must be Integers giving the two sizes. Everything from index 4 onward
        // becomes the params array, so a 7-element array yields 3 params.
        sizes[0] = (Integer)aParams[2];
        sizes[1] = (Integer)aParams[3];

        int[] params = new int [aParams.length - 4];
        for(int i = 4; i < aParams.length; i++){
            params[i-4] = (Integer)aParams[i];
        }

        return MediaCodecTextureDecoder.isTransitionPosible(params, sizes);
    }

}
