package com.dranoto.dsg.mmap.api.smp;

import android.view.Surface;

/**
 * The file SlowMotionPlayer plays and the surface its video decoder renders into.
 */
public class SlowMotionPlayerInitParam {
    public String videoFilePath;
    /**
     * The player's video decoder renders straight into this surface.
     */
    public Surface surface;
}
