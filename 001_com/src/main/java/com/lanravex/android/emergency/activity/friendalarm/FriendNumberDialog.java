/*
 * A non-cancelable dialog for editing a friend's comma-separated list of line numbers. set must be
 * called before it is shown, because onCreateDialog starts ParseNumbersTask on the friend's line
 * number. That task splits the string on a background executor and adds one row per piece through
 * addNumberRow. The save icon checks the typed number and appends it as a new row. The positive
 * button joins all entries with commas and hands the string to NumberDialogListener.onPositive,
 * and cancel calls onNegative.
 */
package com.lanravex.android.emergency.activity.friendalarm;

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
import app.model.FriendInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class FriendNumberDialog extends DialogFragment
{
    private static final Logger logger = Logger.getLogger( FriendNumberDialog.class );

    public interface NumberDialogListener
    {
        void onPositive(String value);

        void onNegative();

        void onNeutral();
    }

    /**
     * Captured in onCreateDialog; ParseNumbersTask reads it through dialogActivity.
     */
    private Activity activity;

    private NumberDialogListener callback;

    /**
     * Entries in the same order as the rows in listContainer; both the duplicate check and the
     * saved string are built from this list.
     */
    private final List<NumberEntry> numbers = new ArrayList<>();

    private LinearLayout listContainer;

    private EditText numberEdit;

    private ImageView saveButton;

    private FriendInfo friend;

    private View rootView;

    private AsyncTask loadTask;

    /**
     * Row and entry are added together, and the delete button removes both, so the list always
     * matches the screen. The removal is by object identity, because NumberEntry has no equals.
     */
    private void addNumberRow(final NumberEntry number)
    {
        LayoutInflater inflater = ( LayoutInflater ) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        final View row = inflater.inflate( LayoutRes.view_user_receiver_line_number_dialog_list_row, null );

        TextView view = row.findViewById( ViewIds.numberText );
        view.setText( number.getNumber() );

        ImageView deleteButton = row.findViewById( ViewIds.deleteBtn );
        deleteButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listContainer.removeView( row );
                numbers.remove( number );
            }
        } );

        listContainer.addView( row );

        numbers.add( number );
    }

    private void loadData()
    {
        // Needs friend to be set; its line number string is parsed off the main thread.
        loadTask = new ParseNumbersTask( this, friend.getLineNumber() );

        BackgroundExecutor.execute( loadTask );
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        activity = getActivity();

        // Back and outside taps do not close the dialog; only the buttons do.
        setCancelable( false );

        LayoutInflater inflater = activity.getLayoutInflater();

        rootView = inflater.inflate( LayoutRes.view_user_receiver_line_number_dialog, null );

        listContainer = rootView.findViewById( ViewIds.listView );
        numberEdit = rootView.findViewById( ViewIds.numberEdit );
        saveButton = rootView.findViewById( ViewIds.saveBtn );

        saveButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                boolean addable = false;
                String number = numberEdit.getText().toString().trim();
                // formatNumber uses the default locale's country. When it returns null or empty,
                // the raw text is used instead, and blank input (for example "   " trimmed to "")
                // returns without any message.
                String normalized = PhoneNumberUtils.formatNumber( number, Locale.getDefault().getCountry() );

                if( normalized == null || normalized.isEmpty() )
                {
                    if( number.isEmpty() )
                        return;

                    normalized = number;
                }

                // Input that Patterns.PHONE does not fully match gets an invalid-number snackbar
                // and is not added.
                if( Patterns.PHONE.matcher( normalized ).matches() )
                {
                    addable = true;
                }
                else
                {
                    DialogUtils.showSnackbar( numberEdit, getString( StringRes.src_f_urm_invalid_line_number ) );
                    return;
                }

                if( addable )
                {
                    // PhoneNumberUtils.compare treats differently formatted forms of the same
                    // number as equal, so a formatting variant of an existing number is rejected
                    // with a snackbar.
                    for( NumberEntry entry : numbers )
                    {
                        if( PhoneNumberUtils.compare( entry.getNumber(), normalized ) )
                        {
                            DialogUtils.showSnackbar( numberEdit, getString( StringRes.src_f_urlnd_210113_14707 ) );
                            return;
                        }
                    }

                    // The row stores the trimmed text as typed, not the formatted string used for
                    // the checks.
                    NumberEntry entry = new NumberEntry( number );

                    addNumberRow( entry );

                    numberEdit.setText( null );
                }
            }
        } );

        loadData();

        DialogUtils.CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder( activity );
        builder.layout.addView( rootView );

        Dialog dialog = builder.builder.setCancelable( false )
                .setTitle( StringRes.bottom_sheet_menu4 )
                .setPositiveButton( StringRes.save, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Example: entries "111" and "222" give "111,222"; a single entry gives no
                        // comma, and an empty list gives "".
                        StringBuilder sb = new StringBuilder();

                        for( int i = 0; i < numbers.size(); i++ )
                        {
                            sb.append( numbers.get( i ).getNumber() );

                            if( i + 1 < numbers.size() )
                                sb.append( "," );
                        }

                        if( callback != null )
                            callback.onPositive( sb.toString() );
                    }
                } )
                .setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if( callback != null )
                            callback.onNegative();
                    }
                } )
                .create();

        return dialog;
    }

    public void set(FriendInfo friend, NumberDialogListener callback)
    {
        this.friend = friend;
        this.callback = callback;
    }

    /**
     * Plain holder with no equals, so list removal matches only the same instance.
     */
    private static class NumberEntry
    {
        private String number;

        public NumberEntry(String number)
        {
            this.number = number;
        }

        public String getNumber()
        {
            return number;
        }

        public void setNumber(String number)
        {
            this.number = number;
        }
    }

    /**
     * Holds the dialog through a WeakReference, so the queued task does not keep the dialog alive.
     * Parsing fills the task's own list in the background, and the rows are added in onPostExecute
     * on the main thread.
     */
    private static class ParseNumbersTask extends AsyncTask<Void, Void, Void>
    {
        List<NumberEntry> numbers = new ArrayList<>();

        int count = 0;

        WeakReference<FriendNumberDialog> dialogRef;

        String numberString;

        private ParseNumbersTask(FriendNumberDialog dialog, String numbers)
        {
            super();

            this.dialogRef = new WeakReference<>( dialog );
            this.numberString = numbers;
        }

        @Override
        protected void onPreExecute()
        {
            final FriendNumberDialog dialog = dialogRef.get();
            if( dialog != null )
            {
                final Activity activity = dialogActivity( dialog );
                if( !activity.isFinishing() )
                {
                    // nop
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return parseNumbers( params );
        }

        @Override
        protected void onPostExecute(Void result)
        {
            onNumbersParsed( result );
        }

        protected Void parseNumbers(Void... params)
        {
            if( numberString != null )
            {
                // Example: "111,222" gives two entries. Pieces are not trimmed, trailing empty
                // pieces are dropped, and an empty string gives one empty entry.
                String[] raws = numberString.split( "," );

                for( String raw : raws )
                {
                    NumberEntry entry = new NumberEntry( raw );
                    numbers.add( entry );
                }
            }

            return null;
        }

        protected void onNumbersParsed(Void result)
        {
            final FriendNumberDialog dialog = dialogRef.get();

            for( NumberEntry entry : numbers )
            {
                addNumber( dialog, entry );
            }
        }
    }

    /**
     * Static helpers that let the static nested task reach the dialog's private members.
     */
    private static void addNumber(FriendNumberDialog dialog, NumberEntry entry)
    {
        dialog.addNumberRow( entry );
    }

    private static Activity dialogActivity(FriendNumberDialog dialog)
    {
        return dialog.activity;
    }
}
