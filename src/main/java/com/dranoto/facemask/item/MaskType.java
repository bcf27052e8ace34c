/*
 * Describes one face mask read from a mask.properties file, either from the app's bundled assets
 * or from a folder on disk. It holds the mask's icon, face actions, audio file names and
 * pitch-shift profile. The type property ("ASSET", "FILE" or "RES") decides how the texture getter
 * and the two audio-duration getters resolve names against path. Those getters read lazily and
 * cache the result in fields. getInbuiltMasks fills the shared static maskList from a fixed set of
 * asset folders and hands back that same list on later calls.
 */
package com.dranoto.facemask.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.dranoto.aos.PitchShiftProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MaskType {
    /**
     * Set after getInbuiltMasks has run; the guard there still reloads when maskList is empty,
     * even if this is true.
     */
    public static boolean loaded = false;
    /**
     * Shared static cache of the built-in masks, kept in the order getInbuiltMasks adds them.
     */
    public static final List<MaskType> maskList = new ArrayList<>();

    /**
     * Read from mask.type; "ASSET" and "FILE" choose how audio and texture paths resolve, while
     * "RES" opens no texture file.
     */
    private String type;
    /**
     * Folder the mask was loaded from, either asset-relative or on disk; relative audio and
     * texture names are joined onto it.
     */
    private String path;
    private String backgroundAudioPath;
    private String soundEffectAudioPath;
    /**
     * -1 means not yet read; the duration getters replace it with the metadata value, which the
     * platform reports in milliseconds.
     */
    private long backgroundAudioDuration = -1;
    private long soundEffectAudioDuration = -1;
    private PitchShiftProfile pitchShiftProfile = null;
    /**
     * The first action is required by both loaders; the second and third keep NO_ACTION when their
     * property is absent.
     */
    private FaceAction faceAction = FaceAction.NO_ACTION;
    private FaceAction faceActionSecond = FaceAction.NO_ACTION;
    private FaceAction faceActionThird = FaceAction.NO_ACTION;
    /**
     * Null until getMaskTextures first runs, then cached.
     */
    private List<String> maskTextures;
    private Bitmap iconBitmap = null;
    private int index = 0;
    /**
     * Default kept when mask.version is absent.
     */
    private String version = "1.0";

    public String getBackgroundAudioPath() {
        return backgroundAudioPath;
    }

    public String getSoundEffectAudioPath() {
        return soundEffectAudioPath;
    }

    /**
     * Reads the duration from file metadata once and caches it. Returns -1 if the sound effect
     * path is missing from the properties or empty.
     */
    public long getSoundEffectAudioDuration(Context context) {
        // Metadata is read only while the cached value is negative, so a failed read is tried
        // again on the next call.
        if (soundEffectAudioDuration < 0 && soundEffectAudioPath != null && !soundEffectAudioPath.isEmpty())
            try {
                String resourceFilePath = null;
                // ASSET resolves under the app's files directory plus path, and FILE under path
                // alone. For example, type FILE with path /x/mask and name fx.mp3 gives
                // /x/mask/fx.mp3. Any other type leaves resourceFilePath null.
                switch (type) {
                    case "ASSET":
                        resourceFilePath = new File(context.getFilesDir() + "/" + path, soundEffectAudioPath).getAbsolutePath();
                        Log.d("MaskType", "ASSET: soundEffectFilePath: " + resourceFilePath);
                        break;
                    case "FILE":
                        resourceFilePath = new File(path, soundEffectAudioPath).getAbsolutePath();
                        Log.d("MaskType", "FILE: soundEffectFilePath: " + resourceFilePath);
                        break;
                }
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(resourceFilePath);
                // Any exception is caught below and leaves the value at -1, including a missing
                // duration key (which makes Long.valueOf fail) or a null type in the switch.
                soundEffectAudioDuration = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                retriever.release();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        return soundEffectAudioDuration;
    }

    public PitchShiftProfile getPitchShiftProfile() {
        return pitchShiftProfile;
    }

    /**
     * Same lookup and caching as getSoundEffectAudioDuration, but for the background track.
     * Returns -1 when backgroundAudioPath is null or empty, or when the read fails.
     */
    public long getBackgroundAudioDuration(Context context) {
        if (backgroundAudioDuration < 0 && backgroundAudioPath != null && !backgroundAudioPath.isEmpty())
            try {
                String resourceFilePath = null;
                switch (type) {
                    case "ASSET":
                        resourceFilePath = new File(context.getFilesDir() + "/" + path, backgroundAudioPath).getAbsolutePath();
                        Log.d("MaskType", "ASSET: backgroundAudioPath: " + resourceFilePath);
                        break;
                    case "FILE":
                        resourceFilePath = new File(path, backgroundAudioPath).getAbsolutePath();
                        Log.d("MaskType", "FILE: backgroundAudioPath: " + resourceFilePath);
                        break;
                }
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(resourceFilePath);
                backgroundAudioDuration = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                retriever.release();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        return backgroundAudioDuration;
    }

    public String getType() {
        return type;
    }

    public FaceAction getFaceAction() {
        return faceAction;
    }

    public FaceAction getSecondFaceAction() {
        return faceActionSecond;
    }

    public FaceAction getThirdFaceAction() {
        return faceActionThird;
    }

    public String getMaskPath() {
        return path;
    }

    public int getIndex() {
        return index;
    }

    public String getVersion() {
        return version;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    /**
     * Reads MaskTextures.csv from the mask folder into a list of texture paths on the first call
     * and caches it.
     */
    public List<String> getMaskTextures(Context context) {
        if (maskTextures == null)
            try {
                // The list is cached before any read, so an IOException keeps whatever rows were
                // read and later calls do not retry. A null type throws NullPointerException from
                // the switch, which this catch does not handle.
                maskTextures = new ArrayList<>();
                InputStream inputStream = null;
                // RES opens no stream, so no rows are read and the list stays empty.
                switch (type) {
                    case "ASSET":
                        inputStream = context.getAssets().open(path + "/MaskTextures.csv");
                        break;
                    case "FILE":
                        inputStream = new FileInputStream(path + "/MaskTextures.csv");
                        break;
                }
                if (inputStream == null)
                    return maskTextures;
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                // skip the header row
                reader.readLine();
                String row;
                // Blank lines are skipped and other rows are trimmed and prefixed with path. For
                // example, row eyes.png under path inbuilt/masks/01deer becomes
                // inbuilt/masks/01deer/eyes.png.
                while ((row = reader.readLine()) != null)
                    if (!row.isEmpty()) {
                        switch (type) {
                            case "RES":
                                maskTextures.add(row.trim());
                                break;
                            case "ASSET":
                                maskTextures.add(path + "/" + row.trim());
                                break;
                            case "FILE":
                                maskTextures.add(path + "/" + row.trim());
                                break;
                        }
                    }
                Log.d("MaskType", "getMaskTextures: " + maskTextures);
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        return maskTextures;
    }

    /**
     * Builds a mask from mask.properties and icon.png inside a folder on disk, keeping that folder
     * as path. Returns null when the properties file cannot be read. A missing or non-numeric
     * mask.index, or a missing or unknown first action, throws an unchecked exception that is not
     * caught here.
     */
    public static MaskType createFromDownloadedFolder(String downloadedPath) {
        try {
            File propertyFile = new File(downloadedPath, "mask.properties");
            Properties properties = new Properties();
            properties.load(new FileInputStream(propertyFile));
            MaskType maskType = new MaskType();
            maskType.index = Integer.parseInt(properties.getProperty("mask.index"));
            Log.d("MaskType", "createFromDownloadedFolder: index " + maskType.index);
            maskType.type = properties.getProperty("mask.type");
            maskType.pitchShiftProfile = PitchShiftProfile.getPitchShiftProfile(properties.getProperty("mask.enum.pitchShiftProfile"));
            maskType.backgroundAudioPath = properties.getProperty("mask.backgroundAudioPath");
            maskType.soundEffectAudioPath = properties.getProperty("mask.soundEffectAudioPath");
            maskType.faceAction = FaceAction.valueOf(properties.getProperty("mask.enum.action.first"));
            String secondAction = properties.getProperty("mask.enum.action.second");
            if (secondAction != null)
                maskType.faceActionSecond = FaceAction.valueOf(secondAction);
            String thirdAction = properties.getProperty("mask.enum.action.third");
            if (thirdAction != null)
                maskType.faceActionThird = FaceAction.valueOf(thirdAction);
            String version = properties.getProperty("mask.version");
            if (version != null) {
                maskType.version = version;
            }
            Log.d("MaskType", "createFromDownloadedFolder: version " + maskType.version);
            maskType.path = downloadedPath;
            Log.d("MaskType", "createFromDownloadedFolder: path " + maskType.path);
            File iconFile = new File(downloadedPath, "icon.png");
            // decodeFile returns null for a missing or undecodable icon, so the mask is still
            // returned, with a null iconBitmap.
            maskType.iconBitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
            return maskType;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads the bundled masks into the shared maskList and returns that same list object on every
     * call.
     */
    public static List<MaskType> getInbuiltMasks(Context context) {
        if (!loaded || maskList.size() == 0) {
            MaskType maskType;
            // Folders load in this order and are skipped when createFromAsset returns null, so
            // list order follows these calls, not mask.index.
            maskType = createFromAsset(context, "inbuilt/masks/03concert");
            if (maskType != null)
                maskList.add(maskType);
            maskType = createFromAsset(context, "inbuilt/masks/09unicorn");
            if (maskType != null)
                maskList.add(maskType);
            maskType = createFromAsset(context, "inbuilt/masks/05glasses");
            if (maskType != null)
                maskList.add(maskType);
            maskType = createFromAsset(context, "inbuilt/masks/01deer");
            if (maskType != null)
                maskList.add(maskType);
            maskType = createFromAsset(context, "inbuilt/masks/08lovestruck");
            if (maskType != null)
                maskList.add(maskType);
            maskType = createFromAsset(context, "inbuilt/masks/02retro");
            if (maskType != null)
                maskList.add(maskType);
            maskType = createFromAsset(context, "inbuilt/masks/06lunacat");
            if (maskType != null)
                maskList.add(maskType);
            maskType = createFromAsset(context, "inbuilt/masks/07mardigras");
            if (maskType != null)
                maskList.add(maskType);
            maskType = createFromAsset(context, "inbuilt/masks/08bunnyLocal");
            if (maskType != null)
                maskList.add(maskType);
            maskType = createFromAsset(context, "inbuilt/masks/10space");
            if (maskType != null)
                maskList.add(maskType);
            maskType = createFromAsset(context, "inbuilt/masks/01carnival");
            if (maskType != null)
                maskList.add(maskType);
            maskType = createFromAsset(context, "inbuilt/masks/01flagfacepaint");
            if (maskType != null)
                maskList.add(maskType);

            maskType = createFromAsset(context, "inbuilt/masks/02jaguar");
            if (maskType != null)
                maskList.add(maskType);

            maskType = createFromAsset(context, "inbuilt/masks/02cricket");
            if (maskType != null)
                maskList.add(maskType);

            maskType = createFromAsset(context, "inbuilt/masks/03fanhat");
            if (maskType != null)
                maskList.add(maskType);

            maskType = createFromAsset(context, "inbuilt/masks/03turban");
            if (maskType != null)
                maskList.add(maskType);

            maskType = createFromAsset(context, "inbuilt/masks/04tuttihat");
            if (maskType != null)
                maskList.add(maskType);

            maskType = createFromAsset(context, "inbuilt/masks/04holipaint");
            if (maskType != null)
                maskList.add(maskType);

            maskType = createFromAsset(context, "inbuilt/masks/05tropicalbirds");
            if (maskType != null)
                maskList.add(maskType);

            maskType = createFromAsset(context, "inbuilt/masks/05bengaltiger");
            if (maskType != null)
                maskList.add(maskType);

            maskType = createFromAsset(context, "inbuilt/masks/06finados");
            if (maskType != null)
                maskList.add(maskType);

            maskType = createFromAsset(context, "inbuilt/masks/06bollywood");
            if (maskType != null)
                maskList.add(maskType);

            maskType = createFromAsset(context, "inbuilt/masks/07carnivalsamba");
            if (maskType != null)
                maskList.add(maskType);

            maskType = createFromAsset(context, "inbuilt/masks/07cyborg");
            if (maskType != null)
                maskList.add(maskType);

            maskType = createFromAsset(context, "inbuilt/masks/08copacabana");
            if (maskType != null)
                maskList.add(maskType);

            maskType = createFromAsset(context, "inbuilt/masks/08wedding001");
            if (maskType != null)
                maskList.add(maskType);

            maskType = createFromAsset(context, "inbuilt/masks/09mermaid");
            if (maskType != null)
                maskList.add(maskType);

            maskType = createFromAsset(context, "inbuilt/masks/09wedding002");
            if (maskType != null)
                maskList.add(maskType);

            maskType = createFromAsset(context, "inbuilt/masks/10lemanja");
            if (maskType != null)
                maskList.add(maskType);

            maskType = createFromAsset(context, "inbuilt/masks/10travelglasses");
            if (maskType != null)
                maskList.add(maskType);
            // Set even when some or all folders failed to load; an empty list still triggers a
            // reload on the next call.
            loaded = true;
        }
        return maskList;
    }

    /**
     * Parses the same properties as createFromDownloadedFolder, but reads them from the app's
     * assets and keeps assetPath as path.
     */
    private static MaskType createFromAsset(Context context, String assetPath) {
        try {
            InputStream inputStream = context.getAssets().open(assetPath + "/mask.properties");
            Properties properties = new Properties();
            properties.load(inputStream);
            MaskType maskType = new MaskType();
            maskType.index = Integer.parseInt(properties.getProperty("mask.index"));
            Log.d("MaskType", "createFromAsset: index " + maskType.index);
            maskType.type = properties.getProperty("mask.type");
            Log.d("MaskType", "createFromAsset: type " + maskType.type);
            maskType.pitchShiftProfile = PitchShiftProfile.getPitchShiftProfile(properties.getProperty("mask.enum.pitchShiftProfile"));
            maskType.backgroundAudioPath = properties.getProperty("mask.backgroundAudioPath");
            maskType.soundEffectAudioPath = properties.getProperty("mask.soundEffectAudioPath");
            maskType.faceAction = FaceAction.valueOf(properties.getProperty("mask.enum.action.first"));
            String secondAction = properties.getProperty("mask.enum.action.second");
            if (secondAction != null)
                maskType.faceActionSecond = FaceAction.valueOf(secondAction);
            String thirdAction = properties.getProperty("mask.enum.action.third");
            if (thirdAction != null)
                maskType.faceActionThird = FaceAction.valueOf(thirdAction);
            String version = properties.getProperty("mask.version");
            if (version != null) {
                maskType.version = version;
            }
            Log.d("MaskType", "createFromAsset: version " + maskType.version);
            // An asset-relative folder; getMaskTextures opens it through the asset manager when
            // type is ASSET.
            maskType.path = assetPath;
            inputStream.close();
            // Unlike the folder loader, a missing icon.png throws IOException here, so the whole
            // mask is dropped and null is returned.
            inputStream = context.getAssets().open(assetPath + "/icon.png");
            maskType.iconBitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return maskType;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
