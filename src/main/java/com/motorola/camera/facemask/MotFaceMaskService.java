/*
 * Provides one background HandlerThread, created and started on the first postRunnable call
 * through a holder class. Every posted Runnable runs on that thread one at a time, in posting
 * order, and nothing here stops the thread.
 */
package com.motorola.camera.facemask;

import android.os.Handler;
import android.os.HandlerThread;

public class MotFaceMaskService {
    private static final String TAG = MotFaceMaskService.class.getSimpleName();

    private volatile Handler mServiceHandler;

    private MotFaceMaskService() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mServiceHandler = new Handler(thread.getLooper());
    }

    private static final class LazyLoader {
        private static final MotFaceMaskService INSTANCE = new MotFaceMaskService();
    }

    private static MotFaceMaskService getInstance() {
        return LazyLoader.INSTANCE;
    }

    public static void postRunnable(Runnable runnable) {
        getInstance().mServiceHandler.post(runnable);
    }

}
