package com.dranoto.dsg.mmap.api.mediareader;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads facts about a media file from its container: the times of the video key frames and the
 * stream durations.
 */
public class MediaReader {
    private static final String TAG = MediaReader.class.getSimpleName();

    /**
     * The presentation times, in microseconds and in file order, of the sync samples of the
     * first video track. A file that can't be read, or has no video track, gives an empty table.
     */
    public long[] getVideoSyncTable(String path) {
        List<Long> syncTimes = new ArrayList<>();
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    // Only the first video track is read; the break below ends the track search
                    // after it.
                    extractor.selectTrack(i);
                    // advance() turns false after the last sample, so every sample is seen once.
                    do {
                        long timeUs = extractor.getSampleTime();
                        // getSampleTime is -1 when no sample is left, as on an empty track, so the
                        // do-while's first pass skips it.
                        if (timeUs >= 0 && (extractor.getSampleFlags()
                                & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                            syncTimes.add(timeUs);
                        }
                    } while (extractor.advance());
                    break;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "getVideoSyncTable: can't read " + path, e);
        } finally {
            // Runs on failure too, so the extractor is released on every path.
            extractor.release();
        }
        // Unboxed copy in file order; after a failure the table is empty, never null.
        long[] table = new long[syncTimes.size()];
        for (int i = 0; i < table.length; i++) {
            table[i] = syncTimes.get(i);
        }
        return table;
    }

    /**
     * Fills streamInfo.videoDuration with the file's duration in milliseconds; it stays as it was
     * when the file has none or can't be read.
     */
    public void getStreamInfo(String path, StreamInfo streamInfo) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                // Long.parseLong throws NumberFormatException, a RuntimeException, for a
                // non-numeric value; the catch below logs it and leaves the field as it was.
                streamInfo.videoDuration = Long.parseLong(duration);
            }
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException for a file it can't open.
            Log.e(TAG, "getStreamInfo: can't read " + path, e);
        } finally {
            try {
                // release declares IOException here, so it needs its own catch inside finally.
                retriever.release();
            } catch (IOException e) {
                Log.e(TAG, "getStreamInfo: release", e);
            }
        }
    }
}
