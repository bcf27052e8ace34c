package com.dranoto.dsg.mmapcodec;

import com.dranoto.dsg.mmapcodec.CodecConstants.EMvBufferDataType;
import com.dranoto.dsg.mmapcodec.CodecConstants.EMvCodecSeekMode;
import com.dranoto.dsg.mmapcodec.CodecConstants.EMvCodecStatus;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/**
 * Frame request and result fields exchanged with native code. Fields are set by name through
 * reflection, so the public field names are the keys and renaming one breaks the caller silently.
 */
public class CodecFrameParams
{
    public CodecFrameParams()
    {
    }

    //Function Used to convert object arrayout into its structure
    public CodecFrameParams(Object[] aParams)
    {
        // Entries from index 2 are name/value pairs, and i advances twice per pair. Example: [x,
        // y, "mInTimeStamp", 40L] sets mInTimeStamp to 40. A trailing name with no value throws an
        // uncaught ArrayIndexOutOfBoundsException.
        for(int i = 2; i < aParams.length; i++){
            try {
                Field aField = getClass().getField((String) aParams[i++]);
                // A boolean field takes an Integer, with nonzero meaning true. An enum field takes
                // an ordinal into values(), and an out-of-range ordinal throws uncaught. Any other
                // value must already match the field type.
                if(aField.getType().equals(boolean.class))
                    aField.set(this, ((Integer)aParams[i]) != 0);
                else if (aField.getType().equals(EMvCodecSeekMode.class))
                    aField.set(this, EMvCodecSeekMode.values()[(int) aParams[i]]);
                else if (aField.getType().equals(EMvCodecStatus.class))
                    aField.set(this, EMvCodecStatus.values()[(int) aParams[i]]);
                else if (aField.getType().equals(EMvBufferDataType.class))
                    aField.set(this, EMvBufferDataType.values()[(int) aParams[i]]);
                else
                    aField.set(this, aParams[i]);
            } catch (NoSuchFieldException e) {
                // A bad name, access error or type mismatch is printed and that pair is skipped.
                // Later pairs are still applied.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    private void setObjectValues(Object[] aParams)
    {
        for(int i = 2; i < aParams.length; i++){
            try {
                Field aField = getClass().getField((String) aParams[i++]);
                // Same pair rules as the constructor, applied to an existing object.
                if(aField.getType().equals(boolean.class))
                    aField.set(this, ((Integer)aParams[i]) != 0);
                else if (aField.getType().equals(EMvCodecSeekMode.class))
                    aField.set(this, EMvCodecSeekMode.values()[(int) aParams[i]]);
                else if (aField.getType().equals(EMvCodecStatus.class))
                    aField.set(this, EMvCodecStatus.values()[(int) aParams[i]]);
                else if (aField.getType().equals(EMvBufferDataType.class))
                    aField.set(this, EMvBufferDataType.values()[(int) aParams[i]]);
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

    /**
     * aParams[1] selects create or setValues; any other name returns null. setValues writes into
     * aParams[0] and always returns null.
     */
    public static Object invoke(Object[] aParams)
    {
        Object ret = null;
        if (aParams[1].equals("create")) {
            ret = create(aParams);
        } else if (aParams[1].equals("setValues")) {
            ret = setValues(aParams);
        }
        return ret;
    }


    private static Object setValues(Object[] aParams)
    {
        ((CodecFrameParams)aParams[0]).setObjectValues(aParams);
        return null;
    }

    private static CodecFrameParams create(Object[] aParams)
    {
        return new CodecFrameParams(aParams);
    }


    // Frame Input Parameters.
    public ByteBuffer mInBufferData = null;           // Input BufferData (For Future use)
    public int mInBufferSize = 0;           // Frame Buffer Size Required
    public long mInTimeStamp = 0;           // Requested Start Time
    public int mBufferAllocation = 0;          // 0 if No Need for Buffer from Codec.
    // otherAplication Owns Output Cooridinates
    // 1 if Need an Allocation from Buffer Pool
    public EMvCodecSeekMode mSeekMode = EMvCodecSeekMode.MV_CSM_NONE;

    // Frame Output Parameters.
    public EMvCodecStatus mDecodeStatus = EMvCodecStatus.MV_CS_UNKNOWN;
    public long mOutTimeStamp = 0;           // Frame Obtained from whichTime
    public EMvBufferDataType mBufferDataType = EMvBufferDataType.MV_BDT_NONE;
    public ByteBuffer mOutBufferData = null;           // Output Buffer Available only if Buffer is Byte Buffer
    public int mOutBufferSize = 0;           // Frame Buffer Size Received for rendering
    public int mOutTextureId = -1;
    public int mOutBufferWidth = 0;           // Width of the Buffer
    public int mOutBufferHeight = 0;           // Height of the Buffer
    public int mOutMediaWidth = 0;           // Width of the Buffer before Scaling
    public int mOutMediaHeight = 0;           // Height of the Buffer  before Scaling
    public int mOutRotateAngle = 0;           // RotateValue
    public int mOutFrameCount = 0;           // Number of Frames Obtained
    public int mLastFrame = 0;          // If 1 Last has been obtained if 0 More Frames are Available
    public int mBufferInUse_pInBufferData = 0;          // If 1 Input Buffers is used by Codec, it should not be recovered
    // Else if 0 Input Buffer Data can be used.
    public int mBufferInUse_pOutBufferData = 0;          // If 1 Output Buffers is used by Codec, it should not be recovered
    // Else if 0 Output Buffer Data can be used.

};
