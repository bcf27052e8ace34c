/*
 * Exposes a native audio mixer through thin wrappers that forward each call and drop every native
 * int result. It takes output info at init, source lists tagged with a source type, effect lists,
 * frame requests, seeks and an encode switch. Unlike AudioDecoder and AudioEncoder, it keeps no
 * handle on the Java side.
 */
package com.dranoto.dsg.mmap.api.audiomixer;

public class AudioMixer {
    private static final String TAG = "com.dranoto.dsg.mmap.api.audiomixer.AudioMixer";

    public void init(AudioMixerOutInfo inputParams) {
        nativeInit(inputParams);
    }

    public void close() {
        nativeClose();
    }

    public void setAudioSourceList(AudioSource[] inputSources, AudioSourceType soureType) {
        nativeSetAudioSourceList(inputSources, soureType);
    }

    public void setAudioEffectList(AudioEffect[] AudioEffects) {
        nativeSetAudioEffectList(AudioEffects);
    }

    public void getNextAudioFrame(GetNextAudioParam input) {
        nativeGetNextAudioFrame(input);
    }

    public void seekToTime(SeekParam input) {
        nativeSeekToTime(input);
    }

    /**
     * Both flags go to nativeNeedToEncodeOutput; isAddADTS is passed even when isEncode is false.
     */
    public void setEncodeOutputFrame(boolean isEncode, boolean isAddADTS) {
        nativeNeedToEncodeOutput(isEncode, isAddADTS);
    }

    private native int nativeInit(AudioMixerOutInfo inputParam);

    private native int nativeClose();

    private native int nativeSetAudioSourceList(AudioSource[] inputSources, AudioSourceType soureType);

    private native int nativeSetAudioEffectList(AudioEffect[] inputParam);

    private native int nativeGetNextAudioFrame(GetNextAudioParam inputParam);

    private native int nativeSeekToTime(SeekParam inputParam);

    private native int nativeNeedToEncodeOutput(boolean encode, boolean addADTS);

}
