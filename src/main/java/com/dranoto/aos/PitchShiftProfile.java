/*
 * Enumerates voice presets, each holding four float parameters that apply pushes into a PitchShift
 * through its setters. getPitchShiftProfile turns a preset name back into its constant.
 */
package com.dranoto.aos;

public enum PitchShiftProfile {
    ORIGINAL,
    /**
     * Arguments are in the order f0Ratio, warping, f0Dynamic, speed. DEEP1 swaps THIN1's first two
     * values and DEEP4 swaps THIN4's. speed is 1 in every preset.
     */
    THIN1(1.414214f, 0.707107f, 1, 1),
    THIN2(1.6f, 0.6f, 1.3f, 1),
    THIN3(1.8f, 0.6f, 1.7f, 1),
    THIN4(2, 0.5f, 2.0f, 1),
    DEEP1(0.707107f, 1.414214f, 2, 1),
    DEEP2(0.6f, 1.6f, 1.7f, 1),
    DEEP3(0.6f, 1.8f, 1.3f, 1),
    DEEP4(0.5f, 2, 1, 1),
    GHOST(2, 1.2f, 0.5f, 1);

    /**
     * Only ORIGINAL keeps these 1.0 defaults, because it is built with the no-argument
     * constructor.
     */
    private float f0Ratio = 1.0f;
    private float warping = 1.0f;
    private float f0Dynamic = 1.0f;
    private float speed = 1.0f;

    PitchShiftProfile() {
    }

    PitchShiftProfile(float f0Ratio, float warping, float f0Dynamic, float speed) {
        this.f0Ratio = f0Ratio;
        this.warping = warping;
        this.f0Dynamic = f0Dynamic;
        this.speed = speed;
    }

    /**
     * All four setters are called in this order every time, ORIGINAL included, so ORIGINAL passes
     * 1.0 for each value.
     */
    public void apply(PitchShift pitchShift) {
        pitchShift.setF0Ratio(f0Ratio);
        pitchShift.setWarping(warping);
        pitchShift.setF0Dynamic(f0Dynamic);
        pitchShift.setSpeed(speed);
    }

    /**
     * Maps a name to a preset. Unknown names return null. A null name throws NullPointerException
     * from the string switch. "GHOST" maps to the GHOST preset like the others.
     */
    public static PitchShiftProfile getPitchShiftProfile(String name) {
        switch (name) {
            case "ORIGINAL":
                return PitchShiftProfile.ORIGINAL;
            case "THIN1":
                return PitchShiftProfile.THIN1;
            case "THIN2":
                return PitchShiftProfile.THIN2;
            case "THIN3":
                return PitchShiftProfile.THIN3;
            case "THIN4":
                return PitchShiftProfile.THIN4;
            case "DEEP1":
                return PitchShiftProfile.DEEP1;
            case "DEEP2":
                return PitchShiftProfile.DEEP2;
            case "DEEP3":
                return PitchShiftProfile.DEEP3;
            case "DEEP4":
                return PitchShiftProfile.DEEP4;
            case "GHOST":
                return PitchShiftProfile.GHOST;
        }
        // Matching is exact and case-sensitive, so "thin1" or " THIN1" also lands here.
        // Enum.valueOf would throw IllegalArgumentException for such names instead.
        return null;
    }
}
