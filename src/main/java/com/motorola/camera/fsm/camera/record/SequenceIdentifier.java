/*
 * Identifies a capture sequence by a number from a process-wide counter, its shot type and a shot
 * count, and can be passed in a Parcel. New sequences come from getNewInstance(ShotType).
 * Identifiers for single shots are derived with getNewInstance(seqId, shotCount), which keeps the
 * number and type. Because equals and hashCode include the shot count, shots of one sequence are
 * distinct keys.
 */
package com.motorola.camera.fsm.camera.record;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.motorola.camera.ShotType;

/**
 * Uniquely identifies a sequence of capture(s) captured for one action.
 */
public class SequenceIdentifier implements Parcelable {
    private final static int SEQUENCE_MAX = Short.MAX_VALUE;
    private final static int SEQUENCE_MIN = 0;
    /**
     * Shared by all instances; holds the last number handed out.
     */
    private static int mSequence = 0;
    public int mSeqId;
    public final ShotType mShotType;
    public final int mShotCount;

    /**
     * Creates an identifier with a new sequence id.
     *
     * @param shotType - the {@link ShotType} of this sequence
     */
    private SequenceIdentifier(@NonNull ShotType shotType) {
        mSeqId = getSequenceId();
        mShotType = shotType;
        mShotCount = 0;
    }

    /**
     * Creates an identifier for the given sequence id and shot count.
     */
    private SequenceIdentifier(int sequence, @NonNull ShotType shotType, int count) {
        mSeqId = sequence;
        mShotType = shotType;
        mShotCount = count;
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them (int, serializable type,
     * int); changing one order without the other breaks unparceling.
     */
    private SequenceIdentifier(Parcel in) {
        mSeqId = in.readInt();
        mShotType = (ShotType) in.readSerializable();
        mShotCount = in.readInt();
    }

    /**
     * Returns a monotonically increasing counter for capture sequences. It wraps around SEQUENCE_MAX
     */
    public static int getSequenceId() {
        // Increments first, then wraps: from 32766 the counter reaches 32767, which is reset to 0.
        // The values returned therefore run from 1 to 32766, then 0, 1 and so on, and 32767 is
        // never returned.
        mSequence++;
        if(mSequence == SEQUENCE_MAX) {
            mSequence = SEQUENCE_MIN;
        }
        return mSequence;
    }

    /**
     * Returns the counter without advancing it, so a video identifier shares the number last given
     * to a non-video sequence, or 0 if there has been none.
     */
    private static int getVideoSequenceId() {
        // No need to increase the sequence number.
        if(mSequence == SEQUENCE_MAX) {
            mSequence = SEQUENCE_MIN;
        }
        return mSequence;
    }

    public static SequenceIdentifier getNewInstance(ShotType shotType) {
        // Comparing ordinals sends only VIDEO to the non-advancing path.
        return new SequenceIdentifier(ShotType.VIDEO.ordinal() == shotType.ordinal() ? getVideoSequenceId() : getSequenceId(), shotType, 0);
    }

    public static SequenceIdentifier getNewInstance(SequenceIdentifier seqId, int shotCount) {
        return new SequenceIdentifier(seqId.mSeqId, seqId.mShotType, shotCount);
    }

    public static SequenceIdentifier getNewInstance(int sequence, ShotType shotType) {
        return new SequenceIdentifier(sequence, shotType, 0);
    }

    public static final Creator<SequenceIdentifier> CREATOR = new Creator<SequenceIdentifier>() {

        @Override
        public SequenceIdentifier createFromParcel(Parcel source) {
            return new SequenceIdentifier(source);
        }

        @Override
        public SequenceIdentifier[] newArray(int size) {
            return new SequenceIdentifier[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mSeqId);
        dest.writeSerializable(mShotType);
        dest.writeInt(mShotCount);
    }

    @Override
    public String toString() {
        return "SequenceIdentifier{" +
                "mSeqId=" + mSeqId +
                " mShotType=" + mShotType +
                " mShotCount=" + mShotCount +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SequenceIdentifier that = (SequenceIdentifier) o;

        return mSeqId == that.mSeqId && mShotCount == that.mShotCount && mShotType == that.mShotType;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares; for example, number 5, type hash h
        // and count 2 give 31 * (31 * 5 + h) + 2.
        int result = mSeqId;
        result = 31 * result + mShotType.hashCode();
        result = 31 * result + mShotCount;
        return result;
    }
}
