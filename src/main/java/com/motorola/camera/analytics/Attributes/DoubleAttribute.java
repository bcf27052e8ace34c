package com.motorola.camera.analytics.Attributes;

import android.os.Bundle;

/**
 * This class is just to wrap a primitive double allowing for easier handling of
 * analytics.
 */
public class DoubleAttribute implements iAttribute<Double> {
    /**
     * The attribute name
     */
    private final String mName;

    /**
     * The default value. Used to decide if an attribute is interesting or not
     */
    private final double mDefault;

    /**
     * If a value is mandatory or not. This declares if a value should be appended to
     * a metrics instance or not unless it contains a non-default value
     */
    private final boolean mMandatory;

    /**
     * Mandatory with a default of 0, so record always writes the value.
     */
    public DoubleAttribute(String name){
        this(name, 0, true);
    }

    public DoubleAttribute(String name, double def){
        this(name, def, false);
    }

    private DoubleAttribute(String name, double def, boolean mandatory){
        mName = name;
        mDefault = def;
        mMandatory = mandatory;
    }

    @Override
    public boolean isDefault(Double value){
        // Compares unboxed values. NaN never equals the default, so an optional attribute always
        // writes NaN.
        return value != null && mDefault == value;
    }

    @Override
    public String name(){
        return mName;
    }

    public void record(Bundle metrics, Double value){
        // Null is recorded as 0.
        final double value2add = (value == null) ? 0 : value;
        if(mMandatory || !isDefault(value2add))
            metrics.putDouble(mName, value2add);
    }

    @Override
    public void record(Bundle metrics, Bundle event){
        // getDouble returns 0.0 for a missing key, so a missing key matches a default of 0.
        record(metrics, event.getDouble(mName));
    }
}
