/*
 * Effect type, start and duration, taken by the deprecated multiSlowMotionExSimple.
 */
package com.dranoto.dsg.mmap.api.slowmo;

public class SlowMoExSimpleParams {

  static final private String TAG = SlowMoExSimpleParams.class.getCanonicalName();

  public MV_SLOW_MOTION_EX effectType;
  public int startTime;
  public int duration;
}
