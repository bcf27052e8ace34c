package com.motorola.camera.makernotes;

import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.makernotes.MotMakerNotesParser.Tags;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses and extracts the value of known Motorola specific tags from MakerNotes
 */

public class MakerNotes {

    private String TAG = MakerNotes.class.getSimpleName();

    private MotMakerNotesParser mParser;

    private static final int SOI_MARKER = 0xD8;

    private static final int EXIF_MARKER = 0xE1;

    private static final int MAKERNOTE_TAG_START = 0x92;

    private static final int MAKERNOTE_TAG_END = 0x7C;

    private static final int MAKERNOTE_TAG_COUNT = 0x0007;

    private static final int MAX_FACES = 5;

    // All exif strings seem to have a '\0' at the end
    private static final Pattern STRING_PATTERN = Pattern.compile("^[a-zA-Z0-9\\-_.]*");

    // The first 12 bytes of the JPEG up to the exif data have fixed length
    // fields; maker notes offsets are relative to that position.
    private static final int BASE_OFFSET = 12;

    public MakerNotes() {
        mParser = new MotMakerNotesParser();
    }

    public boolean processJpegForMakerNotes(byte[] jpegImage) {
        int bytesRead = 0;
        int exifSize = 0;
        int makerNotesSize = 0;
        int makerNotesOffset = 0;
        int tagCount = 0;
        byte[] makerNotesIfd;
        ByteArrayInputStream inputStream = new ByteArrayInputStream(jpegImage);
        long startTime = System.nanoTime();

        // The JPEG must open with FF D8 and the next segment must be FF E1; any other layout is
        // rejected before scanning.
        bytesRead += 2;
        if (0xff != inputStream.read()
                || SOI_MARKER != inputStream.read()) {
            if (Util.DEBUG) {
                Log.e(TAG, "SOI or Exif Marker missing");
            }
            return false;
        }

        bytesRead += 1;
        if (0xff != inputStream.read()) {
            if (Util.DEBUG) {
                Log.e(TAG, "SOI or Exif Marker missing");
            }
            return false;
        }

        bytesRead += 1;
        if (EXIF_MARKER != inputStream.read()) {
            if (Util.DEBUG) {
                Log.e(TAG, "SOI or Exif Marker missing");
            }
            return false;
        }

        // Big-endian 16-bit length; at end of stream read() gives -1, and -1 << 8 | -1 is -1, so a
        // truncated image makes the scan loop below run zero times.
        exifSize = inputStream.read() << 8 | inputStream.read();

        if (Util.VERBOSE) {
            Log.v(TAG, "ExifSize: " + exifSize);
        }

        // Move inputStream to MakerNotes Tag
        for (bytesRead = BASE_OFFSET; bytesRead < exifSize; bytesRead++) {
            if ((MAKERNOTE_TAG_START == inputStream.read())
                    && (MAKERNOTE_TAG_END == inputStream.read())) {
                if (Util.VERBOSE) {
                    Log.v(TAG, "Maker notes tag found");
                }

                // Read only for logging: a count other than the expected one does not stop
                // parsing.
                tagCount = inputStream.read() << 8 | inputStream.read();
                if (MAKERNOTE_TAG_COUNT != tagCount) {
                    if (Util.VERBOSE) {
                        Log.v(TAG, "Maker notes tag count: " + tagCount);
                    }
                }

                // Big-endian 32-bit size and offset; a high first byte makes the int negative,
                // which the checks below reject.
                makerNotesSize = inputStream.read() << 24 | inputStream.read() << 16
                        | inputStream.read() << 8 | inputStream.read();

                makerNotesOffset = inputStream.read() << 24 | inputStream.read() << 16
                        | inputStream.read() << 8 | inputStream.read();

                break;
            }
        }

        // The scan loop can end without finding the tag, leaving size and offset at 0; that case
        // passes these checks and yields an empty IFD, so the parser fails on its header read and
        // only logs it.
        if (makerNotesSize > exifSize || makerNotesSize < 0 || makerNotesOffset < 0) {
            return false;
        }

        // Summed as long so a large offset plus size cannot overflow int and slip past the bounds
        // check; e.g. 12 + 0x7FFFFFF0 + 0x20 exceeds any array length.
        long makerNotesEnd = (long) BASE_OFFSET + makerNotesOffset + makerNotesSize;
        if (makerNotesEnd > jpegImage.length) {
            return false;
        }

        makerNotesIfd = Arrays.copyOfRange(jpegImage,
                BASE_OFFSET + makerNotesOffset, BASE_OFFSET + makerNotesOffset + makerNotesSize);
        try {
            // A malformed IFD is logged and swallowed, so the method still returns true and tags
            // from earlier entries stay readable.
            mParser.parse(makerNotesIfd);
        } catch (IOException e) {
            Log.e(TAG, "Parsing exception", e);
        }

        if (Util.DEBUG) {
            long dur = System.nanoTime() - startTime;
            Log.d(TAG, "EXIF/MakerNotes parsing dur: " + dur/1E6f + " ms");
        }
        return true;
    }

    public String getTag(Tags tag) {
        return mParser.get(tag);
    }

    /**
     *
     * @param makerNotes instance
     * @param tag to be looked up
     * @param defaultValue to be returned when MakerNote value is empty
     * @return value of the tag if not null or empty, otherwise defaultValue
     */
    public static int getMnIntValue(MakerNotes makerNotes, Tags tag, int defaultValue) {
        // Integer.valueOf(null) also throws NumberFormatException, so a missing tag gives
        // defaultValue too.
        try {
            return Integer.valueOf(makerNotes.getTag(tag));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     *
     * @param makerNotes instance
     * @param tag to be looked up
     * @param defaultValue to be returned when MakerNote value is empty
     * @return value of the tag if not null or empty, otherwise defaultValue
     */
    public static long getMnLongValue(MakerNotes makerNotes, Tags tag, long defaultValue) {
        try {
            return Long.valueOf(makerNotes.getTag(tag));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     *
     * @param makerNotes instance
     * @param tag to be looked up
     * @param defaultValue to be returned when MakerNote value is empty
     * @return value of the tag if not null or empty, otherwise defaultValue
     */
    public static String getMnStringValue(MakerNotes makerNotes, Tags tag, String defaultValue) {
        String val = makerNotes.getTag(tag);
        if (val == null) {
            return defaultValue;
        }
        // lookingAt() takes the leading run that fits the pattern, so a trailing '\0' or space
        // is dropped; an empty run returns defaultValue.
        Matcher matcher = STRING_PATTERN.matcher(val);
        if (matcher.lookingAt() && !matcher.group().isEmpty()) {
            return matcher.group();
        }
        return defaultValue;
    }

    /**
     *
     * @param makerNotes instance
     * @param tag to be looked up
     * @param format of the date value in EXIF
     * @param defaultValue to be returned when MakerNote value is empty
     * @return date value as formatted by SimpleDateFormat or defaultValue
     */
    public static String getMnDateValue(MakerNotes makerNotes, Tags tag, String format,
            String defaultValue) {
        String val = makerNotes.getTag(tag);
        if (val == null) {
            return defaultValue;
        }
        try {
            // Strict parsing then reformatting with the same pattern normalises the value and
            // rejects out-of-range fields such as month 13.
            DateFormat dateFormat = new SimpleDateFormat(format);
            dateFormat.setLenient(false);
            Date date = dateFormat.parse(val);
            String result = dateFormat.format(date);
            return result;
        } catch (ParseException e) {
            return defaultValue;
        }
    }

    public static double getMnDoubleValue(MakerNotes makerNotes, Tags tag, double defaultValue,
            int roundUpto) {
        double value = defaultValue;
        try {
            // Double.valueOf(null) throws NullPointerException, hence the wider catch; e.g.
            // 3.14159 with roundUpto 2 gives round(314.159)/100 = 3.14.
            value = Double.valueOf(makerNotes.getTag(tag));
            double scale = Math.pow(10, roundUpto);
            value = Math.round(value * scale) / scale;
        } catch (NumberFormatException | NullPointerException e) {
            //Do nothing will return defaultValue
        }
        return value;
    }
}
