/*
 * Lists the user's saved destinations from the local user_destination table and lets the user view
 * one on a map, rename it, delete it or add a new one. updateUi builds the list and adapter and
 * calls loadData, which queries the table on a shared background thread and posts the rows back to
 * the UI thread, where the adapter is refilled and the empty text toggled. Tapping a row opens a
 * map dialog that shows either a Google or a Naver map fragment, chosen by defaultMapType, with a
 * marker on the destination. The dialog view and map handles are kept and reused, so later taps
 * only move the marker. Rename and delete write through EmergencyDatabaseDao, patch the adapter in
 * place and close the map dialog, while adding goes through a separate screen whose result is
 * inserted before the list is reloaded.
 */
package com.lanravex.android.emergency.activity.friendalarm;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.user.UserDestinationAddActivity;
import com.lanravex.android.emergency.activity.user.UserDestinationAddNaverMapActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.http.database.SmartCityDatabaseHelper;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.naver.maps.map.CameraAnimation;
import com.naver.maps.map.MapFragment;
import com.naver.maps.map.NaverMap;
import com.naver.maps.map.OnMapReadyCallback;
import com.naver.maps.map.overlay.InfoWindow;

import app.config.ColorRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;
import app.config.StyleIds;
import app.config.ViewIds;

import com.naver.maps.map.util.MarkerIcons;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import app.util.DialogUtils;
import app.util.GeoUtils;
import app.util.ImageUtil;
import app.util.MapHelper;

/**
 * The activity holds the state that the list, the loader and the dialogs share: a self reference,
 * the adapter, both map handles and one dialog view that every map dialog reuses.
 */
public class FriendAlarmUserDestinationActivity extends BaseActivity {

    /**
     * Also returned by getLogger so that the anonymous Naver map callback can log through the same
     * logger.
     */
    private static final Logger logger = Logger.getLogger(FriendAlarmUserDestinationActivity.class);

    /**
     * Set to this in create and used as the context for dialogs, adapters, the loader and the
     * database helpers, so the static accessors return null until create has run.
     */
    private FragmentActivity activity;

    private ListView listView;
    private TextView emptyText;
    /**
     * Created in updateUi. The loader replaces its contents, and delete and rename change it in
     * place, so it must exist before loadData publishes any rows.
     */
    private DestinationAdapter adapter;

    /**
     * Stays null until the Google map callback fires, and showGoogleMarker returns early while it
     * is null.
     */
    private GoogleMap googleMap;
    /**
     * The single Google marker on screen, removed before a new one is added so that only one
     * destination is marked at a time.
     */
    private Marker googleMarker;
    private MapFragment naverMapFragment;
    private SupportMapFragment googleMapFragment;
    private NaverMap naverMap;
    /**
     * One Naver marker reused for every tap; it is detached, moved and reattached rather than
     * recreated.
     */
    private final com.naver.maps.map.overlay.Marker naverMarker = new com.naver.maps.map.overlay.Marker();

    /**
     * Inflated on the first tap only. Being non-null means the map fragments are already set up,
     * and every later map dialog adds this same view to its layout.
     */
    private View dialogView;
    /**
     * The map dialog now open or last opened; onItemClick checks it so a second dialog is not
     * stacked on top, and rename and delete dismiss it.
     */
    private AlertDialog dialog;

    @Override
    protected void begin() {
        // empty
    }

    @Override
    protected void create() {
        // Stored first so that the static accessors and the adapter constructors get this activity
        // as their context.
        activity = this;
        setTheme( StyleIds.AppTheme_new );
        setContentView( LayoutRes.fragment_user_destination );
        // The status bar colour changes only when the configured target equals one specific value;
        // the isEmpty check skips the comparison when the target is null or empty.
        if ( !TextUtils.isEmpty( app.getConfig().getTarget() ) ) {
            if ( app.getConfig().getTarget().equals( "gimcheon" ) ) {
                getWindow().setStatusBarColor( ContextCompat.getColor( this, ColorRes.color_primary_dark_user ) );
            }
        }
    }

    @Override
    public void destroy() {
        // empty
    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {
        // empty
    }

    @Override
    protected void handleMessage(Message message) {
        // empty
    }

    /**
     * Each call submits a new loader, and its result replaces the whole adapter content, so
     * calling this after an insert shows the full, current table.
     */
    public void loadData() {
        new DestinationLoader(this).execute();
    }

    /**
     * Reads the destination rows off the UI thread while holding the activity only through a weak
     * reference, so a closed activity can still be collected; the worker runs checkActivity,
     * queryDestinations and postToUiThread in that order.
     */
    private static class DestinationLoader {
        /**
         * One static single-thread executor serves every loader, so loads run one at a time in the
         * order they were submitted; two quick loadData calls queue up, and the later one
         * publishes last.
         */
        private static final ExecutorService executor;

        static {
            executor = Executors.newSingleThreadExecutor();
        }

        WeakReference activityRef;
        /**
         * Filled on the worker thread and read on the UI thread only after postToUiThread hands it
         * over.
         */
        List destinations = new ArrayList();
        int loadedCount = 0;

        private DestinationLoader(FriendAlarmUserDestinationActivity activity) {
            activityRef = new WeakReference(activity);
        }

        private void checkActivity() {
            FriendAlarmUserDestinationActivity activity = (FriendAlarmUserDestinationActivity) activityRef.get();
            if (activity != null) FriendAlarmUserDestinationActivity.getActivity(activity).isFinishing();
        }

        /**
         * Clearing before addAll makes the list mirror the query result exactly; an empty result
         * leaves the adapter empty, and updateEmptyView then shows the empty text.
         */
        private void publishResult(FriendAlarmUserDestinationActivity activity) {
            FriendAlarmUserDestinationActivity.getAdapter(activity).clear();
            FriendAlarmUserDestinationActivity.getAdapter(activity).addAll(destinations);
            FriendAlarmUserDestinationActivity.refreshEmptyView(activity);
        }

        /**
         * Skips publishing when the activity has been collected or is finishing, so no views are
         * touched after the screen closes.
         */
        private void postToUiThread() {
            FriendAlarmUserDestinationActivity activity = (FriendAlarmUserDestinationActivity) activityRef.get();
            if (activity != null && !FriendAlarmUserDestinationActivity.getActivity(activity).isFinishing()) {
                FriendAlarmUserDestinationActivity.getActivity(activity).runOnUiThread(() -> {
                    publishResult(activity);
                });
            }
        }

        /**
         * Opens a fresh database helper on each run and reads the five columns of every row
         * ordered by seq ascending; nothing happens when the activity is gone or finishing.
         */
        private void queryDestinations() {
            FriendAlarmUserDestinationActivity activity = (FriendAlarmUserDestinationActivity) activityRef.get();
            if (activity != null && !FriendAlarmUserDestinationActivity.getActivity(activity).isFinishing()) {
                SQLiteDatabase db = new SmartCityDatabaseHelper(FriendAlarmUserDestinationActivity.getActivity(activity)).getWritableDatabase();
                Cursor cursor = null;
                try {
                    cursor = db.query("user_destination", new String[]{"seq", "alias", "address", "latitude", "longitude"}, (String) null, (String[]) null, (String) null, (String) null, "seq asc");
                    logger.info("[ud] fetch datas ... [" + cursor.getCount() + "]");
                    int SEQ = cursor.getColumnIndex("seq");
                    int ALIAS = cursor.getColumnIndex("alias");
                    int ADDRESS = cursor.getColumnIndex("address");
                    int LATITUDE = cursor.getColumnIndex("latitude");
                    int LONGITUDE = cursor.getColumnIndex("longitude");
                    // getColumnIndex returns -1 for a missing column. In that case no row is read,
                    // the list stays empty and the publish step shows the empty view.
                    if (SEQ != -1 && ALIAS != -1 && ADDRESS != -1 && LATITUDE != -1 && LONGITUDE != -1) {
                        while (cursor.moveToNext()) {
                            ++loadedCount;
                            long seq = cursor.getLong(SEQ);
                            String alias = cursor.getString(ALIAS);
                            // The address is shortened by MapHelper before it is stored.
                            // fullAddress is not set here, so it stays null for loaded rows.
                            String address = MapHelper.getLocaleSimpleAddress(cursor.getString(ADDRESS));
                            double latitude = cursor.getDouble(LATITUDE);
                            double longitude = cursor.getDouble(LONGITUDE);
                            destinations.add(FriendAlarmUserDestinationActivity.newDestination(activity, seq, alias, address, latitude, longitude));
                        }
                    } else {
                        logger.error("Invalid column index found in database query");
                    }
                } catch (Exception e) {
                    logger.error("", e);
                } finally {
                    SmartCityDatabaseHelper.close(cursor);
                    SmartCityDatabaseHelper.close(db);
                }
            }
        }

        /**
         * The query must fill destinations before postToUiThread reads them, and running both on
         * the same worker thread keeps that order.
         */
        private void runInBackground() {
            checkActivity();
            queryDestinations();
            postToUiThread();
        }

        /**
         * Returns at once; the work runs later on the shared executor.
         */
        public void execute() {
            executor.execute(() -> {
                runInBackground();
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.activity_user_main_destination, menu);
        return true;
    }

    /**
     * Clears the Google map overlays and drops the reused dialog view when the activity is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (googleMap != null) googleMap.clear();
        if (dialogView != null) dialogView = null;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The add screen matches defaultMapType, and request code 1 is the one activityResult
        // handles.
        if (item.getItemId() == ViewIds.destAddAction) {
            Intent intent;
            if (defaultMapType == MapType.GoogleMap) {
                intent = new Intent(this, UserDestinationAddActivity.class);
            } else {
                intent = new Intent(this, UserDestinationAddNaverMapActivity.class);
            }
            activity.startActivityForResult(intent, 1);
        } else if (item.getItemId() == android.R.id.home) {
            activity.onBackPressed();
        }
        // super runs for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void pause() {
        // empty
    }

    @Override
    protected void register() {
        // empty
    }

    @Override
    protected void resume() {
        // empty
    }

    /**
     * Sets up the action bar and the list, then starts the first load.
     */
    @Override
    protected void updateUi() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(StringRes.menu_a_ums_save_dest));
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (!TextUtils.isEmpty(app.getConfig().getTarget())) {
            if (app.getConfig().getTarget().equals("gimcheon")) {
                actionBar.setBackgroundDrawable(new ColorDrawable(getColor(ColorRes.color_primary_dark)));
            }
        }

        listView = (ListView) findViewById(ViewIds.destListView);
        emptyText = (TextView) findViewById(ViewIds.destListEmptyText);
        // A new adapter is built on each call and replaces any earlier one on the list.
        adapter = new FriendAlarmUserDestinationActivity.DestinationAdapter(LayoutRes.fragment_user_destination_list_row);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((AdapterView<?> listView, View view, int position, long rowId) -> {
            onItemClick(listView, view, position, rowId);
        });

        // Runs after the adapter is attached, because publishResult fills whatever adapter the
        // activity holds at that moment.
        loadData();
    }

    /**
     * Opens the map dialog only when none is showing, so taps made while it is open do nothing.
     */
    private void onItemClick(AdapterView parent, View view, int position, long id) {
        Destination destination = (Destination) adapter.getItem(position);

        logger.debug(" >>>>>>> dest addr= " + Destination.fullAddressOf(destination));
        GeoUtils.getGeoLocationAddress(activity, Destination.latitudeOf(destination), Destination.longitudeOf(destination));

        // Example: the first tap sets dialog and shows it; another tap while it is open is
        // ignored; once it is dismissed, isShowing is false and the next tap opens a new one.
        if (this.dialog == null || !this.dialog.isShowing()) {
            showMap(destination);
        }
    }

    /**
     * New Destination objects start with selected false and fullAddress null.
     */
    private FriendAlarmUserDestinationActivity.Destination buildDestination(long seq, String alias, String address, double latitude, double longitude) {
        FriendAlarmUserDestinationActivity.Destination destination = new FriendAlarmUserDestinationActivity.Destination();
        destination.setSeq(seq);
        destination.setAlias(alias);
        destination.setAddress(address);
        destination.setLatitude(latitude);
        destination.setLongitude(longitude);
        return destination;
    }

    /**
     * On the first call this inflates the dialog view, looks up both map fragments, registers
     * their async callbacks and shows only the chosen one; later calls just move the marker on the
     * map that is already held. Each call then fills the texts and builds and shows a new dialog
     * around the shared view.
     */
    private void showMap(final FriendAlarmUserDestinationActivity.Destination destination) {
        logger.debug(">>>>>>>>>>>> showMap() ");

        if (dialogView == null) {
            dialogView = this.getLayoutInflater().inflate(LayoutRes.dialog_map, null);

            googleMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(ViewIds.map);
            // The callback captures the destination from the first tap and places its marker when
            // the map becomes ready, which can be after the dialog is already showing.
            googleMapFragment.getMapAsync(googleMap -> {
                onGoogleMapReady(destination, googleMap);
            });

            naverMapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(ViewIds.naver_map_fragment);
            naverMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(@NonNull NaverMap nMap) {
                    FriendAlarmUserDestinationActivity.getLogger().debug(">>>>>>>>>>>> navermap  onMapReady ()");
                    naverMap = nMap;

                    showNaverMarker(naverMap, destination);
                }
            });


            // Both fragments get a map, but only the one matching defaultMapType is shown.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if ( defaultMapType == MapType.GoogleMap) {
                ft.show(googleMapFragment);
                ft.hide(naverMapFragment);
            } else {
                ft.hide(googleMapFragment);
                ft.show(naverMapFragment);
            }
            ft.commit();
        } else {
            logger.debug(">>>>>>>>>>>> 지도 생성되어 있슴");
            // On reuse, the Google path returns early if the map callback has not fired yet.
            if ( defaultMapType == MapType.GoogleMap) {
                showGoogleMarker(googleMap, destination);
            } else {
                showNaverMarker(naverMap, destination);
            }
        }

        // Set on every call because the same view is reused for different destinations.
        TextView aliasView = (TextView) dialogView.findViewById(ViewIds.aliasText);
        TextView addressView = (TextView) dialogView.findViewById(ViewIds.addressText);

        aliasView.setText(destination.getAlias());
        addressView.setText(destination.getAddress());

        DialogUtils.CustomDialogBuilder customDialogBuilder = DialogUtils.getCustomAlertDialogBuilder(this.activity, false);
        customDialogBuilder.layout.addView(dialogView);

        FriendAlarmUserDestinationActivity activity = this;
        // OK has a null listener and so just dismisses. The neutral and negative listeners given
        // here do nothing, because their buttons are rewired after show.
        this.dialog = customDialogBuilder.builder.setTitle(StringRes.map).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null).setNeutralButton(getString(StringRes.src_f_ud_chage_name), (DialogInterface.OnClickListener) (dlg, which) -> {
            FriendAlarmUserDestinationActivity.onNeutralClick(dlg, which);
        }).setNegativeButton(StringRes.delete, (DialogInterface.OnClickListener) (dlg, which) -> {
            FriendAlarmUserDestinationActivity.onNegativeClick(dlg, which);
        }).setOnDismissListener((dialog) -> {
            activity.onDialogDismiss(dialog);
        }).create();

        // The dialog has to be shown before getButton below returns usable buttons.
        DialogUtils.show(this.activity, this.dialog);

        // replace the default button handlers so the map dialog stays open
        dialog.getButton((int) AlertDialog.BUTTON_NEUTRAL).setOnClickListener((v) -> {
            showEditAliasDialog(destination, v);
        });

        dialog.getButton((int) AlertDialog.BUTTON_NEGATIVE).setOnClickListener((v) -> {
            showDeleteDialog(destination, v);
        });

    }

    /**
     * Keeps the map so that later taps can reuse it without another async request.
     */
    private void onGoogleMapReady(FriendAlarmUserDestinationActivity.Destination destination, GoogleMap googleMap) {
        this.googleMap = googleMap;
        showGoogleMarker(googleMap, destination);

    }

    /**
     * Detaches the shared marker, moves it, then reattaches it to the given map. A new info window
     * showing the address is opened on the marker each time, and the camera eases over to the
     * point.
     */
    private void showNaverMarker(NaverMap naverMap, FriendAlarmUserDestinationActivity.Destination destination) {
        final com.naver.maps.geometry.LatLng latLng = new com.naver.maps.geometry.LatLng(Destination.latitudeOf(destination), Destination.longitudeOf(destination));

        naverMarker.setMap(null);
        naverMarker.setPosition(latLng);
        naverMarker.setIcon(MarkerIcons.BLACK);
        naverMarker.setIconTintColor(Color.RED);
        naverMarker.setMap(naverMap);

        InfoWindow infoWindow = new InfoWindow();
        infoWindow.setAdapter(new InfoWindow.DefaultTextAdapter(activity) {
            @NonNull
            @Override
            public CharSequence getText(@NonNull InfoWindow infoWindow) {
                return FriendAlarmUserDestinationActivity.this.getString(StringRes.src_f_ud_dest_point) + " : " + Destination.addressOf(destination);
            }
        });
        infoWindow.open(naverMarker);


        com.naver.maps.map.CameraUpdate cameraUpdate = com.naver.maps.map.CameraUpdate.scrollTo(latLng).animate(CameraAnimation.Easing);
        naverMap.moveCamera(cameraUpdate);
    }

    /**
     * Returns when the map is not ready. Otherwise it replaces any earlier marker and moves the
     * camera to the point at zoom level 17 without animation.
     */
    private void showGoogleMarker(GoogleMap googleMap, FriendAlarmUserDestinationActivity.Destination destination) {
        if (googleMap == null) return;

        if (this.googleMarker != null) {
            googleMarker.remove();
            googleMarker = null;
        }

        LatLng latLng = new LatLng(destination.getLatitude(), destination.getLongitude());
        googleMarker = googleMap.addMarker(new MarkerOptions().position(latLng).title(getString(StringRes.src_f_ud_dest_point)).snippet(destination.getAddress()));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f));
    }

    private static void  onNeutralClick(DialogInterface dialog, int which) {
    }

    private static void  onNegativeClick(DialogInterface dialog, int which) {
    }

    /**
     * dialogView goes to ImageUtil.removeView on every dismissal, and showMap adds this same view
     * to the next dialog's layout.
     */
    private void  onDialogDismiss(DialogInterface dialog) {
        ImageUtil.removeView(dialogView);
    }

    /**
     * Asks for confirmation. Yes deletes the destination; No closes only this prompt and leaves
     * the map dialog open.
     */
    private void showDeleteDialog(FriendAlarmUserDestinationActivity.Destination destination, View view) {
        FriendAlarmUserDestinationActivity activity = this;

        AlertDialog dialog = (AlertDialog) new AlertDialog.Builder(this.activity).setTitle(StringRes.src_f_ud_delete_dest_point).setMessage(StringRes.src_f_ud_q_delete_dest_point).setPositiveButton(android.R.string.yes, (DialogInterface.OnClickListener) (dlg, which) -> {
            activity.deleteDestinationConfirmed(destination, dlg, which);
        }).setNegativeButton(android.R.string.no, (DialogInterface.OnClickListener) null).create();

        DialogUtils.show(this.activity, dialog);
    }

    /**
     * Removes the row from the database first, and changes the adapter only if the DAO reports
     * success. The map dialog is dismissed in either case.
     */
    private void deleteDestinationConfirmed(FriendAlarmUserDestinationActivity.Destination destination, DialogInterface dlg, int which) {
        if (EmergencyDatabaseDao.deleteUserDestination(this.activity, destination.getSeq())) {
            Destination match = null;
            // Matches by seq rather than by object identity, so the right row is found even if the
            // adapter holds a different instance.
            for (int i = 0; i < adapter.getCount(); i++) {
                Destination item = (Destination) adapter.getItem(i);
                if (item.getSeq() == destination.getSeq()) {
                    match = item;
                    break;
                }
            }

            if (match != null) {
                adapter.remove(match);
            }
            updateEmptyView();
        }

        // closes the map dialog as well
        this.dialog.dismiss();
    }

    /**
     * The edit box starts with the current alias; Yes applies it, No closes only this prompt.
     */
    private void showEditAliasDialog(FriendAlarmUserDestinationActivity.Destination destination, View view) {
        DialogUtils.CustomDialogBuilder customDialogBuilder = DialogUtils.getCustomAlertDialogBuilder(this.activity);
        EditText editText = new EditText(this.activity);
        editText.setText(destination.getAlias());
        customDialogBuilder.layout.addView(editText);

        AlertDialog dialog = (AlertDialog) customDialogBuilder.builder.setTitle(StringRes.src_f_ud_chage_dest_point_name).setMessage(StringRes.src_f_ud_q_change_dest_point_name).setPositiveButton(android.R.string.yes, (DialogInterface.OnClickListener) (dlg, which) -> {
            applyAlias(editText, destination, dlg, which);
        }).setNegativeButton(android.R.string.no, (DialogInterface.OnClickListener) null).create();

        DialogUtils.show(this.activity, dialog);
    }

    /**
     * Example: input "  Home " is trimmed to "Home". If the alias is already "Home", nothing is
     * written; otherwise the row is updated, and the in-memory alias and list change only if the
     * DAO reports at least one updated row. A blank entry trims to "" and is written like any
     * other value.
     */
    private void applyAlias(EditText editText, FriendAlarmUserDestinationActivity.Destination destination, DialogInterface dialog, int which) {
        String alias = editText.getText().toString().trim();
        if (!destination.getAlias().equals(alias) &&
                EmergencyDatabaseDao.updateUserDestinationAlias(this.activity, destination.getSeq(), alias) > 0) {
            destination.setAlias(alias);
            adapter.notifyDataSetChanged();
        }
        // closes the map dialog as well
        this.dialog.dismiss();
    }

    /**
     * Shows the empty text in place of the list when the adapter has no rows, and the list
     * otherwise.
     */
    private void updateEmptyView() {
        if (adapter.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns early when no view has focus, since there is then no window token to hide the
     * keyboard from.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity.getCurrentFocus() == null) return;

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * This and the static accessors below give the static loader, the nested classes and the
     * callbacks access to private state.
     */
    static FragmentActivity getActivity(FriendAlarmUserDestinationActivity activity) {
        return activity.activity;
    }

    static DestinationAdapter getAdapter(FriendAlarmUserDestinationActivity activity) {
        return activity.adapter;
    }

    static FriendAlarmUserDestinationActivity.Destination newDestination(FriendAlarmUserDestinationActivity activity, long seq, String alias,
            String address, double latitude, double longitude) {
        return activity.buildDestination(seq, alias, address, latitude, longitude);
    }

    static void refreshEmptyView(FriendAlarmUserDestinationActivity activity) {
        activity.updateEmptyView();
    }

    static Logger getLogger() {
        return logger;
    }

    /**
     * Hides the keyboard, then handles request code 1 by inserting the returned destination.
     * Missing latitude or longitude extras default to 0, and a seq of -1 from the insert means
     * failure. On success the user sees a confirmation and the whole list is reloaded.
     */
    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {
        FriendAlarmUserDestinationActivity.hideSoftKeyboard(this.activity);

        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case RESULT_OK:
                        String alias = data.getStringExtra("alias");
                        String address = data.getStringExtra("address");
                        double latitude = data.getDoubleExtra("latitude", 0);
                        double longitude = data.getDoubleExtra("longitude", 0);

                        long seq = EmergencyDatabaseDao.insertUserDestination(this.context, alias, address, latitude, longitude);

                        logger.debug(">>>>>>>>>>>>>>>>>>>>>>> ACTIVITY_REQUESTCODE_ADD_DESTINATION request:" + requestCode + ", result:" + resultCode + ", data:" + data);

                        if (seq != -1) {
                            DialogUtils.showDialog(this, getString(StringRes.src_a_um_add_dest_point), getString(StringRes.src_a_um_saved_add_dest_point, alias, address));
                            loadData();
                        } else {
                            DialogUtils.showDialog(this, getString(StringRes.src_a_um_failed_save_dest_point));
                        }
                    // The RESULT_OK branch falls through to here, so every handled result ends
                    // with this return.
                    case RESULT_CANCELED:
                    default:
                        return;
                }

        }
    }

    /**
     * A plain holder for one destination row. selected controls how a row is highlighted, and the
     * static accessors serve the outer class.
     */
    public static class Destination {
        private String address;
        private String alias;
        private String fullAddress;
        private double latitude;
        private double longitude;
        private long seq;
        private boolean selected;

        static String addressOf(FriendAlarmUserDestinationActivity.Destination destination) {
            return destination.address;
        }

        static String fullAddressOf(FriendAlarmUserDestinationActivity.Destination destination) {
            return destination.fullAddress;
        }

        static double latitudeOf(FriendAlarmUserDestinationActivity.Destination destination) {
            return destination.latitude;
        }

        static double longitudeOf(FriendAlarmUserDestinationActivity.Destination destination) {
            return destination.longitude;
        }

        static boolean isSelectedOf(FriendAlarmUserDestinationActivity.Destination destination) {
            return destination.selected;
        }

        public String getAddress() {
            return this.address;
        }

        public String getAlias() {
            return this.alias;
        }

        public String getFullAddress() {
            return this.fullAddress;
        }

        public double getLatitude() {
            return this.latitude;
        }

        public double getLongitude() {
            return this.longitude;
        }

        public long getSeq() {
            return this.seq;
        }

        public boolean isSelected() {
            return this.selected;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public void setFullAddress( String fullAddress ) {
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
     * Binds each Destination to a DestinationRowView, reusing recycled rows, and starts with an
     * empty backing list that the loader fills.
     */
    private class DestinationAdapter extends ArrayAdapter<FriendAlarmUserDestinationActivity.Destination> {
        private final LayoutInflater inflater;
        private final int layoutResId;

        public DestinationAdapter(int layoutResId) {
            super(FriendAlarmUserDestinationActivity.getActivity(FriendAlarmUserDestinationActivity.this), layoutResId, new ArrayList());
            this.layoutResId = layoutResId;
            inflater = LayoutInflater.from(FriendAlarmUserDestinationActivity.getActivity(FriendAlarmUserDestinationActivity.this));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast assumes that the recycled views passed in are always rows this adapter
            // created.
            FriendAlarmUserDestinationActivity.DestinationRowView rowView = (FriendAlarmUserDestinationActivity.DestinationRowView) convertView;
            if (rowView == null) {
                rowView = new FriendAlarmUserDestinationActivity.DestinationRowView(layoutResId);
            }
            FriendAlarmUserDestinationActivity.Destination destination = getItem(position);
            // A null item returns the row without binding it, so a recycled row keeps its old
            // text.
            if (destination == null) {
                return rowView;
            }

            DestinationRowView.aliasTextOf(rowView).setText(destination.getAlias());
            DestinationRowView.addressTextOf(rowView).setText(destination.getAddress());
            // selected sets both the row's selected state and a bold address; any other value
            // resets the address to normal weight.
            DestinationRowView.topLayoutOf(rowView).setSelected(destination.isSelected());

            if (Destination.isSelectedOf(destination)) {
                DestinationRowView.addressTextOf(rowView).setTypeface(null, Typeface.BOLD);
            } else {
                DestinationRowView.addressTextOf(rowView).setTypeface(null, Typeface.NORMAL);
            }

            return rowView;
        }
    }

    /**
     * A row view that inflates the row layout into itself and keeps the three child views that
     * getView fills.
     */
    private class DestinationRowView extends LinearLayout {
        private final TextView addressText;
        private final TextView aliasText;
        private final LinearLayout topLayout;

        public DestinationRowView(int layoutResId) {
            super(FriendAlarmUserDestinationActivity.getActivity(FriendAlarmUserDestinationActivity.this));
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With attachToRoot true, inflate returns this row, so the lookups below search the
            // row's inflated children.
            View view = inflater.inflate(layoutResId, this, true);
            topLayout = (LinearLayout) view.findViewById(ViewIds.topLayout);
            aliasText = (TextView) view.findViewById(ViewIds.aliasText);
            addressText = (TextView) view.findViewById(ViewIds.addressText);
        }

        static TextView addressTextOf(FriendAlarmUserDestinationActivity.DestinationRowView rowView) {
            return rowView.addressText;
        }

        static TextView aliasTextOf(FriendAlarmUserDestinationActivity.DestinationRowView rowView) {
            return rowView.aliasText;
        }

        static LinearLayout topLayoutOf(FriendAlarmUserDestinationActivity.DestinationRowView rowView) {
            return rowView.topLayout;
        }
    }

}
