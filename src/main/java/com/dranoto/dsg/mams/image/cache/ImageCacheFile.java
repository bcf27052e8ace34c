/*
 * Stores bitmaps of one width, height and config in a single file used as a ring of maxSize
 * records. Each record is a zero-padded id header followed by raw pixels. An in-memory map from
 * stored id to record index tracks the contents. Construction posts a scan of existing headers to
 * a LooperThread, which rebuilds that map and the next write slot. push converts a bitmap to the
 * file's format and writes it at the next slot, wrapping to slot 0 and evicting the id that held
 * that slot. getSync reads a record directly, while getAsync reads it on one LooperThread and
 * delivers it on another. indexMap is the lock for every read, write and index change, and file
 * handles are closed in finally blocks after each operation.
 */
package com.dranoto.dsg.mams.image.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class ImageCacheFile {
    private static final String IMAGE_CACHE_FILE_THREAD = "com.dranoto.dsg.image.cache.file.thread";
    private static final String IMAGE_CACHE_FILE_READ_THREAD = "com.dranoto.dsg.image.cache.file.read.thread";
    private static final String IMAGE_CACHE_ON_RESULT = "com.dranoto.dsg.image.cache.on.result";
    private static final String TAG = "com.dranoto.dsg.image.cache.ImageCacheFile";
    /**
     * Prefixed, shortened id to record slot; push removes a slot's previous id before adding the
     * new one, so no two ids share a slot.
     */
    private Map<String, Integer> indexMap = new HashMap<>();
    private String cacheFile;
    private RandomAccessFile randomAccessFileReadWrite;
    private RandomAccessFile randomAccessFileReadOnly;
    /**
     * Slot the next push writes to; it runs from 0 to maxSize minus 1 and then wraps.
     */
    private int lastWriteIndex;
    private int maxSize;
    private BitmapInfo bitmapInfo;
    private IdInfo idInfo;

    public ImageCacheFile(String cacheFile, int maxSize, BitmapInfo bitmapInfo, IdInfo idInfo) {
        this.cacheFile = cacheFile;
        this.maxSize = maxSize;
        this.bitmapInfo = bitmapInfo;
        this.idInfo = idInfo;
        load();
    }

    public RandomAccessFile getRandomAccessFileReadWrite() throws FileNotFoundException {
        // A new handle is opened on every call, and mode "rw" creates the file if it is missing,
        // so the first push creates the cache file.
        randomAccessFileReadWrite = new RandomAccessFile(this.cacheFile, "rw");
        return randomAccessFileReadWrite;
    }

    /**
     * A failed close is ignored; the field is cleared either way, so the next use opens a fresh
     * handle.
     */
    public void cloaseRandomAccessFileReadWrite() {
        if (randomAccessFileReadWrite != null) {
            try {
                randomAccessFileReadWrite.close();
                randomAccessFileReadWrite = null;
            } catch (IOException e) {
                randomAccessFileReadWrite = null;
            }
        }
    }

    public RandomAccessFile getRandomAccessFileReadOnly() throws FileNotFoundException {
        // Opened lazily and reused until closed; if the file does not exist this throws
        // FileNotFoundException, which every caller catches.
        if (randomAccessFileReadOnly == null)
            randomAccessFileReadOnly = new RandomAccessFile(this.cacheFile, "r");
        return randomAccessFileReadOnly;
    }

    public void cloaseRandomAccessFileReadOnly() {
        if (randomAccessFileReadOnly != null) {
            try {
                randomAccessFileReadOnly.close();
                randomAccessFileReadOnly = null;
            } catch (IOException e) {
                randomAccessFileReadOnly = null;
            }
        }
    }

    private void load() {
        final String threadId = IMAGE_CACHE_FILE_THREAD + hashCode();
        LooperThread.removeQuit(threadId);
        LooperThread.post(threadId, new Runnable() {
            @Override
            public void run() {
                loadCache();
                LooperThread.quit(threadId);
            }
        });
    }

    private void loadCache() {
        synchronized (indexMap) {
            try {
                boolean exists = new File(cacheFile).exists();
                if (exists) {
                    RandomAccessFile raf = getRandomAccessFileReadOnly();
                    // Each record is a fixed-size id header followed by the raw pixel data
                    long recordByteSize = bitmapInfo.getBitmapSize() + idInfo.idBytesSize;
                    // For example, 320 by 240 ARGB_8888 gives 307,200 pixel bytes plus 256 header
                    // bytes, so record i starts at i times 307,456.
                    for (int i = 0; i < maxSize; i++) {
                        // Mapping past the end of a shorter file throws; the catch below then
                        // keeps the entries already found.
                        MappedByteBuffer mbb = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, i * recordByteSize, idInfo.idBytesSize);
                        byte[] bytes = new byte[idInfo.idBytesSize];
                        mbb.get(bytes);
                        // trim removes the zero padding written after the id, along with any other
                        // leading or trailing characters up to space.
                        String id = new String(bytes).trim();
                        // The scan stops at the first header without the prefix, which marks the
                        // first never-written slot.
                        if (id.startsWith(idInfo.idPrefix)) {
                            indexMap.put(id, i);
                            lastWriteIndex = i + 1;
                        } else {
                            break;
                        }
                    }
                    // A completely full file wraps, so the next push overwrites slot 0.
                    if (lastWriteIndex >= maxSize) {
                        lastWriteIndex = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cloaseRandomAccessFileReadOnly();
            }
        }
    }

    public String getId() {
        // The file name is the key ImageCache uses for this file.
        return new File(cacheFile).getName();
    }

    public void push(final String id, final Bitmap bitmap) {
        final String threadId = IMAGE_CACHE_FILE_THREAD + hashCode();
        LooperThread.removeQuit(threadId);
        LooperThread.post(threadId, new Runnable() {
            @Override
            public void run() {
                if (bitmap == null) {
                    LooperThread.quit(threadId);
                    return;
                }
                if (bitmap.isRecycled()) {
                    LooperThread.quit(threadId);
                    return;
                }
                Bitmap finalBitmap = bitmap;
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
                // A bitmap of another size or config is redrawn into a new bitmap of the file's
                // exact format, because every record has a fixed byte length.
                if (bitmapWidth != bitmapInfo.width
                        || bitmapHeight != bitmapInfo.height
                        || bitmap.getConfig() != bitmapInfo.getConfig()) {
                    if (bitmapInfo.width <= 0 || bitmapInfo.height <= 0) {
                        return;
                    }
                    finalBitmap = Bitmap.createBitmap(bitmapInfo.width, bitmapInfo.height, bitmapInfo.getConfig());
                    Canvas canvas = new Canvas(finalBitmap);
                    // Crop mode with no rotation scales the source to cover the record's box and
                    // centers it, cutting off the overflow.
                    Matrix matrix = ImageCacheUtil.createMatrixForResizeRotateCropOrLetterBox(true, 0, bitmapInfo.width, bitmapInfo.height, bitmapWidth, bitmapHeight);
                    canvas.drawBitmap(bitmap, matrix, null);
                }
                synchronized (indexMap) {
                    try {
                        long recordByteSize = bitmapInfo.getBitmapSize() + idInfo.idBytesSize;
                        // Maps exactly one record at the write slot; a read-write mapping extends
                        // the file when the region lies past its end.
                        MappedByteBuffer mbb = getRandomAccessFileReadWrite().getChannel().map(FileChannel.MapMode.READ_WRITE, lastWriteIndex * recordByteSize, recordByteSize);
                        mbb.position(0);
                        String finalId = createId(id);
                        byte[] bytes = new byte[idInfo.idBytesSize];
                        // The id is copied into a zeroed 256-byte header; createId caps it at 128
                        // characters, so it fits whenever each character encodes to at most two
                        // bytes.
                        byte[] idBytes = finalId.getBytes();
                        System.arraycopy(idBytes, 0, bytes, 0, idBytes.length);
                        mbb.put(bytes);
                        mbb.position(idInfo.idBytesSize);
                        // Pixels follow the header, starting at the buffer position set just
                        // above.
                        finalBitmap.copyPixelsToBuffer(mbb);
                        // Drops whichever id previously owned this slot, so that id can no longer
                        // read the pixels that were just overwritten.
                        indexMap.values().remove(new Integer(lastWriteIndex));
                        // Pushing an existing id again moves it to the new slot.
                        indexMap.put(finalId, lastWriteIndex);
                        lastWriteIndex++;
                        if (lastWriteIndex >= maxSize) {
                            lastWriteIndex = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        cloaseRandomAccessFileReadWrite();
                    }
                }
                LooperThread.quit(threadId);
            }
        });
    }

    /**
     * A return of true only means the id was indexed at call time; the listener is skipped if the
     * slot is evicted or the read fails.
     */
    public boolean getAsync(String id, final ImageCache.OnResultListener onResultListener) {
        synchronized (indexMap) {
            final String finalId = createId(id);
            final Integer index = indexMap.get(finalId);
            if (index != null) {
                final String threadId = IMAGE_CACHE_FILE_READ_THREAD + hashCode();
                LooperThread.removeQuit(threadId);
                LooperThread.post(threadId, new Runnable() {
                    @Override
                    public void run() {
                        synchronized (indexMap) {
                            final String onResultThreadId = IMAGE_CACHE_ON_RESULT + hashCode();
                            // Looked up again because a push may have overwritten this slot
                            // between the caller's check and this task running.
                            final Integer currentIndex = indexMap.get(finalId);
                            if (currentIndex == null) {
                                LooperThread.quit(threadId);
                                return;
                            }
                            try {
                                final Bitmap bitmap = Bitmap.createBitmap(bitmapInfo.width, bitmapInfo.height, bitmapInfo.getConfig());
                                long bitmapSize = bitmapInfo.getBitmapSize();
                                long recordSize = bitmapSize + idInfo.idBytesSize;
                                // Maps only the pixel part of the record, skipping its header.
                                MappedByteBuffer mbb = getRandomAccessFileReadOnly().getChannel().map(FileChannel.MapMode.READ_ONLY, (currentIndex * recordSize) + idInfo.idBytesSize, bitmapSize);
                                mbb.position(0);
                                bitmap.copyPixelsFromBuffer(mbb);
                                if (onResultListener != null) {
                                    // The listener is posted to a separate result thread, so this
                                    // read thread does not run caller code.
                                    LooperThread.post(onResultThreadId, new Runnable() {
                                        @Override
                                        public void run() {
                                            if (onResultListener != null) {
                                                onResultListener.onResultReady(bitmap);
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                cloaseRandomAccessFileReadOnly();
                                LooperThread.quit(onResultThreadId);
                            }
                        }
                        LooperThread.quit(threadId);
                    }
                });
                return true;
            }
            return false;
        }
    }

    /**
     * Reads on the calling thread while holding indexMap, so it waits for any push in progress;
     * returns null if the id is absent or the read fails.
     */
    public Bitmap getSync(String id) {
        synchronized (indexMap) {
            final String finalId = createId(id);
            final Integer index = indexMap.get(finalId);
            if (index != null) {
                final Bitmap bitmap = Bitmap.createBitmap(bitmapInfo.width, bitmapInfo.height, bitmapInfo.getConfig());
                try {
                    long bitmapSize = bitmapInfo.getBitmapSize();
                    long recordSize = bitmapSize + idInfo.idBytesSize;
                    MappedByteBuffer mbb = getRandomAccessFileReadOnly().getChannel().map(FileChannel.MapMode.READ_ONLY, (index * recordSize) + idInfo.idBytesSize, bitmapSize);
                    mbb.position(0);
                    bitmap.copyPixelsFromBuffer(mbb);
                    return bitmap;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cloaseRandomAccessFileReadOnly();
                }
            }
            return null;
        }
    }

    /**
     * Keeps the last (256 / 2 - 9) = 119 characters of the id and adds the prefix, so "abc"
     * becomes "cache.id:abc" and no result exceeds 128 characters.
     */
    private String createId(String id) {
        int size = (idInfo.idBytesSize / 2) - idInfo.idPrefix.length();
        String finalId = id;
        if (id.length() > size) {
            finalId = id.substring(id.length() - size);
        }
        finalId = idInfo.idPrefix + finalId;
        return finalId;
    }

    /**
     * Describes one record's pixel format; width and height are set directly, and config defaults
     * to ARGB_8888 at 4 bytes per pixel.
     */
    public static class BitmapInfo {
        private Bitmap.Config config = Bitmap.Config.ARGB_8888;
        private int pixelBytesSize = 4;
        public int width;
        public int height;

        public long getBitmapSize() {
            // The 1l forces long arithmetic; for example, 30000 by 20000 at 4 bytes is
            // 2,400,000,000, which would overflow an int.
            return width * 1l * height * pixelBytesSize;
        }

        public Bitmap.Config getConfig() {
            return config;
        }

        /**
         * Keeps bytes-per-pixel in step with the config, because getBitmapSize and every record
         * offset depend on it.
         */
        public void setConfig(Bitmap.Config config) {
            this.config = config;
            setPixelBytesSizeFor(config);
        }

        private void setPixelBytesSizeFor(Bitmap.Config config) {
            switch (config) {
                case ARGB_8888:
                    pixelBytesSize = 4;
                    break;
                case RGB_565:
                    pixelBytesSize = 2;
                    break;
                case ARGB_4444:
                    pixelBytesSize = 2;
                    break;
                case ALPHA_8:
                    pixelBytesSize = 1;
                    break;
                default:
                    pixelBytesSize = 4;
                    break;
            }
        }
    }

    /**
     * Header layout shared by the reader and the writer; the prefix marks a slot as used.
     */
    public static class IdInfo {
        public int idBytesSize = 256;
        public String idPrefix = "cache.id:";
    }
}
