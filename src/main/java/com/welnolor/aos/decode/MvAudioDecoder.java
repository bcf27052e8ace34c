package com.welnolor.aos.decode;

import android.media.MediaCodec;

import com.dranoto.dsg.mmap.api.audiodecoder.AudioDecoder;
import com.dranoto.dsg.mmap.api.audiodecoder.AudioDecoderDecodeFrameParams;
import com.dranoto.dsg.mmap.api.os.util.ThreadFactory;
import com.dranoto.facemask.utils.Log;

import java.nio.ByteBuffer;

/**
 * Decodes an audio file to 22050 Hz 16-bit stereo PCM through the SDK's AudioDecoder, on a thread
 * of its own, optionally starting over at the end, until the file ends or onCompleted().
 */
public class MvAudioDecoder {
    private static final String TAG = MvAudioDecoder.class.getSimpleName();
    private static final int SAMPLE_RATE = 22050;
    private static final int CHANNEL_COUNT = 2;
    private static final int CAPACITY = 64 * 1024;

    private volatile boolean decoding = false;

    public void prepare(final String path, final boolean looping, final MvAudioDecoderCallBack callBack) {
        decoding = true;
        ThreadFactory.postOnce("AUDIO_DECODER" + hashCode(), new Runnable() {
            @Override
            public void run() {
                AudioDecoder audioDecoder = new AudioDecoder();
                int result = audioDecoder.init(path, SAMPLE_RATE, CHANNEL_COUNT);
                Log.d(TAG, "::prepare init " + path + " = " + result);
                ByteBuffer outBuffer = ByteBuffer.allocateDirect(CAPACITY);
                AudioDecoderDecodeFrameParams params = new AudioDecoderDecodeFrameParams();
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                long decodedBytes = 0;
                // Bytes decoded since the file last started, so an empty file is not looped
                // forever.
                long bytesThisPass = 0;
                // A negative result from init skips the loop, but close and the end of stream
                // still follow.
                while (decoding && result >= 0) {
                    // One direct buffer serves every frame; the callback must consume it before
                    // returning, because the next getFrame overwrites it.
                    outBuffer.clear();
                    params.outBuffer = outBuffer;
                    params.sizeInBytes = 0;
                    int frameResult = audioDecoder.getFrame(params);
                    // An error or an empty frame ends the pass; with looping and no bytes this
                    // pass, it ends decoding.
                    if (frameResult < 0 || params.sizeInBytes <= 0) {
                        if (looping && bytesThisPass > 0) {
                            audioDecoder.seek(0);
                            bytesThisPass = 0;
                            continue;
                        }
                        break;
                    }
                    // Time in µs from bytes already delivered, at 22050 × 2 channels × 2 bytes =
                    // 88200 bytes a second; 88200 bytes gives 1000000 µs. The long keeps the
                    // product from overflowing.
                    bufferInfo.set(0, params.sizeInBytes, decodedBytes * 1000000L / (SAMPLE_RATE * CHANNEL_COUNT * 2), 0);
                    // Not reset when looping, so timestamps keep rising across passes instead of
                    // starting at zero again.
                    decodedBytes += params.sizeInBytes;
                    bytesThisPass += params.sizeInBytes;
                    callBack.onFrameAvaiable(outBuffer, bufferInfo);
                }
                audioDecoder.close();
                // The end-of-stream time is the time just past the last frame, and its size is 0.
                bufferInfo.set(0, 0, decodedBytes * 1000000L / (SAMPLE_RATE * CHANNEL_COUNT * 2),
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                callBack.onFrameAvaiable(outBuffer, bufferInfo);
            }
        });
    }

    /**
     * Stops decoding after the current frame; the end of stream is still delivered.
     */
    public void onCompleted() {
        decoding = false;
    }
}
