/*
 * Mixes a sync track plus optional music and voice clips into stereo audio and streams it to a
 * callback, either as raw frames or as encoded buffers with an AAC format. prepare resets the
 * shared inputs and posts a task that blocks until setTimeUs, setAudioSourcePath,
 * setAudioFileIntervals and setAudioFileIntervalsForAction have all supplied values, so those
 * setters must be called after prepare. The task turns the inputs into AudioSource arrays.
 * startAudioMixer then pulls frames from the native AudioMixer until the sync length is reached or
 * stop clears mixing. Completion is reported through onCompeleted, and in encoded mode an
 * end-of-stream buffer comes first.
 */
package com.welnolor.aos.encode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.dranoto.dsg.mmap.api.audiomixer.AudioMixer;
import com.dranoto.dsg.mmap.api.audiomixer.AudioMixerOutInfo;
import com.dranoto.dsg.mmap.api.audiomixer.AudioSource;
import com.dranoto.dsg.mmap.api.audiomixer.AudioSourceType;
import com.dranoto.dsg.mmap.api.audiomixer.GetNextAudioParam;
import com.dranoto.facemask.utils.Log;
import com.dranoto.dsg.mmap.api.os.util.ThreadFactory;
import com.dranoto.util.JNIUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class MvAudioMixer {

    private final static String TAG = "com.welnolor.aos.encode.MvAudioMixer";
    /**
     * Guarded by this instance's lock: prepare sets it, stop clears it, and the frame loop checks
     * it once per frame.
     */
    private boolean mixing = false;


    /**
     * Static, so every instance shares it and each prepare call overwrites it for all mixers; the
     * mix task reads it later, when it builds the format and the mixer output.
     */
    private static int SAMPLE_RATE = 22050;
    private String audioSourcePath;
    /**
     * Music clip intervals in microseconds; null means not yet supplied and keeps the task
     * waiting, while an empty list means no music.
     */
    private List<AudioFileInterval> audioFileIntervals;
    /**
     * Voice clip intervals, with the same null and empty rules as the music list.
     */
    private List<AudioFileInterval> audioFileIntervalsForAction;
    /**
     * Length of the sync track in microseconds; any negative value, including the -1 set by
     * prepare, means not yet supplied.
     */
    private long timeUs;

    /**
     * 4 × 1024 × 1024 bytes: the size of the direct buffer each mixed frame is written into, and
     * the byte limit offered to the mixer on each call.
     */
    private static final int CAPACITY = 4194304;

    public void prepare(int sampleRate, final OutputMode outputMode, final AudioMixerCallBack callBack) {
        // Inputs are reset under the lock so values left from an earlier run cannot start this
        // one; setters called before prepare are therefore lost.
        synchronized (this) {
            mixing = true;
            audioSourcePath = null;
            audioFileIntervals = null;
            timeUs = -1;
            audioFileIntervalsForAction = null;
            SAMPLE_RATE = sampleRate;
        }

        ThreadFactory.post("AUDIO_MIX" + hashCode(), new Runnable() {
            @Override
            public void run() {


                try {

                    // Stereo AAC at the shared rate and 128,000 bit/s, built before the waits so
                    // an encoded consumer learns the format before any buffer arrives.
                    final MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 2);
                    mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
                    // Codec-config bytes matching the format's rate and channels attached as csd-0
                    // so a consumer can configure an AAC decoder or muxer track from this format alone.
                    mediaFormat.setByteBuffer("csd-0", MvAudioEncoder.makeAACCodecSpecificData(
                            MediaCodecInfo.CodecProfileLevel.AACObjectLC, SAMPLE_RATE, 2).getByteBuffer("csd-0"));


                    // RAW mode reports no format, because its frames are delivered through
                    // onFrameAvaiable instead.
                    if (outputMode == OutputMode.ENCODED && callBack != null) {
                        callBack.onOutputFormatChanged(mediaFormat);
                    }


                    // Each wait loop polls with a 100 ms timeout as well as waking on the setters'
                    // notifyAll, and re-checks under the lock, so the four inputs may arrive in
                    // any order; a negative time or a null list keeps its loop waiting.
                    do {
                        synchronized (MvAudioMixer.this) {
                            if (timeUs < 0) {
                                MvAudioMixer.this.wait(100);
                            } else {
                                break;
                            }
                        }
                    } while (true);

                    do {
                        synchronized (MvAudioMixer.this) {
                            if (audioSourcePath == null) {
                                MvAudioMixer.this.wait(100);
                            } else {
                                break;
                            }
                        }
                    } while (true);

                    do {
                        synchronized (MvAudioMixer.this) {
                            if (audioFileIntervals == null) {
                                MvAudioMixer.this.wait(100);
                            } else {
                                break;
                            }
                        }
                    } while (true);

                    do {
                        synchronized (MvAudioMixer.this) {
                            if (audioFileIntervalsForAction == null) {
                                MvAudioMixer.this.wait(100);
                            } else {
                                break;
                            }
                        }
                    } while (true);


                    // Exactly one sync source, spanning the timeline from 0 to the sync length
                    // with no fades; timeUs 5,250,000 gives srcEndTime and timelineEndTime of 5250
                    // ms.
                    final AudioSource[] audioSourceList = new AudioSource[1];


                    AudioSource syncAudioSource = new AudioSource();
                    syncAudioSource.fileName = audioSourcePath;
                    syncAudioSource.srcStartTime = 0;
                    syncAudioSource.srcEndTime = timeUs / 1000;
                    syncAudioSource.timelineStartTime = 0;
                    syncAudioSource.timelineEndTime = syncAudioSource.srcEndTime;
                    syncAudioSource.fadeInDuration = 0;
                    syncAudioSource.fadeOutDuration = 0;
                    syncAudioSource.volumeLevel = 40;

                    audioSourceList[0] = syncAudioSource;


                    AudioSource[] musicList = null;
                    // An empty list leaves musicList null, so no music list is set on the mixer.
                    // Each clip plays from the start of its file for the interval's length, placed
                    // at the interval start: 2,000,000 to 5,500,000 µs gives srcEndTime 3500,
                    // timelineStartTime 2000 and timelineEndTime 5500, with 1000 ms fades at
                    // volume 20.
                    if (!audioFileIntervals.isEmpty()) {
                        musicList = new AudioSource[audioFileIntervals.size()];
                        for (int index = 0; index < audioFileIntervals.size(); index++) {
                            AudioFileInterval audioFileInterval = audioFileIntervals.get(index);
                            Log.d(TAG, "prepare = " + audioFileInterval);
                            AudioSource audioSource = new AudioSource();
                            musicList[index] = audioSource;
                            audioSource.fileName = audioFileInterval.getAudioFile();
                            audioSource.srcStartTime = 0;
                            audioSource.srcEndTime = (audioFileInterval.getEndTimeUs() - audioFileInterval.getStartTimeUs()) / 1000;
                            audioSource.timelineStartTime = audioFileInterval.getStartTimeUs() / 1000;
                            audioSource.timelineEndTime = audioSource.timelineStartTime + audioSource.srcEndTime;
                            audioSource.fadeInDuration = 1000;
                            audioSource.fadeOutDuration = 1000;
                            audioSource.volumeLevel = 20;
                        }
                    }

                    AudioSource[] voiceList = null;
                    // Built the same way as the music list, but at volume 40, the same level as
                    // the sync track.
                    if (!audioFileIntervalsForAction.isEmpty()) {
                        voiceList = new AudioSource[audioFileIntervalsForAction.size()];
                        for (int index = 0; index < audioFileIntervalsForAction.size(); index++) {
                            AudioFileInterval audioFileInterval = audioFileIntervalsForAction.get(index);
                            Log.d(TAG, "prepare = " + audioFileInterval);
                            AudioSource audioSource = new AudioSource();
                            voiceList[index] = audioSource;
                            audioSource.fileName = audioFileInterval.getAudioFile();
                            audioSource.srcStartTime = 0;
                            audioSource.srcEndTime = (audioFileInterval.getEndTimeUs() - audioFileInterval.getStartTimeUs()) / 1000;
                            audioSource.timelineStartTime = audioFileInterval.getStartTimeUs() / 1000;
                            audioSource.timelineEndTime = audioSource.timelineStartTime + audioSource.srcEndTime;
                            audioSource.fadeInDuration = 1000;
                            audioSource.fadeOutDuration = 1000;
                            audioSource.volumeLevel = 40;
                        }
                    }

                    // The sync length in milliseconds also serves as the stop time for the frame
                    // loop.
                    startAudioMixer(audioSourceList, musicList, voiceList, callBack, syncAudioSource.srcEndTime, outputMode, mediaFormat);

                } catch (Throwable throwable) {
                    // Any exception while waiting, setting up or mixing is printed and ends the
                    // task, and then neither the end-of-stream buffer nor onCompeleted is sent.
                    throwable.printStackTrace();
                }
            }
        });
        // Queued under the same name directly after the mix task.
        ThreadFactory.postQuit("AUDIO_MIX" + hashCode());
    }


    /**
     * Runs on the mix task and returns only when mixing ends; durationMs is compared with the time
     * the mixer reports for each frame.
     */
    private void startAudioMixer(AudioSource[] audioSourceList, AudioSource[] musicList, AudioSource[] voiceList, AudioMixerCallBack callBack, final long durationMs, OutputMode outputMode, MediaFormat mediaFormat) {

        Log.i(TAG, "+::startAudioMixer+");

        JNIUtil.setLogPriorityLevel(5);


        // One little-endian direct buffer is reused for every frame, and its position is rewound
        // to 0 before each fetch.
        ByteBuffer bb = ByteBuffer.allocateDirect(CAPACITY);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        final AudioMixer audioMixer = new AudioMixer();
        final AudioMixerOutInfo outInfo = new AudioMixerOutInfo();
        outInfo.channels = 2;
        outInfo.sampleRate = SAMPLE_RATE;
        outInfo.frameSizeBytes = outInfo.channels * 2 * 1024;// buffer size = 4096
        audioMixer.init(outInfo);

        // The first flag is true only in ENCODED mode, so the mixer hands back encoded data there
        // and raw data in RAW mode.
        audioMixer.setEncodeOutputFrame(outputMode == OutputMode.ENCODED, false);

        // The sync source is always set; the music and voice lists are set only when prepare built
        // them.
        audioMixer.setAudioSourceList(audioSourceList, AudioSourceType.EMvAudioSourceSync);
        if (musicList != null) {
            audioMixer.setAudioSourceList(musicList, AudioSourceType.EMvAudioSourceMusic);
        }
        if (voiceList != null) {
            audioMixer.setAudioSourceList(voiceList, AudioSourceType.EMvAudioSourceVoice);
        }

        final GetNextAudioParam audioParam = new GetNextAudioParam();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        // Each pass first checks mixing under the lock, so stop ends the loop before the next
        // frame is fetched, though a frame already being fetched is still delivered.
        do {
            synchronized (this) {
                if (!mixing) {
                    break;
                }
            }

            // The full capacity is offered on each call, and afterwards sizeBytes is used as the
            // frame's byte count and time as its timestamp.
            bb.position(0);
            audioParam.Buffer = bb;
            audioParam.sizeBytes = CAPACITY;
            audioMixer.getNextAudioFrame(audioParam);

            // The same buffer is handed out on every pass and overwritten on the next, so a
            // callback must consume or copy the bytes before it returns.
            if (callBack != null) {
                switch (outputMode) {
                    case RAW:
                        // In RAW mode the time is passed on as the mixer returned it. In ENCODED
                        // mode it is multiplied by 1,000 to get presentationTimeUs.
                        callBack.onFrameAvaiable(bb, audioParam.sizeBytes, audioParam.time);
                        break;
                    case ENCODED:
                        bufferInfo.flags = 0;
                        bufferInfo.offset = 0;
                        bufferInfo.size = audioParam.sizeBytes;
                        // A frame time of 5250 gives presentationTimeUs 5,250,000.
                        bufferInfo.presentationTimeUs = audioParam.time * 1000L;

                        callBack.onOutputBufferAvailable(mediaFormat, bb, bufferInfo);
                        break;
                }
            }
            // The check runs after delivery, so the first frame whose time reaches durationMs is
            // still passed on before the loop ends; with durationMs 5250, a frame at 5250 or later
            // is the last one.
            if (audioParam.time >= durationMs) {
                break;
            }
        } while (true);

        // Closed on both ways out of the loop: duration reached or stop called.
        audioMixer.close();

        Log.i(TAG, "-::startAudioMixer-");

        if (callBack != null) {
            if (outputMode == OutputMode.ENCODED) {
                // Reuses the per-frame BufferInfo, overwriting the last frame's values after that
                // frame's callback has returned.
                MediaCodec.BufferInfo eofInfo = bufferInfo;

                eofInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                eofInfo.offset = 0;
                eofInfo.size = 0;
                eofInfo.presentationTimeUs = 0L;

                // A null buffer with size 0 and the end-of-stream flag ends the stream for encoded
                // consumers; RAW mode gets no such marker, only onCompeleted.
                callBack.onOutputBufferAvailable(mediaFormat, null, eofInfo);
            }
            callBack.onCompeleted();
        }
    }


    /**
     * Only ends the frame loop; the waits in prepare's task do not read this flag, so they still
     * need all four inputs before the loop is reached.
     */
    public void stop() {
        synchronized (this) {
            mixing = false;
        }
    }

    /**
     * Each setter stores its value and wakes the waiting task under the lock, then returns this so
     * calls can be chained.
     */
    public MvAudioMixer setAudioSourcePath(String audioSourcePath) {
        synchronized (this) {
            this.audioSourcePath = audioSourcePath;
            notifyAll();
        }
        return this;
    }

    /**
     * The value is in microseconds and must be non-negative to release the task.
     */
    public MvAudioMixer setTimeUs(long timeUs) {
        synchronized (this) {
            this.timeUs = timeUs;
            notifyAll();
        }
        return this;
    }

    public MvAudioMixer setAudioFileIntervals(List<AudioFileInterval> audioFileIntervals) {
        synchronized (this) {
            this.audioFileIntervals = audioFileIntervals;
            notifyAll();
        }
        return this;
    }

    public MvAudioMixer setAudioFileIntervalsForAction(List<AudioFileInterval> audioFileIntervalsForAction) {
        synchronized (this) {
            this.audioFileIntervalsForAction = audioFileIntervalsForAction;
            notifyAll();
        }
        return this;
    }

    /**
     * RAW passes mixer output through onFrameAvaiable; ENCODED sends onOutputFormatChanged first,
     * then onOutputBufferAvailable for each frame and finally an end-of-stream buffer.
     */
    public enum OutputMode {RAW, ENCODED}
}
