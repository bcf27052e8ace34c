/*
 * Keeps per-camera open, session, preview, link and master flags in insertion order. Whenever a
 * camera's open, session or preview value changes, it pushes a copy of that camera's status to
 * every listener. setCameraOpen is the only call that adds a camera: the other setters throw for
 * an id it has not seen, while the getters fall back to UNUSED, STOPPED or false. The all-camera
 * queries look across every known camera, and clear sends each listener a default status for every
 * camera before forgetting them all.
 */
package com.motorola.camera.fsm.camera.subfsms;

import android.hardware.camera2.CaptureResult;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CameraStatusStateMachine
        extends SubStateMachine<CameraStatusStateMachine.CameraStatusSmListener> {
    public static enum Status {
        OPEN,
        CLOSE,
        UNUSED,
    }

    public static enum StreamStatus {
        STARTED,
        STOPPED,
    }

    //Status per camera, keyed by cameraId
    private Map<String, CameraStatusHolder> mCameraInfoMap = new LinkedHashMap<>();

    public CameraStatusStateMachine() {
        super();
    }

    /**
     * Creates the entry on first use, so the id becomes known and the other setters stop throwing
     * for it, even when open is CLOSE.
     */
    public void setCameraOpen(String cameraId, Status open) {
        if (!mCameraInfoMap.containsKey(cameraId)) {
            CameraStatusHolder camInfoDefault = new CameraStatusHolder();
            mCameraInfoMap.put(cameraId, camInfoDefault);
        }
        mCameraInfoMap.get(cameraId).mOpen = open;
        notifyStatus(cameraId);
    }

    public Status getCameraOpen(String cameraId) {
        if (!mCameraInfoMap.containsKey(cameraId)) {
            return Status.UNUSED;
        }
        return mCameraInfoMap.get(cameraId).mOpen;
    }

    public void setCameraSession(String cameraId, Status session) {
        if (!mCameraInfoMap.containsKey(cameraId)) {
            throw new RuntimeException("Can't enable a session without the camera being opened");
        }
        mCameraInfoMap.get(cameraId).mSession = session;
        notifyStatus(cameraId);
    }

    public Status getCameraSession(String cameraId) {
        if (!mCameraInfoMap.containsKey(cameraId)) {
            return Status.UNUSED;
        }
        return mCameraInfoMap.get(cameraId).mSession;
    }

    public void setPreviewStatus(String cameraId, StreamStatus preview) {
        if (!mCameraInfoMap.containsKey(cameraId)) {
            throw new RuntimeException("Can't set stream status without the camera being opened");
        }
        mCameraInfoMap.get(cameraId).mPreview = preview;
        notifyStatus(cameraId);
    }

    public StreamStatus getPreviewStatus(String cameraId) {
        if (!mCameraInfoMap.containsKey(cameraId)) {
            return StreamStatus.STOPPED;
        }
        return mCameraInfoMap.get(cameraId).mPreview;
    }

    //Unused cameras count as open
    public boolean allCamerasOpen() {
        // An empty map gives true, and a single camera set to CLOSE makes the result false.
        boolean open = true;

        for (CameraStatusHolder i : mCameraInfoMap.values()) {
            open &= (Status.OPEN == i.mOpen || Status.UNUSED == i.mOpen);
        }
        return open;
    }

    public boolean allCamerasClosed() {
        boolean closed = true;

        for (CameraStatusHolder i : mCameraInfoMap.values()) {
            // Both CLOSE and UNUSED count as closed. allCamerasOpen and allCamerasClosed are
            // therefore both true when the map is empty or every camera is UNUSED.
            closed &= (Status.OPEN != i.mOpen);
        }
        return closed;
    }

    //Unused sessions count as opened
    public boolean allCameraSessionsOpened() {
        boolean opened = true;

        for (CameraStatusHolder i : mCameraInfoMap.values()) {
            opened &= (Status.OPEN == i.mSession || Status.UNUSED == i.mSession);
        }
        return opened;
    }

    public boolean allCameraSessionsClosed() {
        boolean closed = true;

        for (CameraStatusHolder i : mCameraInfoMap.values()) {
            closed &= (Status.OPEN != i.mSession);
        }
        return closed;
    }

    public boolean allCameraStreamsStopped() {
        boolean stopped = true;

        for (CameraStatusHolder i : mCameraInfoMap.values()) {
            // Only preview status is checked, and a camera whose preview was never set counts as
            // stopped.
            stopped &= (StreamStatus.STOPPED == i.mPreview);
        }
        return stopped;
    }

    /**
     * Notifies listeners with a default status for every known camera, then empties the map.
     */
    public void clear() {
        // Replacing the value of an existing key is not a structural change to the LinkedHashMap,
        // so the loop continues. notifyStatus then copies the null holder, which the copy
        // constructor turns into a default status.
        for (String cameraId : mCameraInfoMap.keySet()) {
            mCameraInfoMap.put(cameraId, null);
            notifyStatus(cameraId);
        }

        mCameraInfoMap.clear();
    }

    @NonNull
    public List<String> getOpenSessionCameraIds() {
        List<String> cameraIds = new ArrayList<>();
        for (String cameraId : mCameraInfoMap.keySet()) {
            // Only sessions set exactly to OPEN count. The list follows the order in which ids
            // were first passed to setCameraOpen.
            if (mCameraInfoMap.get(cameraId).mSession == Status.OPEN) {
                cameraIds.add(cameraId);
            }
        }

        return cameraIds;
    }

    @NonNull
    public List<String> getOpenCameraIds() {
        List<String> cameraIds = new ArrayList<>();

        for (String cameraId : mCameraInfoMap.keySet()) {
            if (mCameraInfoMap.get(cameraId).mOpen == Status.OPEN) {
                cameraIds.add(cameraId);
            }
        }

        return cameraIds;
    }

    /**
     * Unlike open, session and preview changes, link and master changes send no notification.
     * Listeners see them only with the next notified change for that camera.
     */
    public void setLinked(String cameraId, boolean link) {
        if (!mCameraInfoMap.containsKey(cameraId)) {
            throw new RuntimeException("Can't set link status without the camera being opened");
        }
        mCameraInfoMap.get(cameraId).mIsLinked = link;
    }

    public boolean isLinked(String cameraId) {
        return mCameraInfoMap.containsKey(cameraId) && mCameraInfoMap.get(cameraId).mIsLinked;
    }

    public void setMaster(String cameraId, boolean isMaster) {
        if (!mCameraInfoMap.containsKey(cameraId)) {
            throw new RuntimeException("Can't set master status without the camera being opened");
        }
        mCameraInfoMap.get(cameraId).mIsMaster = isMaster;
    }

    public boolean isMaster(String cameraId) {
        return mCameraInfoMap.containsKey(cameraId) && mCameraInfoMap.get(cameraId).mIsMaster;
    }

    @Override
    public void onCaptureCompleted(String cameraId, CaptureResult result) {
        //We don't care about result in this FSM.
    }

    @Override
    public void resetState() {
        //Nothing to reset.
    }

    /**
     * This inner class has private constructors, so only the enclosing class creates holders. Its
     * fields are public and mutable, which is why listeners receive copies.
     */
    public final class CameraStatusHolder {
        public Status mOpen = Status.UNUSED;
        public Status mSession = Status.UNUSED;
        public StreamStatus mPreview = StreamStatus.STOPPED;
        public boolean mIsMaster = false;
        public boolean mIsLinked = false;

        private CameraStatusHolder() {
        }

        /**
         * A null source leaves the defaults: UNUSED, UNUSED, STOPPED, not master, not linked.
         * clear relies on this.
         */
        private CameraStatusHolder(CameraStatusHolder that) {
            if (that == null) {
                return;
            }

            mOpen = that.mOpen;
            mSession = that.mSession;
            mPreview = that.mPreview;
            mIsMaster = that.mIsMaster;
            mIsLinked = that.mIsLinked;
        }

        @Override
        public String toString() {
            return "CameraStatusHolder{" +
                    "mOpen=" + mOpen +
                    ", mSession=" + mSession +
                    ", mPreview=" + mPreview +
                    ", mIsMaster=" + mIsMaster +
                    ", mIsLinked=" + mIsLinked +
                    '}';
        }
    }

    public interface CameraStatusSmListener {
        void onStatus(String cameraIds, CameraStatusHolder status);
    }

    @Override
    public synchronized void addStateListener(CameraStatusSmListener listener) {
        super.addStateListener(listener);

        // A new listener is told the current status of every known camera right away, in insertion
        // order, so it needs no separate query.
        for (String cameraId : mCameraInfoMap.keySet()) {
            listener.onStatus(cameraId, new CameraStatusHolder(mCameraInfoMap.get(cameraId)));
        }
    }

    private void notifyStatus(String cameraId) {
        /* each listener gets its own copy of the current status */
        for (CameraStatusSmListener listener : getListeners()) {
            listener.onStatus(
                    cameraId,
                    new CameraStatusHolder(mCameraInfoMap.get(cameraId)));
        }
    }
}
