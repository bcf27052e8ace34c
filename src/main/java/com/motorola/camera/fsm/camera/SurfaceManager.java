/*
 * Keeps, for each surface type, a weak reference to the most recently registered Surface, so a
 * lookup returns null once that Surface has been garbage-collected. setSurface records an entry
 * from a SurfaceHolder. getSurface and getSurfaces read entries back, and hasAllSurfaces checks
 * that a set of types all have live surfaces. clearSurfaces empties the map and can optionally
 * keep the CAPTURE entry.
 */
package com.motorola.camera.fsm.camera;

import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.motorola.camera.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class SurfaceManager {
    private static final String TAG = SurfaceManager.class.getSimpleName();

    /**
     * Bundles a surface with its type, size and format; setSurface stores only the type and
     * surface, so the size and format appear only in the debug text.
     */
    public static class SurfaceHolder {
        final SurfaceType mSurfaceType;
        final Surface mSurface;
        final Size mSize;
        final int mImageFormat;

        public SurfaceHolder(final SurfaceType surfaceType, final Surface surface,
                final Size size, final int imageFormat) {
            mSurfaceType = surfaceType;
            mSurface = surface;
            mSize = size;
            mImageFormat = imageFormat;
        }

        @Override
        public String toString() {
            return "SurfaceHolder{" +
                    "surfaceType:" + mSurfaceType +
                    " surface:" + mSurface +
                    " size:" + mSize +
                    " imageFormat:" + mImageFormat +
                    "}";
        }
    }

    /**
     * Each type carries a master or slave flag; SLV_PREVIEW and SLV_FULL_YUV are the only slave
     * types, and AbstractMode splits required types by this flag.
     */
    public enum SurfaceType {
        PREVIEW(true),
        MINI_PREVIEW(true),
        POSTVIEW(true),
        CAPTURE(true),
        VIDEO(true),
        FULL_YUV(true),
        GAIN_DETECT(true),
        SLV_PREVIEW(false),
        SLV_FULL_YUV(false);

        private final boolean mIsMaster;
        SurfaceType(final boolean isMaster) {
            mIsMaster = isMaster;
        }

        public boolean isMasterType() {
            return mIsMaster;
        }

        public boolean isSlaveType() {
            return !mIsMaster;
        }
    }

    /**
     * Values are weak so this map never keeps a Surface alive on its own; there is one entry per
     * type, and a later setSurface for the same type replaces the earlier one.
     */
    private HashMap<SurfaceType, WeakReference<Surface>> mCaptureMap =
            new HashMap<>();

    public void setSurface(final SurfaceHolder surfaceHolder) {
        if (Util.DEBUG) {
            Log.d(TAG, "setCaptureSurface " + surfaceHolder);
        }

        mCaptureMap.put(surfaceHolder.mSurfaceType, new WeakReference<>(surfaceHolder.mSurface));
    }

    public Surface getSurface(final SurfaceType type) {
        WeakReference<Surface> ref = mCaptureMap.get(type);
        if (ref == null) {
            return null;
        }
        // Null here covers both cases: a type that was never set, and one whose surface has been
        // collected.
        return ref.get();
    }

    /**
     * The result follows the iteration order of types and skips unset or collected entries, so it
     * can be shorter than types, and a duplicated type yields a duplicated surface.
     */
    public List<Surface> getSurfaces(final Collection<SurfaceType> types) {
        List<Surface> surfaces = new ArrayList<>();
        for (SurfaceType type : types) {
            WeakReference<Surface> ref = mCaptureMap.get(type);
            if ((ref != null) && (ref.get() != null)) {
                surfaces.add(ref.get());
            }
        }
        return surfaces;
    }

    public void clearSurfaces() {
        clearSurfaces(true);
    }

    /**
     * With clearCapture false, the CAPTURE reference is saved before the clear and put back after
     * it; for example, a map holding PREVIEW and CAPTURE ends up holding only CAPTURE.
     */
    public void clearSurfaces(boolean clearCapture) {
        WeakReference<Surface> capture = null;
        if (!clearCapture) {
            capture = mCaptureMap.get(SurfaceType.CAPTURE);
        }

        mCaptureMap.clear();

        if (!clearCapture && capture != null) {
            mCaptureMap.put(SurfaceType.CAPTURE, capture);
        }
    }

    /**
     * Returns true for an empty collection; the loop checks every type without stopping early, and
     * any missing or collected surface makes the result false.
     */
    public boolean hasAllSurfaces(final Collection<SurfaceType> surfaceTypesRequired) {
        boolean hasAllSurfaces = true;

        for (SurfaceType requiredType : surfaceTypesRequired) {
            WeakReference<Surface> ref = mCaptureMap.get(requiredType);
            hasAllSurfaces &= (ref != null) && (ref.get() != null);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "hasAllSurfaces: " + hasAllSurfaces);
        }
        return hasAllSurfaces;
    }
}
