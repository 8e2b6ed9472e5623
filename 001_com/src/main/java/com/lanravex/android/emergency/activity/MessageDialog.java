/*
 * Shows a one-screen alert whose content, title and extra buttons all come from a
 * MessageDialogOptions that the caller builds with chained setters and hands over through
 * initialize before the fragment is shown. onCreateDialog inflates a layout, fills either the text
 * view or the image view, and adds an OK button plus a neutral or negative button for each
 * listener set. It then calls the configure hook and creates the dialog. The options live only in
 * a field, so a fragment recreated by the system has none and closes itself at once.
 */
package com.lanravex.android.emergency.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.config.LayoutRes;
import app.config.ViewIds;

import org.apache.log4j.Logger;

public class MessageDialog extends DialogFragment {
    private final static Logger logger = Logger.getLogger(MessageDialog.class);
    /**
     * Set in onCreateDialog, like the three view fields below, so all of them are null until the
     * dialog has been created; the view fields are what configure() gets to work with.
     */
    protected Activity activity;
    protected TextView messageView;
    protected ImageView messageImageView;
    protected CheckBox checkboxView;

    /**
     * Set by initialize and not put into any Bundle, so it does not survive the fragment being
     * recreated.
     */
    protected MessageDialog.MessageDialogOptions options;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (options == null) {
            // restored by the system without its options (and their listeners): the screen shows it again itself
            dismissAllowingStateLoss();
            return builder.create();
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with a null parent because the builder attaches it as the dialog's content at
        // setView below.
        View view = inflater.inflate(LayoutRes.view_show_long_text_dialog, null);
        messageView = view.findViewById(ViewIds.messageView);
        checkboxView = view.findViewById(ViewIds.checkboxView);
        messageImageView = view.findViewById(ViewIds.messageImageView);


        // A non-zero message id wins: the text is set and the image is hidden. Only when it is 0,
        // the default, is the image shown, with imageMessageResId as its background; with both
        // left at 0 the image view is visible with background resource 0, which means no
        // background.
        if (MessageDialogOptions.readMessageResId(options) != 0) {
            messageView.setText(MessageDialogOptions.readMessageResId(options));
            messageImageView.setVisibility(View.GONE);
        } else {
            messageImageView.setVisibility(View.VISIBLE);
            messageImageView.setBackgroundResource(MessageDialogOptions.readImageMessageResId(options));
        }


        // A null listener still closes the dialog when OK is pressed, because AlertDialog
        // dismisses itself after a button click.
        builder.setPositiveButton(android.R.string.ok, null);

        if (MessageDialogOptions.readTitleResId(options) != 0) {
            builder.setTitle(MessageDialogOptions.readTitleResId(options));
        }

        // A button is added only when its listener is non-null, and its text id must then name a
        // real string because getString is called on it. Setting only a text through
        // setNegativeBtnText, without a listener, adds no button.
        if (this.options.getOnNeutralListener() != null) {
            builder.setNeutralButton(this.getString(this.options.getNeutralBtnText()), this.options.getOnNeutralListener());
        }

        if (this.options.getOnNegativeListener() != null) {
            builder.setNegativeButton(this.getString(this.options.getNegativeBtnText()), this.options.getOnNegativeListener());
        }

        builder.setView(view);

        // Runs after the views are filled and the buttons are set but before create(), so a
        // subclass can change messageView, messageImageView or checkboxView; it has no access to
        // the builder.
        this.configure();

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        MessageDialogOptions.readDismissListener(options);
    }
    protected void configure() {
        // empty method
    }

    /**
     * Must be called before the dialog is shown; otherwise options is null in onCreateDialog and
     * the dialog dismisses itself.
     */
    public void initialize(@NonNull MessageDialog.MessageDialogOptions options) {
        this.options = options;
    }

    /**
     * Holds the settings as plain fields, and every setter returns this so calls can be chained. A
     * resource id of 0 means "not set" for the title, message and image.
     */
    public static class MessageDialogOptions {
        private DismissCallback dismissListener;
        private int titleResId = 0;
        private int messageResId = 0;
        private int imageMessageResId = 0;
        private int checkboxTextResId;
        private String prefKey;
        private int neutralBtnTextResId;
        private DialogInterface.OnClickListener neutralListener;
        private int negativeBtnTextResId;
        private DialogInterface.OnClickListener negativeListener;

        public DismissCallback getOnDismissListener() {
            return null;
        }

        public MessageDialog.MessageDialogOptions setOnDismissListener(final DismissCallback dismissCallback) {


            return this;
        }

        public String getPrefKey() {
            return this.prefKey;
        }


        public MessageDialog.MessageDialogOptions setPrefKey(String prefKey) {
            this.prefKey = prefKey;
            return this;
        }

        public MessageDialog.MessageDialogOptions setShowTitleResId(int titleResId) {
            this.titleResId = titleResId;
            return this;
        }

        public int getShowTitleResId() {
            return this.titleResId;
        }

        public MessageDialog.MessageDialogOptions setShowMessageResId(int messageResId) {
            this.messageResId = messageResId;
            return this;
        }

        public MessageDialog.MessageDialogOptions setImageShowMessageResId(int messageResId) {
            this.imageMessageResId = messageResId;
            return this;
        }

        public int getShowMessageResId() {
            return this.messageResId;
        }

        public int getShowImageMessageResId() {
            return this.imageMessageResId;
        }

        public MessageDialog.MessageDialogOptions setShowCheckboxTextResId(int checkboxTextResId) {
            this.checkboxTextResId = checkboxTextResId;
            return this;
        }

        public int getShowCheckboxTextResId() {
            return this.checkboxTextResId;
        }

        /**
         * Sets the text id and the listener together; setNegativeBtnText can later replace only
         * the text, and the neutral button has no text-only setter.
         */
        public MessageDialog.MessageDialogOptions setOnNegativeListener(int btnTextResId, DialogInterface.OnClickListener listener) {
            this.negativeBtnTextResId = btnTextResId;
            this.negativeListener = listener;

            return this;
        }

        public MessageDialog.MessageDialogOptions setOnNeutralListener(int btnTextResId, DialogInterface.OnClickListener listener) {
            this.neutralBtnTextResId = btnTextResId;
            this.neutralListener = listener;

            return this;
        }

        public MessageDialog.MessageDialogOptions setNegativeBtnText(int btnTextResId) {
            this.negativeBtnTextResId = btnTextResId;
            return this;
        }

        public int getNeutralBtnText() {
            return this.neutralBtnTextResId;
        }

        public int getNegativeBtnText() {
            return this.negativeBtnTextResId;
        }

        public DialogInterface.OnClickListener getOnNegativeListener() {
            return this.negativeListener;
        }

        public DialogInterface.OnClickListener getOnNeutralListener() {
            return this.neutralListener;
        }

        /**
         * Package-level static readers the dialog uses for fields that have no public getter or
         * whose getter has another name.
         */
        static DismissCallback readDismissListener(MessageDialog.MessageDialogOptions options) {
            return options.dismissListener;
        }
        static int readTitleResId(MessageDialog.MessageDialogOptions options) {
            return options.titleResId;
        }

        static int readMessageResId(MessageDialog.MessageDialogOptions options) {
            return options.messageResId;
        }

        static int readImageMessageResId(MessageDialog.MessageDialogOptions options) {
            return options.imageMessageResId;
        }
    }

    public interface DismissCallback {
    }


}
