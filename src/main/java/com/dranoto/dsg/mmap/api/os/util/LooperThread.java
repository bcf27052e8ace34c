package com.dranoto.dsg.mmap.api.os.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Named looper threads, created on first use and kept in a shared map keyed by thread name.
 */
public class LooperThread extends Thread {

    private static final String TAG = "com.dranoto.dsg.mams.xve.LooperThread";


    public final static int MESSAGE_QUIT = 100;

    private final static class HandlerExtension extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // Runs on the looper thread itself, so currentThread() gives the name of the map entry
            // to drop.
            synchronized (map) {

                switch (msg.what) {
                    case MESSAGE_QUIT:

                        // Safely, so a runnable posted behind this message (its removeQuit came
                        // before the quit was sent) still runs rather than being dropped.
                        Looper.myLooper().quitSafely();
                        map.remove(currentThread().getName());
                        break;
                }
            }

        }
    }

    private Handler handler;

    private static Map<String, LooperThread> map = new HashMap<String, LooperThread>();

    private LooperThread() {

    }

    @Override
    public void run() {

        Looper.prepare();
        handler = new HandlerExtension();
        Looper.loop();
    }

    /**
     * The lock on map means only one thread is started for each name.
     */
    public static LooperThread getThread(String name) {
        synchronized (map) {
            LooperThread thread = map.get(name);

            if (thread == null) {

                thread = new LooperThread();
                thread.setName(name);
                thread.start();


                map.put(name, thread);

            }

            return thread;
        }
    }

    public Handler getHandler() {
        // the handler is created on the looper thread, so wait until it exists
        while (handler == null) {
            try {
                // Polls every 2 ms until run() has assigned the handler.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return handler;
    }

    public static Handler getHandler(String name) {
        LooperThread looperThread = getThread(name);
        return looperThread.getHandler();
    }

    public static void post(String name, Runnable runnable) {
        // A thread can quit between the lookup and the post, which then refuses the runnable; the
        // quit has dropped it from the map, so the next lookup starts a new thread.
        while (!getThread(name).getHandler().post(runnable)) {
        }
    }

    public static void postAtFrontOfQueue(String name, Runnable runnable) {
        LooperThread looperThread = getThread(name);
        looperThread.getHandler().postAtFrontOfQueue(runnable);
    }

    /**
     * A name with no thread gets one created first. The quit message is queued behind runnables
     * already posted, so those still run before the looper stops.
     */
    public static void quit(String name) {
        LooperThread looperThread = getThread(name);
        looperThread.getHandler().sendEmptyMessage(MESSAGE_QUIT);
    }

    /**
     * Cancels a quit that has not been handled yet, so the thread stays alive.
     */
    public static void removeQuit(String name) {
        LooperThread looperThread = getThread(name);
        looperThread.getHandler().removeMessages(MESSAGE_QUIT);
    }

}
