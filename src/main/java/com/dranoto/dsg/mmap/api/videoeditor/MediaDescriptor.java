package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * One picture or video clip of the timeline, read by the native editor.
 */
public class MediaDescriptor {
    public String mediaPath;
    public FaceDescriptor faceDesc;
    public Interval edlInterval;
    public EffectsDescriptor[] segEffects;
    // Java code only checks whether these three hold anything; their elements are the engine's.
    public Object[] captionText;
    public Object[] colorFilter;
    public Object[] imageOverlay;
    /**
     * MediaRegistry scans these per clip to find the speed at a given time.
     */
    public MotionEffectsDescriptor[] motionEffects;
}
