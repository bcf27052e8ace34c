package com.motorola.camera.ui.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.media.SoundPool;
import android.os.Environment;
import android.view.KeyEvent;

import com.motorola.camera.R;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.SettingSoundPlayer;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;

import host.AppHost;

/**
 * The capture timer on the running program: set in the top bar, started by the shutter or the
 * camera key, counted down on screen with beeps, and stopped by its cancel button.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerCountdownTest {
    private AppHost mHost;

    @After
    public void tearDown() {
        // mHost is still null when the test fails before start returns, so there is nothing to
        // close.
        if (mHost != null) {
            mHost.close();
        }
    }

    @Test
    public void theTimerCountsDownWithBeepsBeforeTheShotAndItsCancelButtonStopsIt() {
        mHost = AppHost.start();
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        // The top bar fades in once the preview is idle.
        mHost.run(500);
        // The timer is a session setting (the start clears it), so it is set in the top bar as
        // a user sets it: its button, then 10 s in the list that drops down.
        setTimerInTopBar(10);
        // getValue returns a boxed value, so it is compared with a boxed 10.
        assertEquals(Integer.valueOf(10), SettingsManager.get(SettingsManager.TIMER).getValue());
        // The pick goes through the top-bar states; the camera must idle again before the shutter
        // is tapped.
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 3000));

        TimerCountdown countdown =
                (TimerCountdown) mHost.component(TextureManager.DrawOrder.TIMER_COUNTDOWN);
        TimerCancelButton cancel =
                (TimerCancelButton) mHost.component(TextureManager.DrawOrder.TIMER_CANCEL);
        PointF shutter = mHost.screenPoint(TextureManager.DrawOrder.SHUTTER_BUTTON);
        mHost.tap(shutter.x, shutter.y);
        // Checked without running the host: the tap enters the countdown at once.
        assertEquals(SingleShotStates.SS_CAPTURE_TIMER_KEY, mHost.state());
        assertEquals("10", counterText(countdown).getText());
        assertTrue(counterText(countdown).isVisible());
        assertTrue(cancel.mButtonTexture.isVisible());
        // 5.2 s into 10 s, the count shows 5. The extra 0.2 s keeps the read clear of the moment
        // the number changes.
        mHost.run(5200);
        assertEquals("5", counterText(countdown).getText());

        // One beep a second; a countdown of 5 s or more beeps twice in its last two seconds.
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 15000));
        // Ten seconds give ten sounds: eight single beeps, then two double beeps for the last two
        // seconds.
        assertEquals(8, beeps(R.raw.beep_once));
        assertEquals(2, beeps(R.raw.beep_twice));
        assertFalse(counterText(countdown).isVisible());
        // The picture is saved in the background.
        for (int waited = 0; pictures() == 0 && waited < 30000; waited += 100) {
            // Up to 30 s in 100 ms steps; the count is asserted right after.
            mHost.run(100);
        }
        assertEquals(1, pictures());

        // The camera key starts the next countdown; the cancel button, in the shutter's place,
        // stops it before any picture.
        mHost.key(KeyEvent.KEYCODE_CAMERA);
        assertEquals(SingleShotStates.SS_CAPTURE_TIMER_KEY, mHost.state());
        mHost.run(1500);
        PointF cancelButton = mHost.screenPoint(TextureManager.DrawOrder.TIMER_CANCEL);
        // PointF equality compares x and y exactly, so the cancel button must sit on the shutter's
        // very point.
        assertEquals(shutter, cancelButton);
        mHost.tap(cancelButton.x, cancelButton.y);
        assertEquals(PhotoStates.PHOTO_IDLE_KEY, mHost.state());
        assertFalse(counterText(countdown).isVisible());
        assertFalse(cancel.mButtonTexture.isVisible());
        // Beeps counted at the cancel; 11 s is longer than the 10 s countdown, so any leftover
        // beep or shot would show below.
        int beeped = beeps(R.raw.beep_once) + beeps(R.raw.beep_twice);
        mHost.run(11000);
        assertEquals(beeped, beeps(R.raw.beep_once) + beeps(R.raw.beep_twice));
        assertEquals(PhotoStates.PHOTO_IDLE_KEY, mHost.state());
        assertEquals(1, pictures());
    }

    @Test
    public void aShortCountdownBeepsOnceEachSecondAndTheBackKeyStopsACountdown() {
        mHost = AppHost.start();
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        mHost.run(500);
        setTimerInTopBar(3);
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 3000));

        // Under 5 s, even the last seconds beep once.
        PointF shutter = mHost.screenPoint(TextureManager.DrawOrder.SHUTTER_BUTTON);
        mHost.tap(shutter.x, shutter.y);
        assertEquals(SingleShotStates.SS_CAPTURE_TIMER_KEY, mHost.state());
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        // 3 s: three single beeps and no double ones.
        assertEquals(3, beeps(R.raw.beep_once));
        assertEquals(0, beeps(R.raw.beep_twice));
        // Up to 30 s in 100 ms steps until the shot is on disk.
        for (int waited = 0; pictures() == 0 && waited < 30000; waited += 100) {
            mHost.run(100);
        }
        assertEquals(1, pictures());
        // The shutter fades back in on the frames after the shot, and the file can be there
        // before the first of them; the user taps again once it shows.
        mHost.run(1000);

        // The back key stops a countdown as its cancel button does.
        mHost.tap(shutter.x, shutter.y);
        assertEquals(SingleShotStates.SS_CAPTURE_TIMER_KEY, mHost.state());
        mHost.key(KeyEvent.KEYCODE_BACK);
        // Read at once, with no run, as for the cancel button.
        assertEquals(PhotoStates.PHOTO_IDLE_KEY, mHost.state());
        TimerCountdown countdown =
                (TimerCountdown) mHost.component(TextureManager.DrawOrder.TIMER_COUNTDOWN);
        assertFalse(counterText(countdown).isVisible());
        // 4 s outlasts the 3 s countdown, so a countdown still running would have taken a second
        // picture.
        mHost.run(4000);
        assertEquals(PhotoStates.PHOTO_IDLE_KEY, mHost.state());
        assertEquals(1, pictures());
    }

    private void setTimerInTopBar(int seconds) {
        SettingTopBar bar =
                (SettingTopBar) mHost.component(TextureManager.DrawOrder.SETTING_CONTROLS);
        Map<SettingsManager.Key, Texture> buttons =
                ReflectionHelpers.getField(bar, "mTopBarSettingsList");
        tap(ReflectionHelpers.getField(bar, "mTopBarTexture"),
                buttons.get(SettingsManager.TIMER));
        // The list must be open, in its idle state, before an entry is tapped.
        assertTrue(mHost.runUntil(TopBarStates.TOP_BAR_IDLE_KEY, 2000));
        mHost.run(300);
        List<Texture> items = ReflectionHelpers.getField(bar, "mDropDownList");
        for (Texture item : items) {
            // Entries are matched on their mValue field. If none equals seconds, nothing is tapped
            // and the method returns without failing.
            if (Integer.valueOf(seconds).equals(ReflectionHelpers.getField(item, "mValue"))) {
                tap(ReflectionHelpers.getField(bar, "mDropDownListTexture"), item);
                return;
            }
        }
    }

    /**
     * Taps an item laid out in a list texture, the list being placed in the world unrotated.
     */
    private void tap(Texture list, Texture item) {
        // The item's translation is relative to the list, so the two are added to get its world
        // point on the z = 0 plane.
        Vector3F listPosition = list.getPostTranslation();
        Vector3F itemPosition = item.getPostTranslation();
        PointF point = mHost.screenPoint(new Vector3F(listPosition.x + itemPosition.x,
                listPosition.y + itemPosition.y, 0f));
        mHost.tap(point.x, point.y);
    }

    private static TextTexture counterText(TimerCountdown countdown) {
        return ReflectionHelpers.getField(countdown, "mCounterText");
    }

    /**
     * How often the sound has played in the app's media sound pool, where beeps play.
     */
    private static int beeps(int sound) {
        // The player is reached through a static field and its pools through a private field, both
        // by name.
        Object player = ReflectionHelpers.getStaticField(SettingSoundPlayer.class,
                "mSettingSoundPlayer");
        SoundPool[] pools = ReflectionHelpers.getField(player, "mSoundPool");
        // The beeps' pool is taken to be index 1 of the player's array.
        ShadowSoundPool media = shadowOf(pools[1]);
        // Counts every playback of that sound id that Robolectric has recorded since the pool was
        // made, not just the latest countdown.
        return media.getResourcePlaybacks(sound).size();
    }

    private static int pictures() {
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera").listFiles(
                        file -> file.getName().endsWith(".jpg"));
        // listFiles returns null when the folder does not exist; that counts as no pictures.
        return saved == null ? 0 : saved.length;
    }
}
