package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * Parameter ids of the native effects. The ordinals are the ids native code receives; the code
 * gives no other order, so the constants stand in the order the Java code uses them.
 */
public interface ParamIds {
    enum MVVEEffects_CropParams {
        /**
         * Reordering these changes the id native code receives for each crop coordinate.
         */
        ECrop_TexPosX0, ECrop_TexPosY0, ECrop_TexPosX3, ECrop_TexPosY3
    }

    enum MVVEMotionEffects_Uniform {
        EUniform_Speed
    }
}
