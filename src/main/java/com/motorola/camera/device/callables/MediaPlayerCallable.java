/*
 * Plays the raw video_record sound through a MediaPlayer cached in the shared camera data, reusing
 * it across calls. call obtains or creates the cached player, loads the sound and prepares it, and
 * recreates the player once if preparation fails. It then attaches a wrapper that forwards
 * completion, error and info events to the optional status listener, and starts playback. The
 * static resetPlayer helper resets the cached player and optionally releases it;
 * CloseCameraCallable uses it to free the player when the camera closes.
 */
package com.motorola.camera.device.callables;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraHandlerThread;

import java.io.IOException;

/**
 * Executes the record sound
 */
public class MediaPlayerCallable extends CameraCallable<Void> {

    private static final String TAG = MediaPlayerCallable.class.getSimpleName();

    /**
     * May be null; the wrapper then skips every notification.
     */
    private MediaStatusListener mStatusListener;

    public MediaPlayerCallable(final MediaStatusListener listener,
                               final CameraListener cameraListener) {
        super(null, cameraListener);
        mStatusListener = listener;
    }

    @NonNull
    @Override
    public CallableReturn<Void> call() {
        if (Util.DEBUG) {
            Log.d(TAG, "playing tone started");
        }
        MediaPlayer player = getMediaPlayer();
        // If the reused player can't be prepared, release it and retry once with a new one.
        if (!preparePlayer(player)) {
            // Releasing nulls the cached player, so the next getMediaPlayer builds a new one in
            // the Idle state that setDataSource accepts.
            resetPlayer(getCameraData(), true);
            player = getMediaPlayer();
            if (!preparePlayer(player)) {
                return new CallableReturn<>(new IllegalStateException("Can't prepare player"));
            }
        }

        setStatusListener(player);
        try {
            player.start();
        } catch (IllegalStateException ex) {
            if (Util.DEBUG) {
                Log.d(TAG, "playing tone failed: " + ex);
            }
            // Reset without release keeps the instance cached, back in the Idle state, for the
            // next call.
            resetPlayer(getCameraData(), false);
            return new CallableReturn<>(new IllegalStateException("Can't prepare player"));
        }

        return new CallableReturn<>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Lazily creates the cached player; the same instance serves each call until resetPlayer
     * releases it.
     */
    private MediaPlayer getMediaPlayer() {
        final CameraHandlerThread.CameraData handlerDataCache = getCameraData();

        if (handlerDataCache.mPlayer == null) {
            handlerDataCache.mPlayer = new MediaPlayer();
        }
        return handlerDataCache.mPlayer;
    }

    /**
     * Loads the sound into player and prepares it synchronously. Returns false when the resource
     * cannot be opened or any step throws. setDataSource only works on a player in the Idle state,
     * so a cached player that already played and was not reset fails here with
     * IllegalStateException, which triggers the retry in call. The descriptor is closed in finally
     * on success and failure alike.
     */
    private boolean preparePlayer(final MediaPlayer player) {
        AssetFileDescriptor file = ARselfieApp.getInstance().getResources().openRawResourceFd(
                R.raw.video_record);
        if (file != null) {
            try {
                player.setDataSource(file);
                player.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (IllegalStateException ex) {
                if (Util.DEBUG) {
                    Log.d(TAG, "prepare failed: " + ex);
                }
                return false;
            } catch (IllegalArgumentException ex) {
                if (Util.DEBUG) {
                    Log.d(TAG, "prepare failed: " + ex);
                }
                return false;
            } finally {
                Util.closeSilently(file);
            }
            return true;
        }

        return false;
    }

    private void setStatusListener(final MediaPlayer player) {
        final MediaStatusWrapper wrapper = new MediaStatusWrapper(mStatusListener);
        player.setOnInfoListener(wrapper);
        player.setOnErrorListener(wrapper);
        player.setOnCompletionListener(wrapper);
    }

    /**
     * Resets the cached player and drops its completion listener; with release true it also frees
     * the player and clears the cache. If reset throws IllegalStateException, the reference is
     * dropped without release, so the next call creates a new player.
     */
    static void resetPlayer(final CameraHandlerThread.CameraData data, boolean release) {
        MediaPlayer player = data.mPlayer;
        if (player == null) {
            return;
        }
        try {
            player.reset();
            player.setOnCompletionListener(null);
            if (release) {
                player.release();
                data.mPlayer = null;
            }
        } catch (IllegalStateException e) {
            data.mPlayer = null;
        }
    }

    private class MediaStatusWrapper implements MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
        private final MediaStatusListener mListener;

        public MediaStatusWrapper(final MediaStatusListener listener) {
            mListener = listener;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (Util.DEBUG) {
                Log.d(TAG, "playing tone completed");
            }
            if (mListener != null) {
                onStatus(new MediaStatusListener.Status(
                        MediaStatusListener.Status.TYPE.COMPLETION, 0, 0));
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (Util.DEBUG) {
                Log.d(TAG, "playing tone error: " + what + ", " + extra);
            }
            // The player is released on any error, so the next call starts with a new one.
            resetPlayer(getCameraData(), true);
            if (mListener != null) {
                onStatus(new MediaStatusListener.Status(
                        MediaStatusListener.Status.TYPE.ERROR, what, extra));
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion. With no listener, false is returned and onCompletion follows.
                return true;
            }
            return false;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (Util.VERBOSE) {
                Log.v(TAG, "playing tone info: " + what + ", " + extra);
            }
            if (mListener != null) {
                onStatus(new MediaStatusListener.Status(
                        MediaStatusListener.Status.TYPE.INFO, what, extra));
                return true;
            }
            return false;
        }

        private void onStatus(final MediaStatusListener.Status status) {
            // Hands the listener call to runOnUiThread instead of calling it directly from the
            // player callback.
            runOnUiThread(() -> mListener.onStatusCallback(status));
        }
    }
}
