/*
 * Holds the display data for one selectable face mask: its engine mask type, icon, name, an
 * interactive flag, an action string id and up to three face actions. The action slots default to
 * NO_ACTION. Values are set and read through plain accessors with no checks, and toString joins
 * them into a single debug line.
 */
package com.motorola.camera.facemask;

import android.graphics.Bitmap;

import com.dranoto.facemask.item.FaceAction;
import com.dranoto.facemask.item.MaskType;

public class Theme {
    private MaskType mType;
    private Bitmap mIcon;
    private String mName;
    private boolean mIsInteractive;
    private String mActionStringId;
    /**
     * Each of the three action slots starts as NO_ACTION rather than null, which toString relies
     * on when it calls name().
     */
    private FaceAction mActionType = FaceAction.NO_ACTION;
    private FaceAction mSecondActionType = FaceAction.NO_ACTION;
    private FaceAction mThirdActionType = FaceAction.NO_ACTION;
    public final static String SEPARATION_ID = ";";

    public MaskType getMaskType() {
        return mType;
    }

    public void setMaskType(MaskType type) {
        mType = type;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    public void setIcon(Bitmap icon) {
        mIcon = icon;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean isInteractive() {
        return mIsInteractive;
    }

    public void setInteractive(boolean isInteractive) {
        mIsInteractive = isInteractive;
    }

    public String getActionStringId() {
        return mActionStringId;
    }

    public void setActionStringId(String actionStringId) {
        mActionStringId = actionStringId;
    }

    public FaceAction getActionType() {
        return mActionType;
    }

    public void setActionType(FaceAction actionType) {
        mActionType = actionType;
    }

    public FaceAction getSecondActionType() {
        return mSecondActionType;
    }

    public void setSecondActionType(FaceAction secondActionType) {
        mSecondActionType = secondActionType;
    }

    public FaceAction getThirdActionType() {
        return mThirdActionType;
    }

    public void setThirdActionType(FaceAction thirdActionType) {
        mThirdActionType = thirdActionType;
    }

    /**
     * Calls name() on each action, so setting any action type to null makes this throw. Other null
     * fields simply print as "null".
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(" mName:");
        buffer.append(mName);
        buffer.append(" mType:");
        buffer.append(mType);
        buffer.append(" mIsInteractive:");
        buffer.append(mIsInteractive);
        buffer.append(" mActionType:");
        buffer.append(mActionType.name());
        buffer.append(" mSecondActionType:");
        buffer.append(mSecondActionType.name());
        buffer.append(" mThirdActionType:");
        buffer.append(mThirdActionType.name());
        buffer.append(" mActionStringId:");
        buffer.append(mActionStringId);
        return buffer.toString();
    }
}
