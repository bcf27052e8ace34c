package com.dranoto.dsg.mmap.api.videosizeconvertor;

import com.dranoto.dsg.mmap.api.audiosizeconvertor.OnProgressUpdateListener;

/**
 * Each public method forwards its arguments unchanged to the matching native method. The progress
 * listener type comes from the audiosizeconvertor package, so callers must pass that type.
 */
public class VideoSizeConvertor {
    private final static String TAG = VideoSizeConvertor.class.getName();

    /**
     * Returns resulting resolution, given input resolution and target resolution.
     *
     * @param inputWidth    pixel width of the input video
     * @param inputHeight   pixel height of the input video
     * @param desiredWidth  desired output/target pixel width
     * @param desiredHeight desired output/target pixel height
     * @return resulting resolution of output video
     */
    public int getMediaOutputSize(int inputWidth, int inputHeight, int desiredWidth, int desiredHeight) {
        return nativeGetMediaOutputSize(inputWidth, inputHeight, desiredWidth, desiredHeight);
    }

    /**
     * @brief Initializes media size converter
     * @param inFile Input file name
     * @return status code of the native initialization
     */
    public int init(String inFile) {
        return nativeInit(inFile);
    }

    /**
     * Sets output resolution. If input and output resolution is the same, mux operation will always be done.
     * @param width
     * @param height
     */
    public void setResolution(int width, int height) {
        // The native setters for resolution, quality and size return nothing. Out-of-range values
        // give no status here; only init, convert, cancel and uninit report a code.
        nativeSetResolution(width, height);
    }

    /**
     * Sets output quality, in Kbps.
     * @param Kbps
     */
    public void setQuality(int Kbps) {
        nativeSetQuality(Kbps);
    }

    /**
     * Set the output files size in MB.
     * @param mb
     */
    public void setSize(int mb) {
        nativeSetSize(mb);
    }

    /**
     * Returns a 3 element array. The first element is duration of the media in seconds,
     * second is the file size in MB and third is the resolution. The first two are in integer
     * and the last one is width and height bits packed together.
     *
     * @return media parameters
     */
    public int[] getParams () {
        // The array is returned as the native side builds it. The third element is packed width
        // and height and must be unpacked before it is used as a size.
        return nativeGetParams();
    }

    /**
     * 	@brief Set progress update callback function.
     *  @param onProgressUpdateListener providing all the progress among the entire conversion
     */
    public void setProgUpdateFn(OnProgressUpdateListener onProgressUpdateListener) {
        nativeSetProgUpdateFn(onProgressUpdateListener);
    }

    /**
     *    @brief	Start resample and multiplexing.
     * @param outputFile   Path of the output file to be encoded
     * @return	Status 0 in success other value represents failure or processing going on.
     */
    public int convert(String outputFile) {
        return nativeConvert(outputFile);
    }

    /**
     *    @brief	Cancel the resample and multiplexing. While cancelling, merged file will not be recommended.
     * @return	OSAL_ERRORCODE
     */
    public int cancel() {
        return nativeCancel();
    }

    /**
     * 	@brief	UnInitialize the video size convertor. It removes all temporary file accessed/created during operation.
     * @return OSAL_ERRORCODE
     */
    public int uninit() {
        return nativeUninit();
    }

    private native int nativeInit(String inFile);

    private native void nativeSetProgUpdateFn(OnProgressUpdateListener pCbFn);

    private native void nativeSetResolution(int w, int h);

    private native void nativeSetQuality(int kbps);

    private native void nativeSetSize(int mb);

    private native int nativeUninit();

    private native int nativeConvert(String outputFile);

    private native int nativeCancel();

    private native int[] nativeGetParams();

    private native int nativeGetMediaOutputSize(int w, int h, int targetW, int targetH);
}
