/*
 * A date picker dialog with three buttons. OK reports the picked date, close just dismisses, and
 * the neutral button reports 0, 0, 0 to the listener. An optional starting date set through
 * setDate is applied once, when the dialog is created.
 */
package com.lanravex.android.emergency.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;
import app.util.DateUtils;

import java.util.Calendar;

public class SearchDateDialog extends DialogFragment {

    private FragmentActivity activity;
    /**
     * Null leaves the picker on its own default date.
     */
    private Calendar selectedDate;
    /**
     * Read at click time for both OK and the neutral button, so it can be set after the dialog is
     * shown.
     */
    private SearchDateDialog.SearchDateSelectedListener listener;

    private static SearchDateSelectedListener getListener(SearchDateDialog activity) {
        return activity.listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        this.activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(StringRes.src_f_lsdd_select_date);

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(LayoutRes.view_list_search_date_dialog, null);
        DatePicker datePicker = view.findViewById(ViewIds.datePicker);
        datePicker.setSpinnersShown(true);
        datePicker.setCalendarViewShown(false);

        Calendar rightNow = Calendar.getInstance();
        rightNow.add(Calendar.YEAR, -20);
        long minDate = rightNow.getTime().getTime();

        rightNow = Calendar.getInstance();
        rightNow.add(Calendar.YEAR, -4);
        long maxDate = rightNow.getTime().getTime();


        if (selectedDate != null) {
            // Calendar.MONTH is zero-based, as updateDate expects, so it is passed unchanged.
            datePicker.updateDate(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DATE));
        }

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int year = datePicker.getYear();
                // Zero-based picker month plus 1, so OK reports 1 to 12. For example, December is
                // getMonth() 11 and is reported as 12.
                int month = datePicker.getMonth() + 1;
                int day = datePicker.getDayOfMonth();

                if (listener != null) {
                    SearchDateDialog.getListener(SearchDateDialog.this).onSelected(year, month, day);
                }
            }
        });


        // Closes without calling the listener, unlike the neutral button.
        builder.setNegativeButton(StringRes.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setNeutralButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
            /**
             * Resets the search days
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // OK never reports month 0, so listeners can tell this all-zero call apart
                    // from a real date.
                    SearchDateDialog.getListener(SearchDateDialog.this).onSelected(0, 0, 0);
                }

            }
        });

        builder.setView(view);

        return builder.create();
    }

    /**
     * Has no effect on a dialog already created, because selectedDate is read only in
     * onCreateDialog.
     */
    public void setDate(int year, int month, int day) {
        this.selectedDate = DateUtils.getCalendar(year, month, day);
    }

    /**
     * Can be replaced at any time; each click reads the current listener.
     */
    public void setSelectedDateListener(SearchDateDialog.SearchDateSelectedListener listener) {
        this.listener = listener;
    }

    public interface SearchDateSelectedListener {
        void onSelected(int year, int monthOfYear, int dayOfMonth);
    }
}
