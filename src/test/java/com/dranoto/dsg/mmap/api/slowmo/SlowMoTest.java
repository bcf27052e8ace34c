/*
 * Checks how SlowMo turns effect windows into the span list it hands the native engine. A shadow
 * replaces nativeInit and records its arguments. Each span saves from the end of the previous span
 * up to the next effect's start. The first span starts at 0 and the last one runs to the end of
 * the save window.
 */
package com.dranoto.dsg.mmap.api.slowmo;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = SlowMoTest.ShadowSlowMo.class)
public class SlowMoTest {

    /**
     * Keeps what SlowMo hands the native engine.
     */
    @DoNotInstrument
    @Implements(SlowMo.class)
    public static class ShadowSlowMo {
        /**
         * Static so the test can read what the latest call passed; each call overwrites them.
         */
        static SlowMoExParams[] sParams;
        static int sCount;

        @Implementation
        protected int nativeInit(String input, String output, SlowMoExParams[] params, int count) {
            sParams = params;
            sCount = count;
            // The shadow reports success with 0 and runs no native code.
            return 0;
        }
    }

    private static SlowMoEffectParam effect(int startTime, int duration, int speed) {
        SlowMoEffectParam effect = new SlowMoEffectParam();
        effect.startTime = startTime;
        effect.duration = duration;
        effect.speedForUniformEffect = speed;
        return effect;
    }

    private static void assertSpan(SlowMoExParams span, int saveStart, int saveDuration, int start,
                                   int duration, int speed) {
        assertEquals(saveStart, span.saveStartTime);
        assertEquals(saveDuration, span.saveDuration);
        assertEquals(start, span.startTime);
        assertEquals(duration, span.duration);
        assertEquals(speed, span.speedForUniformEffect);
    }

    @Test
    public void eachEffectGetsTheSaveSpanUpToTheNextEffect() {
        SlowMoParam param = new SlowMoParam();
        param.saveStart = 1000;
        param.saveDuration = 9000;
        param.effectParams = new SlowMoEffectParam[]{effect(2000, 1500, 4), effect(6000, 2000, 8)};

        new SlowMo().init("/sdcard/in.mp4", "/sdcard/out.mp4", new SlowMoParam[]{param});

        assertEquals(2, ShadowSlowMo.sCount);
        // The first span starts at 0, not at saveStart 1000, and ends where the second effect
        // starts, so its duration is 6000.
        assertSpan(ShadowSlowMo.sParams[0], 0, 6000, 2000, 1500, 4);
        // The last span runs from 6000 to the end of the save window, 1000 + 9000 = 10000, so its
        // duration is 4000.
        assertSpan(ShadowSlowMo.sParams[1], 6000, 4000, 6000, 2000, 8);
    }

    @Test
    public void oneEffectSavesFromZeroToTheEndOfItsWindow() {
        // A save window of 1000 ms plus 5000 ms and one effect at 2000 ms lasting 1000 ms; this
        // call takes no speed, and the span records 0.
        SlowMo.slowMotionEx("/sdcard/in.mp4", "/sdcard/out.mp4", null, 1000, 5000, 2000, 1000, null);

        assertEquals(1, ShadowSlowMo.sCount);
        // With one effect the span runs from 0 to the end of the save window, 1000 + 5000 = 6000.
        assertSpan(ShadowSlowMo.sParams[0], 0, 6000, 2000, 1000, 0);
    }
}
