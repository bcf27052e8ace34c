/*
 * Sets "SWITCH_CASE" in the context's MODE bundle, taking the value either from the constructor or
 * from the event.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

public class StoreModeSwitchCaseRunnable extends CameraRunnable {

    private final Constants.SwitchCase mSwitchCase;

    public StoreModeSwitchCaseRunnable(Constants.SwitchCase switchCase) {
        mSwitchCase = switchCase;
    }

    @Override
    public void run(StateKey stateKey, FsmContext fsm, Object data) {
        super.run(stateKey, fsm, data);
        // NONE_SWITCH means the value is taken from the event: the event bundle's SWITCH_CASE is
        // copied (null if absent), so the event must then be a Bundle. Any other constructor value
        // is stored as given and the event is ignored.
        if (mSwitchCase == Constants.SwitchCase.NONE_SWITCH) {
            Bundle eventBundle = (Bundle) data;
            fsm.getBundle(FsmContext.BundleType.MODE).putSerializable("SWITCH_CASE",
                    eventBundle.getSerializable("SWITCH_CASE"));
        } else {
            fsm.getBundle(FsmContext.BundleType.MODE).putSerializable("SWITCH_CASE", mSwitchCase);
        }
    }
}
