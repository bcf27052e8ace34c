package com.motorola.camera.ui.widgets.gl;

import com.motorola.camera.ui.widgets.gl.animations.Animation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps animations keyed by integer ID in a TreeMap, so updates run in ascending ID order. Every
 * public method is synchronized on this tracker.
 */
public class AnimationTracker {
    private Map<Integer, Animation> mAnimationMap;
    private List<Integer> mAnimationsToRemove;

    public AnimationTracker() {
        mAnimationMap = new TreeMap<Integer, Animation>();
        mAnimationsToRemove = new ArrayList<Integer>();
    }


    //#######################
    //## PUBLIC METHODS
    //#######################

    /**
     * Add animation to the map.
     * 
     * @param animObj Animation type that will be added to the map.
     * @param id ID that should be used to reference the animation.
     */
    public synchronized void addAnimation(Animation animObj, Integer id) {
        // Adding with an ID already in use replaces the earlier animation without cancelling it. A
        // null animation is stored and later dropped by animationUpdate.
        mAnimationMap.put(id, animObj);
    }

    /**
     * Update each animation in the map.
     * Will automatically remove any animations that are done from the map.
     * 
     * @param texMatrix Texture matrix that each animation should update.
     * @return Flag indicating that an animation was updated.
     */
    public synchronized boolean animationUpdate(float[] texMatrix) {
        if (mAnimationMap.isEmpty()) {
            return false;
        }
        // Step through the animation map and update each animation
        for (Map.Entry<Integer, Animation> animObj : mAnimationMap.entrySet()) {
            Animation anim = animObj.getValue();
            // An entry is dropped when its update returns false or its value is null. Keys are
            // collected here because removing during the entry iteration would throw
            // ConcurrentModificationException.
            if((anim == null) || !anim.animationUpdate(texMatrix)) {
                // If this animation is no longer valid, remove it from the list
                mAnimationsToRemove.add(animObj.getKey());
            }
        }
        // Remove any animations that are done
        for (Integer id : mAnimationsToRemove) {
            mAnimationMap.remove(id);
        }
        // The scratch list is reused across frames, so it is cleared to stop stale IDs being
        // removed next call.
        mAnimationsToRemove.clear();
        // Return that an animation was updated
        return true;
    }

    /**
     * Cancel the animation that references the specified ID.
     * 
     * @param id ID pointing to the animation to cancel.
     */
    public synchronized void cancelAnimation(Integer id) {
        Animation anim = mAnimationMap.get(id);
        if (anim != null) {
            // Cancelling leaves the entry in the map. It goes only when its next update reports it
            // finished.
            anim.cancelAnimation();
        }
    }

    /**
     * Cancel all animations currently in the map.
     */
    public synchronized void cancelAnimations() {
        // Step through the animation map TreeMap and cancel the animation
        for (Animation value : mAnimationMap.values()) {
            // Unlike animationUpdate, this does not check for null values, so a null stored by
            // addAnimation throws here.
            value.cancelAnimation();
        }
    }

    /**
     * Test if the map contains the specified ID as a key.
     * 
     * @param id ID to check for.
     * @return Flag indicating that the map contains the specified ID.
     */
    public synchronized boolean hasAnimation(Integer id) {
        return mAnimationMap.containsKey(id);
    }

    /**
     * Clear all animations from the map.
     */
    public synchronized void clearAnimations() {
        mAnimationMap.clear();
    }
}
