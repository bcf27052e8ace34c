package com.dranoto.dsg.mmap.api.audiomixer;

/**
 * Progress of AudioMixerApp.save, as a percentage, with the source it comes from.
 */
public interface OnProgressUpdateListener {
    /**
     * Look at progressSrc before combining percentages that come from different sources.
     */
    void onProgressUpdate(int progressSrc, float progress);
}
