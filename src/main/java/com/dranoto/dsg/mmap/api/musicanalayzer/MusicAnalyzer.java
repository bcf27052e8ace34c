/*
 * Wraps native music analysis: setMusic stores the track list, analyseMusic passes it to native
 * code, and the getters read the results that code computed. Downbeat times come back through a
 * direct byte buffer that native code fills.
 */
package com.dranoto.dsg.mmap.api.musicanalayzer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class MusicAnalyzer {


    com.dranoto.dsg.mmap.api.videoeditor.MusicDescriptor[] musicList=null;

    public MusicAnalyzer() {

    }


    public void close() {
        nativeClose();
    }

    public void setMusic(com.dranoto.dsg.mmap.api.videoeditor.MusicDescriptor[] musicList) {
        this.musicList=musicList;
    }

    public void analyseMusic() {


        nativeGetAnalysisData(musicList);



    }




    public float[] getDownBeatTimings() {

        int nDownBeatsLen = nativeGetDownBeatsListSize();
        float[] downBeatTimes = new float[nDownBeatsLen];
        // Holds 32 bytes per downbeat, but only the first 4 * nDownBeatsLen bytes are read back;
        // for 3 downbeats, 96 bytes are allocated and the first 12 are read as 3 floats.
        ByteBuffer buf = ByteBuffer.allocateDirect(nDownBeatsLen * 4 * 8);

        // The byte order must be set before asFloatBuffer is called, because the float view takes
        // its order from the byte buffer at that moment.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        nativeGetDownBeatTimings(buf);

        ((Buffer) buf).position(0);
        FloatBuffer testBuffer = buf.asFloatBuffer(); //assumes the buffer is little endian
        testBuffer.get(downBeatTimes);

        return downBeatTimes;


    }
    
    public float getBarDuration(){

        return nativeGetBarDuration();
    }

    native int nativeClose();
    native int nativeGetAnalysisData(com.dranoto.dsg.mmap.api.videoeditor.MusicDescriptor[] musicList);
    native int nativeGetDownBeatTimings(ByteBuffer bBuffer);
    native int nativeGetDownBeatsListSize();
    native float nativeGetBarDuration();

}
