/*
 * Base class for a storage location, holding its type constant, its URI, a cached remaining space
 * and a needs-permission flag. Subclasses decide availability and removability and may override
 * the permission intent and the space calculation. The cached space is read and written through
 * two synchronized accessors, so both use the same object lock.
 */
package com.motorola.camera.saving.location;

import android.content.Intent;
import android.net.Uri;

public abstract class StorageLocation {
    public static final int UNKNOW = -1;
    public static final int INTERNAL = 1;
    public static final int SDCARD = 2;

    /**
     * Zero serves as the value for unavailable storage and is also the starting cache value, so a
     * new location reports no space until it is set.
     */
    protected static final long NO_SPACE = 0L;

    public @interface LOCATION_TYPE {}

    StoragePool mPile;

    protected long mRemainingSpace = NO_SPACE;
    protected boolean mNeedsPermission;

    @LOCATION_TYPE
    protected final int mLocation;
    protected final Uri mUri;

    StorageLocation(final @LOCATION_TYPE int location, final Uri uri) {
        mLocation = location;
        mUri = uri;
        // A location created without a URI counts as needing permission from the start.
        mNeedsPermission = mUri == null;
    }

    public abstract boolean isAvailable();

    public abstract boolean isRemovable();

    public Intent getPermissionIntent() {
        return null;
    }

    /**
     * The default reports no space; SdCard overrides this with a real filesystem measurement.
     */
    long calculateRemainingSpace() {
        return NO_SPACE;
    }

    /**
     * @return the remaining space for this location in bytes or {@link #NO_SPACE} if it is
     * not available
     */
    public synchronized long getRemainingSpace() {
        return mRemainingSpace;
    }

    public int getLocation() {
        return mLocation;
    }

    public Uri getUri() {
        return mUri;
    }

    public boolean needsPermission() {
        return mNeedsPermission;
    }

    /**
     * Package-private, so only classes in this package update the cache, under the same lock as
     * getRemainingSpace.
     */
    synchronized void setRemainingSpace(long space) {
        mRemainingSpace = space;
    }

    @Override
    public String toString() {
        // Calls the subclass's isAvailable and isRemovable, so the output reflects the live volume
        // state rather than cached fields.
        return "StorageLocation{" +
                "uri=" + mUri +
                ", location=" + mLocation +
                ", space=" + mRemainingSpace + " B" +
                ", isAvailable=" + isAvailable() +
                ", isRemovable=" + isRemovable() +
                ", needPermission=" + mNeedsPermission +
                '}';
    }
}
