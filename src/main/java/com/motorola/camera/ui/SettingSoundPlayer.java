/*
 * Plays short beeps and the shutter click through a process-wide singleton holding two SoundPool
 * instances, one with sonification attributes and one with media attributes.
 * initSettingSoundPlayer builds both pools, loads every Sound into the pool its enum entry names
 * and keeps the returned sound IDs in mSoundMap; uninitSettingSoundPlayer unloads them and
 * releases the pools. All public methods are static and synchronized on the class. mLoaded makes
 * repeated init or uninit calls no-ops, and play does nothing before init or after uninit.
 */
package com.motorola.camera.ui;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.motorola.camera.R;
import com.motorola.camera.settings.SettingsManager;

import java.util.EnumMap;

public class SettingSoundPlayer
{
    private static SettingSoundPlayer mSettingSoundPlayer;
    private static final int NOTIFICATION_SOUND_POOL = 0;
    private static final int MEDIA_SOUND_POOL = 1;
    private static final int NUM_CHANNELS = 5;

    /**
     * Indexed by NOTIFICATION_SOUND_POOL and MEDIA_SOUND_POOL; both entries are null until init
     * and again after uninit.
     */
    private SoundPool mSoundPool[] = new SoundPool[2];
    /**
     * Maps each Sound to the ID its own pool returned from load; an ID is only meaningful within
     * that pool.
     */
    private EnumMap<Sound, Integer> mSoundMap = new EnumMap<>(Sound.class);
    private boolean mLoaded;


    public enum Sound
    {
        BEEP_ONCE(R.raw.beep_once, MEDIA_SOUND_POOL),
        BEEP_TWICE(R.raw.beep_twice, MEDIA_SOUND_POOL),
        SHUTTER_CLICK(R.raw.camera_click, NOTIFICATION_SOUND_POOL);

        private int mRes;
        private int mPool;

        Sound(int res, int pool)
        {
            this.mRes = res;
            this.mPool = pool;
        }
    }

    private static synchronized SettingSoundPlayer getInstance()
    {
        if (mSettingSoundPlayer == null)
        {
            mSettingSoundPlayer = new SettingSoundPlayer();
        }
        return mSettingSoundPlayer;
    }

    public static synchronized void initSettingSoundPlayer(Context context)
    {
        SettingSoundPlayer player = getInstance();
        if (player.mLoaded)
        {
            return;
        }

        player.mSoundPool[NOTIFICATION_SOUND_POOL] = new SoundPool.Builder()
            .setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                                             .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                                                             .build())
            .setMaxStreams(NUM_CHANNELS)
            .build();

        player.mSoundPool[MEDIA_SOUND_POOL] = new SoundPool.Builder()
            .setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                                             .setUsage(AudioAttributes.USAGE_MEDIA)
                                                             .build())
            .setMaxStreams(NUM_CHANNELS)
            .build();

        for (Sound sound : Sound.values())
        {
            // Loads with priority 1 and stores the sound ID so that play and unload can refer to
            // it.
            player.mSoundMap.put(sound, player.mSoundPool[sound.mPool].load(context, sound.mRes, 1));
        }

        player.mLoaded = true;
    }

    public static synchronized void uninitSettingSoundPlayer()
    {
        SettingSoundPlayer player = getInstance();
        if (!player.mLoaded)
        {
            return;
        }

        for (Sound sound : Sound.values())
        {
            // Unloads before the pools are released, using the same pool index each sound was
            // loaded into.
            player.mSoundPool[sound.mPool].unload(player.mSoundMap.get(sound));
        }

        player.mSoundPool[NOTIFICATION_SOUND_POOL].release();
        player.mSoundPool[NOTIFICATION_SOUND_POOL] = null;
        player.mSoundPool[MEDIA_SOUND_POOL].release();
        player.mSoundPool[MEDIA_SOUND_POOL] = null;

        player.mSoundMap.clear();

        player.mLoaded = false;
    }

    public static synchronized void play(Sound sound)
    {
        SettingSoundPlayer player = getInstance();
        // The shutter tone setting gates every Sound, the beeps as well as the click, and is read
        // on each call.
        boolean shutterTone = (boolean)SettingsManager.get(SettingsManager.SHUTTER_TONE).getValue();
        if (!shutterTone || !player.mLoaded)
        {
            return;
        }

        // Plays once at full left and right volume, priority 0, no loop (0) and normal rate 1.0.
        player.mSoundPool[sound.mPool].play(player.mSoundMap.get(sound),
                                            1.0f, 1.0f,
                                            0, 0, 1.0f);
    }
}
