/*
 * Reads Android system properties through SystemSetting and caches each result inside its enum
 * constant, with one enum for integer properties and one for string properties. The first getInt
 * or getString call for a constant does the read and marks the constant as set; later calls in the
 * same process return the cached value. The class has only static methods and cannot be
 * instantiated.
 */
package com.motorola.camera;

import com.motorola.cameralib.SystemSetting;

/*
Class to retrieve device properties from a canonical java class. Each property is read from
 the system once and then cached.
*/
public class DeviceProperties {
    /**
     * Each constant holds its property key, the cached value and whether that value has been read;
     * enum constants exist once per process, so all callers share the cache.
     */
    public enum DEV_PROP_INT{
        MMC_ENCRYPTION("persist.sys.mot.encrypt.mmc"),
        SOUND_FORCED("ro.camera.sound.forced"),
        SECURE_DEVICE("ro.boot.secure_hardware"),
        LCD_DENSITY("ro.sf.lcd_density");

        DEV_PROP_INT(String property, int value){
            mSystemProperty  = property;
            mValue           = value;
            mSet = false;
        }

        DEV_PROP_INT(String property) {
            mSystemProperty = property;
            // -1 is both the value before the first read and the second argument handed to
            // SystemSetting on that read.
            mValue = -1;        //setting initial value to -1
            mSet = false;
        }

        private String getProperty(){
            return mSystemProperty;
        }

        private boolean isSet(){
            return mSet;
        }

        private int getValue() {
            return mValue;
        }

        /**
         * Marks the constant as read; after this, getInt no longer queries the system, even when
         * the stored value equals -1.
         */
        private void setValue(int value) {
            mValue = value;
            mSet = true;
        }

        private final String mSystemProperty;
        private int mValue;
        private boolean mSet;
    }

    public enum DEV_PROP_STR{
        DEFAULT_STORAGE_LOC("ro.camera.storage.default"),
        ROOTED_DEVICE("persist.qe"),
        TARGET_DEVICE("ro.product.device"),
        QCOM_VERSION("ro.build.version.qcom");

        DEV_PROP_STR(String property, String value){
            mSystemProperty = property;
            mValue = value;
            mSet = false;
        }

        DEV_PROP_STR(String property) {
            mSystemProperty = property;
            // null is the value before the first read and is passed to SystemSetting as its second
            // argument on that read.
            mValue = null;     //setting default to NULL
            mSet = false;
        }


        private String getProperty(){
            return mSystemProperty;
        }

        private boolean isSet(){
            return mSet;
        }

        private String getValue() {
            return mValue;
        }

        private void setValue(String value) {
            mValue = value;
            mSet = true;
        }

        private final String mSystemProperty;
        private String mValue;
        private boolean mSet;
    }

    //private constructor created to prevent instantiation of the class
    private DeviceProperties(){
    }

    /**
     * Example: if SystemSetting returns the -1 it was given for LCD_DENSITY, then -1 is cached and
     * returned on every later call without another read.
     */
    public static int getInt(DEV_PROP_INT prop){
        //only read the system property once per process
        if (!prop.isSet()) {
            //get system properties
            int systemProp = SystemSetting.getInt(prop.getProperty(),
                                       prop.getValue());
            prop.setValue(systemProp);
        }
        return prop.getValue();
    }

    public static String getString(DEV_PROP_STR prop){
        if (!prop.isSet()) {
            String systemProp = SystemSetting.getString(prop.getProperty(),
                                                        prop.getValue());
            prop.setValue(systemProp);
        }
        return prop.getValue();
    }
}
