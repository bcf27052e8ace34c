/*
 * Wraps the platform media extractor so that every call is serialized on the wrapped extractor,
 * and replaces its seek with a lookup in a table of key frame times. The table comes from a
 * calculator held in a static map keyed by track and file identity, so wrappers opened on the same
 * file and track share one table. setDataSource must come first because its path feeds the key;
 * selectTrack then computes the key and creates the calculator, which starts loading the table on
 * its own thread. seekTo and getSampleTimeAfterSeekTo ask the calculator for a target key frame by
 * mode, and seekTo then moves the platform extractor there.
 */
package com.dranoto.dsg.mmap.api.videoframegenerator;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dranoto.dsg.mmap.api.mediareader.MediaReader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaExtractor {
    public static final int SAMPLE_FLAG_SYNC = 1;
    public static final int SAMPLE_FLAG_ENCRYPTED = 2;
    /**
     * These seek modes are read only by getToSeekUsAbs; the platform extractor is always sought
     * with its own closest-sync mode.
     */
    public static final int SEEK_TO_PREVIOUS_SYNC = 0;
    public static final int SEEK_TO_NEXT_SYNC = 1;
    public static final int SEEK_TO_CLOSEST_SYNC = 2;
    private static final String TAG = MediaExtractor.class.getSimpleName();
    /**
     * Also the lock for every wrapper method, so calls from different threads never interleave on
     * the platform extractor.
     */
    private android.media.MediaExtractor mediaExtractor = new android.media.MediaExtractor();
    /**
     * Key into KEY_FRAME_CALCULATOR_MAP; null until selectTrack or the first seek computes it.
     */
    private String id;
    private String path;
    /**
     * Stays 0 until selectTrack runs, so a seek without selectTrack builds the table for track 0.
     */
    private int selectedTrackIndex;

    /**
     * Shared by all instances; entries are only added, so a calculator and its table live as long
     * as the class.
     */
    private static final Map<String, KeyFrameCalculator> KEY_FRAME_CALCULATOR_MAP = new HashMap<String, KeyFrameCalculator>();

    /**
     * The int track index and the two long file values are added as numbers before the absolute
     * path is appended, so a file with a new size or modification time yields a new key.
     */
    private static String getId(String uri, int selectedTrackIndex) {
        File file = new File(uri);
        String s = selectedTrackIndex + file.lastModified() + file.length() + file
                .getAbsolutePath();
        return s;
    }

    /**
     * Returns the cached calculator for the key, or creates one and stores it. Creation starts the
     * background table load at once.
     */
    private static KeyFrameCalculator getKeyFrameCalculator(String uri, int selectedTrackIndex, String id) {
        KeyFrameCalculator keyFrameCalculator = KEY_FRAME_CALCULATOR_MAP.get(id);
        if (keyFrameCalculator == null) {
            keyFrameCalculator = new MvKeyFrameCalculator(uri, selectedTrackIndex);
            KEY_FRAME_CALCULATOR_MAP.put(id, keyFrameCalculator);
        }
        return keyFrameCalculator;
    }

    public boolean advance() {
        synchronized (mediaExtractor) {
            return mediaExtractor.advance();
        }
    }

    public void setDataSource(String uri) throws IOException {
        synchronized (mediaExtractor) {
            mediaExtractor.setDataSource(uri);
            this.path = uri;
        }
    }

    /**
     * Gives the time seekTo would aim for with the same arguments, without moving the extractor or
     * taking its lock.
     */
    public long getSampleTimeAfterSeekTo(long time, int mode) {
        if (id == null) {
            id = getId(path, selectedTrackIndex);
        }
        KeyFrameCalculator keyFrameCalculator = getKeyFrameCalculator(path, selectedTrackIndex, id);
        long toSeekUs = keyFrameCalculator.getToSeekUs(time, mode);
        return toSeekUs;
    }

    /**
     * Holds both this object's monitor and the extractor lock, so concurrent seeks and reads
     * cannot interleave.
     */
    public synchronized void seekTo(long time, int mode) {
        synchronized (mediaExtractor) {
            if (id == null) {
                id = getId(path, selectedTrackIndex);
            }
            KeyFrameCalculator keyFrameCalculator = getKeyFrameCalculator(path, selectedTrackIndex, id);
            long toSeekUs = keyFrameCalculator.getToSeekUs(time, mode);
            mediaExtractor.seekTo(toSeekUs, android.media.MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            // A closest-sync seek can land on a sample before the chosen key frame, so samples are
            // stepped over until the position reaches it.
            while (mediaExtractor.getSampleTime() < toSeekUs) {
                mediaExtractor.advance();
            }
            Log.d(TAG, "seekTo: toSeekUs = = " + toSeekUs + " " + time + " " + mode + " " +
                    mediaExtractor
                    .getSampleTime());
        }
    }

    public long getSampleTime() {
        synchronized (mediaExtractor) {
            return mediaExtractor.getSampleTime();
        }
    }

    public int getSampleFlags() {
        synchronized (mediaExtractor) {
            return mediaExtractor.getSampleFlags();
        }
    }

    public int getTrackCount() {
        synchronized (mediaExtractor) {
            return mediaExtractor.getTrackCount();
        }
    }

    public MediaFormat getTrackFormat(int track) {
        synchronized (mediaExtractor) {
            return mediaExtractor.getTrackFormat(track);
        }
    }

    public void selectTrack(int track) {
        synchronized (mediaExtractor) {
            mediaExtractor.selectTrack(track);
            this.selectedTrackIndex = track;
            // Recomputes the key for the new track and creates its calculator now, so the table is
            // loading before the first seek.
            id = getId(path, selectedTrackIndex);
            getKeyFrameCalculator(path, selectedTrackIndex, id);
        }
    }

    public void release() {
        synchronized (mediaExtractor) {
            mediaExtractor.release();
        }
    }

    public int readSampleData(ByteBuffer byteBuf, int offset) {
        synchronized (mediaExtractor) {
            return mediaExtractor.readSampleData(byteBuf, offset);
        }
    }

    /**
     * Holds key frame times that subclasses fill before calling getToSeekUsAbs, which assumes they
     * are in ascending order.
     */
    private static abstract class KeyFrameCalculator {
        protected String path;
        protected int trackIndex;
        protected List<Long> keyFrames = new ArrayList<>();

        protected KeyFrameCalculator(String path, int trackIndex) {
            this.path = path;
            this.trackIndex = trackIndex;
        }

        public abstract long getToSeekUs(long timeUs, int mode);

        /**
         * Maps a request to a key frame time. Requests before the first or at or after the last
         * entry clamp to that entry; otherwise the pair enclosing the request is chosen by mode.
         * Example with entries 0, 2000000 and 4000000 and a request of 2900000: previous gives
         * 2000000, next gives 4000000, and closest compares 900000 with 1100000 and gives 2000000.
         */
        protected synchronized long getToSeekUsAbs(long timeUs, int mode) {
            long toSeekTimeUs = -1;
            boolean findInList = false;

            // An empty table makes get(0) throw, so callers must have loaded at least one entry.
            if (timeUs < keyFrames.get(0)) {
                toSeekTimeUs = keyFrames.get(0);
                findInList = true;
            } else if (timeUs >= keyFrames.get(keyFrames.size() - 1)) {
                toSeekTimeUs = keyFrames.get(keyFrames.size() - 1);
                findInList = true;
            }
            if (!findInList) {
                toSeekTimeUs = timeUs;
                for (int i = 1; i < keyFrames.size(); ++i) {
                    Long longPre = keyFrames.get(i - 1);
                    Long longPost = keyFrames.get(i);
                    if ((timeUs >= longPre) && (timeUs < longPost)) {
                        switch (mode) {
                            case SEEK_TO_PREVIOUS_SYNC:
                                toSeekTimeUs = longPre;
                                break;
                            case SEEK_TO_NEXT_SYNC:
                                toSeekTimeUs = longPost;
                                break;
                            case SEEK_TO_CLOSEST_SYNC:
                                // An exact tie goes to the earlier key frame.
                                toSeekTimeUs = timeUs - longPre <= longPost - timeUs ? longPre : longPost;
                                break;
                        }
                        break;
                    } else {
                        toSeekTimeUs = longPre;
                    }
                }
            }
            return toSeekTimeUs;
        }
    }

    private static class AOSKeyFrameCalculator extends KeyFrameCalculator {
        // Key frame times cached next to the media file, terminated by -1
        private final File file;
        private android.media.MediaExtractor mediaExtractorForKeyFrame = null;
        private long lastMaxRequest = 0;
        private boolean completed = false;

        /**
         * Starts a thread that repeatedly extends the scan one second past the furthest request so
         * far, reposting itself until the stream end is reached. It then writes the whole table to
         * the cache file and quits.
         */
        private AOSKeyFrameCalculator(String path, int trackIndex) {
            super(path, trackIndex);
            file = new File(path + ".key_frame.01");
            final HandlerThread handlerThread = new HandlerThread(AOSKeyFrameCalculator.class.getSimpleName() + "_" + hashCode());
            handlerThread.start();
            final Handler handler = new Handler(handlerThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getToSeekUs(lastMaxRequest + 1000000, SEEK_TO_CLOSEST_SYNC);
                    if (!completed) {
                        handler.post(this);
                    } else {
                        try {
                            FileOutputStream outputStream = new FileOutputStream(file);
                            DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
                            for (int i = 0; i < keyFrames.size(); i++) {
                                dataOutputStream.writeLong(keyFrames.get(i));
                            }
                            // The negative terminator tells the reading loop in getToSeekUs where
                            // the list ends.
                            dataOutputStream.writeLong(-1);
                            outputStream.close();
                            dataOutputStream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        handlerThread.quit();
                    }
                }
            });
        }

        @Override
        public synchronized long getToSeekUs(long request, int mode) {
            if (!file.exists()) {
                // Tracks the furthest request so the background thread always scans ahead of where
                // callers have asked.
                if (lastMaxRequest < request) {
                    lastMaxRequest = request;
                }
                long timeUs = -1;
                // The private extractor is opened at time 0 only once, and never again after the
                // stream is finished.
                if (!completed && mediaExtractorForKeyFrame == null) {
                    try {
                        mediaExtractorForKeyFrame = new android.media.MediaExtractor();
                        mediaExtractorForKeyFrame.setDataSource(path);
                        mediaExtractorForKeyFrame.selectTrack(trackIndex);
                        mediaExtractorForKeyFrame.seekTo(0, android.media.MediaExtractor
                                .SEEK_TO_CLOSEST_SYNC);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                while (!completed && (timeUs = mediaExtractorForKeyFrame.getSampleTime()) >= 0) {
                    if ((mediaExtractorForKeyFrame.getSampleFlags() & android.media
                            .MediaExtractor.SAMPLE_FLAG_SYNC) == android.media.MediaExtractor
                            .SAMPLE_FLAG_SYNC) {
                        // A later call may revisit a sample at the current scan position, so
                        // duplicates are skipped.
                        if (!keyFrames.contains(timeUs)) {
                            keyFrames.add(timeUs);
                        }
                        // Stops one key frame past the request, so the table always holds both
                        // neighbours of the request for getToSeekUsAbs.
                        if (timeUs > request) {
                            break;
                        }
                    }
                    mediaExtractorForKeyFrame.advance();
                }
                // A negative sample time means the end of the stream: the table is complete and
                // the private extractor is released.
                if (!completed && timeUs < 0) {
                    mediaExtractorForKeyFrame.release();
                    mediaExtractorForKeyFrame = null;
                    completed = true;
                }
            } else {
                try {
                    // Reads longs until the negative terminator; an early end of file throws and
                    // leaves completed unset.
                    DataInputStream dataOutputStream = new DataInputStream(new FileInputStream(file));

                    long timeUs;
                    while ((timeUs = dataOutputStream.readLong()) >= 0) {
                        keyFrames.add(timeUs);
                    }
                    dataOutputStream.close();
                    completed = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "getToSeekUs: "+ completed+" "+keyFrames+" "+ this);
            return getToSeekUsAbs(request, mode);
        }
    }

    /**
     * Loads the full sync table in one pass through MediaReader instead of scanning samples.
     */
    private static class MvKeyFrameCalculator extends KeyFrameCalculator {
        private boolean loadCompleted;

        protected MvKeyFrameCalculator(String path, int trackIndex) {
            super(path, trackIndex);
            HandlerThread handlerThread = new HandlerThread(MvKeyFrameCalculator.class.getSimpleName() + "_" + hashCode());
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());
            // The first lookup, made on a short-lived thread, does the load; the thread quits
            // afterwards.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getToSeekUs(0, SEEK_TO_CLOSEST_SYNC);
                    handlerThread.quit();
                }
            });
        }

        @Override
        public synchronized long getToSeekUs(long timeUs, int mode) {
            if (!loadCompleted) {
                long timeGet = System.currentTimeMillis();
                MediaReader mediaReader = new MediaReader();
                long[] videoSyncTable = mediaReader.getVideoSyncTable(path);
                for (int i = 0; i < videoSyncTable.length; i++) {
                    Log.d(TAG, "getToSeekUs: "+videoSyncTable[i]);
                    keyFrames.add(videoSyncTable[i]);
                }
                loadCompleted = true;
                Log.d(TAG, "getToSeekUs: "+ (System.currentTimeMillis() - timeGet) + " "+ keyFrames);
            }
            return getToSeekUsAbs(timeUs, mode);
        }
    }
}
