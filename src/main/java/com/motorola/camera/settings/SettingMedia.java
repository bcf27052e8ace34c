/*
 * Holds a flag drawable, a drawable and a string resource as final ints, which Setting attaches to
 * individual values through addValueToSetMediaEntry.
 */
package com.motorola.camera.settings;

public final class SettingMedia
{
    public static final int INVALID = -1;

    public final int mFlagDrawable;
    public final int mDrawable;
    public final int mString;

    SettingMedia(final int flagDrawable, final int drawable, final int stringRes)
    {
        mFlagDrawable = flagDrawable;
        mDrawable = drawable;
        mString = stringRes;
    }
}
