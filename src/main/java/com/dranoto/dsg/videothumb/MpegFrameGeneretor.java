/*
 * Stores a video path and, for each request, extracts one frame at the given time into the
 * caller's buffer, returning 0 on success and -1 on IOException.
 */
package com.dranoto.dsg.videothumb;

import android.graphics.Bitmap;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MpegFrameGeneretor  extends ThumbGeneretor{
	
	private String filePath;
	
	@Override
	public void initGeneretor(String filePath) {
		this.filePath=filePath;
	}
	
	@Override
	public int getThumb(long thumbTime, ByteBuffer bits) {
		MpegFramesExtractor extractor=new MpegFramesExtractor();
		try {
			// A fresh extractor is used for each call. The buffer must hold the whole bitmap, or
			// copyPixelsToBuffer throws.
			Bitmap bm=extractor.extractMpegFrames(new long[]{thumbTime}, filePath, true)[0];
			bm.copyPixelsToBuffer(bits);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		
		return 0;
	}
	
	@Override
	public void unInit() {
		
	}

}
