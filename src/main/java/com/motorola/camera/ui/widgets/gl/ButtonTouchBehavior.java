/*
 * Turns raw MotionEvents into press, tap, long-press and drag callbacks for one texture's
 * on-screen rectangle, in the manner of an Android View's touch handling. onTouch keeps a bit set
 * of enable flags and a bit set of press states, and posts Runnables to a Handler for the delayed
 * checks (tap timeout, then long-press timeout) and for each callback it reports. The Runnables
 * read the shared touch location and time fields when they run, not when they are posted.
 * Subclasses receive results by overriding the empty protected hooks, and setTexture must be
 * called before touches arrive because hit tests read its rectangle.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

public class ButtonTouchBehavior {

	private static final String TAG = ButtonTouchBehavior.class.getSimpleName();

	/**
	 * Enable bits held in mFlags; with none of the three set, onTouch ignores every event.
	 */
	private static final int DISABLE = 0x000000;
	private static final int CLICKABLE = 0x000001;
	private static final int LONG_CLICKABLE = 0x000002;
	private static final int DRAGGABLE = 0x000004;
	private static final int ENABLE_MASK = 0x000007;

	/**
	 * Press-state bits held in mPressedState: PREPRESSED lasts until the tap timeout, PRESSED
	 * comes after it, and PRESSED_OUTSIDE records that the finger left the slop area.
	 */
	private static final int PREPRESSED = 0x000001;
	private static final int PRESSED = 0x000002;
	private static final int PRESSED_OUTSIDE = 0x000004;
	private static final int PRESSED_MASK = 0x000007;

	private static final int mTapTimeout = ViewConfiguration.getTapTimeout();
	private static final int mPressedStateDuration = ViewConfiguration.getPressedStateDuration();

	private Texture mTouchTexture;
	private int mFlags;
	private int mPressedState;
	private int mLongPressTimeout = ViewConfiguration.getLongPressTimeout();

	private long mOnDownTime = 0L;
	private long mEventTime = 0L;
	private PointF mTouchOffset = new PointF();
	private PointF mRawTouchLoc = new PointF();
	private PointF mDragOrigin = new PointF();
	private PointF mLastRawTouchLoc = new PointF();
	private PointF mTouchUp = new PointF();

	/**
	 * Built with no Looper argument, so it binds to the Looper of the thread that constructs this
	 * object, and every posted Runnable and hook runs on that thread.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}
	});

	private CheckForLongPress mPendingCheckForLongPress;

	private CheckForTap mPendingCheckForTap;

	private float mInitialTouchSlop = 0F;
	private final float mTouchSlop;

	private boolean mHasPerformedLongPress;
	private boolean mHasPerformedDrag;

	private UnsetPressedState mUnsetPressedState;

	private PerformTouchDown performTouchDown;
	private PerformTouchUp performTouchUp;
	private PerformSingleTap mPerformSingleTap;
	private EndDrag mEndDrag;
	private EndLongPress mEndLongPress;

	public void setTexture(Texture texture) {
		mTouchTexture = texture;
	}

	public Texture getTexture() {
		return mTouchTexture;
	}

	public void setClickable(boolean clickable) {
		if (clickable) {
			mFlags |= CLICKABLE;
		} else {
			mFlags &= ~CLICKABLE;
		}
	}

	public void setLongClickable(boolean longClickable) {
		if (longClickable) {
			mFlags |= LONG_CLICKABLE;
		} else {
			mFlags &= ~LONG_CLICKABLE;
		}
	}

	public void setDraggable(boolean draggable) {
		if (draggable) {
			mFlags |= DRAGGABLE;
		} else {
			mFlags &= ~DRAGGABLE;
		}
	}

	public void setInitialTouchSlop(float initialTouchSlop) {
		mInitialTouchSlop = initialTouchSlop;
	}

	public void setLongPressTimeout(int longPressTimeout) {
		mLongPressTimeout = longPressTimeout;
	}

	/**
	 * Masks out unknown bits in place, then reports true if any of PREPRESSED, PRESSED or
	 * PRESSED_OUTSIDE is set.
	 */
	public boolean isPressed() {
		mPressedState &= PRESSED_MASK;
		return mPressedState != 0;
	}

	public ButtonTouchBehavior() {
		mTouchSlop = ViewConfiguration.get(ARselfieApp.getInstance()).getScaledTouchSlop();
	}

	public boolean onTouch(MotionEvent ev) {
		if (Util.VERBOSE) {
			Log.v(TAG, "onTouch:" + ev + " " + toString());
		}

		if ((mFlags & ENABLE_MASK) == DISABLE) {
			return false;
		}

		final int action = ev.getAction();
		// After DOWN, events count only while a press is in progress, so a gesture that began
		// outside the button is never picked up midway.
		if (action != MotionEvent.ACTION_DOWN) {
			if ((mPressedState & PRESSED_MASK) == 0) {
				return false;
			}
		}
		final boolean clickable = (mFlags & CLICKABLE) == CLICKABLE;
		final boolean longClickable = (mFlags & LONG_CLICKABLE) == LONG_CLICKABLE;
		final boolean draggable = (mFlags & DRAGGABLE) == DRAGGABLE;
		final boolean prepressed = (mPressedState & PREPRESSED) == PREPRESSED;
		final boolean pressed = (mPressedState & PRESSED) == PRESSED;

		if (!(clickable || longClickable || draggable)) {
			return false;
		}

		final PointF touch = new PointF(ev.getX(), ev.getY());

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// The hit area is the texture rectangle grown on every side by mInitialTouchSlop; a
			// DOWN outside it is declined so another component can take it.
			if (!isTouched(touch, mInitialTouchSlop)) {
				return false;
			}
			mRawTouchLoc.set(ev.getX(), ev.getY());
			postTouchDownRunnable(ev.getEventTime());
			if (mPendingCheckForTap == null) {
				mPendingCheckForTap = new CheckForTap();
			}
			// Assigning rather than OR-ing clears any PRESSED_OUTSIDE left from an earlier
			// gesture; CheckForTap promotes this to PRESSED after mTapTimeout.
			mPressedState = PREPRESSED;
			mHasPerformedLongPress = false;
			mHasPerformedDrag = false;

			mHandler.postDelayed(mPendingCheckForTap, mTapTimeout);

			if (draggable) {
				mDragOrigin.set(mRawTouchLoc);
				mLastRawTouchLoc.set(mRawTouchLoc);
				// The drag origin and the last location both start at the down point, so the first
				// drag delta is measured from here.
				storeDragOffset(touch);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Leaving the rectangle grown by the system touch slop cancels the pending tap and
			// long press and shows the button unpressed, but later MOVE and UP events are still
			// accepted through PRESSED_OUTSIDE.
			if (!isTouched(touch, mTouchSlop)) {
				// Outside button
				// Remove any future long press checks
				removeTapCallback();
				if (pressed) {
					removeLongPressCallback();
					// Need to switch from pressed to not pressed
					mPressedState &= ~PRESSED;
					updateDrawableState();
				}
				mPressedState |= PRESSED_OUTSIDE;
			}
			// Drag right away if only draggable, otherwise once past the touch slop
			if (draggable
					&& (mHasPerformedDrag || (!clickable && !longClickable)
					|| isGreaterThenThreshold(ev))) {

				// A drag starts at once when the button is only draggable; otherwise it waits
				// until the finger is more than mTouchSlop from the origin, and after that every
				// MOVE continues it.
				mRawTouchLoc.set(ev.getX(), ev.getY());
				updateDragLocation();
			}

			break;
		case MotionEvent.ACTION_UP:
			if (mUnsetPressedState == null) {
				mUnsetPressedState = new UnsetPressedState();
			}

			if (pressed || prepressed) {
				removeTapCallback();
				if (!mHasPerformedLongPress) {
					// Remove any future long press checks
					removeLongPressCallback();
					// Single Tap will be performed in Run Call.
					if (clickable && !mHasPerformedDrag) {
						postSingleTapRunnable(ev.getEventTime());
					}
				} else {
					postEndLongPressRunnable(ev.getEventTime());
				}
				// An UP before the tap timeout still shows PRESSED for mPressedStateDuration so a
				// quick tap is visible; an UP after it clears the state on the next Handler turn.
				if (prepressed) {
					mPressedState |= PRESSED;
					updateDrawableState();
					mHandler.postDelayed(mUnsetPressedState, mPressedStateDuration);
				} else {
					mHandler.post(mUnsetPressedState);
				}
			} else if ((mPressedState & PRESSED_OUTSIDE) == PRESSED_OUTSIDE) { // outside button
				if (mHasPerformedLongPress) {
					postEndLongPressRunnable(ev.getEventTime());
				}
				mHandler.post(mUnsetPressedState);
			}

			if (mHasPerformedDrag) {
				postEndDragRunnable(ev.getEventTime());
			}
			// Touch-up is reported for every UP that reaches here, whether or not a tap, long
			// press or drag happened.
			mTouchUp.set(ev.getX(), ev.getY());
			postTouchUpRunnable(ev.getEventTime());
			break;
		case MotionEvent.ACTION_CANCEL:
			cancel();
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Resets the pressed state and removes any pending tap check.
	 */

	public void cancel() {
		// Cancel removes any pending long press check and ends an active drag.
		mPressedState = 0;
		updateDrawableState();
		removeTapCallback();
		removeLongPressCallback();
		if (mHasPerformedDrag) {
			postEndDragRunnable(SystemClock.uptimeMillis());
		}
	}

	/**
	 * Empty hook, called whenever the pressed bits change, so a subclass can redraw its pressed
	 * look.
	 */
	protected void updateDrawableState() {

	}

	protected void onChangePosition(PointF position) {

	}

	@Override
	public String toString() {
		return "mFlags:" + mFlags + " mPressedState:" + mPressedState + " mHasPerformedLongPress: "
				+ mHasPerformedLongPress + " mHasPerformedDrag: " + mHasPerformedDrag;
	}

	public void tapFocusInPreviewArea(PointF point) {
		onChangePosition(point);
	}

	/**
	 * The Runnable is created once and reused; the timestamp goes into a shared field that
	 * PerformTouchDown reads when it runs.
	 */
	private void postTouchDownRunnable(long time) {
		if (performTouchDown == null) {
			performTouchDown = new PerformTouchDown();
		}
		mOnDownTime = time;
		mHandler.post(performTouchDown);
	}

	private void postTouchUpRunnable(long time) {
		if (performTouchUp == null) {
			performTouchUp = new PerformTouchUp();
		}
		mEventTime = time;
		mHandler.post(performTouchUp);
	}

	private void postSingleTapRunnable(long time) {
		if (mPerformSingleTap == null) {
			mPerformSingleTap = new PerformSingleTap();
		}
		mEventTime = time;
		mHandler.post(mPerformSingleTap);
	}

	private void postEndDragRunnable(long time) {
		if (mEndDrag == null) {
			mEndDrag = new EndDrag();
		}
		mEventTime = time;
		mHandler.post(mEndDrag);
	}

	private void postEndLongPressRunnable(long time) {
		if (mEndLongPress == null) {
			mEndLongPress = new EndLongPress();
		}
		mEventTime = time;
		mHandler.post(mEndLongPress);
	}

	/**
	 * Clearing PREPRESSED as well as removing the callback keeps the state matching, since
	 * CheckForTap would otherwise have cleared it.
	 */
	private void removeTapCallback() {
		if (mPendingCheckForTap != null) {
			mPressedState &= ~PREPRESSED;
			mHandler.removeCallbacks(mPendingCheckForTap);
		}
	}

	private void removeLongPressCallback() {
		if (mPendingCheckForLongPress != null) {
			mHandler.removeCallbacks(mPendingCheckForLongPress);
		}
	}

	private boolean isTouched(PointF touch, float tolerance) {

		// Check if the touch is in the button
		RectWrapper rect = mTouchTexture.getRect();
		// A negative inset grows the rectangle: tolerance 10 turns a 100 by 50 rectangle into 120
		// by 70 around the same center.
		rect.inset(-tolerance, -tolerance);
		if (Util.VERBOSE) {
			Log.v(TAG, "isTouched:" + rect.contains(touch) + " " + rect);
		}
		return rect.contains(touch);
	}

	private void storeDragOffset(PointF point) {

		RectWrapper rect = mTouchTexture.getRect();

		// Offset from the touch to the rectangle center, so the dragged position keeps the same
		// grab point: center (100,100) touched at (90,110) gives offset (10,-10), and a later
		// touch at (200,200) yields position (210,190).
		mTouchOffset.set(rect.centerX() - point.x, rect.centerY() - point.y);
		if (Util.VERBOSE) {
			Log.v(TAG, "touch offset:" + mTouchOffset);
		}

	}

	private void updateDragLocation() {
		PointF delta = new PointF();
		// Delta is previous minus current, so moving 5 pixels right gives delta.x of -5.
		delta.set(mLastRawTouchLoc.x - mRawTouchLoc.x, mLastRawTouchLoc.y - mRawTouchLoc.y);
		mLastRawTouchLoc.set(mRawTouchLoc.x, mRawTouchLoc.y);

		Vector3F position = new Vector3F(mRawTouchLoc.x, mRawTouchLoc.y, 0);
		position.add(mTouchOffset.x, mTouchOffset.y, 0);
		// The end time passed here is whatever mEventTime last held, because MOVE does not update
		// it.
		onDrag(true, mDragOrigin, delta, position, mOnDownTime, mEventTime);
		mHasPerformedDrag = true;
	}

	private class CheckForTap implements Runnable {
		@Override
		public void run() {
			mPressedState &= ~PREPRESSED;
			mPressedState |= PRESSED;
			updateDrawableState();
			// The long-press timer starts only after the tap timeout, so a long press needs both
			// delays in total.
			if ((mFlags & LONG_CLICKABLE) == LONG_CLICKABLE) {
				postCheckForLongClick();
			}
		}
	}

	private void postCheckForLongClick() {
		mHasPerformedLongPress = false;
		if (mPendingCheckForLongPress == null) {
			mPendingCheckForLongPress = new CheckForLongPress();
		}
		mHandler.postDelayed(mPendingCheckForLongPress, mLongPressTimeout);
	}

	private class CheckForLongPress implements Runnable {
		@Override
		public void run() {
			// Still fires when only PRESSED_OUTSIDE is set, since isPressed counts that bit.
			if (isPressed()) {
				mEventTime = SystemClock.uptimeMillis();
				onLongPress(true, mRawTouchLoc, mOnDownTime, mEventTime);
				mHasPerformedLongPress = true;
				if (Util.VERBOSE) {
					Log.v(TAG, "CheckForLongPress:" + ButtonTouchBehavior.this.toString());
				}
			}
		}
	}

	private class UnsetPressedState implements Runnable {
		public void run() {
			mPressedState = 0;
			updateDrawableState();
		}
	}

	private class PerformTouchDown implements Runnable {
		@Override
		public void run() {
			onTouchDown(mRawTouchLoc, mOnDownTime);
		}
	}

	private class PerformTouchUp implements Runnable {
		@Override
		public void run() {
			onTouchUp(mTouchUp, mOnDownTime, mEventTime);
		}
	}

	protected void onTouchDown(PointF point, long timestamp) {

	}

	protected void onTouchUp(PointF point, long timestamp, long eventTime) {

	}

	private class PerformSingleTap implements Runnable {
		@Override
		public void run() {
			onSingleTap(mRawTouchLoc, mOnDownTime, mEventTime);
		}
	}

	protected void onSingleTap(PointF point, long timestamp, long eventTime) {

	}

	private class EndDrag implements Runnable {
		@Override
		public void run() {
			// Null points signal the end of the drag; the flag is cleared only after the hook
			// returns.
			onDrag(false, null, null, null, mOnDownTime, mEventTime);
			mHasPerformedDrag = false;
		}
	}

	protected void onDrag(boolean drag, PointF start, PointF difference, Vector3F end,
			long downTime, long eventTime) {
	}

	private class EndLongPress implements Runnable {
		@Override
		public void run() {
			onLongPress(false, null, mOnDownTime, mEventTime);
			if (Util.VERBOSE) {
				Log.v(TAG, "EndLongPress:" + ButtonTouchBehavior.this.toString());
			}
		}
	}

	protected void onLongPress(boolean longClick, PointF point, long timestamp, long eventTime) {

	}

	/**
	 * Euclidean distance from the drag origin: origin (0,0) and touch (6,8) give 10, which passes
	 * only if mTouchSlop is below 10.
	 */
	private boolean isGreaterThenThreshold(MotionEvent ev) {
		float deltaX = mDragOrigin.x - ev.getX();
		float deltaY = mDragOrigin.y - ev.getY();

		return Math.sqrt(deltaX * deltaX + deltaY * deltaY) > mTouchSlop;
	}
}
