package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * Video effect kinds the native editor knows; the Java code names only the crop effect.
 */
public enum EffectID {
    /**
     * The only kind the Java code sets, used with ParamIds.MVVEEffects_CropParams.
     */
    E_MVVE_CROP_EFFECT
}
