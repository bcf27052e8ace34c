/*
 * Collects raw 16-bit little-endian PCM into one large direct buffer and records which pitch-shift
 * profile was active over which byte ranges of the stream. When the buffer would overflow, or when
 * a null end-of-stream frame arrives, it runs the whole block through a fresh PitchShift in chunks
 * of 1024 frames. Call prepare first: it seeds the interval list and the callback that
 * addAudioFrame and pushBuffer read. Interval bookkeeping and the recording flag are guarded by
 * the instance lock, while buffering and processing run outside it, so cancelRecording can stop a
 * push between chunks.
 */
package com.welnolor.aos.encode;

import com.dranoto.aos.PitchShift;
import com.dranoto.aos.PitchShiftInterval;
import com.dranoto.aos.PitchShiftProfile;
import com.dranoto.facemask.utils.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class MvPitchShift {
    private static final String TAG = MvPitchShift.class.getSimpleName();
    /**
     * Static, so the two-argument constructor overwrites them for every instance; pushBuffer reads
     * them whenever it initialises a PitchShift.
     */
    private static int SAMPLE_RATE = 22050, CHANNEL_COUNT = 2;
    private static final int SMALL_SIZE = 1024, SHORT_SIZE = 2;
    /**
     * Bytes per interleaved frame, taken from the channel count when the instance is built.
     */
    private int TO_PS = CHANNEL_COUNT * SHORT_SIZE;

    /**
     * Receives each generated chunk; sized for SMALL_SIZE frames, the same length as buffer.
     */
    private ByteBuffer getByteBuffer;

    /**
     * Holds raw input until pushBuffer runs; total counts the bytes written since the last push.
     */
    private ByteBuffer byteBuffer = ByteBuffer.allocateDirect(1024 * 1024 * 10);
    private static final int CAPACITY = 1024 * 1024 * 10;
    private int total;
    private byte[] buffer;
    /**
     * Bytes seen by addAudioFrame over the whole stream, including the length passed with the null
     * end frame; interval positions are in these units.
     */
    private long totalAudioByte;
    /**
     * Stream offset of the next block pushBuffer will process, so a block's chunks can be mapped
     * back to interval positions.
     */
    private long pushedAudioByte;
    private List<PitchShiftInterval> pitchShiftIntervals;
    private PitchShiftProfile pitchShiftProfile;
    private PitchShiftProfile lastAppliedPitchShiftProfile;

    private PitchShiftCallBack callBack;

    private boolean recording;


    public MvPitchShift() {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        total = 0;
        getByteBuffer = ByteBuffer.allocateDirect(TO_PS * SMALL_SIZE);
        getByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer = new byte[TO_PS * SMALL_SIZE];

        pitchShiftIntervals = new ArrayList<>();
        recording = false;
    }

    public MvPitchShift(int sampleRate, int channelCount) {
        // Set before the buffers are allocated so their size follows the given channel count, e.g.
        // mono gives 2 * 1024 = 2048 bytes.
        TO_PS = channelCount * SHORT_SIZE;
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        total = 0;
        getByteBuffer = ByteBuffer.allocateDirect(TO_PS * SMALL_SIZE);
        getByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer = new byte[TO_PS * SMALL_SIZE];

        pitchShiftIntervals = new ArrayList<>();
        recording = false;

        SAMPLE_RATE = sampleRate;
        CHANNEL_COUNT = channelCount;
    }

    public void prepare(PitchShiftProfile pitchShiftProfile, PitchShiftCallBack callBack) {
        this.pitchShiftProfile = pitchShiftProfile;

        pitchShiftIntervals.clear();
        totalAudioByte = 0;
        pushedAudioByte = 0;
        // Opens the first interval without setting its start position; addAudioFrame needs at
        // least one interval to exist.
        pitchShiftIntervals.add((new PitchShiftInterval()).setPitchShiftProfile(pitchShiftProfile));

        this.callBack = callBack;
        this.recording = true;


    }


    public void addAudioFrame(byte[] frame, int doff, int avaiable) {
        synchronized (this) {
            PitchShiftInterval interval = pitchShiftIntervals.get(pitchShiftIntervals.size() - 1);

            // Identity comparison: a profile that differs from the open interval's closes that
            // interval at the current offset and opens a new one there, so the two intervals share
            // that boundary offset.
            if (pitchShiftProfile != interval.getPitchShiftProfile()) {
                interval.setEndPosition(totalAudioByte);
                pitchShiftIntervals.add((new PitchShiftInterval()).setPitchShiftProfile(pitchShiftProfile).setStartPosition(totalAudioByte));

            }

            // A null frame marks end of stream and closes the last interval before its length is
            // counted.
            if (frame == null) {
                pitchShiftIntervals.get(pitchShiftIntervals.size() - 1).setEndPosition(totalAudioByte);
            }
            totalAudioByte += avaiable;
        }
        if (frame != null) {
            if (total + avaiable < CAPACITY) {
                byteBuffer.put(frame, doff, avaiable);
                total += avaiable;
            } else {
                // The frame would reach CAPACITY, so the stored block is processed first and
                // writing restarts at the start of the buffer.
                pushBuffer();
                ((Buffer) byteBuffer).position(0);
                byteBuffer.put(frame, doff, avaiable);
                total += avaiable;
            }
        } else {
            // Flushes whatever is buffered, then forwards the null frame so the receiver sees end
            // of stream after the last processed chunk.
            pushBuffer();
            callBack.onFrameAvaiable(frame, doff, avaiable);
        }

    }

    private void pushBuffer() {

        Log.i(TAG, String.format("::pushBuffer total %d, length %d", total, buffer.length));
        callBack.onStartPitchShift();


        // This check runs after onStartPitchShift has already been called.
        synchronized (this) {
            if (!recording) return;
        }
        PitchShift pitchShift = new PitchShift();
        pitchShift.init(SAMPLE_RATE, CHANNEL_COUNT, CHANNEL_COUNT);
        // Each push builds a new PitchShift, so clearing this forces applyPitchShift to apply a
        // profile on the first chunk.
        lastAppliedPitchShiftProfile = null;
        ((Buffer) byteBuffer).position(0);
        // Frame count: bytes divided by the frame size, so 8192 stereo bytes load 2048 frames.
        pitchShift.loadAudio(byteBuffer, total / TO_PS);


        long totalLength = 0, available = total;
        // Stream offset of this block's first byte, captured before pushedAudioByte moves past it.
        long blockStart = pushedAudioByte;
        pushedAudioByte += total;
        while (total > 0) {

            synchronized (this) {
                if (!recording) return;
            }

            try {
                // Full chunks are buffer.length bytes, 4096 in stereo; a shorter tail goes through
                // the else branch.
                if (total >= buffer.length) {

                    applyPitchShift(pitchShift, blockStart + totalLength);
                    pitchShift.generate(getByteBuffer, SMALL_SIZE);


                    ((Buffer) getByteBuffer).position(0);
                    getByteBuffer.get(buffer);
                    callBack.onFrameAvaiable(buffer, 0, buffer.length);

                    total -= buffer.length;
                    totalLength += buffer.length;

                    // Progress is the share of this block emitted so far: with 8192 bytes
                    // available, the first 4096-byte chunk reports 50.
                    callBack.onPitchShiftProgressUpdate("pitchshift", (long) (100.0f * totalLength / available));
                } else {

                    applyPitchShift(pitchShift, blockStart + totalLength);
                    pitchShift.generate(getByteBuffer, total / TO_PS);


                    ((Buffer) getByteBuffer).position(0);
                    getByteBuffer.get(buffer, 0, total);
                    callBack.onFrameAvaiable(buffer, 0, total);

                    totalLength += total;
                    callBack.onPitchShiftProgressUpdate("pitchshift", 100L);
                    total = 0;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                Log.d(TAG, "prepare: Robin ", throwable);
                // Any failure ends this block: zeroing total stops the loop without emitting the
                // rest.
                total = 0;
            }
        }

    }


    private void applyPitchShift(PitchShift pitchShift, long currentPositionBytes) {

        PitchShiftProfile profile = PitchShiftProfile.ORIGINAL;

        for (PitchShiftInterval i : pitchShiftIntervals) {
            // Both ends are inclusive and neighbouring intervals share their boundary, so a chunk
            // starting exactly at a change point, say 4096, matches the earlier interval because
            // the loop stops at the first hit; offsets in no interval fall back to ORIGINAL.
            if (currentPositionBytes >= i.getStartPosition() && currentPositionBytes <= i.getEndPosition()) {
                profile = i.getPitchShiftProfile();
                break;
            }
        }

        // The profile is applied and the synthesis buffer cleared only when the profile changes,
        // so consecutive chunks under one profile keep their state.
        if (profile != lastAppliedPitchShiftProfile) {
            profile.apply(pitchShift);
            pitchShift.clearSynthBuf();
        }

        lastAppliedPitchShiftProfile = profile;
    }

    public void setPitchShiftProfile(PitchShiftProfile pitchShiftProfile) {
        this.pitchShiftProfile = pitchShiftProfile;
    }

    /**
     * pushBuffer checks this before starting and before each chunk, and returns, leaving the
     * unprocessed bytes unsent.
     */
    public void cancelRecording() {
        synchronized (this) {
            recording = false;
        }
    }

}
