package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * Holds the media and preview settings last given to the editor, so that decoders can tell how far
 * apart in a clip's time the engine's frame requests will come.
 */
public class MediaRegistry {
    /**
     * Built when the class loads, so getInstance needs no locking.
     */
    private static final MediaRegistry INSTANCE = new MediaRegistry();
    // Speed parameters are in percent; a clip without a motion effect plays at 100.
    private static final int NORMAL_SPEED = 100;

    /**
     * Null until the first register call; until then every speed is NORMAL_SPEED.
     */
    private MediaDescriptor[] mMediaDescriptors;
    /**
     * 0 until a PreviewParam is registered; getIntervalAt treats 0 as no known rate.
     */
    private int mPreviewFrameRate;

    private MediaRegistry() {
    }

    public static MediaRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * The array order is the source id the engine later passes to the decoders.
     */
    public synchronized void register(MediaDescriptor[] mediaDescriptors) {
        // Holds the caller's array itself, so later changes to its elements show here.
        mMediaDescriptors = mediaDescriptors;
    }

    public synchronized void register(PreviewParam previewParam) {
        mPreviewFrameRate = previewParam.frameRate;
    }

    /**
     * The clip time in microseconds between one frame request and the next: one output frame at
     * frameRate (the preview's rate when the codec was given none), times the speed of the motion
     * effect covering timeUs. For example 30 fps at speed 800 gives 33333 * 8 = 266664. Without
     * any known rate the answer is 0.
     */
    public synchronized long getIntervalAt(int sourceId, long timeUs, int frameRate) {
        int rate = frameRate > 0 ? frameRate : mPreviewFrameRate;
        if (rate <= 0) {
            return 0;
        }
        long frameUs = 1000000L / rate;
        // Multiplying before dividing keeps fractional speeds: 33333 * 150 / 100 = 49999.
        return frameUs * getSpeedAt(sourceId, timeUs) / NORMAL_SPEED;
    }

    private int getSpeedAt(int sourceId, long timeUs) {
        if (mMediaDescriptors == null || sourceId < 0 || sourceId >= mMediaDescriptors.length) {
            return NORMAL_SPEED;
        }
        MotionEffectsDescriptor[] motionEffects = mMediaDescriptors[sourceId].motionEffects;
        if (motionEffects == null) {
            return NORMAL_SPEED;
        }
        // The first effect covering timeUs decides; later overlapping effects are not consulted.
        for (MotionEffectsDescriptor motionEffect : motionEffects) {
            Interval interval = motionEffect.effectInterval;
            // Start inclusive, end exclusive, as the pre-generator and the booster read them.
            if (timeUs < interval.startTimeMSec * 1000L
                    || timeUs >= interval.endTimeMSec * 1000L || motionEffect.paramList == null) {
                continue;
            }
            for (EffectParam param : motionEffect.paramList) {
                // Like the pre-generator, the first key of the speed parameter is the speed.
                if (param.paramId == ParamIds.MVVEMotionEffects_Uniform.EUniform_Speed.ordinal()) {
                    return param.seg[0].value;
                }
            }
        }
        return NORMAL_SPEED;
    }
}
