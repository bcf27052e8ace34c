package com.dranoto.facemask.task;

import android.app.Application;
import android.content.Context;

import com.dranoto.dsg.mmap.api.os.util.ThreadFactory;
import com.dranoto.facemask.BuildConfig;
import com.dranoto.facemask.FaceMaskEngine;
import com.dranoto.facemask.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the engine's files (BuildConfig.STYLE_RESOURCE_LIST) from the assets into the app's files
 * folder, where the tracker and the masks read them, whenever version.txt says they are out of date.
 */
public class ResourceExtractor {
    private static final String TAG = ResourceExtractor.class.getSimpleName();
    private static final String EXTRACT_THREAD = "RESOURCE_EXTRACTOR";

    /**
     * Passed along with copyResources; the app passes null and no member is read.
     */
    public interface CancelHandler {
    }

    public interface OnProgressUpdateListener {
        /**
         * isFinished is true when the files are already up to date and nothing is copied.
         */
        void onStart(boolean isFinished);

        /**
         * The percentage of files copied so far.
         */
        void onProgress(float progress);

        void onSuccess();

        void onError();

        void onComplete();
    }

    /**
     * Runs on a thread of its own. version.txt is written only after every file is copied, so a
     * failed or interrupted extraction is done again next time.
     */
    public static void copyResourcesAsync(final Context context, CancelHandler cancelHandler,
            final OnProgressUpdateListener listener) {
        ThreadFactory.postOnce(EXTRACT_THREAD, new Runnable() {
            @Override
            public void run() {
                FaceMaskEngine engine = new FaceMaskEngine();
                Application app = (Application) context.getApplicationContext();
                File destFolder = context.getFilesDir();
                boolean needToExtract = engine.isNeedToExtract(app, destFolder);
                // onComplete follows in every case; when copying ran, it comes after onSuccess or
                // onError.
                listener.onStart(!needToExtract);
                if (needToExtract) {
                    try {
                        String[] files = BuildConfig.STYLE_RESOURCE_LIST;
                        for (int i = 0; i < files.length; i++) {
                            // Each entry keeps its relative path under the files folder.
                            copyAsset(context, files[i], new File(destFolder, files[i]));
                            // With 4 files the listener gets 25, 50, 75 and 100, counting skipped
                            // entries.
                            listener.onProgress(100f * (i + 1) / files.length);
                        }
                        engine.copyVersionFile(app, destFolder);
                        listener.onSuccess();
                    } catch (IOException e) {
                        Log.e(TAG, "::copyResourcesAsync failed", e);
                        listener.onError();
                    }
                }
                listener.onComplete();
            }
        });
    }

    private static void copyAsset(Context context, String assetPath, File destFile) throws IOException {
        InputStream in;
        try {
            in = context.getAssets().open(assetPath);
        } catch (FileNotFoundException e) {
            // The tracker's licence key is not shipped with the app, so its entry has no asset.
            Log.i(TAG, "::copyAsset not shipped: " + assetPath);
            // A skipped entry still counts toward progress and does not fail the extraction.
            return;
        }
        // Nested entries need their folders. If mkdirs fails, FileOutputStream throws
        // FileNotFoundException, an IOException, and the run reports onError.
        destFile.getParentFile().mkdirs();
        // The asset stream is opened above but listed here, so it is closed even when the output
        // file cannot be opened.
        try (InputStream input = in; OutputStream out = new FileOutputStream(destFile)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }
}
