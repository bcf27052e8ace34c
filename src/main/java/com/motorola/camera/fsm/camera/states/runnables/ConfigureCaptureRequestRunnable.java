/*
 * Base for runnables that build a capture request. run first creates the capture record through
 * the subclass's onCreateCaptureRecord, then lets the mode setup configure the request for the
 * shot type, and finally sends CREATE_REQUEST_COMPLETE. Subclasses may hook in after configuration
 * by overriding onPostConfigureCaptureRequest. Capture sequence ids come from a static counter
 * shared by every instance.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.ShotType;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;

public abstract class ConfigureCaptureRequestRunnable extends CameraRunnable {
    private static final String TAG = ConfigureCaptureRequestRunnable.class.getSimpleName();

    protected ShotType mShotType;

    /**
     * Last id handed out; it is 0 until the first getNewCaptureSequenceId call.
     */
    private static int mCaptureSequenceId = 0;

    public ConfigureCaptureRequestRunnable(ShotType shotType) {
        mShotType = shotType;
    }

    @Override
    public void run(StateKey state, FsmContext fsmContext, Object data) {
        super.run(state, fsmContext, data);
        onCreateCaptureRecord(fsmContext);
        onConfigureCaptureRequest(fsmContext);
    }

    protected abstract void onCreateCaptureRecord(FsmContext context);

    /**
     * Increments to the next seq id.
     *
     * NOTE: Zero is skipped.
     * @return A new seq id.
     */
    public static int getNewCaptureSequenceId() {
        mCaptureSequenceId++;
        // Only reached after int overflow: the count runs 2147483647, -2147483648, then up through
        // -1, and skips 0 to reach 1.
        if (mCaptureSequenceId == 0) {
            //Skip zero
            mCaptureSequenceId++;
        }
        return mCaptureSequenceId;
    }

    /**
     * @return The current sequence id.
     */
    public static int getVideoNewCaptureSequenceId() {
        // Returns the last id without advancing the counter, so it matches the most recent
        // getNewCaptureSequenceId result.
        return mCaptureSequenceId;
    }

    protected void onConfigureCaptureRequest(FsmContext context) {
        context.getModeSetup().setupCaptureRequest(context, mShotType);
        onPostConfigureCaptureRequest(context);
    }

    protected void onPostConfigureCaptureRequest(FsmContext context) {
        sendCompleteEvent();
    }

    protected final void sendCompleteEvent() {
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.CREATE_REQUEST_COMPLETE));
    }
}
