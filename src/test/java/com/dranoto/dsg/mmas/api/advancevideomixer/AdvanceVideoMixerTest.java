package com.dranoto.dsg.mmas.api.advancevideomixer;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdvanceVideoMixerTest {

    @Test
    public void seekSyncedKeepsEachPlayerAtItsOffset() {
        AdvanceVideoMixer mixer = new AdvanceVideoMixer();
        VmMediaPlayer video = new VmMediaPlayer();
        VmAudioPlayer music = new VmAudioPlayer();
        // The music is 2 s ahead of the video when they are synced.
        music.seek(2000000L);
        // The offset between the two players is taken at sync time.
        mixer.sync(video, music);

        mixer.seekSynced(video, 1000000L);
        // 1 s for the video plus the 2 s offset.
        assertEquals(3000000L, music.getCurrentTimeUs());

        // A group time before a player's start puts that player at its start.
        VmAudioPlayer voice = new VmAudioPlayer();
        voice.seek(0L);
        music.seek(5000000L);
        // Drops the earlier grouping, so the syncs below take their offsets from the positions
        // just set.
        mixer.unSync();
        mixer.sync(music, voice);
        mixer.sync(video, music);
        mixer.seekSynced(video, 0L);
        assertEquals(0L, voice.getCurrentTimeUs());
    }
}
