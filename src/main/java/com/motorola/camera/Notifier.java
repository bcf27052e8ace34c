package com.motorola.camera;

import android.os.Handler;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * To pass messages from models to views we use an observe pattern.
 * Even though the messages are meant for views they can and
 * are handled by the models too.
 * <p>
 * Objects that wish to be notified must implement Notifier.Listener.
 * Objects then must add them self to the specific notifier using
 * addListener(TYPE msg, Notifier.Listener listener).
 * </p>
 */
public class Notifier {

    /**
     * Created eagerly; the Handler binds to the looper of the thread that first loads this class.
     */
    private static Notifier sNotifier = new Notifier();
    private Handler mHandler = new Handler();

    private Notifier() {
    }

    public static Notifier getInstance() {
        return sNotifier;
    }

    public interface Listener {
        void onUpdate(final TYPE type, Object arg);
    }

    public void addListener(final TYPE type, Listener listener) {
        type.addListener(listener);
    }

    public void notify(final TYPE type, final Object arg) {
        type.notify(arg);
    }

    /**
     * Defers delivery to that Handler's thread instead of calling listeners on the caller's
     * thread.
     */
    public void postNotify(final TYPE type, final Object arg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                type.notify(arg);
            }
        });
    }

    public void removeListener(final TYPE type, Listener listener) {
        type.removeListener(listener);
    }

    public void cleanUp() {
        for (TYPE type : TYPE.values()) {
            type.clearListeners();
        }
    }

    public enum TYPE {

        CAPTURE_QUEUE,
        INVALID_TYPE,
        SHOW_TOAST,
        SHUTTER,
        STORAGE_PERMISSION,
        SYSTEM_POPUP,
        VIEWFINDER_FRAME_RATE;

        /**
         * Maps an ordinal back to its type; any out-of-range n gives INVALID_TYPE, never null.
         */
        public static TYPE getType(int n) {
            TYPE retType = INVALID_TYPE;
            for (TYPE t: values()) {
                if (t.ordinal() == n) {
                    retType = t
                    ;
                    break;
                }
            }
            return retType;
        }


        /**
         * Weak keys: a listener that is never removed does not stay alive just by being
         * registered. Listeners are shared process-wide, because enum constants are singletons.
         */
        private Set<Listener> mListeners = Collections.newSetFromMap(
                new WeakHashMap<Listener, Boolean>());

        private synchronized void addListener(Listener listener) {
            mListeners.add(listener);
        }

        private synchronized void removeListener(Listener listener) {
            mListeners.remove(listener);
        }

        private synchronized void notify(Object arg) {
            // Need to make a copy. Listeners are allowed to
            // remove themselves from the list. Which in turn
            // alter the list while we are iterating through it.
            for (Listener l: new LinkedList<Listener>(mListeners)) {
                l.onUpdate(this, arg);
            }
        }

        /**
         * Not synchronized, unlike add, remove and notify.
         */
        private void clearListeners() {
            mListeners.clear();
        }

    }



}
