/*
 * Holds the images used to draw segments and caches their decoded pixels in raw files so they can
 * be rebuilt later. Callers first fill the source, resource and font path lists through the
 * getters. They then call loadSources, which posts one decode task per image, downsamples it
 * against width and height, and writes its pixels to a file in the cache folder. init rebuilds
 * bitmaps from those files, getBitmap hands them out per segment, and clearSources recycles the
 * bitmaps and deletes the cache files. Sources are addressed by their index in sourcePaths,
 * resources by file name, and text segments through textBitmapMap.
 */
package com.dranoto.dsg.text.custom.seqment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dranoto.dsg.mmap.api.os.util.LockRunnable;
import com.dranoto.dsg.mmap.api.os.util.ThreadFactory;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BitmapCollection {

    private static final String TAG = BitmapCollection.class.getSimpleName();

    /**
     * Index-aligned with sourcePaths and sourceCache; a slot holds null when its cache file could
     * not be read back.
     */
    private List<Bitmap> sources               = new ArrayList<>();
    private List<String> sourcePaths           = new ArrayList<>();
    /**
     * One entry per source path, appended in the same order; cachePath stays null when decoding
     * that source failed.
     */
    private List<SourceBitmapInfo> sourceCache = new ArrayList<>();

    /**
     * Keyed by file name rather than full path, because init copies its keys from
     * resourceCacheMap.
     */
    private Map<String, Bitmap> resourceMap    = new HashMap<>();
    private List<String> resourcePaths         = new ArrayList<>();
    private Map<String, SourceBitmapInfo> resourceCacheMap = new HashMap<>();

    private Map<TextSegment, Bitmap> textBitmapMap = new HashMap<>();
    private Map<String, String> textMap            = new HashMap<>();

    // 字体
    private Map<String, String> fontFilePathMap  = new HashMap<>();
    /**
     * Filled by callers; loadSources turns each entry into a file-name to absolute-path pair in
     * fontFilePathMap.
     */
    private List<String> fontFilePathList       = new ArrayList<>();

    /**
     * Keyed by the full source path, so getSourceDescription can reach it from a segment's source
     * index.
     */
    private Map<String, SourceDescription> sourceDescriptionMap = new HashMap<>();

    // bitmap初始化宽度
    private int width;
    // bitmap初始化高度
    private int height;

    public BitmapCollection(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Releases the loaded pixels and deletes every cache file. The path lists, font maps, text map
     * and descriptions are kept, so sources can be loaded again from the same paths.
     */
    public void clearSources() {
        for (Bitmap bitmap : sources) {
            if (bitmap != null) bitmap.recycle();
        }
        sources.clear();
        for (Bitmap bitmap : resourceMap.values()) {
            bitmap.recycle();
        }
        resourceMap.clear();
        for (SourceBitmapInfo info : sourceCache) {
            if (info.cachePath == null) continue;
            File file = new File(info.cachePath);
            file.delete();
        }
        sourceCache.clear();
        for (SourceBitmapInfo info : resourceCacheMap.values()) {
            if (info.cachePath == null) continue;
            File file = new File(info.cachePath);
            file.delete();
        }
        resourceCacheMap.clear();
        for (Bitmap bitmap : textBitmapMap.values()) {
            bitmap.recycle();
        }
        textBitmapMap.clear();
    }

    public int getSourcesSize() {
        return sources.size();
    }

    /**
     * A valid source index wins over the resource id; an out-of-range index such as -1 falls
     * through to the resource lookup, and null comes back when neither matches.
     */
    private Bitmap getBitmap(int sourceId, String resourceId) {
        if (sourceId >= 0 && sourceId < sources.size()) {
            return sources.get(sourceId);
        }
        if (resourceId != null) {
            return resourceMap.get(resourceId);
        }
        return null;
    }

    /**
     * Text segments are looked up directly in textBitmapMap; every other segment resolves by
     * source index first, then by resource id.
     */
    public Bitmap getBitmap(Seqment segment) {
        if (segment instanceof TextSegment) {
            TextSegment textSeqment = (TextSegment) segment;
            return textBitmapMap.get(textSeqment);
        }
        return getBitmap(segment.getSourceId(), segment.getResourceId());
    }

    /**
     * Must run after loadSources, since it reads the files recorded there. It appends to sources
     * and resourceMap rather than replacing them.
     */
    public void init() {
        long debugCacheStart = System.currentTimeMillis();
        // A failed entry gets a null in its place, so every later source keeps the index of its
        // path.
        for (SourceBitmapInfo info : sourceCache) {
            try {
                // Maps exactly info.size bytes of the cache file, the byte count recorded when the
                // pixels were written. A source whose decode failed has a null cachePath, so
                // opening the file throws and lands in the catch below.
                Bitmap bitmap = Bitmap.createBitmap(info.width, info.height, Bitmap.Config.ARGB_8888);
                RandomAccessFile channel = new RandomAccessFile(info.cachePath, "rw");
                bitmap.copyPixelsFromBuffer(channel.getChannel().map(
                        FileChannel.MapMode.READ_WRITE, 0, info.size
                ));
                channel.close();
                sources.add(bitmap);
            } catch (Throwable e) {
                e.printStackTrace();
                sources.add(null);
            }
        }
        // A resource that fails here is simply left out of resourceMap, so getBitmap returns null
        // for it.
        for (String resourcePath : resourceCacheMap.keySet()) {
            try {
                SourceBitmapInfo info = resourceCacheMap.get(resourcePath);
                Bitmap bitmap = Bitmap.createBitmap(info.width, info.height, Bitmap.Config.ARGB_8888);
                RandomAccessFile channel = new RandomAccessFile(info.cachePath, "rw");
                bitmap.copyPixelsFromBuffer(channel.getChannel().map(
                        FileChannel.MapMode.READ_WRITE, 0, info.size
                ));
                channel.close();
                resourceMap.put(resourcePath, bitmap);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, String.format("::init: TimeTaken=%d", System.currentTimeMillis() - debugCacheStart));
    }

    /**
     * Runs in two rounds, all source images and then only the resources whose file name appears in
     * usedResources. Each round posts one task per image and calls get() on every task before
     * moving on. Font paths are indexed last, keyed by file name.
     */
    public void loadSources(String cacheFolder, List<String> usedResources) {
        File dir = new File(cacheFolder);
        dir.mkdirs();

        // Tasks are kept so get() can be called on each one once all of them are posted.
        List<LockRunnable> callbacks = new ArrayList<>();
        for (String sourcePath : sourcePaths) {
            SourceBitmapInfo bitmapInfo = new SourceBitmapInfo();
            // The appended index keeps names distinct when several are made in the same
            // millisecond, for example "<millis>_0", "<millis>_1".
            String fileName = "" + System.currentTimeMillis() + "_" + sourceCache.size();
            LockRunnable<Void> runnable = new LockRunnable<Void>() {
                @Override protected Void execute() {
                    loadSource(cacheFolder, sourcePath, fileName, bitmapInfo);
                    // Each task runs under a name built from its cache file name and quits that
                    // name once its decode is done.
                    ThreadFactory.quit("LOAD_SOURCE_" + fileName);
                    return null;
                }
            };
            ThreadFactory.post("LOAD_SOURCE_" + fileName, runnable);
            callbacks.add(runnable);
            // The info object is added before its task fills it in, which keeps its position equal
            // to the path's index in sourcePaths.
            sourceCache.add(bitmapInfo);
        }
        for (LockRunnable callback : callbacks) {
            callback.get();
        }
        callbacks.clear();

        for (String resourcePath : resourcePaths) {
            File file = new File(resourcePath);
            if (usedResources.contains(file.getName())) {
                SourceBitmapInfo bitmapInfo = new SourceBitmapInfo();
                // Numbering continues after the sources. With 3 sources, the first used resource
                // gets suffix 3 and the next 4, because callbacks was cleared and grows by one per
                // resource.
                String fileName = "" + System.currentTimeMillis() + "_" + (sourceCache.size() + callbacks.size());
                LockRunnable<Void> runnable = new LockRunnable<Void>() {
                    @Override protected Void execute() {
                        loadSource(cacheFolder, resourcePath, fileName, bitmapInfo);
                        ThreadFactory.quit("LOAD_SOURCE_" + fileName);
                        return null;
                    }
                };
                ThreadFactory.post("LOAD_SOURCE_" + fileName, runnable);
                callbacks.add(runnable);
                // Keyed by file name only, so a later path with the same name replaces the earlier
                // entry.
                resourceCacheMap.put(file.getName(), bitmapInfo);
            }
        }
        for (LockRunnable callback : callbacks) {
            callback.get();
        }

        for (String fontFilePath : fontFilePathList) {
            File file = new File(fontFilePath);
            fontFilePathMap.put(file.getName(), file.getAbsolutePath());
        }
    }

    /**
     * Reads the image bounds first without decoding pixels, picks a power-of-two sample size, and
     * then decodes the image. It writes the raw pixels into a memory-mapped cache file and records
     * where they are and how large they are. On any failure bitmapInfo is left with a null path
     * and zero sizes.
     */
    private void loadSource(String cacheFolder, String sourcePath, String fileName, SourceBitmapInfo bitmapInfo) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(sourcePath, options);
            Log.i(TAG, String.format("::width=%d height=%d", options.outWidth, options.outHeight));
            // 采样率应该为2倍数
            // Keep the sample size one step below the first one that fits the bounds
            int sampleSize = 1;
            int inSampleSize = 1;
            // With bounds 1000x1000 and a 3000x2000 image, a sample size of 2 gives 1500x1000,
            // which does not fit. A sample size of 4 gives 750x500, which fits, so inSampleSize
            // becomes 2. An image that already fits stops at a sample size of 2 and keeps
            // inSampleSize at 1.
            while (true) {
                sampleSize *= 2;
                int sampleWidth = options.outWidth / sampleSize;
                int sampleHeight = options.outHeight / sampleSize;
                if (sampleWidth <= width && sampleHeight <= height) {
                    inSampleSize = sampleSize / 2;
                    break;
                }
                Log.i(TAG, String.format("::sampleSize=%d ", sampleSize));
            }
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, options);
            File cacheFile = new File(cacheFolder, fileName);
            RandomAccessFile channel = new RandomAccessFile(cacheFile, "rw");
            // The mapped region is exactly getByteCount() bytes long, the same size that init
            // later maps to read the pixels back.
            bitmap.copyPixelsToBuffer(channel.getChannel().map(
                    FileChannel.MapMode.READ_WRITE, 0, bitmap.getByteCount()
            ));
            channel.close();
            // These fields are set only after the write succeeds, so a half-finished load leaves
            // cachePath null.
            bitmapInfo.cachePath = cacheFile.getAbsolutePath();
            bitmapInfo.width = bitmap.getWidth();
            bitmapInfo.height = bitmap.getHeight();
            bitmapInfo.size = bitmap.getByteCount();
            // The pixels now live in the cache file, so the decoded bitmap is freed here and
            // rebuilt by init.
            bitmap.recycle();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Records where one decoded image's pixels were written and the width, height and byte count
     * needed to rebuild it.
     */
    private class SourceBitmapInfo {

        private String cachePath;
        private int width;
        private int height;
        private int size;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Only affects images decoded after this call, because the bound is read inside loadSource.
     */
    public BitmapCollection setWidth(int width) {
        this.width = width;
        return this;
    }

    public int getHeight() {
        return height;
    }

    public BitmapCollection setHeight(int height) {
        this.height = height;
        return this;
    }

    /**
     * Returns the live list, so paths added by callers are the ones loadSources decodes.
     */
    public List<String> getSourcePaths() {
        return sourcePaths;
    }

    public List<String> getResourcePaths() {
        return resourcePaths;
    }

    public Map<String, String> getTextMap() {
        return textMap;
    }

    public BitmapCollection setTextMap(Map<String, String> textMap) {
        this.textMap = textMap;
        return this;
    }

    public Map<TextSegment, Bitmap> getTextBitmapMap() {
        return textBitmapMap;
    }

    public BitmapCollection setTextBitmapMap(Map<TextSegment, Bitmap> textBitmapMap) {
        this.textBitmapMap = textBitmapMap;
        return this;
    }

    public Map<String, String> getFontFilePathMap() {
        return fontFilePathMap;
    }

    public List<String> getFontFilePathList() {
        return fontFilePathList;
    }

    public Map<String, SourceDescription> getSourceDescriptionMap() {
        return sourceDescriptionMap;
    }

    /**
     * Turns the segment's source index into its path and looks up that path's description. Returns
     * null for an out-of-range index or a path with no description.
     */
    public SourceDescription getSourceDescription(Seqment segment) {
        if (0 <= segment.getSourceId() && segment.getSourceId() < sourcePaths.size()) {
            String path = sourcePaths.get(segment.getSourceId());
            return sourceDescriptionMap.get(path);
        }
        return null;
    }

    /**
     * Holds crop settings as fractions of the bitmap's size, used by drawBitmap. The defaults, a
     * center of 0.5 and a width and height of 1.0, mean the middle of the full image.
     */
    public static class SourceDescription {

        private float centerX = 0.5f;
        private float centerY = 0.5f;
        private float width = 1.0f;
        private float height = 1.0f;

        public float getCenterX() {
            return centerX;
        }

        public SourceDescription setCenterX(float centerX) {
            this.centerX = centerX;
            return this;
        }

        public float getCenterY() {
            return centerY;
        }

        public SourceDescription setCenterY(float centerY) {
            this.centerY = centerY;
            return this;
        }

        public float getWidth() {
            return width;
        }

        public SourceDescription setWidth(float width) {
            this.width = width;
            return this;
        }

        public float getHeight() {
            return height;
        }

        public SourceDescription setHeight(float height) {
            this.height = height;
            return this;
        }
    }
}
