/*
 * Collects StateKeys into an ArraySet, which drops equal keys, and exposes them as a read-only
 * view.
 */
package com.motorola.camera.fsm.camera;

import android.support.annotation.NonNull;
import android.util.ArraySet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class StateKeyCollectionBuilder {
    private Set<StateKey> mKeys;

    public StateKeyCollectionBuilder() {
        mKeys = new ArraySet<>();
    }

    public StateKeyCollectionBuilder add(StateKey... keys) {
        mKeys.addAll(Arrays.asList(keys));

        return this;
    }

    public StateKeyCollectionBuilder add(@NonNull Collection<StateKey> keys) {
        mKeys.addAll(keys);

        return this;
    }

    public Collection<StateKey> build() {
        // The view wraps the live set, so later add calls on this builder also show up in
        // collections it already returned.
        return Collections.unmodifiableCollection(mKeys);
    }
}
