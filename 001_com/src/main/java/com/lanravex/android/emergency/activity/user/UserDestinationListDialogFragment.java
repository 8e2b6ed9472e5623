/*
 * Shows a dialog listing saved destinations so the user can pick one, loading rows from the
 * user_destination table in a background task while a progress bar shows. When loading ends, the
 * progress bar is hidden, either the list or an empty text is shown, and the title is set with the
 * row count. Tapping a row passes its Destination to the registered listener and dismisses the
 * dialog; the add button starts one of two add-destination activities chosen from a stored
 * preference. Dismissing the dialog cancels a load still in progress.
 */
package com.lanravex.android.emergency.activity.user;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;
import app.util.BackgroundExecutor;
import app.util.DeviceUtils;
import app.util.DialogUtils;
import app.util.MapHelper;
import app.util.PrefUtils;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.user.UserDestinationFragment.Destination;
import com.lanravex.android.emergency.http.database.SmartCityDatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * 사용자 도착지선택 다이얼로그
 *
 */
public class UserDestinationListDialogFragment extends DialogFragment {

	private static final Logger LOG = Logger.getLogger(UserDestinationListDialogFragment.class);

	private DestinationListAdapter adapter;
	private ListView listView;

	private TextView emptyView;

	private ProgressBar progressBar;

	/**
	 * Held so cancelLoading can stop the task; it is reset to null once cancelled.
	 */
	private AsyncTask loadTask;

	/**
	 * Optional; when null, a tap only dismisses the dialog.
	 */
	private OnDestinationSelectedListener onSelectedListener;

	private FragmentActivity activity;
	
	public interface OnDestinationSelectedListener {
		void onSelected(Destination destination);
	}

	@SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Stored first because the adapter and row views use it as their context.
		this.activity = this.getActivity();
		setCancelable(true);

		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(LayoutRes.fragment_user_destination_list, null);

		progressBar = (ProgressBar) layout.findViewById(ViewIds.progressBar);
		listView    = (ListView)    layout.findViewById(ViewIds.listView);
		emptyView   = (TextView)    layout.findViewById(ViewIds.emptyView);
		adapter     = new DestinationListAdapter(LayoutRes.fragment_user_destination_list_row);
		listView.setAdapter(adapter);

		// An empty StateListDrawable replaces the default selector, so pressed rows get no
		// highlight; getView shows selection instead.
		listView.setSelector(new StateListDrawable());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Destination destination = adapter.getItem(position);
				// The listener is called before dismiss.
				if (onSelectedListener != null) {
					onSelectedListener.onSelected(destination);
				}
				UserDestinationListDialogFragment.this.dismiss();
			}
		});

		// Started before the dialog is built; onPostExecute drops the results if getDialog() is
		// null when it runs.
		loadData();

		DialogUtils.CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder(activity);
		builder.layout.addView(layout);

		return builder.builder.setCancelable(false)
				.setTitle(StringRes.src_f_udld_select_dest_point)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(StringRes.add, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Reads the stored map mode by enum name: GoogleMap opens
						// UserDestinationAddActivity, and any other mode opens
						// UserDestinationAddNaverMapActivity.
						BaseActivity.MapType mapType = BaseActivity.MapType.valueOf(PrefUtils.get(activity).getString("selectOnMapMode", null));
						if (mapType == BaseActivity.MapType.GoogleMap) {
							Intent intent = new Intent(activity, UserDestinationAddActivity.class);
							// Started through the host activity with request code 1, so the result
							// goes to that activity's onActivityResult, not to this fragment.
							activity.startActivityForResult(intent, 1);
						} else {
							Intent intent = new Intent(activity, UserDestinationAddNaverMapActivity.class);
							activity.startActivityForResult(intent, 1);
						}
					}

				}).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Stops a pending load so its results are not applied to a closed dialog.
						cancelLoading();
					}
				}).create();
	}
	
	public OnDestinationSelectedListener getOnSelectedListener() {
		return onSelectedListener;
	}

	private void cancelLoading() {
		if (loadTask != null) {
			// cancel(true) may interrupt the worker thread; a cancelled AsyncTask gets onCancelled
			// instead of onPostExecute.
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	private void loadData() {
		loadTask = new LoadDestinationsTask(this);
		BackgroundExecutor.execute(loadTask);
	}

	private static class LoadDestinationsTask extends AsyncTask<Void, Integer, Void> {

		WeakReference<UserDestinationListDialogFragment> dialogRef;

		List<Destination> results = new ArrayList<>();

		int count = 0;

		private LoadDestinationsTask(UserDestinationListDialogFragment dialog) {
			dialogRef = new WeakReference<>(dialog);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			UserDestinationListDialogFragment dialog = dialogRef.get();
			if (dialog == null || dialog.activity.isFinishing()) {
				return null;
			}

			Cursor cursor = null;
			SQLiteDatabase db = new SmartCityDatabaseHelper(dialog.activity).getWritableDatabase();
			try {
				cursor = db.query("user_destination", new String[] {"seq", "alias", "address", "latitude", "longitude"}, null, null, null, null, "seq asc");
				LOG.info("[ud] UserDestinationListDialogFragment fetch datas ... [" + cursor.getCount() + "]");
				while (cursor.moveToNext()) {
					count++;
					long seq = cursor.getLong(cursor.getColumnIndex("seq"));
					String alias = cursor.getString(cursor.getColumnIndex("alias"));
					// Unlike the list fragment's loader, this keeps the raw address in fullAddress
					// and puts the simplified form in address for display.
					String fullAddress = cursor.getString(cursor.getColumnIndex("address"));
					double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
					double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));

					Destination dest = new Destination();
					dest.setSeq(seq);
					dest.setAlias(alias);
					dest.setFullAddress(fullAddress);
					dest.setAddress(MapHelper.getLocaleSimpleAddress(fullAddress));
					dest.setLatitude(latitude);
					dest.setLongitude(longitude);
					this.results.add(dest);
				}
			} catch (Exception e) {
				LOG.error("", e);
			} finally {
				SmartCityDatabaseHelper.close(cursor);
				SmartCityDatabaseHelper.close(db);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			UserDestinationListDialogFragment dialog = dialogRef.get();
			if (dialog == null || dialog.activity.isFinishing()) {
				return;
			}

			// Clears rows from an earlier load before new ones are appended.
			dialog.adapter.clear();
		}

		@Override
		protected void onPostExecute(Void result) {
			UserDestinationListDialogFragment dialog = dialogRef.get();
			// Returns when getDialog() is null, so the results are dropped for a dialog that no
			// longer exists.
			if (dialog == null || dialog.getDialog() == null) {
				return;
			}
			dialog.adapter.addAll(this.results);

			dialog.progressBar.setVisibility(View.GONE);
			if (dialog.adapter.getCount() > 0) {
				dialog.listView.setVisibility(View.VISIBLE);
				dialog.emptyView.setVisibility(View.GONE);
			} else {
				dialog.listView.setVisibility(View.GONE);
				dialog.emptyView.setVisibility(View.VISIBLE);
			}
			// Example: with 4 rows, the title is the count format string filled with 4.
			dialog.getDialog().setTitle(dialog.getString(StringRes.src_f_udld_select_dest_point_count, dialog.adapter.getCount()));
		}
	}

	private class DestinationListRowView extends LinearLayout {

		private final TextView aliasText;
		private final TextView addressText;

		public DestinationListRowView(int rowLayout) {
			super(activity);
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(rowLayout, this, true);
			aliasText   = (TextView) v.findViewById(ViewIds.aliasText);
			addressText = (TextView) v.findViewById(ViewIds.addressText);
		}
	}

	private class DestinationListAdapter extends ArrayAdapter<Destination> {

		private final int rowLayout;

		public DestinationListAdapter(int rowLayout) {
			super(activity, rowLayout, new ArrayList<Destination>());
			this.rowLayout = rowLayout;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows are cast back, so only views created here may come in as convertView.
			DestinationListRowView v = (DestinationListRowView) convertView;
			if (v == null) {
				v = new DestinationListRowView(rowLayout);
			}

			Destination obj = getItem(position);
			v.aliasText.setText(obj.getAlias());
			v.addressText.setText(obj.getAddress());

			if (obj.isSelected()) {
				// Selected rows get a grey background; the else branch clears it because a
				// recycled row keeps its last background.
				v.setBackgroundColor(Color.parseColor("#c1c1c1"));
				v.addressText.setTypeface(null, Typeface.BOLD);
			} else {
				DeviceUtils.setBackground(v, null);
				v.addressText.setTypeface(null, Typeface.NORMAL);
			}

			return v;
		}
	}

	/**
	 * Must be set before a row is tapped for the selection to be delivered.
	 */
	public void setOnSelectedListener(OnDestinationSelectedListener onSelectedListener) {
		this.onSelectedListener = onSelectedListener;
	}
}
