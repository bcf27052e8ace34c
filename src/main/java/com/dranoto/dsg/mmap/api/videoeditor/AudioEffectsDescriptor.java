/*
 * Mutable holder for one audio effect: its type, the interval it covers and its parameter list,
 * filled through the three-argument constructor or through chained setters that each return this.
 */
package com.dranoto.dsg.mmap.api.videoeditor;

public class AudioEffectsDescriptor {
    private static final String TAG = "com.dranoto.dsg.mmap.api.videoeditor.AudioEffectsDescriptor";
    // One of AudioEffectType types
    public AudioEffectType effectType;
    // the time interval the effect is applied to
    public Interval edlInterval;
    /**
     * The array reference is stored as given, so later changes the caller makes to its elements
     * show through.
     */
    public EffectParam[] paramList;


    public AudioEffectsDescriptor(){}

    public AudioEffectsDescriptor(AudioEffectType effectType, Interval edlInterval, EffectParam[] paramList) {
        this.effectType = effectType;
        this.edlInterval = edlInterval;
        this.paramList = paramList;
    }

    public AudioEffectsDescriptor setEffectType(AudioEffectType effectType) {
        this.effectType = effectType;
        return this;
    }

    public AudioEffectsDescriptor setEdlInterval(Interval edlInterval) {
        this.edlInterval = edlInterval;
        return this;
    }

    public AudioEffectsDescriptor setParamList(EffectParam[] paramList) {
        this.paramList = paramList;
        return this;
    }
}
