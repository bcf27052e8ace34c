package com.dranoto.dsg.mmapcodec;

import android.media.MediaFormat;

/**
 * Status, seek, buffer and media kinds that the codecs exchange with native code.
 */
public interface CodecConstants {

    // Native code hands these over as ordinals (CodecInitParams and CodecFrameParams index
    // values()), and no order is given anywhere in the code, so each enum keeps the order in
    // which the code lists its constants, UNKNOWN/NONE first as the fields' defaults.

    enum EMvCodecStatus {
        /**
         * MediaCodecTextureEncoder sets FAIL first and OK only after init completes.
         */
        MV_CS_UNKNOWN, MV_CS_OK, MV_CS_FAIL, MV_CS_BUSY, MV_CS_EOF, MV_CS_EXCEPTION
    }

    enum EMvCodecSeekMode {
        MV_CSM_NONE, MV_CSM_PREVIOUS, MV_CSM_NEXT
    }

    enum EMvBufferDataType {
        MV_BDT_NONE, MV_BDT_H264, MV_BDT_CFGHDR, MV_BDT_QCOMNV12
    }

    enum EMvMediaType {
        MV_MEDIA_TYPE_UNKNOWN, MV_MEDIA_TYPE_VIDEO
    }

    enum EMvMediaCodecType {
        /**
         * Carries a null MIME type; check before creating a codec from it.
         */
        MV_MEDIA_CODEC_UNKNOWN(null),
        MV_MEDIA_CODEC_H264(MediaFormat.MIMETYPE_VIDEO_AVC),
        /**
         * MPEG here means MPEG-4 Part 2, as MIMETYPE_VIDEO_MPEG4 names it.
         */
        MV_MEDIA_CODEC_MPEG(MediaFormat.MIMETYPE_VIDEO_MPEG4);

        private final String mMimeType;

        EMvMediaCodecType(String mimeType) {
            mMimeType = mimeType;
        }

        /**
         * The same MIME types the texture decoders pick for these kinds; null for UNKNOWN.
         */
        public String getMimeType() {
            return mMimeType;
        }
    }
}
