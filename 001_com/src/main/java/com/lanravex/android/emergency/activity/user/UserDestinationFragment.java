/*
 * Shows the saved destinations from the user_destination table in a list. A background task clears
 * the adapter, appends every row when it finishes, and then switches between the list and an
 * empty-state text. Tapping a row opens a detail dialog that embeds one map view, reused across
 * taps, and moves a single marker to the destination. The dialog's rename and delete buttons open
 * confirmation dialogs; their handlers write to the database first and change the in-memory list
 * only when that call succeeds, then dismiss the detail dialog held in the dialog field. The
 * activity field is set in onCreateView and is the context for the adapter, row views and dialogs,
 * so it must be set before any of them is built.
 */
package com.lanravex.android.emergency.activity.user;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;
import app.util.BackgroundExecutor;
import app.util.DialogUtils;
import app.util.GeoUtils;
import app.util.ImageUtil;
import app.util.MapHelper;

import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.http.database.SmartCityDatabaseHelper;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 사용자 도착지 목록을 표시하는 프래그먼트
 *
 */
public class UserDestinationFragment extends Fragment {

	private static final Logger LOG = Logger.getLogger(UserDestinationFragment.class);
	/**
	 * Set by onMapReady once the map fragment delivers the map; it stays null until then, so
	 * showMarker does nothing before the first callback.
	 */
	private GoogleMap googleMap;
    /**
     * The only marker on the map; showMarker removes it before adding the next one.
     */
    private Marker marker;
    private ListView listView;
    private TextView emptyText;
    private DestinationAdapter adapter;
    /**
     * Detail dialog from the latest showDetailDialog call; the rename and delete handlers dismiss
     * it through this field, not through the dialog they belong to.
     */
    private AlertDialog dialog;
    /**
     * Inflated once on the first tap and reused for every later detail dialog.
     */
    private View mapView;
    private FragmentActivity activity;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Captured before initViews because the adapter built there uses it as its context.
		this.activity = getActivity();
		this.rootView = inflater.inflate(LayoutRes.fragment_user_destination, container, false);
		initViews(rootView);
		return rootView;
	}
	
	/**
	 * 목록을 새로 추가한다.
	 * @param seq
	 * @param alias
	 * @param address
	 * @param latitude
	 * @param longitude
	 */
	void addDestination(long seq, String alias, String address, double latitude, double longitude) {
		// Appends to the end without re-sorting, and updateEmptyState then swaps in the list if
		// this is the first item.
		adapter.add(buildDestination(seq, alias, address, latitude, longitude));
		updateEmptyState();
	}
	
	/**
	 * 입력정보를 객체로 생성한다.
	 * @param seq
	 * @param alias
	 * @param address
	 * @param latitude
	 * @param longitude
	 * @return
	 */
	private Destination buildDestination(long seq, String alias, String address, double latitude, double longitude) {
		// Builds an unselected Destination whose fullAddress is left null.
		Destination destination = new Destination();
		destination.setSeq(seq);
		destination.setAlias(alias);
		destination.setAddress(address);
		destination.setLatitude(latitude);
		destination.setLongitude(longitude);
		return destination;
	}

	private void initViews(View v) {
		listView = (ListView) v.findViewById(ViewIds.destListView);
		emptyText = (TextView) v.findViewById(ViewIds.destListEmptyText);
		adapter = new DestinationAdapter(LayoutRes.fragment_user_destination_list_row);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((arg0, arg1, arg2, arg3) -> onItemClick(arg0, arg1, arg2, arg3));
		// Loading starts as soon as the views exist.
		loadData();
	}

	/**
	 * 목록을 읽어온다.
	 */
	private void loadData() {
		// async query
		BackgroundExecutor.execute(new DestinationLoadTask(this));
	}

	/**
	 * 목록 데이터를 읽어오는 백그라운드 작업 정의
	 *
	 */
	private static class DestinationLoadTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * Weak, so a pending task does not keep a destroyed fragment reachable; each callback
		 * re-checks it before use.
		 */
		WeakReference<UserDestinationFragment> fragmentRef;

		/**
		 * Filled during the query and handed to the adapter only in onPostExecute, so the adapter
		 * is not touched while the cursor is read.
		 */
		List<Destination> results = new ArrayList<Destination>();

		int count = 0;

		private DestinationLoadTask(UserDestinationFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			UserDestinationFragment fragment = fragmentRef.get();
			// Skips the query when the fragment is gone or its activity is finishing, leaving
			// results empty.
			if (fragment == null || fragment.activity.isFinishing()) {
				return null;
			}

			Cursor cursor = null;
			SQLiteDatabase db = new SmartCityDatabaseHelper(fragment.activity).getWritableDatabase();
			try {
				// Reads all rows with no filter, lowest seq first.
				cursor = db.query("user_destination", new String[] {"seq", "alias", "address", "latitude", "longitude"}, null, null, null, null, "seq asc");
				LOG.info("[ud] UserDestinationFragment fetch datas ... [" + cursor.getCount() + "]");
				while (cursor.moveToNext()) {
					count++;
					long seq       = cursor.getLong(cursor.getColumnIndex("seq"));
					String alias   = cursor.getString(cursor.getColumnIndex("alias"));
					String address = cursor.getString(cursor.getColumnIndex("address"));
                    // Only the simplified address is kept; the stored full address is not copied
                    // into the Destination.
                    address = MapHelper.getLocaleSimpleAddress(address);
					double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
					double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
					results.add(fragment.buildDestination(seq, alias, address, latitude, longitude));
				}
			} catch (Exception e) {
				LOG.error("", e);
			} finally {
				// Both are closed in finally, so they are released whether or not the loop
				// finished.
				SmartCityDatabaseHelper.close(cursor);
				SmartCityDatabaseHelper.close(db);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			UserDestinationFragment fragment = fragmentRef.get();
			if (fragment == null || fragment.activity.isFinishing()) {
				return;
			}

			// Empties the list before the query so a reload does not duplicate rows.
			fragment.adapter.clear();
		}

		@Override
		protected void onPostExecute(Void results) {
			UserDestinationFragment fragment = fragmentRef.get();
			if (fragment == null || fragment.activity.isFinishing()) {
				return;
			}

			// Example: rows with seq 1, 2, 5 are appended in that order and the empty text is
			// hidden; with zero rows the adapter stays empty and the empty text is shown.
			fragment.adapter.addAll(this.results);
			fragment.updateEmptyState();
		}
	}

	/**
	 * 목록의 각 row를 표현하는 View
	 *
	 */
	private class DestinationRowView extends LinearLayout {

		private final LinearLayout topLayout;
		private final TextView aliasText;
		private final TextView addressText;

		/**
		 * Inflates the row layout into this LinearLayout and caches the three child views for
		 * reuse by the adapter.
		 */
		public DestinationRowView(int rowLayoutId) {
			super(activity);
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(rowLayoutId, this, true);
			topLayout = (LinearLayout) v.findViewById(ViewIds.topLayout);
			aliasText = (TextView) v.findViewById(ViewIds.aliasText);
			addressText = (TextView) v.findViewById(ViewIds.addressText);
		}
	}
	
	/**
	 * user_destination 테이블의 한 row를 추상화
	 *
	 */
	public static class Destination {

		private String alias;
		private String address;
		private String fullAddress;
		private double longitude;
		private double latitude;
		private long seq;
		/**
		 * Drives the selected state of topLayout and the bold address text in the row views.
		 */
		private boolean selected;

		public String getAddress() {
			return address;
		}

		public String getAlias() {
			return alias;
		}

		public String getFullAddress() {
			return fullAddress;
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public long getSeq() {
			return seq;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public void setAlias(String alias) {
			this.alias = alias;
		}

		public void setFullAddress(String fullAddress) {
			this.fullAddress = fullAddress;
		}

		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public void setSeq(long seq) {
			this.seq = seq;
		}
	}
	
	/**
	 * 목록 어댑터
	 *
	 */
	private class DestinationAdapter extends ArrayAdapter<Destination> {

		private final int rowLayoutId;

		public DestinationAdapter(int rowLayoutId) {
			// Backed by a fresh empty list; rows come only from add and addAll calls.
			super(activity, rowLayoutId, new ArrayList<Destination>());
			this.rowLayoutId = rowLayoutId;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows are cast back to DestinationRowView, so only views this method creates
			// may come in as convertView.
			DestinationRowView v = (DestinationRowView) convertView;
			if (v == null) {
				v = new DestinationRowView(rowLayoutId);
			}

			Destination obj = getItem(position);
			v.aliasText.setText(obj.getAlias());
			v.addressText.setText(obj.getAddress());

			v.topLayout.setSelected(obj.isSelected());

			// Both branches set a typeface because a recycled row keeps the style of the item it
			// showed before.
			if (obj.isSelected()) {
				v.addressText.setTypeface(null, Typeface.BOLD);
			} else {
				v.addressText.setTypeface(null, Typeface.NORMAL);
			}
			return v;
		}
	}

	private void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
		Destination destination = (Destination) adapter.getItem(arg2);
		LOG.debug("addr=" + destination.getAddress());
		GeoUtils.getGeoLocationAddress(activity, destination.getLatitude(), destination.getLongitude());
		// A tap while the detail dialog is open is ignored, so at most one detail dialog uses
		// mapView at a time.
		if (dialog == null || !dialog.isShowing()) {
			showDetailDialog(destination);
		}
	}
	
	/**
	 * 목록 아이템을 선택하면 도착지 세부정보 창을 표시한다
	 * @param destination
	 */
	private void showDetailDialog(final Destination destination) {
		// On the first call, inflates the map layout and requests the map asynchronously;
		// onMapReady later draws the marker for the destination captured here.
		if (mapView == null) {
			mapView = activity.getLayoutInflater().inflate(LayoutRes.dialog_map, null);
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			SupportMapFragment mapFragment = ((SupportMapFragment) fragmentManager.findFragmentById(ViewIds.map));
			mapFragment.getMapAsync(googleMap -> onMapReady(destination, googleMap));
		} else {
			// Later calls reuse the stored map; if the first callback has not arrived yet,
			// googleMap is null and no marker is drawn.
			showMarker(googleMap, destination);
		}

		((TextView) mapView.findViewById(ViewIds.aliasText)).setText(destination.getAlias());
		((TextView) mapView.findViewById(ViewIds.addressText)).setText(destination.getAddress());

		DialogUtils.CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder(activity, false);
		// mapView is shared between dialogs, and Android rejects adding a view that still has a
		// parent, so the previous dialog must have released it through onDialogDismissed.
		builder.layout.addView(mapView);

		// The lambdas given to the builder for neutral and negative do nothing; the working
		// handlers are attached to the buttons after the dialog is shown.
		this.dialog = builder.builder
				.setTitle(StringRes.map)
				.setPositiveButton(android.R.string.ok, null)
				.setNeutralButton(getString(StringRes.src_f_ud_chage_name), (di, which) -> onNeutralClick(di, which))
				.setNegativeButton(StringRes.delete, (di, which) -> onNegativeClick(di, which))
				.setOnDismissListener(di -> onDialogDismissed(di))
				.create();
		DialogUtils.show(activity, dialog);

		// AlertDialog creates its buttons when shown, so these listeners must be set after the
		// show call. A listener set directly on a button also keeps the dialog open, so the rename
		// and delete dialogs appear over it.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> showRenameDialog(destination, view));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> showDeleteDialog(destination, view));
	}

	private void onMapReady(final Destination destination, GoogleMap googleMap) {
		this.googleMap = googleMap;
		showMarker(googleMap, destination);
	}

	private static void onNegativeClick(DialogInterface dialog, int which) {
	}

	private static void onNeutralClick(DialogInterface dialog, int which) {
	}

	private void onDialogDismissed(DialogInterface di) {
		// Passes the shared mapView to ImageUtil.removeView when the dialog closes, before the
		// next showDetailDialog adds it again.
		ImageUtil.removeView(mapView);
	}

	/**
	 * 도착지 별명변경 다이얼로그
	 * @param destination
	 * @param view
	 */
	private void showRenameDialog(final Destination destination, View view) {
		DialogUtils.CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder(activity);

		final EditText input = new EditText(activity);
        // Prefilled with the current alias, so confirming without edits changes nothing.
        input.setText(destination.getAlias());
        builder.layout.addView(input);

		AlertDialog dialog = builder.builder
				.setTitle(StringRes.src_f_ud_chage_dest_point_name)
				.setMessage(StringRes.src_f_ud_q_change_dest_point_name)
				.setPositiveButton(android.R.string.yes, (di, which) -> applyAliasChange(input, destination, di, which))
				.setNegativeButton(android.R.string.no, null)
				.create();
		DialogUtils.show(activity, dialog);
	}

	private void applyAliasChange(EditText input, Destination destination, DialogInterface dialog, int which) {
		// Trimmed before comparing, so " Home " typed over a stored "Home" counts as equal and no
		// update runs.
		String alias = input.getText().toString().trim();
		if (!destination.getAlias().equals(alias)) {
			// The in-memory alias and the list change only when the database reports at least one
			// updated row.
			if (EmergencyDatabaseDao.updateUserDestinationAlias(getContext(), destination.getSeq(), alias) > 0) {
				destination.setAlias(alias);
				adapter.notifyDataSetChanged();
			}
		}
		// Dismisses the detail dialog behind the rename dialog, whether or not the alias changed.
		UserDestinationFragment.this.dialog.dismiss();
	}

	/**
	 * 도착지 삭제 다이얼로그
	 * @param destination
	 * @param view
	 */
	private void showDeleteDialog(final Destination destination, View view) {
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(StringRes.src_f_ud_delete_dest_point)
				.setMessage(StringRes.src_f_ud_q_delete_dest_point)
				.setPositiveButton(android.R.string.yes, (di, which) -> deleteDestination(destination, di, which))
				.setNegativeButton(android.R.string.no, null)
				.create();
		DialogUtils.show(activity, dialog);
	}

	private void deleteDestination(Destination destination, DialogInterface dialog, int which) {
		// The list changes only after the database delete succeeds.
		if (EmergencyDatabaseDao.deleteUserDestination(getContext(), destination.getSeq())) {
			Destination delObj = null;
			// Matches by seq rather than by object identity and stops at the first hit; if no row
			// has that seq, nothing is removed.
			for (int i = 0; i < adapter.getCount(); i++) {
				Destination obj = adapter.getItem(i);
				if (obj.getSeq() == destination.getSeq()) {
					delObj = obj;
					break;
				}
			}
			if (delObj != null) {
				adapter.remove(delObj);
			}
			// Deleting the last row switches to the empty text.
			updateEmptyState();
		}
		// The detail dialog is dismissed even when the delete fails.
		UserDestinationFragment.this.dialog.dismiss();
	}

	private void updateEmptyState() {
		// Exactly one of the empty text and the list is visible at a time.
		if (adapter.isEmpty()) {
			emptyText.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			emptyText.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	private void showMarker(GoogleMap googleMap, Destination destination) {
        if (googleMap == null) {
        	return;
		}
        if (marker != null) {
            marker.remove();
            marker = null;
        }

        // Example: latitude 37.5 and longitude 127.0 put the marker there and center the camera on
        // it at zoom level 17.
        LatLng latLng = new LatLng(destination.getLatitude(), destination.getLongitude());
        marker = googleMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title(getString(StringRes.src_f_ud_dest_point))
                .snippet(destination.getAddress()));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes markers and other overlays from the map when the fragment's view is destroyed.
        if (googleMap != null) {
            googleMap.clear();
        }
    }
}
