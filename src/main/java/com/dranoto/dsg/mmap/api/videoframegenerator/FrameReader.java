/*
 * Reads the current framebuffer's pixels as 8-bit RGBA into one direct buffer of width × height ×
 * 4 bytes, which every readFrame call reuses and returns.
 */
package com.dranoto.dsg.mmap.api.videoframegenerator;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FrameReader {
    private int width;
    private int height;
    private ByteBuffer pixelBuf;

    public FrameReader(int width,int height){
        this.width = width;
        this.height = height;

        pixelBuf = ByteBuffer.allocateDirect(width*height*4);
        pixelBuf.order(ByteOrder.LITTLE_ENDIAN);

    }
    public ByteBuffer readFrame(){
        // Rewinding before the read fills the buffer from byte 0, and rewinding after hands the
        // caller a buffer positioned at its start.
        pixelBuf.rewind();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuf);
        pixelBuf.rewind();

        return pixelBuf;
    }

    public int getWidth(){
        return width;
    }
    public int getHeight(){
        return height;
    }

    public void release(){

    }

}
