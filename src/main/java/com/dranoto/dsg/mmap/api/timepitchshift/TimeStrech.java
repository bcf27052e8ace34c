/*
 * Streams audio through a native time-stretch and pitch-shift engine: init configures it from
 * TimeStrechInitParams, putData feeds input buffers and marks the last one, getData pulls
 * processed output, and uninit releases it. The Option constants are bit flags meant to be ORed
 * into one int, which init builds and hands to nativeInit.
 */
package com.dranoto.dsg.mmap.api.timepitchshift;

import java.nio.ByteBuffer;

public class TimeStrech {
    /**
     * Flags equal to 0 stand for the choice in effect when no other bit of that group is set, so
     * ORing them adds nothing; DefaultOptions is 0 for that reason, since every member is 0.
     */
    private static final int OptionChannelsTogether = 0x10000000;
    private static final int OptionChannelsApart = 0x00000000;
    private static final int OptionFormantShifted = 0x00000000;
    private static final int OptionFormantPreserved = 0x01000000;
    private static final int OptionPitchHighSpeed = 0x00000000;
    private static final int OptionPitchHighQuality = 0x02000000;
    private static final int OptionPitchHighConsistency = 0x04000000;
    private static final int OptionTransientsCrisp = 0x00000000;
    private static final int OptionTransientsMixed = 0x00000100;
    private static final int OptionTransientsSmooth = 0x00000200;
    private static final int OptionPhaseIndependent = 0x00002000;
    private static final int OptionPhaseLaminar = 0x00000000;
    private static final int OptionThreadingAuto = 0x00000000;
    private static final int OptionThreadingNever = 0x00010000;
    private static final int OptionThreadingAlways = 0x00020000;
    private static final int OptionProcessOffline = 0x00000000;
    private static final int OptionProcessRealTime = 0x00000001;
    private static final int OptionStretchElastic = 0x00000000;
    private static final int OptionStretchPrecise = 0x00000010;
    private static final int OptionDetectorCompound = 0x00000000;
    private static final int OptionDetectorPercussive = 0x00000400;
    private static final int OptionDetectorSoft = 0x00000800;
    private static final int OptionSmoothingOff = 0x00000000;
    private static final int OptionSmoothingOn = 0x00800000;
    private static final int OptionWindowStandard = 0x00000000;
    private static final int OptionWindowShort = 0x00100000;
    private static final int OptionWindowLong = 0x00200000;
    /**
     * Short window plus independent phase: 0x00100000 | 0x00002000 = 0x00102000.
     */
    private static final int PercussiveOptions = OptionWindowShort
            | OptionPhaseIndependent;
    private static final int DefaultOptions = OptionStretchElastic
            | OptionTransientsCrisp
            | OptionDetectorCompound
            | OptionPhaseLaminar
            | OptionThreadingAuto
            | OptionWindowStandard;

    private native int nativeInit(int sampleRate, int channels, int flags, int sampleDuration, double timeshiftRatio, double pitchshiftRatio);
    private native int nativePutData(ByteBuffer buffer, int isend);
    private native ByteBuffer nativeGetData();
    private native int nativeUninit();

    public int init(TimeStrechInitParams param) {
        // The flag word is fixed and ignores param: 0x00200000 | 0x00000001 = 0x00200001, long
        // window with real-time processing; only rates, channels and duration come from param.
        int flags = OptionWindowLong | OptionProcessRealTime;
        return nativeInit(param.sampleRate,param.channels,flags,param.sampleDuration,param.timeshiftratio,param.pitchshiftratio);
    }

    public int putData(ByteBuffer inBuffer, boolean isEnd){
        // The boolean is sent as 1 for the final buffer and 0 for every other one.
        return nativePutData(inBuffer,isEnd?1:0);
    }

    public ByteBuffer getData() {
        return nativeGetData();
    }

    public int uninit() {
        return nativeUninit();
    }

}
