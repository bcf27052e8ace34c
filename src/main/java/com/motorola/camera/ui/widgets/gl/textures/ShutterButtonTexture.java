/*
 * Combines a capture button, a video button and a circular progress ring into one GL texture whose
 * layout depends on a mode value. setMode stores the mode and swaps each button's resources,
 * visibility and long-click flag. Each button's anonymous subclass turns a tap into a Trigger
 * chosen by the mode at tap time, so the same tap either captures or switches mode. Touches are
 * mapped into local space and offered to the capture button first, then the video button.
 * startRecording runs a Handler loop that fills the ring over 7500 ms of unpaused time and then
 * dispatches an automatic VIDEO_CAPTURE trigger; pauseRecording and stopRecording end that loop.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.RecordingTime;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Rotation;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.ScaleAnimation;
import com.motorola.camera.ui.widgets.gl.animations.TranslateAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class ShutterButtonTexture extends Texture {
    private static final String TAG = ShutterButtonTexture.class.getSimpleName();

    /**
     * Duration in milliseconds shared by the translate and the two scale animations.
     */
    private static final int ANIM_DURATION = 200;
    /**
     * Multiplied by the surface density in getLayoutSize, so the gap scales with screen density.
     */
    private static final float PADDING = 19;

    /**
     * Both arrays are handed unchanged to ProgressTexture.setProgressAttr in setupTextures.
     */
    private static final float[] angles = { 0, 360 };
    private static final float[] radii = { 0.432f, 0.48f };
    private static final Rotation mProgressPreRotation = new Rotation(90, 0, 0, 1);
    private static final Rotation mProgressRotation = new Rotation(180, 0, 1, 0);
    /**
     * Resolved once when the class loads, so the application instance must already exist before
     * this class is first touched.
     */
    private static final int PROGRESS_COLOR = ARselfieApp.getInstance().getColor(
            R.color.video_progress_color);

    private AnimatedButtonTexture mCaptureTexture;
    private AnimatedButtonTexture mVideoTexture;
    private ProgressTexture mProgressTex;

    /**
     * Parent component handed to both buttons and to the renderer's render-mode requests.
     */
    private iGlComponent mGlComponent;

    @Override
    public void loadTexture() {
        mCaptureTexture.loadTexture();
        mVideoTexture.loadTexture();
        mProgressTex.loadTexture();

        enableClick(false, false);
        enableLongClick(false);
    }

    @Override
    public void unloadTexture() {
        mCaptureTexture.unloadTexture();
        mVideoTexture.unloadTexture();
        mProgressTex.unloadTexture();

        // Clearing the tracker keeps it from stepping animations on textures that are no longer
        // loaded.
        mAnimationTracker.clearAnimations();
    }

    @Override
    public PointF getLayoutSize() {
        PointF capSize = mCaptureTexture.getLayoutSize();
        PointF vidSize = mVideoTexture.getLayoutSize();
        // Example: surface width 1080, density 3, capture width 200, video width 150 gives (540 -
        // 57 - 150 - 100) / 2 = 116.5, then 116.5 - 75 + 150 + 200 = 391.5.
        float w = (mRenderer.getSurfaceSize().x / 2 - mRenderer.getSurfaceDensity() * PADDING
                - getMinViewSize() - getMaxViewSize() / 2)/2
                - getMinViewSize() / 2 + getMinViewSize() + getMaxViewSize();
        // Height is the taller of the two buttons, so neither is clipped vertically.
        float h = Math.max(capSize.y, vidSize.y);
        return new PointF(w, h);
    }

    @Override
    public synchronized RectWrapper getRect() {
        // The rect is centred on the post-translation; top is y + h and bottom is y - h, so y
        // grows upward here.
        Vector3F translation = getPostTranslation();
        PointF size = getLayoutSize();
        float w = size.x / 2;
        float h = size.y / 2;
        return new RectWrapper(translation.x - w, translation.y + h, translation.x + w,
                translation.y - h);
    }

    @Override
    protected void onDraw(float[] preMatrix, float[] projMatrix) {
        // Animations are stepped before the matrix is built so this frame uses their current
        // values.
        mAnimationTracker.animationUpdate(preMatrix);

        Matrix.setIdentityM(mMvpMatrix, 0);
        // Children are drawn with this combined matrix, so they move with the container.
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, preMatrix);

        // In photo mode changePhotoState gives the video button foreground 35, so it is neither
        // drawn nor clickable; this overrides any enableClick call every frame.
        if (mVideoTexture.getFgRes() != 35) {
            mVideoTexture.draw(mMvpMatrix, projMatrix);
            mVideoTexture.setClickable(true);
        } else {
            mVideoTexture.setClickable(false);
        }

        // The same check for the capture button against foreground 5, which changeVideoState
        // assigns.
        if (mCaptureTexture.getFgRes() != 5) {
            mCaptureTexture.draw(mMvpMatrix, projMatrix);
            mCaptureTexture.setClickable(true);
        } else {
            mCaptureTexture.setClickable(false);
        }

        // The ring is drawn last so it sits over both buttons; it only shows while recording.
        if (mProgressTex.isVisible()) {
            mProgressTex.draw(mMvpMatrix, projMatrix);
        }
    }

    @Override
    public void onPreDraw(float[] preMatrix, float[] projMatrix) {
        // Only the two buttons get the pre-draw pass; the progress ring does not.
        mCaptureTexture.onPreDraw(preMatrix, projMatrix);
        mVideoTexture.onPreDraw(preMatrix, projMatrix);
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        super.setDisplayOrientation(orientation);
        mCaptureTexture.setDisplayOrientation(orientation);
        mVideoTexture.setDisplayOrientation(orientation);
        mProgressTex.setDisplayOrientation(orientation);
    }

    @Override
    public void cancelTouch() {
        mCaptureTexture.cancelTouch();
        mVideoTexture.cancelTouch();
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Because of the short-circuit, the video button only sees the event when the capture
        // button did not handle it. The local copy is recycled right after, so children must not
        // keep it.
        MotionEvent transEvent = undoMotionEventTransforms(event);
        boolean handled = mCaptureTexture.onUiEvent(transEvent) || mVideoTexture.onUiEvent(transEvent);
        transEvent.recycle();
        return handled;
    }

    public synchronized void applyAlpha(boolean dimmed, boolean hideVideo) {
        // Setting the max alpha as well as the alpha caps later fades at the dimmed level; with
        // hideVideo the video button keeps its current alpha.
        float alpha = dimmed ? .5f : 1;
        mCaptureTexture.setMaxAlpha(alpha);
        mCaptureTexture.setAlpha(alpha);

        if (!hideVideo) {
            mVideoTexture.setMaxAlpha(alpha);
            mVideoTexture.setAlpha(alpha);
        }
    }

    private void setupTextures() {
        // The trigger is chosen from mMode when the button fires, not when the button is created.
        mCaptureTexture = new AnimatedButtonTexture(mRenderer, mGlComponent) {
            @Override
            protected Trigger getButtonEvent(long buttonDownTime, long buttonUpTime) {
                Trigger trigger = null;
                Bundle bundle = new Bundle();
                switch (mMode) {
                    // Mode 0: a shutter click carrying down and up times; a timer setting of 3
                    // becomes 3000 ms, and 0 leaves the TIMER key out.
                    case 0:
                        bundle.putLong("ON_DOWN", buttonDownTime);
                        bundle.putLong("ON_UP", buttonUpTime);
                        bundle.putSerializable("CAPTURE_TRIGGER", Trigger.TriggerType.SHUTTER_BTN);
                        int timer = (Integer) SettingsManager.get(SettingsManager.TIMER).getValue();
                        if (timer != 0) {
                            bundle.putInt("TIMER", timer * 1000);
                        }
                        trigger = new Trigger(Trigger.Event.SHUTTER_BUTTON_CLICKED, bundle);
                        break;
                    // Mode 1: tapping the capture button asks for a quick switch to mode 0. Any
                    // other mode returns null.
                    case 1:
                        bundle.putInt("MODE", 0);
                        bundle.putSerializable("SWITCH_MODE_TYPE", Trigger.SwitchModeType.QUICK);
                        trigger = new Trigger(Trigger.Event.SWITCH_MODE, bundle);
                        break;
                }
                return trigger;
            }

            @Override
            protected Trigger getButtonLongPressEvent(boolean isLongPressMode, long downTime, long upTime) {
                Trigger trigger = null;
                Bundle bundle = new Bundle();
                bundle.putBoolean("LONG_PRESS", isLongPressMode);
                bundle.putLong("ON_DOWN", downTime);
                bundle.putSerializable("CAPTURE_TRIGGER", Trigger.TriggerType.SHUTTER_BTN);
                if (Util.DEBUG) {
                    Log.d(TAG, String.format(
                            "isLongPress = %s, DownTime = %s and touchDuration = %s",
                            isLongPressMode, downTime, upTime - downTime));
                }
                trigger = new Trigger(Trigger.Event.LONG_PRESS, bundle);

                return trigger;
            }

            @Override
            protected String getTag() {
                return TAG;
            }
        };

        mVideoTexture = new AnimatedButtonTexture(mRenderer, mGlComponent) {
            // Mirrors the capture button: mode 0 asks for a quick switch to mode 1, mode 1 sends
            // VIDEO_CAPTURE with the tap times. There is no long-press override here.
            @Override
            protected Trigger getButtonEvent(long buttonDownTime, long buttonUpTime) {
                Trigger trigger = null;
                Bundle bundle = new Bundle();
                switch (mMode) {
                    case 0:
                        bundle.putInt("MODE", 1);
                        bundle.putSerializable("SWITCH_MODE_TYPE", Trigger.SwitchModeType.QUICK);
                        trigger = new Trigger(Trigger.Event.SWITCH_MODE, bundle);
                        break;
                    case 1:
                        bundle.putLong("ON_DOWN", buttonDownTime);
                        bundle.putLong("ON_UP", buttonUpTime);
                        bundle.putSerializable("CAPTURE_TRIGGER", Trigger.TriggerType.SHUTTER_BTN);
                        trigger = new Trigger(Trigger.Event.VIDEO_CAPTURE, bundle);
                        break;
                }
                return trigger;
            }

            @Override
            protected String getTag() {
                return TAG;
            }
        };

        // The ring starts empty and hidden; startRecording shows it and stopRecording hides it
        // again.
        mProgressTex = new ProgressTexture(mRenderer, PROGRESS_COLOR, -1);
        mProgressTex.setProgress(0);
        mProgressTex.setProgressAttr(angles, radii);
        mProgressTex.setPreRotation(mProgressPreRotation);
        mProgressTex.setRotation(mProgressRotation);
        mProgressTex.setVisibility(false);
    }

    /**
     * 0 selects the photo layout and 1 the video layout; other values change no button state and
     * make both buttons return a null trigger.
     */
    private int mMode;
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * Keys under which the three animations are registered in mAnimationTracker.
     */
    private static final int TRANSLATE_ANIM = 20;
    private static final int CAPTURE_SCALE_ANIM = 30;
    private static final int VIDEO_SCALE_ANIM = 40;

    public ShutterButtonTexture(iRenderer renderer, iGlComponent parent) {
        super(renderer);
        // Must be stored before setupTextures, because the buttons built there receive it.
        mGlComponent = parent;
        setupTextures();
    }

    public void setMode(int mode, Trigger.SwitchModeType type) {
        if (Util.DEBUG) {
            Log.d(TAG, "currentMode:" + mMode + " toMode:" + mode + " SwitchModeType:" + type);
        }
        // Set before changeButtonState so the buttons' tap handlers already see the new mode.
        mMode = mode;

        changeButtonState(mode);
    }

    private void changeButtonState(int mode) {
        switch (mode) {
            case 0:
                changePhotoState();
                break;
            case 1:
                changeVideoState();
                float videoHeight = mVideoTexture.getLayoutSize().y;
                // Scales the ring to a square the size of the video button's height, e.g. 150 by
                // 150.
                mProgressTex.setPreScale(videoHeight, videoHeight, 1);
                break;
        }
        setPostTranslation();
    }

    private void changePhotoState() {
        // The video button gets foreground 35, which onDraw checks to skip it; only the capture
        // button can be long-pressed in photo mode.
        setButtonResource(mVideoTexture, 2, 3, 35, -1);
        setButtonResource(mCaptureTexture, -1, -1, 30, 33);
        mCaptureTexture.setLongClickable(true);
        mVideoTexture.setLongClickable(false);

        mCaptureTexture.show();
        mVideoTexture.hide();
    }

    private void changeVideoState() {
        // The capture button gets foreground 5, which onDraw checks to skip it; only the video
        // button can be long-pressed in video mode.
        setButtonResource(mCaptureTexture, 2, 3, 5, -1);
        setButtonResource(mVideoTexture, 24, 24, 37, 37);
        mCaptureTexture.setLongClickable(false);
        mVideoTexture.setLongClickable(true);

        mCaptureTexture.hide();
        mVideoTexture.show();
    }

    private void translate(int mode) {
        if (shouldTranslate(mode)) {
            setPostTranslation(getEndPos(mode));
        }
    }

    private void setPostTranslation() {
        // All three children are put back at the container's origin, so they overlap at its
        // centre.
        mCaptureTexture.setPostTranslation(0, 0, 0);
        getMaxViewSize();
        getLayoutSize();
        getMinViewSize();
        getMaxViewSize();
        mVideoTexture.setPostTranslation(0, 0, 0);
        mProgressTex.setPostTranslation(0, 0, 0);
    }

    /**
     * Created on the constructing thread's looper, so progress updates run on that thread.
     */
    protected Handler mHandler = new Handler();
    /**
     * Progress is refreshed every 20 ms and reaches full at 7500 ms of unpaused time.
     */
    private static final int DELAY_MILLIS_PROGRESS = 20;
    private static final int RECORDING_TIME = 7500;

    private class UpdateProgressRunnable implements Runnable {
        private RecordingTime mTime;

        public UpdateProgressRunnable(RecordingTime startTime) {
            // Keeps its own RecordingTime built from the one passed to startRecording.
            this.mTime = new RecordingTime(startTime);
            if (Util.DEBUG) {
                Log.d(TAG, "RecordingTime:" + mTime);
            }
        }

        @Override
        public void run() {
            // Paused time is subtracted: start 10000, paused 500, now 14000 gives 3500 ms, so
            // progress is 3500 / 7500, about 0.47.
            long occured = SystemClock.elapsedRealtime() - mTime.getStartTime()
                    - mTime.getPauseDuration();
            if (occured <= RECORDING_TIME) {
                double s = occured / (double) (RECORDING_TIME);

                double progress = s > 1 ? 1 : s;
                mProgressTex.setProgress((float) progress);
                // Reposting itself keeps the loop going until pauseRecording clears the handler.
                mHandler.postDelayed(this, DELAY_MILLIS_PROGRESS);
            } else {
                // Clears the handler before dispatching, so no further update runs after the
                // automatic capture trigger.
                pauseRecording();

                Bundle bundle = new Bundle();
                bundle.putSerializable("CAPTURE_TRIGGER", Trigger.TriggerType.AUTO);
                Trigger trigger = new Trigger(Trigger.Event.VIDEO_CAPTURE, bundle);
                mRenderer.dispatchEvent(trigger);
            }
        }
    };

    public void startRecording(RecordingTime startTime) {
        // Re-applies the video-state resources so the button matches the recording look even if
        // the state changed since setMode.
        setButtonResource(mVideoTexture, 24, 24, 37, 37);

        mProgressTex.setVisibility(true);
        UpdateProgressRunnable r = new UpdateProgressRunnable(startTime);
        // Each call posts a new runnable whose timing starts from the given RecordingTime.
        mHandler.post(r);
    }

    public void pauseRecording() {
        // Passing null removes every callback and message posted on mHandler, not only the
        // progress runnable. The ring keeps its current fill and stays visible.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void stopRecording() {
        pauseRecording();

        // Resetting to 0 and hiding means the next startRecording begins from an empty ring.
        mProgressTex.setProgress(0);
        mProgressTex.setVisibility(false);
    }

    private synchronized void startAnimate() {
        if (shouldTranslate(mMode)) {
            if (Util.DEBUG) {
                Log.d(TAG, "startAnimate");
            }
            mAnimationTracker.clearAnimations();
            enableClick(false, false);

            final Vector3F animEndPos = getEndPos(mMode);

            TranslateAnimation translate = new TranslateAnimation(new AnimationCallbackAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mRenderer.requestRenderContinuesly(mGlComponent);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setPostTranslation(animEndPos);
                    mRenderer.requestRenderWhenDirty(mGlComponent);
                }
            }, ANIM_DURATION, getPostTranslation(), animEndPos, Animation.RepeatMode.RESTART, 0);
            translate.setInterpolator(new LinearInterpolator());

            ScaleAnimation cScale = new ScaleAnimation(null, ANIM_DURATION, mCaptureTexture
                    .getPostScale().x, 1, Animation.RepeatMode.RESTART, 0);
            cScale.setInterpolator(new DecelerateInterpolator());
            ScaleAnimation vScale = new ScaleAnimation(null, ANIM_DURATION, mVideoTexture
                    .getPostScale().x, 1, Animation.RepeatMode.RESTART, 0);
            vScale.setInterpolator(new DecelerateInterpolator());

            translate.startAnimation(ShutterButtonTexture.this, mDisplayOrientation);
            cScale.startAnimation(mCaptureTexture, mDisplayOrientation);
            vScale.startAnimation(mVideoTexture, mDisplayOrientation);

            mAnimationTracker.addAnimation(translate, TRANSLATE_ANIM);
            mAnimationTracker.addAnimation(cScale, CAPTURE_SCALE_ANIM);
            mAnimationTracker.addAnimation(vScale, VIDEO_SCALE_ANIM);
        }
    }

    private Vector3F getEndPos(int mode) {
        Vector3F animEndPos = getPostTranslation();
        float distance;
        switch (mode) {
            case 0:
                distance = Math.abs(animEndPos.x);
                break;
            case 1:
                distance = -getLayoutSize().x
                        + (mCaptureTexture.getLayoutSize().x + mVideoTexture.getLayoutSize().x) / 2;
                break;
            default:
                distance = 0;
                break;
        }
        animEndPos.add(distance, 0, 0);
        return animEndPos;
    }

    private boolean shouldTranslate(int mode) {
        switch (mode) {
            case 0: {
                return getPostTranslation().x == 0 ? false : true;
            }
            case 1: {
                return getPostTranslation().x == (-getLayoutSize().x + (mCaptureTexture
                        .getLayoutSize().x + mVideoTexture.getLayoutSize().x) / 2) ? false : true;
            }
        }
        return false;
    }

    public synchronized void enableClick(boolean captureButtonClickable, boolean videoButtonClickable) {
        // onDraw overwrites these flags on the next frame for whichever buttons it draws.
        mCaptureTexture.setClickable(captureButtonClickable);
        mVideoTexture.setClickable(videoButtonClickable);
    }

    public synchronized void enableLongClick(boolean captureButtonLongClickable) {
        // The same flag goes to both buttons; changePhotoState and changeVideoState set them
        // separately instead.
        mCaptureTexture.setLongClickable(captureButtonLongClickable);
        mVideoTexture.setLongClickable(captureButtonLongClickable);
    }

    public synchronized void show() {
        // onDraw still skips a button whose foreground marks it as hidden, even after show.
        mCaptureTexture.show();
        mVideoTexture.show();
    }

    public synchronized void hide() {
        mCaptureTexture.hide();
        mVideoTexture.hide();
    }

    public synchronized void animateShow() {
        // Mode 0 fades both buttons in; any mode other than 0 or 1 does nothing.
        switch (mMode) {
            case 0:
                mCaptureTexture.animateShow();
                mVideoTexture.animateShow();
                break;

            case 1:
                // Skip the capture button fade-in when the video button is already fully opaque
                if (mVideoTexture.getAlpha() == 1.0f) {
                    mCaptureTexture.show();
                } else {
                    mCaptureTexture.animateShow();
                }
                mVideoTexture.animateShow();
                break;
        }

    }

    public synchronized void animateHide() {
        // Both buttons fade out whatever the mode.
        mCaptureTexture.animateHide();
        mVideoTexture.animateHide();
    }

    @SuppressWarnings("unused")
    private float getMinScale() {
        PointF capSize = mCaptureTexture.getLayoutSize();
        PointF vidSize = mVideoTexture.getLayoutSize();

        float captureW = capSize.x;
        float videoW = vidSize.x;

        float minScale = Math.min(captureW, videoW) / Math.max(captureW, videoW);
        return minScale;
    }

    /**
     * The wider of the two buttons; getLayoutSize uses it in its width formula.
     */
    private float getMaxViewSize() {
        PointF capSize = mCaptureTexture.getLayoutSize();
        PointF vidSize = mVideoTexture.getLayoutSize();
        float w = Math.max(capSize.x, vidSize.x);
        return w;
    }

    /**
     * The narrower of the two buttons; getLayoutSize uses it in its width formula.
     */
    private float getMinViewSize() {
        PointF capSize = mCaptureTexture.getLayoutSize();
        PointF vidSize = mVideoTexture.getLayoutSize();
        return Math.min(capSize.x, vidSize.x);
    }

    private void setButtonResource(ButtonTexture button, int pressedBg, int pressBg, int fg,
            int normalBg) {
        // Arguments are passed on in the same order: pressed, press, foreground, normal.
        button.setButtonResources(pressedBg, pressBg, fg, normalBg);
    }
}
