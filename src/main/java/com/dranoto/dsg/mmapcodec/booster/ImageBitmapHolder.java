/*
 * A process-wide cache of bitmaps keyed by path, filled only while enabled. clear and clearFromDir
 * run later on a looper thread named after this class and recycle every bitmap they remove.
 * Locking on the map orders those removals against put.
 */
package com.dranoto.dsg.mmapcodec.booster;

import android.graphics.Bitmap;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageBitmapHolder {
    private static final ImageBitmapHolder INSTANCE = new ImageBitmapHolder();

    private Map<String,Bitmap> images = new HashMap<>();
    private boolean enable = false;

    private ImageBitmapHolder() {
    }

    public void clear() {
        // Runs after this method returns, so bitmaps put before the posted task runs are also
        // recycled.
        LooperThread.post(ImageBitmapHolder.class.getSimpleName(), new Runnable() {
            @Override
            public void run() {
                synchronized (images) {
                    for (Bitmap bitmap:images.values()) {
                        bitmap.recycle();
                    }

                    images.clear();
                }
            }
        });
    }

    public void put(String path, Bitmap bitmap) {
        synchronized (images) {
            // Bitmaps offered while disabled are not stored.
            if (enable) {
                images.put(path,bitmap);
            }
        }
    }

    public void clearFromDir(final String srcMediaFileName) {
        LooperThread.post(ImageBitmapHolder.class.getSimpleName(), new Runnable() {
            @Override
            public void run() {
                synchronized (images) {
                    List<String> deletePath = new ArrayList<>();

                    for (String path:images.keySet()) {
                        // Matches any key that contains the given name anywhere in its path.
                        if (path.contains(srcMediaFileName)) {
                            images.get(path).recycle();
                            deletePath.add(path);
                        }
                    }

                    // Keys are removed after the scan because removing while iterating keySet
                    // would throw ConcurrentModificationException.
                    for (String path:deletePath) {
                        images.remove(path);
                    }
                }
            }
        });
    }

    public static ImageBitmapHolder getInstance() {
        return INSTANCE;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean val) {
        enable = val;
    }
}
