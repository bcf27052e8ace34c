/*
 * Helpers for publishing media files on Android. createOutputPath picks the next numbered file
 * name under external storage. The addToMediaStore methods insert a row describing a file and
 * return its Uri. The scan and broadcast methods announce a path or Uri with a matching intent. No
 * method checks that any other has run first.
 */
package com.dranoto.aos.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dranoto.dsg.mmap.api.mediareader.MediaReader;
import com.dranoto.dsg.mmap.api.mediareader.StreamInfo;
import com.dranoto.facemask.utils.Log;

import java.io.File;
import java.io.FilenameFilter;

public class MediaUtils {
    private static final String TAG = "MediaUtils";
    /**
     * Behaves exactly like the Context overload. It only makes calls with an Activity argument
     * resolve to this more specific signature.
     */
    public static void scanMedia(String path, Activity context) {
        Log.i(TAG, "::scanMedia:: path: " + path);
        Uri file = Uri.fromFile(new File(path));
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, file));
    }

    public static void scanMedia(String path, Context context) {
        Log.i(TAG, "::scanMedia:: path: " + path);
        Uri file = Uri.fromFile(new File(path));
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, file));
    }

    /**
     * setDataAndType replaces the data given to the constructor and adds the MIME type.
     * startActivity throws ActivityNotFoundException if no app handles the intent.
     */
    public static void openVideo(String path, Activity context) {
        Uri file = Uri.fromFile(new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW, file);
        intent.setDataAndType(file, "video/mp4");
        context.startActivity(intent);
    }

    /**
     * Returns an absolute path without creating the file. For example, pattern "VID_" and
     * extension ".mp4" with VID_001.mp4 and VID_007.mp4 present gives VID_008.mp4, while an empty
     * or unlistable directory gives VID_001.mp4.
     */
    public static String createOutputPath(String dirName, final String pattern, final String extension) {
        Log.d(TAG, "createOutputPath: " + Environment.getExternalStorageDirectory());
        File dir = new File(Environment.getExternalStorageDirectory(), dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File[] files = dir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(extension);
            }
        });
        String outputFileName = null;
        if (files == null || files.length <= 0) {
            // pattern is concatenated into the format string, so any % in it is read as a format
            // specifier. %03d pads to at least three digits, so 1000 prints as 1000.
            outputFileName = String.format(pattern + "%03d" + extension, 0 + 1);
        } else {
            int last = 0;
            for (File file : files) {
                // replaceFirst treats pattern as a regular expression, and replace strips every
                // literal occurrence of extension. A name such as VID_final.mp4 fails to parse and
                // is skipped by the empty catch, but a bare 12.mp4 still counts as 12.
                String name = file.getName().replaceFirst(pattern, "");
                name = name.replace(extension, "");
                try {
                    int fileNum = Integer.parseInt(name);
                    if (last < fileNum) {
                        last = fileNum;
                    }
                } catch (Exception e) {
                }
            }
            outputFileName = String.format(pattern + "%03d" + extension, last + 1);
        }

        File outputFile = new File(dir, outputFileName);
        return outputFile.getAbsolutePath();
    }

    public static Uri addToMediaStoreForImage(Context context, String imageFilePath, int width, int height) {
        Log.i(TAG, "::addToMediaStoreForImage:: imageFilePath: " + imageFilePath);
        File imageFile = new File(imageFilePath);
        ContentValues values = new ContentValues(12);
        long dateTaken = System.currentTimeMillis();
        // TITLE is the name up to its last dot, e.g. IMG_003.jpg gives IMG_003. A name with no dot
        // makes lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
        values.put(MediaStore.Images.Media.TITLE, imageFile.getName().substring(0, imageFile.getName().lastIndexOf(".")));
        values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFile.getName());
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        // DATE_TAKEN is stored in milliseconds, but DATE_MODIFIED and DATE_ADDED are stored in
        // whole seconds, e.g. 5250 ms becomes 5.
        values.put(MediaStore.Images.Media.DATE_MODIFIED, dateTaken / 1000);
        values.put(MediaStore.Images.Media.DATE_ADDED, dateTaken / 1000);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        values.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
        values.put(MediaStore.Images.Media.WIDTH, width);
        values.put(MediaStore.Images.Media.HEIGHT, height);
        // File.length is read at call time and is 0 for a missing file. A file still being written
        // therefore records a partial size.
        values.put(MediaStore.Images.Media.SIZE, imageFile.length());
        values.put(MediaStore.Images.Media.MINI_THUMB_MAGIC, 0);
        // insert returns the new row's Uri, or null if the provider rejects the row. The caller
        // receives that value unchanged.
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Log.i(TAG, "::addToMediaStoreForImage uri = " + uri);
        return uri;
    }

    public static Uri addToMediaStoreForVideo(Context context, String videoFilePath, int width, int height) {
        Log.i(TAG, "::addToMediaStoreForVideo:: videoFilePath: " + videoFilePath);
        File videoFile = new File(videoFilePath);

        StreamInfo streamInfo = new StreamInfo();
        // After this call, the StreamInfo is only read for videoDuration, which becomes the
        // DURATION column.
        new MediaReader().getStreamInfo(videoFilePath, streamInfo);

        long dateTaken = System.currentTimeMillis();
        String resolution = width + "x" + height;

        ContentValues values = new ContentValues(12);
        values.put(MediaStore.Video.Media.TITLE, videoFile.getName().substring(0, videoFile.getName().lastIndexOf(".")));
        values.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName());
        values.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, dateTaken / 1000);
        values.put(MediaStore.Video.Media.DATE_ADDED, dateTaken / 1000);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // DATA stores the path exactly as passed, whereas the image variant stores the absolute
        // path.
        values.put(MediaStore.Video.Media.DATA, videoFilePath);
        values.put(MediaStore.Video.Media.WIDTH, width);
        values.put(MediaStore.Video.Media.HEIGHT, height);
        values.put(MediaStore.Video.Media.DURATION, streamInfo.videoDuration);
        values.put(MediaStore.Video.Media.RESOLUTION, resolution);
        values.put(MediaStore.Video.Media.SIZE, videoFile.length());
        Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        Log.i(TAG, "::addToMediaStoreForVideo uri = " + uri);
        return uri;
    }

    public static void sendBroadcaseNewPicture(Context context, Uri uri) {
        Log.i(TAG, "::sendBroadcaseNewPicture:: uri: " + uri);
        Intent newPictureIntent = new Intent();
        newPictureIntent.setAction("android.hardware.action.NEW_PICTURE");
        newPictureIntent.setDataAndType(uri, "image/jpeg");
        context.sendBroadcast(newPictureIntent);
    }

    /**
     * Same as the picture broadcast, but with the new-video action and the video/mp4 type.
     */
    public static void sendBroadcaseNewVideo(Context context, Uri uri) {
        Log.i(TAG, "::sendBroadcaseNewVideo:: uri: " + uri);
        Intent newVideoIntent = new Intent();
        newVideoIntent.setAction("android.hardware.action.NEW_VIDEO");
        newVideoIntent.setDataAndType(uri, "video/mp4");
        context.sendBroadcast(newVideoIntent);
    }
}
