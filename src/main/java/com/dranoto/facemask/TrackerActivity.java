package com.dranoto.facemask;

import android.content.Context;

/**
 * JNI bridge to the native face tracker: camera and capture frames go in, tracking runs natively.
 * The library (mmap_jni_fp) is loaded by FaceMaskEngine.
 */
public class TrackerActivity {
    // Held for the native side, which is handed this object on TrackerInit.
    private final Context context;

    public TrackerActivity(Context context) {
        this.context = context;
    }

    /**
     * Starts the tracker with its licence key file, its configuration and the face mesh's UV map.
     */
    public native void TrackerInit(String licensePath, String cfgPath, String uvObjPath);

    /**
     * format is a FrameFormat ordinal.
     */
    public static native void WriteFrameCamera(byte[] frame, int format);

    public static native void WriteFrameCapture(byte[] frame, int format);

    public static native float GetFps();

    public static native float GetDisplayFps();

    public static native String GetStatus();

    public static native void setLogLevel(int logLevel);

    public static native void TrackerStop();

    /**
     * flip is 1 for the front camera and 0 for the rear one.
     */
    public static native void setParameters(int width, int height, int orientation, int flip);

    /**
     * Static natives take no handle, so tracker state is held on the native side.
     */
    public static native void TrackFromCam();

    /**
     * Answers more than 0 when the theme file item in themeDirectory can be drawn for the mask.
     */
    public static native int isThemeSupported(int maskIndex, String item, String themeDirectory);
}
