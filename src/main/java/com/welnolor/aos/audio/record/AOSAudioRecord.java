package com.welnolor.aos.audio.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.dranoto.dsg.mmap.api.os.util.ThreadFactory;
import com.dranoto.facemask.utils.Log;

/**
 * Reads 16-bit stereo PCM from the microphone on a thread of its own and hands it to the callback
 * until stop().
 */
public class AOSAudioRecord {
    private static final String TAG = AOSAudioRecord.class.getSimpleName();
    private static final String AUDIO_RECORD_THREAD = "AUDIO_RECORD";

    private volatile boolean recording = false;
    /**
     * Until this is set, frames are read and dropped, so the delivered audio starts with the
     * video.
     */
    private volatile boolean startAudioData = false;

    public void prepare(int sampleRate, final AudioRecordCallBack callBack, boolean startDelivering) {
        startAudioData = startDelivering;
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code for unsupported settings; the max turns
        // that into 4096 instead of a bad array size.
        final int bufferSize = Math.max(minBufferSize, 4096);
        final byte[] buffer = new byte[bufferSize];
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
        audioRecord.startRecording();
        recording = true;
        // The thread name includes this instance's hash, so two recorders get separate threads.
        ThreadFactory.postOnce(AUDIO_RECORD_THREAD + hashCode(), new Runnable() {
            @Override
            public void run() {
                while (recording) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        Log.e(TAG, "::read failed: " + read);
                        break;
                    }
                    // Reads continue while startAudioData is false, so the recorder is drained and
                    // the dropped audio never reaches the callback.
                    if (read > 0 && startAudioData) {
                        // The same buffer is reused for every read; the callback must use or copy
                        // the bytes before it returns.
                        callBack.onAudioFrame(buffer, 0, read);
                    }
                }
                // Stop and release run on the recording thread after the loop ends, so stop() only
                // clears the flag and returns without waiting.
                audioRecord.stop();
                audioRecord.release();
                // The end of stream goes out once the microphone is released, also after a failed
                // read, so the encoder downstream can close its track.
                callBack.onAudioFrame(null, 0, 0);
            }
        });
    }

    public void setStartAudioData(boolean startAudioData) {
        this.startAudioData = startAudioData;
    }

    public void stop() {
        recording = false;
    }
}
