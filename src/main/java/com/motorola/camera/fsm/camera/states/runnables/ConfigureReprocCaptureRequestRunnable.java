package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import com.motorola.camera.ShotType;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CreateCaptureRequestListener;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.SettingsManager;

/**
 * ConfigureReprocCaptureRequestRunnable configures the capture request for
 * taking a full picture. It extends ConfigureImageCaptureRequestRunnable by
 * creating a reprocess request from a queued ZSL capture result when one is
 * available, and falls back to the regular capture request otherwise.
 */
public class ConfigureReprocCaptureRequestRunnable
        extends ConfigureImageCaptureRequestRunnable
        implements CreateCaptureRequestListener {

    public ConfigureReprocCaptureRequestRunnable(ShotType shotType) {
        super(shotType);
    }

    @Override
    protected void onConfigureCaptureRequest(FsmContext ctx) {
        // A null result means no ZSL frame was queued, so the non-reprocess request from the
        // parent is built instead.
        TotalCaptureResult zslCaptureResult = ImageCaptureManager.queueZslCapture();
        if (zslCaptureResult != null) {
            String cameraId = SettingsManager.getCurrentCameraId();
            // The request is built asynchronously and onComplete or onError on this object
            // receives the result, so configuration does not finish inside this method.
            CameraService.createReprocCaptureRequest(
                    cameraId, zslCaptureResult, this);
        } else {
            super.onConfigureCaptureRequest(ctx);
        }
    }

    @Override
    public void onComplete(CaptureRequest.Builder captureBuilder) {
        FsmContext ctx = getFsmContext();

        // Let the mode setup fill in the reprocess capture request
        ctx.getModeSetup().setupReprocCaptureRequest(ctx, mShotType, captureBuilder);

        // Set the sequence ID as the tag of the reprocess request builder
        ctx.getModeSetup().getBuilder(4).setTag(ctx.getBundle(mBundleType)
                .getParcelable("SEQ_ID"));

        // Runs only after the mode setup and the tag are applied, so the post step sees the
        // finished reprocess builder.
        onPostConfigureCaptureRequest(ctx);
    }

    @Override
    public void onError(Exception e) {
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
    }

}
