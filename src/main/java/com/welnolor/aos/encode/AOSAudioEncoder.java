/*
 * Builds an AAC-LC MediaFormat at 128 kbit/s from the caller's sample rate and channel count. It
 * releases any codec left from an earlier prepare() and starts a MediaCodec encoder in
 * asynchronous mode. The callback is registered before configure() and start(), which MediaCodec
 * requires for asynchronous mode. Output buffers and format changes go to the caller's
 * AudioEncoderCallBack, and codec errors are only logged.
 */
package com.welnolor.aos.encode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.dranoto.facemask.utils.Log;

import java.io.IOException;

/**
 * AAC-LC encoder on the device's MediaCodec, the platform counterpart of MvAudioEncoder. Output
 * buffers go to the callback and are released when it returns.
 */
public class AOSAudioEncoder {
    private static final String TAG = AOSAudioEncoder.class.getSimpleName();
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * Null until a prepare() creates an encoder, and null again after a prepare() that fails to
     * create one, because the old codec is released first.
     */
    private MediaCodec audioEncoder;

    public void prepare(int sampleRate, int channelCount, final AudioEncoderCallBack callBack) {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // The same 128 kbit/s as MvAudioEncoder.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        // Releasing first means a second prepare() does not leave the earlier codec holding its
        // resources.
        if (audioEncoder != null) {
            audioEncoder.release();
            audioEncoder = null;
        }
        try {
            audioEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException e) {
            Log.e(TAG, "::prepare no AAC encoder", e);
            // After this return nothing is configured or started, so the callback is never called.
            return;
        }
        audioEncoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                // AOSVideoRecorder only prepares this encoder and never hands it PCM.
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                callBack.onOutputBufferAvailable(codec, index, info);
                // The buffer goes back to the codec as soon as the callback returns, so the
                // callback must copy any bytes it wants to keep. Rendering is false because the
                // codec was configured without a surface.
                codec.releaseOutputBuffer(index, false);
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                Log.e(TAG, "::onError", e);
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                callBack.onOutputFormatChanged(codec, format);
            }
        });
        audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        audioEncoder.start();
    }
}
