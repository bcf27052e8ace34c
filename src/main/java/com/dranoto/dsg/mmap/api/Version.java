/*
 * Holds this jar's version string, which main prints to standard output, and declares a native
 * counterpart named nativeVersion.
 */
package com.dranoto.dsg.mmap.api;

public class Version {

    private static final String TAG = "com.dranoto.dsg.mmap.api.Version";
    public static String MAMS_JAR_VERSION = "MAMS_JAR_VERSION_20190530_1218PM";

    public static void main(String[] args) {
        System.out.println(MAMS_JAR_VERSION);
    }

    public static native String nativeVersion();
}
