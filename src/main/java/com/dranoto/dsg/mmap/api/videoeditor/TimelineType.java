package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * How the native editor builds its timeline; the Java code names only the manual build.
 */
public enum TimelineType {
    /**
     * The only timeline build the Java code selects.
     */
    E_MVVE_TIMELINE_MANUAL
}
