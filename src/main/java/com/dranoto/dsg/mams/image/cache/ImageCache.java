/*
 * Caches bitmaps in two tiers, keyed by a caller id plus a target width and height. The memory
 * tier is a map of weak references. The disk tier has one ImageCacheFile per size in the cache
 * folder. Construction posts a scan of that folder to a LooperThread and registers each prefixed
 * file whose name carries a size. push stores the weak reference and hands the bitmap to that
 * size's file, creating the file on first use. getSync and getAsync try memory first, then fall
 * back to the size's file and write any file hit back into memory. Each map is guarded by locking
 * on the map object itself.
 */
package com.dranoto.dsg.mams.image.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dranoto.dsg.mams.image.cache.ImageCacheFile.BitmapInfo;
import com.dranoto.dsg.mams.image.cache.ImageCacheFile.IdInfo;
import com.dranoto.dsg.mmap.api.os.util.LooperThread;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ImageCache {
    /**
     * Record count given to each per-size file when the one-argument constructor is used.
     */
    private static final int DEFAULT_MAX_CACHE_COUNT = 1000;
    /**
     * Upper bound on memory-cache key length; craeteId keeps only the last this-many characters.
     */
    private static final int ID_STRING_SIZE = 128;
    /**
     * Only folder entries starting with this are loaded, and createFileName builds every new name
     * from it, so the two must stay in step.
     */
    private static final String IMAGE_CACHE_FILE_PREFIX = "com.dranoto.dsg.image.cache.file";
    private static final String IMAGE_CACHE_THREAD = "com.dranoto.dsg.image.cache.thread";
    private static final String TAG = ImageCache.class.getSimpleName();
    /**
     * Keyed by file name, which equals createFileName(width, height), so each size maps to exactly
     * one file.
     */
    private Map<String, ImageCacheFile> imageCacheFiles = new HashMap<>();
    /**
     * Weak values let bitmaps be garbage collected; every reader checks the referent is still live
     * and not recycled before using it.
     */
    private Map<String, WeakReference<Bitmap>> memoryCache = new HashMap<>();
    private int maxSize;
    private String cacheFolder;

    public ImageCache(String cacheFolder) {
        this.cacheFolder = cacheFolder;
        this.maxSize = DEFAULT_MAX_CACHE_COUNT;
        load();
    }

    public ImageCache(String cacheFolder, int maxSize) {
        this.cacheFolder = cacheFolder;
        this.maxSize = maxSize;
        load();
    }

    private void load() {
        // The thread id includes this instance's hash code, so two caches do not share a scan
        // thread.
        String threadId = IMAGE_CACHE_THREAD + hashCode();
        LooperThread.post(threadId, new Runnable() {
            @Override
            public void run() {
                if (cacheFolder != null) {
                    File file = new File(cacheFolder);
                    if (file.exists()) {
                        File[] files = file.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return name.startsWith(IMAGE_CACHE_FILE_PREFIX);
                            }
                        });
                        // listFiles returns null when the path is not a directory or cannot be
                        // read, so that case is skipped along with an empty folder.
                        if (files != null && files.length > 0) {
                            for (File f : files) {
                                // Names without width and height fields give null and are skipped;
                                // a non-numeric field makes Integer.valueOf throw instead.
                                BitmapInfo bitmapInfo = getBitmapInfoForFileName(f.getName());
                                if (bitmapInfo != null) {
                                    ImageCacheFile imageCacheFile = new ImageCacheFile(f.getAbsolutePath(), maxSize, bitmapInfo, new IdInfo());
                                    synchronized (imageCacheFiles) {
                                        // Registered under its file name, the same key push and
                                        // the getters compute from width and height.
                                        imageCacheFiles.put(imageCacheFile.getId(), imageCacheFile);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        LooperThread.quit(threadId);
    }

    /**
     * The prefix splits on dots into six parts, so field 6 is the width and field 7 the height.
     * For example, "com.dranoto.dsg.image.cache.file.320.240.tmp" gives 320 by 240.
     */
    private BitmapInfo getBitmapInfoForFileName(String fileName) {
        String[] splitted = fileName.split("\\.");
        BitmapInfo bitmapInfo = new BitmapInfo();
        final int startIndex = 6;
        if (splitted.length > startIndex) {
            bitmapInfo.width = Integer.valueOf(splitted[startIndex]);
            bitmapInfo.height = Integer.valueOf(splitted[startIndex + 1]);
        } else {
            bitmapInfo = null;
        }
        return bitmapInfo;
    }

    public void push(String id, int width, int height, Bitmap bitmap) {
        // Invalid input is dropped silently: nothing is stored in memory or on disk.
        if (id == null || width <= 0 || height <= 0 || bitmap == null || bitmap.isRecycled()) return;
        synchronized (memoryCache) {
            String finalId = craeteId(id, width, height);
            memoryCache.put(finalId, new WeakReference<>(bitmap));
        }
        synchronized (imageCacheFiles) {
            String fileName = createFileName(width, height);
            // The lookup and the creation below run under one lock, so concurrent pushes for a new
            // size create a single file object.
            ImageCacheFile imageCacheFile = imageCacheFiles.get(fileName);
            if (imageCacheFile == null) {
                BitmapInfo bitmapInfo = new BitmapInfo();
                bitmapInfo.width = width;
                bitmapInfo.height = height;
                if (bitmapInfo != null) {
                    File file = new File(cacheFolder, fileName);
                    imageCacheFile = new ImageCacheFile(file.getAbsolutePath(), maxSize, bitmapInfo, new IdInfo());
                    imageCacheFiles.put(imageCacheFile.getId(), imageCacheFile);
                }
            }
            // The raw id is passed on, because the file applies its own prefix and shortening
            // rather than the memory key.
            imageCacheFile.push(id, bitmap);
        }
    }

    /**
     * Joins id, width and height; for example "img", 320, 240 gives "img320240", and a result
     * longer than 128 characters keeps its last 128.
     */
    private String craeteId(String id, int width, int height) {
        String finalId = id + width + height;
        if (finalId.length() > ID_STRING_SIZE) {
            finalId = finalId.substring(finalId.length() - ID_STRING_SIZE);
        }
        return finalId;
    }

    private String createFileName(int width, int height) {
        return IMAGE_CACHE_FILE_PREFIX + "." + width + "." + height + ".tmp";
    }

    /**
     * Returns true on a memory hit, after calling the listener on this thread, or when the size's
     * file has the id, in which case the listener fires later. Returns false otherwise.
     */
    public boolean getAsync(final String id, final int width, final int height, final OnResultListener onResultListener) {
        final String finalId = craeteId(id, width, height);
        synchronized (memoryCache) {
            WeakReference<Bitmap> weakReference = memoryCache.get(finalId);
            if (weakReference != null && weakReference.get() != null && !weakReference.get().isRecycled()) {
                if (onResultListener != null) {
                    onResultListener.onResultReady(weakReference.get());
                }
                return true;
            }
        }
        synchronized (imageCacheFiles) {
            String fileName = createFileName(width, height);
            ImageCacheFile imageCacheFile = imageCacheFiles.get(fileName);
            if (imageCacheFile != null) {
                // The wrapper forwards the file's bitmap and then refreshes the memory tier, so
                // the next lookup for this key can hit memory.
                return imageCacheFile.getAsync(id, new OnResultListener() {
                    @Override
                    public void onResultReady(final Bitmap bitmap) {
                        if (onResultListener != null) {
                            onResultListener.onResultReady(bitmap);
                        }
                        synchronized (memoryCache) {
                            memoryCache.put(finalId, new WeakReference<>(bitmap));
                        }
                    }
                });
            } else
                return false;
        }
    }

    /**
     * Same lookup order as getAsync, but the disk read happens on the calling thread; the result
     * is null when neither tier has the id.
     */
    public Bitmap getSync(String id, int width, int height) {
        String finalId = craeteId(id, width, height);
        synchronized (memoryCache) {
            WeakReference<Bitmap> weakReference = memoryCache.get(finalId);
            if (weakReference != null && weakReference.get() != null && !weakReference.get().isRecycled()) {
                return weakReference.get();
            }
        }
        synchronized (imageCacheFiles) {
            String fileName = createFileName(width, height);
            ImageCacheFile imageCacheFile = imageCacheFiles.get(fileName);
            if (imageCacheFile != null) {
                Bitmap bitmap = imageCacheFile.getSync(id);
                synchronized (memoryCache) {
                    memoryCache.put(finalId, new WeakReference<>(bitmap));
                }
                return bitmap;
            } else
                return null;
        }
    }

    /**
     * The id changes whenever the file's size or modification time changes, so an edited file no
     * longer matches its old cache entries.
     */
    public static String createIdForFile(String filePath) {
        File image = new File(filePath);
        return image.getAbsolutePath() + image.length() + image.lastModified() + "-1";
    }

    /**
     * Picks the largest power of two that keeps the subsampled area at least width times height
     * times scale. For example, a 4000 by 3000 source with target 1000 by 750 and scale 1 needs
     * 750,000 pixels: 2 gives 3,000,000 and 4 gives 750,000, which both qualify, but 8 gives
     * 187,500, so the result is 4.
     */
    public static int getInSampleSize(String filePath, int width, int height, float scale) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in; no pixels are
        // decoded.
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = 1;
        Log.i(TAG, "getInSampleSize:: options.Width: " + options.outWidth + " options.Height: " + options.outHeight);
        // The loop tests the next doubling before applying it, using integer division of each
        // side.
        while (((options.outWidth / (options.inSampleSize * 2))
                * (options.outHeight / (options.inSampleSize * 2)))
                >= (width * height * scale)) {
            options.inSampleSize = options.inSampleSize * 2;
            Log.i(TAG, "getInSampleSize:: options.inSampleSize: " + options.inSampleSize);
        }
        return options.inSampleSize;
    }

    /**
     * Called with the found bitmap. It runs on the caller's thread for a memory hit, and on a
     * LooperThread for a disk read.
     */
    public interface OnResultListener {
        void onResultReady(Bitmap bitmap);
    }
}
