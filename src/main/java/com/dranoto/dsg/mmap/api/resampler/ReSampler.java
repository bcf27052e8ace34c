/*
 * Forwards each call to a native audio resampler: init takes source and destination formats,
 * attachFrame passes frames in, getFrame fetches converted ones, and close ends it. The int
 * results of the native calls are dropped, so these methods report no status to callers.
 */
package com.dranoto.dsg.mmap.api.resampler;

public class ReSampler {


	  static final private String TAG = ReSampler.class.getCanonicalName();

	  public void init(AudioDataParam pSrcAudioDataParam, AudioDataParam pDstAudioDataParam)
	  {
	    nativeInit(pSrcAudioDataParam, pDstAudioDataParam);
	  }

	  public void close()
	  {
	    nativeClose();
	  }

	  public void attachFrame(ReSamplerFrameParam pReSamplerFrameParam)
	  {
	    nativeAttachFrame(pReSamplerFrameParam);
	  }

	  public void getFrame(ReSamplerFrameParam pReSamplerFrameParam)
	  {
	    nativeGetFrame(pReSamplerFrameParam);
	  }

	  private native int nativeInit(AudioDataParam pSrcAudioDataParam, AudioDataParam pDstAudioDataParam);

	  private native int nativeClose();

	  private native int nativeAttachFrame(ReSamplerFrameParam pReSamplerFrameParam);

	  private native int nativeGetFrame(ReSamplerFrameParam pReSamplerFrameParam);

}
