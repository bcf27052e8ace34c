/*
 * Draws press feedback as a white pill made of a left half-circle, a stretched frame and a right
 * half-circle, all children of this texture. A press starts a grow animation that pushes the two
 * half-circles apart while widening the frame between them. A release fades all three out and
 * restores their resting geometry. The flag mPressed links onDown and onUp to the grow animation's
 * end callback, so a release during growth defers the fade until growth finishes. setViewSize must
 * run before loadTexture, getLayoutSize or any press, because those paths read mViewSize.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class TouchFeedbackTexture extends Texture {

    private final iRenderer mRenderer;

    /**
     * The opacity the shapes start at on press and the fade starts from, unless setInitialAlpha
     * replaces it.
     */
    private static final float INITIAL_ALPHA = 0.5f;
    /**
     * The fade's target opacity; also used as the zero the grow value is measured from.
     */
    private static final float MIN_ALPHA = 0.0f;

    private float mInitialAlpha = INITIAL_ALPHA;

    /**
     * The delay in milliseconds between onClick's synthetic down and up; it is shorter than
     * ANIM_GROW_TIME, so the up normally arrives mid-growth and the fade waits for the grow end.
     */
    private static final long CLICK_TIME = 50;
    public static final long ANIM_GROW_TIME = 200;
    private static final long ANIM_FADE_TIME = 500;

    private CircleTexture mCircleTextureLeft;
    private FrameTexture mFrameTexture;
    private CircleTexture mCircleTextureRight;
    /**
     * Holds running animations by id; hasAnimation(ANIM_GROW) is how onUp tells whether growth is
     * still running.
     */
    private AnimationTracker mAnimationTracker;
    private PreviewSize mViewSize;

    // handler to handle the events
    private Handler mHandler = new Handler();

    // definition of animations id
    private static final int ANIM_GROW = 0;
    private static final int ANIM_FADE = 1;

    // variables to keep track of the status
    private boolean mPressed = false;

    /**
     * Optional; every use is null-checked, so the texture works without one.
     */
    private ListAdapter.DataSetObserver mObserver;

    /**
     * Constructor of the TouchFeedbackTexture
     *
     * @param renderer the renderer that will render this texture
     */
    public TouchFeedbackTexture(iRenderer renderer) {
        super(renderer);
        mRenderer = renderer;
        // All three children start hidden and become visible only when a grow animation starts.
        mCircleTextureLeft = new CircleTexture(mRenderer, GlToolBox.Color.WHITE, false);
        mCircleTextureLeft.setVisibility(false);
        mFrameTexture = new FrameTexture(mRenderer, GlToolBox.Color.WHITE, false);
        mFrameTexture.setVisibility(false);
        mCircleTextureRight = new CircleTexture(mRenderer, GlToolBox.Color.WHITE, false);
        mCircleTextureRight.setVisibility(false);
        mAnimationTracker = new AnimationTracker();
    }

    /**
     * Used to set the view size needed to correctly draw the view asset
     * @param viewSize preview size
     */
    public void setViewSize(PreviewSize viewSize) {
        mViewSize = viewSize;
        // Half the view height is the half-circle radius, so the pill's height equals the view
        // height.
        float scale = mViewSize.height / 2f;
        mCircleTextureLeft.setPreScale(scale, scale, 1);
        mCircleTextureRight.setPreScale(scale, scale, 1);
    }

    /**
     * Sets the transparency of the initial color filling to the specified alpha
     *
     * @param alpha the transparency of the filling to be set
     */
    public void setInitialAlpha(float alpha) {
        mInitialAlpha = alpha;
    }

    @Override
    public void loadTexture() {
        mCircleTextureLeft.loadTexture();
        mCircleTextureRight.loadTexture();
        mFrameTexture.loadTexture();
        // Angles are set after loading: left spans 90 to 270 and right spans 270 to 90, giving the
        // two halves that cap the frame.
        mCircleTextureLeft.setAngles(90, 270);
        mCircleTextureRight.setAngles(270, 90);
        // Returns the children to zero offset and zero frame width, which needs mViewSize already
        // set.
        resetTextures();
    }

    @Override
    public void unloadTexture() {
        mCircleTextureLeft.unloadTexture();
        mCircleTextureRight.unloadTexture();
        mFrameTexture.unloadTexture();
    }

    /**
     * Returns the actual size of the layout in pixels (including any padding, border, decorations,
     * etc..)
     *
     * @return the width and height of the layout
     */
    @Override
    public PointF getLayoutSize() {
        return new PointF(mViewSize.width, mViewSize.height);
    }

    /**
     * Returns the coordinates of the rectangle containing the texture. It will be a rectangle
     * representing the position of the texture that will be the REAL (actual) hit surface of this
     * texture. This won't not take into account the transform that the texture has (via pre-scale
     * or post-scale, post-rotate etc..)
     *
     * @return the 4 coordinates representing the rectangle
     */
    @Override
    public synchronized RectWrapper getRect() {
        float width = getLayoutSize().x / 2f;
        float height = getLayoutSize().y / 2f;
        // The rectangle is centred on the origin; a 400x100 view gives left -200, top 50, right
        // 200, bottom -50.
        RectWrapper rect = new RectWrapper(-width, height, width, -height);
        return rect;
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Coordinates are mapped back through this texture's transforms before the action is read.
        event = undoMotionEventTransforms(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onDown();
                return true;
            case MotionEvent.ACTION_UP:
                onUp();
                return true;
            // Moves and every other action are not consumed and leave mPressed unchanged.
            default:
                return false;
        }
    }

    /**
     * Events management
     **/
    public synchronized void onDown() {
        // register touch pressed
        mPressed = true;

        // start the grow animation
        GeneralAnimation growAnim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {

            @Override
            public void applyValue(Animation animation, float value) {
                float scale = mViewSize.height / 2f;
                // The animated value runs from 0 to -(width/2 + height/2), and its magnitude minus
                // the radius is the frame's half-width. With a 400x100 view the radius is 50 and
                // the end value is -250, giving 200, half the width; while the magnitude is under
                // 50 the result is negative.
                float diameter = Math.abs(MIN_ALPHA - value) - scale;
                // Clamping keeps the circles together at the centre early in the growth; the int
                // cast drops fractional units.
                diameter = (int) Math.max(0, diameter );
                mFrameTexture.setPostScale(diameter, scale, 1);
                // Each half-circle is shifted by the frame's half-width so it sits on that end of
                // the frame.
                mCircleTextureLeft.setPostTranslation(-diameter, 0, 0);
                mCircleTextureRight.setPostTranslation(diameter, 0, 0);
            }

            public void onAnimationStart(Animation animation) {
                super.onAnimationStart(animation);
                // Alpha is reset here because a previous fade may have left it at zero.
                mCircleTextureLeft.setAlpha(mInitialAlpha);
                mCircleTextureRight.setAlpha(mInitialAlpha);
                mFrameTexture.setAlpha(mInitialAlpha);
                mCircleTextureLeft.setVisibility(true);
                mFrameTexture.setVisibility(true);
                mCircleTextureRight.setVisibility(true);
                if (mObserver != null) {
                    // Keeps frames coming for the whole growth; onAnimationEnd switches back to
                    // on-demand rendering.
                    mObserver.requestRenderContinuously(mFrameTexture);
                }
            };

            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                // Removing the grow entry lets a later onUp see the growth as finished and fade
                // directly.
                mAnimationTracker.cancelAnimation(ANIM_GROW);
                // if no longer pressed, fade out
                if(!mPressed){
                    // The release came during growth, so onUp left the fade to this callback.
                    fadeOut();
                } else {
                    if (mObserver != null) {
                        mObserver.requestRenderWhenDirty(mFrameTexture);
                    }
                }
            }

        }, ANIM_GROW_TIME, 0,-mViewSize.width/2f-mViewSize.height/2f,
                Animation.RepeatMode.RESTART, ANIM_GROW);
        // Growth decelerates, so the pill slows as it reaches full width.
        growAnim.setInterpolator(new DecelerateInterpolator(1.5f));
        growAnim.startAnimation(new Texture[] {mFrameTexture, mCircleTextureLeft,
                mCircleTextureRight}, mDisplayOrientation);
        // Registered under ANIM_GROW so onUp can look it up and the fade end can cancel it.
        mAnimationTracker.addAnimation(growAnim, ANIM_GROW);
        if (mObserver != null) {
            // Marks the scene dirty so the animation's first frame is drawn.
            mObserver.onDirty();
        }
    }

    public synchronized void onUp() {
        // register that the touch is no longer being pressed
        mPressed = false;
        // grow animation already finished
        if(!mAnimationTracker.hasAnimation(ANIM_GROW)){
            fadeOut();
        }

        if (mObserver != null) {
            mObserver.onDirty();
        }
    }

    /**
     * Sets the textures at the right default positions
     */
    private void resetTextures() {
        Vector3F pos = new Vector3F();
        float scale = mViewSize.height / 2f;
        mCircleTextureLeft.setPostTranslation(pos);
        mCircleTextureRight.setPostTranslation(pos);
        mFrameTexture.setPostTranslation(pos);
        mFrameTexture.setPostScale(0, scale, 0);
        mCircleTextureLeft.setPreScale(scale, scale, 1);
        mCircleTextureRight.setPreScale(scale, scale, 1);
    }

    /**
     * Fades out the feedback, making it invisible
     */
    private void fadeOut() {
        GeneralAnimation fadeAnim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            public void applyValue(Animation animation, float value) {
                mFrameTexture.setAlpha(value);
                mCircleTextureLeft.setAlpha(value);
                mCircleTextureRight.setAlpha(value);
            }

            public void onAnimationStart(Animation animation) {
                super.onAnimationStart(animation);
                // The starting alpha comes from mInitialAlpha, not from the shapes' current alpha.
                mCircleTextureLeft.setAlpha(mInitialAlpha);
                mFrameTexture.setAlpha(mInitialAlpha);
                mCircleTextureRight.setAlpha(mInitialAlpha);
                if (mObserver != null) {
                    mObserver.requestRenderContinuously(mFrameTexture);
                }
            };

            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                // Both ids are cleared so the next press starts from an empty tracker.
                mAnimationTracker.cancelAnimation(ANIM_GROW);
                mAnimationTracker.cancelAnimation(ANIM_FADE);
                // Restores zero offset and zero frame width so the next press grows from the
                // centre; alpha stays at the fade's final value.
                resetTextures();
                if (mObserver != null) {
                    mObserver.requestRenderWhenDirty(mFrameTexture);
                }
            }

        }, ANIM_FADE_TIME, mInitialAlpha, MIN_ALPHA, Animation.RepeatMode.RESTART, ANIM_FADE);
        // The fade accelerates, starting slowly and dropping off at the end.
        fadeAnim.setInterpolator(new AccelerateInterpolator());
        fadeAnim.startAnimation(new Texture[] {mFrameTexture, mCircleTextureLeft,  mCircleTextureRight},
                mDisplayOrientation);
        mAnimationTracker.addAnimation(fadeAnim, ANIM_FADE);
    }

    // ///////////////////////////////////////////////////////////////////////
    //
    // Draw functions
    //
    // ///////////////////////////////////////////////////////////////////////

    public void onClick() {
        onDown();
        // The Handler is bound to the looper of the thread that built this texture, so onUp runs
        // there after at least CLICK_TIME.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onUp();
            }
        }, CLICK_TIME);
    }

    @Override
    protected void onDraw(float[] viewMatrix, float[] projMatrix) {
        // This texture's model matrix is combined with the view matrix and passed to each child as
        // its view matrix, so each child's own transforms compose on top of it.
        android.opengl.Matrix.setIdentityM(mMvpMatrix, 0); // clear
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);  // M -> MV

        mCircleTextureLeft.draw(mMvpMatrix, projMatrix);
        mCircleTextureRight.draw(mMvpMatrix, projMatrix);
        mFrameTexture.draw(mMvpMatrix, projMatrix);
    }

    @Override
    public void onPreDraw(float[] viewMatrix, float[] projMatrix) {
        // Animations advance once per frame here, before onDraw reads the updated child
        // transforms.
        super.onPreDraw(viewMatrix, projMatrix);
        // update the different animations if any
        mAnimationTracker.animationUpdate(viewMatrix);
    }

    /**
     * Hides the feedback at once with zero alpha and restores the geometry; animations already in
     * the tracker are not cancelled.
     */
    public void resetFeedback() {
        mFrameTexture.setAlpha(MIN_ALPHA);
        mCircleTextureLeft.setAlpha(MIN_ALPHA);
        mCircleTextureRight.setAlpha(MIN_ALPHA);
        resetTextures();
    }

    public void setObserver(ListAdapter.DataSetObserver observer) {
        // A null observer turns off all render requests.
        mObserver = observer;
    }
}
