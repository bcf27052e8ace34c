/*
 * Produces thumbnails by opening the file with MediaMetadataRetriever on every request. The
 * grabbed frame is scaled into an ARGB_8888 bitmap of the requested size, and its pixels are
 * copied into the frame's output buffer. init only stores the params, and closeCodec has nothing
 * to release.
 */
package com.dranoto.dsg.mmapcodec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaCodecThumbDecoder extends Codec implements CodecConstants {
    private CodecInitParams codecInitParams;

    // stores the init params; frames are decoded on demand
    @Override
    public CodecInitParams init(CodecInitParams codecInitParams) {

        this.codecInitParams = codecInitParams;
        codecInitParams.mCodecStatus = EMvCodecStatus.MV_CS_OK;

        return codecInitParams;
    }


    // decodes single image
    @Override
    public CodecFrameParams getNextFrame(CodecFrameParams frameParams) {


        MediaMetadataRetriever frameMMDR = new MediaMetadataRetriever();
        frameMMDR.setDataSource(codecInitParams.mFileName);

        Bitmap frameBitmap;
        // MV_CSM_NEXT takes the next sync frame at or after the timestamp. Any other mode uses the
        // retriever's default frame choice.
        if (frameParams.mSeekMode == EMvCodecSeekMode.MV_CSM_NEXT) {
            frameBitmap = frameMMDR.getFrameAtTime(frameParams.mInTimeStamp,MediaMetadataRetriever.OPTION_NEXT_SYNC);
        } else {
            frameBitmap = frameMMDR.getFrameAtTime(frameParams.mInTimeStamp);
        }

        try {
            frameMMDR.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The target always has the requested size. If no frame was retrieved, it is left
        // unpainted and still returned with status OK.
        Bitmap reducedResolutionFrame = Bitmap.createBitmap(codecInitParams.mReqdWidth, codecInitParams.mReqdHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(reducedResolutionFrame);
        Rect resizedRect = new Rect(0, 0, reducedResolutionFrame.getWidth(), reducedResolutionFrame.getHeight());
        if (frameBitmap != null) {
            canvas.drawBitmap(frameBitmap, null, resizedRect, null);
            frameBitmap.recycle();
        }


        // When mBufferAllocation is 0, a direct buffer is allocated with 32 spare bytes. Otherwise
        // the supplied buffer needs room for width*height*4 bytes from its position.
        if(frameParams.mBufferAllocation == 0)
        {
            Log.d("ImageDecoder" , "Warning!!! Direct allocation of buffer of size : " + reducedResolutionFrame.getByteCount());
            frameParams.mOutBufferData = ByteBuffer.allocateDirect(reducedResolutionFrame.getByteCount() + 32 );
        }

        reducedResolutionFrame.copyPixelsToBuffer(frameParams.mOutBufferData);
        // The size excludes the spare bytes. For example, 320x240 gives 307,200.
        frameParams.mOutBufferSize  = reducedResolutionFrame.getByteCount();
        frameParams.mDecodeStatus = EMvCodecStatus.MV_CS_OK;

        return frameParams;
    }


    @Override
    public void closeCodec() {

    }

}
