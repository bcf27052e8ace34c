/*
 * Mixes a sync track with optional music and voice clips and has the native AudioMixerApp save the
 * result to the given output file and descriptor, reporting progress and completion through a
 * callback. prepare resets the inputs and posts a task that waits until setTimeUs,
 * setAudioSourcePath, setAudioFileIntervals and setAudioFileIntervalsForAction have all supplied
 * values, so those setters must follow prepare. The task clamps every clip interval to the video
 * length, drops clips left empty, and builds the AudioSource arrays at full volume.
 * startAudioMixer then configures the tool, runs save, and calls onCompeleted once save returns.
 */
package com.welnolor.aos.encode;

import com.dranoto.dsg.mmap.api.audiomixer.AudioMixerApp;
import com.dranoto.dsg.mmap.api.audiomixer.AudioSource;
import com.dranoto.dsg.mmap.api.audiomixer.AudioSourceType;
import com.dranoto.dsg.mmap.api.audiomixer.OnProgressUpdateListener;
import com.dranoto.facemask.utils.Log;
import com.dranoto.dsg.mmap.api.os.util.ThreadFactory;
import com.dranoto.util.JNIUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Sound 后处理混音
 */
public class MvAudioMixerApp {

    /**
     * Same tag string as MvAudioMixer, so logs from both classes appear under one tag.
     */
    private final static String TAG = "com.welnolor.aos.encode.MvAudioMixer";
    private boolean mixing = false;
    private String audioSourcePath;
    /**
     * Music clip intervals in microseconds; null keeps the task waiting. The task edits these
     * objects and removes entries from this list, so the caller's list is changed and must allow
     * removal.
     */
    private List<AudioFileInterval> audioFileIntervals;
    private List<AudioFileInterval> audioFileIntervalsForAction;
    /**
     * Both times are in microseconds; the -1 set by prepare, or any negative value, means not yet
     * supplied.
     */
    private long audioTimeUs;

    private long videoTimeUs;

    /**
     * Kept in a field so the progress listener reads it under the lock; it is cleared after
     * completion, so progress calls that come later reach nothing.
     */
    private AudioMixerAppCallBack callBack;

    public void prepare(final String outputFile, final int fileDescriptor, final AudioMixerAppCallBack callBack) {
        // Inputs are reset under the lock so leftovers from an earlier run cannot start this one;
        // values set before prepare are discarded.
        synchronized (this) {
            mixing = true;
            audioSourcePath = null;
            audioFileIntervals = null;
            videoTimeUs = -1;
            audioTimeUs = -1;
            audioFileIntervalsForAction = null;
        }

        ThreadFactory.post("AUDIO_MIX" + hashCode(), new Runnable() {
            @Override
            public void run() {


                try {
                    // Each loop polls with 100 ms waits and re-checks under the lock, so the
                    // inputs may arrive in any order; both times come together through setTimeUs,
                    // and the later loops wait for the path and both lists.
                    do {
                        synchronized (MvAudioMixerApp.this) {
                            if (audioTimeUs < 0) {
                                MvAudioMixerApp.this.wait(100);
                            } else {
                                break;
                            }
                        }
                    } while (true);
                    do {
                        synchronized (MvAudioMixerApp.this) {
                            if (videoTimeUs < 0) {
                                MvAudioMixerApp.this.wait(100);
                            } else {
                                break;
                            }
                        }
                    } while (true);
                    do {
                        synchronized (MvAudioMixerApp.this) {
                            if (audioSourcePath == null) {
                                MvAudioMixerApp.this.wait(100);
                            } else {
                                break;
                            }
                        }
                    } while (true);

                    do {
                        synchronized (MvAudioMixerApp.this) {
                            if (audioFileIntervals == null) {
                                MvAudioMixerApp.this.wait(100);
                            } else {
                                break;
                            }
                        }
                    } while (true);

                    do {
                        synchronized (MvAudioMixerApp.this) {
                            if (audioFileIntervalsForAction == null) {
                                MvAudioMixerApp.this.wait(100);
                            } else {
                                break;
                            }
                        }
                    } while (true);

                    final AudioSource[] audioSourceList = new AudioSource[1];

                    AudioSource syncAudioSource = new AudioSource();
                    syncAudioSource.fileName = audioSourcePath;
                    syncAudioSource.srcStartTime = 0;
                    // The sync track spans the longer of the two lengths: video 8,000,000 µs and
                    // audio 9,500,000 µs give 9500 ms.
                    syncAudioSource.srcEndTime = Math.max(audioTimeUs, videoTimeUs) / 1000;
                    syncAudioSource.timelineStartTime = 0;
                    syncAudioSource.timelineEndTime = syncAudioSource.srcEndTime;
                    syncAudioSource.fadeInDuration = 0;
                    syncAudioSource.fadeOutDuration = 0;
                    // Sync, music and voice sources all mix at volume 100.
                    syncAudioSource.volumeLevel = 100;

                    audioSourceList[0] = syncAudioSource;

                    // Collects the clips to drop; it is cleared and reused for the second list.
                    List<AudioFileInterval> toRemoveList = new ArrayList<>();
                    // 截断mediaSource 超过video 时间的component
                    for (AudioFileInterval audioFileInterval : audioFileIntervals) {
                        // Both ends are clamped to the video length: 7,000,000 to 9,000,000 µs
                        // with video at 8,000,000 becomes 7,000,000 to 8,000,000, while a clip
                        // starting at 8,500,000 collapses to 8,000,000 to 8,000,000 and is dropped
                        // because its end does not exceed its start.
                        audioFileInterval.setStartTimeUs(Math.min(audioFileInterval.getStartTimeUs(), videoTimeUs));
                        audioFileInterval.setEndTimeUs(Math.min(audioFileInterval.getEndTimeUs(), videoTimeUs));
                        if (audioFileInterval.getEndTimeUs() <= audioFileInterval.getStartTimeUs()) {
                            toRemoveList.add(audioFileInterval);
                        }
                    }
                    // Removal happens after the loop, so the list is not modified while it is
                    // being iterated; removeAll matches entries by equals.
                    audioFileIntervals.removeAll(toRemoveList);
                    toRemoveList.clear();

                    // 截断actionSource 超过video 时间的component
                    for (AudioFileInterval audioFileInterval : audioFileIntervalsForAction) {
                        audioFileInterval.setStartTimeUs(Math.min(audioFileInterval.getStartTimeUs(), videoTimeUs));
                        audioFileInterval.setEndTimeUs(Math.min(audioFileInterval.getEndTimeUs(), videoTimeUs));
                        if (audioFileInterval.getEndTimeUs() <= audioFileInterval.getStartTimeUs()) {
                            toRemoveList.add(audioFileInterval);
                        }
                    }
                    audioFileIntervalsForAction.removeAll(toRemoveList);

                    AudioSource[] musicList = null;
                    // A list left empty after clamping leaves musicList null, so no music list is
                    // set. A clamped clip from 7,000,000 to 8,000,000 µs plays 1000 ms from the
                    // start of its file, placed at 7000 to 8000 ms with 1000 ms fades.
                    if (!audioFileIntervals.isEmpty()) {
                        musicList = new AudioSource[audioFileIntervals.size()];
                        for (int index = 0; index < musicList.length; index++) {
                            AudioFileInterval audioFileInterval = audioFileIntervals.get(index);
                            Log.d(TAG, "prepare = " + audioFileInterval);
                            AudioSource audioSource = new AudioSource();
                            musicList[index] = audioSource;
                            audioSource.fileName = audioFileInterval.getAudioFile();
                            audioSource.srcStartTime = 0;
                            audioSource.srcEndTime = (audioFileInterval.getEndTimeUs() - audioFileInterval.getStartTimeUs()) / 1000;
                            audioSource.timelineStartTime = audioFileInterval.getStartTimeUs() / 1000;
                            audioSource.timelineEndTime = audioSource.timelineStartTime + audioSource.srcEndTime;
                            audioSource.fadeInDuration = 1000;
                            audioSource.fadeOutDuration = 1000;
                            audioSource.volumeLevel = 100;
                        }
                    }

                    AudioSource[] voiceList = null;
                    // Voice clips are built the same way as music clips.
                    if (!audioFileIntervalsForAction.isEmpty()) {
                        voiceList = new AudioSource[audioFileIntervalsForAction.size()];
                        for (int index = 0; index < voiceList.length; index++) {
                            AudioFileInterval audioFileInterval = audioFileIntervalsForAction.get(index);
                            Log.d(TAG, "prepare = " + audioFileInterval);
                            AudioSource audioSource = new AudioSource();
                            voiceList[index] = audioSource;
                            audioSource.fileName = audioFileInterval.getAudioFile();
                            audioSource.srcStartTime = 0;
                            audioSource.srcEndTime = (audioFileInterval.getEndTimeUs() - audioFileInterval.getStartTimeUs()) / 1000;
                            audioSource.timelineStartTime = audioFileInterval.getStartTimeUs() / 1000;
                            audioSource.timelineEndTime = audioSource.timelineStartTime + audioSource.srcEndTime;
                            audioSource.fadeInDuration = 1000;
                            audioSource.fadeOutDuration = 1000;
                            audioSource.volumeLevel = 100;
                        }
                    }

                    // Any exception while waiting, clamping or saving is printed by the catch
                    // below and ends the task without onCompeleted.
                    startAudioMixer(outputFile, fileDescriptor, audioSourceList, musicList, voiceList, callBack, syncAudioSource.srcEndTime);

                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
        // Queued under the same name directly after the mix task.
        ThreadFactory.postQuit("AUDIO_MIX" + hashCode());
    }


    private void startAudioMixer(String outputFile, int fileDescriptor, AudioSource[] audioSourceList, AudioSource[] musicList, AudioSource[] voiceList, AudioMixerAppCallBack callBack, final long durationMs) {
        Log.i(TAG, "+::startAudioMixer+");
        JNIUtil.setLogPriorityLevel(5);
        JNIUtil.getIntValue(AudioSourceType.EMvAudioSourceSync);

        // Stored under the lock because the progress listener and the completion step both read
        // the field there.
        synchronized (this) {
            this.callBack = callBack;
        }

        final AudioMixerApp mvMediaTool = new AudioMixerApp();
        // The tool writes to outputFile and fileDescriptor as given; the sync list is always set,
        // and the music and voice lists only when present.
        mvMediaTool.init(outputFile, fileDescriptor);
        mvMediaTool.setAudioSourceList(audioSourceList, AudioSourceType.EMvAudioSourceSync);
        if (musicList != null) {
            mvMediaTool.setAudioSourceList(musicList, AudioSourceType.EMvAudioSourceMusic);
        }
        if (voiceList != null) {
            mvMediaTool.setAudioSourceList(voiceList, AudioSourceType.EMvAudioSourceVoice);
        }

        OnProgressUpdateListener onProgressUpdateListener = new OnProgressUpdateListener() {

            @Override
            public void onProgressUpdate(int progressSrc, float progress) {
                synchronized (MvAudioMixerApp.this) {
                    if (MvAudioMixerApp.this.callBack != null) {
                        // Progress is scaled by audioTimeUs / 100 in float arithmetic: a progress
                        // of 50 with audioTimeUs 9,500,000 reports 4,750,000.
                        MvAudioMixerApp.this.callBack.onProgressUpdate(progress * audioTimeUs / 100.0F);
                    }
                }
            }
        };
        // Reports 0 before save starts, so the caller sees progress begin even before the tool's
        // first update.
        onProgressUpdateListener.onProgressUpdate(0,0);
        // onCompeleted follows only after this call returns; the listener receives updates while
        // it runs.
        mvMediaTool.save(onProgressUpdateListener);

        // Completion is sent at most once per run, and the field is then cleared under the lock,
        // so any later progress callback sees null and does nothing.
        synchronized (MvAudioMixerApp.this) {
            if (this.callBack != null) {
                this.callBack.onCompeleted();
            }
            this.callBack = null;
        }
    }


    public void stop() {
        synchronized (this) {
            mixing = false;
        }
    }

    /**
     * Each setter stores its value and wakes the waiting task under the lock, then returns this so
     * calls can be chained.
     */
    public MvAudioMixerApp setAudioSourcePath(String audioSourcePath) {
        synchronized (this) {
            this.audioSourcePath = audioSourcePath;
            notifyAll();
        }
        return this;
    }

    /**
     * The video length comes first and the audio length second, both in microseconds; both must be
     * non-negative to release the task.
     */
    public MvAudioMixerApp setTimeUs(long videoTimeUs, long audioTimeUs) {
        synchronized (this) {
            this.audioTimeUs = audioTimeUs;
            this.videoTimeUs = videoTimeUs;
            notifyAll();
        }
        return this;
    }

    public MvAudioMixerApp setAudioFileIntervals(List<AudioFileInterval> audioFileIntervals) {
        synchronized (this) {
            this.audioFileIntervals = audioFileIntervals;
            notifyAll();
        }
        return this;
    }

    public MvAudioMixerApp setAudioFileIntervalsForAction(List<AudioFileInterval> audioFileIntervalsForAction) {
        synchronized (this) {
            this.audioFileIntervalsForAction = audioFileIntervalsForAction;
            notifyAll();
        }
        return this;
    }

}
