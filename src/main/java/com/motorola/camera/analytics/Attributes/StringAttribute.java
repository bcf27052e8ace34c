package com.motorola.camera.analytics.Attributes;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * This class is just to wrap a basic string allowing for easier handling of
 * analytics.
 */
public class StringAttribute implements iAttribute<String> {

    /**
     * The attribute name
     */
    private final String mName;

    /**
     * The default value. Used to decide if an attribute is interesting or not
     */
    private final String mDefault;

    /**
     * If a value is mandatory or not. This declares if a value should be appended to
     * a metrics instance or not unless it contains a non-default value
     */
    private final boolean mMandatory;

    /**
     * Mandatory with a null default: record writes every value, including null and empty strings.
     */
    public StringAttribute(String name){
        this(name, null, true);
    }

    public StringAttribute(String name, String def){
        this(name, def, false);
    }

    private StringAttribute(String name, String def, boolean mandatory){
        mName = name;
        mDefault = def;
        mMandatory = mandatory;
    }

    /**
     * This declares if provided value syntactically valid. So as default checks
     * would be applied, null values and empty strings are refused as they are
     * perceived as completely uninteresting
     *
     * @param value The provided value
     * @return If the provided value is valid
     */
    public boolean isValid(String value){
        return !TextUtils.isEmpty(value);
    }

    @Override
    public boolean isDefault(String value){
        // With a null default no value counts as default, so an optional attribute then drops only
        // null and empty strings.
        return mDefault != null && mDefault.equals(value);
    }

    @Override
    public String name(){
        return mName;
    }

    public void record(Bundle metrics, String value){
        // Example with default "off": "off" and "" are dropped and "on" is written. A mandatory
        // attribute writes all three.
        if(mMandatory || (isValid(value) && !isDefault(value)))
            metrics.putString(mName, value);
    }

    @Override
    public void record(Bundle metrics, Bundle event){
        // getString returns null for a missing key, which an optional attribute drops.
        record(metrics, event.getString(mName));
    }
}
