package com.motorola.camera.limitbrightness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.motorola.camera.CameraAR;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.ui.widgets.gl.TextureManager;
import com.motorola.camera.ui.widgets.gl.iGlComponent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import host.AppHost;

/**
 * The phone's power save mode as the program learns of it: the limiter's receiver and the
 * listeners it tells.
 */
@RunWith(RobolectricTestRunner.class)
public class BatterySaverLimiterTest {
    /**
     * Only the first test starts a host, so the teardown skips the close when there is none.
     */
    private AppHost mHost;

    @After
    public void tearDown() {
        if (mHost != null) {
            mHost.close();
        }
    }

    @Test
    public void powerSaveModeReachesTheActivityAndTheTopBarAsThePhoneTurnsItOnAndOff() {
        mHost = AppHost.start();
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        mHost.run(500);
        CameraAR activity = mHost.activity();
        iGlComponent topBar = mHost.component(TextureManager.DrawOrder.SETTING_CONTROLS);
        // The private field is read by name, so renaming it breaks this test only when it runs.
        Set<?> listeners = ReflectionHelpers.getField(BatterySaverLimiter.getInstance(),
                "mBatterySaverListeners");
        assertTrue(listeners.contains(ReflectionHelpers.getField(activity,
                "mBatteryLimiterListener")));
        assertTrue(listeners.contains(topBar));
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        // The colours are a copy, so the later comparison is not made against the same live array.
        float[] background = topBarColors(topBar);

        setPowerSaveMode(true);
        mHost.run(100);
        assertTrue(BatterySaverLimiter.isFeatureLimited());
        // The activity drops its brightness boost through the phone's own window field; this
        // phone has none, so the window keeps its brightness.
        assertEquals(brightness, activity.getWindow().getAttributes().screenBrightness, 0f);
        // From Android O on, the top bar keeps its gradient in power save mode.
        assertArrayEquals(background, topBarColors(topBar), 0f);

        setPowerSaveMode(false);
        mHost.run(100);
        assertFalse(BatterySaverLimiter.isFeatureLimited());
    }

    @Test
    public void eachListenerHearsEveryChangeWhileAnyStartHoldsTheReceiver() {
        BatterySaverLimiter limiter = BatterySaverLimiter.getInstance();
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        BatterySaverLimiter.BatterySaverListener activity = () -> heard.add("activity");
        BatterySaverLimiter.BatterySaverListener topBar = () -> heard.add("top bar");
        BatterySaverLimiter.registerListener(activity);
        BatterySaverLimiter.registerListener(topBar);

        // The first start reads the mode at once; a nested start does not register again.
        limiter.start();
        limiter.start();
        // Each listener heard the first start once, and the second start added nothing. The list
        // also needs the listeners told in the order they registered.
        assertEquals(Arrays.asList("activity", "top bar"), heard);

        // A listener that leaves takes only itself away.
        heard.clear();
        BatterySaverLimiter.unregisterListener(activity);
        setPowerSaveMode(true);
        assertEquals(Arrays.asList("top bar"), heard);
        assertTrue(BatterySaverLimiter.isFeatureLimited());

        // The receiver stays until the last stop.
        limiter.stop();
        setPowerSaveMode(false);
        // One start is still held, so the change is still heard.
        assertEquals(Arrays.asList("top bar", "top bar"), heard);
        assertFalse(BatterySaverLimiter.isFeatureLimited());
        limiter.stop();
        setPowerSaveMode(true);
        // After the last stop nobody hears the broadcast, so the flag stays false although the
        // mode is on.
        assertEquals(2, heard.size());
        assertFalse(BatterySaverLimiter.isFeatureLimited());
        // The limiter is a singleton, so the listener is taken off before another test uses it.
        BatterySaverLimiter.unregisterListener(topBar);
    }

    /**
     * The phone turns power save mode on or off and announces it.
     */
    private static void setPowerSaveMode(boolean on) {
        Context app = RuntimeEnvironment.getApplication();
        // The mode is set before the broadcast, so whatever reads it on the broadcast gets the new
        // value.
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(on);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        // Without running the main looper, the broadcast and the listeners would not have run
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static float[] topBarColors(iGlComponent topBar) {
        Object background = ReflectionHelpers.getField(topBar, "mBackgroundTex");
        return ((float[]) ReflectionHelpers.getField(background, "mColors")).clone();
    }
}
