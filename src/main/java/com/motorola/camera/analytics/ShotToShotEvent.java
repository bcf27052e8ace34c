/*
 * Measures the time between a capture's start and stop for each session id and reports it with the
 * capture mode. startShotToShotSession creates a session, and stopShotToShotSession gives it an
 * end time. Its mode is set at start for non-single shots, or later through setShotToShotMode.
 * Both of those calls return whether the record is ready. addData removes the record, so each
 * session reports once.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.ShotType;

import java.util.HashMap;
import java.util.Map;

public class ShotToShotEvent extends LogEvent {

    private static final String EVENT_VERSION = "1.6";
    static final String SHOTTIME = "SHOTTIME";
    /**
     * Open sessions keyed by session id; an entry leaves the map only through addData.
     */
    private Map<Long, Record> mSessionMap = new HashMap<Long, Record>();

    private static class Record {
        /**
         * -1 marks a time that is not yet set; areRequirementsMet tests mEndTime against it.
         */
        long mStartTime = -1;
        long mEndTime = -1;
        String mMode;
    }

    @Override
    AnalyticsService.EventType getEventType() {
        return AnalyticsService.EventType.SHOT_TO_SHOT;
    }

    @Override
    void addData(Bundle currentData, Bundle event, Object data) {
        Long sessionId = (Long) data;

        // With no record, the default gives a null MODE and a SHOTTIME of -1 minus -1, which is 0.
        Record shot = mSessionMap.remove(sessionId);
        if (shot == null) {
            // unknown session, fall back to a default record
            Log.e(TAG, "Invalid session:" + sessionId + " using default data");
            shot = new Record();
        }
        event.putLong("SHOTSEQID", sessionId);
        event.putString("MODE", shot.mMode);
        event.putLong(SHOTTIME, shot.mEndTime - shot.mStartTime);
    }

    @Override
    String getEventVersion() {
        return EVENT_VERSION;
    }

    /*
     * This API is used by creators of ShotToShotEvent to notify for every new event
     */
    public void startShotToShotSession(ShotType shotType, long sessionId) {
        Record shot = new Record();
        shot.mStartTime = SystemClock.elapsedRealtime();
        // Single shots start without a mode; it arrives later from the image's EXIF exposure mode.
        if (ShotType.SINGLE != shotType) {
            shot.mMode = getCaptureMode(shotType);
        }
        mSessionMap.put(sessionId, shot);
    }

    /**
     *
     * @param sessionId the session id corresponding to this event
     * @return if the event has all the data to be checked in
     */
    public boolean stopShotToShotSession(long sessionId) {

        Record shot = mSessionMap.get(sessionId);
        shot.mEndTime = SystemClock.elapsedRealtime();
        return areRequirementsMet(shot);
    }

    public boolean setShotToShotMode(long sessionId, String mode) {
        Record shot = mSessionMap.get(sessionId);
        if (shot == null) {
            return false;
        }

        shot.mMode = mode;
        return areRequirementsMet(shot);
    }

    public boolean areRequirementsMet(Record shot) {
        // A record is ready once a stop time is recorded and the mode is non-empty; the start time
        // is not checked.
        return shot.mEndTime != -1 && shot.mMode != null && !shot.mMode.isEmpty();
    }
}
