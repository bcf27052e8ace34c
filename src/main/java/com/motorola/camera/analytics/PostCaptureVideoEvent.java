/*
 * Fills the camcorder fields of a post-capture event from a video capture. Save time, snapshot
 * count, duration and pause figures come from the capture record and its recording time, a
 * one-shot zoom value comes from currentData, and frame rate and resolution come from the stored
 * video format string.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;

import com.motorola.camera.Util;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.capturedmediadata.CapturedMediaData;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.fsm.camera.record.CaptureRecord;

/**
 * Post capture event specific to Video captured
 */
public class PostCaptureVideoEvent extends PostCaptureEvent {

    @Override
    protected void postProcessData(Bundle currentData, Bundle event,
            CapturedMediaData capturedData) {
        CapturedVideoData videoData = (CapturedVideoData) capturedData;
        Bundle metadata = videoData.getCaptureRecord().mMetaData;

        event.putString("USECASE", "Camcorder");

        // Missing metadata keys default to 0 for both save time and snapshot count.
        event.putLong("SVTIME", metadata.getLong("SAVE_TIME", 0));

        event.putLong("VIDLNGTH", videoData.getRecordingTime().getVideoDuration());
        event.putInt("VIDEOSNAPSHOTS", metadata.getInt("SNAPSHOT_COUNT", 0));

        event.putInt("PAUSCNT", videoData.getRecordingTime().getPauseCount());
        event.putLong("PAUSDUR", videoData.getRecordingTime().getPauseDuration());

        // ZOOM is moved rather than copied; removing it from currentData stops a later capture
        // from reporting the same zoom.
        if ( currentData.containsKey("ZOOM") ) {
            event.putInt("ZOOM", currentData.getInt("ZOOM", 0));
            currentData.remove("ZOOM");
        }

        VIDEO_FPS.record(event, getVideoFps(videoData.getCaptureRecord()));
    }

    private VideoFormat getVideoFormat(Bundle bundle) {
        // Without a VIDEO_FORMAT key, a default-constructed format is used.
        if (bundle.containsKey("VIDEO_FORMAT")) {
            return new VideoFormat(bundle.getString("VIDEO_FORMAT"));
        } else {
            return new VideoFormat();
        }
    }

    private long getVideoFps(CaptureRecord cr) {
        VideoFormat format = getVideoFormat(cr.mMetaData);
        // Reports the upper end of the capture-rate range as the fps.
        return format.mVideoCaptureRate.getUpper();
    }

    @Override
    protected String getCapturedResolution(CaptureRecord cr) {
        VideoFormat format = getVideoFormat(cr.mMetaData);
        // Only debug builds throw UnexpectedAnalyticDataException for a zero-area format; other
        // builds return the size string as is.
        if (Util.DEBUG) {
            if (format.getArea() == 0) {
                throw new UnexpectedAnalyticDataException("incorrect video format");
            }
        }
        return format.mVideoSize.toString();
    }
}
