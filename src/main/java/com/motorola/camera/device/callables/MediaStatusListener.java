/*
 * Receives playback events from MediaPlayerCallable as immutable Status values tagged COMPLETION,
 * ERROR or INFO.
 */
package com.motorola.camera.device.callables;

public interface MediaStatusListener {

    class Status {

        public final TYPE mTYPE;
        /**
         * For ERROR and INFO these are the what and extra codes that MediaPlayer reported; for
         * COMPLETION both are 0.
         */
        public final int mWhat;
        public final int mExtra;

        public Status(final TYPE type, final int what, final int extra) {
            mTYPE = type;
            mWhat = what;
            mExtra = extra;
        }

        public enum TYPE {
            COMPLETION,
            ERROR,
            INFO
        }

        @Override
        public String toString() {
            return "Status{" +
                    "mTYPE=" + mTYPE +
                    ", mWhat=" + mWhat +
                    ", mExtra=" + mExtra +
                    '}';
        }
    }

    /**
     * Callback when the action is performed on the player
     *
     * @param status Status of the event
     */
    void onStatusCallback(Status status);
}
