/*
 * Builds a native transition for an effect mode in the constructor and reports whether a list of
 * files can take it, treating any nonzero native result as possible.
 */
package com.dranoto.dsg.mmap.api.transition;

public class MvTransition {

    private static final String TAG = "Transition";

    public native int nativeInit(int effectMode);

    public native int nativeIsTPossible(String[] filenames);

    public MvTransition(int transitionType) {
        nativeInit(transitionType);
    }

    public boolean isTransitionPossible(String[] filenames) {
        return nativeIsTPossible(filenames) != 0;
    }
}
