/*
 * Stores the constructor's use case under "USE_CASE" in the context's MODE bundle on every run.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

public class StoreModeUseCaseRunnable extends CameraRunnable {

    private final Constants.UseCase mUseCase;

    public StoreModeUseCaseRunnable(Constants.UseCase useCase) {
        mUseCase = useCase;
    }

    @Override
    public void run(StateKey stateKey, FsmContext fsm, Object data) {
        super.run(stateKey, fsm, data);
        fsm.getBundle(FsmContext.BundleType.MODE).putSerializable("USE_CASE", mUseCase);
        // Only the CAMERA_SWITCH use case with a non-null event also copies SWITCH_TYPE, which
        // stores 0 when the key is missing. In every other case the earlier SWITCH_TYPE is left as
        // it was.
        if (mUseCase == Constants.UseCase.CAMERA_SWITCH && data != null) {
            Bundle bundle = (Bundle) data;
            fsm.getBundle(FsmContext.BundleType.MODE).putInt("SWITCH_TYPE", bundle.getInt("SWITCH_TYPE"));
        }
    }
}
