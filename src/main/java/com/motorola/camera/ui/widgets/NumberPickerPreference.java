/*
 * Preference that opens a dialog holding a NumberPicker beside an optional suffix label, and saves
 * the chosen number as an int when the positive button is pressed. The picker is built fresh each
 * time onCreateDialogView runs, and subclasses fill in its range and value through loadValues at
 * that point. The setters and getters below act on that picker, so they work only once the dialog
 * view has been created. showDialog then takes over the positive button so its click goes to
 * onClick, which checks the value with the change listener, persists it and closes the dialog
 * itself.
 */
package com.motorola.camera.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.motorola.camera.R;

public class NumberPickerPreference extends DialogPreference implements
        NumberPicker.OnValueChangeListener, View.OnClickListener {

    protected final String TAG = this.getClass().getSimpleName();

    private Context mContext;

    private NumberPicker mNumberPicker;

    private String mSuffix;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        parseAttributes(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout content = new LinearLayout(mContext);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        // Padding is given in raw pixels, not density-independent units.
        content.setPadding(6, 6, 6, 6);

        mNumberPicker = new NumberPicker(mContext);
        mNumberPicker.setOnValueChangedListener(this);
        mNumberPicker.setGravity(Gravity.CENTER_VERTICAL);

        content.addView(mNumberPicker,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // Subclasses set min, max and value here, so this call must come after mNumberPicker is
        // assigned above.
        loadValues();

        // Called after loadValues because changing the min or max of a NumberPicker can turn
        // wrapping back on.
        mNumberPicker.setWrapSelectorWheel(false);

        TextView suffixTextView = new TextView(mContext);
        if (mSuffix != null) {
            suffixTextView.setText(mSuffix);
        }
        suffixTextView.setGravity(Gravity.CENTER_VERTICAL);
        // The size is in scaled pixels, the unit TextView uses by default.
        suffixTextView.setTextSize(20);
        content.addView(suffixTextView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return content;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
    }

    @Override
    public void showDialog(Bundle state) {
        super.showDialog(state);
        AlertDialog dialog = (AlertDialog) getDialog();
        // Without a dialog or a positive button, the default button handling stays in place.
        if (dialog == null) {
            return;
        }

        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (okButton == null) {
            return;
        }

        okButton.setOnClickListener(this);
    }

    public void onClick(View v) {
        // Persists only when the change listener accepts the value.
        if (callChangeListener(mNumberPicker.getValue()) && shouldPersist()) {
            persistInt(mNumberPicker.getValue());
        }

        // The dialog closes whether or not the value was saved, so a rejected value is discarded.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) {
            return;
        }

        dialog.dismiss();
    }

    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
    }

    /**
     * @see NumberPicker#setDisplayedValues(String[])
     */
    public void setDisplayedValues(String[] displayedValues) {
        mNumberPicker.setDisplayedValues(displayedValues);
    }

    /**
     * @see NumberPicker#getDisplayedValues()
     */
    public String[] getDisplayedValues() {
        return mNumberPicker.getDisplayedValues();
    }

    /**
     * @see NumberPicker#setValue(int)
     */
    public void setValue(int value) {
        mNumberPicker.setValue(value);
    }

    /**
     * @see NumberPicker#getValue()
     */
    public int getValue() {
        return mNumberPicker.getValue();
    }

    /**
     * @see NumberPicker#setMaxValue(int)
     */
    public void setMax(int value) {
        mNumberPicker.setMaxValue(value);
    }

    /**
     * @see NumberPicker#getMaxValue()
     */
    public int getMax() {
        return mNumberPicker.getMaxValue();
    }

    /**
     * @see NumberPicker#setMinValue(int)
     */
    public void setMin(int value) {
        mNumberPicker.setMinValue(value);
    }

    /**
     * @see NumberPicker#getMinValue()
     */
    public int getMin() {
        return mNumberPicker.getMinValue();
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        // Reads the optional suffix shown next to the picker.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference,
                    0, 0);
            // Reads index 1 of the styleable array; getString gives null when the attribute is
            // absent, which leaves the suffix label empty.
            mSuffix = a.getString(1);
            // recycle hands the TypedArray back for reuse, so it must not be read after this call.
            a.recycle();
        }
    }

    /**
     * Subclasses should load the values of the NumberPicker here
     */
    protected void loadValues() {
    }

}
