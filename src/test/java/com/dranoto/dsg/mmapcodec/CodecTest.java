package com.dranoto.dsg.mmapcodec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CodecTest {

    private static final String VIDEO = "/sdcard/clip.mp4";

    @Test
    public void thumbDecoderScalesTheFrameAtTheRequestedTime() {
        Bitmap frame = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // A 32 x 16 all-blue frame at 40000 us, so any pixel of the scaled result should be blue.
        ShadowMediaMetadataRetriever.addFrame(VIDEO, 40000L, frame);

        // The calls the native engine makes through Codec.invoke and the parameter factories.
        Codec codec = (Codec) Codec.invoke(new Object[]{null, "create", "thumb"});
        // create takes field names and values in alternating pairs.
        CodecInitParams init = (CodecInitParams) CodecInitParams.invoke(new Object[]{null, "create",
                "mFileName", VIDEO, "mReqdWidth", 8, "mReqdHeight", 4});
        init = (CodecInitParams) Codec.invoke(new Object[]{codec, "initCodec", init});
        assertEquals(CodecConstants.EMvCodecStatus.MV_CS_OK, init.mCodecStatus);

        CodecFrameParams request = (CodecFrameParams) CodecFrameParams.invoke(new Object[]{null, "create",
                "mInTimeStamp", 40000L});
        CodecFrameParams result = (CodecFrameParams) Codec.invoke(new Object[]{codec, "getNextFrame", request});

        assertEquals(CodecConstants.EMvCodecStatus.MV_CS_OK, result.mDecodeStatus);
        // 8 x 4 pixels at 4 bytes each gives 128 bytes. This is the requested size, not the
        // source's 32 x 16.
        assertEquals(8 * 4 * 4, result.mOutBufferSize);
        Bitmap thumb = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer reads from the buffer's current position, so it is rewound first.
        result.mOutBufferData.position(0);
        thumb.copyPixelsFromBuffer(result.mOutBufferData);
        assertEquals(Color.BLUE, thumb.getPixel(3, 2));
    }

    @Test
    public void nativeOrdinalsSelectTheListedConstants() {
        // Plain ints as the native side sends them. Each must map to the enum constant asserted
        // below, while mLastFrame stays an int.
        CodecFrameParams frame = (CodecFrameParams) CodecFrameParams.invoke(new Object[]{null, "create",
                "mSeekMode", 2, "mDecodeStatus", 4, "mBufferDataType", 2, "mLastFrame", 1});
        assertEquals(CodecConstants.EMvCodecSeekMode.MV_CSM_NEXT, frame.mSeekMode);
        assertEquals(CodecConstants.EMvCodecStatus.MV_CS_EOF, frame.mDecodeStatus);
        assertEquals(CodecConstants.EMvBufferDataType.MV_BDT_CFGHDR, frame.mBufferDataType);
        assertEquals(1, frame.mLastFrame);

        CodecInitParams init = (CodecInitParams) CodecInitParams.invoke(new Object[]{null, "create",
                "mMediaType", 1, "mCodecType", 2});
        assertEquals(CodecConstants.EMvMediaType.MV_MEDIA_TYPE_VIDEO, init.mMediaType);
        // Codec type 2 resolves to the MPEG-4 part 2 mime type.
        assertEquals("video/mp4v-es", init.mCodecType.getMimeType());
    }

    @Test
    public void unknownComponentGivesNoCodec() {
        assertTrue(Codec.invoke(new Object[]{null, "create", "bufdecoder"}) instanceof MediaCodecBufferDecoder);
        // An unknown component name yields null rather than an exception.
        assertNull(Codec.invoke(new Object[]{null, "create", "renderer"}));
    }
}
