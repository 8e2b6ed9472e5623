/*
 * Shows the shared-location messages stored for the current device, grouped into sessions: a
 * spinner lists the sessions, a list shows one session's messages newest first, and summary views
 * show the start address, elapsed time, moved distance and status. Loading happens in two stages
 * on background tasks. SessionListLoader fills the parallel sessionIds and sessionInfos lists, and
 * choosing a spinner entry runs MessageLoader, which reads that session's rows into the adapter
 * and then refreshes the summary and the map. Live messages arrive through insertIfSelected, and
 * GeoAddressTask jobs on taskExecutor fill in missing addresses and ask MessageHandler to redraw
 * the list. The static nested tasks hold the fragment weakly and reach its state through the
 * static accessors at the end.
 */
package com.lanravex.android.emergency.activity.user.receiver;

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

import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainFragment.ListViewListener;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainFragment.ListViewProvider;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainFragment.ShareLocationData;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;

import app.config.DrawableRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;

import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.http.database.SmartCityDatabaseHelper;

import app.widget.LoadingDialog;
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

import app.util.AppHelper;
import app.util.BackgroundExecutor;
import app.util.DateUtils;
import app.util.DistanceFormatter;
import app.util.EmergencyUtils;
import app.util.GeoUtils;
import app.util.MapHelper;
import app.util.TaskExecutor;

/**
 * Implements ListViewProvider so the host can get the list view. The host's ListViewListener is
 * told through notifyLoadFinished when a load finishes.
 */
public class ShareLocationFragment extends Fragment implements ListViewProvider {
    private static final Logger logger = Logger.getLogger(ShareLocationFragment.class);

    private ReceiverMainActivity activity;

    /**
     * Shown while either loader runs and hidden in each loader's onPostExecute.
     */
    private LoadingDialog loadingIndicator;

    private LinearLayout dataLayout;
    private TextView currentTypeText;
    private TextView startLocAddressText;
    private TextView durationText;
    private TextView movedDistanceText;
    private TextView allText;
    private ImageButton locationSyncButton;

    private ListView listView;
    private ShareLocationAdapter listAdapter;

    private Spinner sessionIdSpinner;
    /**
     * Display labels for the spinner, kept index-aligned with sessionIds. Every add or remove must
     * touch both lists at the same position.
     */
    private final List<String> sessionInfos = new ArrayList<String>();
    /**
     * Session ids that match sessionInfos by index. When the device has no sessions, this holds
     * the single placeholder value "empty".
     */
    private final List<String> sessionIds = new ArrayList<String>();
    private ArrayAdapter<String> sessionAdapter;

    /**
     * Set by MessageLoader from rows of type 1 or 2. Its start location supplies the summary's
     * start address and the origin for the moved distance.
     */
    private ShareLocationData firstItem;
    /**
     * Newest item of the shown session: item 0 after a load, or the last message inserted live
     * through insertIfSelected.
     */
    private ShareLocationData currentItem;
    /**
     * Backing store of listAdapter, so getItemList returns the same rows the list shows. Being
     * copy-on-write, it can be read while it is being changed.
     */
    private final List<ShareLocationData> itemList = new CopyOnWriteArrayList<ShareLocationData>();
    /**
     * Row that is highlighted in the list and was last handed to the activity's map. The code
     * clears the previous item's selected flag before setting the new one.
     */
    private ShareLocationData selectedItem;

    private boolean reloadRequested;
    private boolean mapPending;
    private ListViewListener listener;
    /**
     * False until the first load after creation or reload finishes; it decides whether onLoaded or
     * onRefreshed is sent.
     */
    private boolean loaded;

    /**
     * Status of the shown session, built by AppHelper from each message type in turn.
     * MessageLoader resets it to -1 before a session loads.
     */
    private int shareLocationType;

    /**
     * Source of increasing priority values for each GeoAddressTask.
     */
    private final AtomicInteger taskSequence = new AtomicInteger(0);
    /**
     * Queue for GeoAddressTask jobs; the scroll listener can move a queued task to the front.
     */
    private TaskExecutor taskExecutor;

    /**
     * Geocoding tasks that were created but have not started yet, keyed by the item's seq as a
     * string. A task adds itself when constructed and removes itself when it runs, and a later
     * task for the same seq replaces the earlier entry.
     */
    private final Map<String, GeoAddressTask> pendingPriorityTasks = new ConcurrentHashMap<String, GeoAddressTask>();

    /**
     * Handles message 1, which redraws the list, and message 2, which shows the sync button again.
     */
    private final Handler handler = new MessageHandler(this);

    /**
     * Device whose sessions are shown. It is read from the activity in onCreateView and reload,
     * and used in the database queries and the sync broadcast.
     */
    private String deviceId;

    /**
     * The new value comes from AppHelper given both the previous and the incoming type, so the
     * result depends on the order in which messages are fed in.
     */
    private void updateLastShareLocationType(int nextType) {
        this.shareLocationType = AppHelper.getLastShareLocationType(this.shareLocationType, nextType);
    }

    /**
     * Blanks the summary views, showing "-" for duration, and empties the list. Clearing the
     * adapter also empties itemList, because itemList backs the adapter.
     */
    private void clearSummary() {
        this.currentTypeText.setText(null);
        this.startLocAddressText.setText(null);
        this.durationText.setText("-");
        this.movedDistanceText.setText(null);
        this.allText.setText(null);

        if (!this.listAdapter.isEmpty()) {
            this.listAdapter.clear();
        }
    }

    /**
     * The "empty" placeholder loads nothing, but it still runs the map step and reports the load
     * as finished so the listener is notified. For a real session, firstItem and currentItem are
     * cleared before MessageLoader fills them again.
     */
    private synchronized void loadSessionDetails(String sessionId) {
        if (sessionId.equals("empty")) {
            this.markMapPending();
            notifyLoadFinished();
            return ;
        }

        this.firstItem = null;
        this.currentItem = null;

        BackgroundExecutor.execute(new MessageLoader(this, sessionId));
    }

    /**
     * The first finished load after creation or reload fires onLoaded; later loads fire
     * onRefreshed.
     */
    private void notifyLoadFinished() {
        if (!loaded) {
            listener.onLoaded(this);
        } else {
            listener.onRefreshed(this);
        }
        loaded = true;
    }

    /**
     * The loader queries by deviceId, so deviceId must be set before this runs.
     */
    private void loadDeviceSessions() {
        logger.debug("load deviceId >>>>>>>>>>>>>>>>>>>>>>>> " + this.deviceId);

        BackgroundExecutor.execute(new SessionListLoader(this));
    }

    private void markMapPending() {
        mapPending = true;

        showShareLocationMap();
    }

    /**
     * Acts only when the activity is showing the map and the list has rows. Item 0 is used because
     * rows are ordered newest first, so the newest message is highlighted and handed to the
     * activity. lastPosition serves only as the non-empty check.
     */
    private void showShareLocationMap() {

        logger.debug(">>>>>>>>>>>>>>>> showShareLocationMap >>>>>>>>> " + this.activity.isShowMap());
        if (this.activity.isShowMap()) {

            int lastPosition = this.listAdapter.getCount() - 1;

            logger.debug(">>>>>>>>>>>>>>>> showShareLocationMap item adapter  " +  lastPosition);
            if (lastPosition >= 0) {
                ShareLocationData data = this.listAdapter.getItem(0);
                if (selectedItem != null) {
                    selectedItem.setSelected(false);
                }
                this.activity.addSessionData(data);
                selectedItem = data;
                selectedItem.setSelected(true);

                this.listAdapter.notifyDataSetChanged();

            }
        }
    }

    /**
     * The sync button is hidden once AppHelper reports the session finished. The status text
     * switches between the finished string and the in-progress string.
     */
    private void updateShareLocationStatus() {
        boolean isFinished = AppHelper.isShareLocationFinished(shareLocationType);
        if (isFinished) {
            locationSyncButton.setVisibility(View.GONE);
        } else {
            locationSyncButton.setVisibility(View.VISIBLE);
        }

        currentTypeText.setText(getString(isFinished ? StringRes.end : StringRes.src_f_rmsl_ing));

        logger.debug(">>>>>>>>>>>>>>>>>> SL showType " + currentTypeText.getText().toString());
    }

    /**
     * An empty list clears the summary. Otherwise the start address needs firstItem, and time,
     * distance and the combined line also need currentItem.
     */
    private void updateSummaryValues() {
        logger.debug(">>>>>>>>>>>>>> updateSummaryValues " + this.firstItem);
        if (this.listAdapter.isEmpty()) {
            clearSummary();
        } else if (this.firstItem != null) {
            this.startLocAddressText.setText(this.firstItem.getStartLocation().getAddress());

            if (this.currentItem != null) {
                this.durationText.setText(DateUtils.getDurationFormat(
                        this.currentItem.getDuration()));

                // Starts from the distance already on screen. When the first and current items are
                // the same, or the current item has no location, the previous distance text is
                // kept.
                String distance = this.movedDistanceText.getText().toString();

                if (!this.firstItem.equals(this.currentItem) && this.currentItem.getCurrentLocation() != null) {
                    // Distance in meters from the first item's start point to the current item's
                    // location, which is then formatted for display.
                    double meters = GeoUtils.distance(this.firstItem.getStartLocation().getLatitude(),
                            this.firstItem.getStartLocation().getLongitude(),
                            this.currentItem.getCurrentLocation().getLatitude(),
                            this.currentItem.getCurrentLocation().getLongitude());

                    this.movedDistanceText.setText(DistanceFormatter.formatDistance(meters));
                    distance = this.movedDistanceText.getText().toString();
                }
                // Combined line of distance, status text and elapsed time, with four non-breaking
                // spaces between parts, rendered as HTML.
                this.allText.setText(Html.fromHtml(String.format("%s&nbsp;&nbsp;&nbsp;&nbsp;"
                                + getString(StringRes.layout_f_rmsl_current_status)
                                + " %s&nbsp;&nbsp;&nbsp;&nbsp;" + getString(StringRes.layout_f_rmsl_elapsed_time) + " %s",
                        distance,
                        this.currentTypeText.getText().toString(),
                        DateUtils.getDurationFormat(this.currentItem.getDuration()))));
            }
        }
    }

    /**
     * Binds the views and wires the listeners, then starts the session load. Both adapters must
     * exist before loadDeviceSessions runs, because SessionListLoader clears them.
     */
    private void initViews(View rootView) {
        loadingIndicator = new LoadingDialog(activity);

        dataLayout = (LinearLayout)rootView.findViewById(ViewIds.dataLayout);
        locationSyncButton = (ImageButton)rootView.findViewById(ViewIds.locationSyncBtn);

        locationSyncButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View buttonView) {
                // A spinner with no selection returns -1, which leaves no session to sync.
                int position = sessionIdSpinner.getSelectedItemPosition();
                if(position == -1) return;

                // The button stays hidden until handler message 2 shows it again, so it cannot be
                // tapped again in the meantime.
                locationSyncButton.setVisibility(View.INVISIBLE);

                String sessionId = sessionIds.get(position);

                // The local broadcast carries type 2, the device id and the selected session id to
                // whatever receiver handles this action.
                Intent syncIntent = new Intent("com.lanravex.android.emergency.service.receiver.ACTION_SHARE_LOCATION_SYNC");
                syncIntent.putExtra("type", 2);
                syncIntent.putExtra("deviceId", deviceId);
                syncIntent.putExtra("sessionId", sessionId);

                LocalBroadcastManager.getInstance(activity).sendBroadcast(syncIntent);

                // re-enable the sync button after 5 seconds
                handler.removeMessages(2);
                handler.sendEmptyMessageDelayed(2, 5000L);
            }
        });
        /////////////////////////////////////////////////////////////////////////////////////
        // sessionIdSpinner
        /////////////////////////////////////////////////////////////////////////////////////
        sessionIdSpinner = (Spinner)rootView.findViewById(ViewIds.sessionIdSpinner);

        // Create an ArrayAdapter over the session infos using a default spinner layout
        this.sessionAdapter = new ArrayAdapter<String>(this.activity,
                android.R.layout.simple_spinner_item, this.sessionInfos);
        sessionIdSpinner.setAdapter(this.sessionAdapter);
        // Specify the layout to use when the list of choices appears
        this.sessionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sessionIdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // position indexes sessionIds because the spinner shows sessionInfos in the same
                // order.
                String sessionId = sessionIds.get(position);

                logger.debug("session id >> " + sessionId);

                loadSessionDetails(sessionId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        /////////////////////////////////////////////////////////////////////////////////////
        // listView
        /////////////////////////////////////////////////////////////////////////////////////
        this.listView = (ListView)rootView.findViewById(ViewIds.listView);
        // Built over itemList, so list changes and adapter changes are the same thing.
        this.listAdapter = new ShareLocationAdapter(LayoutRes.fragment_receiver_main_share_location_list_row);
        this.listView.setAdapter(this.listAdapter);

        // When scrolling stops, queued geocoding for the rows near the top of the screen is moved
        // ahead, so their addresses appear first.
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                logger.debug("sc " + scrollState);
                if (scrollState == SCROLL_STATE_IDLE) {
                    int firstVisibleItem = absListView.getFirstVisiblePosition();
                    // Fixed window of five rows from the first visible one. With first visible 10,
                    // positions 10 to 14 are checked; with only 12 rows, the loop stops after
                    // position 11.
                    int visibleItemCount = 5;
                    int totalItemCount = listAdapter.getCount();

                    // Reprioritizing happens only while geocoding work is queued; with nothing
                    // pending, an idle scroll does nothing.
                    if (!pendingPriorityTasks.isEmpty()) {
                        logger.debug("os firstVisibleItem=" + firstVisibleItem + " visibleItemCount=" + visibleItemCount + " totalItemCount=" + totalItemCount);

                        for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
                            if (totalItemCount < (i + 1))
                                break;

                            ShareLocationData item = listAdapter.getItem(i);

                            if (item.getCurrentLocation() == null || item.getCurrentLocation().getAddress() != null)
                                continue; // 이미 보여졌던 것임.

                            String key = String.valueOf(item.getSeq());

                            // A queued task for this row is moved to the head of the executor. A
                            // row without one gets a new task with the next sequence value.
                            if (pendingPriorityTasks.containsKey(key)) {
                                GeoAddressTask task = pendingPriorityTasks.get(key);
                                taskExecutor.moveFirst(task);
                                logger.debug("\t\t[" + i + "] priority change >> seq = " + key + "priority=" + task.getPriority());
                            } else {
                                logger.debug("\t\t[" + i + "] new priority task >> seq = " + key);
                                taskExecutor.execute(new GeoAddressTask(taskSequence.incrementAndGet(), ShareLocationFragment.this, item));
                            }
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });

        // Tapping a row moves the highlight to it and sends it to the activity's map, using the
        // same steps showShareLocationMap uses for item 0.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                ShareLocationData data = listAdapter.getItem(position);
                if (selectedItem != null) {
                    selectedItem.setSelected(false);
                }
                activity.addSessionData(data);
                selectedItem = data;
                selectedItem.setSelected(true);

                listAdapter.notifyDataSetChanged();
            }
        });

        currentTypeText = (TextView)rootView.findViewById(ViewIds.currentTypeText);
        startLocAddressText = (TextView)rootView.findViewById(ViewIds.startLocAddressText);
        durationText = (TextView)rootView.findViewById(ViewIds.durationText);
        movedDistanceText = (TextView)rootView.findViewById(ViewIds.movedDistanceText);
        allText = (TextView)rootView.findViewById(ViewIds.allText);

        // Runs last so that every view the loader touches is already bound.
        loadDeviceSessions();
    }

    /**
     * Adds a live message only when its session is the one selected in the spinner. It returns
     * false for an unknown session, for no selection, or for a different session. On insert, the
     * message goes to the top, becomes currentItem, and updates the status and summary; its
     * address is either resolved in the background or, if present, simplified in place.
     */
    boolean insertIfSelected(ShareLocationData data) {
        if (!this.sessionIds.contains(data.getSessionId())) {
            return false;
        }

        int position = sessionIdSpinner.getSelectedItemPosition();
        if (position == -1) {
            return false;
        }

        if (this.sessionIds.get(position).equals(data.getSessionId())) {
            // Position 0 keeps the newest-first order that MessageLoader uses.
            this.listAdapter.insert(data, 0);

            updateLastShareLocationType(data.getType());
            updateShareLocationStatus();

            this.currentItem = data;
            updateSummaryValues();

            if (data.getCurrentLocation().getAddress() == null) {
                taskExecutor.execute(new GeoAddressTask(taskSequence.incrementAndGet(), ShareLocationFragment.this, data));
            } else {
                data.getCurrentLocation().setAddress(MapHelper.getLocaleSimpleAddress(
                        data.getCurrentLocation().getAddress()));
            }

            taskExecutor.execute(new GeoAddressTask(taskSequence.incrementAndGet(), ShareLocationFragment.this, data));
            return true;
        }

        return false;
    }

    /**
     * Deletes the selected session from the spinner lists and the database, then shows the next
     * session or reloads. It returns false when nothing is selected.
     */
    public boolean deleteSelectedSessionMessage() {
        int position = this.sessionIdSpinner.getSelectedItemPosition();
        if (position != -1) {
            // Both lists are removed at the same index to keep them aligned.
            String sessionInfo = this.sessionInfos.remove(position);
            String sessionId = this.sessionIds.remove(position);

            logger.debug("delete session " + sessionInfo + " value >> " + sessionId + ""
            );

            EmergencyDatabaseDao.deleteReceiverShareLocationMessageWithSessionId(this.activity, sessionId);

            this.sessionAdapter.remove(sessionId);

            clearSummary();

            // When sessions remain, the first is selected. If the deleted entry was at position 0,
            // the index does not change, so details for the entry now at position 0 are loaded
            // here directly.
            if (this.sessionIdSpinner.getCount() > 0) {
                this.sessionIdSpinner.setSelection(0);

                int currentPosition = this.sessionIdSpinner.getSelectedItemPosition();
                if (position == 0 && currentPosition != -1) {
                    loadSessionDetails(this.sessionIds.get(currentPosition));
                }
            } else {
                // With no sessions left, reloading the list brings back the "empty" placeholder.
                loadDeviceSessions();
            }

            // The options menu is rebuilt because the session count changed.
            this.activity.supportInvalidateOptionsMenu();

            return true;
        }

        return false;
    }

    /**
     * Same list that backs listAdapter.
     */
    public List<?> getItemList() {
        return this.itemList;
    }

    @Override
    public View getListView() {
        return this.listView;
    }

    /**
     * Returns null when the spinner has no selection; getSelectedSessionInfo below follows the
     * same rule.
     */
    public String getSelectedSessionId() {
        int position = sessionIdSpinner.getSelectedItemPosition();
        return position != -1 ? this.sessionIds.get(position) : null;
    }

    public String getSelectedSessionInfo() {
        int position = sessionIdSpinner.getSelectedItemPosition();
        return position != -1 ? this.sessionInfos.get(position) : null;
    }

    /**
     * Returns zero while only the "empty" placeholder is listed or before the spinner exists;
     * otherwise it is the spinner's entry count.
     */
    public int getSessionIdCount() {
        int count = 0;

        if(!this.sessionIds.contains("empty") && this.sessionIdSpinner != null) {
            count = this.sessionIdSpinner.getCount();
        }

        return count;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    ////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement ListViewListener, or this cast throws
        // ClassCastException.
        listener = (ListViewListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be a ReceiverMainActivity. The executor and deviceId are set
        // before initViews, because initViews starts the session load that queries by deviceId.
        this.activity = (ReceiverMainActivity)getActivity();

        this.taskExecutor = new TaskExecutor(2);

        this.deviceId = activity.getCurrentDeviceId();

        View rootView = inflater.inflate(LayoutRes.fragment_receiver_main_share_location, container, false);

        this.initViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops pending list redraws and the delayed sync-button message, empties the pending-task
        // map and shuts down the executor.
        this.handler.removeCallbacksAndMessages(null);
        this.pendingPriorityTasks.clear();

        if (this.taskExecutor != null) {
            this.taskExecutor.shutdown();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        logger.debug(">>>>>>>>>>>>>>>>> shoare location resume isshowMap: " + this.activity.isShowMap());
        // When the map is showing on return, the newest row is highlighted and handed to it again.
        showShareLocationMap();
    }

    /**
     * Resets the load flags so the next finished load reports onLoaded again. It also reads the
     * device id from the activity again before loading that device's sessions.
     */
    public void reload() {
        this.loaded = false;
        this.mapPending = false;
        this.reloadRequested = true;
        this.deviceId = activity.getCurrentDeviceId();

        this.loadDeviceSessions();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Inner ShareLocationAdapter
    ////////////////////////////////////////////////////////////////////////////////
    private class ShareLocationAdapter extends ArrayAdapter<ShareLocationData> {
        /**
         * Row layout used whenever a new row view has to be built.
         */
        private final int layoutResId;

        /**
         * Backed by itemList, so adapter changes appear in that list.
         */
        public ShareLocationAdapter(int layoutResId) {
            super(ShareLocationFragment.this.activity, layoutResId, ShareLocationFragment.this.itemList);
            this.layoutResId = layoutResId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is a row this adapter built earlier, so the cast holds. A null value
            // means a new row must be inflated.
            ShareLocationItemView itemView = (ShareLocationItemView)convertView;
            if (itemView == null) {
                itemView = new ShareLocationItemView(this.layoutResId);
            }

            ShareLocationData data = getItem(position);
            // The time shown is start plus duration. A start of 1,000,000 ms with a duration of
            // 60,000 ms shows the time at 1,060,000 ms, formatted with an am/pm marker, hour,
            // minutes and seconds.
            itemView.getCurrentTimeText().setText(DateUtils.getDateTime("a h:mm:ss",
                    new Date(data.getStartTimestamp() + data.getDuration())));
            // Rows without a current location show no address.
            itemView.getCurrentLocAddressText().setText(data.getCurrentLocation() == null ? null : data.getCurrentLocation().getAddress());
            itemView.getTypeText().setText(EmergencyUtils.getSafeReturnType(this.getContext(), data.getType()));
            // Provider 1 gets the first icon; any other value gets the second.
            itemView.getProviderImage().setImageResource(data.getProvider() == 1 ? DrawableRes.icons_provider1 : DrawableRes.icons_provider2);
            // The seq view shows the item's identity value, not its seq.
            itemView.getSeqText().setText(String.valueOf(data.getIdentity()));
            // The highlight follows the item's own flag, because row views are reused for
            // different items.
            itemView.setSelected(data.isSelected());
            itemView.getTypeBackLayout().setBackgroundResource(EmergencyUtils.getShareLocationTypeResourceId(data.getType()));

            return itemView;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Inner ShareLocationItemView
    ////////////////////////////////////////////////////////////////////////////////
    private class ShareLocationItemView extends LinearLayout {

        /**
         * Child views found once in the constructor, so getView does no view lookups.
         */
        private final FrameLayout typeBackLayout;
        private final TextView seqText;
        private final TextView currentTimeText;
        private final TextView typeText;
        private final TextView currentLocAddressText;
        private final ImageView providerImage;

        /**
         * Inflates the row layout into this LinearLayout itself (attach set to true), then caches
         * its children.
         */
        public ShareLocationItemView(int layoutResId) {
            super(ShareLocationFragment.this.activity);

            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(layoutResId, this, true);

            this.typeBackLayout = (FrameLayout)findViewById(ViewIds.typeBackLayout);
            this.seqText = (TextView)findViewById(ViewIds.seqText);
            this.currentTimeText = (TextView)findViewById(ViewIds.currentTimeText);
            this.typeText = (TextView)findViewById(ViewIds.typeText);
            this.currentLocAddressText = (TextView)findViewById(ViewIds.currentLocAddressText);
            this.providerImage = (ImageView)findViewById(ViewIds.providerImage);
        }

        public TextView getSeqText() {
            return seqText;
        }

        public FrameLayout getTypeBackLayout() {
            return typeBackLayout;
        }

        public TextView getCurrentTimeText() {
            return this.currentTimeText;
        }

        public TextView getTypeText() {
            return this.typeText;
        }

        public TextView getCurrentLocAddressText() {
            return this.currentLocAddressText;
        }

        public ImageView getProviderImage() {
            return this.providerImage;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Inner GeoAddressTask
    ////////////////////////////////////////////////////////////////////////////////
    private static class GeoAddressTask extends TaskExecutor.PriorityTask {

        /**
         * Held weakly so that a queued task does not keep the fragment reachable.
         */
        WeakReference<ShareLocationFragment> ownerRef;
        /**
         * The same object that is shown in the list, so setting its address updates the row on the
         * next redraw.
         */
        ShareLocationData item;

        /**
         * The priority is the next taskSequence value. The task registers itself in
         * pendingPriorityTasks under the item's seq, which lets the scroll listener find it and
         * move it forward.
         */
        private GeoAddressTask(int priority, ShareLocationFragment owner, ShareLocationData item) {
            super(priority);

            this.ownerRef = new WeakReference<ShareLocationFragment>(owner);
            this.item = item;

            getPendingPriorityTasks(owner).put(String.valueOf(item.getSeq()), this);
        }

        // Looks up the current location's address and stores it; returns 1 when the database row was updated.
        private int resolveGeoAddress() {
            ShareLocationFragment owner = ownerRef.get();
            if (owner == null || getReceiverActivity(owner).isFinishing())
                return 0;

            // Skips type 1 items, items without a current location, and items whose address is
            // already set.
            if (item.getType() != 1
                    && item.getCurrentLocation() != null) {

                if (item.getCurrentLocation().getAddress() == null) {

                    // Geocodes the coordinates through GeoUtils, using the activity as context.
                    GeoUtils.GeoAddress address = GeoUtils.getGeoLocationAddress(getReceiverActivity(owner), item.getCurrentLocation().getLatitude(), item.getCurrentLocation().getLongitude());
                    if (address.address != null) {
                        logger.debug("get geo location data[" + item.getSeq() + "] addr = " + address.address);

                        // The list item keeps the simplified address, while the database receives
                        // the full address returned by geocoding.
                        item.getCurrentLocation().setAddress(MapHelper.getLocaleSimpleAddress(address.address));

                        // Returns 1 only when at least one database row with this seq was updated.
                        if (EmergencyDatabaseDao.updateReceiverShareLocationMessageCurrentLocationAddress(getReceiverActivity(owner), address.address, item.getSeq()) > 0) {
                            return 1;
                        }
                    }
                }
            }

            return 0;
        }

        @Override
        public void run() {
            // Does nothing once the fragment is gone or its activity is missing or finishing.
            ShareLocationFragment owner = ownerRef.get();
            if (owner == null || getReceiverActivity(owner) == null || getReceiverActivity(owner).isFinishing())
                return ;

            // Leaves the pending map before working, so the scroll listener no longer tries to
            // move it forward.
            getPendingPriorityTasks(owner).remove(String.valueOf(item.getSeq()));

            this.resolveGeoAddress();
            // Requests a list redraw whether or not an address was found.
            getHandler(owner).sendEmptyMessage(1);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Inner SessionListLoader
    ////////////////////////////////////////////////////////////////////////////////
    private static class SessionListLoader extends AsyncTask<Void, Void, Void> {
        /**
         * Each stage checks this reference, and does nothing if the fragment is gone or its
         * activity is finishing.
         */
        WeakReference<ShareLocationFragment> ownerRef;

        int count = 0;

        /**
         * Results are gathered in these lists, owned by the loader, during doInBackground. They
         * are copied to the fragment's lists only in onPostExecute.
         */
        final List<String> loadedInfos = new ArrayList<String>();
        final List<String> loadedIds = new ArrayList<String>();

        private SessionListLoader(ShareLocationFragment owner) {
            this.ownerRef = new WeakReference<ShareLocationFragment>(owner);
        }

        @Override
        protected void onPreExecute() {
            ShareLocationFragment owner = ownerRef.get();
            if (owner == null || getReceiverActivity(owner).isFinishing())
                return ;

            // Shows the loading dialog, empties both session lists, the message list and the
            // spinner adapter, and hides the data layout until a session loads.
            getLoadingIndicator(owner).show();

            getSessionInfos(owner).clear();
            getSessionIds(owner).clear();

            getListAdapter(owner).clear();
            getSessionAdapter(owner).clear();

            getListAdapter(owner).notifyDataSetChanged();
            getSessionAdapter(owner).notifyDataSetChanged();

            getDataLayout(owner).setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            ShareLocationFragment owner = ownerRef.get();
            if (owner == null || getReceiverActivity(owner).isFinishing())
                return null;

            // Opens its own helper and database. The finally block closes both the cursor and the
            // database, even if the query fails.
            SmartCityDatabaseHelper dbHelper = new SmartCityDatabaseHelper(getReceiverActivity(owner));
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = null;

            try {
                // Grouping by session_id gives one row per session for this device, ordered by seq
                // descending.
                cursor = db.query("receiver_share_location_message",
                        new String[]{"session_id", "start_timestamp"},
                        "device_id = ?",
                        new String[] { getDeviceId(owner) },
                        "session_id", null, "seq desc");

                // sessions are numbered from the total count downwards
                int sessionNo = cursor.getCount();

                logger.info("[sl] fetch message session id datas ... [" + cursor.getCount() + "]");

                while (cursor.moveToNext()) {
                    this.count++;
                    String sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
                    long startTimestamp = cursor.getLong(cursor.getColumnIndex("start_timestamp"));
                    String startDateTime = DateUtils.getDateTime(2, 2, new Date(startTimestamp));

                    // With three sessions, the labels read "3. ", "2. " and "1. ", each followed
                    // by the formatted start date and time.
                    loadedInfos.add(sessionNo + ". " + startDateTime);
                    loadedIds.add(sessionId);
                    sessionNo--;
                }

                // With no sessions, one placeholder is added whose id is "empty", which
                // loadSessionDetails and getSessionIdCount treat specially. An exception before
                // this point leaves both lists empty.
                if (loadedInfos.isEmpty()) {
                    loadedInfos.add(owner.getString(StringRes.src_f_rmsl_no_sharelocation_message));
                    loadedIds.add("empty");
                }

            } catch (Exception e) {
                logger.error("", e);
            } finally {
                SmartCityDatabaseHelper.close(cursor);
                SmartCityDatabaseHelper.close(db);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ShareLocationFragment owner = ownerRef.get();
            if (owner == null || getReceiverActivity(owner).isFinishing())
                return ;

            // The spinner adapter wraps sessionInfos, so adding to that list and notifying makes
            // the new entries appear.
            getSessionIds(owner).addAll(loadedIds);
            getSessionInfos(owner).addAll(loadedInfos);
            getSessionAdapter(owner).notifyDataSetChanged();

            getLoadingIndicator(owner).hide();

            // The options menu is rebuilt for the new session count.
            getReceiverActivity(owner).supportInvalidateOptionsMenu();
        }
    }

    /**
     * Loads one session's messages from the database into the list. It sets firstItem, currentItem
     * and the session status, then refreshes the summary and the map and reports the load as
     * finished.
     */
    private static class MessageLoader extends AsyncTask<Void, Void, Void> {
        WeakReference<ShareLocationFragment> ownerRef;

        /**
         * Session whose rows are read. It is never the "empty" placeholder, because
         * loadSessionDetails handles that case itself.
         */
        String sessionId;

        /**
         * Items built in the background and added to the adapter only in onPostExecute.
         */
        List<ShareLocationData> messages = new ArrayList<ShareLocationData>();

        int count = 0;

        public MessageLoader(ShareLocationFragment owner, String sessionId) {
            this.ownerRef = new WeakReference<ShareLocationFragment>(owner);
            this.sessionId = sessionId;
        }

        @Override
        protected void onPreExecute() {
            ShareLocationFragment owner = ownerRef.get();
            if (owner == null || getReceiverActivity(owner).isFinishing())
                return ;

            // Drops queued geocoding for the previous session, clears the summary and list, resets
            // the status to -1, cancels the sync-button message and notifies the activity through
            // onTourReady, all before showing the loading dialog.
            getTaskExecutor(owner).clear();

            resetSummaryView(owner);
            setShareLocationType(owner, -1);

            getHandler(owner).removeMessages(2);

            getLogger().debug("list data ================ " + getAdapterItems(owner).size() + " / " + getListAdapter(owner).getCount());
            getReceiverActivity(owner).onTourReady();

            getLoadingIndicator(owner).show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ShareLocationFragment owner = ownerRef.get();
            if (owner == null || getReceiverActivity(owner).isFinishing())
                return null;

            // Sync record for this device and message type 2. It is used below to mark the sync
            // done when its message is among the loaded rows.
            DeviceMessageSync dbSync = EmergencyDatabaseDao.getReceiverDeviceMessageSync(getReceiverActivity(owner), getDeviceId(owner),
                    2);

            SmartCityDatabaseHelper dbHelper = new SmartCityDatabaseHelper(getReceiverActivity(owner));
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = null;

            try {
                // Rows of the session, newest first by identity.
                cursor = db.query("receiver_share_location_message",
                        new String[] { "seq", "session_id", "type", "provider", "identity",
                                "start_loc_latitude", "start_loc_longitude", "start_loc_address", "start_loc_accuracy",
                                "current_loc_latitude", "current_loc_longitude", "current_loc_address", "current_loc_accuracy",
                                "start_timestamp", "duration, show" },
                        "session_id = ?", new String[] { sessionId }, null, null, "identity desc");

                logger.info("[sl] fetch message datas ... [" + cursor.getCount() + "]");

                while (cursor.moveToNext()) {
                    this.count++;

                    long seq = cursor.getLong(cursor.getColumnIndex("seq"));
                    String currentSessionId = cursor.getString(cursor.getColumnIndex("session_id"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    int provider = cursor.getInt(cursor.getColumnIndex("provider"));
                    int identity = cursor.getInt(cursor.getColumnIndex("identity"));

                    // Null numeric columns become 0, and null address columns stay null.
                    double startLocLatitude = cursor.isNull(cursor.getColumnIndex("start_loc_latitude")) ? 0.0 : cursor.getDouble(cursor.getColumnIndex("start_loc_latitude"));
                    double startLocLongitude = cursor.isNull(cursor.getColumnIndex("start_loc_longitude")) ? 0.0 : cursor.getDouble(cursor.getColumnIndex("start_loc_longitude"));
                    String startLocAddress = cursor.isNull(cursor.getColumnIndex("start_loc_address"))  ? null : cursor.getString(cursor.getColumnIndex("start_loc_address"));
                    float startLocAccuracy = cursor.isNull(cursor.getColumnIndex("start_loc_accuracy")) ? 0.0f : cursor.getFloat(cursor.getColumnIndex("start_loc_accuracy"));

                    double currentLocLatitude = cursor.isNull(cursor.getColumnIndex("current_loc_latitude")) ? 0.0 : cursor.getDouble(cursor.getColumnIndex("current_loc_latitude"));
                    double currentLocLongitude = cursor.isNull(cursor.getColumnIndex("current_loc_longitude")) ? 0.0 :cursor.getDouble(cursor.getColumnIndex("current_loc_longitude"));
                    String currentLocAddress = cursor.isNull(cursor.getColumnIndex("current_loc_address")) ? null : cursor.getString(cursor.getColumnIndex("current_loc_address"));
                    float currentLocAccuracy = cursor.isNull(cursor.getColumnIndex("current_loc_accuracy")) ? 0.0f : cursor.getFloat(cursor.getColumnIndex("current_loc_accuracy"));

                    long startTimestamp = cursor.getLong(cursor.getColumnIndex("start_timestamp"));
                    long duration = cursor.getLong(cursor.getColumnIndex("duration"));

                    boolean show = cursor.getInt(cursor.getColumnIndex("show")) == 1;

                    // The message id is built as deviceId + "_2_" + seq, so device "d1" with seq
                    // 42 gives "d1_2_42". On the first match the sync record is written and dbSync
                    // is set to null, so no later row is checked.
                    if (dbSync != null && !dbSync.isSync()) {
                        String dbSyncMessageId = getDeviceId(owner) + "_2_" + seq;
                        if (dbSyncMessageId.equals(dbSync.getDbSyncMessageId())) {
                            getLogger().debug("db sync message loaded. >> " + dbSyncMessageId);
                            EmergencyDatabaseDao.inserOrUpdateReceiverDeviceMessageSync(getReceiverActivity(owner), getDeviceId(owner), 2,
                                    dbSyncMessageId, dbSyncMessageId, null);
                            dbSync = null;
                        }
                    }

                    ShareLocationData item = new ShareLocationData(getReceiverActivity(owner).getCurrentDeviceId());
                    item.setSeq(seq);
                    item.setSessionId(currentSessionId);
                    item.setType(type);
                    item.setProvider(provider);
                    item.setIdentity(identity);
                    item.setShow(show);
                    // A latitude of exactly 0.0, including one read from a null column, leaves
                    // that location unset on the item.
                    if (startLocLatitude != 0.0) {
                        ReceiverMessage.LocationInfo startLocation = new ReceiverMessage.LocationInfo();
                        startLocation.setLatitude(startLocLatitude);
                        startLocation.setLongitude(startLocLongitude);
                        startLocation.setAddress(MapHelper.getLocaleSimpleAddress(startLocAddress));
                        startLocation.setAccuracy(startLocAccuracy);
                        item.setStartLocation(startLocation);
                    }
                    if (currentLocLatitude != 0.0)  {
                        ReceiverMessage.LocationInfo currentLocation = new ReceiverMessage.LocationInfo();
                        currentLocation.setLatitude(currentLocLatitude);
                        currentLocation.setLongitude(currentLocLongitude);
                        currentLocation.setAddress(MapHelper.getLocaleSimpleAddress(currentLocAddress));
                        currentLocation.setAccuracy(currentLocAccuracy);
                        item.setCurrentLocation(currentLocation);
                    }
                    item.setStartTimestamp(startTimestamp);
                    item.setDuration(duration);

                    // Both types store the item as firstItem. Rows arrive newest first, so the
                    // last such row read, which is the oldest, is the one kept.
                    if (type == 1) {
                        setFirstItem(owner, item);
                    } else if (type == 2) {
                        setFirstItem(owner, item);
                    }

                    // Each row's type is folded into the session status, in order from newest to
                    // oldest.
                    refreshShareLocationType(owner, type);

                    messages.add(item);
                }
            } catch (Exception e) {
                getLogger().error("", e);
            } finally {
                SmartCityDatabaseHelper.close(cursor);
                SmartCityDatabaseHelper.close(db);
            }

            getLogger().debug(" share location finish load datas.");

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ShareLocationFragment owner = ownerRef.get();
            if (owner == null || getReceiverActivity(owner).isFinishing())
                return ;

            // Adds all rows at once; the adapter stores them in itemList.
            getListAdapter(owner).addAll(messages);

            updateStatusView(owner);

            if (!getListAdapter(owner).isEmpty()) {
                // Item 0 is the newest row, so it becomes currentItem for the summary.
                setCurrentItem(owner, getListAdapter(owner).getItem(0));
            }

            refreshSummary(owner);
            getLoadingIndicator(owner).hide();

            if (getListAdapter(owner).isEmpty()) {
                getDataLayout(owner).setVisibility(View.GONE);
            } else {
                getDataLayout(owner).setVisibility(View.VISIBLE);
            }

            // Fast scroll is switched on above 100 rows, for example at 101 rows. Nothing in this
            // class switches it off.
            if (getListAdapter(owner).getCount() > 100) {
                getListViewOf(owner).setFastScrollEnabled(true);
            }

            // Highlights the newest row on the map when the map is showing, then tells the
            // listener the load finished.
            showMapPending(owner);
            owner.notifyLoadFinished();
        }
    }

    /**
     * Static, with a weak reference to the fragment, so queued messages do not keep it reachable.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<ShareLocationFragment> activityRef;

        private MessageHandler(ShareLocationFragment activity) {
            this.activityRef = new WeakReference<ShareLocationFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ShareLocationFragment activity = activityRef.get();
            if (activity == null || getReceiverActivity(activity).isFinishing())
                return;

            getLogger().debug("handleMessage() >> " + getClass() + " >> " + msg.what);

            switch (msg.what) {
                // refresh the list
                case 1: {
                    // Sent by each GeoAddressTask after it runs, so newly resolved addresses are
                    // shown.
                    getListAdapter(activity).notifyDataSetChanged();
                }
                break;

                // re-enable the sync button
                case 2: {
                    // Delayed message scheduled by the sync button click.
                    getLocationSyncButton(activity).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Accessor
    ////////////////////////////////////////////////////////////////////////////////
    static void refreshSummary(ShareLocationFragment instance) {
        instance.updateSummaryValues();
    }

    static ReceiverMainActivity getReceiverActivity(ShareLocationFragment instance) {
        return instance.activity;
    }

    static Logger getLogger() {
        return logger;
    }

    static AtomicInteger getTaskSequence(ShareLocationFragment instance) {
        return instance.taskSequence;
    }

    static String getDeviceId(ShareLocationFragment instance) {
        return instance.deviceId;
    }

    static ShareLocationAdapter getListAdapter(ShareLocationFragment instance) {
        return instance.listAdapter;
    }

    static List<ShareLocationData> getAdapterItems(ShareLocationFragment instance) {
        return instance.itemList;
    }

    static ShareLocationData getSelectedItem(ShareLocationFragment instance) {
        return instance.selectedItem;
    }

    static ListView getListViewOf(ShareLocationFragment instance) {
        return instance.listView;
    }

    /**
     * Used by GeoAddressTask to register itself when constructed and to remove itself when it
     * runs.
     */
    static Map<String, GeoAddressTask> getPendingPriorityTasks(ShareLocationFragment instance) {
        return instance.pendingPriorityTasks;
    }

    static Handler getHandler(ShareLocationFragment instance) {
        return instance.handler;
    }

    static ImageButton getLocationSyncButton(ShareLocationFragment instance) {
        return instance.locationSyncButton;
    }

    static TaskExecutor getTaskExecutor(ShareLocationFragment instance) {
        return instance.taskExecutor;
    }

    static LoadingDialog getLoadingIndicator(ShareLocationFragment instance) {
        return instance.loadingIndicator;
    }

    static ArrayAdapter<String> getSessionAdapter(ShareLocationFragment instance) {
        return instance.sessionAdapter;
    }

    static List<String> getSessionInfos(ShareLocationFragment instance) {
        return instance.sessionInfos;
    }

    static Spinner getSessionIdSpinner(ShareLocationFragment instance) {
        return instance.sessionIdSpinner;
    }

    static List<String> getSessionIds(ShareLocationFragment instance) {
        return instance.sessionIds;
    }

    static void setCurrentItem(ShareLocationFragment instance, ShareLocationData currentItem) {
        instance.currentItem = currentItem;
    }

    static void setSelectedItem(ShareLocationFragment instance, ShareLocationData selectedItem) {
        instance.selectedItem = selectedItem;
    }


    static LinearLayout getDataLayout(ShareLocationFragment instance) {
        return instance.dataLayout;
    }

    /**
     * MessageLoader sets this to -1 before a load, so the status is rebuilt from that session's
     * rows only.
     */
    static void setShareLocationType(ShareLocationFragment instance, int shareLocationType) {
        instance.shareLocationType = shareLocationType;
    }

    static void setFirstItem(ShareLocationFragment instance, ShareLocationData firstItem) {
        instance.firstItem = firstItem;
    }

    static void refreshShareLocationType(ShareLocationFragment instance, int shareLocationType) {
        instance.updateLastShareLocationType(shareLocationType);
    }

    static void resetSummaryView(ShareLocationFragment instance) {
        instance.clearSummary();
    }

    static void reloadSessionDetails(ShareLocationFragment instance, String sessionId) {
        instance.loadSessionDetails(sessionId);
    }

    static void showMapPending(ShareLocationFragment instance) {
        instance.markMapPending();
    }

    static void updateStatusView(ShareLocationFragment instance) {
        instance.updateShareLocationStatus();
    }


}
