/*
 * Static entry point that hands source and destination frame descriptions to a native resize
 * routine and drops its status code.
 */
package com.dranoto.dsg.mmap.api.resizetools;

public class ResizeTools {

  static final private String TAG = ResizeTools.class.getCanonicalName();

  public static void resize(ResizeFrameParam pSrcResizeFrameParam, ResizeFrameParam pDstResizeFrameParam)
  {
    nativeResize(pSrcResizeFrameParam, pDstResizeFrameParam);
  }

  private native static int nativeResize(ResizeFrameParam pSrcResizeFrameParam, ResizeFrameParam pDstResizeFrameParam);


}
