/*
 * Holds one captured still image for saving, as either a private copy of the JPEG bytes or only
 * the capture record. Without bytes, the image is later read from the file at the stored Uri set
 * on the base class. processExif parses EXIF metadata and maker notes, using the in-memory copy
 * when there is one and otherwise the file at the stored path, so setStoredUri must run first for
 * a buffer-less instance. SnapType tags the shot with an index and a file-name suffix, and
 * setBestShotData and setDataSize attach extra details after construction.
 */
package com.motorola.camera.capturedmediadata;

import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Metadata;
import com.motorola.camera.ARselfieApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.makernotes.MakerNotes;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.settings.SettingsManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CapturedImageMediaData extends CapturedMediaData {
    private static final String TAG = CapturedImageMediaData.class.getSimpleName();

    private Metadata mMetadata;
    private MakerNotes mMakerNotes;
    private final ByteBuffer mByteBuffer;

    private boolean mRawData;
    private SnapType mSnapType;
    private BestShotData mBestShotData = null;

    private int mDataSize;

    /**
     * Each constant pairs an index, used by fromIdx, with a suffix; NORMAL and UNKNOWN carry an
     * empty suffix, so hasSuffix is false for them.
     */
    public enum SnapType {
        NORMAL(0, ""),
        BEST_SHOT(1, "_TOP"),
        ALT_BEST_SHOT_2(2, "_TP2"),
        ALT_BEST_SHOT_3(3, "_TP3"),
        ALT_BEST_SHOT_4(4, "_TP4"),
        ALT_BEST_SHOT_5(5, "_TP5"),
        VIDEO_HDR(6, "_HDR"),
        UNKNOWN(-1, "");

        public final int mIdx;
        public final String mSuffix;

        /**
         * Filled once by the static block from values(), mapping each mIdx to its constant, so
         * indices must stay distinct or a later constant would replace an earlier one in the
         * table.
         */
        private static SparseArray<SnapType> mLookup = new SparseArray<>();
        static {
            for(SnapType t : SnapType.values())
                mLookup.put(t.mIdx, t);
        }

        SnapType(int idx, String suffix) {
            this.mIdx = idx;
            this.mSuffix = suffix;
        }

        /**
         * Maps an index back to a constant; an index with no entry, such as 7, gives UNKNOWN
         * rather than null.
         */
        public static SnapType fromIdx(int idx) {
            SnapType t = mLookup.get(idx);
            if (t == null) {
                return UNKNOWN;
            }
            return t;
        }

        public boolean hasSuffix() {
            return (mSuffix != null) && (!mSuffix.isEmpty());
        }
    }

    /**
     * Plain holder for best-shot details attached through setBestShotData; all its fields are
     * public and can be changed after construction.
     */
    public static class BestShotData
    {
        public String mUuid;
        public boolean mIsPrimary;
        public String mFilepath;

        public BestShotData(String uuid, boolean primary, String filepath){
            mUuid = uuid;
            mIsPrimary = primary;
            mFilepath = filepath;
        }

        @Override
        public String toString() {
            return String.format("Uuid:%s, IsPrimary:%b, Filepath:%s", mUuid, mIsPrimary, mFilepath);
        }
    }

    /**
     * Buffer-less form: mByteBuffer stays null and mDataSize stays 0 until setDataSize is called,
     * so processExif reads the stored file instead of memory.
     */
    public CapturedImageMediaData(@NonNull ImageCaptureRecord capture, SnapType snapType, boolean raw){
        super(capture);
        mSnapType = snapType;
        mRawData = raw;
        mByteBuffer = null;
        mDataSize = 0;
    }

    /**
     * Copies capacity() bytes starting at the source's current position and advances that
     * position; the source must have that many bytes remaining or get throws
     * BufferUnderflowException. For a 4096-byte buffer at position 0, the copy and mDataSize are
     * both 4096, and later writes to the source do not reach this copy.
     */
    public CapturedImageMediaData(@NonNull ByteBuffer data, @NonNull ImageCaptureRecord capture, SnapType snapType, boolean raw) {
        super(capture);
        mSnapType = snapType;
        mRawData = raw;

        byte[] temp = new byte[data.capacity()];
        data.get(temp);
        mByteBuffer = ByteBuffer.wrap(temp);
        mDataSize = getBufferSize(mByteBuffer);
    }

    public CapturedImageMediaData(@NonNull ByteBuffer data, @NonNull ImageCaptureRecord capture){
        this(data, capture, CapturedImageMediaData.SnapType.UNKNOWN, false);
    }

    public CapturedImageMediaData(@NonNull ImageCaptureRecord capture){
        this(capture, CapturedImageMediaData.SnapType.UNKNOWN, false);
    }

    /**
     * Returns at once when metadata is already set, so a successful parse runs only once; a failed
     * parse leaves mMetadata null and a later call tries again. The KPI start and end calls
     * bracket the whole read.
     */
    public void processExif() {
        if (mMetadata != null) {
            return;
        }

        if (Util.KPI) {
            ARselfieApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.GET_MEDIA_DATA);
        }

        Metadata metadata = null;

        if (mByteBuffer != null) {
            // Reads from the wrapped copy, whose position getBufferSize left at 0, so the range
            // covers the whole image.
            InputStream inputStream = new ByteArrayInputStream(mByteBuffer.array(),
                    mByteBuffer.position(), mByteBuffer.limit());

            try {
                metadata = JpegMetadataReader.readMetadata(inputStream);
            } catch (JpegProcessingException e) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Failed to read exif info", e);
                }
            }
        } else {
            try {
                // Storage.getPath resolves the Uri given to setStoredUri; a null path leaves
                // metadata null without raising an exception.
                String filePath = Storage.getPath(getStoredUri());
                if (filePath != null) {
                    metadata = JpegMetadataReader.readMetadata(new File(filePath));
                }
            } catch (IOException | JpegProcessingException e) {
                if (Util.DEBUG) {
                    Log.e(TAG, "Error reading metadata", e);
                }
            }
        }

        mMetadata = metadata;

        // Any RuntimeException during maker-note parsing, including one on an instance that holds
        // no buffer, leaves mMakerNotes null, so callers of getMakerNotes must handle null.
        MakerNotes makerNotes = new MakerNotes();
        try {
            // Reads Motorola maker notes from the jpeg image
            makerNotes.processJpegForMakerNotes(mByteBuffer.array());
        } catch (RuntimeException e) {
            //MakerNotes failed to read data, nothing to do
            makerNotes = null;
        }

        mMakerNotes = makerNotes;

        if (Util.KPI) {
            ARselfieApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.GET_MEDIA_DATA);
        }
    }

    public MakerNotes getMakerNotes() {
        return mMakerNotes;
    }

    public Metadata getMetadata() {
        return mMetadata;
    }

    public ByteBuffer getByteBuffer() {
        return mByteBuffer;
    }

    /**
     * True only when a front camera id is configured and it equals the camera id recorded for this
     * capture.
     */
    public boolean isFrontCamera(){
        String frontCameraId = SettingsManager.getFrontCamera();
        return frontCameraId != null && frontCameraId.equals(getCaptureRecord().mCameraId);
    }

    public SnapType getSnapType(){
        return mSnapType;
    }

    public void setBestShotData(BestShotData data){
        mBestShotData = data;
    }

    public void setDataSize(int dataSize){
        mDataSize = dataSize;
    }

    public CapturedImageMediaData.BestShotData getBestShotData(){
        return mBestShotData;
    }

    public boolean isRawData(){
        return mRawData;
    }

    public int getDataSize(){
        return mDataSize;
    }

    /**
     * Rewinds the buffer to position 0 and returns the bytes left up to the limit, which for a
     * freshly wrapped array equals its length; on IllegalArgumentException it reports 0.
     */
    private static int getBufferSize(ByteBuffer byteBuffer) {
        try {
            byteBuffer.position(0);
            return byteBuffer.remaining();
        } catch (IllegalArgumentException ife) {
            return 0;
        }
    }

    @Override
    public String toString() {
        String v = "CapturedImageMediaData{" +
                "mMakerNotes=" + mMakerNotes +
                ", mMetadata=" + mMetadata +
                ", mSnapType=" + mSnapType +
                ", mBestShotData=" + mBestShotData +
                ", mDataSize=" + mDataSize +
                ", CapturedMediaData{" + super.toString() + '}';
        return v;
    }
}
