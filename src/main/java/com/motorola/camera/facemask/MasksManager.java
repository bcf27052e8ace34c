/*
 * Turns the built-in face masks into Theme entries and caches both the mask list and the themes in
 * one lazily created singleton. getLocalThemes builds the themes on first use. Each theme copies
 * its mask's three face actions and icon, and a mask is marked interactive when its first action
 * is not NO_ACTION. Interactive themes also get a semicolon-separated string of tip string
 * resource ids. clearLocalThemes empties and drops both caches, so the next getLocalThemes call
 * reloads from MotFaceMask.
 */
package com.motorola.camera.facemask;

import android.content.Context;
import android.util.Log;

import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.dranoto.facemask.item.FaceAction;
import com.dranoto.facemask.item.MaskType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MasksManager {
    private final static String TAG = MasksManager.class.getSimpleName();

    private ArrayList<Theme> mLocalThemesList;
    private Map<FaceAction, Integer> mFaceActionToResMap = new HashMap<FaceAction, Integer>();
    private List<MaskType> mInbuiltMasklist;

    /**
     * Holder idiom: the JVM creates INSTANCE when LazyLoader is first touched, which is the first
     * getInstance call, and class initialization guarantees it is created only once.
     */
    private static final class LazyLoader {
        private final static MasksManager INSTANCE = new MasksManager();
    }

    /**
     * Maps each supported face action to its tip string resource; actions not listed here, such as
     * NO_ACTION, look up as null.
     */
    private MasksManager() {
        mFaceActionToResMap.put(FaceAction.BROWS_FROWN, R.string.mask_tip_frown_eyebrow);
        mFaceActionToResMap.put(FaceAction.BROWS_RAISE, R.string.mask_tip_raise_eyebrow);
        mFaceActionToResMap.put(FaceAction.EYES_BLINK, R.string.mask_tip_eye_blink);
        mFaceActionToResMap.put(FaceAction.KISS, R.string.mask_tip_kiss);
        mFaceActionToResMap.put(FaceAction.LEFT_EYE_BLINK, R.string.mask_tip_left_eye_blink);
        mFaceActionToResMap.put(FaceAction.MOUTH_OPEN, R.string.mask_tip_open_mouth);
        mFaceActionToResMap.put(FaceAction.RIGHT_EYE_BLINK, R.string.mask_tip_right_eye_blink);
        mFaceActionToResMap.put(FaceAction.SMILE, R.string.mask_tip_smile);
        mFaceActionToResMap.put(FaceAction.SURPRISE, R.string.mask_tip_surprise);
    }

    private static MasksManager getInstance() {
        return LazyLoader.INSTANCE;
    }

    private static void loadLocalThemes(Context context) {
        if (Util.DEBUG) {
            Log.d(TAG, "load local themes");
        }
        // A fresh list is assigned before filling. An empty inbuilt mask list therefore yields an
        // empty but non-null theme list, and getLocalThemes does not retry the load.
        getInstance().mLocalThemesList = new ArrayList<Theme>();
        // The inbuilt mask list is reused across reloads unless clearLocalThemes has dropped it.
        if (getInstance().mInbuiltMasklist == null) {
            getInstance().mInbuiltMasklist = MotFaceMask.getInbuiltMasks(context);
        }
        Theme localTheme;
        if (!getInstance().mInbuiltMasklist.isEmpty()) {
            for (MaskType mask : getInstance().mInbuiltMasklist) {
                localTheme = new Theme();
                // Inbuilt themes always get an empty name.
                localTheme.setName("");
                localTheme.setMaskType(mask);
                localTheme.setActionType(mask.getFaceAction());
                localTheme.setSecondActionType(mask.getSecondFaceAction());
                localTheme.setThirdActionType(mask.getThirdFaceAction());
                // Only the first action decides interactivity, so a mask whose first action is
                // NO_ACTION gets no action string even if its later actions are set.
                boolean isInteractive = (FaceAction.NO_ACTION != mask.getFaceAction());
                localTheme.setInteractive(isInteractive);
                if (isInteractive) {
                    localTheme.setActionStringId(getActionId(mask));
                }
                localTheme.setIcon(mask.getIconBitmap());
                getInstance().mLocalThemesList.add(localTheme);
                if (Util.DEBUG) {
                    Log.d(TAG, "localTheme:" + localTheme.toString());
                }
            }
        }
    }

    /**
     * Returns the cached list object itself, so a caller's reference is emptied when
     * clearLocalThemes later calls clear on it.
     */
    public static ArrayList<Theme> getLocalThemes(Context context) {
        if (getInstance().mLocalThemesList == null) {
            loadLocalThemes(context);
        }
        if (Util.DEBUG) {
            Log.d(TAG,
                    String.format("getLocalThemes size:%s",
                            getInstance().mLocalThemesList == null ? 0
                                    : getInstance().mLocalThemesList.size()));
        }
        return getInstance().mLocalThemesList;
    }

    public static void clearLocalThemes() {
        if (Util.DEBUG) {
            Log.d(TAG, "clearLocalThemes");
        }
        if (getInstance().mLocalThemesList != null) {
            getInstance().mLocalThemesList.clear();
            getInstance().mLocalThemesList = null;
        }
        // Dropping the mask list forces the next load to fetch masks from MotFaceMask again.
        if (getInstance().mInbuiltMasklist != null) {
            getInstance().mInbuiltMasklist.clear();
            getInstance().mInbuiltMasklist = null;
        }
    }

    /**
     * Joins the tip resource ids as decimal text separated by ';', in first, second, third order,
     * skipping NO_ACTION slots. For example, SMILE, NO_ACTION, KISS gives the smile tip id, ';',
     * then the kiss tip id. An action missing from the map appends the text null. Because the only
     * caller passes masks whose first action is set, the string never starts with ';'.
     */
    private static String getActionId(MaskType maskType) {
        StringBuffer action = new StringBuffer();
        if (FaceAction.NO_ACTION != maskType.getFaceAction()) {
            action.append(getInstance().mFaceActionToResMap.get(maskType.getFaceAction()));
        }
        if (FaceAction.NO_ACTION != maskType.getSecondFaceAction()) {
            action.append(";");
            action.append(getInstance().mFaceActionToResMap.get(maskType.getSecondFaceAction()));
        }
        if (FaceAction.NO_ACTION != maskType.getThirdFaceAction()) {
            action.append(";");
            action.append(getInstance().mFaceActionToResMap.get(maskType.getThirdFaceAction()));
        }
        return action.toString();
    }
}
