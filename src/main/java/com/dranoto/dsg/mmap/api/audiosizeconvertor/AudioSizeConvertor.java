/*
 * Drives a native file converter. initConverter takes source and destination file names and an
 * endian setting, and convert takes a progress listener. cancel and unInitConverter forward to
 * native calls without a Java handle.
 */
package com.dranoto.dsg.mmap.api.audiosizeconvertor;

public class AudioSizeConvertor {

    private static final String TAG = "com.dranoto.dsg.mmap.api.audiosizeconvertor.AudioSizeConvertor";

    /**
     * Returns the native int result unchanged, as convert does.
     */
    public int initConverter(String inputFileName, String outputFileName,
                             int endianLittleOrBig) {
        return nativeInitConverter(inputFileName, outputFileName,
                endianLittleOrBig);
    }

    public void unInitConverter() {
        nativeUnInitConverter();
    }

    public int convert(OnProgressUpdateListener utilityProgressListener) {

        return nativeConvert(utilityProgressListener);
    }

    public void cancel() {
        nativeCancelConvert();
    }

    private native int nativeInitConverter(String srcFileName, String dstFileName, int endian);

    private native int nativeUnInitConverter();

    private native int nativeConvert(OnProgressUpdateListener utilityProgressListener);

    private native int nativeCancelConvert();

}
