/*
 * Holds settings and shared objects for one application session in a single instance that is
 * created eagerly and reached through getInstance. Callers read and write plain fields with no
 * synchronization. The preview flag changes only through setPreviewEx, because setPreview has an
 * empty body. The face descriptor map is handed out directly, so callers add and remove entries on
 * the shared map.
 */
package com.dranoto.dsg.sdk;

import android.util.Log;

import com.dranoto.dsg.mams.image.cache.ImageCache;
import com.dranoto.dsg.mmap.api.videoeditor.FaceDescriptor;
import com.dranoto.studio.view.MmsaGLSurfaceView;

import java.util.HashMap;
import java.util.Map;

/**
 * a global singleton object which can hold
 * per MMSA application session information
 */
public class Engine {
    private static final String TAG = Engine.class.getName();
    /**
     * Created when the class loads, so getInstance never returns null and every caller works on
     * this same object.
     */
    private final static Engine INSTANCE = new Engine();
    private boolean advancedMode = false;
    private boolean singleVideoMode = false;
    private boolean preview;
    private boolean useAysnDecoder = false;
    private boolean supportFastMotion = true;
    private MmsaGLSurfaceView mmsaGLSurfaceView;
    private ImageCache imageCache;
    /**
     * Created once and never replaced. getFaceDescriptorMap returns this map itself, so entries
     * one caller adds are seen by all the others.
     */
    private Map<String, FaceDescriptor> faceDescriptorMap=new HashMap<>();

    private Engine() {
    }

    public static Engine getInstance() {
        return INSTANCE;
    }

    /**
     * The argument is ignored and preview keeps its current value. Only setPreviewEx writes the
     * field.
     */
    @Deprecated
    public void setPreview(boolean preview) {}

    public boolean isPreview() {
        return preview;
    }

    public MmsaGLSurfaceView getMmsaGLSurfaceView() {
        return mmsaGLSurfaceView;
    }

    public void setPreviewEx(boolean preview) {
        this.preview = preview;
    }

    public void setMmsaGLSurfaceView(MmsaGLSurfaceView mmsaGLSurfaceView) {
        this.mmsaGLSurfaceView = mmsaGLSurfaceView;
    }

    public boolean isAdvancedMode() {
        return advancedMode;
    }

    public void setAdvancedMode(boolean advancedMode) {
        this.advancedMode = advancedMode;
    }

    public boolean isSingleVideoMode() {
        // Logs this instance's identity with the value, so reads can be matched to the writes
        // logged by setSingleVideoMode on the same object.
        Log.i(TAG, String.format("::isSingleVideoMode: %s,%b", this, singleVideoMode));
        return singleVideoMode;
    }

    public void setSingleVideoMode(boolean singleVideoMode) {
        // Before storing the value, logs the instance, entry 3 of the current thread's stack trace
        // and the new value, to record where the mode was changed.
        Log.i(TAG, String.format("::setSingleVideoMode: %s,%s,%b", this, Thread.currentThread().getStackTrace()[3], singleVideoMode));
        this.singleVideoMode = singleVideoMode;
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    public void setImageCache(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    public boolean isUseAysnDecoder() {
        return this.useAysnDecoder;
    }

    public void setUseAysnDecoder(boolean useAysnDecoder) {
        this.useAysnDecoder = useAysnDecoder;
    }

    public boolean isSupportFastMotion() {
        return supportFastMotion;
    }

    public void setSupportFastMotion(boolean supportFastMotion) {
        this.supportFastMotion = supportFastMotion;
    }

    public Map<String, FaceDescriptor> getFaceDescriptorMap() {
        return faceDescriptorMap;
    }
}
