package com.dranoto.dsg.mmap.api.videotrimmer;

/*
* @class TrimParams
*
* @brief Structure containing trimmer params
*/

public class TrimParams {
    private final static String TAG = TrimParams.class.getName();

    // File name of the trimmed output.
    public String outputFile;
    /**
     * Video or audio may be null; the deprecated trimmer init then leaves that clip unset.
     */
    public TrimVideoParams video;
    public TrimAudioParams audio;
}
