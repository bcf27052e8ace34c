/*
 * Shared constants for a storage folder and a capture-length limit.
 */
package com.dranoto.facemask;

import android.os.Environment;

import java.io.File;

public interface FaceMaskEngineConstants {
    File SDCARD_FACE_MASK = new File(Environment.getExternalStorageDirectory(), "FaceMask");
    /**
     * 15 × 1,000,000 gives 15,000,000 microseconds, which fits in an int before it widens to long.
     */
    long MAX_DURATION_US = 15 * 1000000; // 15 seconds
}
