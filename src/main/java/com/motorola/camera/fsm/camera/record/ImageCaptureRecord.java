/*
 * Adds still-image behaviour to the capture record: a shutter-sound switch, a weakly held result
 * listener and a list of capture holders. When capture begins, onCaptureStarted plays the shutter
 * unless it is disabled, then records how long the callback took since markCaptureStart.
 */
package com.motorola.camera.fsm.camera.record;

import android.os.Bundle;
import android.os.SystemClock;

import com.motorola.camera.ShotType;
import com.motorola.camera.saving.CaptureHolder;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.ui.SettingSoundPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates all the information regarding an image capture
 */
public class ImageCaptureRecord extends CaptureRecord {
    private static final String TAG = "ImageCaptureRecord";

    public enum AuxiliaryImage {
        DEPTH_RENDER_ORIGINAL
    }

    private boolean mPlayShutter = true;
    /**
     * Held weakly, so the record does not keep the listener reachable; get() may return null.
     */
    public WeakReference<ImageCaptureManager.SetResultListener> mSetResultListener;
    public List<CaptureHolder> mCaptureHolders = new ArrayList<>();

    public ImageCaptureRecord(int sessionId, boolean recordExtendedInfo, Bundle shotBundle, ShotType shotType) {
        super(sessionId, recordExtendedInfo, shotBundle, shotType);
    }

    @Override
    public void populateCaptureRecord() {
        super.populateCaptureRecord();
    }

    public void onCaptureStarted() {
        if (mPlayShutter) {
            playCaptureSound();
        }
        // Example: a start of 10000 ms and a callback at 10350 ms store 350. markCaptureStart then
        // resets the start point, so the next interval is measured from this callback.
        mMetaData.putLong("SHUTTER_CB_TIME", SystemClock.elapsedRealtime() - mElapsedIntervalStart);
        markCaptureStart();
    }

    //Controls whether the shutter sound is played when the capture starts.
    public void setPlayShutter(boolean playShutter) {
        mPlayShutter = playShutter;
    }

    public void playCaptureSound() {
        SettingSoundPlayer.play(SettingSoundPlayer.Sound.SHUTTER_CLICK);
    }
}
