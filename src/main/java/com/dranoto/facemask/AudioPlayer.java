/*
 * Plays a mask's looping background track through a MediaPlayer and a short sound effect through a
 * SoundPool in response to face actions. setMask releases the previous track, resolves paths from
 * the mask type, prepares the new track asynchronously and loads or reuses the effect. The track
 * starts only once it is prepared, a swap has been reported and a start is still requested;
 * checkAndStart tests these on the main thread. onAction plays the effect on a positive action and
 * stops it on a non-positive one. Recording mode blocks both the effect and this delayed start.
 */
package com.dranoto.facemask;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import com.dranoto.facemask.item.MaskType;
import com.dranoto.facemask.utils.Log;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AudioPlayer implements FaceMaskDrawCallBack {
	private final static String TAG = AudioPlayer.class.getCanonicalName();

	private SoundPool soundPool;
	private MediaPlayer mediaPlayer;
	
	/**
	 * Keyed by absolute effect path so a revisited mask reuses its sound id. Cleared in close,
	 * because the ids belong to the released pool.
	 */
	private Map<String , SoundEffectDetail> soundEffectMap = new HashMap<String, AudioPlayer.SoundEffectDetail>();
	
	private SoundEffectDetail soundEffectDetail;
	/**
	 * Wall-clock start of the last effect; together with its duration it tells whether the effect
	 * still counts as playing.
	 */
	private long currentStartTime;
	private int currentStreamId;
	
	private boolean prepared = false;
	private boolean swaped = false;
	private boolean needToStart = false;
	private boolean isRecord = false;

	public AudioPlayer() {
		init();
	}
	
	private void init()
	{
		AudioAttributes attributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        // On SecurityException the pool stays null, effect handling is skipped, and start()
        // retries building it.
        try {
			this.soundPool = new SoundPool.Builder().setAudioAttributes(attributes).build();
        } catch (SecurityException e) {
            Log.e(TAG, "soundPool build failed:", e);
        }
	}

	public void setMask(final Context context, MaskType maskType) {
		Log.d(TAG, "::setMask: " + maskType);

		try {
			// Releases the previous track and clears all start flags before a new one is set up.
			stop();
			
			String audioPath = null;
			// init the background audio

			if (maskType.getBackgroundAudioPath().length() > 0) {

				// ASSET paths resolve under the app's files directory joined with the mask path,
				// while FILE paths resolve directly under the mask path.
				switch (maskType.getType()) {
				case "ASSET":

					audioPath = new File(context.getFilesDir() + "/" + maskType.getMaskPath(),
							maskType.getBackgroundAudioPath()).getAbsolutePath();
					Log.d(TAG, "ASSET: audioPath: " + audioPath);

					break;
				case "FILE":
					audioPath = new File(maskType.getMaskPath(), maskType.getBackgroundAudioPath())
							.getAbsolutePath();
					Log.d(TAG, "FILE: audioPath: " + audioPath);
					break;
				}
				
				// Set before preparing so that the prepared callback or a later swap can start
				// playback.
				synchronized (this) {
					needToStart = true;
				}

				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(audioPath);
				mediaPlayer.setLooping(true);

				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						synchronized (AudioPlayer.this) {
							prepared = true;
						}
						
						Log.d(TAG, "::onPrepared " + mp);

						checkAndStart();
					}
				});
				
				// onPrepared fires later, sets prepared and then tries to start.
				mediaPlayer.prepareAsync();
			}
		} catch (Throwable e) {
			// Any failure is logged, and effect setup below still runs.
			e.printStackTrace();
		}

		String effectAudioPath = null;
		if (maskType.getSoundEffectAudioPath().length() > 0) {
			// A negative duration means no effect, and both else branches clear the detail so
			// onAction stays silent.
			if (maskType.getSoundEffectAudioDuration(context)>=0) {
				switch (maskType.getType()) {
				case "ASSET":

					effectAudioPath = new File(context.getFilesDir() + "/" + maskType.getMaskPath(),
							maskType.getSoundEffectAudioPath()).getAbsolutePath();
					Log.d(TAG, "ASSET: soundEffectFilePath: " + effectAudioPath);

					break;
				case "FILE":
					effectAudioPath = new File(maskType.getMaskPath(), maskType.getSoundEffectAudioPath())
							.getAbsolutePath();
					Log.d(TAG, "FILE: soundEffectFilePath: " + effectAudioPath);
					break;
				}
				
				soundEffectDetail = soundEffectMap.get(effectAudioPath);

				if (soundEffectDetail == null && soundPool != null) {
					// SoundPool loads asynchronously, so a play right after setMask can run before
					// the sound is ready.
					int soundId = soundPool.load(effectAudioPath, 0);
					soundEffectDetail = new SoundEffectDetail(soundId,maskType.getSoundEffectAudioDuration(context));
					soundEffectMap.put(effectAudioPath, soundEffectDetail);
				}
			} else {
				soundEffectDetail = null;
			}
		} else {
			soundEffectDetail = null;
		}
	}
	
	public void pause() {
		Log.d(TAG, "pause+ " + mediaPlayer);
		// Clearing this stops a pending prepare or swap from auto-starting the track.
		needToStart = false;
		if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
			Log.d(TAG, "pause++");
			mediaPlayer.pause();
		}
	}
	
	public void setRecordState(boolean isRec) {
		this.isRecord = isRec;
	}

	public void start() {
		Log.d(TAG, "start " + mediaPlayer);
		if (mediaPlayer != null && prepared) {
			mediaPlayer.start();
		}
		// Rebuilds the pool after close() has released it.
		if(soundPool==null)
			init();
	}
	
	
	private void stop() {
		Log.d(TAG, "stop " + mediaPlayer);
		synchronized (AudioPlayer.this) {
			prepared = false;
			swaped = false;
			needToStart = false;
		}
		
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * Unlike stop(), this also releases the SoundPool and empties the cache, since cached ids are
	 * only valid for that pool.
	 */
	public void close() {
		Log.d(TAG, "close+" + mediaPlayer + " " + Arrays.toString(Thread.currentThread().getStackTrace()));
		synchronized (AudioPlayer.this) {
			prepared = false;
			swaped = false;
			needToStart = false;
		}
		
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if(soundPool!=null)
		{
			soundPool.release();
			soundPool=null;
			soundEffectMap.clear();
		}

		Log.d(TAG, "close-");
	}

	@Override
	public void onAction(int actionType) {
		if (isRecord)
			return;

		// Durations are in milliseconds. For example, an effect lasting 1500 that started at 10000
		// still counts as playing at 11000, so a positive action there does not restart it. At
		// 12000 it no longer counts, so a non-positive action does not stop it.
		if (soundEffectDetail != null && soundPool != null) {
			long startTime = System.currentTimeMillis();
			boolean isPlaying = false;
			if(startTime < currentStartTime+soundEffectDetail.duration)
				isPlaying = true;

			if (actionType > 0) {
				if (!isPlaying) {
					currentStartTime = startTime;
					currentStreamId = soundPool.play(soundEffectDetail.soundId, 1, 1, 0, 0, 1);
				}
			}
			
			if(actionType <=  0 ) {
				if(isPlaying) {
					soundPool.stop(currentStreamId);
				}
			}
		}

	}

	@Override
	public void onSwap() {
		synchronized (this) {
			swaped = true;
		}
		
		checkAndStart();
	}

	private void checkAndStart() {
		// Posting to the main looper runs the start on the main thread, whichever thread reported
		// the prepare or swap.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (this) {
					if (swaped && prepared && needToStart && mediaPlayer != null && !isRecord) {
						Log.d(TAG, "::mediaPlayer start ");
						mediaPlayer.start();
						// Clearing the request means later swaps do not restart a track that is
						// already playing.
						needToStart = false;
					}
				}
			}
		});
	}
	
	/**
	 * Pairs a SoundPool sound id with its duration in milliseconds, which onAction uses as the
	 * playing window.
	 */
	private static class SoundEffectDetail {
		private long duration;
		private int soundId;
		public SoundEffectDetail(int soundId, long duration) {
			this.soundId = soundId;
			this.duration = duration;
		}
		@Override
		public String toString() {
			return "SoundEffectDetail [soundId=" + soundId + ", duration=" + duration + "]";
		}
		
	}

}
