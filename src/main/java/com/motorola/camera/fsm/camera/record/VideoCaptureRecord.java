/*
 * Video capture record: it always uses ShotType.VIDEO, so its sequence number reuses the current
 * counter, and it never records extended info, so populateExtendedInfo returns at once.
 */
package com.motorola.camera.fsm.camera.record;

import android.os.Bundle;

import com.motorola.camera.ShotType;

/**
 * Encapsulates all the information regarding a video capture
 */
public class VideoCaptureRecord extends CaptureRecord {

    public VideoCaptureRecord(int sessionId, Bundle shotBundle) {
        super(sessionId, false, shotBundle, ShotType.VIDEO);
    }

    @Override
    public void populateCaptureRecord() {
        super.populateCaptureRecord();
    }
}
