package com.motorola.camera.analytics.Attributes;

import android.os.Bundle;

/**
 * This class is just to wrap a primitive boolean allowing for easier handling of
 * analytics.
 */
public class BooleanAttribute implements iAttribute<Boolean> {
    /**
     * The attribute name
     */
    private final String mName;

    /**
     * The default value. Used to decide if an attribute is interesting or not
     */
    private final boolean mDefault;

    /**
     * If a value is mandatory or not. This declares if a value should be appended to
     * a metrics instance or not unless it contains a non-default value
     */
    private final boolean mMandatory;

    /**
     * Mandatory with a default of false, so record always writes the value.
     */
    public BooleanAttribute(String name){
        this(name, false, true);
    }

    /**
     * Optional: record writes only values that differ from def.
     */
    public BooleanAttribute(String name, boolean def){
        this(name, def, false);
    }

    private BooleanAttribute(String name, boolean def, boolean mandatory){
        mName = name;
        mDefault = def;
        mMandatory = mandatory;
    }

    @Override
    public boolean isDefault(Boolean value){
        return value != null && mDefault == value;
    }

    @Override
    public String name(){
        return mName;
    }

    public void record(Bundle metrics, Boolean value){
        // Null counts as false, so an optional attribute with a false default drops null.
        final boolean value2add = (value == null) ? false : value;
        if(mMandatory || !isDefault(value2add))
            metrics.putBoolean(mName, value2add);
    }

    @Override
    public void record(Bundle metrics, Bundle event){
        // getBoolean returns false for a missing key, so a missing key is treated as false.
        record(metrics, event.getBoolean(mName));
    }
}
