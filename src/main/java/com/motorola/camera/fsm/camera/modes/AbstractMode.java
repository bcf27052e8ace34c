/*
 * Base class for camera modes: public final methods wrap abstract on* hooks that subclasses
 * implement, while the base owns a Bundle and a RequestBuilders store. createCaptureRequests lets
 * the subclass fill a new list, adds that list to the store and returns it. setupStreamingRequests
 * and setupCaptureRequest then run the subclass hook on each stored wrapper. teardown runs the
 * subclass hook before it clears the bundle. The required surface types come from
 * onSurfaceTypesRequired and can be split into master and slave types using each SurfaceType's
 * flag.
 */
package com.motorola.camera.fsm.camera.modes;

import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.ShotType;
import com.motorola.camera.StreamRequest;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.SurfaceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractMode {
    private static final String TAG = AbstractMode.class.getSimpleName();
    /**
     * Per-mode state; getModeBundle hands out this same instance, and teardown empties it.
     */
    private Bundle mBundle = new Bundle();
    private RequestBuilders mRequestBuilders = new RequestBuilders();

    public final void setup(FsmContext context) {
        onSetup(context);
    }

    protected abstract void onSetup(FsmContext context);

    /**
     * The hook runs first so the subclass can still read the bundle during teardown; the bundle is
     * cleared afterwards.
     */
    public final void teardown(FsmContext context) {
        onTeardown(context);
        mBundle.clear();
    }

    protected abstract void onTeardown(FsmContext context);

    public final CaptureRequest.Builder getBuilder(final int requestType) {
        return mRequestBuilders.getBuilder(requestType);
    }

    /**
     * The base ignores shotType and returns every stored capture builder; this method is not
     * final, so subclasses can choose requests per shot type.
     */
    public List<RequestWrapper> getCaptureRequests(final ShotType shotType) {
        return mRequestBuilders.getCaptureBuilders();
    }

    public final List<RequestWrapper> getStreamingRequests() {
        return mRequestBuilders.getStreamingWrappers();
    }

    public final void setStreamingRequests(final List<Integer> streamingRequests) {
        mRequestBuilders.setStreamingWrappers(streamingRequests);
    }

    public final  void clearBuilders() {
        mRequestBuilders.clearBuilders();
    }

    public final List<RequestWrapper> createCaptureRequests(FsmContext context,
            boolean addThirdCaptureFlag) {
        if (Util.DEBUG) {
            Log.d(TAG, this.toString() + ": will createCaptureRequests");
        }

        List<RequestWrapper> captureRequests = new ArrayList<>();

        onCreateCaptureRequests(context, captureRequests, addThirdCaptureFlag);

        // Stores the subclass's requests so that later getBuilder, getCaptureRequests and
        // setupCaptureRequest calls can see them; the same list is also returned to the caller.
        mRequestBuilders.addAll(captureRequests);

        return captureRequests;
    }

    protected abstract void onCreateCaptureRequests(FsmContext context,
            List<RequestWrapper> repeatingRequests, boolean addThirdCaptureFlag);

    public final void setupStreamingRequests(FsmContext context) {
        // The wrappers come from the store as set by setStreamingRequests, so this does nothing
        // until streaming requests are set.
        for (RequestWrapper wrapper : getStreamingRequests()) {
            onSetupStreamingRequests(context, wrapper);
        }
    }

    protected abstract void onSetupStreamingRequests(FsmContext context,
            final RequestWrapper wrapper);

    public final void setupCaptureRequest(FsmContext context, ShotType shotType) {
        for (RequestWrapper wrapper : getCaptureRequests(shotType)) {
            onSetupCaptureRequest(context, wrapper, shotType);
        }
    }

    public final void setupCaptureRequest(FsmContext context,
            RequestWrapper wrapper, ShotType shotType) {
        onSetupCaptureRequest(context, wrapper, shotType);
    }

    public final void setupReprocCaptureRequest(FsmContext context, ShotType shotType,
            CaptureRequest.Builder builder) {
        // The wrapper around the caller's builder is stored before the hook runs, so the hook and
        // later getBuilder lookups work on the same builder.
        final RequestWrapper wrapper = new RequestWrapper(4, 2, true);
        wrapper.mBuilder = builder;
        mRequestBuilders.setBuilder(wrapper);

        onSetupCaptureRequest(context, wrapper, shotType);
    }

    protected abstract void onSetupCaptureRequest(FsmContext context,
            final RequestWrapper wrapper, final ShotType shotType);

    public final StreamRequest createSessionSurfaces(FsmContext context) {
        return onCreateSessionSurfaces(context);
    }

    protected abstract StreamRequest onCreateSessionSurfaces(FsmContext context);

    public final void closeSessionSurfaces(FsmContext context) {
        onCloseSessionSurfaces(context);
    }

    protected abstract void onCloseSessionSurfaces(FsmContext context);

    /**
     * Returns the hook's collection as it is, unfiltered and possibly containing duplicates; the
     * master and slave variants below deduplicate.
     */
    public final Collection<SurfaceManager.SurfaceType> getAllRequiredSurfaceTypes() {
        return onSurfaceTypesRequired();
    }

    public final Collection<SurfaceManager.SurfaceType> getMasterRequiredSurfaceTypes() {
        return getRequiredSurfaceTypes(true);
    }

    public final Collection<SurfaceManager.SurfaceType> getSlaveRequiredSurfaceTypes() {
        return getRequiredSurfaceTypes(false);
    }

    protected abstract Collection<SurfaceManager.SurfaceType> onSurfaceTypesRequired();

    public Bundle getModeBundle() {
        return mBundle;
    }

    /**
     * The default skips no frames; subclasses may override this per camera id.
     */
    public int getPreviewFullFrameSkipCount(final String cameraId) {
        return 0;
    }

    /**
     * Calls the hook again on each use; the LinkedHashSet keeps first-seen order and drops
     * repeats, so [PREVIEW, SLV_PREVIEW, PREVIEW] gives [PREVIEW] for master and [SLV_PREVIEW] for
     * slave.
     */
    private Collection<SurfaceManager.SurfaceType> getRequiredSurfaceTypes(final boolean isMaster) {
        final Collection<SurfaceManager.SurfaceType> allRequiredTypes =
                onSurfaceTypesRequired();

        Set<SurfaceManager.SurfaceType> filteredTypes = new LinkedHashSet<>();
        for (SurfaceManager.SurfaceType ofType : allRequiredTypes) {
            if (isMaster ? ofType.isMasterType() : ofType.isSlaveType()) {
                filteredTypes.add(ofType);
            }
        }
        return filteredTypes;
    }
}
