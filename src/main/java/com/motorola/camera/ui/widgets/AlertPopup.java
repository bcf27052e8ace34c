package com.motorola.camera.ui.widgets;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.SettingsManager;

/**
 * Alert popup view with an optional title, message, buttons and drawable, shown over a
 * fullscreen background view.
 *
 */
public class AlertPopup extends Popup implements View.OnClickListener, View.OnKeyListener {
    /**
     * Kept only as a callback target; setPositiveButton replaces any earlier listener.
     */
    private OnClickListener mPositiveClickListener;

    private OnClickListener mNegativeClickListener;

    // Set while a click is handled so that dismiss() does not notify the dismiss listener.
    private boolean mIsOnClick = false;

    private OnDismissListener mOnDismissListener;

    public static interface OnClickListener {
        public void onClick(AlertPopup popup);
    }

    public static interface OnDismissListener {
        public void onDismiss();
    }

    public AlertPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnClickListener(this);
        this.setFocusable(true);
    }

    /**
     * Runs the negative callback, if set, and then dismisses; used for key presses and for clicks
     * outside the popup.
     */
    public void cancel() {
        if (mNegativeClickListener != null) {
            mNegativeClickListener.onClick(this);
        }
        this.dismiss();
    }

    @Override
    public void showPopup(int orientation) {
        super.showPopup(orientation);
        // Make the real parent (the fullscreen background) visible as well.
        ((View) getParent().getParent()).setVisibility(View.VISIBLE);
    }

    private void setMessage(int message) {
        TextView messageView = (TextView) findViewById(R.id.message);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Link movement is set only on the text form, so that links in a CharSequence message can be
     * clicked.
     */
    private void setMessage(CharSequence message) {
        TextView messageView = (TextView) findViewById(R.id.message);
        messageView.setText(message);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setVisibility(View.VISIBLE);
    }

    private void setTitle(int title) {
        TextView textView = (TextView) findViewById(R.id.alertTitle);
        textView.setText(title);
        findViewById(R.id.title_template).setVisibility(View.VISIBLE);
    }

    private void setPositiveButton(int textId, OnClickListener listener) {
        Button yesButton = (Button) findViewById(R.id.button2);
        yesButton.setText(textId);
        yesButton.setVisibility(View.VISIBLE);
        yesButton.setOnClickListener(this);
        mPositiveClickListener = listener;
    }

    private void setDismissFutureDialogs(final SettingsManager.Key setting) {
        if (setting != null) {
            CheckBox checkBox = (CheckBox) findViewById(R.id.dialog_dismiss_checkbox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The setting is stored inverted: checking the box stores false and unchecking
                    // stores true.
                    SettingsManager.set(setting, !isChecked);
                }
            });
            checkBox.setVisibility(View.VISIBLE);
        }
    }

    private void setDrawable(int drawable) {
        ImageView imageView = (ImageView) findViewById(R.id.dialog_drawable);
        // The cast runs before the instanceof test, so a drawable that is not an AnimationDrawable
        // fails here with a ClassCastException; the test below is therefore always true.
        AnimationDrawable temp =
                (AnimationDrawable) ARselfieApp.getInstance().getResources().getDrawable(drawable);
        imageView.setImageDrawable(temp);
        if (temp instanceof AnimationDrawable) {
            temp.start();
        }
        imageView.setVisibility(View.VISIBLE);
    }

    private void setDrawable(Drawable drawable) {
        ImageView imageView = (ImageView) findViewById(R.id.dialog_drawable);
        imageView.setImageDrawable(drawable);
        imageView.setVisibility(View.VISIBLE);
    }

    private void setAnimView(View animView) {
        // A view can have only one parent, so it is detached from any earlier parent before it is
        // added next to the drawable.
        ViewGroup vg = (ViewGroup) animView.getParent();
        if (vg != null) {
            vg.removeView(animView);
        }
        ViewGroup container = (ViewGroup) findViewById(R.id.dialog_drawable).getParent();
        container.addView(animView);
    }

    /**
     * Needs the view tree from the Builder; it uses the grandparent, which is the fullscreen
     * background, and it must not be called before the popup is attached.
     */
    private void initializeParent() {
        View parent = (View) this.getParent().getParent();
        // The key listener on the background makes any key cancel the dialog.
        parent.setOnClickListener(null);
        parent.setOnKeyListener(this);
    }

    private void setNegativeButton(int textId, OnClickListener listener) {
        Button noButton = (Button) findViewById(R.id.button1);
        noButton.setText(textId);
        noButton.setVisibility(View.VISIBLE);
        noButton.setOnClickListener(this);
        mNegativeClickListener = listener;
    }

    private void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    /**
     * mIsOnClick is cleared at the end, so only a dismiss caused by a button click skips the
     * dismiss listener; cancel() from a key or outside click still notifies it.
     */
    public void dismiss() {
        ((View) getParent().getParent()).setVisibility(View.GONE);
        dismissPopup();
        if (!mIsOnClick && mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
        mIsOnClick = false;
    }

    @Override
    public void onClick(View v) {
        // The flag is cleared after the switch, so a click that does not dismiss, for example a
        // click on the popup body, does not affect a later dismiss from cancel.
        mIsOnClick = true;
        switch (v.getId()) {
            case R.id.button1:
                // With no negative listener the button does nothing, and the popup stays up.
                if (mNegativeClickListener != null) {
                    mNegativeClickListener.onClick(AlertPopup.this);
                    this.dismiss();
                }
                break;
            case R.id.button2:
                if (mPositiveClickListener != null) {
                    mPositiveClickListener.onClick(AlertPopup.this);
                    this.dismiss();
                }
                break;
            case R.id.popup:
                /*
                 * This empty block is here to capture clicks on the popup so they do not get passed
                 * up to the fullscreen background view of the dialog. Since the popup is a child of
                 * the background, events are propagated up, and we don't want to dismiss the dialog
                 * on clicks that are on the popup.
                 */
                break;
            // Any other view, in practice the popup itself or the fullscreen background, cancels
            // the dialog.
            default:
                this.cancel();
        }
        mIsOnClick = false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Every key event, on both down and up, cancels and is consumed, including keys other than
        // back.
        cancel();
        return true;
    }

    /**
     * Zero stands for unset in the resource id fields, and null for unset in the object fields.
     */
    public static class AlertPopupData {
        public int message = 0;
        public CharSequence messageText = null;
        public int title = 0;
        private AlertPopup.OnClickListener positiveCallback;
        public AlertPopup.OnClickListener negativeCallback;
        private int positiveButtonText = 0;
        private int negativeButtonText = 0;
        private OnDismissListener mDismissListener;
        /**
         * Not read by setAlertPopupData.
         */
        public int backgroundAlpha = 255;
        public SettingsManager.Key dismissFutureDialogSetting = null;
        public int animDrawable = 0;
        public Drawable drawable = null;
        public View view = null;

        public AlertPopupData() {
        }

        public void setPositiveButton(int textId, AlertPopup.OnClickListener listener) {
            positiveCallback = listener;
            positiveButtonText = textId;
        }

        public void setNegativeButton(int textId, AlertPopup.OnClickListener listener) {
            negativeCallback = listener;
            negativeButtonText = textId;
        }

        public void setOnDismissListener(OnDismissListener listener) {
            mDismissListener = listener;
        }
    }

    public static class Builder {
        private AlertPopup popup;

        public Builder(Context context, ViewGroup vg) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Any alert already in vg is removed first, so only one alert popup exists in the
            // container at a time.
            View alertPopupRoot = vg.findViewById(R.id.alert_popup_root);
            if (alertPopupRoot != null) {
                vg.removeView(alertPopupRoot);
            }
            View popupView = inflater.inflate(R.layout.alert_popup, vg, false);
            vg.addView(popupView);
            popup = (AlertPopup) vg.findViewById(R.id.popup);
            popup.initializeParent();
            // With a soft TSB, size the spacer to the difference between the raw and the
            // display height of the screen so that the popup is not off center
            ARselfieApp app = ARselfieApp.getInstance();
            if (app.hasSoftTSB()) {
                FrameLayout spacer = (FrameLayout) popupView.findViewById(R.id.navBarSpacer);
                ViewGroup.LayoutParams lp = spacer.getLayoutParams();
                // For example, a raw height of 1920 and a display height of 1776 give a 144 pixel
                // spacer.
                lp.height = app.getRawSize().y - app.getDisplaySize().y;
            }
        }

        public Builder setAlertPopupData(AlertPopupData data) {
            // A resource message wins over messageText when both are set.
            if (data.message != 0) {
                popup.setMessage(data.message);
            } else if (data.messageText != null) {
                popup.setMessage(data.messageText);
            }
            if (data.title != 0) {
                popup.setTitle(data.title);
            }
            // A button is added only when both its text and its callback are set.
            if (data.positiveButtonText != 0 && data.positiveCallback != null) {
                popup.setPositiveButton(data.positiveButtonText, data.positiveCallback);
            }
            if (data.negativeButtonText != 0 && data.negativeCallback != null) {
                popup.setNegativeButton(data.negativeButtonText, data.negativeCallback);
            }
            if (data.dismissFutureDialogSetting != null) {
                popup.setDismissFutureDialogs(data.dismissFutureDialogSetting);
            }
            if (data.view != null) {
                popup.setAnimView(data.view);
            }
            // animDrawable is applied before drawable, so when both are set the Drawable replaces
            // the animation in the same ImageView.
            if (data.animDrawable != 0) {
                popup.setDrawable(data.animDrawable);
            }

            if (data.drawable != null) {
                popup.setDrawable(data.drawable);
            }

            if (data.mDismissListener != null) {
                popup.setOnDismissListener(data.mDismissListener);
            }

            return this;
        }

        /**
         * Set the callback to be invoked when the positive button is pressed
         * 
         * @param textId the resource id of the text for the button
         * @param listener the callback to be invoked
         */
        public Builder setPositiveButton(int textId, OnClickListener listener) {
            popup.setPositiveButton(textId, listener);
            return this;
        }

        /**
         * Set the callback to be invoked when the negative button is pressed
         * 
         * @param textId the resource id of the text for the button
         * @param listener the callback to be invoked
         */
        public Builder setNegativeButton(int textId, OnClickListener listener) {
            popup.setNegativeButton(textId, listener);
            return this;
        }

        /**
         * Set the resource id of the {@link CharSequence} to be used as the title
         * 
         * @param textId the resource id of the text for the title
         */
        public Builder setTitle(int textId) {
            popup.setTitle(textId);
            return this;
        }

        /**
         * Set the resource id of the {@link CharSequence} to be used as the message
         * 
         * @param textId the resource id of the text for the message
         */
        public Builder setMessage(int textId) {
            popup.setMessage(textId);
            return this;
        }

        /**
         * Set the {@link CharSequence} to be used as the message
         * 
         * @param text the string to use as the message text
         */
        public Builder setMessage(CharSequence text) {
            popup.setMessage(text);
            return this;
        }

        public AlertPopup create() {
            return popup;
        }
    }
}
