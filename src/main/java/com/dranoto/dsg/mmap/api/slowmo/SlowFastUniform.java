/*
 * Java front for a native uniform speed change of a video file: init takes input path, output path
 * and speed, save runs it reporting through the listener, cancel stops it, unInit releases it.
 */
package com.dranoto.dsg.mmap.api.slowmo;

public class SlowFastUniform {

  static final private String TAG = SlowFastUniform.class.getCanonicalName();

  public void init(String pInputFile, String pOutputFile, int pSpeed)
  {
    nativeInit(pInputFile, pOutputFile, pSpeed);
  }

  public void unInit()
  {
    nativeUnInit();
  }

  public void save(OnProgressUpdateListener pOnProgressUpdateListener)
  {
    nativeSave(pOnProgressUpdateListener);
  }

  public void cancel()
  {
    nativeCancel();
  }

  private native int nativeInit(String pInputFile, String pOutputFile, int pSpeed);

  private native int nativeUnInit();

  private native int nativeSave(OnProgressUpdateListener pOnProgressUpdateListener);

  private native int nativeCancel();
}
