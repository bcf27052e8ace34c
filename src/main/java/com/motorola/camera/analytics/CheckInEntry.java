/*
 * Wraps one typed key/value pair for a check-in event, with a nested subclass for each supported
 * value type: String, Long, Double, Integer and Boolean. Each subclass's setValue hands its pair
 * to the CheckinEvent overload that matches its value type, so mixed entries can all be applied to
 * one event through the abstract method. Entries sort by key only, while equality and hashing also
 * take the value and the concrete class into account.
 */
package com.motorola.camera.analytics;

/**
 * Convenience abstraction for an entry into a {@link CheckinEvent}.
 */
public abstract class CheckInEntry<T> implements Comparable<CheckInEntry>{

    String mKey;
    T mValue;

    public CheckInEntry(String key, T value) {
        mKey = key;
        mValue = value;
    }

    /**
     * Implementations write this entry's key and value into the given event, and any
     * UnsupportedException from the event passes through to the caller.
     */
    public abstract void setValue(CheckinEvent event) throws UnsupportedException;

    @Override
    public String toString() {
        return "CheckInEntry[" + mKey + ":" + mValue +"]";
    }

    @Override
    public int compareTo(CheckInEntry another) {
        // Ordering looks only at the key, so two entries with the same key and different values
        // compare as 0 even though equals returns false, and a sorted set would keep only one of
        // them.
        return mKey.compareTo(another.mKey);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes rather than using instanceof means a CheckInIntEntry and a
        // CheckInLongEntry never match, even when key and numeric value agree.
        if (o == null || getClass() != o.getClass()) return false;

        CheckInEntry that = (CheckInEntry) o;

        if (mKey != null ? !mKey.equals(that.mKey) : that.mKey != null) return false;
        if (mValue != null ? !mValue.equals(that.mValue) : that.mValue != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields equals checks, with multiplier 31, so a null key with a
        // null value hashes to 0.
        int result = mKey != null ? mKey.hashCode() : 0;
        result = 31 * result + (mValue != null ? mValue.hashCode() : 0);
        return result;
    }

    // The following are subclasses for each of the supported check in value types
    public static class CheckInStringEntry extends CheckInEntry<String> {

        public CheckInStringEntry(String key, String value) {
            super(key, value);
        }

        @Override
        public void setValue(CheckinEvent event) throws UnsupportedException {
            event.setValue(mKey, mValue);
        }
    }

    public static class CheckInLongEntry extends CheckInEntry<Long> {

        public CheckInLongEntry(String key, Long value) {
            super(key, value);
        }

        @Override
        public void setValue(CheckinEvent event) throws UnsupportedException {
            // The Long static type of mValue picks CheckinEvent.setValue(String, Long); for
            // example, key "SEQ" with 5L reaches the reflected setValue(String, long).
            event.setValue(mKey, mValue);
        }
    }

    public static class CheckInDoubleEntry extends CheckInEntry<Double> {

        public CheckInDoubleEntry(String key, Double value) {
            super(key, value);
        }

        @Override
        public void setValue(CheckinEvent event) throws UnsupportedException {
            event.setValue(mKey, mValue);
        }
    }

    public static class CheckInIntEntry extends CheckInEntry<Integer> {

        public CheckInIntEntry(String key, Integer value) {
            super(key, value);
        }

        @Override
        public void setValue(CheckinEvent event) throws UnsupportedException {
            event.setValue(mKey, mValue);
        }
    }

    public static class CheckInBoolEntry extends CheckInEntry<Boolean> {

        public CheckInBoolEntry(String key, Boolean value) {
            super(key, value);
        }

        @Override
        public void setValue(CheckinEvent event) throws UnsupportedException {
            event.setValue(mKey, mValue);
        }
    }
}
