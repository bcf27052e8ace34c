/*
 * A mutable holder that pairs a PitchShiftProfile with a start and an end position. Each setter
 * returns this, so calls chain, e.g. new
 * PitchShiftInterval().setStartPosition(0).setEndPosition(100).
 */
package com.dranoto.aos;

public class PitchShiftInterval {
    /**
     * This is null until setPitchShiftProfile is called, and both positions default to 0. The
     * setters accept any values, including an end before the start.
     */
    private PitchShiftProfile pitchShiftProfile;
    private long startPosition;
    private long endPosition;

    public PitchShiftProfile getPitchShiftProfile() {
        return pitchShiftProfile;
    }

    public PitchShiftInterval setPitchShiftProfile(PitchShiftProfile pitchShiftProfile) {
        this.pitchShiftProfile = pitchShiftProfile;
        return this;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public PitchShiftInterval setStartPosition(long startPosition) {
        this.startPosition = startPosition;
        return this;
    }

    public long getEndPosition() {
        return endPosition;
    }

    public PitchShiftInterval setEndPosition(long endPosition) {
        this.endPosition = endPosition;
        return this;
    }
}
