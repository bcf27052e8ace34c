package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.os.SystemClock;

/**
 * Manages the behavior of the render loop with regard to dragging. Also flips
 * between enabled and disable states.
 */
public abstract class DragBehavior {

	private VelocityTracker mVelocityTracker = new VelocityTracker();
	private boolean mDragEnable;
	private long mLastSampleTime;

	/**
	 * drag call
	 *
	 * @param downLoc - initial location
	 * @param current - current drag value
	 * @param isDown - if the view is still being clicked.
	 * @param layer - the component being dragged
	 */
    public final void drag(PointF downLoc, float current, boolean isDown,
            iGlComponent layer) {
		final long now = SystemClock.uptimeMillis();
		// The first call starts a drag only if the pointer is still down. A release with no drag
		// in progress reports an error.
		if (!mDragEnable) {
			// Don't allow a drag to start if the user let go.
			if (!isDown) {
                onDragError();
                /* Failure has occurred*/
                return;
            }
            mDragEnable = true;
            mLastSampleTime = now;
			// Renders every frame during the drag, and the release switches back to dirty-only
			// rendering.
			layer.mRenderer.requestRenderContinuesly(layer);

            onDragStart(downLoc);
        } else if (!isDown) {
            mDragEnable = false;

			layer.mRenderer.requestRenderWhenDirty(layer);

			// The velocity queue is cleared after it is read, so the next drag starts with no old
			// samples.
			onDragEnd(mVelocityTracker.getAveragedVelocity());
			mVelocityTracker.clearVelocityQueue();
            /* Completed */
            return;
        }

		// Desensing runs before velocity tracking, so the velocity reflects the tuned value.
		current = onDragDesense(current);

        // Track the velocity of the drag.
        if (mLastSampleTime != now) {
            mVelocityTracker.addVelocity(current, now - mLastSampleTime);
            mLastSampleTime = now;
        }

        onDragApplyValue(current);
    }

	/**
	 * Provides the starting point for the drag.
	 */
	public void onDragStart(PointF point) {
	}

	/**
	 * Allows for another behavior to tune the raw bit before passing it on to
	 * velocity tracking and Animation.
	 */
	public float onDragDesense(float current) {
		return current;
	}

	/**
	 * Applies the tuned value.
	 */
	public abstract void onDragApplyValue(float current);

	/**
	 * Tells us the last read velocity
	 */
	public void onDragEnd(float velocity) {
	}

    /**
     * This is called when drag fails.
     */
    public void onDragError() {
    }

}
