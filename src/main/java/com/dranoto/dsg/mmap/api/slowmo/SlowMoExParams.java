/*
 * One effect segment handed in an array to SlowMo's native init, with its save window.
 */
package com.dranoto.dsg.mmap.api.slowmo;

public class SlowMoExParams {

  static final private String TAG = SlowMoExParams.class.getCanonicalName();

  public MV_SLOW_MOTION_EX effectType;
  public int speedForUniformEffect;
  public int startTime;
  public int duration;
  public int saveStartTime;
  public int saveDuration;
}
