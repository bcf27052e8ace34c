/*
 * Holds codec initialization settings, filled by reflection from Object arrays passed through
 * invoke. The arrays carry name/value pairs starting at index 2. create builds a new instance from
 * them, and setValues applies them to the instance at index 0. Enum fields arrive as ordinals and
 * are mapped through values().
 */
package com.dranoto.dsg.mmapcodec;

import java.lang.reflect.Field;

public class CodecInitParams implements CodecConstants
{
    public CodecInitParams()
    {
    }

    public CodecInitParams(Object[] aParams)
    {
        // Each iteration consumes two slots: the i++ in getField skips past the name, and the loop
        // step skips the value. So {x, "create", "mWidth", 1280, "mHeight", 720} sets mWidth to
        // 1280 and mHeight to 720.
        for(int i = 2; i < aParams.length; i++){
            try {
                // getField finds only public fields, which is why every field set from the arrays
                // is public.
                Field aField = getClass().getField((String) aParams[i++]);
                if(aField.getType().equals(EMvCodecStatus.class))
                    aField.set(this, EMvCodecStatus.values()[(int) aParams[i]]);
                else if (aField.getType().equals(EMvMediaType.class))
                    aField.set(this, EMvMediaType.values()[(int) aParams[i]]);
                else if (aField.getType().equals(EMvMediaCodecType.class))
                    aField.set(this, EMvMediaCodecType.values()[(int) aParams[i]]);
                else
                    aField.set(this, aParams[i]);
            } catch (NoSuchFieldException e) {
                // A bad name or a value of the wrong type is printed and skipped, and the
                // remaining pairs are still applied.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same pair parsing as the constructor but on an existing instance, so only the named
     * fields change.
     */
    private void setObjectValues(Object[] aParams)
    {
        for(int i = 2; i < aParams.length; i++){
            try {
                Field aField = getClass().getField((String) aParams[i++]);
                if(aField.getType().equals(EMvCodecStatus.class))
                    aField.set(this, EMvCodecStatus.values()[(int) aParams[i]]);
                else if (aField.getType().equals(EMvMediaType.class))
                    aField.set(this, EMvMediaType.values()[(int) aParams[i]]);
                else if (aField.getType().equals(EMvMediaCodecType.class))
                    aField.set(this, EMvMediaCodecType.values()[(int) aParams[i]]);
                else
                    aField.set(this, aParams[i]);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public static Object invoke(Object[] aParams)
    {
        Object ret = null;
        // Index 1 selects the operation; any other name returns null.
        if (aParams[1].equals("create")) {
            ret = create(aParams);
        } else if (aParams[1].equals("setValues")) {
            ret = setValues(aParams);
        }
        return ret;
    }

    private static Object setValues(Object[] aParams)
    {
        ((CodecInitParams)aParams[0]).setObjectValues(aParams);
        return null;
    }

    private static CodecInitParams create(Object[] aParams)
    {
        return new CodecInitParams(aParams);
    }

    private final static String TAG = CodecInitParams.class.getName();

    /* Video Data */
    public int mWidth = 0;
    public int mHeight = 0;
    public int mReqdWidth = 0;
    public int mReqdHeight = 0;
    public int mBitRate = 0;
    public int mFrameRate = 0;
    public int mRotateAngle = 0;
    public int mIFrameInterval = 0;
    public int mITotalFrames = 0;

    public int mMakeUsable = 0;          // Every Seek should result in a Valid Frame If Set !Zero

    public long mStartSeek = 0;
    public long mSourceId = -1;

    public String mFileName = null;

    /**
     * The enum defaults are the UNKNOWN or NONE constants, so any field never sent keeps one of
     * those values.
     */
    public EMvCodecStatus mCodecStatus = EMvCodecStatus.MV_CS_UNKNOWN;
    public EMvMediaType mMediaType = EMvMediaType.MV_MEDIA_TYPE_UNKNOWN;
    public EMvMediaCodecType mCodecType = EMvMediaCodecType.MV_MEDIA_CODEC_UNKNOWN;
    public EMvBufferDataType mBufferType = EMvBufferDataType.MV_BDT_NONE;

}
