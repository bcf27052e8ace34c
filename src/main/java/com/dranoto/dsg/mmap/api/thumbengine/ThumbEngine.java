/*
 * Wraps a native codec session in three void calls: initCodec passes the init and frame
 * parameters, getNextFrame hands a CodecFrameParams to native code on each call, and closeCodec
 * ends the session.
 */
package com.dranoto.dsg.mmap.api.thumbengine;

import com.dranoto.dsg.mmapcodec.CodecFrameParams;
import com.dranoto.dsg.mmapcodec.CodecInitParams;

public class ThumbEngine {
    private static final String TAG = "com.dranoto.dsg.mmap.api.thumbengine.ThumbEngine";

    public native int nativeIsTPossible();

    /**
     * The int status from nativeInitCodec is not returned, and neither is the status of the other
     * native calls.
     */
    public void initCodec(CodecInitParams param,CodecFrameParams frame) {
        nativeInitCodec(param,frame);
    }

    public void closeCodec() {
        nativeCloseCodec();
    }

    public void getNextFrame(CodecFrameParams frameParam) {
        nativeGetNextFrame(frameParam);
    }

    private native int nativeInitCodec(CodecInitParams param,CodecFrameParams frame);
    private native int nativeCloseCodec();
    private native int nativeGetNextFrame(CodecFrameParams frameParam);
}
