package com.motorola.camera.analytics.Attributes;

import android.os.Bundle;

/**
 * This class is just to wrap a primitive integer allowing for easier handling of
 * analytics.
 */
public class IntegerAttribute implements iAttribute<Integer> {
    /**
     * The attribute name
     */
    private final String mName;

    /**
     * The default value. Used to decide if an attribute is interesting or not
     */
    private final int mDefault;

    /**
     * If a value is mandatory or not. This declares if a value should be appended to
     * a metrics instance or not unless it contains a non-default value
     */
    private final boolean mMandatory;

    /**
     * Mandatory with a default of 0, so record always writes the value.
     */
    public IntegerAttribute(String name){
        this(name, 0, true);
    }

    public IntegerAttribute(String name, int def){
        this(name, def, false);
    }

    private IntegerAttribute(String name, int def, boolean mandatory){
        mName = name;
        mDefault = def;
        mMandatory = mandatory;
    }

    @Override
    public boolean isDefault(Integer value){
        // The value is unboxed and compared as a number, not by Integer identity.
        return value != null && mDefault == value;
    }

    @Override
    public String name(){
        return mName;
    }

    public void record(Bundle metrics, Integer value){
        // Null becomes 0, so an optional attribute with a default of 0 drops null.
        final int value2add = (value == null) ? 0 : value;
        if(mMandatory || !isDefault(value2add))
            metrics.putInt(mName, value2add);
    }

    @Override
    public void record(Bundle metrics, Bundle event){
        // getInt returns 0 for a missing key, so a missing key looks like 0.
        record(metrics, event.getInt(mName));
    }
}
