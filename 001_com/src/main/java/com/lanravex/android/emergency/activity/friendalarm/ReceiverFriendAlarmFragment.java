/*
 * Shows the location-sharing messages received from one friend's device, grouped into sessions. A
 * background task reads the distinct sessions for the device from the local database into a
 * spinner. Choosing a session starts a second task that loads its rows into the list and fills a
 * summary of start address, status, elapsed time and distance moved. When the list stops
 * scrolling, reverse-geocoding tasks are queued for visible rows without an address, and they
 * report back through a handler that refreshes the list. The sync button sends a local broadcast,
 * and the handler shows the button again after a delay.
 */
package com.lanravex.android.emergency.activity.friendalarm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainFragment;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.http.database.SmartCityDatabaseHelper;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;

import app.config.DrawableRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;

import app.widget.LoadingDialog;

import app.util.AppHelper;
import app.util.BackgroundExecutor;
import app.util.DateUtils;
import app.util.DistanceFormatter;
import app.util.EmergencyUtils;
import app.util.GeoUtils;
import app.util.MapHelper;
import app.util.TaskExecutor;

import app.model.DeviceMessageSync;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * fragment for displaying friend's alarm msg received.
 */
public class ReceiverFriendAlarmFragment extends Fragment implements ReceiverMainFragment.ListViewProvider{

    private static final Logger logger = Logger.getLogger(ReceiverFriendAlarmFragment.class);

    /**
     * Set in onCreateView. Every task and the handler call isFinishing() on it before touching
     * views, so they stop once the activity is closing.
     */
    private FriendAlarmReceiverMainActivity activity;

    /**
     * Parallel lists indexed by spinner position. sessionInfos holds the labels and backs
     * sessionAdapter, and sessionIds holds the session id at the same index, so both must always
     * be changed together.
     */
    private final List<String> sessionInfos = new ArrayList<>();
    private final List<String> sessionIds = new ArrayList<>();

    /**
     * Backing list of shareLocationAdapter. ArrayAdapter keeps the list it is given, so the
     * adapter's addAll and clear change this list, and getItemList returns these same rows.
     */
    private final List<ReceiverMainFragment.ShareLocationData> items = new CopyOnWriteArrayList<>();
    private boolean reloading;

    /**
     * Incremented once per new geocode task, so each task gets a larger priority value than the
     * one before it.
     */
    private final AtomicInteger priorityCounter = new AtomicInteger(0);
    /**
     * Queued geocode tasks keyed by row seq as a string. A task removes its own entry when it
     * starts running, so the scroll listener finds only tasks that are still waiting.
     */
    private final Map<String, GeoAddressTask> priorityTasks = new ConcurrentHashMap<>();

    private String deviceId;

    private LinearLayout dataLayout;
    private TextView currentTypeText;
    private Spinner sessionIdSpinner;
    private ArrayAdapter sessionAdapter;
    private TextView startLocAddressText;
    private TextView durationText;
    private TextView movedDistanceText;
    private TextView allText;
    private ListView listView;
    private ShareLocationAdapter shareLocationAdapter;

    /**
     * Row last tapped; its selected flag is cleared when another row is tapped.
     */
    private ReceiverMainFragment.ShareLocationData selectedItem;
    /**
     * Row of type 1 or 2 that supplies the start address and the start point for distance. Rows
     * arrive in descending identity, so the last such row read wins.
     */
    private ReceiverMainFragment.ShareLocationData startItem;
    /**
     * First adapter row after a load, which is the row with the highest identity. It supplies the
     * elapsed time and the current point.
     */
    private ReceiverMainFragment.ShareLocationData currentItem;

    /**
     * Created in onCreateView and runs the geocode tasks. It is cleared when a new session loads
     * and shut down in onDestroyView.
     */
    private TaskExecutor executor;

    /**
     * Reverse-geocodes one row's current location away from the main thread. The fragment is held
     * weakly so a queued task does not keep it alive.
     */
    private static class GeoAddressTask extends TaskExecutor.PriorityTask {

        WeakReference fragmentRef;

        ReceiverMainFragment.ShareLocationData item;

        private GeoAddressTask(int priority, ReceiverFriendAlarmFragment fragment, ReceiverMainFragment.ShareLocationData item) {
            super(priority);
            this.fragmentRef = new WeakReference<>(fragment);
            this.item = item;

            // 동일한 아이템에 대해서는 기존 우선순위작업을 삭제 대체한다.
            fragment.priorityTasks.put(String.valueOf(item.getSeq()), this);
        }

        /**
         * Returns 1 only when an address was found and a database row was updated. Type 1 rows,
         * rows without a current location and rows that already have an address are skipped. The
         * list gets the simplified locale address, while the database stores the full one.
         */
        private int updateAddress() {
            ReceiverFriendAlarmFragment fragment = (ReceiverFriendAlarmFragment) fragmentRef.get();
            if(fragment==null || fragment.activity.isFinishing()) return 0;

            if(item.getType() != 1 && item.getCurrentLocation()!=null && item.getCurrentLocation().getAddress()==null) {
                GeoUtils.GeoAddress geoAddress = GeoUtils.getGeoLocationAddress(fragment.activity, item.getCurrentLocation().getLatitude(), item.getCurrentLocation().getLongitude());
                if (geoAddress.address != null) {
                    logger.debug("get geo location data[" + item.getSeq() + "] addr = " + geoAddress.address);
                    item.getCurrentLocation().setAddress(MapHelper.getLocaleSimpleAddress(geoAddress.address));
                    //db 업데이트
                    if(EmergencyDatabaseDao.updateReceiverSafeReturnMessageCurrentLocationAddress(fragment.activity, geoAddress.address, item.getSeq()) > 0) {
                        return 1;
                    }
                }
            }

            return 0;
        }

        /**
         * Removes its map entry before working, so a later scroll creates a new task instead of
         * moving this running one. Message 1 is sent whether or not an address was found, so the
         * list is redrawn either way.
         */
        @Override
        public void run() {
            ReceiverFriendAlarmFragment fragment = (ReceiverFriendAlarmFragment) fragmentRef.get();
            if(fragment==null || fragment.activity==null || fragment.activity.isFinishing()) return;

            fragment.priorityTasks.remove(String.valueOf(item.getSeq()));

            updateAddress();

            fragment.handler.sendEmptyMessage(1);
        }
    };

    /**
     * Message 1 redraws the list rows after geocoding; message 2 shows the sync button again.
     */
    private final Handler handler = new UpdateHandler(this);

    /**
     * Loads the rows of one session into the list and summary. The rows are collected in the
     * task's own list and handed to the adapter on the main thread.
     */
    private static class LocationLoadTask extends AsyncTask<Void,Void,Void> {

        WeakReference fragmentRef;
        List<ReceiverMainFragment.ShareLocationData> items = new ArrayList<>();
        int count = 0;

        String sessionId;

        public LocationLoadTask(ReceiverFriendAlarmFragment fragment, String sessionId) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.sessionId = sessionId;
        }

        /**
         * Drops queued geocode tasks from the previous session and empties the summary and list
         * (clearSummary also clears the adapter). It resets the folded share type to -1 before new
         * rows are folded in. It also cancels a pending re-show of the sync button, because
         * updateShareLocationStatus decides its visibility after the load.
         */
        @Override
        protected void onPreExecute() {
            ReceiverFriendAlarmFragment fragment = (ReceiverFriendAlarmFragment) fragmentRef.get();
            if(fragment==null || fragment.activity.isFinishing()) return;

            fragment.executor.clear();

            fragment.clearSummary();
            fragment.shareLocationType = -1;
            fragment.handler.removeMessages(2);

            logger.debug("list data ================ " + fragment.items.size() + " / " + fragment.shareLocationAdapter.getCount() );

            fragment.progress.show();
        }

        /**
         * Reads the session's rows ordered by identity descending. startItem and shareLocationType
         * are written here on the background thread. Any exception is logged, and the rows read up
         * to that point are still shown.
         */
        @Override
        protected Void doInBackground(Void... params) {
            ReceiverFriendAlarmFragment fragment = (ReceiverFriendAlarmFragment) fragmentRef.get();
            if(fragment==null || fragment.activity.isFinishing()) return null;

            // Sync record for this device with type 2. While that record is not yet synced, each
            // row's message id is compared with it.
            DeviceMessageSync messageSync = EmergencyDatabaseDao.getReceiverDeviceMessageSync(fragment.activity, fragment.deviceId, 2);
            DeviceMessageSync sync = messageSync;

            SQLiteDatabase db = new SmartCityDatabaseHelper(fragment.activity).getWritableDatabase();
            Cursor c = null;
            try{
                String[] columns = new String[] {"seq",
                        "session_id",
                        "type",
                        "provider",
                        "identity",
                        "start_loc_latitude",
                        "start_loc_longitude",
                        "start_loc_address",
                        "start_loc_accuracy",
                        "current_loc_latitude",
                        "current_loc_longitude",
                        "current_loc_address",
                        "current_loc_accuracy",
                        "start_timestamp",
                        "duration, show"}
                        ;
                c = db.query("receiver_share_location_message", columns, "session_id = ?", new String[]{ sessionId }, null, null, "identity desc");
                logger.info("[sl] fetch LoadDataTask message datas ... [" + c.getCount() + "]");

                while(c.moveToNext()) {
                    count++;

                    long seq = c.getLong(c.getColumnIndex("seq"));
                    String sessionId = c.getString(c.getColumnIndex("session_id"));
                    int type = c.getInt(c.getColumnIndex("type"));
                    int provider = c.getInt(c.getColumnIndex("provider"));
                    int identity = c.getInt(c.getColumnIndex("identity"));
                    // NULL coordinates and accuracies become 0, and NULL addresses become null. A
                    // latitude of 0 is treated below as "no location".
                    double fromLatitude = c.isNull(c.getColumnIndex("start_loc_latitude")) ? 0 : c.getDouble(c.getColumnIndex("start_loc_latitude"));
                    double fromLongitude =  c.isNull(c.getColumnIndex("start_loc_longitude")) ? 0 : c.getDouble(c.getColumnIndex("start_loc_longitude"));
                    String fromAddress = c.isNull(c.getColumnIndex("start_loc_address")) ? null : c.getString(c.getColumnIndex("start_loc_address"));
                    float fromAccuracy = c.isNull(c.getColumnIndex("start_loc_accuracy")) ? 0 : c.getFloat(c.getColumnIndex("start_loc_accuracy"));
                    double toLatitude =  c.isNull(c.getColumnIndex("current_loc_latitude")) ? 0 : c.getDouble(c.getColumnIndex("current_loc_latitude"));
                    double toLongitude = c.isNull(c.getColumnIndex("current_loc_longitude")) ? 0 : c.getDouble(c.getColumnIndex("current_loc_longitude"));
                    String toAddress = c.isNull(c.getColumnIndex("current_loc_address")) ? null : c.getString(c.getColumnIndex("current_loc_address"));
                    float toAccuracy = c.isNull(c.getColumnIndex("current_loc_accuracy")) ? 0 : c.getFloat(c.getColumnIndex("current_loc_accuracy"));
                    boolean show = c.getInt(c.getColumnIndex("show")) == 1;
                    long startTimestamp = c.getLong(c.getColumnIndex("start_timestamp"));
                    long duration = c.getLong(c.getColumnIndex("duration"));

                    if(sync != null && !sync.isSync()) {
                        // sync check
                        String dbMessageId = fragment.deviceId + "_2_" + seq;

                        if(dbMessageId.equals(sync.getDbSyncMessageId())) {
                            logger.debug("db sync message loaded. >> " + dbMessageId);
                            //sync update
                            EmergencyDatabaseDao.inserOrUpdateReceiverDeviceMessageSync(fragment.activity, fragment.deviceId, 2, dbMessageId, dbMessageId, null);
                            // Clearing sync stops the comparison for the remaining rows once the
                            // matching row has been recorded.
                            sync = null;
                        }
                    }

                    ReceiverMainFragment.ShareLocationData data = new ReceiverMainFragment.ShareLocationData(fragment.deviceId);
                    data.setSeq(seq);
                    data.setSessionId(sessionId);
                    data.setType(type);
                    data.setProvider(provider);
                    data.setIdentity(identity);
                    data.setShow(show);

                    // A start location is attached only when its latitude is non-zero, so a row
                    // with latitude 0 keeps no start location.
                    if(fromLatitude != 0) {
                        ReceiverMessage.LocationInfo fromLocation = new ReceiverMessage.LocationInfo();
                        fromLocation.setLatitude(fromLatitude);
                        fromLocation.setLongitude(fromLongitude);
                        fromLocation.setAddress(MapHelper.getLocaleSimpleAddress(fromAddress));
                        fromLocation.setAccuracy(fromAccuracy);

                        data.setStartLocation(fromLocation);
                    }

                    // Same rule for the current location. Rows without one are skipped by the
                    // geocoder and show no address.
                    if(toLatitude != 0) {
                        ReceiverMessage.LocationInfo toLocation = new ReceiverMessage.LocationInfo();

                        toLocation.setLatitude(toLatitude);
                        toLocation.setLongitude(toLongitude);
                        toLocation.setAddress(MapHelper.getLocaleSimpleAddress(toAddress));
                        toLocation.setAccuracy(toAccuracy);;

                        data.setCurrentLocation(toLocation);
                    }

                    data.setStartTimestamp(startTimestamp);
                    data.setDuration(duration);

                    // Both type 1 and type 2 rows set startItem; rows of any other type do not.
                    if(type == 1) {
                        fragment.startItem = data;
                    } else if(type == 2) {
                        fragment.startItem = data;
                    }

                    // Folds this row's type into the session's share type through AppHelper,
                    // starting from the -1 set in onPreExecute.
                    fragment.applyShareLocationType(type);

                    items.add(data);
                }

            }catch(Exception e) {
                logger.error("", e);
            }
            finally{
                SmartCityDatabaseHelper.close(c);
                SmartCityDatabaseHelper.close(db);
            }

            return null;
        }

        /**
         * The order matters here: updateShareLocationStatus fills currentTypeText before
         * updateSummaryValues copies that text into allText. An empty result hides the data
         * layout, and more than 100 rows turn on fast scrolling.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            ReceiverFriendAlarmFragment fragment = (ReceiverFriendAlarmFragment) fragmentRef.get();
            if(fragment==null || fragment.activity.isFinishing()) return;

            fragment.shareLocationAdapter.addAll(items);

            fragment.updateShareLocationStatus();

            if(!fragment.shareLocationAdapter.isEmpty()) {
                fragment.currentItem = (ReceiverMainFragment.ShareLocationData) fragment.shareLocationAdapter.getItem(0);
            }

            fragment.updateSummaryValues();
            fragment.progress.hide();

            if(fragment.shareLocationAdapter.isEmpty()) {
                fragment.dataLayout.setVisibility(View.GONE);
            } else {
                fragment.dataLayout.setVisibility(View.VISIBLE);
            }

            if(fragment.shareLocationAdapter.getCount() > 100) {
                fragment.listView.setFastScrollEnabled(true);
            }

            fragment.markNoSessions();
        }
    }
    /**
     * Created in initViews. reload() uses its null state to tell whether the views exist yet.
     */
    private LoadingDialog progress;

    /**
     * Builds the spinner's session list for the friend's device.
     */
    private static class SessionLoadTask extends AsyncTask<Void,Void,Void> {
        WeakReference fragmentRef;
        int count = 0;
        List<String> infos = new ArrayList<>();
        List<String> ids = new ArrayList<>();

        private SessionLoadTask(ReceiverFriendAlarmFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Clears both lists and both adapters and hides the data layout, so rows of the old
         * session are not shown while loading.
         */
        @Override
        protected void onPreExecute() {
            ReceiverFriendAlarmFragment fragment = (ReceiverFriendAlarmFragment) fragmentRef.get();
            if(fragment==null || fragment.activity.isFinishing()) return;

            fragment.progress.show();

            fragment.sessionInfos.clear();
            fragment.sessionIds.clear();

            fragment.shareLocationAdapter.clear();
            fragment.sessionAdapter.clear();

            fragment.shareLocationAdapter.notifyDataSetChanged();
            fragment.sessionAdapter.notifyDataSetChanged();
            fragment.dataLayout.setVisibility(View.GONE);
        }

        /**
         * Groups rows by session_id with seq descending and numbers the labels from the row count
         * down. For example, three sessions give "3. …", "2. …", "1. …", and the first row
         * (highest seq) gets 3.
         */
        @Override
        protected Void doInBackground(Void... params) {
            ReceiverFriendAlarmFragment fragment = (ReceiverFriendAlarmFragment) fragmentRef.get();
            if(fragment==null || fragment.activity.isFinishing()) return null;

            SQLiteDatabase db = new SmartCityDatabaseHelper(fragment.activity).getWritableDatabase();

            Cursor c = null;
            try{
                c = db.query("receiver_share_location_message", new String[]{"session_id", "start_timestamp"}, "device_id = ?", new String[]{ fragment.deviceId }, "session_id", null, "seq desc");
                int ix = c.getCount();
                logger.info("[sl] fetch message session id datas ... [" + c.getCount() + "]");

                while(c.moveToNext()) {
                    count++;

                    String sessionId = c.getString(c.getColumnIndex("session_id"));
                    long timestamp =  c.getLong(c.getColumnIndex("start_timestamp"));

                    final String dateText = DateUtils.getDateTime(2, 2, new Date(timestamp));

                    infos.add(ix + ". " + dateText);
                    ids.add(sessionId);

                    ix--;
                }

                // With no sessions, a single placeholder entry with id "empty" is added.
                // selectSessionData and getSessionIdCount recognise that id.
                if(infos.isEmpty()) {
                    infos.add(fragment.getString(StringRes.src_f_rmsl_no_sharelocation_message));
                    ids.add("empty");
                }

            }catch(Exception e) {
                logger.error("", e);
            }
            finally{
                SmartCityDatabaseHelper.close(c);
                SmartCityDatabaseHelper.close(db);
            }

            return null;
        }

        /**
         * Fills the lists that back the spinner adapter, then invalidates the options menu so the
         * activity rebuilds it for the new session list.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            ReceiverFriendAlarmFragment fragment = (ReceiverFriendAlarmFragment) fragmentRef.get();
            if(fragment==null || fragment.activity.isFinishing()) return;

            fragment.sessionInfos.addAll(infos);
            fragment.sessionIds.addAll(ids);
            fragment.sessionAdapter.notifyDataSetChanged();
            fragment.progress.hide();

            fragment.activity.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Hidden while a sync request is pending, and set to GONE when sharing is finished.
     */
    private ImageButton locationSyncBtn;

    /**
     * Folded share state of the current session's rows; it is -1 before a load.
     */
    private int shareLocationType;

    /**
     * Created with the fragment, so it is bound to the main thread's looper. It holds the fragment
     * weakly and ignores messages once the fragment is gone or the activity is finishing.
     */
    private static class UpdateHandler extends Handler{

        private final WeakReference fragmentRef;

        private UpdateHandler(ReceiverFriendAlarmFragment fragment) {
            this.fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ReceiverFriendAlarmFragment fragment = (ReceiverFriendAlarmFragment) fragmentRef.get();
            if(fragment==null || fragment.activity.isFinishing()) return;

            logger.debug("handleMessage() >> " + getClass() + " >> " + msg.what);
            switch(msg.what) {

                case 1 :
                    // 주소 업데이트 요청이 들어오면 어댑터 새로고침
                    fragment.shareLocationAdapter.notifyDataSetChanged();
                    break;

                case 2:
                    fragment.locationSyncBtn.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    public ReceiverFriendAlarmFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * List adapter over items. It reuses convertView as a ShareLocationRowView and fills it from
     * the row at that position.
     */
    private class ShareLocationAdapter extends ArrayAdapter {

        private final int layoutResId;

        public ShareLocationAdapter(int layoutResId) {
            super(activity, layoutResId, items);
            this.layoutResId = layoutResId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ShareLocationRowView rowView = (ShareLocationRowView) convertView;

            if (rowView == null) {
                rowView = new ShareLocationRowView(layoutResId);
            }

            ReceiverMainFragment.ShareLocationData item = (ReceiverMainFragment.ShareLocationData) getItem(position);

            // The shown time is start plus duration in milliseconds. For example, a start of
            // 10:00:00 and a duration of 90000 show 10:01:30 with its AM/PM marker.
            rowView.currentTimeText.setText(DateUtils.getDateTime("a h:mm:ss", new Date(item.getStartTimestamp() + item.getDuration())));
            rowView.currentLocAddressText.setText(item.getCurrentLocation() == null ? null : item.getCurrentLocation().getAddress());
            rowView.typeText.setText(EmergencyUtils.getSafeReturnType(getContext(), item.getType()));

            // Provider 1 gets one icon; any other value gets the second icon.
            rowView.providerImage.setImageResource(item.getProvider() == 1 ? DrawableRes.icons_provider1 : DrawableRes.icons_provider2);

            rowView.seqText.setText(String.valueOf(item.getIdentity()));
            rowView.setSelected(item.isSelected());

            rowView.typeBackLayout.setBackgroundResource(EmergencyUtils.getShareLocationTypeResourceId(item.getType()));

            return rowView;
        }
    }

    /**
     * Inflates the row layout into itself and keeps its child views, so getView does not look them
     * up on each bind.
     */
    private class ShareLocationRowView extends LinearLayout {
        private final FrameLayout typeBackLayout;
        private final TextView seqText;
        private final TextView currentTimeText;
        private final TextView typeText;
        private final TextView currentLocAddressText;
        private final ImageView providerImage;

        public ShareLocationRowView(int layoutResId) {
            super(activity);

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(layoutResId, this, true);

            typeBackLayout = (FrameLayout) view.findViewById(ViewIds.typeBackLayout);

            seqText = (TextView) view.findViewById(ViewIds.seqText);

            currentTimeText = (TextView) view.findViewById(ViewIds.currentTimeText);
            typeText= (TextView) view.findViewById(ViewIds.typeText);
            currentLocAddressText = (TextView) view.findViewById(ViewIds.currentLocAddressText);
            providerImage = (ImageView) view.findViewById(ViewIds.providerImage);
        }
    }

    private boolean noSessions;

    /**
     * Resets the summary texts and, when the list is not empty, clears the adapter, which also
     * empties items.
     */
    private void clearSummary() {

        currentTypeText.setText(null);
        startLocAddressText.setText(null);
        durationText.setText("-");
        movedDistanceText.setText(null);
        allText.setText(null);

        if(!shareLocationAdapter.isEmpty())
            shareLocationAdapter.clear();
    }

    /**
     * Does nothing when startItem is null and the list has rows. The distance is recomputed only
     * when the current row differs from the start row and has a current location; otherwise the
     * text already shown is reused, which is empty after clearSummary. allText joins distance,
     * status and elapsed time, separated by four non-breaking spaces.
     */
    private void updateSummaryValues() {

        logger.debug(">>>>>>>>>>>>>>friend updateSummaryValues " + startItem);

        if(shareLocationAdapter.isEmpty()) {
            clearSummary();
        } else if( startItem!=null){

            startLocAddressText.setText(startItem.getStartLocation().getAddress());
            if(currentItem!=null) {
                durationText.setText(DateUtils.getDurationFormat(currentItem.getDuration()));

                String movedDistance = movedDistanceText.getText().toString();
                if(!startItem.equals(currentItem) && currentItem.getCurrentLocation() != null) {
                    double distance = GeoUtils.distance(startItem.getStartLocation().getLatitude(), startItem.getStartLocation().getLongitude(),
                            currentItem.getCurrentLocation().getLatitude(), currentItem.getCurrentLocation().getLongitude());
                    movedDistanceText.setText(DistanceFormatter.formatDistance(distance));
                    movedDistance = movedDistanceText.getText().toString();
                }

                allText.setText(Html.fromHtml(String.format("%s&nbsp;&nbsp;&nbsp;&nbsp;" +
                                getString(StringRes.layout_f_rmsl_current_status) + " %s&nbsp;&nbsp;&nbsp;&nbsp;" +
                                getString(StringRes.layout_f_rmsl_elapsed_time) + " %s"
                        , movedDistance
                        , currentTypeText.getText().toString()
                        , DateUtils.getDurationFormat(currentItem.getDuration()))
                ));

            }
        }
    }

    /**
     * Wires all views and adapters first and starts the session load last, so the tasks find the
     * adapters and texts ready.
     */
    private void initViews(View container) {

        progress = new LoadingDialog(activity);

        dataLayout = (LinearLayout) container.findViewById(ViewIds.dataLayout);
        locationSyncBtn = (ImageButton) container.findViewById(ViewIds.locationSyncBtn);

        locationSyncBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing happens when no session is selected.
                int position = sessionIdSpinner.getSelectedItemPosition();
                if(position == AdapterView.INVALID_POSITION) return;

                locationSyncBtn.setVisibility(View.INVISIBLE);

                String sessionId = sessionIds.get(position);

                // Hides the button and asks through a local broadcast for a sync of this session,
                // with type 2.
                Intent i = new Intent("com.lanravex.android.emergency.service.receiver.ACTION_SHARE_LOCATION_SYNC");
                i.putExtra("type", 2);
                i.putExtra("deviceId", deviceId);
                i.putExtra("sessionId", sessionId);

                LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
                // show the button again after 5 seconds
                handler.removeMessages(2);

                // removeMessages is called just before this, so repeated taps restart the 5000 ms
                // timer instead of stacking re-shows.
                handler.sendEmptyMessageDelayed(2, 5000);
            }
        });

        sessionIdSpinner = (Spinner) container.findViewById(ViewIds.sessionIdSpinner);

        sessionAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, sessionInfos);

        sessionIdSpinner.setAdapter(sessionAdapter);

        sessionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sessionIdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes sessionIds, which stays aligned with the spinner's labels.
                String sessionId = sessionIds.get(position);
                logger.debug("session id >> " + sessionId);

                selectSessionData(sessionId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        listView = (ListView) container.findViewById(ViewIds.listView);

        shareLocationAdapter = new ShareLocationAdapter(LayoutRes.fragment_receiver_main_share_location_list_row);

        listView.setAdapter(shareLocationAdapter);

        // Geocoding starts only when scrolling stops, for a fixed window of five rows from the
        // first visible one. For example, with first visible 8 and 10 rows in total, only indexes
        // 8 and 9 are checked before the total check breaks the loop.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                logger.debug("sc " + scrollState);

                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    int firstVisibleItem = view.getFirstVisiblePosition();
                    int visibleItemCount = 5;
                    int totalItemCount = shareLocationAdapter.getCount();

                    if(totalItemCount > 0) {
                        logger.debug("os firstVisibleItem=" + firstVisibleItem + " visibleItemCount=" + visibleItemCount + " totalItemCount=" + totalItemCount);
                        for(int ix=firstVisibleItem, rowCnt = firstVisibleItem + visibleItemCount; ix<rowCnt; ix++) {
                            if(totalItemCount < ix + 1) break;

                            ReceiverMainFragment.ShareLocationData item = (ReceiverMainFragment.ShareLocationData) shareLocationAdapter.getItem(ix);
                            if(item.getCurrentLocation() == null || item.getCurrentLocation().getAddress() != null) continue;

                            String seqValue = String.valueOf(item.getSeq());

                            // A task that is still queued is handed to executor.moveFirst instead
                            // of being queued a second time.
                            if(priorityTasks.containsKey(seqValue)) {
                                GeoAddressTask task = priorityTasks.get(seqValue);
                                executor.moveFirst(task);
                                logger.debug("\t\t[" + ix + "] priority change >> seq = " + seqValue + "priority=" + task.getPriority());
                                continue;
                            }

                            logger.debug("\t\t[" + ix + "] new priority task >> seq = " + seqValue);
                            // The new task registers itself in priorityTasks in its constructor.
                            executor.execute(new GeoAddressTask(priorityCounter.incrementAndGet(), ReceiverFriendAlarmFragment.this, item));
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Clears the previous row's flag, shows the tapped row on the map, marks it, and
                // redraws so the row's selected state updates.
                ReceiverMainFragment.ShareLocationData item = (ReceiverMainFragment.ShareLocationData) shareLocationAdapter.getItem(position);

                // 이전 값을 선택취소
                if(selectedItem!=null) {
                    selectedItem.setSelected(false);
                }

                activity.showMap(item);

                selectedItem = item;
                selectedItem.setSelected(true);

                // 체크표시 갱신
                shareLocationAdapter.notifyDataSetChanged();

             }
        });

        currentTypeText = (TextView) container.findViewById(ViewIds.currentTypeText);
        startLocAddressText = (TextView) container.findViewById(ViewIds.startLocAddressText);
        durationText = (TextView) container.findViewById(ViewIds.durationText);
        movedDistanceText = (TextView) container.findViewById(ViewIds.movedDistanceText);
        allText = (TextView) container.findViewById(ViewIds.allText);

        loadSessionList();
    }

    /**
     * Runs SessionLoadTask through BackgroundExecutor; its results reach the spinner in
     * onPostExecute.
     */
    private void loadSessionList() {
        logger.debug("load deviceId >>>>>>>>>>>>>>>>>>>>>>>> " + deviceId);
        BackgroundExecutor.execute(new SessionLoadTask(this));
    }

    /**
     * AppHelper combines the value folded so far with this row's type.
     */
    private void applyShareLocationType(int shareLocationType) {
        this.shareLocationType = AppHelper.getLastShareLocationType(this.shareLocationType, shareLocationType);
    }

    /**
     * The host activity must be a FriendAlarmReceiverMainActivity, and the arguments must be
     * present with the "friendDeviceID" key. The executor and deviceId are set before initViews,
     * which starts the session load and sets up the scroll listener that uses them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (FriendAlarmReceiverMainActivity) getActivity();

        executor = new TaskExecutor(2);

        deviceId = getArguments().getString("friendDeviceID");

        View view = inflater.inflate(LayoutRes.fragment_receiver_main_share_location, container, false);

        initViews(view);

        return view;
    }

    /**
     * Drops pending handler messages, including a delayed re-show of the sync button, forgets
     * queued tasks and shuts down the executor. A new executor is created the next time the view
     * is built.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        handler.removeCallbacksAndMessages(null);

        priorityTasks.clear();

        if(executor!=null) executor.shutdown();
    }

    /**
     * Returns false when no session is selected. Otherwise it removes the entry from both lists at
     * the same index and deletes that session's rows from the database.
     */
    public boolean deleteSelectedSessionMessage() {
        int pos = sessionIdSpinner.getSelectedItemPosition();
        if(pos != AdapterView.INVALID_POSITION) {
            String selectedSessionInfo = sessionInfos.remove(pos);

            String selectedSessionId = sessionIds.remove(pos);
            logger.debug("delete session " + selectedSessionInfo + " value >> " + selectedSessionId);
            EmergencyDatabaseDao.deleteReceiverShareLocationMessageWithSessionId(activity, selectedSessionId);

            sessionAdapter.remove(selectedSessionId);

            clearSummary();

            // When the deleted entry was at position 0, the spinner stays at 0, so the next
            // session's load is started here instead of waiting for the selection listener.
            if(sessionIdSpinner.getCount() > 0) {
                sessionIdSpinner.setSelection(0);
                int selectedPosition = sessionIdSpinner.getSelectedItemPosition();
                if(pos == 0 && selectedPosition !=AdapterView.INVALID_POSITION) selectSessionData(sessionIds.get(selectedPosition));
            } else {
                // sessions reload
                loadSessionList();
            }

            // Invalidates the options menu so the activity rebuilds it after the deletion.
            activity.supportInvalidateOptionsMenu();

            return true;
        }

        return false;
    }

    /**
     * The placeholder id only marks that there are no sessions and loads nothing. startItem and
     * currentItem are reset before a load so the summary does not mix two sessions.
     */
    private synchronized void selectSessionData(String sessionId) {

        if(sessionId.equals("empty")) {
            markNoSessions();
            return;
        }

        startItem = null;
        currentItem = null;

        BackgroundExecutor.execute(new LocationLoadTask(this, sessionId));
    }

    private void markNoSessions() {
        noSessions = true;
    }

    /**
     * A finished share sets the button to GONE and the status to the end label; otherwise the
     * button is shown with the in-progress label.
     */
    private void updateShareLocationStatus() {

        boolean radioOff = AppHelper.isShareLocationFinished(shareLocationType);

        if(radioOff) {
            locationSyncBtn.setVisibility(View.GONE);
        } else {
            locationSyncBtn.setVisibility(View.VISIBLE);
        }

        currentTypeText.setText(getString(radioOff ? StringRes.end : StringRes.src_f_rmsl_ing));
    }

    /**
     * Returns the live backing list, so it changes whenever the adapter changes.
     */
    public List<?> getItemList() {

        return items;
    }

    /**
     * Returns null when nothing is selected, and may return the placeholder id "empty".
     */
    public String getSelectedSessionId() {
        int selectedPosition = sessionIdSpinner.getSelectedItemPosition();
        if(selectedPosition !=AdapterView.INVALID_POSITION) return sessionIds.get(selectedPosition);

        return null;
    }

    public String getSelectedSessionInfo() {
        int selectedPosition = sessionIdSpinner.getSelectedItemPosition();
        if(selectedPosition !=AdapterView.INVALID_POSITION) return sessionInfos.get(selectedPosition);

        return null;
    }

    @Override
    public View getListView() {
        return listView;
    }

    /**
     * Returns 0 while the placeholder entry is present or before the spinner exists.
     */
    public int getSessionIdCount() {
        return !sessionIds.contains("empty") && sessionIdSpinner != null ? sessionIdSpinner.getCount() : 0;
    }

    /**
     * progress is null until initViews runs. In that case only the flags are reset, and the list
     * loads later from initViews.
     */
    public void reload() {
        noSessions = false;
        reloading = true;
        if(progress==null) {
            return;
        }
        loadSessionList();
    }
}
