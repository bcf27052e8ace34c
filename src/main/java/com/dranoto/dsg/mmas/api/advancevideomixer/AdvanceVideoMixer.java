/*
 * Mixes several video players and audio players into one recorded output drawn with OpenGL.
 * startRecording posts a 10 ms clock loop on one looper thread, and EGL setup plus player start on
 * a GL thread; once every audio player and the recorder report prepared, the state becomes
 * CAN_ADD_INPUT. The clock loop advances recording time only while frames are in the output list,
 * and it drives the audio fade and decides which media players may be added. Each frame callback
 * draws the output list into the display surface and into the recorder, then wakes the players.
 * Synced players share per-player microsecond offsets that sync, playSynced, seekSynced and resume
 * use to line up their start points.
 */
package com.dranoto.dsg.mmas.api.advancevideomixer;

import android.opengl.GLES20;
import android.util.Log;
import android.view.SurfaceHolder;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives decoded-frame callbacks from media players and raw audio buffers from audio players.
 */
public class AdvanceVideoMixer implements VmMediaPlayer.VmOnFrameAvailableListener, VmAudioPlayer.OnAudioDataAvaiableListener {
    private static final String TAG = AdvanceVideoMixer.class.getName();
    private static final String CURRENT_TIME = "AdvanceVideoMixer.CURRENT_TIME";
    /**
     * Looper thread names given to LooperThread: CURRENT_TIME runs the clock tick, GL_THREAD runs
     * EGL work and teardown, SYNC_PLAY_THREAD runs delayed synced plays.
     */
    private static final String GL_THREAD = "AdvanceVideoMixer.GL_THREAD";
    private static final String SYNC_PLAY_THREAD = "AdvanceVideoMixer.SYNC_PLAY_THREAD";

    private VmTextureRender externalTextureRender;
    private VmTextureRender normalTextureRender;

    private OutputParam outputParam;
    //播放音频的淡入淡出参数
    private float audioFadeIn = 1000;
    private float audioFadeOut = 1000;

    private SurfaceHolder outputSurfaceHolder;
    private VmVideoRecorder videoRecorder;
    private EGLSetup eglSetup;

    private List<VmMediaPlayer> mediaPlayers = new ArrayList<>();
    private List<VmAudioPlayer> audioPlayers = new ArrayList<>();
    //播放器状态
    private static class State {
        /**
         * startRecording sets RECORDING_REQUESTED, onComponentPrepared sets CAN_ADD_INPUT, and
         * stopRecording sets RECORDING_STOP_REQUESTED; the can-add listener fires only in
         * CAN_ADD_INPUT.
         */
        private enum StateEnum {INIT, RECORDING_REQUESTED, CAN_ADD_INPUT, RECORDING_STOP_REQUESTED}

        private StateEnum state = StateEnum.INIT;
    }

    /**
     * The State object is also the lock for every state change.
     */
    State state = new State();

    /**
     * Recording clock in nanoseconds; it grows only while the output list is non-empty and is the
     * timestamp passed to the recorder.
     */
    private long currentTimeNs;
    private long lastCurrentTimeNs;
    /**
     * -1 means no fade-out; addFinalVideo sets it to the recording time at which the fade-out
     * begins.
     */
    private long currentTimeNsEnding = -1;

    /**
     * Frames currently composed into the output; the list also serves as the lock shared by the
     * clock tick, drawing and add/remove.
     */
    List<VmFrame> addToOutputList = new ArrayList<>();

    /**
     * Media players currently allowed to be added to the output; the listener receives this list
     * itself.
     */
    private List<VmMediaPlayer> canTouch = new ArrayList<>();
    /**
     * Offset in microseconds per synced player, set by sync to minus the player's time at the sync
     * point, so that offset plus player time is equal across the group.
     */
    private Map<VmPlayer, Long> syncedMediaPlayers = new HashMap<>();
    /**
     * Delayed play tasks still pending, kept so stopSynced can cancel them.
     */
    private List<Runnable> runnables = new ArrayList<>();
    /**
     * Start position per player in microseconds; a missing entry is treated as 0 everywhere.
     */
    private Map<VmPlayer, Long> startTimes = new HashMap<>();

    private OnProgressUpdateListener listener;
    private OnCanAddStateChangedListener onCanAddStateChangedListener;



    /**
     * Smallest offset plus start time over the synced players; subtracting it makes the earliest
     * synced player's threshold zero.
     */
    private long minSyncTime;
 
    private VmMediaEditor mediaEditor = new VmMediaEditor();

    /**
     * 添加播放器
     *
     * @param mediaPlayer
     */
    public void addMediaPlayer(VmMediaPlayer mediaPlayer) {
        // Locked because the clock tick iterates mediaPlayers under the same lock.
        synchronized (mediaPlayers) {
            mediaPlayers.add(mediaPlayer);
        }
    }

    /**
     * 移除播放器
     *
     * @param mediaPlayer
     */
    public boolean removeMediaPlayer(VmMediaPlayer mediaPlayer) {
        synchronized (mediaPlayers) {
            return mediaPlayers.remove(mediaPlayer);
        }
    }

    /**
     * Order matters: the clock loop starts first, then the GL thread creates EGL before the
     * players are handed that EGL setup; setOutputSurface must have been called first.
     */
    public void startRecording(OutputParam outputParam, OnProgressUpdateListener listener) {
        synchronized (state) {
            state.state = State.StateEnum.RECORDING_REQUESTED;
        }
        this.outputParam = outputParam;
        this.listener = listener;
        currentTimeNsEnding = -1;
        currentTimeNs = 0;
        // Baseline for the first tick's elapsed-time measurement.
        this.lastCurrentTimeNs = System.nanoTime();
        LooperThread.post(CURRENT_TIME, new Runnable() {
            @Override
            public void run() {
                // Passes itself so the tick can repost the same runnable.
                setCurrentRecorderTime(this);
            }
        });

        LooperThread.post(GL_THREAD, new Runnable() {
            @Override
            public void run() {
                initEgl();
                startRecording();
            }
        });
    }

    /**
     * Two renderers are prepared, one for external textures and one for normal textures, both used
     * by the editor when drawing.
     */
    private void initEgl() {
        eglSetup = new EGLSetup(outputParam.width, outputParam.height);
        eglSetup.createSurface(outputSurfaceHolder);
        externalTextureRender = new VmTextureRender(VmTextureRender.TextureType.EXTERNAL);
        externalTextureRender.validate();

        normalTextureRender = new VmTextureRender(VmTextureRender.TextureType.NORMAL);
        normalTextureRender.validate();
    }

    /**
     * Media players start playing at once from their start time and are not waited for; only the
     * audio players and the recorder count toward the prepared state. calculateMinSyncTime runs
     * before any player starts, so thresholds use the current sync data.
     */
    private void startRecording() {
        videoRecorder = null;
        final List<Object> componentsToPrepare = new ArrayList<>();
        canTouch.clear();

        calculateMinSyncTime();
        for (final VmMediaPlayer mediaPlayer : mediaPlayers) {
            mediaPlayer.setEglSetup(eglSetup, AdvanceVideoMixer.GL_THREAD);
            mediaPlayer.setOnFrameAvailableListener(this);
            Long startTime = startTimes.get(mediaPlayer);
            if (startTime != null) {
                mediaPlayer.play(true, false, startTime);
            } else {
                mediaPlayer.play(true, false, 0);
            }

        }

        for (final VmAudioPlayer audioPlayer : audioPlayers) {
            // The component is added to the pending list before prepare, so a callback that
            // arrives right away can still find and remove it.
            componentsToPrepare.add(audioPlayer);
            Long startTime = startTimes.get(audioPlayer);
            if (startTime != null) {
                audioPlayer.prepare(false, false, startTime, new OnComponentPreparedListener() {
                    @Override
                    public void onPrepared(Object componentPrepared) {
                        onComponentPrepared(componentsToPrepare, componentPrepared);
                    }
                });
            } else {
                audioPlayer.prepare(false, false, 0, new OnComponentPreparedListener() {
                    @Override
                    public void onPrepared(Object componentPrepared) {
                        onComponentPrepared(componentsToPrepare, componentPrepared);
                    }
                });
            }

            audioPlayer.setOnAudioDataAvaiableListener(this);
        }

        videoRecorder = new VmVideoRecorder();
        // The recorder writes an audio track only when there is at least one audio player.
        videoRecorder.setScopeEnableAudio(!audioPlayers.isEmpty());
        // Added before startRecording for the same reason as the audio players.
        componentsToPrepare.add(videoRecorder);
        videoRecorder.init(outputParam, listener);
        videoRecorder.setEglSetup(eglSetup, AdvanceVideoMixer.GL_THREAD);
        videoRecorder.startRecording(new OnComponentPreparedListener() {
            @Override
            public void onPrepared(Object componentPrepared) {
                onComponentPrepared(componentsToPrepare, componentPrepared);
            }
        });


    }

    /**
     * Synchronized on the mixer so concurrent callbacks shrink the shared list one at a time;
     * removing a component that was already removed does nothing. When the last component reports,
     * canTouch is cleared so the next tick re-adds and reports every eligible player.
     */
    private synchronized void onComponentPrepared(List<Object> componentsToPrepare, Object componentPrepared) {
        componentsToPrepare.remove(componentPrepared);
        if (componentsToPrepare.isEmpty()) {
            synchronized (state) {
                state.state = State.StateEnum.CAN_ADD_INPUT;
                canTouch.clear();
            }
        }
    }

    /**
     * One clock tick. Volume example: fade-in with currentTimeNs 5e8 and audioFadeIn 1000 gives
     * 5e8 / 1e9 = 0.5; during fade-out, 2.5e8 ns past currentTimeNsEnding gives 1 - 0.25 = 0.75.
     * The counter counts additions to and removals from canTouch so the listener fires only on a
     * change.
     */
    private void setCurrentRecorderTime(Runnable runnable) {
        int count = 0;
        synchronized (addToOutputList) {
            long currentTime = System.nanoTime();
            if (!addToOutputList.isEmpty()) {
                // Time spent with an empty output list is skipped, so the recording clock pauses
                // with the output.
                currentTimeNs += currentTime - lastCurrentTimeNs;
            }
            lastCurrentTimeNs = currentTime;
            for (VmAudioPlayer audioPlayer : audioPlayers) {
                // Audio plays only while at least one frame is in the output.
                audioPlayer.setPlay(!addToOutputList.isEmpty());
                if (currentTimeNsEnding > 0) {
                    audioPlayer.setVolumeLevel(1.0f - (currentTimeNs - currentTimeNsEnding) * 1.0f / (audioFadeOut * 1000 * 1000));
                } else {
                    audioPlayer.setVolumeLevel(currentTimeNs * 1.0f / (audioFadeIn * 1000 * 1000));
                }
            }

            synchronized (mediaPlayers) {
                for (VmMediaPlayer player : mediaPlayers) {
                    synchronized (canTouch) {
                        if (syncedMediaPlayers.containsKey(player)) {
                            Long offset = syncedMediaPlayers.get(player);
                            if (offset == null) {
                                offset = 0L;
                            }
                            Long startTime = startTimes.get(player);
                            if (startTime == null) {
                                startTime = 0L;
                            }
                            // Threshold in microseconds, compared with nanoseconds, hence the
                            // factor of 1000. Example: A has offset -5,000,000 and B has offset
                            // -2,000,000, both starting at 0; minSyncTime is -5,000,000, so B
                            // becomes addable after 3,000,000 us, or 3e9 ns, of recording.
                            offset = offset - minSyncTime + startTime;
                            if ((currentTimeNs >= (offset * 1000)) && !canTouch.contains(player) && canAddCondition(player)) {
                                canTouch.add(player);
                                count++;

                            }
                        } else {
                            // An unsynced player becomes addable as soon as canAddCondition allows
                            // it.
                            if (!canTouch.contains(player) && canAddCondition(player)) {
                                canTouch.add(player);
                                count++;

                            }
                        }
                        //1.不循环合成的情况下，当视频循环两次以上不能合成
                        //2.循环合成的情况下，永远不需要移除结束的视频
                        if ((!outputParam.loopVideo) && player.isLooped() && canTouch.contains(player)) {
                            canTouch.remove(player);
                            count++;
                        }
                    }
                    //1.不循环合成的情况下，视频循环两次以上被加进结束视频
                    //2.循环合成的情况下，永远不需要暂停视频
                    if (!outputParam.loopVideo && !addToOutputList.contains(player) && !canTouch.contains(player) && player.isLooped()) {
                        player.pause();
                    }
                }
            }

            synchronized (state) {
                if (count != 0 && onCanAddStateChangedListener != null && state.state == State.StateEnum.CAN_ADD_INPUT) {
                    onCanAddStateChangedListener.onCanAddStateChanged(this.canTouch);
                }
            }
        }
        // Reschedules itself every 10 ms until the CURRENT_TIME looper quits.
        LooperThread.getHandler(CURRENT_TIME).postDelayed(runnable, 10);
    }

    /**
     * With looped output every player is eligible; otherwise a player is eligible only until it
     * has looped.
     */
    private boolean canAddCondition(VmMediaPlayer player) {
        if (outputParam.loopVideo) {
            return outputParam.loopVideo;
        } else {
            return !player.isLooped();
        }
    }

    /**
     * Adding, resuming and notifying the editor all happen under the list lock, so the clock tick
     * and the draw see a consistent list.
     */
    public void addToOutput(VmFrame frame) {
        synchronized (addToOutputList) {
            addToOutputList.add(frame);
            resume(frame);
            mediaEditor.onAddToOutputListChanged(addToOutputList, true);
        }
    }

    /**
     * A synced frame resumes the whole synced group at aligned points. Each player resumes now if
     * the clock has passed its threshold, otherwise after the remaining time; with a threshold of
     * 3,000,000 us and currentTimeNs 1e9, resumeAfter receives 2e9.
     */
    public void resume(VmFrame frame) {
        if (syncedMediaPlayers.containsKey(frame)) {
            for (VmPlayer player : syncedMediaPlayers.keySet()) {
                Long offset = syncedMediaPlayers.get(player);
                Long startTime = startTimes.get(player);
                if (startTime == null) {
                    startTime = 0L;
                }
                Log.i(TAG, String.format(":" +
                        ":resume: sync=%d,%d,%d,min=%d", offset, startTime, currentTimeNs, minSyncTime));
                if (player instanceof VmFrame) {
                    VmFrame playerFrame = (VmFrame) player;
                    if (currentTimeNs >= ((offset - minSyncTime + startTime) * 1000)) {
                        playerFrame.resume();
                    } else {
                        playerFrame.resumeAfter((offset - minSyncTime + startTime) * 1000 - currentTimeNs);
                    }
                }
            }
        } else {
            frame.resume();
        }
    }

    /**
     * With no synced players minSyncTime stays Long.MAX_VALUE, but it is then read only in
     * branches for synced players, which do not run.
     */
    private void calculateMinSyncTime() {
        minSyncTime = Long.MAX_VALUE;
        for (VmPlayer player : syncedMediaPlayers.keySet()) {
            Long offset = syncedMediaPlayers.get(player);
            Long startTime = startTimes.get(player);
            if (startTime == null) {
                startTime = 0L;
            }
            offset += startTime;
            if (minSyncTime > offset) {
                minSyncTime = offset;
            }
        }
    }

    /**
     * A synced frame pauses the group only when no synced player is still in the output list; a
     * partner that is still shown keeps the whole group playing.
     */
    public void pause(VmFrame frame) {
        if (syncedMediaPlayers.containsKey(frame)) {
            boolean allStop = true;
            for (VmPlayer player : syncedMediaPlayers.keySet()) {
                if (addToOutputList.contains(player)) {
                    allStop = false;
                    break;
                }
            }
            if (allStop) {
                for (VmPlayer player : syncedMediaPlayers.keySet()) {
                    if (player instanceof VmFrame) {
                        VmFrame playerFrame = (VmFrame) player;
                        playerFrame.pause();
                    }
                }
            }

        } else {
            frame.pause();
        }
    }

    public int getNumberOfOutputMedia() {
        synchronized (addToOutputList) {
            return addToOutputList.size();
        }
    }

    public void removeFromOutput(VmFrame frame) {
        synchronized (addToOutputList) {
            // The index is taken before removal so the editor knows which position was vacated.
            int index = addToOutputList.indexOf(frame);
            addToOutputList.remove(frame);
            mediaEditor.onRemoveFromOutput(index, frame, addToOutputList, this, true);
        }
    }

    /**
     * With a null file everything is torn down at once on the GL thread. Otherwise every media
     * player is stopped first, and the final video plays once the last stop completes.
     */
    public void stopRecording(final String finalVideoFile, final long startTimeMs) {

        synchronized (state) {
            state.state = State.StateEnum.RECORDING_STOP_REQUESTED;
        }
        if (finalVideoFile == null) {
            LooperThread.post(AdvanceVideoMixer.GL_THREAD, new Runnable() {
                @Override
                public void run() {
                    videoRecorder.stopRecording();
                    LooperThread.quit(CURRENT_TIME);
                    for (VmMediaPlayer mediaPlayer : mediaPlayers) {
                        removeFromOutput(mediaPlayer);
                        mediaPlayer.stop(null);
                    }
                    for (VmAudioPlayer audioPlayer : audioPlayers) {
                        audioPlayer.stop();
                    }
                    eglSetup.destroySurface(outputSurfaceHolder);

                }
            });
        } else {
            // Pending stops; the last completion adds the final video. With no media players no
            // completion fires, so addFinalVideo is not reached.
            final List<VmMediaPlayer> needToStop = new ArrayList<>();
            for (final VmMediaPlayer player : mediaPlayers) {
                needToStop.add(player);
                player.stop(new VmMediaPlayer.OnCompleListener() {
                    @Override
                    public void onComplete() {
                        player.setOnCompleListener(null);
                        needToStop.remove(player);
                        // Detaches the stopped player from the shared EGL setup.
                        player.setEglSetup(null, null);
                        if (needToStop.isEmpty()) {
                            addFinalVideo(finalVideoFile, startTimeMs);
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts the audio fade-out at the current recording time over 1000 ms, then plays the given
     * file from startTimeMs, converted to microseconds. When it completes, teardown runs on the GL
     * thread.
     */
    private void addFinalVideo(final String finalVideo, final long startTimeMs) {
        currentTimeNsEnding = currentTimeNs;
        audioFadeOut = 1000;
        final VmMediaPlayer mediaPlayer = new VmMediaPlayer();
        mediaPlayer.init(finalVideo);
        addMediaPlayer(mediaPlayer);
        mediaPlayer.setEglSetup(eglSetup, AdvanceVideoMixer.GL_THREAD);
        mediaPlayer.setOnFrameAvailableListener(AdvanceVideoMixer.this);
        mediaPlayer.play(false, true, startTimeMs * 1000);

        mediaPlayer.setOnCompleListener(new VmMediaPlayer.OnCompleListener() {
            @Override
            public void onComplete() {
                mediaPlayer.setOnCompleListener(null);
                LooperThread.post(AdvanceVideoMixer.GL_THREAD, new Runnable() {
                    @Override
                    public void run() {
                        removeFromOutput(mediaPlayer);
                        eglSetup.destroySurface(outputSurfaceHolder);
                        videoRecorder.stopRecording();
                        LooperThread.quit(CURRENT_TIME);
                        for (VmMediaPlayer mediaPlayer : mediaPlayers) {
                            mediaPlayer.stop(null);
                        }
                        mediaPlayers.remove(mediaPlayer);
                        for (VmAudioPlayer audioPlayer : audioPlayers) {
                            audioPlayer.stop();
                        }

                    }
                });

            }
        });
        // Adding it to the output resumes it and keeps the recording clock running.
        addToOutput(mediaPlayer);
    }

    public void setOutputSurface(SurfaceHolder surfaceHolder) {
        outputSurfaceHolder = surfaceHolder;
    }

    public void removeOutputSurface(SurfaceHolder surfaceHolder) {
        outputSurfaceHolder = null;
    }

    /**
     * Composes only when every frame the editor tracks has a frame ready. The output is drawn
     * twice: once to the display surface, which is then swapped, and once between the recorder's
     * before and after calls, stamped with currentTimeNs. Players waiting on their render locks
     * are woken only after a composition pass, and false is returned in every case.
     */
    @Override
    public boolean OnFrameAvailable(VmMediaPlayer mediaPlayer) {
        synchronized (addToOutputList) {
            boolean stop = true;
            //判断视频列表中每一个播放器的生产帧情况
            for (VmFrame frame : mediaEditor.mediaPlayers()) {
                if (!frame.isFrameReady()) {
                    stop = false;
                    break;
                }
            }

            if (stop) {
                if (mediaEditor.hasMedia()) {
                    eglSetup.makeCurrent(outputSurfaceHolder);
                    // The viewport follows the output surface's current size, so
                    // outputSurfaceHolder must be set.
                    int width = outputSurfaceHolder.getSurfaceFrame().width();
                    int height = outputSurfaceHolder.getSurfaceFrame().height();
                    //把当前解码的视频帧准备好
                    for (VmFrame f : addToOutputList) {
                        // Each output frame latches its current decoded image before drawing.
                        f.prepare();
                    }

                    GLES20.glViewport(0, 0, width, height);
                    VmTextureRender.clearFrame();
                    mediaEditor.drawFrames(addToOutputList, externalTextureRender, normalTextureRender);
                    eglSetup.swapBuffers(outputSurfaceHolder);
                    videoRecorder.beforeDrawFrame(currentTimeNs);
                    VmTextureRender.clearFrame();
                    mediaEditor.drawFrames(addToOutputList, externalTextureRender, normalTextureRender);
                    videoRecorder.afterDrawFrame();
                }
                for (VmMediaPlayer mediaPlayer1 : mediaPlayers) {
                    synchronized (mediaPlayer1.getRenderLock()) {
                        mediaPlayer1.getRenderLock().notifyAll();
                    }
                }
            }

            return false;

        }


    }

    public void addAudioPlayer(VmAudioPlayer audioPlayer) {
        audioPlayers.add(audioPlayer);
    }

    public void removeAudioPlayer(VmAudioPlayer audioPlayer) {
        audioPlayers.remove(audioPlayer);
    }

    /**
     * Audio goes straight to the recorder, so startRecording must already have created it.
     */
    @Override
    public void onAudioDataAvaiable(byte[] dataBuffer, int offset, int length) {
        videoRecorder.addAudioFrame(dataBuffer, offset, length);
    }

    /**
     * Only one transition is held at a time; removeTransition ignores its indices and removes this
     * one.
     */
    VmTransitionFrame transitionFrame;
    public void addTransition(int frameIndex1, int frameIndex2) {
        // The indices refer to positions in mediaPlayers.
        VmMediaPlayer player1 = mediaPlayers.get(frameIndex1);
        VmMediaPlayer player2 = mediaPlayers.get(frameIndex2);
        transitionFrame = new VmTransitionFrame(player1, player2);
        addToOutput(transitionFrame);
    }

    public void removeTransition(int index1, int index2) {
        removeFromOutput(transitionFrame);
    }

    public void setTransition(float factor) {
        transitionFrame.setFactor(factor);
    }

    public void unSync() {
        syncedMediaPlayers.clear();
    }

    /**
     * Syncs the two players at their current playback positions.
     */
    public void sync(VmPlayer mediaPlayer1, VmPlayer mediaPlayer2) {
        sync(mediaPlayer1, mediaPlayer2, mediaPlayer1.getCurrentTimeUs(), mediaPlayer2.getCurrentTimeUs());
    }

    /**
     * If mediaPlayer1 is already synced, the whole group is shifted so its offset becomes
     * -currentTimeUs1 with relative offsets kept. Example: its offset -100 and time 300 give delta
     * -200, so it becomes -300, a partner at -400 becomes -600, and mediaPlayer2 at time 50 gets
     * -50. The second branch mirrors this for mediaPlayer2; otherwise both get fresh offsets.
     */
    private void sync(VmPlayer mediaPlayer1, VmPlayer mediaPlayer2, long currentTimeUs1, long currentTimeUs2) {
        if (syncedMediaPlayers.values().contains(mediaPlayer1) && syncedMediaPlayers.values().contains(mediaPlayer2)) {
            return;
        }
        Log.i(TAG, String.format("::sync: mediaPlayer1=%s,mediaPlayer2=%s", mediaPlayer1, mediaPlayer2));
        Log.i(TAG, String.format("::sync: currentTimeUs1=%d,currentTimeUs2=%d", currentTimeUs1, currentTimeUs2));
        if (syncedMediaPlayers.keySet().contains(mediaPlayer1)) {
            long delta = -syncedMediaPlayers.get(mediaPlayer1) - currentTimeUs1;
            for (VmPlayer player : syncedMediaPlayers.keySet()) {
                long shift = syncedMediaPlayers.get(player);
                syncedMediaPlayers.put(player, shift + delta);
            }
            delta = -currentTimeUs2;
            syncedMediaPlayers.put(mediaPlayer2, delta);
        } else if (syncedMediaPlayers.keySet().contains(mediaPlayer2)) {
            long delta = -syncedMediaPlayers.get(mediaPlayer2) - currentTimeUs2;
            for (VmPlayer player : syncedMediaPlayers.keySet()) {
                long shift = syncedMediaPlayers.get(player);
                syncedMediaPlayers.put(player, shift + delta);
            }

            delta = -currentTimeUs1;
            syncedMediaPlayers.put(mediaPlayer1, delta);
        } else {
            long delta;
            delta = -currentTimeUs1;
            syncedMediaPlayers.put(mediaPlayer1, delta);

            delta = -currentTimeUs2;
            syncedMediaPlayers.put(mediaPlayer2, delta);
        }

        for (VmPlayer player : syncedMediaPlayers.keySet()) {
            Log.i(TAG, String.format("::sync: %s,%d", player, syncedMediaPlayers.get(player)));
        }
    }

    /**
     * mediaPlayer must already have an offset, or unboxing the missing value throws. Example:
     * reference shift -300 and timeUs 1000 give stamp 700; a player with shift -50 plays from 750,
     * and one with shift 2,700 gets -2,000, so it starts at 0 after a 2 ms delay.
     */
    public void playSynced(final VmMediaPlayer mediaPlayer, long timeUs) {
        long shift;
        shift = syncedMediaPlayers.get(mediaPlayer);
        long stamp = timeUs + shift;
        for (final VmPlayer player : syncedMediaPlayers.keySet()) {
            shift = syncedMediaPlayers.get(player);
            long seekUs = stamp - shift;
            Log.i(TAG, String.format("::playSynced: seekUs=%d,shift=%d", seekUs, stamp));
            if (seekUs >= 0) {
                player.play(false, true, seekUs);
            } else {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (runnables) {
                            runnables.remove(this);
                        }
                        player.play(false, true, 0);
                    }
                };
                synchronized (runnables) {
                    runnables.add(runnable);
                }
                // The negative microsecond position becomes a millisecond delay through integer
                // division.
                LooperThread.getHandler(SYNC_PLAY_THREAD).postDelayed(runnable, -seekUs / 1000);
            }
        }
    }

    /**
     * Uses the same mapping as playSynced, but positions before a player's start are clamped to 0
     * instead of delayed.
     */
    public void seekSynced(VmMediaPlayer mediaPlayer, long timeUs) {
        long shift;
        shift = syncedMediaPlayers.get(mediaPlayer);
        long stamp = timeUs + shift;
        for (VmPlayer player : syncedMediaPlayers.keySet()) {
            shift = syncedMediaPlayers.get(player);
            long seekUs = stamp - shift;
            Log.i(TAG, String.format("::seekSynced: seekUs=%d", seekUs));
            if (seekUs >= 0) {
                player.seek(seekUs);
            } else {
                player.seek(0L);
            }
        }
    }

    public void stopSynced() {
        for (VmPlayer player : syncedMediaPlayers.keySet()) {
            player.stop(null);
            synchronized (runnables) {
                for (Runnable runnable : runnables) {
                    LooperThread.getHandler(SYNC_PLAY_THREAD).removeCallbacks(runnable);
                }
            }
        }
    }

    /**
     * Start positions are in microseconds and are read by startRecording, the clock tick, resume
     * and calculateMinSyncTime.
     */
    public void setStartTime(VmPlayer player, long startTimeUs) {
        Log.i(TAG, String.format("::setStartTime: %s,%d", player, startTimeUs));
        startTimes.put(player, startTimeUs);
    }

    /**
     * Rebuilds the group with start times as the sync points: the first audio player is the
     * reference if one exists, otherwise the first media player, which then must exist. Each
     * offset becomes minus the player's start time, so every offset plus start time is 0;
     * minSyncTime is then 0 and every threshold is 0.
     */
    public void syncAllAtStarTime() {
        syncedMediaPlayers.clear();
        if (audioPlayers.isEmpty()) {
            VmMediaPlayer mediaPlayer = mediaPlayers.get(0);
            Long offset1 = startTimes.get(mediaPlayer);
            if (offset1 == null) {
                offset1 = 0L;
            }
            for (int i = 1; i < mediaPlayers.size(); i++) {
                VmMediaPlayer mediaPlayer2 = mediaPlayers.get(i);
                Long offset2 = startTimes.get(mediaPlayer2);
                if (offset2 == null) {
                    offset2 = 0L;
                }
                sync(mediaPlayer, mediaPlayer2, offset1, offset2);
            }

        } else {
            VmAudioPlayer audioPlayer = audioPlayers.get(0);
            Long offset1 = startTimes.get(audioPlayer);
            if (offset1 == null) {
                offset1 = 0L;
            }
            for (int i = 0; i < mediaPlayers.size(); i++) {
                VmMediaPlayer mediaPlayer = mediaPlayers.get(i);
                Long offset2 = startTimes.get(mediaPlayer);
                if (offset2 == null) {
                    offset2 = 0L;
                }
                sync(audioPlayer, mediaPlayer, offset1, offset2);
            }
        }

    }

    public OnCanAddStateChangedListener getOnCanAddStateChangedListener() {
        return onCanAddStateChangedListener;
    }

    public void setOnCanAddStateChangedListener(OnCanAddStateChangedListener onCanAddStateChangedListener) {
        this.onCanAddStateChangedListener = onCanAddStateChangedListener;
    }

    /**
     * On the GL thread, briefly binds the given surface, clears it, shows the cleared frame and
     * releases it; initEgl must have run first.
     */
    public void clearSurface(final SurfaceHolder surfaceHolder) {
        LooperThread.post(GL_THREAD, new Runnable() {
            @Override
            public void run() {
                eglSetup.createSurface(surfaceHolder);
                eglSetup.makeCurrent(surfaceHolder);
                GLES20.glViewport(0, 0, surfaceHolder.getSurfaceFrame().width(), surfaceHolder.getSurfaceFrame().height());
                VmTextureRender.clearFrame();
                eglSetup.swapBuffers(surfaceHolder);
                eglSetup.destroySurface(surfaceHolder);
            }
        });
    }
}
