package com.motorola.camera.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * Data representation for values to return to an initiating MediaStore
 * intent including Uri's for expected output and the result of the
 * capture.
 */
public class ReturnResult implements Parcelable
{

    /**
     * The parcel constructor reads fields in the same order writeToParcel writes them: the result
     * code first, then the intent.
     */
    public static final Creator<ReturnResult> CREATOR =
            new Creator<ReturnResult>()
    {
        @Override
        public ReturnResult createFromParcel(Parcel in)
        {
            return new ReturnResult(in);
        }

        @Override
        public ReturnResult[] newArray(int size)
        {
            return new ReturnResult[size];
        }
    };

    /**
     * The result intent to return to the initiating MediaStore intent.
     */
    private Intent mIntent = null;

    /**
     * The result code resulting from the MediaStore intent handling.
     */
    private int mResult = Activity.RESULT_CANCELED;

    /**
     * Constructor.
     */
    public ReturnResult() { }


    /**
     * Constructor form Parcel for parcelable.
     * @param in source parcel
     */
    private ReturnResult(final Parcel in)
    {
        mResult = in.readInt();
        mIntent = in.readParcelable(Intent.class.getClassLoader());
    }


    /**
     * Specify the resulting output Uri for the recording intent.
     * @param outputUri the resulting output Uri
     */
    public void setResultData(@NonNull final Uri outputUri)
    {
        // mIntent starts out null, so setResultData(Intent) must be called before this overload.
        mIntent.setData(outputUri);
    }

    /**
     * Specify set the result intent object.
     * @param outputIntent the resulting intent
     */
    public void setResultData(@NonNull final Intent outputIntent)
    {
        mIntent = outputIntent;
    }

    /**
     * Getter for intent.
     * @return event's intent
     */
    public Intent getIntent()
    {
        return mIntent;
    }

    /**
     * Gets the resulting code associated with this return result.
     * @return the integer result code
     */
    public int getResult()
    {
        return mResult;
    }

    /**
     * Set the resulting data.
     * @param result result to set
     */
    public void setResult(final int result)
    {
        mResult = result;
    }

    @Override
    public String toString() {
        return "ReturnResult{" +
                "mIntent=" + mIntent +
                ", mResult=" + mResult +
                '}';
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags)
    {
        // This order must match the Parcel constructor, or reading it back will misread the
        // fields.
        dest.writeInt(mResult);
        dest.writeParcelable(mIntent, flags);
    }
}
