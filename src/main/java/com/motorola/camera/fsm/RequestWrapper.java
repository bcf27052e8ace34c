package com.motorola.camera.fsm;

import android.hardware.camera2.CaptureRequest;

/**
 * Wrapper for capture request builders
 */
public class RequestWrapper {

    public final int mId; // the request type ID, used elsewhere for quick access to a specific request
    public final int mTemplate; // the CaptureRequest template ID used to create builders
    public CaptureRequest.Builder mBuilder; // a builder associated with a session
    public boolean mActive; // whether or not we are using this request
    /**
     * Unlike mId and mTemplate, this flag is mutable after construction.
     */
    public boolean mIsMaster; // True if this is the master request


    public RequestWrapper(int id, int template, boolean isMaster) {
        mId = id;
        mTemplate = template;
        mIsMaster = isMaster;
        // A new wrapper is always created inactive and has no builder until one is assigned.
        mActive = false;
    }

    @Override
    public String toString() {
        return "RequestWrapper{" +
                "id:" + mId +
                " template:" + mTemplate +
                " builder:" + mBuilder +
                " master:" + mIsMaster +
                '}';
    }
}
