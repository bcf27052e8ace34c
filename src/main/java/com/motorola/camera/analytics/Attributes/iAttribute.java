package com.motorola.camera.analytics.Attributes;

import android.os.Bundle;

/**
 * This interface provide a generified way of handling attributes so logging
 * the same as default heavily depends on the nature of the attribute the basic
 * idea of this interface is to allow creating of HIGH LEVEL simple classes capable
 * of wrapping basic objects adding the desired functionality in a harmonized way
 */
public interface iAttribute<T> {
    /**
     * Returns if a provided value matches the default value for this attribute.
     *
     * @param value The value you are asking for
     * @return If value is a default value or not
     */
    boolean isDefault(T value);

    /**
     * The name of the attribute. Useful for dealing with Bundles between apps
     *
     * @return The name of the attribute
     */
    String name();

    /**
     * Records the provide value on demand using it own validation rules
     *
     * @param metrics The sink Bundle
     * @param value The attribute provided value
     */
    void record(Bundle metrics, T value);

    /**
     * Records the attribute stored inside a Bundle by name if it declares so
     *
     * @param metrics    The sink Bundle
     * @param event      The origin Bundle
     */
    void record(Bundle metrics, Bundle event);
}
