/*
 * Configures a still image request. For SINGLE shots it fills the SINGLE_SHOT bundle with the
 * review flag and creates an ImageCaptureRecord with a new sequence id. It copies focus results
 * from the bundle into the record, registers the record with ImageCaptureManager and stores its
 * sequence id in the bundle. After the mode setup configures the requests, each request builder
 * for the shot type is tagged with that stored id, then CREATE_REQUEST_COMPLETE is sent.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.ShotType;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.SettingsHelper;

import java.util.List;

public class ConfigureImageCaptureRequestRunnable extends ConfigureCaptureRequestRunnable {
    /**
     * SINGLE_SHOT for SINGLE shots and null for every other shot type.
     */
    protected final FsmContext.BundleType mBundleType;

    public ConfigureImageCaptureRequestRunnable(ShotType shotType) {
        super(shotType);
        FsmContext.BundleType bundleType;
        switch (shotType) {
            case SINGLE:
                bundleType = FsmContext.BundleType.SINGLE_SHOT;
                break;
            default:
                bundleType = null;
                break;
        }
        mBundleType = bundleType;
    }

    @Override
    protected void onCreateCaptureRecord(FsmContext context) {
        // Other shot types create no record and leave the bundle untouched.
        if (ShotType.SINGLE == mShotType) {
            Bundle singleShotBundle = getFsmContext().getBundle(mBundleType);
            boolean reviewRequired = SettingsHelper.isPostCaptureReview()
                    && ShotType.SINGLE == mShotType;
            singleShotBundle.putBoolean("REVIEW_REQUIRED", reviewRequired);

            // The id is taken before the record is built, so analytics and the record share it.
            int seqId = getNewCaptureSequenceId();
            ARselfieApp.getInstance().getAnalytics().startShotToShotLogging(mShotType, seqId);
            ImageCaptureRecord captureRecord = getNewCaptureRecord(seqId);

            captureRecord.populateCaptureRecord();

            setFocusInfo(captureRecord);

            captureRecord.populateExtendedInfo();

            ImageCaptureManager.addCaptureRecord(captureRecord);
            // add seq id to bundle
            singleShotBundle.putParcelable("SEQ_ID",
                    captureRecord.mSeqId);
        }
    }

    protected ImageCaptureRecord getNewCaptureRecord(int seqId) {
        return new ImageCaptureRecord(seqId, true, getFsmContext().getBundle(mBundleType), mShotType);
    }

    protected void setFocusInfo(CaptureRecord captureRecord) {
        // Missing keys fall back to false and 0, so a record with no focus data gets FOCUS_SUCCESS
        // false and FOCUS_TIME 0.
        captureRecord.mMetaData.putBoolean("FOCUS_SUCCESS",
                getFsmContext().getBundle(mBundleType).getBoolean("FOCUS_SUCCESS", false));
        captureRecord.mMetaData.putLong("FOCUS_TIME",
                getFsmContext().getBundle(mBundleType).getLong("FOCUS_TIME", 0));
    }



    @Override
    protected void onConfigureCaptureRequest(FsmContext context) {
        super.onConfigureCaptureRequest(context);
    }

    @Override
    protected void onPostConfigureCaptureRequest(FsmContext context) {
        List<RequestWrapper> requestWrappers =
                context.getModeSetup().getCaptureRequests(mShotType);
        // add seq id to capture request as tag
        for(RequestWrapper requestWrapper : requestWrappers) {
            // Reads the id stored by onCreateCaptureRecord, which run calls first; if none was
            // stored, Bundle.getParcelable returns null and the tag is null.
            requestWrapper.mBuilder.setTag(getFsmContext().getBundle(mBundleType)
                    .getParcelable("SEQ_ID"));
        }
        // The base call sends CREATE_REQUEST_COMPLETE only after every builder is tagged.
        super.onPostConfigureCaptureRequest(context);
    }
}
