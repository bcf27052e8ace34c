package com.motorola.camera.analytics.Attributes;

import android.os.Bundle;

/**
 * This class is just to wrap a primitive long allowing for easier handling of
 * analytics.
 */
public class LongAttribute implements iAttribute<Long> {
    /**
     * The attribute name
     */
    private final String mName;

    /**
     * The default value. Used to decide if an attribute is interesting or not
     */
    private final long mDefault;

    /**
     * If a value is mandatory or not. This declares if a value should be appended to
     * a metrics instance or not unless it contains a non-default value
     */
    private final boolean mMandatory;

    /**
     * Mandatory with a default of 0, so record always writes the value.
     */
    public LongAttribute(String name){
        this(name, 0, true);
    }

    public LongAttribute(String name, long def){
        this(name, def, false);
    }

    private LongAttribute(String name, long def, boolean mandatory){
        mName = name;
        mDefault = def;
        mMandatory = mandatory;
    }

    @Override
    public boolean isDefault(Long value){
        // The value is unboxed and compared as a number, not by Long identity.
        return value != null && mDefault == value;
    }

    @Override
    public String name(){
        return mName;
    }

    public void record(Bundle metrics, Long value){
        // Null becomes 0, so an optional attribute with a default of 0 drops null.
        final long value2add = (value == null) ? 0 : value;
        if(mMandatory || !isDefault(value2add))
            metrics.putLong(mName, value2add);
    }

    @Override
    public void record(Bundle metrics, Bundle event){
        // getLong returns 0 for a missing key, so a missing key looks like 0.
        record(metrics, event.getLong(mName));
    }
}
