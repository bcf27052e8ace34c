package com.dranoto.dsg.mmap.api.videoeditor.pregen;

/**
 * Settings shared by the pre-generator, the decoder booster and the extractor wrapper.
 */
public interface Constants {
    // Cached frames are kept as raw pixels, which the reader maps straight into a bitmap.
    TranscodeParam.SaveMode CURRENT_SAVE_MODE = TranscodeParam.SaveMode.BIMAP_BYTE;
}
