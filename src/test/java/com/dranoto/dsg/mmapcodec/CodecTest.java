/*
 * Calls Codec and its parameter classes through invoke with Object arrays: a target (null for
 * static factories), a method name, then alternating field names and values. A component is
 * created by name, set up by initCodec with a CodecInitParams, and fed CodecFrameParams through
 * getNextFrame. Robolectric shadows provide the media side: ShadowMediaMetadataRetriever supplies
 * a decoded frame, and ShadowMediaCodec registers an encoder whose callback decides its output.
 * Further tests check that integer ordinals pick CodecConstants values, and that an unknown
 * component name gives null.
 */
package com.dranoto.dsg.mmapcodec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Native graphics mode makes eraseColor, copyPixelsFromBuffer and getPixel work on real pixel
 * data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CodecTest {

    /**
     * Used only as a key; the shadow retriever holds the frame registered for it, so no file is
     * needed.
     */
    private static final String VIDEO = "/sdcard/clip.mp4";

    @Test
    public void thumbDecoderScalesTheFrameAtTheRequestedTime() {
        Bitmap frame = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // Registered at 40000 us, the same time the frame request asks for below.
        ShadowMediaMetadataRetriever.addFrame(VIDEO, 40000L, frame);

        // The calls the native engine makes through Codec.invoke and the parameter factories.
        Codec codec = (Codec) Codec.invoke(new Object[]{null, "create", "thumb"});
        CodecInitParams init = (CodecInitParams) CodecInitParams.invoke(new Object[]{null, "create",
                "mFileName", VIDEO, "mReqdWidth", 8, "mReqdHeight", 4});
        // initCodec returns the params with mCodecStatus filled in, so the returned object
        // replaces the one passed.
        init = (CodecInitParams) Codec.invoke(new Object[]{codec, "initCodec", init});
        assertEquals(CodecConstants.EMvCodecStatus.MV_CS_OK, init.mCodecStatus);

        CodecFrameParams request = (CodecFrameParams) CodecFrameParams.invoke(new Object[]{null, "create",
                "mInTimeStamp", 40000L});
        CodecFrameParams result = (CodecFrameParams) Codec.invoke(new Object[]{codec, "getNextFrame", request});

        assertEquals(CodecConstants.EMvCodecStatus.MV_CS_OK, result.mDecodeStatus);
        // 8 x 4 requested pixels at 4 bytes per ARGB_8888 pixel gives 128 bytes.
        assertEquals(8 * 4 * 4, result.mOutBufferSize);
        Bitmap thumb = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer reads from the buffer's current position, so it is rewound first.
        result.mOutBufferData.position(0);
        thumb.copyPixelsFromBuffer(result.mOutBufferData);
        // The frame is a single color, so any pixel shows that the 32 x 16 frame was scaled to 8 x
        // 4 with its color kept.
        assertEquals(Color.BLUE, thumb.getPixel(3, 2));
    }

    @Test
    public void bufferEncoderOpensEachSessionWithItsHeaderAndEncodesAfterAnEarlierSessionEnded() {
        byte[] sps = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e};
        byte[] pps = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80};
        // Flipped on each full-size input, so header probes get SPS and then PPS, and each
        // session's probe starts on SPS again.
        boolean[] ppsNext = {false};
        // An encoder that gives its SPS and its PPS in output buffers of their own, and passes
        // frames through. The header probe feeds whole input buffers; the frames here are short.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64,
                (ByteBuffer in, ByteBuffer out) -> {
                    // 64 is the input buffer size set in CodecConfig; only the header probe's
                    // whole buffers match, while test frames of 1 to 3 bytes are copied through
                    // unchanged.
                    if (in.remaining() == 64) {
                        out.put(ppsNext[0] ? pps : sps);
                        ppsNext[0] = !ppsNext[0];
                    } else {
                        out.put(in);
                    }
                }));
        // The expected config header is SPS followed by PPS, 16 bytes.
        byte[] header = new byte[sps.length + pps.length];
        System.arraycopy(sps, 0, header, 0, sps.length);
        System.arraycopy(pps, 0, header, sps.length, pps.length);

        Codec encoder = (Codec) Codec.invoke(new Object[]{null, "create", "bufencoder"});
        // The second session follows one that the last frame ended.
        for (byte session = 1; session <= 2; session++) {
            CodecInitParams init = (CodecInitParams) CodecInitParams.invoke(new Object[]{null, "create",
                    "mWidth", 16, "mHeight", 16, "mBitRate", 100000, "mFrameRate", 30, "mIFrameInterval", 1});
            init = (CodecInitParams) Codec.invoke(new Object[]{encoder, "initCodec", init});
            assertEquals(CodecConstants.EMvCodecStatus.MV_CS_OK, init.mCodecStatus);

            // The first call returns only the config header, marked MV_BDT_CFGHDR, so its one-byte
            // frame doesn't show up in the encoded list.
            CodecFrameParams first = encode(encoder, new byte[]{session}, 0);
            assertEquals(CodecConstants.EMvBufferDataType.MV_BDT_CFGHDR, first.mBufferDataType);
            assertArrayEquals(header, output(first));

            // One frame in and one step of output a call; the stream ends on the last frame.
            List<String> encoded = new ArrayList<>();
            CodecFrameParams frame = collect(encoded, encode(encoder, new byte[]{session, 2, 3}, 0));
            // At most 10 extra calls, so a stream that never reports EOF fails the assertion
            // instead of looping forever.
            for (int i = 0; i < 10 && frame.mDecodeStatus != CodecConstants.EMvCodecStatus.MV_CS_EOF; i++) {
                // mLastFrame is 1 here, marking the frame that ends the stream.
                frame = collect(encoded, encode(encoder, new byte[]{session, 4}, 1));
            }
            assertEquals(CodecConstants.EMvCodecStatus.MV_CS_EOF, frame.mDecodeStatus);
            // Only the two frames appear, in order, each prefixed by the session byte so output
            // from the first session can't pass for the second.
            assertEquals(Arrays.asList(Arrays.toString(new byte[]{session, 2, 3}),
                    Arrays.toString(new byte[]{session, 4})), encoded);
            // Closed before the loop opens the next session on the same Codec.
            Codec.invoke(new Object[]{encoder, "closeCodec"});
        }
    }

    /**
     * Fresh params each call, with size taken from the array length.
     */
    private static CodecFrameParams encode(Codec encoder, byte[] data, int lastFrame) {
        CodecFrameParams params = new CodecFrameParams();
        params.mInBufferData = ByteBuffer.wrap(data);
        params.mInBufferSize = data.length;
        params.mLastFrame = lastFrame;
        return (CodecFrameParams) Codec.invoke(new Object[]{encoder, "getNextFrame", params});
    }

    private static CodecFrameParams collect(List<String> encoded, CodecFrameParams params) {
        // Calls that produced no output add nothing to the list.
        if (params.mOutBufferSize > 0) {
            encoded.add(Arrays.toString(output(params)));
        }
        return params;
    }

    /**
     * Reads mOutBufferSize bytes from position 0, whatever the buffer's current position.
     */
    private static byte[] output(CodecFrameParams params) {
        byte[] data = new byte[params.mOutBufferSize];
        params.mOutBufferData.position(0);
        params.mOutBufferData.get(data);
        return data;
    }

    @Test
    public void nativeOrdinalsSelectTheListedConstants() {
        // Ordinal 2 selects MV_CSM_NEXT, 4 selects MV_CS_EOF and 2 selects MV_BDT_CFGHDR, while
        // mLastFrame stays a plain int.
        CodecFrameParams frame = (CodecFrameParams) CodecFrameParams.invoke(new Object[]{null, "create",
                "mSeekMode", 2, "mDecodeStatus", 4, "mBufferDataType", 2, "mLastFrame", 1});
        assertEquals(CodecConstants.EMvCodecSeekMode.MV_CSM_NEXT, frame.mSeekMode);
        assertEquals(CodecConstants.EMvCodecStatus.MV_CS_EOF, frame.mDecodeStatus);
        assertEquals(CodecConstants.EMvBufferDataType.MV_BDT_CFGHDR, frame.mBufferDataType);
        assertEquals(1, frame.mLastFrame);

        CodecInitParams init = (CodecInitParams) CodecInitParams.invoke(new Object[]{null, "create",
                "mMediaType", 1, "mCodecType", 2});
        assertEquals(CodecConstants.EMvMediaType.MV_MEDIA_TYPE_VIDEO, init.mMediaType);
        // Codec type ordinal 2 resolves to the MPEG-4 visual MIME type.
        assertEquals("video/mp4v-es", init.mCodecType.getMimeType());
    }

    @Test
    public void unknownComponentGivesNoCodec() {
        assertTrue(Codec.invoke(new Object[]{null, "create", "bufdecoder"}) instanceof MediaCodecBufferDecoder);
        // An unlisted name gives null rather than throwing.
        assertNull(Codec.invoke(new Object[]{null, "create", "renderer"}));
    }
}
