package com.motorola.camera.fsm.camera.states.runnables;

import android.util.Log;
import android.util.Size;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.saving.MemoryListener;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.saving.location.StorageLocation;
import com.motorola.camera.settings.SettingsManager;

/**
 * Checks to see if enough storage and memory exist to commence a capture
 */
public class WaitForMemoryRunnable extends CameraRunnable implements MemoryListener {
    
    private static final String TAG = WaitForMemoryRunnable.class.getSimpleName();

    private final ShotType mShotType;

    public WaitForMemoryRunnable(ShotType shotType) {
        mShotType = shotType;
    }

    @Override
    public void run(StateKey key, FsmContext context, Object payload) {
        super.run(key, context, payload);
        if (!Storage.hasSufficientSpaceFor(mShotType)) {
            if (Util.DEBUG) {
                Log.d(TAG, "disk space too low");
            }
            
            // send notification to show a toast dialog to user
            context.sendNotify(Notifier.TYPE.SHOW_TOAST, getLowStorageText());
            // The toast goes out before the trigger, so the message is queued even if the
            // transition changes state.
            context.sendTrigger(new Trigger(Trigger.Event.MEMORY_NOT_AVAILABLE));
            return;
        }
        
        // Video needs only the disk check above, so no buffer budget is computed.
        if (mShotType.isVideo()) {
            // For video check for disk space
            context.sendTrigger(new Trigger(Trigger.Event.MEMORY_AVAILABLE));
            return;
        }
        
        Size imgSize = (Size) SettingsManager.get(SettingsManager.PICTURE_SIZE).getValue();
        // Budget of three quarters of a byte per pixel. For a 4000x3000 picture size that is
        // 4000*3000*3/4 = 9,000,000 bytes. The int product overflows once width*height*3 passes
        // Integer.MAX_VALUE.
        int bytesPerImage = (imgSize.getHeight() * imgSize.getWidth() * 3) / 4;
        // One more than the recorded capture count, so the shot about to be taken is counted too.
        final int imageCount = ImageCaptureManager.captureRecordSize() + 1;

        // Passing this as listener lets the service call onMemoryAvailable later when the check
        // fails.
        if (SaveImageService.canSave(bytesPerImage, imageCount, this)) {
            // For images check for disk space and available consumers buffers in
            // Save Image service
            context.sendTrigger(new Trigger(Trigger.Event.MEMORY_AVAILABLE));
        } else {
            // For images check for disk space and available consumers buffers in
            // Save Image service. No space Give call back for space available
            if (Util.VERBOSE) {
                Log.v(TAG, "app memory space low, throttling...");
            }
            // The state machine is expected to wait here until onMemoryAvailable sends
            // MEMORY_AVAILABLE.
            context.sendTrigger(new Trigger(Trigger.Event.MEMORY_NOT_AVAILABLE));
        }
    }

    @Override
    public void onMemoryAvailable() {
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.MEMORY_AVAILABLE));
    }

    /**
     * Falls back to the access failure text when no storage location is current.
     */
    public static String getLowStorageText() {
        ARselfieApp context = ARselfieApp.getInstance();
        StorageLocation currentLocation = Storage.getCurrentStorageLocation();
        if (currentLocation == null) {
            return context.getString(R.string.dialog_access_sd_fail);
        }
        // location 1 is internal storage
        return String.format(context.getString(R.string.dialog_not_enough_storage),
                context.getString(currentLocation.getLocation() == 1 ?
                        R.string.internal_storage : R.string.external_storage));
    }
}
