/*
 * Base state shared by captured photos and videos: a capture record that most getters read from,
 * the Uri where the saved file ended up, and a flag marking whether the capture was logged. The
 * record is the object passed in, not a copy. As a result, setSessionId and setSeqId write fresh
 * ids into that shared record, and any other holder of it sees them.
 */
package com.motorola.camera.capturedmediadata;

import android.location.Location;
import android.net.Uri;

import com.motorola.camera.ShotType;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.fsm.camera.states.runnables.ConfigureCaptureRequestRunnable;

public abstract class CapturedMediaData {
    /**
     * The EMPTY initializer is overwritten by the constructor with whatever record is passed,
     * including null.
     */
    private CaptureRecord mCaptureRecord = CaptureRecord.EMPTY;

    /**
     * Null until setStoredUri is called; image metadata reading resolves its file path from this
     * Uri.
     */
    private Uri mStoredUri;
    private boolean mCaptureLogged;

    protected CapturedMediaData(CaptureRecord captureRecord) {
        mCaptureRecord = captureRecord;
    }

    public long getDate(){
        return mCaptureRecord.mCaptureTime;
    }

    public Uri getStoredUri(){
        return mStoredUri;
    }

    public Location getGpsLocation(){
        return mCaptureRecord.mGpsLocation;
    }

    public int getOrientation(){
        return mCaptureRecord.mOrientation;
    }

    public ShotType getShotType(){
        return mCaptureRecord.mShotType;
    }

    public CaptureRecord getCaptureRecord() {
        return mCaptureRecord;
    }

    public void setStoredUri(Uri storeUri){
        mStoredUri = storeUri;
    }

    public void setCaptureLogged(boolean isLogged){
        mCaptureLogged = isLogged;
    }

    public boolean isCaptureLogged(){
        return mCaptureLogged;
    }

    public void setSessionId(){
        mCaptureRecord.mSessionId = ConfigureCaptureRequestRunnable.getNewCaptureSequenceId();
    }

    public void setSeqId() {
        mCaptureRecord.mSeqId.mSeqId = SequenceIdentifier.getSequenceId();
    }

    @Override
    public String toString() {
        return "CapturedMediaData{" +
                "mCaptureRecord=" + mCaptureRecord +
                ", mStoredUri=" + mStoredUri +
                ", mCaptureLogged=" + mCaptureLogged +
                '}';
    }
}
