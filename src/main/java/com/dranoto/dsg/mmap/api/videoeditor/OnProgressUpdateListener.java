package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * Progress of a preview or a save: state 0 carries the progress in percent, other states report
 * how a save ended.
 */
public interface OnProgressUpdateListener {
    /**
     * Check state first: a non-zero state reports the end of a save, not progress.
     */
    void onProgressUpdate(int state, float progress);
}
