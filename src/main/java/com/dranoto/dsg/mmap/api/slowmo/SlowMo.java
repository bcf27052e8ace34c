/*
 * Drives a native slow-motion video job on one instance: init, then save with a progress listener,
 * then unInit, with cancel available to stop a save. init turns nested SlowMoParam groups into one
 * flat SlowMoExParams per effect, each with its own save window. The static helpers run that whole
 * sequence on a throwaway instance, and changeFrameRate is a separate static native call.
 */
package com.dranoto.dsg.mmap.api.slowmo;

import java.util.ArrayList;
import java.util.List;

public class SlowMo {

  static final private String TAG = SlowMo.class.getCanonicalName();

  @Deprecated
  public static void multiSlowMotionExSimple(String pInputFile, String pOutputFile, SlowMoExSimpleParams[] pSlowMoExParamsArray, int pMode, OnProgressUpdateListener pOnProgressUpdateListener)
  {
  }  

  public static void multiSlowMotionEx(String pInputFile, String pOutputFile, SlowMoExParams[] pSlowMoExParamsArray, int pMode, OnProgressUpdateListener pOnProgressUpdateListener)
  {
    SlowMo slowMo = new SlowMo();
    // Reads the array's length, so a null array throws here; that length goes into the native
    // parameter named pConstantSpeed.
    slowMo.nativeInit(pInputFile, pOutputFile, pSlowMoExParamsArray, pSlowMoExParamsArray.length);
    slowMo.save(pOnProgressUpdateListener);
    slowMo.unInit();
  }

  public static void changeFrameRate(String pInputFile, String pOutputFile, int pPicoSecondDifferent, OnProgressUpdateListener pOnProgressUpdateListener)
  {
    SlowMo.nativeChangeFrameRate(pInputFile, pOutputFile, pPicoSecondDifferent, pOnProgressUpdateListener);
  }

  public void init(String pInputFile, String pOutputFile, SlowMoParam[] pSlowMoParamArray)
  {
    SlowMoExParams[] slowMoExParamsArray = SlowMo.converSlowMoParamToSlowMoExParams(pSlowMoParamArray);
    nativeInit(pInputFile, pOutputFile, slowMoExParamsArray, slowMoExParamsArray.length);
  }

  /**
   * Each effect of each group becomes one segment whose save window runs from its own start to the
   * next effect's start, or to the group's save end for the last effect. Example: saveStart 1000,
   * saveDuration 5000 (end 6000), effects starting at 2000 and 4000 give windows (0, 4000) and
   * (4000, 2000).
   */
  private static SlowMoExParams[] converSlowMoParamToSlowMoExParams(SlowMoParam[] pSlowMoParamArray)
  {
    List<SlowMoExParams> list = new ArrayList<SlowMoExParams>();
    for(int i = 0; i<pSlowMoParamArray.length; i++)
    {
      int saveEndTime = pSlowMoParamArray[i].saveStart + pSlowMoParamArray[i].saveDuration;
      for(int j = 0; j<pSlowMoParamArray[i].effectParams.length; j++)
      {
        SlowMoExParams slowMoExParams = new SlowMoExParams();
        slowMoExParams.effectType = pSlowMoParamArray[i].effectParams[j].effectType;
        slowMoExParams.startTime = pSlowMoParamArray[i].effectParams[j].startTime;
        slowMoExParams.duration = pSlowMoParamArray[i].effectParams[j].duration;
        slowMoExParams.speedForUniformEffect = pSlowMoParamArray[i].effectParams[j].speedForUniformEffect;

        // A new SlowMoExParams holds zero here, so this branch always runs; the first effect of a
        // group starts its window at 0, not at the group's saveStart.
        if(slowMoExParams.saveStartTime <= 0)
        {
          slowMoExParams.saveStartTime = 0;
          if(j>0)
          {
            slowMoExParams.saveStartTime = pSlowMoParamArray[i].effectParams[j].startTime;
          }
        }

        if(slowMoExParams.saveDuration <= 0)
        {
          slowMoExParams.saveDuration = -1;
          if(j<pSlowMoParamArray[i].effectParams.length-1)
          {
            // The window stops where the next effect begins, so consecutive segments share an edge
            // without overlap.
            slowMoExParams.saveDuration = pSlowMoParamArray[i].effectParams[j+1].startTime - slowMoExParams.saveStartTime;
          }
          else
          {
            // The last effect's window ends at saveStart + saveDuration of the group.
            slowMoExParams.saveDuration = saveEndTime - slowMoExParams.saveStartTime;
          }
        }
        list.add(slowMoExParams);
      }
    }

    return list.toArray(new SlowMoExParams[0]);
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

  /**
   * Wraps one effect in one group and runs it; speedForUniformEffect stays 0. After conversion the
   * window is (0, pSaveStartTime + pSaveDuration), e.g. save start 1000 and duration 3000 give (0,
   * 4000).
   */
  public static void slowMotionEx(String pInputFile, String pOutputFile, MV_SLOW_MOTION_EX pEffectType, int pSaveStartTime, int pSaveDuration, int pStartTime, int pDuration, OnProgressUpdateListener pOnProgressUpdateListener)
  {
    SlowMoParam[] slowMoParamArray = new SlowMoParam[1];
    slowMoParamArray[0] = new SlowMoParam();

    slowMoParamArray[0].saveStart = pSaveStartTime;
    slowMoParamArray[0].saveDuration = pSaveDuration;
    slowMoParamArray[0].effectParams = new SlowMoEffectParam[1];
    slowMoParamArray[0].effectParams[0] = new SlowMoEffectParam();
    slowMoParamArray[0].effectParams[0].effectType = pEffectType;
    slowMoParamArray[0].effectParams[0].startTime = pStartTime;
    slowMoParamArray[0].effectParams[0].duration = pDuration;

    SlowMo slowMo = new SlowMo();
    slowMo.init(pInputFile, pOutputFile, slowMoParamArray);
    slowMo.save(pOnProgressUpdateListener);
    slowMo.unInit();
  }


  private native int nativeInit(String pInputFile, String pOutputFile, SlowMoExParams[] pSlowMoExParamsArray, int pConstantSpeed);

  private native int nativeUnInit();

  private native int nativeSave(OnProgressUpdateListener pOnProgressUpdateListener);

  private native int nativeCancel();

  private static native int nativeChangeFrameRate(String pInputFile, String pOutputFile, int pPicoSecondDifferent, OnProgressUpdateListener pOnProgressUpdateListener);

}
