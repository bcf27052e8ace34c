/*
 * Turns a block of Motorola maker-note bytes into a map from known Tags to string values. parse
 * stores the block and calls initialize, which checks the "MOT" header, reads two revision shorts
 * and the tag count, and returns the offset of the first entry. parse then calls readTags once per
 * entry; each call decodes one 12-byte entry and, for a known tag with a supported type, passes it
 * to a type-specific helper that renders the values as a comma-separated string. All multi-byte
 * fields are read big-endian. The map lives as long as the parser does: parse only adds or
 * replaces entries, and get reads from it.
 */
package com.motorola.camera.makernotes;

import android.util.Log;

import com.motorola.camera.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class MotMakerNotesParser {
    private static final String TAG = "MotMakerNotesParser";
    private static final String MOT = "MOT";
    /**
     * Four header bytes are skipped, but initialize compares only the first three with MOT.
     */
    private static final int HEADER_SIZE = 4;
    private static final int REVISION_SIZE = 2;
    private static final int TAG_COUNT_SIZE = 2;
    /**
     * Every entry is 2 bytes of id, 2 of type, 4 of count and 4 of value or offset, so readTags
     * returns this size whatever the type. The next entry is then always found at a fixed stride.
     */
    private static final int TAG_VALUE_SIZE = 12;

    /**
     * These codes are the standard TIFF/EXIF field type numbers, and readTags switches on them.
     */
    private static final int TYPE_UNSIGNED_BYTE = 1;
    private static final int TYPE_ASCII = 2;
    private static final int TYPE_UNSIGNED_SHORT = 3;
    private static final int TYPE_UNSIGNED_LONG = 4;
    private static final int TYPE_UNSIGNED_RATIONAL = 5;
    private static final int TYPE_SIGNED_BYTE = 6;
    private static final int TYPE_UNDEFINED = 7;
    private static final int TYPE_SIGNED_SHORT = 8;
    private static final int TYPE_SIGNED_LONG = 9;
    private static final int TYPE_SIGNED_RATIONAL = 10;
    private static final int TYPE_SINGLE_FLOAT = 11;
    private static final int TYPE_DOUBLE_FLOAT = 12;

    /**
     * The block currently being parsed. parse sets it, and initialize and readTags read from it
     * through the static helpers.
     */
    private byte[] mData;
    private Map<Tags, String> mMakerNotesMap;
    /**
     * Set by initialize and used as the loop bound in parse. It comes from an unsigned short, so
     * it ranges from 0 to 65535.
     */
    private int mTagCount;

    public MotMakerNotesParser() {
        // The EnumMap keeps one value per tag. A later put for the same tag replaces the earlier
        // value.
        mMakerNotesMap = new EnumMap<Tags, String>(Tags.class);
    }

    /**
     * Offsets or counts that reach past the array end raise IndexOutOfBoundsException from array
     * access, arraycopy or the String constructor. That exception is rethrown as IOException. Tags
     * decoded before the failure stay in the map.
     */
    void parse(byte[] data) throws IOException {
        mData = data;
        try {
            // initialize returns 10 here: 4 header bytes plus 2 for each revision plus 2 for the
            // count.
            int offset = initialize();
            // Start reading tags
            for (int i = 0; i < mTagCount; i++) {
                // Each entry therefore starts at 10 + 12 * i. For example, the third entry (i = 2)
                // starts at 34.
                offset += readTags(offset);
            }
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("Malformed MakerNotes data", e);
        }
    }

    /**
     * Returns null for any tag that has never been stored, including tags whose type readTags
     * skips.
     */
    String get(Tags tag) {
        return mMakerNotesMap.get(tag);
    }

    private int initialize() throws IOException {
        // Check header
        byte[] header = new byte[HEADER_SIZE];
        // If the block is shorter than 4 bytes, this throws IndexOutOfBoundsException, which parse
        // turns into IOException.
        System.arraycopy(mData, 0, header, 0, HEADER_SIZE);

        // Only the first three bytes are decoded. Naming UTF-8 by string can throw
        // UnsupportedEncodingException, which is an IOException.
        String headerString = new String(header, 0, 3, "UTF-8");

        if (!MOT.equals(headerString)) {
            throw new IOException("Not Motorola MakerNotes Format: " + headerString);
        }

        int offset = HEADER_SIZE;

        if (Util.VERBOSE) {
            Log.v(TAG, "HEADER: " + headerString);
        }

        // Read Structure revision
        char structureRev = readUshort(mData, offset);
        // The structure and tag revisions are only logged. Nothing later in the parse depends on
        // them.
        if (Util.VERBOSE) {
            Log.v(TAG, "STRUCT REV: " + Integer.toHexString(structureRev));
        }
        offset += REVISION_SIZE;

        // Read Tag revision
        char tagRev = readUshort(mData, offset);
        if (Util.VERBOSE) {
            Log.v(TAG, "TAG REV: " + Integer.toHexString(tagRev));
        }
        offset += REVISION_SIZE;

        // Read Tag count
        mTagCount = readUshort(mData, offset);
        if (Util.VERBOSE) {
            Log.v(TAG, "TAG COUNT: " + mTagCount);
        }
        // After the count, offset is 10, where the first 12-byte entry begins.
        offset += TAG_COUNT_SIZE;
        return offset;
    }

    /**
     * offset points at the start of one entry. After the id, type and count are read, it points at
     * the 4-byte value field. The helpers read inline values from there, or read a big-endian
     * pointer from there when the values don't fit.
     */
    private int readTags(int offset) throws IOException {
        // Buffer for parsed string
        String buf = null;

        // Read the tag id
        char id = readUshort(mData, offset);
        offset += 2;

        // Read the type of data
        char type = readUshort(mData, offset);
        offset += 2;

        // Get the number of values
        int count = readInt(mData, offset);
        offset += 4;

        // The char id widens to int when it is passed to getTag, so the boxed lookup key is an
        // Integer and matches the map's keys.
        Tags tag = Tags.getTag(id);

        // Unknown ids are stepped over without reading their values. The fixed return size keeps
        // the following entries aligned.
        if (tag == null) {
            if (Util.VERBOSE) {
                Log.v(TAG, "Unsupported tag 0x" + Integer.toHexString(id) + ", skipping...");
            }
            return TAG_VALUE_SIZE;
        }

        switch(type) {
            // Signed bytes and undefined bytes both go through parseBytes, so each byte is printed
            // as a signed value from -128 to 127.
            case TYPE_SIGNED_BYTE:
                buf = parseBytes(mData, tag, offset, count);
                break;
            case TYPE_UNDEFINED:
                buf = parseBytes(mData, tag, offset, count);
                break;
            case TYPE_UNSIGNED_BYTE:
                buf = parseUbytes(mData, tag, offset, count);
                break;
            case TYPE_SIGNED_SHORT:
                buf = parseShorts(mData, tag, offset, count);
                break;
            case TYPE_UNSIGNED_SHORT:
                buf = parseUshorts(mData, tag, offset, count);
                break;
            case TYPE_SIGNED_LONG:
                buf = parseInts(mData, tag, offset, count);
                break;
            case TYPE_UNSIGNED_LONG:
                buf = parseUints(mData, tag, offset, count);
                break;
            case TYPE_ASCII:
                buf = parseString(mData, tag, offset, count);
                break;
            case TYPE_SINGLE_FLOAT:
                buf = parseFloats(mData, tag, offset, count);
                break;
            case TYPE_DOUBLE_FLOAT:
            // These types are not decoded and nothing is stored. get for such a tag returns null
            // unless an earlier parse stored a value.
            case TYPE_SIGNED_RATIONAL:
            case TYPE_UNSIGNED_RATIONAL:
                if (Util.VERBOSE) {
                    Log.v(TAG, "Don't support RATIONAL or DOUBLE FLOATS yet");
                }
                return TAG_VALUE_SIZE;
            default:
                if (Util.VERBOSE) {
                    Log.v(TAG, "Unknown type, update the parser");
                }
                return TAG_VALUE_SIZE;
        }

        if (Util.VERBOSE) {
            Log.v(TAG, tag + "=" + buf);
        }

        // If an id appears twice in one block, the later entry's value wins.
        mMakerNotesMap.put(tag, buf);
        return TAG_VALUE_SIZE;
    }

    /**
     * Values fit inline only when count is 4 or less. Otherwise the value field holds an index
     * into data where the bytes start. For example, with count 3 the bytes at offset, offset+1 and
     * offset+2 become "a,b,c". With count 0 the loop does not run and the result is an empty
     * string.
     */
    private static String parseBytes(byte[] data, Tags tag, int offset, int count) {
        int i;
        int address = offset;
        String buf;
        if (count > 4) {
            address = readInt(data, offset);
        }
        if (count == 1) {
            buf = Integer.toString(readByte(data, address));
        } else {
            StringBuilder sb = new StringBuilder(128);
            for (i = 0; i < count; i++) {
                byte value = readByte(data, address++);
                sb.append(Integer.toString(value));
                if (i != count - 1) {
                    sb.append(',');
                }
            }
            buf = sb.toString();
        }
        return buf;
    }

    // Parse unsigned Bytes
    private static String parseUbytes(byte[] data, Tags tag, int offset, int count) {
        // Same layout as parseBytes, but the bytes are unsigned, so 0xFF prints as 255 rather than
        // -1.
        int i;
        int address = offset;
        String buf;
        if (count > 4) {
            address = readInt(data, offset);
        }
        if (count == 1) {
            buf = Integer.toString(readUbyte(data, address));
        } else {
            StringBuilder sb = new StringBuilder(128);
            for (i = 0; i < count; i++) {
                short value = readUbyte(data, address++);
                sb.append(Integer.toString(value));
                if (i != count - 1) {
                    sb.append(',');
                }
            }
            buf = sb.toString();
        }
        return buf;
    }

    // Parse signed short integers
    private static String parseShorts(byte[] data, Tags tag, int offset, int count) {
        int i;
        int address = offset;
        String buf;
        // Each value is 2 bytes, so up to 2 shorts fit inline. A count of 3 needs 6 bytes, so the
        // values are read from the pointed-to index.
        if (count*2 > 4) {
            address = readInt(data, offset);
        }
        if (count == 1) {
            buf = Integer.toString(readShort(data, address));
        } else {
            StringBuilder sb = new StringBuilder(128);
            for (i = 0; i < count; i++) {
                short value = readShort(data, address);
                address += 2;
                sb.append(Integer.toString(value));
                if (i != count - 1) {
                    sb.append(',');
                }
            }
            buf = sb.toString();
        }
        return buf;
    }

    // Parse unsigned short integers
    private static String parseUshorts(byte[] data, Tags tag, int offset, int count) {
        int i;
        int address = offset;
        String buf;
        // Read through char, so the bytes FF FE print as 65534.
        if (count*2 > 4) {
            address = readInt(data, offset);
        }
        if (count == 1) {
            buf = Integer.toString(readUshort(data, address));
        } else {
            StringBuilder sb = new StringBuilder(128);
            for (i = 0; i < count; i++) {
                char value = readUshort(data, address);
                address += 2;
                sb.append(Integer.toString(value));
                if (i != count - 1) {
                    sb.append(',');
                }
            }
            buf = sb.toString();
        }
        return buf;
    }

    // Parse signed integers
    private static String parseInts(byte[] data, Tags tag, int offset, int count) {
        int i;
        int address = offset;
        String buf;
        // Only a single 4-byte value fits inline. Any count above 1 reads from the pointed-to
        // index.
        if (count*4 > 4) {
            address = readInt(data, offset);
        }
        if (count == 1) {
            buf = Integer.toString(readInt(data, address));
        } else {
            StringBuilder sb = new StringBuilder(128);
            for (i = 0; i < count; i++) {
                int value = readInt(data, address);
                address += 4;
                sb.append(Integer.toString(value));
                if (i != count - 1) {
                    sb.append(',');
                }
            }
            buf = sb.toString();
        }
        return buf;
    }

    // Parse unsigned integers
    private static String parseUints(byte[] data, Tags tag, int offset, int count) {
        int i;
        int address = offset;
        String buf;
        // readUint widens to long, so 0xFFFFFFFF prints as 4294967295 rather than -1.
        if (count*4 > 4) {
            address = readInt(data, offset);
        }
        if (count == 1) {
            buf = Long.toString(readUint(data, address));
        } else {
            StringBuilder sb = new StringBuilder(128);
            for (i = 0; i < count; i++) {
                long value = readUint(data, address);
                address += 4;
                sb.append(Long.toString(value));
                if (i != count - 1) {
                    sb.append(',');
                }
            }
            buf = sb.toString();
        }
        return buf;
    }

    // Parse the raw data array into a string according to the format
    private static String parseString(byte[] data, Tags tag, int offset, int count)
            throws UnsupportedEncodingException {
        // count includes the terminating NUL, so 4 fits inline ("ABC" plus NUL) and 5 or more is
        // read through the pointer.
        int address = offset;
        if (count > 4) {
            address = readInt(data, offset);
        }
        // Exactly count-1 bytes are decoded, so any NUL inside the string is kept. A count of 0
        // gives a length of -1 and throws StringIndexOutOfBoundsException, which parse reports as
        // malformed.
        String buf = new String(data, address, count - 1 /*skip the end character '\0'*/, "UTF-8");
        return buf;
    }

    // Parse single float data
    private static String parseFloats(byte[] data, Tags tag, int offset, int count) {
        // Each float is 4 raw bits reinterpreted as IEEE 754. For example, 0x3F800000 becomes
        // "1.0". Only a count of 1 is stored inline.
        int address = offset;
        String buf;
        if (count*4 > 4) {
            address = readInt(data, offset);
        }
        if (count == 1) {
            Float value = Float.intBitsToFloat(readInt(data, address));
            buf = Float.toString(value.floatValue());
        } else {
            StringBuilder sb = new StringBuilder(128);
            for (int i = 0; i < count; i++) {
                Float value = Float.intBitsToFloat(readInt(data, address));
                address += 4;
                sb.append(Float.toString(value.floatValue()));
                if (i != count - 1) {
                    sb.append(',');
                }
            }
            buf = sb.toString();
        }
        return buf;
    }

    private static int readInt(byte[] buffer, int offset) {
        // Each byte is masked with 0xff before shifting so that its sign does not spread into the
        // higher bits. For example, 00 00 01 2C gives 300.
        return (buffer[offset] & 0xff) << 24 |
                (buffer[offset+1] & 0xff) << 16 |
                (buffer[offset+2] & 0xff) << 8 |
                (buffer[offset+3] & 0xff);
    }

    private static long readUint(byte[] buffer, int offset) {
        // The int result can be negative. Masking with 0xffffffffL keeps the low 32 bits as a
        // non-negative long, so FF FF FF FE gives 4294967294.
        return ((buffer[offset] & 0xff) << 24 |
                (buffer[offset+1] & 0xff) << 16 |
                (buffer[offset+2] & 0xff) << 8 |
                (buffer[offset+3] & 0xff)) & 0xffffffffL;
    }

    private static short readShort(byte[] buffer, int offset) {
        // The cast to short keeps the sign, so FF FE gives -2.
        return (short) ((buffer[offset] & 0xff) << 8 | (buffer[offset+1] & 0xff));
    }


    private static char readUshort(byte[] buffer, int offset) {
        // char is an unsigned 16-bit type, so FF FE gives 65534. Callers widen it to int when
        // using it as a count or id.
        return (char) ((buffer[offset] & 0xff) << 8 | (buffer[offset+1] & 0xff));
    }

    private static byte readByte(byte[] buffer, int offset) {
        // Masking and then casting back to byte leaves the signed value unchanged, so 0x80 stays
        // -128.
        return (byte)(buffer[offset] & 0xff);
    }

    private static short readUbyte(byte[] buffer, int offset) {
        // The result ranges from 0 to 255 and is held in a short so that it stays positive.
        return (short)(buffer[offset] & 0xff);
    }


    /**
     * Each constant carries the 16-bit id it has in the maker-note block. Ids not listed here are
     * skipped by readTags.
     */
    public enum Tags {

        TAG_SOFTWAREVERSION(0x5500),
        TAG_ZSLMODE(0x5510),
        TAG_CAF_STATUS(0x5520),
        TAG_FOCUS_MODE(0x5530),
        TAG_JPEG_QUALITY(0x5540),
        TAG_JPEG_THUMBNAIL_QUALITY(0x5550),
        TAG_WHITEBALANCE(0x5560),
        TAG_SCENEMODE(0x5570),
        TAG_PREVIEW_MIN_FPS(0x5580),
        TAG_PREVIEW_MAX_FPS(0x5590),
        TAG_PREVIEW_WIDTH(0x55A0),
        TAG_PREVIEW_HEIGHT(0x55B0),
        TAG_PREVIEW_FRAME_RATE(0x55C0),
        TAG_PREVIEW_FORMAT(0x55D0),
        TAG_ACTUATOR_CAL_VER(0x55E1),
        TAG_ACTUATOR_HW_REV(0x55E2),
        TAG_ACTUATOR_INF_DAC(0x55E5),
        TAG_ACTUATOR_MACRO_DAC(0x55E6),
        TAG_ACTUATOR_INF_DAC_ORG(0x55E7),
        TAG_ACTUATOR_MACRO_DAC_ORG(0x55E8),
        TAG_ACTUATOR_ACTUATOR_ID(0x55E9),
        TAG_FD_NUMFACES(0x6000),
        TAG_FD_FACEID(0x6010),
        TAG_FD_SCORE(0x6020),
        TAG_FD_FACE_BOUNDRY_LEFT(0x6030),
        TAG_FD_FACE_BOUNDRY_TOP(0x6031),
        TAG_FD_FACE_BOUNDRY_WIDTH(0x6032),
        TAG_FD_FACE_BOUNDRY_HEIGHT(0x6033),
        TAG_FD_LEFT_EYE_CENTER_X(0x6040),
        TAG_FD_RIGHT_EYE_CENTER_X(0x6041),
        TAG_FD_LEFT_EYE_CENTER_Y(0x6050),
        TAG_FD_RIGHT_EYE_CENTER_Y(0x6051),
        TAG_FD_MOUTH_CENTER_X(0x6060),
        TAG_FD_MOUTH_CENTER_Y(0x6061),
        TAG_FD_SMILE_DEGREE(0x6070),
        TAG_FD_SMILE_CONFIDENCE(0x6071),
        TAG_FD_FACE_RECOGNISED(0x6080),
        TAG_FD_GAZE_ANGLE(0x6090),
        TAG_FD_UPDOWN_DIR(0x60A0),
        TAG_FD_LEFTRIGHT_DIR(0x60A1),
        TAG_FD_ROLL_DIR(0x60A2),
        TAG_FD_LEFT_RIGHT_GAZE(0x60B0),
        TAG_FD_TOP_BOTTOM_GAZE(0x60B1),
        TAG_FD_BLINK_DETECTED(0x60C0),
        TAG_FD_LEFT_BLINK(0x60C1),
        TAG_FD_RIGHT_BLINK(0x60C2),
        TAG_HDR_SETTING(0x6400),
        TAG_HDR_POST_PROC_MODE(0x6401),
        TAG_HDR_ATTEMPTED(0x6410),
        TAG_HDR_MERGE_STATUS(0x6420),
        TAG_HDR_LUX_INDEX(0x6430),
        TAG_HDR_AUTO_GHOST_DECISION(0x6431),
        TAG_HDR_AUTO_GHOST_VOTE(0x6432),
        TAG_HDR_DYNAMIC_RANGE_DECISION(0x6433),
        TAG_HDR_DYNAMIC_RANGE_VOTE(0x6434),
        TAG_HDR_GHOST_HYSTERESIS_DEPTH(0x6435),
        TAG_HDR_GHOST_HYSTERESIS_ON_THRESHOLD(0x6436),
        TAG_HDR_GHOST_HYSTERESIS_OFF_THRESHOLD(0x6437),
        TAG_HDR_DYNAMIC_RANGE_HYSTERESIS_DEPTH(0x6438),
        TAG_HDR_DYNAMIC_RANGE_HYSTERESIS_ON_THRESHOLD(0x6439),
        TAG_HDR_DYNAMIC_RANGE_HYSTERESIS_OFF_THRESHOLD(0x643A),
        TAG_HDR_EXPOSURE_BRACKETING(0x643B),
        TAG_HDR_MERGE_TIME(0x643C),
        TAG_HDR_AUTO_HYSTERESIS_GHOST_VOTES(0x6440),
        TAG_HDR_AUTO_HYSTERESIS_GHOST_LEVEL(0x6441),
        TAG_HDR_AUTO_HYSTERESIS_DYNAMIC_RANGE_VOTES(0x6442),
        TAG_HDR_AUTO_HYSTERESIS_DYNAMIC_RANGE_RESULTS(0x6443),
        TAG_HDR_AUTO_Y_HISTOGRAM_GROUP(0x644E),
        TAG_ALTM_ATTEMPTED(0x6490),
        TAG_VFW_SHOT_TYPE(0x64C0),
        TAG_VFW_SEQ_BIT_FIELD(0x64C1),
        TAG_VFW_BEST_SHOT_BIT_FIELD(0x64C2),
        TAG_VFW_BEST_SHOT_SHUTTER_DELTA(0x64C4),
        TAG_WNR_ENABLED(0x6500),
        TAG_WNR_REQUESTED_PLANES(0x6501),
        TAG_WNR_APPLIED_PLANES(0x6502),
        TAG_WNR_RESULT(0x6503),
        TAG_WNR_PROCESSING_TIME(0x6504),
        TAG_KPI_PREVIEW_START_TIME(0x6530),
        TAG_KPI_FOCUS_ACHIEVED_TIME(0x6531),
        TAG_KPI_PICTURE_START_TIME(0x6532),
        TAG_KPI_YUV_SNAPSHOT_TIME(0x6533),
        TAG_KPI_POST_PROCESSING_TIME(0x6534),
        TAG_CAL_ROLLOFF_ENABLED(0x6600),
        TAG_CAL_COLOR_ENABLED(0x6601),
        TAG_CAL_CALSTATUS(0x6602),
        TAG_CAL_CHECK_CIE_OTP(0x6603),
        TAG_CAL_CHECK_AWB_OTP(0x6604),
        TAG_CAL_CIE_LIL_X_SOURCE_1(0x6609),
        TAG_CAL_CIE_LIL_Y_SOURCE_1(0x660A),
        TAG_CAL_CIE_BIG_Y_SOURCE_1(0x660F),
        TAG_CAL_AWB_SOURCE_1_R(0x6612),
        TAG_CAL_AWB_SOURCE_1_Gr(0x6613),
        TAG_CAL_AWB_SOURCE_1_Gb(0x6614),
        TAG_CAL_AWB_SOURCE_1_B(0x6615),
        TAG_CAL_VERSION(0x6640),
        TAG_AF_CAL_INFO_VALID(0x6641),
        TAG_CAL_AWB_SOURCE_1_GOLDEN_R(0x6642),
        TAG_CAL_AWB_SOURCE_1_GOLDEN_Gr(0x6643),
        TAG_CAL_AWB_SOURCE_1_GOLDEN_Gb(0x6644),
        TAG_CAL_AWB_SOURCE_1_GOLDEN_B(0x6645),
        TAG_CAL_BLACK_LEVEL_R(0x664F),
        TAG_CAL_BLACK_LEVEL_Gr(0x6650),
        TAG_CAL_BLACK_LEVEL_Gb(0x6651),
        TAG_CAL_BLACK_LEVEL_B(0x6652),
        TAG_CAL_AWB_SOURCE_1_RG(0x6654),
        TAG_CAL_AWB_SOURCE_1_BG(0x6655),
        TAG_CAL_AWB_SOURCE_1_GRGB(0x6656),
        TAG_CAL_SENSOR_NAME(0x665E),
        TAG_CAL_MNF_STATUS(0x665F),
        TAG_CAL_AWB_STATUS(0x6660),
        TAG_CAL_AF_STATUS(0x6661),
        TAG_CAL_LS_STATUS(0x6662),
        TAG_CAL_PDAF_STATUS(0x6663),
        TAG_CAL_DUAL_STATUS(0x6664),
        TAG_OTP_SENSOR_SERIAL_NUM(0x6700),
        TAG_OTP_MOT_PART_NUM(0x6701),
        TAG_OTP_LENS_ID(0x6702),
        TAG_OTP_MANUFACTURE_ID(0x6703),
        TAG_OTP_FACTORY_ID(0x6704),
        TAG_OTP_MANUFACTURE_DATE(0x6705),
        TAG_OTP_MANUFACTURE_LINE(0x6706),
        TAG_OTP_IR_FILTER(0x670D),
        TAG_MORPHO_NOISE_ENABLED(0x6800);


        /**
         * This is filled after all constants exist. If two constants shared a code, the one
         * declared later would overwrite the earlier one in the lookup.
         */
        private static final Map<Integer, Tags> mLookup = new HashMap<Integer, Tags>();
        static {
            for (Tags value : Tags.values()) {
                mLookup.put(value.mCode, value);
            }
        }

        private int mCode;

        private Tags(int code) {
            mCode = code;
        }

        /**
         * Returns null for any code that has no constant, and readTags relies on that to skip the
         * entry.
         */
        public static Tags getTag(int code) {
            return mLookup.get(code);
        }
    }
}
