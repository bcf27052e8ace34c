/*
 * Pre-renders video frames to cache files for the stretches of each clip covered by motion effects
 * whose speed parameter is at least MIN_SPEED, then draws those cached frames onto a preview
 * surface on demand. prepare reads each clip's video track with MediaExtractor, turns qualifying
 * effect intervals into sync-aligned microsecond ranges, and collects frame times either at
 * quarter-second steps or at every sync frame. It drops times already cached on disk and hands the
 * rest, one file at a time, to a TranscoderBitmap. usePreGeneratored tells a caller whether a
 * timestamp lies in a prepared interval, and getCodecFrameParams loads the nearest cached frame
 * into a shared 720x720 bitmap and posts it to the surface's texture. All state lives in one
 * shared instance, and cancelCurrentProcess may stop prepare from another thread.
 */
package com.dranoto.dsg.mmap.api.videoeditor.pregen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.dranoto.dsg.mmap.api.videoeditor.EffectParam;
import com.dranoto.dsg.mmap.api.videoeditor.Interval;
import com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.ParamIds;
import com.dranoto.dsg.mmapcodec.CodecConstants;
import com.dranoto.dsg.mmapcodec.CodecFrameParams;
import com.dranoto.dsg.mmapcodec.CodecInitParams;
import com.dranoto.dsg.sdk.Engine;
import com.dranoto.studio.view.MmsaGLSurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class PreGeneratorEngine implements Constants{
    /**
     * Effects whose speed value is below this are skipped in prepare; since getSpeedValue falls
     * back to 100, an effect without a speed parameter is always skipped.
     */
    private static final int MIN_SPEED = 800;
    private static final String TAG = PreGeneratorEngine.class.getName();
    /**
     * Created eagerly; the static getVideoCacheFileFormat reads its folder, so changing the folder
     * affects every cache path.
     */
    private static final PreGeneratorEngine ENGINE = new PreGeneratorEngine();

    /**
     * One per media descriptor, at the same index, so usePreGeneratored can look it up by
     * mSourceId.
     */
    private static class Media {
        List<IntervalUs> motionEffects = new ArrayList<>();
    }

    /**
     * startUs is the first sync sample at or after the effect start, endUs the last sync sample at
     * or before its end; either is -1 if the extractor had no sample there.
     */
    private static class IntervalUs {
        long startUs;
        long endUs;
    }

    public interface CallBack {
        enum State {
            PRE,
            POST,
            PRE_RENDER,
            POST_RENDER,
            PROCESS
        }

        /**
         * For PROCESS the first extra argument is the overall completion percentage as a float.
         */
        void onProgress(Object sender, State state, Object... what);
    }

    private Media[] medias;
    private String videoCacheFolder = "/sdcard/testDecoder/";
    /**
     * Per source path, every frame time chosen in prepare, including ones already on disk;
     * readBitmpByte searches it. Clips sharing a path share one set.
     */
    private Map<String, SortedSet<Long>> cacheFrameTimes = new HashMap<>();
    /**
     * Number of frames still to render across all paths, the denominator of the PROCESS
     * percentage.
     */
    private long totalFrame;
    private long currentTotal;
    private TranscoderBitmap currentTranscoder;
    /**
     * Set by prepare and cleared by clear.
     */
    private boolean support = false;
    private boolean currentProcessCanceled = false;

    /**
     * Reused for every frame read, so its size must match what the cache files hold.
     */
    private Bitmap cacheBitmap;
    private PreGeneratorEngine(){}

    public static PreGeneratorEngine getEngine() {
        return ENGINE;
    }

    public boolean prepare(MediaDescriptor[] mediaDescriptors, final CallBack callBack,
                           boolean onlyIFrame) {
        // Written under the same lock that cancelCurrentProcess uses.
        synchronized (this) {
            currentProcessCanceled = false;
        }
        support = true;
        cacheBitmap = Bitmap.createBitmap(720, 720, Bitmap.Config.ARGB_8888);
        Log.i(TAG, String.format("::prepare: %s", "+"));
        if (callBack != null) {
            callBack.onProgress(this, CallBack.State.PRE);
        }
        // Only the times that still need rendering; unlike cacheFrameTimes, it is pruned of times
        // whose file already exists.
        Map<String, SortedSet<Long>> initFrameTimes = new HashMap<>();
        cacheFrameTimes.clear();
        final Media[] preparedMedias = new Media[mediaDescriptors.length];
        medias = preparedMedias;
        for (int index = 0; index < mediaDescriptors.length; ++index) {
            preparedMedias[index] = new Media();
            try {
                MediaExtractor extractor = new MediaExtractor();
                String path = mediaDescriptors[index].mediaPath;
                SortedSet<Long> initFrameTimeSet = initFrameTimes.get(path);
                SortedSet<Long> cacheFrameTimeSet = cacheFrameTimes.get(path);
                if (initFrameTimeSet == null) {
                    initFrameTimeSet = new TreeSet<>();
                    initFrameTimes.put(path, initFrameTimeSet);
                }
                if (cacheFrameTimeSet == null) {
                    cacheFrameTimeSet = new TreeSet<>();
                    cacheFrameTimes.put(path, cacheFrameTimeSet);
                }
                // If opening the file fails, the catch below skips the clip and its Media keeps no
                // intervals.
                extractor.setDataSource(path);
                // Selects the first video track only; later reads use that track.
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("video/")) {
                        extractor.selectTrack(i);
                        break;
                    }
                }
                if (mediaDescriptors[index].motionEffects != null) {
                    for (int i = 0; i < mediaDescriptors[index].motionEffects.length; ++i) {
                        com.dranoto.dsg.mmap.api.videoeditor.MotionEffectsDescriptor me = mediaDescriptors[index].motionEffects[i];
                        int speedValue = getSpeedValue(me);
                        Log.i(TAG, String.format("::prepare: %d", speedValue));
                        if (speedValue < MIN_SPEED) {
                            continue;
                        }
                        IntervalUs intervalUs = new IntervalUs();
                        Interval interval = me.effectInterval;
                        // For an effect spanning 2000 to 5000 ms, this seeks to 2,000,000 us
                        // forward to a sync frame, then 5,000,000 us back to one, so the interval
                        // lies on sync frames.
                        extractor.seekTo(interval.startTimeMSec * 1000L, MediaExtractor.SEEK_TO_NEXT_SYNC);
                        intervalUs.startUs = extractor.getSampleTime();
                        extractor.seekTo(interval.endTimeMSec * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        intervalUs.endUs = extractor.getSampleTime();
                        preparedMedias[index].motionEffects.add(intervalUs);
                    }
                }
                // Samples about four frames a second: from each recorded time it advances sample
                // by sample to the first sample at or past the next quarter-second boundary, e.g.
                // from 1,300,000 us up to the first sample at or after 1,500,000 us.
                if (!onlyIFrame) {
                    for (int i = 0; i < preparedMedias[index].motionEffects.size(); ++i) {
                        extractor.seekTo(preparedMedias[index].motionEffects.get(i).startUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
                        long time = extractor.getSampleTime();
                        initFrameTimeSet.add(time);
                        cacheFrameTimeSet.add(time);
                        // The loop is also entered at end of stream (sample time -1); the break
                        // below then leaves it.
                        while (extractor.getSampleTime() < 0 || extractor.getSampleTime() < preparedMedias[index].motionEffects.get(i).endUs) {
                            long nextFrame = getNextFrameTimeUs(time);
                            while (extractor.getSampleTime() >= 0 && extractor.getSampleTime() < nextFrame) {
                                extractor.advance();
                            }
                            time = extractor.getSampleTime();
                            if (time < 0) {
                                break;
                            }
                            initFrameTimeSet.add(time);
                            cacheFrameTimeSet.add(time);
                        }
                    }
                } else {//do not JUDGE ,just load all IFrame
                    // Records only sync frames, hopping from one to the next with a seek just past
                    // the current sample.
                    for (int i = 0; i < preparedMedias[index].motionEffects.size(); ++i) {
                        extractor.seekTo(preparedMedias[index].motionEffects.get(i).startUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
                        long time = extractor.getSampleTime();
                        initFrameTimeSet.add(time);
                        cacheFrameTimeSet.add(time);
                        while (extractor.getSampleTime() < 0 || extractor.getSampleTime() < preparedMedias[index].motionEffects.get(i).endUs) {
                            //10us to avoid current time change
                            extractor.seekTo(extractor.getSampleTime() + 10, MediaExtractor.SEEK_TO_NEXT_SYNC);
                            time = extractor.getSampleTime();
                            initFrameTimeSet.add(time);
                            cacheFrameTimeSet.add(time);
                            Log.i(TAG, String.format("::prepare: %d", time));
                        }
                    }
                }
                extractor.release();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Removes times whose cache file exists so only missing frames are counted and rendered.
        totalFrame = 0;
        for (String path : initFrameTimes.keySet()) {
            String cacheFileFmt = getVideoCacheFileFormat(path);
            List<Long> timeList = new ArrayList<>();
            SortedSet<Long> set = initFrameTimes.get(path);
            for (Long l : set) {
                File file = new File(String.format(cacheFileFmt, l));
                if (file.exists()) {
                    timeList.add(l);
                }
            }
            set.removeAll(timeList);
            totalFrame += set.size();
        }
        // PRE_RENDER and POST_RENDER are reported only when there is work; PRE and POST are always
        // reported.
        if (totalFrame > 0) {
            if (callBack != null) {
                callBack.onProgress(this, CallBack.State.PRE_RENDER);
            }
            currentTotal = 0;
            for (String path : initFrameTimes.keySet()) {
                // Cancellation is checked between files; within a file it goes through
                // currentTranscoder.cancel().
                synchronized (this) {
                    if (currentProcessCanceled) {
                        break;
                    }
                }
                SortedSet<Long> set = initFrameTimes.get(path);
                if (!set.isEmpty()) {
                    // Assigned under the lock so cancelCurrentProcess sees the transcoder that is
                    // running.
                    synchronized (this) {
                        currentTranscoder = new TranscoderBitmap();
                    }
                    TranscodeParam transcodeParam = new TranscodeParam();
                    transcodeParam.videoFile = path;
                    transcodeParam.outputFileFormat = getVideoCacheFileFormat(path);
                    transcodeParam.timeList = set;
                    transcodeParam.outputWidth = 720;
                    transcodeParam.outputHeight = 720;
                    transcodeParam.saveMode = CURRENT_SAVE_MODE;
                    transcodeParam.onlyIFrame = onlyIFrame;
                    transcodeParam.callBack = new TranscodeParam.CallBack() {
                        @Override
                        public void onProgress(Object sender, State state, Object... what) {
                            switch (state) {
                                case PROCESS: {
                                    // Each PROCESS event counts one frame; 30 of 120 frames
                                    // reports 25.0.
                                    ++currentTotal;
                                    if (callBack != null) {
                                        callBack.onProgress(PreGeneratorEngine.this, CallBack.State.PROCESS, currentTotal * 100f / totalFrame);
                                    }
                                } break;
                                default: break;
                            }
                        }
                    };
                    currentTranscoder.performTranscode(transcodeParam);
                }
            }
            if (callBack != null) {
                callBack.onProgress(this, CallBack.State.POST_RENDER);
            }
        }
        if (callBack != null) {
            callBack.onProgress(this, CallBack.State.POST);
        }
        Log.i(TAG, String.format("::prepare: %s", "-"));
        // Returns false if cancelCurrentProcess was called while this ran.
        return !currentProcessCanceled;
    }

    /**
     * Besides stopping the transcoder, this runs clear, so the bitmap is recycled and the prepared
     * intervals are dropped.
     */
    public void cancelCurrentProcess() {
        synchronized (this) {
            currentProcessCanceled = true;
            if (currentTranscoder != null) {
                currentTranscoder.cancel();
            }
            clear();
        }
    }

    /**
     * Returns the first segment value of the first parameter whose id matches the speed uniform,
     * or 100 when there is none.
     */
    private int getSpeedValue(com.dranoto.dsg.mmap.api.videoeditor.MotionEffectsDescriptor me) {
        if (me.paramList != null) {
            for (EffectParam param : me.paramList) {
                if (param.paramId == ParamIds.MVVEMotionEffects_Uniform.EUniform_Speed.ordinal()) {
                    return param.seg[0].value;
                }
            }
        }
        return 100;
    }

    /**
     * Picks the smallest cached time at or after the requested one (0 if none), loads that frame
     * file into the bitmap and returns the chosen time. The path must have been prepared, since a
     * missing set throws here.
     */
    public long readBitmpByte(Bitmap bitmap, long time, CodecInitParams initParams) {
        long returnLong = 0;
        try {
            SortedSet<Long> set = cacheFrameTimes.get(initParams.mFileName);
            Iterator<Long> iterator = set.iterator();
            long fileTime = 0;
            while (iterator.hasNext()) {
                Long timeStamp = iterator.next();
                if (timeStamp >= time) {
                    fileTime = timeStamp;
                    break;
                }
            }
            String cacheFileFmt = getVideoCacheFileFormat(initParams.mFileName);
            String fileName = String.format(cacheFileFmt, fileTime);
            File file = new File(fileName);

            // CURRENT_SAVE_MODE comes from Constants. In byte mode the file must hold at least the
            // bitmap's byte count, 720*720*4 = 2,073,600 bytes for cacheBitmap.
            switch (CURRENT_SAVE_MODE) {
                case BIMAP_BYTE:
                {
                    RandomAccessFile raStream = new RandomAccessFile(file, "r");
                    FileChannel fc = raStream.getChannel();
                    MappedByteBuffer buf = fc.map(FileChannel.MapMode.READ_ONLY, 0,
                            bitmap.getByteCount());
                    buf.position(0);
                    bitmap.copyPixelsFromBuffer(buf);
                    fc.close();
                    raStream.close();
                    returnLong = fileTime;
                }break;
                case JPG: {
                    BitmapFactory.Options bfo = new BitmapFactory.Options();
                    bfo.inBitmap = bitmap;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), bfo);
                    returnLong = fileTime;
                } break;
                default:
                    returnLong = fileTime;
                    break;
            }
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return returnLong;
    }

    /**
     * Fills the output texture with the cached frame for mInTimeStamp; on any exception it returns
     * frameParams with whatever fields were already set.
     */
    public CodecFrameParams getCodecFrameParams(CodecFrameParams frameParams, CodecInitParams initParams) {
        try {
            long start = System.currentTimeMillis();
            long code = 0;

            MmsaGLSurfaceView surfaceView = Engine.getInstance().getMmsaGLSurfaceView();
            // Matches the 720x720 cacheBitmap so the drawn frame fills the buffer.
            surfaceView.getPreSurfaceTexture().setDefaultBufferSize(720, 720);

            code = readBitmpByte(cacheBitmap, frameParams.mInTimeStamp,initParams);

            Surface surface = surfaceView.getPreSurface();
            Canvas canvas = surface.lockCanvas(null);
            canvas.save();
            // flip vertically around the center of the 720x720 frame
            canvas.scale(1.0f, -1.0f,360,360);
            canvas.drawBitmap(cacheBitmap,
                    new Rect(0, 0, cacheBitmap.getWidth(), cacheBitmap.getHeight()),
                    new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), new Paint());
            canvas.restore();

            surface.unlockCanvasAndPost(canvas);
            // Latches the frame just posted into the texture, so it must follow
            // unlockCanvasAndPost.
            surfaceView.getPreSurfaceTexture().updateTexImage();
            frameParams.mOutTextureId = surfaceView.getPreTextureId();
            frameParams.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_OK;
            // Reports the cached frame's time, which may be later than the requested one.
            frameParams.mOutTimeStamp = code;
            Log.i(TAG, String.format("::getCodecFrameParams: 002 TimeTaken=%d", (System.currentTimeMillis() - start)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return frameParams;
    }

    // next quarter-second boundary after the given time
    private static long getNextFrameTimeUs(long time) {
        // Works in microseconds with four slots per second. For 1,300,000 us: modeTime is
        // 1,000,000 and (300,000 / 250,000 + 1) * 250,000 is 500,000, giving 1,500,000. A time
        // exactly on a boundary, such as 1,250,000, also moves on, to 1,500,000.
        int quarters = 4;
        long modeTime = (time / 1000000L) * 1000000L;
        long addTime = ((time - modeTime) / (1000000L / quarters) + 1) * 1000000L / quarters;
        long result = modeTime + addTime;
        return result;
    }

    /**
     * Leaves cacheFrameTimes and the cache folder untouched; prepare must run again before
     * getCodecFrameParams because the bitmap is gone.
     */
    public void clear() {
        medias = null;
        if (cacheBitmap != null) {
            cacheBitmap.recycle();
        }
        cacheBitmap = null;
        support = false;
    }

    public String getVideoCacheFolder() {
        return videoCacheFolder;
    }

    public void setVideoCacheFolder(String videoCacheFolder) {
        this.videoCacheFolder = videoCacheFolder;
    }

    /**
     * Intervals are half-open, so a time equal to endUs is not covered; mSourceId is treated as
     * the descriptor index passed to prepare.
     */
    public boolean usePreGeneratored(long lTimeUs, CodecInitParams initParams) {
        boolean ret = false;
        if (medias != null) {
            if (initParams.mSourceId < medias.length) {
                Media media = medias[(int)initParams.mSourceId];
                if (media.motionEffects != null) {
                    for (int i = 0; i < media.motionEffects.size(); ++i) {
                        IntervalUs intervalUs = media.motionEffects.get(i);
                        if (lTimeUs >= intervalUs.startUs && lTimeUs < intervalUs.endUs) {
                            ret = true;
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * The result keeps a %d placeholder filled with the frame time in microseconds, e.g.
     * <folder>/<md5>_1500000.bin.
     */
    public static String getVideoCacheFileFormat(String videoFile) {
        File cacheFolder = new File(ENGINE.videoCacheFolder);
        File outputFile = new File(cacheFolder, videoCacheFileName(videoFile) + "_%d" + ".bin");
        return outputFile.getAbsolutePath();
    }

    /**
     * Hashes the path with the file's modification time and length, so a changed file gets new
     * cache names and old frames are not reused.
     */
    public static String videoCacheFileName(String file) {
        File pathFile = new File(file);
        String result = md5(file + pathFile.lastModified() + pathFile.length());
        return result;
    }

    /**
     * Each digest byte is masked to 0..255 and zero-padded to two hex digits, giving 32
     * characters; if MD5 is unavailable it returns an empty string.
     */
    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * True between a prepare call and the next clear.
     */
    public boolean isSupport() {
        return support;
    }
}
