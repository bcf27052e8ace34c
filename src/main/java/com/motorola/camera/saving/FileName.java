package com.motorola.camera.saving;

import android.text.TextUtils;

import com.motorola.camera.ShotType;
import com.motorola.camera.Util;

import java.text.SimpleDateFormat;

/**
 * Builder for media file names. It encapsulates the following name pattern:
 * <pre>
 * {PREFIX}{Date as string}{_suffix}{.extension}
 * {prefix}: either VID for video or IMG by default
 * {_suffix}: either arbitrary or by default, and depending on {@link #mAttributes}, _DUP, _DIS or _ALT
 * {.extension}: .mp4 for video, .jpg for images
 * </pre>
 */
public class FileName {

    /**
     * Shared across all instances; SimpleDateFormat is not thread-safe, so concurrent getName()
     * calls from different threads can garble the date part.
     */
    private static final SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
    private static final String FORMAT = "yyyyMMdd_HHmmssSSS";

    /** prefix to use for video file */
    public static final String PREFIX_VIDEO = "VID_";
    /** prefix to use for image file */
    public static final String PREFIX_IMAGE = "IMG_";

    /** extension for jpeg, with preceding dot */
    public static final String EXT_IMAGE = ".jpg";

    /** extension for raw image, with preceding dot */
    public static final String EXT_IMAGE_RAW = ".dng";

    /** extension for video, with preceding dot */
    public static final String EXT_VIDEO = ".mp4";

    /** suffix for duplicated file */
    private static final String EXT_DUP = "_DUP";
    /** suffix for DIS not supported */
    private static final String EXT_DIS = "_DIS";
    /** suffix for ALTM not supported */
    private static final String EXT_ALTM = "_ALT";

    /**
     * Values are bit flags and can be OR-ed together; DIS and ALTM only affect the name on test
     * builds.
     */
    public class Attributes {
        /** Add {@link #EXT_DUP} to suffix */
        public static final int DUPLICATE = 0x10;
        /** Add {@link #EXT_DIS} to suffix */
        public static final int DIS = 0x08;
        /** Add {@link #EXT_ALTM} to suffix */
        public static final int ALTM = 0x01;
    }

    /**
     * Specify type of media
     * <p>We need this parameter to generate video or graphics name.</p>
     * @see #createPrefix()
     */
    private ShotType mType;

    /**
     * Attributes that select the suffix in {@link #getName()}
     * @see Attributes
     */
    private int mAttributes;

    /**
     * Date of the capture.
     * @see #getName()
     */
    private long mDate;

    /** Prefix  */
    private String mPrefix;

    /** Suffix  */
    private String mSuffix;

    /** Extension  */
    private String mExtension;

    /**
     * Default constructor.
     * @param type type for retrieve extension type regarding type of media.
     */
    public FileName(ShotType type, long date) {
        mType = type;
        mDate = date;
    }

    /**
     * Copy constructor.
     * @param fileName source of copy
     */
    public FileName(FileName fileName) {
        mType = fileName.mType;
        mDate = fileName.mDate;
        mPrefix = fileName.mPrefix;
        mSuffix = fileName.mSuffix;
        mExtension = fileName.mExtension;
        mAttributes = fileName.mAttributes;
    }

    /**
     * SetType suffix extension
     * @param suffix suffix to add to name of file. If this parameter is add all attributes are ignore
     * @return itself
     */
    public FileName suffix(String suffix) {
        mSuffix = suffix;
        return this;
    }

    /**
     * SetType name file type
     * @param type type of media
     * @return itself
     */
    public FileName setType(ShotType type) {
        mType = type;
        return this;
    }

    /**
     * SetType file attribute as:
     * <pre>
     * fileName.setAttribute(FileName.Attributes.DUPLICATE | FileName.Attributes.DIS);
     * </pre>
     * It is possible to call three times this method with:<br>
     * {@link Attributes#DUPLICATE}<br>
     * {@link Attributes#DIS}<br>
     * {@link Attributes#ALTM}<br>
     * Only one suffix is added, in the order listed above; DIS and ALTM only on test builds
     * @param attribute attribute to add as suffix
     * @return itself
     */
    public FileName setAttribute(int attribute) {
        // Flags accumulate and are never cleared here, so a FileName copied with DUPLICATE keeps
        // it for every later name.
        mAttributes |= attribute;
        return this;
    }

    /**
     * Data result depending on some data like pattern, extension, prefix, custom prefix and data set.
     * @return file name desired
     */
    public String getName() {
        StringBuilder name = new StringBuilder(128);
        // mDate is epoch milliseconds; for example 20240101_093015123 means 09:30:15.123 on that
        // day.
        String date = sSimpleDateFormat.format(mDate);
        name.append(createPrefix());
        if(!TextUtils.isEmpty(date)) {
            name.append(date);
        }

        // A non-empty custom suffix wins outright, so all attribute flags are ignored; an empty
        // string counts as no suffix.
        if(!TextUtils.isEmpty(mSuffix)) {
            name.append(mSuffix);
        } else if(hasAttribute(Attributes.DUPLICATE)) {
            name.append(EXT_DUP);
        } else if (Util.TEST_BUILD) {
            if(hasAttribute(Attributes.DIS)) {
                name.append(EXT_DIS);
            } else if(hasAttribute(Attributes.ALTM)) {
                name.append(EXT_ALTM);
            }
        }

        return name.append(createExtension()).toString();
    }

    private boolean hasAttribute(int attribute) {
        // Requires every bit of the argument to be set, so passing a combined mask checks all of
        // its flags together.
        return (mAttributes & attribute) == attribute;
    }

    /**
     * Creates custom, IMG_ or VID_ prefix depending of value of {@link #mPrefix} and {@link #mType}
     * @return either constant custom prefix on {@link #mPrefix}, IMG_ constant for images types
     * or VID_ for videos types
     */
    private String createPrefix() {
        // mPrefix and mExtension have no setter here, so outside the copy constructor they stay
        // null and the defaults apply.
        if(!TextUtils.isEmpty(mPrefix)) {
            return mPrefix;
        }
        // Throws NullPointerException if the type was never set.
        return mType.isVideo() ? PREFIX_VIDEO : PREFIX_IMAGE;
    }

    /**
     * get extensions of file, depending of properties.
     * @return .mp4 for videos .jpg depending on constructor
     */
    public String createExtension() {
        if(!TextUtils.isEmpty(mExtension)) {
            return mExtension;
        }
        String ex;
        // Only VIDEO maps to .mp4; every other shot type, raw included, gets .jpg. Switching on a
        // null mType throws.
        switch (mType) {
        case VIDEO:
            ex = EXT_VIDEO;
            break;
        default:
            ex = EXT_IMAGE;
            break;
        }
        return ex;
    }

    @Override
    public String toString() {
        // Calls getName(), so the output reflects the current date format and attribute flags.
        return "FileName{" +
                "mType=" + mType +
                ", mDate=" + mDate +
                ", mPrefix=" + mPrefix +
                ", mSuffix=" + mSuffix +
                ", mAttributes=" + mAttributes +
                ", mExtension=" + mExtension +
                ", fileName='" + getName() +
                '}';
    }
}
