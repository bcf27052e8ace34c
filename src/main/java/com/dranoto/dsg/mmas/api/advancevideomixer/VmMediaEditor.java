/*
 * Assigns each output frame a rectangle inside a 1.6 by 0.9 preview area, animates those
 * rectangles with ObjectAnimator when frames are added or removed, and turns each rectangle into
 * vertex and texture matrices at draw time. The frame-to-rectangle map is the shared state: a
 * layout pass replaces each frame's entry with a freshly animated Values, a removal animates the
 * existing entry out and then deletes it, and drawing reads whatever the entry holds at that
 * moment. Only frames with an entry are drawn, so a removed frame stays visible until its exit
 * animation ends or is cancelled. Started animators are tracked so a later change can cancel them
 * before starting new ones.
 */
package com.dranoto.dsg.mmas.api.advancevideomixer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.RectF;
import android.opengl.Matrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lays out up to four frames in a split preview and animates them when the output list changes.
 */

public class VmMediaEditor {
    private static final String TAG = VmMediaEditor.class.getName();

    /**
     * Preview area in layout units; 1.6:0.9 is 16:9, and every rectangle in this class, plus the
     * centring and scaling math in setMatrix, is expressed relative to these two values.
     */
    private static float PREVIEW_WIDTH = 1.6f;
    private static float PREVIEW_HEIGHT = 0.9f;


    /**
     * Duration in milliseconds given to every layout and removal animator.
     */
    private static int ANIMTION_TIME = 300;

    /**
     * Animated rectangle for one frame; a new instance covers the whole preview, which is also the
     * layout used for any list size the switches below do not handle.
     */
    public static class Values {
        public RectF rectF = new RectF(0, 0, PREVIEW_WIDTH, PREVIEW_HEIGHT);

        /**
         * ObjectAnimator finds these four setters through the property names "left", "top",
         * "right" and "bottom", so renaming them breaks every animation; start and end values are
         * always supplied, so no getters are needed.
         */
        public void setLeft(float left) {
            rectF.left = left;
        }

        public void setTop(float top) {
            rectF.top = top;
        }

        public void setRight(float right) {
            rectF.right = right;
        }

        public void setBottom(float bottom) {
            rectF.bottom = bottom;
        }

        /**
         * Resets both matrices, maps the full clip-space quad onto rectF, then crops the texture
         * to the rectangle's aspect. Example for the left half (0,0)-(0.8,0.9): centerX 0.4 gives
         * dx = -(0.8-0.4)/1.6*2 = -0.5 and scale_x = 0.5, so x in [-1,1] is scaled to [-0.5,0.5]
         * and then shifted to [-1,0]; rect y grows with clip-space y, so rect y=0 lands on clip
         * y=-1.
         */
        public void setMatrix(float[] mvp_matrix, float[] texture_matrix, TextureInfo ti) {
            Matrix.setIdentityM(mvp_matrix, 0);
            Matrix.setIdentityM(texture_matrix, 0);

            float dx = -(PREVIEW_WIDTH/2-rectF.centerX())/PREVIEW_WIDTH*2;
            float dy = -(PREVIEW_HEIGHT/2-rectF.centerY())/PREVIEW_HEIGHT*2;

            float scale_x = rectF.width() / PREVIEW_WIDTH;
            float scale_y = rectF.height() / PREVIEW_HEIGHT;

            // translateM followed by scaleM post-multiplies, so vertices are scaled first and
            // translated second; swapping the two calls would scale the offset as well.
            Matrix.translateM(mvp_matrix, 0, dx, dy, 0);
            Matrix.scaleM(mvp_matrix, 0, scale_x, scale_y, 1f);

            // A zero-height rectangle, as used by the grow-in and collapse animations, makes this
            // ratio infinite or NaN.
            float ratio = rectF.width() / rectF.height();
            float texture_ratio = ti.getAspecRatio();
            int rotate = ti.rotation;

            float tt_sx = 1, tt_sy = 1;

            // crop the texture so it fills the target rectangle without stretching
            if (rotate == 90 || rotate == 270) {
                // Rotated textures use the opposite comparison: a rectangle at least as wide as
                // texture_ratio crops x, otherwise y is cropped.
                if (ratio >= texture_ratio) {
                    tt_sx = texture_ratio / ratio;
                } else {
                    tt_sy = ratio / texture_ratio;
                }
            } else {
                // Upright textures: a rectangle narrower than the texture samples only a centred
                // horizontal band. Example: a 0.8x0.9 rect (ratio 0.889) with texture_ratio 1.778
                // gives tt_sx = 0.5 and tt_sy = 1.
                if (ratio <= texture_ratio) {
                    tt_sx = ratio / texture_ratio;
                } else {
                    tt_sy = texture_ratio / ratio;
                }
            }

            Matrix.scaleM(texture_matrix, 0, tt_sx, tt_sy, 1f);
            float tt_x = 1 / tt_sx;
            float tt_y = 1 / tt_sy;
            // Shifting by (1/s - 1)/2 before the scale maps u to (u + (1/s - 1)/2) * s, which
            // centres the sampled band; with tt_sx = 0.5 the shift is 0.5 and u in [0,1] becomes
            // [0.25,0.75].
            Matrix.translateM(texture_matrix, 0, (tt_x - 1f) * 0.5f, (tt_y - 1f) * 0.5f, 0);

            // In column-major order index 5 is the y scale and 13 the y offset, so negating one
            // and taking 1 minus the other mirrors v into 1 - v; with no y crop, 1 and 0 become -1
            // and 1.
            if (rotate == 0 || rotate == 180) {
                texture_matrix[5] = -texture_matrix[5];
                texture_matrix[13] = 1f - texture_matrix[13];
            }
        }
    }

    /**
     * Current rectangle per frame; having an entry is what makes drawFrames render a frame and
     * hasMedia return true.
     */
    Map<VmFrame, Values> mapEffectsTarget = new HashMap<>();
    /**
     * Animators started since the last cancel, guarded by its own monitor; finished ones stay
     * listed until the next cancel clears the list.
     */
    List<Animator> addedAnimators = new ArrayList<>();

    /**
     * Animates every frame of the list from its current position to its place in the new layout.
     *
     * @param list   the frames to show, in layout order
     * @param cancel whether running animations are cancelled first
     */
    public void onAddToOutputListChanged(List<VmFrame> list, boolean cancel) {
        // Cancelling freezes each frame's Values where it stopped, so the lookup below starts the
        // new move from that on-screen position; cancelling a pending removal also finishes it at
        // once.
        if (cancel) {
            cancleCurrentAnimation();
        }
        for (int index = 0; index < list.size(); index++) {
            Values newValues = new Values();
            // Target slots by list size: 2 gives left and right halves; 3 puts index 0 in the left
            // half at y 0.45-0.9, index 1 in the full-height right half and index 2 in the left
            // half at y 0-0.45; 4 gives quadrants, indices 0 and 1 at y 0.45-0.9 and 2 and 3 at y
            // 0-0.45. Any other size, including 1, keeps the full-preview default.
            switch (list.size()) {
                case 2:
                    switch (index) {
                        case 0:
                            newValues.rectF.left = 0;
                            newValues.rectF.top = 0;
                            newValues.rectF.right = PREVIEW_WIDTH / 2;
                            newValues.rectF.bottom = PREVIEW_HEIGHT;
                            break;
                        case 1:
                            newValues.rectF.left = PREVIEW_WIDTH / 2;
                            newValues.rectF.top = 0;
                            newValues.rectF.right = PREVIEW_WIDTH;
                            newValues.rectF.bottom = PREVIEW_HEIGHT;
                            break;
                    }
                    break;
                case 3:
                    switch (index) {
                        case 0:
                            newValues.rectF.left = 0;
                            newValues.rectF.top = PREVIEW_HEIGHT / 2;
                            newValues.rectF.right = PREVIEW_WIDTH / 2;
                            newValues.rectF.bottom = PREVIEW_HEIGHT;
                            break;
                        case 1:
                            newValues.rectF.left = PREVIEW_WIDTH / 2;
                            newValues.rectF.top = 0;
                            newValues.rectF.right = PREVIEW_WIDTH;
                            newValues.rectF.bottom = PREVIEW_HEIGHT;
                            break;
                        case 2:
                            newValues.rectF.left = 0;
                            newValues.rectF.top = 0;
                            newValues.rectF.right = PREVIEW_WIDTH / 2;
                            newValues.rectF.bottom = PREVIEW_HEIGHT / 2;
                            break;
                    }
                    break;
                case 4:
                    switch (index) {
                        case 0:
                            newValues.rectF.left = 0;
                            newValues.rectF.top = PREVIEW_HEIGHT / 2;
                            newValues.rectF.right = PREVIEW_WIDTH / 2;
                            newValues.rectF.bottom = PREVIEW_HEIGHT;
                            break;
                        case 1:
                            newValues.rectF.left = PREVIEW_WIDTH / 2;
                            newValues.rectF.top = PREVIEW_HEIGHT / 2;
                            newValues.rectF.right = PREVIEW_WIDTH;
                            newValues.rectF.bottom = PREVIEW_HEIGHT;
                            break;
                        case 2:
                            newValues.rectF.left = 0;
                            newValues.rectF.top = 0;
                            newValues.rectF.right = PREVIEW_WIDTH / 2;
                            newValues.rectF.bottom = PREVIEW_HEIGHT / 2;
                            break;
                        case 3:
                            newValues.rectF.left = PREVIEW_WIDTH / 2;
                            newValues.rectF.top = 0;
                            newValues.rectF.right = PREVIEW_WIDTH;
                            newValues.rectF.bottom = PREVIEW_HEIGHT / 2;
                            break;
                    }
                    break;
            }

            final VmFrame frame = list.get(index);
            // The stored Values is the instance the previous animator wrote into, so the move
            // starts from wherever that frame currently is.
            Values oldValues = mapEffectsTarget.get(frame);
            // New frames grow in from a zero-area strip: for 2 frames a zero-width line on the
            // right edge x=1.6, for 3 a zero-height line across the left half at y=0, for 4 one
            // across the right half at y=0. With one frame the start equals the full-preview
            // target, so nothing visibly moves.
            if (oldValues == null) {
                oldValues = new Values();
                switch (list.size()) {
                    case 2:
                        oldValues.rectF.left = PREVIEW_WIDTH;
                        oldValues.rectF.top = 0;
                        oldValues.rectF.right = PREVIEW_WIDTH;
                        oldValues.rectF.bottom = PREVIEW_HEIGHT;
                        break;
                    case 3:
                        oldValues.rectF.left = 0;
                        oldValues.rectF.top = 0;
                        oldValues.rectF.right = PREVIEW_WIDTH / 2;
                        oldValues.rectF.bottom = 0;
                        break;
                    case 4:
                        oldValues.rectF.left = PREVIEW_WIDTH / 2;
                        oldValues.rectF.top = 0;
                        oldValues.rectF.right = PREVIEW_WIDTH;
                        oldValues.rectF.bottom = 0;
                        break;
                }
            }

            PropertyValuesHolder pvh0 = PropertyValuesHolder.ofFloat("left", oldValues.rectF.left, newValues.rectF.left);
            PropertyValuesHolder pvh1 = PropertyValuesHolder.ofFloat("top", oldValues.rectF.top, newValues.rectF.top);
            PropertyValuesHolder pvh2 = PropertyValuesHolder.ofFloat("right", oldValues.rectF.right, newValues.rectF.right);
            PropertyValuesHolder pvh3 = PropertyValuesHolder.ofFloat("bottom", oldValues.rectF.bottom, newValues.rectF.bottom);

            // Each pass animates a fresh Values, so an uncancelled earlier animator keeps writing
            // to an object no longer in the map and cannot fight this one.
            Values currentValues = new Values();
            ObjectAnimator outAnimator = ObjectAnimator.ofPropertyValuesHolder(currentValues, pvh0, pvh1, pvh2, pvh3);
            synchronized (addedAnimators) {
                addedAnimators.add(outAnimator);
            }
            outAnimator.setDuration(ANIMTION_TIME);
            outAnimator.start();

            // Stored straight away, so drawFrames uses the animated rectangle the next time it
            // draws this frame.
            mapEffectsTarget.put(frame, currentValues);
        }
    }

    /**
     * Cancels each still-running animator and forgets all of them; cancelling a removal animator
     * fires its listener, which finishes that frame's removal synchronously.
     */
    private void cancleCurrentAnimation() {
        synchronized (addedAnimators) {
            for (Animator animator : addedAnimators) {
                if (animator.isRunning()) {
                    animator.cancel();
                }
            }
            addedAnimators.clear();
        }
    }

    /**
     * Animates a removed frame out of the preview and re-lays out the remaining frames.
     *
     * @param removePosition position the frame was removed from
     * @param movedVmFrame   the removed frame
     */
    public void onRemoveFromOutput(int removePosition,
                                   final VmFrame movedVmFrame,
                                   final List<VmFrame> outputList,
                                   final AdvanceVideoMixer mixer,
                                   boolean oldCancel) {
        // This must run before outputList.size() is read below, since cancelling a pending removal
        // takes that frame out of outputList.
        if (oldCancel) {
            cancleCurrentAnimation();
        }

        // If the removed frame has no Values it was never laid out, and only the remaining frames
        // are re-laid out.
        Values removeValues = mapEffectsTarget.get(movedVmFrame);
        Values values = new Values();

        if (removeValues != null) {
            // outputList holds the frames that remain; each case picks a collapsed exit rectangle
            // for the removed slot and, where noted, reorders the survivors so they move less.
            // Sizes above 3 leave the exit target at the full preview.
            switch (outputList.size()) {
                case 0: {//nothing left, remove at once without animation
                            onRemove(movedVmFrame, mixer, outputList);
                    // With removeValues null, only the layout pass on the empty list runs below,
                    // and it starts nothing.
                    removeValues = null;
                }
                break;
                case 1: {
                    // From two halves to one: the left frame collapses to a zero-width line at
                    // x=0, the right one to a line at x=1.6.
                    switch (removePosition) {
                        case 0:
                            values.rectF.left = 0;
                            values.rectF.top = 0;
                            values.rectF.right = 0;
                            values.rectF.bottom = PREVIEW_HEIGHT;
                            break;
                        case 1:
                            values.rectF.left = PREVIEW_WIDTH;
                            values.rectF.top = 0;
                            values.rectF.right = PREVIEW_WIDTH;
                            values.rectF.bottom = PREVIEW_HEIGHT;
                            break;
                    }
                }
                break;
                case 2: {
                    switch (removePosition) {
                        case 0: {//move 0 to the end of the list
                            // Trace: [A,B,C] minus A is [B,C]; moving C in front gives [C,B], so B
                            // keeps the full-height right half and C grows within the left half
                            // instead of crossing over. A collapses to a zero-height line at
                            // y=0.9.
                            outputList.add(1, outputList.remove(0));
                            values.rectF.left = 0;
                            values.rectF.top = PREVIEW_HEIGHT;
                            values.rectF.right = PREVIEW_WIDTH / 2;
                            values.rectF.bottom = PREVIEW_HEIGHT;
                        }
                        break;
                        case 1: {//remove 1,and keep the list
                            values.rectF.left = PREVIEW_WIDTH / 2;
                            values.rectF.top = PREVIEW_HEIGHT;
                            values.rectF.right = PREVIEW_WIDTH;
                            values.rectF.bottom = PREVIEW_HEIGHT;
                        }
                        break;
                        case 2: {//remove 2,and keep the list
                            values.rectF.left = 0;
                            values.rectF.top = 0;
                            values.rectF.right = PREVIEW_WIDTH / 2;
                            values.rectF.bottom = 0;
                        }
                        break;
                    }
                }
                break;
                case 3: {
                    switch (removePosition) {
                        case 0: //swap 0 and 1
                        {
                            // Trace from quadrants [A,B,C,D] minus A: [B,C,D] becomes [C,B,D], so
                            // C takes the left slot at y 0.45-0.9, B stretches to the full right
                            // half and D moves to the left slot at y 0-0.45.
                            outputList.add(0, outputList.remove(1));
                            values.rectF.left = 0;
                            values.rectF.top = PREVIEW_HEIGHT;
                            values.rectF.right = PREVIEW_WIDTH / 2;
                            values.rectF.bottom = PREVIEW_HEIGHT;
                        }
                        break;
                        case 1: //swap 1 and 2
                        {
                            // Trace: [A,C,D] becomes [A,D,C], so A and C keep their slots and only
                            // D grows into the full-height right half.
                            outputList.add(1, outputList.remove(2));
                            values.rectF.left = PREVIEW_WIDTH / 2;
                            values.rectF.top = PREVIEW_HEIGHT;
                            values.rectF.right = PREVIEW_WIDTH;
                            values.rectF.bottom = PREVIEW_HEIGHT;
                        }
                        break;
                        case 2: //remove 2
                        {
                            values.rectF.left = 0;
                            values.rectF.top = 0;
                            values.rectF.right = PREVIEW_WIDTH / 2;
                            values.rectF.bottom = 0;
                        }
                        break;
                        case 3://remove 3
                        {
                            values.rectF.left = PREVIEW_WIDTH / 2;
                            values.rectF.top = 0;
                            values.rectF.right = PREVIEW_WIDTH;
                            values.rectF.bottom = 0;
                        }
                        break;
                    }
                }
                break;
            }
        }

        if (removeValues != null) {
            //animate the removed frame out, then remove it
            PropertyValuesHolder pvh0 = PropertyValuesHolder.ofFloat("left", removeValues.rectF.left, values.rectF.left);
            PropertyValuesHolder pvh1 = PropertyValuesHolder.ofFloat("top", removeValues.rectF.top, values.rectF.top);
            PropertyValuesHolder pvh2 = PropertyValuesHolder.ofFloat("right", removeValues.rectF.right, values.rectF.right);
            PropertyValuesHolder pvh3 = PropertyValuesHolder.ofFloat("bottom", removeValues.rectF.bottom, values.rectF.bottom);

            // The exit animation writes into removeValues, the instance still in the map, so
            // drawFrames shows the frame shrinking in place.
            ObjectAnimator outAnimator = ObjectAnimator.ofPropertyValuesHolder(removeValues, pvh0, pvh1, pvh2, pvh3);

            synchronized (addedAnimators) {
                addedAnimators.add(outAnimator);
            }

            outAnimator.setDuration(ANIMTION_TIME);

            // End and cancel both finish the removal, so the frame is dropped from the map and
            // outputList either way, even when a later change cancels this animation.
            outAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    onRemove(movedVmFrame, mixer, outputList);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    onRemove(movedVmFrame, mixer, outputList);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            outAnimator.start();
            // The survivors are laid out without cancelling, which would stop this exit animation;
            // the removed frame is appended only afterwards, so it gets no layout slot yet stays
            // in outputList until onRemove takes it out.
            onAddToOutputListChanged(outputList, false);
            outputList.add(movedVmFrame);
        } else {
            // No exit animation to run: only the remaining frames are re-laid out.
            onAddToOutputListChanged(outputList, false);
        }
    }

    /**
     * Dropping the map entry stops drawFrames from drawing the frame; removing it from outputList
     * does nothing if it is absent, and the frame is then passed to mixer.pause.
     */
    private void onRemove(final VmFrame frame, AdvanceVideoMixer mixer, List<VmFrame> outputList) {
        //remove the map
        mapEffectsTarget.remove(frame);
        outputList.remove(frame);
        mixer.pause(frame);
    }

    /**
     * Returns the map's live key view, so it changes as frames are laid out or removed and
     * includes frames still animating out.
     */
    public Set<VmFrame> mediaPlayers() {
        return mapEffectsTarget.keySet();
    }

    /**
     * True while any frame has a rectangle, including one still animating out.
     */
    public boolean hasMedia() {
        return !mapEffectsTarget.isEmpty();
    }

    private Values getTarget(VmFrame mp) {
        return mapEffectsTarget.get(mp);
    }

    /**
     * Draws each listed frame that has a rectangle and skips the rest, using effector for EXTERNAL
     * textures and effector1 for every other type.
     */
    public void drawFrames(List<? extends VmFrame> renderList, final VmTextureRender effector, final VmTextureRender effector1) {
        for (int i = 0; i < renderList.size(); i++) {
            final VmFrame vmFrame = renderList.get(i);

            final Values target = getTarget(vmFrame);
            if (target == null) {
                continue;
            }
            final TextureInfo textureInfo = vmFrame.getTextureInfo();
            VmTextureRender render;
            switch (textureInfo.type){
                case EXTERNAL:
                    render = effector;
                    break;
                default:
                    render = effector1;
                    break;
            }
            // The matrices are filled through the callback, which reads target when invoked, so
            // the frame is placed wherever its animator last wrote.
            render.drawFrame(textureInfo, new VmTextureRender.DrawFrameHandler() {
                @Override
                public void onBeforeSetVPMatrix(float[] vp_matrix, float[] texture_matrix) {
                    target.setMatrix(vp_matrix, texture_matrix, textureInfo);
                }
            }, 1f);
        }
    }

    public void addTransition(VmFrame source, VmFrame target) {
    }

    public void removeTransition(int source, int target) {
    }
}
