/*
 * Serves registered videos to MediaExtractor: setDataSource loads a path's frame count, spacing
 * and gop into the instance, and advance, seekTo and the sample getters move one frame index
 * through them.
 */
package stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform media extractor (not part of the app), which Robolectric gives no
 * sample times, in the tests that register it: one video track per registered path, with evenly
 * spaced samples and a sync sample every gop samples.
 */
@DoNotInstrument
@Implements(MediaExtractor.class)
public class ShadowSampleTableExtractor {
    private static final Map<String, int[]> VIDEOS = new HashMap<>();

    private int mFrameCount;
    private int mFrameUs;
    private int mGop;
    private int mIndex;

    /**
     * A video of frameCount frames frameUs apart, starting at 0, every gop-th one a sync frame.
     */
    public static void addVideo(String path, int frameCount, int frameUs, int gop) {
        VIDEOS.put(path, new int[]{frameCount, frameUs, gop});
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        int[] video = VIDEOS.get(path);
        if (video == null) {
            throw new IOException("no such file: " + path);
        }
        mFrameCount = video[0];
        mFrameUs = video[1];
        mGop = video[2];
        mIndex = 0;
    }

    @Implementation
    protected int getTrackCount() {
        return 1;
    }

    /**
     * Unlike the platform extractor, this ignores the index: every track reports the same fixed
     * 320x240 AVC format.
     */
    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
    }

    @Implementation
    protected void selectTrack(int index) {
    }

    @Implementation
    protected long getSampleTime() {
        return mIndex < mFrameCount ? (long) mIndex * mFrameUs : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        return mIndex < mFrameCount && mIndex % mGop == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected boolean advance() {
        if (mIndex < mFrameCount) {
            mIndex++;
        }
        return mIndex < mFrameCount;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (mIndex >= mFrameCount) {
            return -1;
        }
        buffer.put(offset, (byte) mIndex);
        return 1;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int lastSync = (mFrameCount - 1) / mGop * mGop;
        int previous = (int) Math.min(Math.max(timeUs, 0) / mFrameUs / mGop * mGop, lastSync);
        int next = Math.min(previous * mFrameUs < timeUs ? previous + mGop : previous, mFrameCount);
        switch (mode) {
            case MediaExtractor.SEEK_TO_PREVIOUS_SYNC:
                mIndex = previous;
                break;
            case MediaExtractor.SEEK_TO_NEXT_SYNC:
                mIndex = next;
                break;
            default:
                mIndex = next < mFrameCount && next * (long) mFrameUs - timeUs
                        < timeUs - previous * (long) mFrameUs ? next : previous;
                break;
        }
    }

    @Implementation
    protected void release() {
    }
}
