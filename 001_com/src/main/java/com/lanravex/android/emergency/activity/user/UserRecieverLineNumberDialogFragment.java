/*
 * Dialog for editing the comma-separated line numbers of one receiver. The current value comes
 * from the receiver passed to set and is split into rows on a background task. Users add numbers
 * through a validated input field and delete them from each row. Save joins the rows back into one
 * comma-separated string for the listener. The list of LineNumberVo and the row views in
 * listLayout are changed together, so the list always matches what is shown.
 */
package com.lanravex.android.emergency.activity.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;
import app.util.BackgroundExecutor;
import app.util.DialogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.log4j.Logger;

/**
 * set must be called before the dialog is shown; otherwise no numbers are preloaded and neither
 * button reaches a listener.
 */
public class UserRecieverLineNumberDialogFragment extends DialogFragment {

    private static final Logger logger = Logger.getLogger(UserRecieverLineNumberDialogFragment.class);

    private Activity activity;

    /**
     * Source of the initial comma-separated numbers; it is read only by the background load task.
     */
    private UserReceiverManageFragment.UserReceiverVo targetInfo;

    private LineNumberDialogListener listener;

    private EditText numberEdit;
    private ImageView saveButton;
    private LinearLayout listLayout;
    private View dialogView;

    /**
     * Numbers currently in the dialog, in display order; Save joins them in this order.
     */
    private final List<LineNumberVo> lineNumbers = new ArrayList<>();

    /**
     * Kept from the last loadData call.
     */
    private AsyncTask loadTask;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        activity = getActivity();

        // Back presses and outside touches are ignored, so the dialog closes only through Save or
        // Cancel.
        setCancelable(false);

        dialogView = activity.getLayoutInflater().inflate(LayoutRes.view_user_receiver_line_number_dialog, null);
        listLayout = (LinearLayout) dialogView.findViewById(ViewIds.listView);
        numberEdit = (EditText) dialogView.findViewById(ViewIds.numberEdit);
        saveButton = (ImageView) dialogView.findViewById(ViewIds.saveBtn);
        listLayout = (LinearLayout) dialogView.findViewById(ViewIds.listView);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String rawNumber = numberEdit.getText().toString().trim();

                // The typed number is formatted for the device's country only to validate it and
                // detect duplicates; the unformatted text is what gets stored.
                String number = PhoneNumberUtils.formatNumber(rawNumber,
                        Locale.getDefault().getCountry());

                // fall back to the typed text when it cannot be formatted
                if (number == null || number.isEmpty()) {
                    // When formatting gives nothing, the raw text is used instead, and an empty
                    // field is ignored without a message.
                    if (rawNumber.isEmpty()) {
                        return;
                    }
                    number = rawNumber;
                }

                // Text that does not look like a phone number is rejected with a snackbar and left
                // in the field for correction.
                if (!Patterns.PHONE.matcher(number).matches()) {
                    DialogUtils.showSnackbar(numberEdit, getString(StringRes.src_f_urm_invalid_line_number));
                    return ;
                }

                // PhoneNumberUtils.compare matches numbers regardless of formatting, so a number
                // already in the list in another format is reported as a duplicate.
                for (LineNumberVo vo : lineNumbers) {
                    if (PhoneNumberUtils.compare(vo.getNumber(), number)) {
                        DialogUtils.showSnackbar(numberEdit, getString(StringRes.src_f_urlnd_210113_14707));
                        return ;
                    }
                }

                // Stores the trimmed text as typed; the field is cleared only after the row is
                // added.
                LineNumberVo lineNumberVo = new LineNumberVo(rawNumber);

                addLineRow(lineNumberVo);

                numberEdit.setText(null);
            }
        });

        loadData();

        // The custom builder supplies a layout container that the inflated content is placed into.
        final DialogUtils.CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder(activity);

        builder.layout.addView(dialogView);

        // The dialog is made non-cancellable again at the builder level, as setCancelable above
        // applies to the fragment.
        final Dialog dialog = builder.builder.setCancelable(false)
                .setTitle(StringRes.src_f_urm_edit_line_number_title)
                .setPositiveButton(StringRes.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StringBuilder text = new StringBuilder();
                        LineNumberVo lineNumberVo;

                        // Joins with commas and no spaces: three rows a, b and c become "a,b,c",
                        // and an empty list gives an empty string.
                        for (int i = 0 ; i < lineNumbers.size(); i++) {
                            lineNumberVo = lineNumbers.get(i);

                            text.append(lineNumberVo.getNumber());

                            if (i + 1 < lineNumbers.size()) {
                                text.append(",");
                            }
                        }

                        if (listener != null) {
                            listener.onPositive(text.toString());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onNegative();
                        }
                    }
                })
                .create();


        return dialog;
    }


    /**
     * Adds one row view and its value together, so the list and the layout stay in step; the
     * delete button removes both again.
     */
    private void addLineRow(final LineNumberVo lineNumber) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        final View layout = inflater.inflate(LayoutRes.view_user_receiver_line_number_dialog_list_row,
                null);

        TextView numberText = (TextView) layout.findViewById(ViewIds.numberText);
        ImageView deleteBtn = (ImageView) layout.findViewById(ViewIds.deleteBtn);

        String numberStr = lineNumber.getNumber();

        numberText.setText(numberStr);

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list's remove uses the equality that @Data generates, so it removes the
                // first entry with the same number.
                listLayout.removeView(layout);
                lineNumbers.remove(lineNumber);
            }
        });

        listLayout.addView(layout);
        lineNumbers.add(lineNumber);
    }


    /**
     * Loads in the background; rows are added later on the UI thread, after the dialog has been
     * built.
     */
    private void loadData() {
        BackgroundExecutor.execute(loadTask = new LoadLineNumbersTask(this));
    }

    /**
     * Supplies the receiver to edit and the listener for the buttons; onCreateDialog starts the
     * load, so this must come first.
     */
    public void set(UserReceiverManageFragment.UserReceiverVo targetInfo, LineNumberDialogListener listener) {
        this.targetInfo = targetInfo;
        this.listener = listener;
    }

    /**
     * Lombok generates the getter, value-based equals and hashCode, and the one-argument
     * constructor used here.
     */
    @Data
    @AllArgsConstructor
    private static class LineNumberVo {
        private String number;
    }

    public interface LineNumberDialogListener {
        void onPositive(String lineNumber);
        void onNegative();
    }

    /**
     * Static task holding the fragment through a weak reference, so a pending load does not keep a
     * closed dialog in memory.
     */
    private static class LoadLineNumbersTask extends AsyncTask<Void, Void, Void> {

        /**
         * Cleared once the fragment is collected; each callback checks it before use.
         */
        WeakReference<UserRecieverLineNumberDialogFragment> ownerRef;

        /**
         * Parsed numbers are collected here off the UI thread and handed to the fragment only in
         * onPostExecute.
         */
        List<LineNumberVo> lineNumbers = new ArrayList<>();

        int count = 0;

        private LoadLineNumbersTask(UserRecieverLineNumberDialogFragment owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        protected Void doInBackground(Void... params) {
            UserRecieverLineNumberDialogFragment owner = ownerRef.get();

            // Nothing is parsed when the fragment is gone, its activity is finishing or no
            // receiver was set.
            if (owner != null && !owner.activity.isFinishing() && owner.targetInfo != null) {

                String lineNumber = owner.targetInfo.getLineNumber();

                logger.debug("item line number >> " + lineNumber);

                if (lineNumber != null && !lineNumber.isEmpty()) {
                    // Split on commas with no trimming, so "a, b" keeps a leading space on the
                    // second number; a null or empty value adds no rows.
                    String lineNumbers[] = lineNumber.split(",");

                    List<String> numbers = new ArrayList<>();

                    LineNumberVo vo;

                    for (String number : lineNumbers) {
                        vo = new LineNumberVo(number);
                        this.lineNumbers.add(vo);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            UserRecieverLineNumberDialogFragment owner = ownerRef.get();

            // Skips adding rows when the fragment is gone or detached, as inflating rows needs its
            // context.
            if (owner == null || owner.getContext() == null) {
                return;
            }

            // Each parsed number goes through addLineRow on the UI thread, which creates its view
            // and adds it to the fragment's list.
            for (LineNumberVo vo : lineNumbers) {
                owner.addLineRow(vo);
            }
        }

        @Override
        protected void onPreExecute() {
            UserRecieverLineNumberDialogFragment owner = ownerRef.get();

            if (owner != null && !owner.activity.isFinishing()) {

            }
        }
    }
}
