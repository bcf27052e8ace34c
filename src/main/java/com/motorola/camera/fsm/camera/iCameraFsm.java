/*
 * Accepts a notification with data, or a trigger of type E.
 */
package com.motorola.camera.fsm.camera;

import com.motorola.camera.Notifier;

public interface iCameraFsm<E> {
    void sendNotify(final Notifier.TYPE what, final Object data);

    void sendTrigger(final E trigger);
}
