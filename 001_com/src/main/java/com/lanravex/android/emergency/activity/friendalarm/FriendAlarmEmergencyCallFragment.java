/*
 * Shows one monitored device's emergency call history from the local
 * receiver_emergency_call_message table, and opens maps, streams and recordings from its rows.
 * loadMessages starts LoadMessagesTask, which pages raw messages 50 at a time into the shared
 * items list with date header rows. It also builds one EmergencyCallTotalMessage summary per call
 * uid and installs a new EmergencyCallAdapter over those summaries. A tap on a row goes to a
 * viewer activity, back to FriendAlarmLogActivity through activityResult with code 1010, to
 * requestStreamInfo, or to AutoRecordDownloadTask. Queued recordings download one at a time, with
 * EmergencyCallHandler posting each next queue index.
 */
package com.lanravex.android.emergency.activity.friendalarm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanravex.android.emergency.activity.user.receiver.ReceiverControlEmergencyCallActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverEmergencyCallStreamingViewerActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainEmergencyCallLocationMapActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainFragment.ListViewProvider;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.http.database.SmartCityDatabaseHelper;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.l4digital.fastscroll.FastScrollRecyclerView;
import com.l4digital.fastscroll.FastScroller;

import app.config.AnimIds;
import app.config.DefaultPaths;
import app.config.DrawableRes;
import app.config.EmergencyApplication;
import app.config.FeatureFlags;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;

import app.model.DeviceMessageSync;
import app.model.ReceiverDevice;
import app.model.ReceiverRecord;

import app.widget.LoadingDialog;

import app.http.HttpRequest;
import app.http.HttpRequestOptions.HttpMethod;
import app.http.HttpRequestOptions.HttpResponseListener;
import app.http.HttpRequestOptions.ResponseType;

import app.util.MapHelper;
import app.util.BackgroundExecutor;
import app.util.BitUtils;
import app.util.ConversionUtils;
import app.util.DateUtils;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.EmergencyUtils;
import app.util.DistanceFormatter;
import app.util.FileUtils;
import app.util.GeoUtils;
import app.util.MediaHelper;
import app.util.PrefUtils;
import app.util.ServerTimeUtils;
import app.util.StringMasker;
import app.util.TimeAgoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * [FriendAlarmEmergencyCallFragment]
 * - 수신 단말의 긴급호출 메시지를 항목리스트로 보여준다.
 */
public class FriendAlarmEmergencyCallFragment extends Fragment implements ListViewProvider {
    private final static Logger logger = Logger.getLogger(FriendAlarmEmergencyCallFragment.class);
    private final Gson gson = new Gson();
    /**
     * Host activity, cast in onCreateView, so this fragment has to be placed in a
     * FriendAlarmLogActivity. Every task and the handler check its isFinishing before they touch
     * views, and some taps report back through its activityResult.
     */
    private FriendAlarmLogActivity activity;
    private EmergencyApplication app;
    private TextView emptyText;
    private EmergencyCallAdapter adapter;
    /**
     * Shared list behind the adapter built in initViews. LoadMessagesTask changes it on the main
     * thread in onPreExecute and applyResult, then calls notifyDataSetChanged. It is kept oldest
     * first: a First load adds a page in reverse, and an Append load puts older rows above the
     * existing ones.
     */
    private List items;
    private FastScrollRecyclerView recyclerView;
    private LoadingDialog loadingIndicator;
    /**
     * Holds only the most recent LoadMessagesTask, which is the one onDestroyView cancels.
     */
    private AsyncTask loadTask;
    private PopupWindow popup;
    private FrameLayout overlayLayout;
    private TextView overlayText;
    private SwipeRefreshLayout refreshLayout;
    private String deviceId;
    private ReceiverDevice receiverDevice;
    private String receiverId;
    /**
     * Row offset of the page last requested. It grows by 50 each time the scroll listener loads an
     * older page, and it feeds the SQL limit/offset clause. reload reuses its current value.
     */
    private int offset;
    private ProgressDialog fetchDialog;
    /**
     * Download now running. The fetchDialog cancel listener cancels it and sets it to null, and
     * the queue's finish listener stops chaining once it is null.
     */
    private AutoRecordDownloadTask downloadTask;

    /**
     * Records the silent flag passed to requestConnect.
     */
    private boolean connecting;
    private NotificationManager notificationManager;

    private ProgressDialog progressDialog;
    /**
     * Number of stored rows for the device, excluding cmd 21005, set by countStored at the start
     * of each load. The scroll listener keeps paging while dataCount is below it.
     */
    private int totalCount;
    /**
     * Running total of raw rows fetched by all pages before parsing, so rows that fail to parse
     * still count toward totalCount. Example: totalCount 120 is reached after pages of 50, 50 and
     * 20.
     */
    private int dataCount;
    /**
     * Counts only the rows whose cmd produced a message. It is incremented on the worker thread
     * and is not reset between loads.
     */
    private int processedCount;
    /**
     * Location message most recently added by loadLastLocation. Further type C rows with the same
     * uid only raise its count instead of adding rows. It keeps its value across loads.
     */
    private ReceiverMessage.EmergencyCallLocationMessage lastLocationMessage;
    private Toast toast;
    /**
     * Receives REQUEST_DOWNLOAD messages that step through autoRecordQueue. The fetchDialog cancel
     * listener removes any that are still pending.
     */
    private final Handler handler = new EmergencyCallHandler(this);
    /**
     * Holds the sum of getFileSize over every recording queued during the current load.
     * onPreExecute resets it to 0, and the download prompt shows it formatted as a file size.
     */
    private long serverTimeMillis;
    /**
     * Set by markListReady after a First load has been applied, and cleared by reload.
     */
    private boolean listReady;
    /**
     * Pairs of (row seq, auto-record message) for recordings that are neither requested nor
     * downloaded. The worker thread fills it while loading, onPreExecute clears it, and
     * applyResult and EmergencyCallHandler read it. The seq later serves as the key for marking
     * the row requested.
     */
    private final List autoRecordQueue = new ArrayList();
    /**
     * Maps a call uid to the type C location message that loadLastLocation chose for it. It is
     * written on the worker thread and cleared when the view is destroyed.
     */
    private final Map locationByUid = new HashMap();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        activity = (FriendAlarmLogActivity)getActivity();
        app = (EmergencyApplication)activity.getApplicationContext();
        Bundle args = getArguments();

        if (args != null) {
            // deviceId comes only from the friendDeviceID argument, and every query and request
            // below filters by it.
            deviceId = args.getString("friendDeviceID");
        }
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        receiverDevice = EmergencyDatabaseDao.getReceiverDevice(activity, deviceId);
        receiverId = DeviceSession.getReceiverId(activity);
        View rootView = inflater.inflate(LayoutRes.fragment_receiver_main_emergency_call, container, false);

        initViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Only the latest load is cancelled, with interruption. A cancelled AsyncTask skips
        // onPostExecute, so applyResult does not run for it.
        super.onDestroyView();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        locationByUid.clear();
    }

    @Override
    public View getListView() {
        return recyclerView;
    }

    /**
     * The count includes header rows, because date headers are items in the same list.
     */
    public int getCount() {
        return adapter.getItemCount();
    }

    /**
     * Starts a First load, whose onPreExecute clears items. listReady stays false until that
     * load's applyResult runs.
     */
    public void reload() {
        listReady = false;
        loadMessages(LoadMode.First, 50, offset);
    }

    /**
     * The request runs asynchronously, so returning true only means the request was started.
     */
    public boolean startConnect(boolean silent) {
        requestConnect(silent);
        return true;
    }

    /**
     * Opened only from the confirmation dialog in requestConnect, with the call uid that the
     * server returned.
     */
    private void startControlActivity(String uid, String deviceId) {
        Intent intent = new Intent(activity, ReceiverControlEmergencyCallActivity.class);
        intent.putExtra("uid", uid);
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("autoStartConnect", true);
        intent.putExtra("autoStartStreaming", true);
        activity.startActivity(intent);
    }

    /**
     * Builds a floating text overlay: a transparent window background, with white 20sp text on a
     * translucent black box padded by 20dp. Touch and focus are off, so the overlay never takes
     * input from the list beneath it.
     */
    private void setupPopup() {
        popup = new PopupWindow(activity);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setTouchable(false);
        popup.setFocusable(false);
        popup.setOutsideTouchable(false);

        int padding = ConversionUtils.dpToPx(activity, 20.0F);
        overlayText = new TextView(activity);
        overlayText.setPadding(padding, padding, padding, padding);
        overlayText.setBackgroundColor(Color.parseColor("#CC000000"));
        overlayText.setTextColor(Color.WHITE);
        overlayText.setTextSize(20);

        overlayLayout = new FrameLayout(activity);
        overlayLayout.addView(overlayText);

        popup.setContentView(overlayLayout);
    }

    /**
     * First replaces the list and scrolls to the newest row. Append places an older page above
     * what is already shown.
     */
    private enum LoadMode {
        First,
        Append
    }

    /**
     * Sets up the dialogs, the list and scroll paging, then starts the first load. It runs from
     * onCreateView, so activity and deviceId must already be set.
     */
    private void initViews(View rootView) {
        progressDialog = new ProgressDialog(activity);
        loadingIndicator = new LoadingDialog(activity);
        emptyText = (TextView)rootView.findViewById(ViewIds.emptyText);
        refreshLayout = new SwipeRefreshLayout(activity);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light, android.R.color.holo_purple);
        refreshLayout.setEnabled(false);

        items = new ArrayList();
        // The adapter wraps this same list object, so later changes to items appear after
        // notifyDataSetChanged.
        adapter = new EmergencyCallAdapter(items);

        recyclerView = (FastScrollRecyclerView)rootView.findViewById(ViewIds.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                int topRowVerticalPosition = (view == null || view.getChildCount() == 0) ? 0 : view.getChildAt(0).getTop();

                if (isFirstItemFullyVisible()) {
                    logger.debug(">>>>> FriendAlarmEmergencyCallFragment dataCount > " + dataCount  + " totalCount:" + totalCount);
                }

                // Loads older rows when scrolling settles with row 0 fully visible.
                // setRefreshing(true) acts as a busy flag that applyResult clears, so repeated
                // state changes during a load do not start a second page. Example: with totalCount
                // 120, the offset goes to 50, then 100, then paging stops once dataCount reaches
                // 120.
                if (!refreshLayout.isRefreshing() && isFirstItemFullyVisible() && dataCount < totalCount) {
                    refreshLayout.setRefreshing(true);
                    offset = offset + 50;
                    loadMessages(LoadMode.Append, 50, offset);
                    // ② 여기서 과거목록 데이터 추가
                }
            }
        });

        fetchDialog = new ProgressDialog(activity);
        fetchDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        fetchDialog.setIndeterminate(false);
        // Cancelling the progress dialog stops the current download and clears downloadTask, which
        // ends the chain in the queue's finish listener.
        fetchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (downloadTask != null) {
                    downloadTask.cancel(true);
                    downloadTask = null;
                }

                // Drops any REQUEST_DOWNLOAD (value 1) already posted for the next queued
                // recording.
                handler.removeMessages(1);
            }
        });

        int w = activity.getWindow().getDecorView().getWidth();
        int h = activity.getWindow().getDecorView().getHeight();

        setupPopup();

        // The first page uses offset 0 unless the field was already changed.
        loadMessages(LoadMode.First, 50, offset);
    }

    /**
     * Position 0 holds the oldest loaded row, so reaching it is the signal to fetch an older page.
     */
    private boolean isFirstItemFullyVisible() {
        RecyclerView listView = recyclerView;
        return ((LinearLayoutManager) listView.getLayoutManager())
                .findFirstCompletelyVisibleItemPosition() == 0;
    }

    /**
     * Reads one page of stored messages off the main thread and merges it into the fragment's
     * items. It holds the fragment only through a WeakReference, and each phase returns early if
     * the fragment is gone or its activity is finishing.
     */
    private static class LoadMessagesTask extends AsyncTask {
        WeakReference activityRef;
        LoadMode mode;
        int limit;
        int offset;
        List entries = new ArrayList();
        String lastSyncMessageId = null;
        /**
         * Guards the cursor walk. applyResult shows the inactive or empty subscription toast for a
         * First load only when this is false.
         */
        boolean running = true;
        int loadedCount = 0;
        /**
         * Size of entries after the headers are inserted. applyResult uses it to choose the scroll
         * position after an Append.
         */
        int loadedTotal = 0;

        /**
         * The parameter named activity is the fragment. Mode, limit and offset are fixed for each
         * task, so every page needs a new task.
         */
        private LoadMessagesTask(FriendAlarmEmergencyCallFragment activity, LoadMode mode, int limit, int offset) {
            this.activityRef = new WeakReference(activity);
            this.mode = mode;
            this.limit = limit;
            this.offset = offset;
        }

        @Override
        protected void onPreExecute() {
            FriendAlarmEmergencyCallFragment activity =(FriendAlarmEmergencyCallFragment)activityRef.get();

            if (activity == null || activity.activity.isFinishing()) {
                return;
            }


            if (activity.activity == null || activity.activity.isFinishing()) {
                return;
            }

            // Only a First load empties the list; an Append keeps the existing rows.
            if (mode == LoadMode.First) {
                activity.items.clear();
            }

            activity.loadingIndicator.show();
            activity.emptyText.setVisibility(View.GONE);
            // Both are reset so that the queue and its total size describe only the page about to
            // load.
            activity.serverTimeMillis = 0;
            activity.autoRecordQueue.clear();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyResult((Void) result);
        }

        /**
         * Collects one page of entries, newest first. It parses each row by cmd, adds location
         * rows through loadFirstLocation and loadLastLocation, inserts date headers and queues
         * recordings for download. Any error is logged and leaves entries as filled so far, and
         * applyResult still runs.
         */
        protected Void loadInBackground(Void... voids) {
            FriendAlarmEmergencyCallFragment activity = (FriendAlarmEmergencyCallFragment) activityRef.get();

            if (activity == null || activity.activity.isFinishing()) {
                return null;
            }

            // Read once per load. When it reports not synced, each row is compared below against
            // its dbSyncMessageId.
            DeviceMessageSync messageSync = EmergencyDatabaseDao.getReceiverDeviceMessageSync(
                    activity.activity, activity.deviceId, 3);
            SmartCityDatabaseHelper dbHelper = new SmartCityDatabaseHelper(activity.activity);
            // This database stays open for the whole page and is shared with the location helpers,
            // which close only their own cursors. The finally block below closes it.
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            Cursor cursor = null;

            try {
                // countStored and the page query both exclude cmd 21005, so totalCount and
                // dataCount count the same rows. Rows with cmd 21005 reach the list only through
                // the location helpers.
                activity.totalCount = activity.countStored();

                // The limit and offset are appended to the order clause. Example: limit 50 and
                // offset 100 give "seq desc limit 50 offset 100", the third page, newest first.
                cursor = database.query("receiver_emergency_call_message",
                        new String[] { "seq", "uid", "cmd", "data" },
                        "device_id = ? and cmd != ?",
                        new String[] { activity.deviceId, String.valueOf(21005) },
                        null, null, "seq desc " + String.format("limit %d offset %d", limit, offset));

                // Counts the raw rows of the page, including any that later fail to parse.
                activity.dataCount += cursor.getCount();

                long serverTimeMillis = ServerTimeUtils.getCurrentServerTimeMillis(activity.activity);

                if (serverTimeMillis > 0) {
                    Date serverTime = new Date(serverTimeMillis);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(serverTime);
                }

                List syncedIds = new ArrayList();
                List locationMessages = new ArrayList();

                while(running && cursor.moveToNext()) {
                    loadedCount++;
                    long seq = cursor.getLong(cursor.getColumnIndex("seq"));
                    String uid = cursor.getString(cursor.getColumnIndex("uid"));
                    int cmd = cursor.getInt(cursor.getColumnIndex("cmd"));
                    String data = cursor.getString(cursor.getColumnIndex("data"));

                    if (messageSync != null && !messageSync.isSync()) {
                        // The key joins deviceId, the fixed message type 3 and seq with
                        // underscores. Example: device d1 and seq 120 give d1_3_120.
                        String syncKey = activity.deviceId + "_3_" + seq;

                        // When the stored sync id turns up in this page, it is written back
                        // through inserOrUpdateReceiverDeviceMessageSync and also set on the
                        // in-memory object.
                        if (syncKey.equals(messageSync.getDbSyncMessageId())) {
                            logger.debug("db sync message loaded. >> " + syncKey);
                            EmergencyDatabaseDao.inserOrUpdateReceiverDeviceMessageSync(activity.activity,
                                    activity.deviceId, 3, syncKey, syncKey, null);

                            messageSync.setSyncMessageId(syncKey);
                        }
                    }

                    ReceiverMessage.EmergencyCallMessage m = null;

                    // Each cmd maps to one ReceiverMessage subclass, and cmd 21005 and 21010 share
                    // the location class. Any other cmd leaves m null.
                    switch (cmd) {
                        case 21002:
                            m = activity.gson.fromJson(data, ReceiverMessage.EmergencyCallAlarmMessage.class);
                            break;
                        case 21003:
                            m = activity.gson.fromJson(data, ReceiverMessage.EmergencyCallBeginMessage.class);
                            break;
                        case 21005:
                        case 21010:
                            m = activity.gson.fromJson(data, ReceiverMessage.EmergencyCallLocationMessage.class);
                            break;
                        case 21006:
                            m = activity.gson.fromJson(data, ReceiverMessage.EmergencyCallStreamingMessage.class);
                            break;
                        case 21004:
                            m = activity.gson.fromJson(data, ReceiverMessage.EmergencyCallEndMessage.class);
                            break;
                        case 21011: {
                            m = activity.gson.fromJson(data, ReceiverMessage.EmergencyCallAutoRecordMessage.class);
                            ReceiverMessage.EmergencyCallAutoRecordMessage em = (ReceiverMessage.EmergencyCallAutoRecordMessage) m;
                            // A recording counts as downloaded when any record-file row exists for
                            // its stream id.
                            em.setDownloaded(!EmergencyDatabaseDao.getReceiverRecordFileByStreamId(activity.activity, em.getStreamId()).isEmpty());

                            // Only recordings that were never requested and are not downloaded get
                            // queued. onDownloadFinished marks a row requested once the server
                            // answers, so later loads do not queue it again.
                            if (!em.isRequested() && !em.isDownloaded()) {
                                activity.autoRecordQueue.add(new Pair(seq, em));
                                activity.serverTimeMillis = activity.serverTimeMillis + em.getFileSize();
                            }
                            break;
                        }
                        case 21013 :
                            m = activity.gson.fromJson(data, ReceiverMessage.EmergencyCallCanCelMessage.class);
                            break;
                    }

                    // Gson returns null for null or empty data, and unknown cmds leave m null.
                    // Such rows are logged and skipped, but they still count in dataCount.
                    if (m == null) {
                        logger.error("doInBackground  convert failed. msg seq: " + seq + ",  cmd = " + cmd);
                        continue;
                    }

                    // Location rows are added before the message itself. Because entries is newest
                    // first and applyResult reverses it, they end up shown after the begin or
                    // alarm row they belong to.
                    if (cmd == 21003) {
                        activity.loadLastLocation(database, entries, activity.deviceId, uid);
                    } else if (cmd == 21002) {
                        activity.loadFirstLocation(database, entries, activity.deviceId, uid);
                    }

                    activity.processedCount++;

                    MessageItem item = new MessageItem();
                    item.setSeq(seq);
                    item.setMsg(m);
                    entries.add(item);
                }

                // If this page did not reach the stored sync id, the id is split to find its seq.
                // When that row still exists anywhere in the table, the sync record is written
                // again.
                if (messageSync != null && !messageSync.isSync()) {
                    logger.debug("find. last emergency call message >> " + messageSync.getDbSyncMessageId());

                    // Example: d1_3_120 splits into d1, 3 and 120, so vs[2] is the seq. A deviceId
                    // containing an underscore gives more than three parts, and this step is
                    // skipped.
                    String[] vs = messageSync.getDbSyncMessageId().split("_");

                    if (vs.length == 3) {
                        SmartCityDatabaseHelper.close(cursor);

                        cursor = database.query("receiver_emergency_call_message",
                                new String[]{"seq", "uid", "cmd", "data"},
                                "seq = ?",
                                new String[]{vs[2]},
                                null, null, null);

                        if (cursor.moveToNext()) {
                            logger.debug("re sync seq >> " + vs[2]);
                            EmergencyDatabaseDao.inserOrUpdateReceiverDeviceMessageSync(activity.activity,
                                    activity.deviceId, 3, messageSync.getDbSyncMessageId(),
                                    messageSync.getDbSyncMessageId(), null);
                        }
                    }
                }

                // Maps an insertion index to its header row. A LinkedHashMap keeps the order in
                // which the headers were found.
                Map dateLabels = new LinkedHashMap();
                String currentDateMarker = null;

                // Walks entries from the end (the oldest row) toward the newest and records a
                // header wherever the day changes. Example: with e0 and e1 on day 2 and e2 and e3
                // on day 1, it records index 4 for day 1 and index 2 for day 2.
                for (int i = entries.size() - 1; i >= 0; i--) {
                    MessageItem item = (MessageItem) entries.get(i);
                    Date msgDate = new Date(item.getMsg().getTimestamp());
                    String markerFormat = DateUtils.getDateTime("yyyyMMdd", msgDate);
                    boolean dateChanged = (currentDateMarker == null) || !currentDateMarker.equals(markerFormat);

                    if (dateChanged) {
                        String headerDateStr = DateUtils.getDateTime(0, msgDate);
                        DateHeaderMessage headerMsg = new DateHeaderMessage(0);
                        headerMsg.setDate(headerDateStr);
                        headerMsg.setTimestamp(msgDate.getTime());

                        MessageItem headerItem = new MessageItem();
                        headerItem.setSeq(0L);
                        headerItem.setMsg(headerMsg);
                        // The header is placed just after the oldest row of its day in this
                        // newest-first list. After applyResult reverses the list, the header sits
                        // just before that day's rows.
                        dateLabels.put(i == 0 ? 0 : i + 1, headerItem);
                        currentDateMarker = markerFormat;
                    }
                }

                // Keys were recorded in falling order, so each insert lands before any smaller
                // index and the earlier keys stay valid. Example: inserting at 4 and then at 2
                // yields e0, e1, h2, e2, e3, h1.
                for (Map.Entry entry : (Set<Map.Entry>)dateLabels.entrySet()) {
                    entries.add(((Integer) entry.getKey()).intValue(), (MessageItem) entry.getValue());
                }

                if (!syncedIds.isEmpty()) {
                    String[] vs = new String[syncedIds.size()];
                    syncedIds.toArray(vs);

                    EmergencyDatabaseDao.deleteReceiverEmergencyCallMessage(activity.activity, vs);
                }

                // In the example above this is 6: four rows plus two headers.
                loadedTotal = entries.size();
            } catch (Exception e) {
                logger.error("", e);
            } finally {
                // Closes the last cursor, including the re-sync cursor that replaced the page
                // cursor, and then the shared database.
                SmartCityDatabaseHelper.close(cursor);
                SmartCityDatabaseHelper.close(database);
            }

            return null;
        }

        /**
         * Runs on the main thread and merges entries into items. A First load reverses the page to
         * oldest first. An Append load first compares days and may drop the top row, then places
         * the page above. Both paths then scroll, clear the busy flags and offer to download the
         * queued recordings.
         */
        protected void applyResult(Void result) {
            FriendAlarmEmergencyCallFragment activity =(FriendAlarmEmergencyCallFragment)activityRef.get();

            if (activity == null || activity.activity.isFinishing()) {
                return;
            }

            if (mode == LoadMode.First) {
                if (!running) {
                    if (activity.toast != null) {
                        activity.toast.cancel();
                        activity.toast = null;
                    }

                    activity.toast = Toast.makeText(activity.activity, activity.getString(StringRes.src_f_rm_inactive_or_empty_subscription), Toast.LENGTH_LONG);
                    activity.toast.show();
                }

                // entries is newest first, so adding from the end makes items oldest first, with
                // the newest row last.
                for (int i = entries.size() - 1; i >= 0; i--) {
                    activity.items.add(entries.get(i));
                }
            } else {
                // Compares the day of the page's last entry with the day of the row now on top.
                // When the two days match, that top row is removed and loadedTotal drops by one.
                if (!entries.isEmpty()) {
                    MessageItem e = (MessageItem)entries.get(entries.size() - 1);
                    MessageItem e2 = (MessageItem)activity.items.get(0);
                    // 두개 날짜를 비교하여 동일하면 제거
                    Date d1 = new Date(e.getMsg().getTimestamp());
                    Date d2 = new Date(e2.getMsg().getTimestamp());

                    String d1s = DateUtils.getDateTime("yyyyMMdd", d1);
                    String d2s = DateUtils.getDateTime("yyyyMMdd", d2);

                    if (d1s.equals(d2s)) {
                        activity.items.remove(0);
                        loadedTotal--;
                    }
                }
                // Each entry is inserted at index 0, so the last entry, which is the page's
                // oldest, ends up on top and items stays oldest first.
                int s = entries.size();
                for (int i = 0; i < s; i++) {
                    activity.items.add(0, entries.get(i));
                }
            }

            activity.adapter.notifyDataSetChanged();

            if (mode == LoadMode.First) {
                if (activity.adapter.getItemCount() == 0) {
                    activity.emptyText.setVisibility(View.VISIBLE);
                } else {
                    // scroll to bottom
                    activity.recyclerView.getLayoutManager().scrollToPosition(activity.adapter.getItemCount() - 1);
                }

                // After every First load, even an empty one, the list is marked ready and the
                // host's options menu is rebuilt.
                activity.markListReady();

                activity.activity.supportInvalidateOptionsMenu();
            } else {
                if (!entries.isEmpty()) {
                    // Keeps the row that was on top in view. Example: 52 new items plus one
                    // removed top row give loadedTotal 51. The old first message moves from index
                    // 1 to index 52, which is loadedTotal + 1.
                    activity.recyclerView.getLayoutManager().scrollToPosition(loadedTotal + 1);
                }
            }

            activity.recyclerView.setVisibility(View.VISIBLE);

            // Clears the busy flag that the scroll listener checks, which allows the next page to
            // load.
            activity.refreshLayout.setRefreshing(false);
            activity.loadingIndicator.hide();

            // Shows one prompt for every recording queued by this load, with their count and
            // summed size. Tapping outside does not dismiss it.
            if (!activity.autoRecordQueue.isEmpty()) {
                AlertDialog dialog = new AlertDialog.Builder(activity.activity)
                        .setCancelable(false)
                        .setTitle(StringRes.src_f_rmec_adownload_auto_record_download_title)
                        .setMessage(activity.getString(StringRes.src_f_rmec_adownload_auto_record_download_message, activity.autoRecordQueue.size(), DistanceFormatter.formatFileSize(activity.activity, activity.serverTimeMillis)))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Position 0 starts the chain at the head of autoRecordQueue, and
                                // each finished download posts the next index.
                                Message msg = activity.handler.obtainMessage(1);
                                msg.obj = 0;
                                activity.handler.sendMessage(msg);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .create();

                DialogUtils.show(activity.activity, dialog);
            }
        }
    }

    /**
     * One list row: a stored message and its table seq. Header rows and per-call summaries keep
     * seq 0.
     */
    private static class MessageItem {
        private long seq;
        private ReceiverMessage.EmergencyCallMessage msg;

        public ReceiverMessage.EmergencyCallMessage getMsg() {
            return msg;
        }

        public long getSeq() {
            return seq;
        }

        public void setMsg(ReceiverMessage.EmergencyCallMessage msg) {
            this.msg = msg;
        }

        public void setSeq(long seq) {
            this.seq = seq;
        }
    }

    /**
     * Header row type. The adapter shows its preformatted date as a divider, and its timestamp
     * comes from a row of the same day so fast scrolling shows that day.
     */
    private static class DateHeaderMessage extends ReceiverMessage.EmergencyCallMessage {
        private String date;

        public DateHeaderMessage(int type) {
            super(type);
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }
    }

    /**
     * Folds every row of one call, except cmd 21010, into a single EmergencyCallTotalMessage in
     * seq order. Later rows overwrite earlier values: start time comes from the latest alarm or
     * begin row, and the address from the last cmd 21005 row. If the query itself throws, null is
     * returned.
     */
    private ReceiverMessage.EmergencyCallTotalMessage loadTotalMessage(String deviceId, String uid) {
        SmartCityDatabaseHelper dbHelper = new SmartCityDatabaseHelper(activity);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        ReceiverMessage.EmergencyCallTotalMessage m1 = null;

        try {
            cursor = database.query("receiver_emergency_call_message",
                    new String[]{"seq", "uid", "cmd", "data"},
                    "device_id = ? and uid = ? and cmd != ?",
                    new String[]{deviceId, uid, String.valueOf(21010)},
                    null, null, "seq asc ");

            m1 = new ReceiverMessage.EmergencyCallTotalMessage();

            while (cursor.moveToNext()) {
                long seq = cursor.getLong(cursor.getColumnIndex("seq"));
                int cmd = cursor.getInt(cursor.getColumnIndex("cmd"));
                String data = cursor.getString(cursor.getColumnIndex("data"));
                String suid = cursor.getString(cursor.getColumnIndex("uid"));

                // Overwritten for every row, so the summary carries the seq and uid of the last
                // row.
                m1.setSeq(seq);
                m1.setUid(suid);

                ReceiverMessage.EmergencyCallMessage m = null;

                // A begin row that follows an alarm row replaces the start time, so the duration
                // is measured from the later of the two.
                if (cmd == 21002) {
                    m = gson.fromJson(data, ReceiverMessage.EmergencyCallAlarmMessage.class);
                    m1.setStartTime(((ReceiverMessage.EmergencyCallAlarmMessage)m).getTimestamp());
                    m1.setTimestamp(((ReceiverMessage.EmergencyCallAlarmMessage)m).getTimestamp());
                } else if (cmd == 21003) {
                    m = gson.fromJson(data, ReceiverMessage.EmergencyCallBeginMessage.class);
                    m1.setStartTime(((ReceiverMessage.EmergencyCallBeginMessage)m).getTimestamp());
                    m1.setTimestamp(((ReceiverMessage.EmergencyCallBeginMessage)m).getTimestamp());
                } else if (cmd == 21005) {
                    m = gson.fromJson(data, ReceiverMessage.EmergencyCallLocationMessage.class);
                    m1.setLastAddr(((ReceiverMessage.EmergencyCallLocationMessage)m).getAddr());
                } else if (cmd == 21006) {
                    m = gson.fromJson(data, ReceiverMessage.EmergencyCallStreamingMessage.class);
                } else if (cmd == 21004) {
                    m = gson.fromJson(data, ReceiverMessage.EmergencyCallEndMessage.class);
                    m1.setEndType("R");
                    m1.setEndTime(((ReceiverMessage.EmergencyCallEndMessage)m).getTimestamp());
                } else if (cmd == 21011) {
                    m = gson.fromJson(data, ReceiverMessage.EmergencyCallAutoRecordMessage.class);

                    if (!TextUtils.isEmpty(m1.getEndType()) && m1.getEndType().equals("C")){
                        m1.setCancel(true);
                    }
                } else if (cmd == 21013) {
                    m = gson.fromJson(data, ReceiverMessage.EmergencyCallCanCelMessage.class);
                    m1.setEndType(((ReceiverMessage.EmergencyCallCanCelMessage)m).getCancelType());
                    m1.setEndTime(((ReceiverMessage.EmergencyCallCanCelMessage)m).getCancelTime());
                }

                if (m == null) {
                    logger.error("convert failed. seq:" + seq + ", cmd = " + cmd);
                    continue;
                }
            }
        } catch(Exception e) {
            logger.error("", e);
        } finally {
            SmartCityDatabaseHelper.close(cursor);
            SmartCityDatabaseHelper.close(database);
        }

        return m1;
    }

    /**
     * Returns one uid per call for the device, excluding cmd 21010 rows, using DISTINCT plus GROUP
     * BY uid ordered by seq. It returns an empty list if the query fails.
     */
    private ArrayList loadUids(String deviceId) {
        SmartCityDatabaseHelper dbHelper = new SmartCityDatabaseHelper(activity);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ArrayList total = new ArrayList();

        Cursor cursor = null;

        try {
            cursor = database.query(true, "receiver_emergency_call_message",
                    new String[]{"seq", "uid", "cmd", "data"},
                    "device_id = ? and cmd != ? ",
                    new String[]{deviceId, String.valueOf(21010)},
                    "uid", null, "seq asc ", null);

            while (cursor.moveToNext()) {
                String uid = cursor.getString(cursor.getColumnIndex("uid"));

                total.add(uid);
            }
        } catch(Exception e) {
            logger.error("", e);
        } finally {
            SmartCityDatabaseHelper.close(cursor);
            SmartCityDatabaseHelper.close(database);
        }

        return total;
    }

    /**
     * Uses the same filter as the page query, so paging can tell when all rows have been fetched.
     * Returns 0 on an error or an empty result.
     */
    private int countStored() {
        SmartCityDatabaseHelper dbHelper = new SmartCityDatabaseHelper(activity);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Cursor cursor = null;

        try {
            cursor = database.rawQuery("select count(*) from receiver_emergency_call_message where device_id = ? and cmd != ?", new String[]{deviceId, String.valueOf(21005)});

            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            SmartCityDatabaseHelper.close(cursor);
            SmartCityDatabaseHelper.close(database);
        }

        return 0;
    }

    /**
     * Adds at most one location item for a call: the first type E location row in seq order, after
     * which it stops. The caller owns the database, so only the cursor is closed here.
     */
    private void loadFirstLocation(SQLiteDatabase database, List messages, String deviceId, String uid) {
        Cursor cursor = null;

        try {
            cursor = database.query("receiver_emergency_call_message",
                    new String[]{"seq", "cmd", "data"},
                    "device_id = ? and uid = ? and cmd = ?",
                    new String[]{deviceId, uid, String.valueOf(21005)},
                    null, null, "seq asc");

            while (cursor.moveToNext()) {
                long seq = cursor.getLong(cursor.getColumnIndex("seq"));
                int cmd = cursor.getInt(cursor.getColumnIndex("cmd"));
                String data = cursor.getString(cursor.getColumnIndex("data"));
                ReceiverMessage.EmergencyCallLocationMessage m = gson.fromJson(data, ReceiverMessage.EmergencyCallLocationMessage.class);

                if (m.getType().equals("E")) {
                    MessageItem item = new MessageItem();
                    item.setSeq(seq);
                    item.setMsg(m);
                    messages.add(item);

                    break;
                }
            }
        } catch(Exception e) {
            logger.error("", e);
        } finally {
            SmartCityDatabaseHelper.close(cursor);
        }
    }

    /**
     * Adds the newest type C location row of a call as an item. The first such row raises its own
     * count by one, and every further row with the same uid adds one to that message instead of
     * adding a row. If lastLocationMessage already holds this uid from an earlier call, no item is
     * added and every row adds to that earlier count.
     */
    private void loadLastLocation(SQLiteDatabase database, List messages, String deviceId, String uid) {
        Cursor cursor = null;

        try {
            cursor = database.query("receiver_emergency_call_message",
                    new String[]{"seq", "cmd", "data"},
                    "device_id = ? and uid = ? and cmd = ?",
                    new String[]{deviceId, uid, String.valueOf(21005)},
                    null, null, "seq desc");

            while (cursor.moveToNext()) {
                long seq = cursor.getLong(cursor.getColumnIndex("seq"));
                int cmd = cursor.getInt(cursor.getColumnIndex("cmd"));
                String data = cursor.getString(cursor.getColumnIndex("data"));
                ReceiverMessage.EmergencyCallLocationMessage m = gson.fromJson(data, ReceiverMessage.EmergencyCallLocationMessage.class);

                if (m.getType().equals("C")) {
                    if (lastLocationMessage != null && lastLocationMessage.getUid().equals(m.getUid())) {
                        lastLocationMessage.setUidLocationMessageCount(lastLocationMessage.getUidLocationMessageCount() + 1);
                        continue;
                    }

                    locationByUid.put(uid, m);
                    lastLocationMessage = m;
                    m.setUidLocationMessageCount(m.getUidLocationMessageCount() + 1);

                    MessageItem item = new MessageItem();
                    item.setSeq(seq);
                    item.setMsg(m);
                    messages.add(item);
                }
            }
        } catch(Exception e) {
            logger.error("", e);
        } finally {
            SmartCityDatabaseHelper.close(cursor);
        }
    }

    /**
     * Runs on the main thread. It starts the paged task in the background and, without waiting for
     * it, builds the per-call summaries from the database and installs a new adapter over them.
     */
    private void loadMessages(LoadMode mode, int limit, int offset) {
        loadTask = new LoadMessagesTask(this, mode, limit, offset);
        BackgroundExecutor.execute(loadTask);

        // the shown list gets one summary entry per emergency call (uid), grouped under date headers
        ArrayList uids = loadUids(deviceId);
        List totalItems = new ArrayList();

        // loadTotalMessage opens the database once per uid, so the cost grows with the number of
        // calls.
        for (String uid : (ArrayList<String>) uids) {
            ReceiverMessage.EmergencyCallTotalMessage totalMessage = loadTotalMessage(deviceId, uid);
            MessageItem item = new MessageItem();
            item.setMsg(totalMessage);
            totalItems.add(item);
        }

        String currentDateMarker = null;

        // Inserts headers while walking the list, and the size is read on each pass. After an
        // insert, the shifted item matches the new marker, so no header is doubled. Example: A and
        // B on day 1 and C on day 2 become h1, A, B, h2, C.
        for (int i = 0; i < totalItems.size(); i++) {
            MessageItem item = (MessageItem) totalItems.get(i);
            Date msgDate = new Date(item.getMsg().getTimestamp());
            String markerFormat = DateUtils.getDateTime("yyyyMMdd", msgDate);
            boolean first = i == 0;

            if (currentDateMarker == null || !currentDateMarker.equals(markerFormat) || first) {
                String headerDateStr = DateUtils.getDateTime(0, msgDate);
                DateHeaderMessage headerMsg = new DateHeaderMessage(0);
                headerMsg.setDate(headerDateStr);
                headerMsg.setTimestamp(msgDate.getTime());

                MessageItem headerItem = new MessageItem();
                headerItem.setSeq(0L);
                headerItem.setMsg(headerMsg);
                totalItems.add(i, headerItem);
                currentDateMarker = markerFormat;
            }
        }

        // The new adapter wraps totalItems, not items, and replaces the adapter set in initViews.
        adapter = new EmergencyCallAdapter(totalItems);
        recyclerView.setAdapter(adapter);
    }

    private void markListReady() {
        listReady = true;
    }

    /**
     * Caches the row views. Header rows use dividerDateText, and message rows use the other views.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout messageLayout;
        private final TextView dividerDateText;
        private final TextView messageText;
        private final TextView typeText;
        private final TextView timeText;

        public MessageViewHolder(View itemView) {
            super(itemView);

            messageLayout = (LinearLayout)itemView.findViewById(ViewIds.messageLayout);
            dividerDateText = (TextView)itemView.findViewById(ViewIds.dividerDateText);
            messageText = (TextView)itemView.findViewById(ViewIds.messageText);
            typeText = (TextView)itemView.findViewById(ViewIds.typeText);
            timeText = (TextView)itemView.findViewById(ViewIds.timeText);
        }
    }

    /**
     * Plays one stored recording. A null record, a missing path or a missing file shows a
     * not-found dialog and returns true only when the ReceiverRecordEnabled flag is set; otherwise
     * it returns false without a dialog. An existing file opens through its media uri, with a mime
     * type taken from its path.
     */
    private boolean openRecordFile(ReceiverRecord file) {
        if (file == null || file.getRealPath() == null || !new File(file.getRealPath()).exists()) {
            if (BitUtils.bitwise(app.getConfig().getFeatureFlags(), new Enum[]{FeatureFlags.FeatureFlag.ReceiverRecordEnabled})) {
                DialogUtils.showDialog(activity, getString(StringRes.src_f_rmec_not_exist_record_file_app_free));
                return true;
            }

            return false;
        }

        logger.debug("open media >> recrod file. >> " + file.getRealPath());
        MediaHelper.openMediaUri(activity, Uri.parse(file.getMediaUri()), MediaHelper.getMimeType(file.getRealPath()));

        return true;
    }

    /**
     * Looks up every recording file of a stream. Several files give a chooser dialog, one file
     * opens directly, and none falls through to openRecordFile(null) and returns false.
     */
    private boolean openRecordFiles(String streamId) {
        List records = EmergencyDatabaseDao.getReceiverRecordFileByStreamId(activity, streamId);

        logger.debug("record file list >> " + records.size());

        if (records.size() > 1) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(getString(StringRes.menu_a_umn_media_file) + " (" + records.size() + ")");


            final ArrayAdapter adapter = new ArrayAdapter<Spanned>(activity, android.R.layout.simple_spinner_dropdown_item);

            // Labels are 1-based, "[1] " followed by the registration date, in lookup order. The
            // tapped position indexes the same list.
            for (int i = 0; i < records.size(); i++) {
                ReceiverRecord file = (ReceiverRecord) records.get(i);
                String regDateStr = DateUtils.getDateTime(3, 3, file.getRegDate());
                adapter.add(Html.fromHtml("[" + (i + 1) + "] " + regDateStr));
            }

            dialog.setNegativeButton(StringRes.close, null);
            dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int position) {
                    openRecordFile((ReceiverRecord)records.get(position));
                }
            });

            DialogUtils.show(activity, dialog.create());

            return true;
        }

        if (records.size() == 1) {
            openRecordFile((ReceiverRecord)records.get(0));
            return true;
        }

        openRecordFile(null);
        return false;
    }

    /**
     * Taps use this path. There is no finish listener, so the progress dialog gets the
     * single-download title and is dismissed when the download ends.
     */
    private void downloadRecord(final Pair pair, boolean isAuto) {
        startDownload(pair, isAuto, null);
    }

    /**
     * Binds MessageItem rows and supplies the fast-scroll date label. It holds whichever list it
     * was built with: items from initViews, or the summaries from loadMessages.
     */
    private class EmergencyCallAdapter extends RecyclerView.Adapter<MessageViewHolder>
            implements FastScroller.SectionIndexer {
        private final List items;
        private final int highlightColor = Color.parseColor("#008000");

        public EmergencyCallAdapter(List items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Formats every row, headers included, as a short year/month/day label taken from its
         * timestamp.
         */
        @Override
        public String getSectionText(int position) {
            return DateUtils.getDateTime("yy/M/d ", new Date(((MessageItem) items.get(position)).getMsg().getTimestamp()));
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.fragment_receiver_main_emergency_call_list_row, parent, false);
            return new MessageViewHolder(itemView);
        }

        /**
         * Picks a title and an HTML body by message class. Header rows then show as a date
         * divider, and other rows as a bubble with a relative time and a clock time. Taps are
         * wired for four message classes.
         */
        @Override
        public void onBindViewHolder(final MessageViewHolder holder, int position) {
            final MessageItem item = (MessageItem) items.get(position);

            boolean message = true;
            String type = null;
            Spanned what = null;

            // Header rows have no body. message stays false, which selects the divider layout
            // below.
            if (item.getMsg() instanceof DateHeaderMessage) {
                type = ((DateHeaderMessage)item.getMsg()).getDate();
                what = null;
                message = false;
            } else if (item.getMsg() instanceof ReceiverMessage.EmergencyCallLocationMessage) {
                final ReceiverMessage.EmergencyCallLocationMessage m = (ReceiverMessage.EmergencyCallLocationMessage)item.getMsg();

                // A type R row with no address starts a reverse geocode. The callback sets the
                // address on the message and passes it to the database update with the row seq, so
                // later binds and loads can show it.
                if (m.getType().equals("R")) {
                    type = getString(StringRes.src_f_rmec_emergency_call_msg_type_device_location);

                    if (m.getAddr() == null) {
                        logger.info("address is null. request geo location address sync >>>>>>>>>>> " + m.getLatitude() + " / " + m.getLongitude());

                        GeoUtils.getGeoLocationAddressAsync(activity, m.getLatitude(), m.getLongitude(),
                            new GeoUtils.GeoAddressCallback() {
                                @Override
                                public void onAddress(double lat, double lng, GeoUtils.GeoAddress addr) {
                                    m.setAddr(addr.address);
                                    EmergencyDatabaseDao.updateReceiverEmergencyCallLocationMessage(activity, m, item.getSeq());
                                }
                            });
                    }
                } else if (m.getType().equals("A")) {
                    type = getString(StringRes.src_f_rmec_emergency_call_msg_type_device_location_alarm);
                } else {
                    // Any type other than R or A is labelled as the alarm type for E, or as
                    // control mode otherwise, followed by the receive-location text.
                    type = (m.getType().equals("E") ? getString(StringRes.src_f_rmec_emergency_alarm) : getString(StringRes.src_f_rmec_control_mode)) + "-" + getString(StringRes.src_f_rmec_receive_loc_info);
                }

                // Shows how many type C rows loadLastLocation merged into this message, for
                // example " +3".
                if (m.getUidLocationMessageCount() > 0) {
                    type = type + " +" + m.getUidLocationMessageCount();
                }

                // Provider 1 is labelled GPS, and any other value NETWORK.
                what = Html.fromHtml(getString(StringRes.src_f_rmec_receive_loc_info_detail, (m.getProvider() == 1 ? "GPS" : "NETWORK")
                        , MapHelper.getLocaleSimpleAddress(m.getAddr())));
            } else if (item.getMsg() instanceof ReceiverMessage.EmergencyCallAlarmMessage) {
                ReceiverMessage.EmergencyCallAlarmMessage m = (ReceiverMessage.EmergencyCallAlarmMessage)item.getMsg();

                type = getString(StringRes.src_f_rmec_emergency_alarm);
                String w = getString(StringRes.src_f_rmec_triggered_emergency_alarm, EmergencyUtils.getCallTypeToString(activity, m.getCallType()));
                // Only call type M adds the reported message text to the body.
                if (m.getCallType().equals("M")) {
                    what = Html.fromHtml(w + getString(StringRes.src_f_rmec_report_content, m.getCallMessage()));
                } else {
                    what = Html.fromHtml(w);
                }
            } else if (item.getMsg() instanceof ReceiverMessage.EmergencyCallBeginMessage) {
                ReceiverMessage.EmergencyCallBeginMessage m = (ReceiverMessage.EmergencyCallBeginMessage)item.getMsg();

                // A null or R processing user type shows the full user id. Any other type shows
                // the id through StringMasker.left with 2.
                if (m.getProcUserType() == null || m.getProcUserType().equals("R")) {

                    type = activity.getString(StringRes.src_f_rmec_start_control, m.getProcUserId());
                    what = Html.fromHtml(getString(StringRes.src_f_rmec_start_control_emergency_alarm));
                } else {
                    type = getString(StringRes.src_f_rmec_start_conrol_situation, StringMasker.left(m.getProcUserId(), 2));
                    what = Html.fromHtml(getString(StringRes.src_f_rmec_start_control_emergency_alarm_situation));
                }
            } else if (item.getMsg() instanceof ReceiverMessage.EmergencyCallEndMessage) {
                ReceiverMessage.EmergencyCallEndMessage m = (ReceiverMessage.EmergencyCallEndMessage)item.getMsg();

                if (m.getProcUserType() == null || m.getProcUserType().equals("R")) {
                    type = activity.getString(StringRes.src_f_rmec_end_control, m.getProcUserId());
                    what = Html.fromHtml(getString(StringRes.src_f_rmec_end_control_emergency_alarm));
                } else {
                    type = getString(StringRes.src_f_rmec_end_control_situation, StringMasker.left(m.getProcUserId(), 2));
                    what = Html.fromHtml(getString(StringRes.src_f_rmec_end_control_emergency_alarm_situation));
                }
            } else if (item.getMsg() instanceof ReceiverMessage.EmergencyCallStreamingMessage) {
                type = getString(StringRes.src_f_rmec_receive_media);
                what = Html.fromHtml(getString(StringRes.src_f_rmec_start_media_streaming));
            } else if (item.getMsg() instanceof ReceiverMessage.EmergencyCallAutoRecordMessage) {
                ReceiverMessage.EmergencyCallAutoRecordMessage m = (ReceiverMessage.EmergencyCallAutoRecordMessage)item.getMsg();

                type = getString(StringRes.src_f_rmec_auto_record_notification_title);
                String w = getString(StringRes.src_f_rmec_auto_record_notification_message
                        , DateUtils.getDurationFormat(m.getDuration()), DistanceFormatter.formatFileSize(activity, m.getFileSize()));

                // The link text says play when a file exists and download otherwise. The click
                // handler below makes the same choice.
                if (m.isDownloaded()) {
                    what = Html.fromHtml(w + "<font color='#0000ff'><u>" + getString(StringRes.src_f_rmec_auto_record_notification_play_btn) + "</u></font>");
                } else {
                    what = Html.fromHtml(w + "<font color='#0000ff'><u>" + getString(StringRes.src_f_rmec_auto_record_notification_download_btn) + "</u></font>");
                }
            } else if (item.getMsg() instanceof ReceiverMessage.EmergencyCallTotalMessage) {
                ReceiverMessage.EmergencyCallTotalMessage m = (ReceiverMessage.EmergencyCallTotalMessage)item.getMsg();
                // Example: a start at 10:00:00 and an end at 10:05:30 give 330000 ms. With no end
                // time, the duration string stays empty.
                long duration = m.getEndTime() != 0 ? (m.getEndTime() - m.getStartTime()) : 0;
                String durationStr = duration == 0 ? "" : DateUtils.getDurationTimeFormat(duration);
                String StartTime = DateUtils.getDateTime("a h:mm:ss", new Date(m.getStartTime()));
                String endTime = DateUtils.getDateTime("a h:mm:ss", new Date(m.getEndTime()));
                // The branches are checked in this order: no end type, an R end without the cancel
                // flag, any cancel flag, then C. A C end type with the flag set therefore takes
                // the cancel-flag branch.
                if (TextUtils.isEmpty(((ReceiverMessage.EmergencyCallTotalMessage) item.getMsg()).getEndType())) {
                    // 종료되지 않은 기록만 있을 경우
                    type = getString(StringRes.main_log_total_title_not_end);
                    what = Html.fromHtml(getString(StringRes.main_log_total_text, StartTime, durationStr, getString(StringRes.main_log_total_close_no), m.getLastAddr()));
                } else if (m.getEndType().equals("R") && m.isCancel() == false){

                    // 종료
                    type = getString(StringRes.main_log_total_title) + endTime + " (" + TimeAgoUtils.getTimeAgo(activity, m.getStartTime()) + ")";
                    what = Html.fromHtml(getString(StringRes.main_log_total_text, StartTime, durationStr, getString(StringRes.main_log_total_close_yes), m.getLastAddr()));
                } else if (m.isCancel()){
                    // 알림 취소
                    type = "\uc54c\ub9bc\ucde8\uc18c(\uc790\ub3d9\ub179\ud654) - " + endTime + " (" + TimeAgoUtils.getTimeAgo(activity, m.getStartTime()) + ")";
                    what = Html.fromHtml(getString(StringRes.main_log_total_text, StartTime, durationStr, "\uc644\ub8cc", m.getLastAddr()));
                } else if (m.getEndType().equals("C")) {
                    // 알림 취소
                    type = getString(StringRes.main_log_total_title_cancel) + StartTime + " (" + TimeAgoUtils.getTimeAgo(activity, m.getStartTime()) + ")";
                    what = Html.fromHtml(getString(StringRes.main_log_total_text_cancel, getString(StringRes.main_log_total_close_cancel), m.getLastAddr()));
                }

                // Summary rows hide the time line. The time text below is still set but not shown.
                holder.timeText.setVisibility(View.INVISIBLE);
            }

            // Holders are reused, so visibility is set on both paths.
            if (message) {
                holder.dividerDateText.setVisibility(View.GONE);
                holder.typeText.setVisibility(View.VISIBLE);
                holder.messageLayout.setVisibility(View.VISIBLE);
                holder.typeText.setText(type);
                holder.messageText.setText(what);
                holder.messageText.setBackgroundResource(DrawableRes.bubble_left);

                Date date = new Date(item.getMsg().getTimestamp());
                holder.timeText.setText(TimeAgoUtils.getTimeAgo(activity, date.getTime()) + "  ..  "
                        + DateUtils.getDateTime("a h:mm:ss", date));
                holder.timeText.setTextColor(Color.GRAY);
            } else {
                holder.dividerDateText.setVisibility(View.VISIBLE);
                holder.typeText.setVisibility(View.GONE);
                holder.messageLayout.setVisibility(View.GONE);

                holder.dividerDateText.setText(type);
            }

            // Only these four message classes react to taps, and only through messageText.
            if (item.getMsg() instanceof ReceiverMessage.EmergencyCallStreamingMessage
                    || item.getMsg() instanceof ReceiverMessage.EmergencyCallLocationMessage
                    || item.getMsg() instanceof ReceiverMessage.EmergencyCallAutoRecordMessage
                    || item.getMsg() instanceof ReceiverMessage.EmergencyCallTotalMessage) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.startAnimation(AnimationUtils.loadAnimation(getContext(), AnimIds.click));

                        final ReceiverMessage.EmergencyCallMessage msg = item.getMsg();

                        if (msg instanceof ReceiverMessage.EmergencyCallStreamingMessage) {
                            ReceiverMessage.EmergencyCallStreamingMessage m = (ReceiverMessage.EmergencyCallStreamingMessage)msg;

                            // With the ReceiverRecordEnabled flag, the server is asked about the
                            // stream first, and the answer may open a stored recording instead of
                            // the viewer.
                            if (BitUtils.bitwise(app.getConfig().getFeatureFlags(), new Enum[]{FeatureFlags.FeatureFlag.ReceiverRecordEnabled})) {
                                requestStreamInfo(m);
                                return;
                            }

                            Intent intent = new Intent(activity, ReceiverEmergencyCallStreamingViewerActivity.class);
                            intent.putExtra("message", m);
                            intent.putExtra("deviceId", deviceId);
                            startActivity(intent);
                        } else if (msg instanceof ReceiverMessage.EmergencyCallLocationMessage) {
                            ReceiverMessage.EmergencyCallLocationMessage m = (ReceiverMessage.EmergencyCallLocationMessage)msg;
                            logger.debug(">>>>>>>>>>>>> 1 FriendAlarmLogActivity EmergencyCallLocationMessage type:" + m.getType() + ", m:" + m);



                            // Type C rows go back to the host activity only when no config target
                            // is set. All other rows open the map screen.
                            if (m.getType().equals("C") && app.getConfig().getTarget() == null) {
                                Intent intent = new Intent(activity, FriendAlarmMainActivity.class);
                                intent.putExtra("deviceId", deviceId);
                                intent.putExtra("uid",m.getUid());
                                intent.putExtra("type", m.getType());

                                // Hands the intent to the host's activityResult with RESULT_OK and
                                // request code 1010 rather than starting it here.
                                activity.activityResult(Activity.RESULT_OK,1010, intent);
                            } else {
                                Intent intent = new Intent(activity, ReceiverMainEmergencyCallLocationMapActivity.class);
                                intent.putExtra("deviceId", deviceId);
                                intent.putExtra("uid",m.getUid());
                                intent.putExtra("type", m.getType());

                                startActivity(intent);
                            }
                        } else if (msg instanceof ReceiverMessage.EmergencyCallAutoRecordMessage) {
                            ReceiverMessage.EmergencyCallAutoRecordMessage m = (ReceiverMessage.EmergencyCallAutoRecordMessage)msg;

                            // A downloaded recording opens from local files. Otherwise a download
                            // with dialogs starts, keyed by this row's seq.
                            if (m.isDownloaded()) {
                                openRecordFiles(m.getStreamId());
                            } else {
                                Pair p = new Pair(item.getSeq(), item.getMsg());
                                downloadRecord(p, false);
                            }
                        } else if (msg instanceof ReceiverMessage.EmergencyCallTotalMessage) {
                            ReceiverMessage.EmergencyCallTotalMessage m = (ReceiverMessage.EmergencyCallTotalMessage)msg;
                            logger.debug(">>>>>>>>>>>>> 2 FriendAlarmLogActivity EmergencyCallLocationMessage type:" + m.getEndType() + ", m:" + m);


                            // A summary with no end type only shows a toast, and a C end without
                            // the cancel flag shows a different toast. Only the remaining
                            // summaries return to the host.
                            if (TextUtils.isEmpty(((ReceiverMessage.EmergencyCallTotalMessage) item.getMsg()).getEndType())){
                                DialogUtils.showToast(activity, getString(StringRes.main_log_not_complete_msg));
                            } else if (m.getEndType().equals("C") && m.isCancel() == false) {
                                DialogUtils.showToast(activity, getString(StringRes.main_log_cancel_alarm_msg));
                            } else {
                                Intent intent = new Intent(activity, FriendAlarmMainActivity.class);
                                intent.putExtra("deviceId", deviceId);
                                intent.putExtra("uid",m.getUid());
                                intent.putExtra("type", m.getEndType());

                                activity.activityResult(Activity.RESULT_OK,1010, intent);
                            }
                        }
                    }
                };

                holder.messageText.setOnClickListener(listener);
            } else {
                // Clears any listener that a reused holder still carries from a clickable row.
                holder.messageText.setOnClickListener(null);
            }
        }
    }


    /**
     * Matches the literal 1 used by the fetchDialog cancel listener and by the queue prompt.
     */
    private final static int REQUEST_DOWNLOAD = 1;

    /**
     * Storing the task in downloadTask lets fetchDialog cancel it and lets the queue chain see
     * that cancel.
     */
    private void startDownload(final Pair pair, final boolean isAuto, final AutoRecordDownloadTask.DownloadFinishListener finishListener) {
        downloadTask = new AutoRecordDownloadTask(this, pair, isAuto, finishListener);
        BackgroundExecutor.execute(downloadTask);
    }

    /**
     * Downloads one auto recording over HTTP to a local file while updating fetchDialog, then
     * stores the result and notifies an optional finish listener. The fragment is held weakly, and
     * preparation and completion return early if it is gone or its activity is finishing.
     */
    public static class AutoRecordDownloadTask extends AsyncTask {
        WeakReference activityRef;
        Pair pair;
        ReceiverMessage.EmergencyCallAutoRecordMessage m;
        /**
         * True for queued downloads, which then skip the completion and error dialogs and toasts.
         */
        boolean silent;
        HttpRequest request;
        File file;
        int contentLength;
        String fileName;
        String displayName;
        Toast toast;
        DownloadFinishListener finishListener;

        /**
         * Carries the queue position and size of a chained download. onFinish receives the task's
         * cancel state when a download ends.
         */
        public static abstract class DownloadFinishListener {
            private final int position;
            private final int size;

            public DownloadFinishListener(int pos, int size) {
                this.position = pos;
                this.size = size;
            }

            public int getPosition() {
                return position;
            }

            public int getSize() {
                return size;
            }

            public abstract void onFinish(boolean isCanceled);
        }

        private AutoRecordDownloadTask(final FriendAlarmEmergencyCallFragment activity, final Pair pair, final boolean isAuto, final DownloadFinishListener finishListener) {
            this.activityRef = new WeakReference((Object)activity);
            this.pair = pair;
            this.m = (ReceiverMessage.EmergencyCallAutoRecordMessage)pair.second;
            this.silent = isAuto;
            this.finishListener = finishListener;
        }

        @Override
        protected void onPreExecute() {
            FriendAlarmEmergencyCallFragment activity =(FriendAlarmEmergencyCallFragment)activityRef.get();

            if (activity == null || activity.activity.isFinishing()) {
                return;
            }

            // Queued downloads show their 1-based position in the title. Example: position 0 of 3
            // shows 1 and 3.
            if (finishListener == null) {
                activity.fetchDialog.setTitle(StringRes.src_f_rmec_downdload_dialog_title);
            } else {
                activity.fetchDialog.setTitle(activity.getString(StringRes.src_f_rmec_multi_downdload_dialog_title, finishListener.getPosition() + 1, finishListener.getSize()));
            }

            // The maximum stays 0 until the first progress update supplies the content length.
            activity.fetchDialog.setMax(0);
            activity.fetchDialog.setProgress(0);
            activity.fetchDialog.setIndeterminate(false);
            activity.fetchDialog.show();

            // Local base name: the message time as yyyyMMddHHmmss, the device id and the stream
            // id, joined by underscores. The extension is added once the response arrives.
            displayName = String.format("%s_%s_%s",
                    DateUtils.getDateTime("yyyyMMddHHmmss",
                            new Date(m.getTimestamp())), m.getDeviceId(), m.getStreamId());
            fileName = DateUtils.getDateTime(2, 2, new Date(m.getTimestamp()));
            activity.fetchDialog.setMessage(fileName);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDownloadFinished((Void) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateDownloadProgress((Integer[]) values);
        }

        /**
         * Builds a GET request carrying the receiver token and the message seq. The response body
         * is copied to disk inside onSuccess.
         */
        protected Void downloadInBackground(final Void... voids) {
            FriendAlarmEmergencyCallFragment activity =(FriendAlarmEmergencyCallFragment)activityRef.get();

            if (activity == null || activity.activity.isFinishing()) {
                return null;
            }

            String url = activity.app.getConfig().getHttpUrl(activity.activity, "/device/receiver/emergency/call/auto/record/download.do");

            request = new HttpRequest()
                    .setUrl(url)
                    .setMethod(HttpMethod.GET)
                    .setResponseBody(ResponseType.STREAM)
                    .setUseRequestBackground(false)
                    .setUseUiThread(false)
                    .addParameterMap(DeviceSession.getReceiverTokenParameterMap(activity.activity))
                    .addParameter("seq", String.valueOf(m.getSeq()))
                    .setListener(new HttpResponseListener() {
                @Override
                public void onFailure(HttpRequest request) {
                    // the request runs in doInBackground: onPostExecute finishes the download, once
                }

                @Override
                public void onSuccess(HttpRequest request, Object response) {

                    // The Content-Length header becomes both the progress maximum and the
                    // completeness check in onDownloadFinished.
                    contentLength = Integer.parseInt((String) ((List) request.getResHeaders().get("Content-Length")).get(0));
                    logger.debug(">>>>> content length = " + contentLength);

                    List fileHeaders = (List) request.getResHeaders().get("Content-Disposition");
                    String contentFilename = null;


                    // Takes the text after filename= in the first Content-Disposition value, when
                    // there is one.
                    if (!fileHeaders.isEmpty()) {
                        String[] entries = ((String)fileHeaders.get(0)).split("filename=");

                        if (entries.length > 1) {
                            contentFilename = entries[1];
                        }
                    }

                    logger.debug(">>>>> contentFilename =[" + contentFilename + "]");


                    // The folder comes from the receiverRecordFilePath preference, falling back to
                    // the default record path.
                    String downloadDir = PrefUtils.get(activity.getContext()).getString("receiverRecordFilePath", DefaultPaths.DEFAULT_RECORD_FILE_PATH.getAbsolutePath());

                    // On API 30 and above, the preference is ignored and files go to the common
                    // documents folder sosea_media.
                    if (Build.VERSION.SDK_INT >= 30) {
                        downloadDir = FileUtils.commonDocumentDirPath("sosea_media").getAbsolutePath();
                    }

                    // Example: filename="clip.webm" becomes clip.webm after the quotes are removed
                    // and trimmed, giving extension webm. Without a header or a dot, the default
                    // mp4 stays.
                    String extension = "mp4";

                    if (contentFilename != null) {
                        String f = contentFilename.replace("\"", "").trim();

                        int p = f.lastIndexOf(".");

                        if (p != -1) {
                            extension = f.substring(p + 1);
                        }
                    }

                    // An existing file with the same name is overwritten by the FileOutputStream
                    // below.
                    file = new File(downloadDir, displayName + "." + extension);
                    logger.debug(">>>>> download file path = " + file.getAbsolutePath());

                    InputStream is = null;
                    OutputStream os = null;

                    try {
                        is = (InputStream) response;
                        os = new FileOutputStream(file);

                        long total = 0;
                        int read = 0;
                        byte[] buffer = new byte[8 * 1024];

                        // Copies in 8 KiB chunks and checks for cancellation before each write. A
                        // cancel stops writing and leaves the partial file in place.
                        while ((read = is.read(buffer)) != -1) {
                            if (isCancelled()) {
                                logger.warn("stop download. >> continuousListener >> " + finishListener);
                                break;
                            }

                            os.write(buffer, 0, read);
                            total += read;
                            // Sends the bytes written so far, cast to int, together with the
                            // total.
                            publishProgress(new Integer[]{(int) total, contentLength});
                        }
                    } catch (Exception e) {
                        logger.error("", e);
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }

                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            });

            request.execute(activity.activity);

            return null;
        }

        /**
         * Runs on the main thread with (written, total). It sets the progress and the maximum and
         * shows both as formatted sizes.
         */
        protected void updateDownloadProgress(Integer... values) {
            FriendAlarmEmergencyCallFragment activity =(FriendAlarmEmergencyCallFragment)activityRef.get();
            activity.fetchDialog.setProgress(values[0]);
            activity.fetchDialog.setMax(values[1]);

            activity.fetchDialog.setProgressNumberFormat(String.format("%s/%s",
                    DistanceFormatter.formatFileSize(activity.activity, values[0].intValue()),
                    DistanceFormatter.formatFileSize(activity.activity, values[1].intValue())));

            super.onProgressUpdate(values);
        }

        /**
         * Runs only for downloads that were not cancelled, because a cancelled AsyncTask skips
         * onPostExecute.
         */
        protected void onDownloadFinished(final Void param) {
            FriendAlarmEmergencyCallFragment activity =(FriendAlarmEmergencyCallFragment)activityRef.get();

            if (activity == null || activity.activity.isFinishing()) {
                return;
            }

            // Chained downloads share one dialog. It closes after a single download, or after the
            // last one in a queue, such as position 2 of size 3.
            if (finishListener == null || finishListener.getPosition() == (finishListener.getSize() - 1)) {
                activity.fetchDialog.dismiss();
            }

            // A non-zero response code marks the recording as requested in the database by its row
            // seq, so later loads do not queue it again.
            if (request.getResponseCode() != 0) {
                m.setRequested(true);

                int u = EmergencyDatabaseDao.updateReceiverEmergencyCallAutoRecordMessage(activity.activity, m, (Long) pair.first);

                logger.debug("update requested auto record >> " + u);
            }

            // Only HTTP 200 stores a file and continues the chain from here. Every other code ends
            // in the toasts below unless silent is set.
            if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // A download counts as complete only when the file length equals the
                // Content-Length header.
                if (contentLength == file.length()) {
                    m.setDownloaded(true);

                    // Non-silent downloads offer to open the file, naming it by fileName.
                    if (!silent) {
                        AlertDialog dialog = new AlertDialog.Builder(activity.activity)
                                .setCancelable(false)
                                .setTitle(StringRes.src_a_umsm_completed_download)
                                .setMessage(String.format(activity.getString(StringRes.src_a_umsm_completed_download_open_file), fileName))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        boolean isOpened = MediaHelper.openMediaFile(activity.activity, file);
                                        logger.debug("open media file >> " + isOpened);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null)
                                .create();

                        DialogUtils.show(activity.activity, dialog);
                    }
                } else {
                    m.setDownloaded(false);

                    if (!silent) {
                        DialogUtils.showDialog(activity.activity, activity.getString(StringRes.src_a_umsm_failed_complete_download));
                    }
                }

                // Redraws the rows so the recording's link switches between play and download.
                activity.adapter.notifyDataSetChanged();

                Bundle param2 = new Bundle();
                param2.putString("uid", m.getUid());
                param2.putString("deviceId", m.getDeviceId());
                param2.putString("streamId", m.getStreamId());
                // The bundle describes the new record file: registration time now, type 1 and the
                // absolute path.
                param2.putLong("regDate", System.currentTimeMillis());
                param2.putInt("type", 1);
                param2.putString("real_path", file.getAbsolutePath());

                // the downloaded file joins the recordings (the media scan then adds its uri), as EmergencyCallFragment does
                if (m.isDownloaded()) {
                    EmergencyDatabaseDao.insertReceiverRecordFile(activity.activity, param2);
                    activity.app.registerRecordFileMediaFileScan(file, param2);
                }
                // On success the chain continues from here, and the method returns before the
                // error toasts.
                if (finishListener != null) {
                    finishListener.onFinish(isCancelled());
                }

                return;
            }

            if (!silent) {
                // HTTP 410 gets the expire message. Other codes show the failure message with the
                // code appended.
                if (request.getResponseCode() == HttpURLConnection.HTTP_GONE) {
                    toast = DialogUtils.showToast(activity.activity, activity.getString(StringRes.src_f_rmec_failed_auto_record_download_expire_message), toast);
                } else {
                    toast = DialogUtils.showToast(activity.activity, activity.getString(StringRes.src_f_rmec_failed_auto_record_download_message) + " (" + request.getResponseCode() + ")", toast);
                }
            }

            // A failed queued download still calls onFinish, so the chain moves on to the next
            // recording.
            if (finishListener != null) {
                finishListener.onFinish(isCancelled());
            }
        }
    }

    /**
     * Asks the server for the device's newest emergency call and, on success, offers to open the
     * control screen for it. Every other result shows a dialog.
     */
    private void requestConnect(boolean silentConnect) {
        this.connecting = silentConnect;
        loadingIndicator.show();

        String url = app.getConfig().getHttpUrl(activity, "/device/receiver/getLastNewEmergencyCall.do");

        HttpRequest request = new HttpRequest()
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setResponseBody(ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getReceiverTokenParameterMap(activity))
                .addParameter("deviceId", deviceId)
                .setListener(new HttpResponseListener() {
            @Override
            public void onFailure(HttpRequest request) {
                loadingIndicator.hide();

                DialogUtils.showDialog(activity, getString(StringRes.src_f_rmec_control_mode), getString(StringRes.src_f_rmec_failed_req_connect));
            }

            @Override
            public void onSuccess(HttpRequest request, Object response) {
                try {
                    loadingIndicator.hide();

                    JsonObject json = (JsonObject)response;
                    String result = json.get("result").getAsString();

                    // The results handled are success, processing, empty, notAllowedSubscription
                    // and emptySubscription. Anything else shows the failure dialog.
                    if (result.equals("success")) {
                        JsonObject extras = json.get("extras").getAsJsonObject();
                        JsonObject vo = extras.get("vo").getAsJsonObject();
                        String uid = vo.get("uid").getAsString();

                        // The device is read again from the database. If it is missing, a dialog
                        // is shown and nothing opens.
                        ReceiverDevice d = EmergencyDatabaseDao.getReceiverDevice(activity, deviceId);

                        if (d == null) {
                            DialogUtils.showDialog(activity, getString(StringRes.src_f_rmec_control_mode), getString(StringRes.src_f_rmec_not_exist_user_info));
                            return;
                        }

                        // Confirming opens the control screen for the uid returned by the server.
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle(getString(StringRes.src_f_rmec_control_mode))
                                .setMessage(getString(StringRes.src_f_rmec_q_can_connect_start_control, d.getDisplayNickname()))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        startControlActivity(uid, deviceId);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null)
                                .create();

                        DialogUtils.show(activity, dialog);
                    } else if (result.equals("processing")) {
                        JsonObject extras = json.get("extras").getAsJsonObject();
                        JsonObject vo = extras.get("vo").getAsJsonObject();
                        String procUserType = vo.get("procUserType").getAsString();
                        String procUserId = vo.get("procUserId").getAsString();

                        procUserId = StringMasker.left(procUserId, 2);

                        // Processing type A picks one message, and any other type picks the other.
                        if (procUserType.equals("A")) {
                            DialogUtils.showDialog(activity, getString(StringRes.src_f_rmec_control_mode), getString(StringRes.src_a_recsv_connect_emergency_processing_a));
                        } else {
                            DialogUtils.showDialog(activity, getString(StringRes.src_f_rmec_control_mode), getString(StringRes.src_a_recsv_connect_emergency_processing_r));
                        }
                    } else if (result.equals("empty")) {
                        DialogUtils.showDialog(activity, getString(StringRes.src_f_rmec_control_mode), getString(StringRes.src_f_rmec_no_emergency_alarm));
                    } else if (result.equals("notAllowedSubscription")) {
                        DialogUtils.showDialog(activity, getString(StringRes.src_f_rmec_control_mode), getString(StringRes.src_f_rmec_not_allowed_subscription));
                    } else if (result.equals("emptySubscription")) {
                        DialogUtils.showDialog(activity, getString(StringRes.src_f_rmec_empty_subscription));
                    } else {
                        DialogUtils.showDialog(activity, getString(StringRes.src_f_rmec_control_mode), getString(StringRes.src_f_rmec_failed_req_connect));
                    }
                } catch(Exception e) {
                    logger.error("", e);

                    // A response missing an expected field throws and takes the same path as a
                    // network failure: the indicator is hidden and the failure dialog shown.
                    onFailure(request);
                }
            }
        });

        request.execute(activity);
    }

    /**
     * Asks the server about a stream before opening it. A live stream opens the viewer, and a
     * stream with a record uri, or one reported as deleted, opens the local recordings. Any other
     * result, or a parse error, shows the failure dialog.
     */
    private void requestStreamInfo(final ReceiverMessage.EmergencyCallStreamingMessage m) {
        loadingIndicator.show();

        String url = app.getConfig().getHttpUrl(activity, "/device/live/getStreamInfo.do");

        HttpRequest request = new HttpRequest()
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setResponseBody(ResponseType.GSON)
                .setUseUiThread(true)
                .addParameter("streamId", m.getStreamId())
                .setListener(new HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest request) {
                        loadingIndicator.hide();
                        DialogUtils.showDialog(activity, getString(StringRes.src_a_recsv_failed_get_streaming_info));
                    }

                    @Override
                    public void onSuccess(HttpRequest request, Object response) {
                        loadingIndicator.hide();

                        try {
                            JsonObject json = (JsonObject)response;
                            String result = json.get("result").getAsString();

                            if (result.equals("success")) {
                                JsonObject extras = json.getAsJsonObject("extras");
                                // JSON nulls become null for recordUri and 0 for duration.
                                String recordUri = extras.get("recordUri").isJsonNull() ? null : extras.get("recordUri").getAsString();
                                int duration = extras.get("duration").isJsonNull() ? 0 : extras.get("duration").getAsInt();

                                logger.debug("recordUri = " + recordUri);

                                if (recordUri == null) {
                                    Intent intent = new Intent(activity, ReceiverEmergencyCallStreamingViewerActivity.class);
                                    intent.putExtra("message", m);
                                    intent.putExtra("deviceId", deviceId);
                                    startActivity(intent);
                                } else {
                                    openRecordFiles(m.getStreamId());
                                }
                            } else if (result.equals("deletedStream")) {
                                // A deleted stream is looked up only in the local record files.
                                openRecordFiles(m.getStreamId());
                            } else {
                                onFailure(request);
                            }
                        } catch(Exception e) {
                            logger.error("", e);

                            onFailure(request);
                        }
                    }
                });

        request.execute(activity);
    }

    /**
     * Main-thread handler that drives the recording queue. It holds the fragment weakly and
     * ignores messages once the fragment is gone or its activity is finishing.
     */
    private static class EmergencyCallHandler extends Handler {
        private final WeakReference fragmentRef;

        private EmergencyCallHandler(FriendAlarmEmergencyCallFragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            FriendAlarmEmergencyCallFragment fragment = (FriendAlarmEmergencyCallFragment)fragmentRef.get();

            if (fragment == null || fragment.activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case REQUEST_DOWNLOAD: {
                    try {
                        // msg.obj holds the queue index to download. The prompt starts the chain
                        // at 0.
                        Integer pos = (Integer)msg.obj;
                        int size = fragment.autoRecordQueue.size();

                        // An index outside the queue is ignored, which ends the chain.
                        if (!fragment.autoRecordQueue.isEmpty() && (size - 1) >= pos) {
                            fragment.startDownload(
                                    (Pair)fragment.autoRecordQueue.get(pos)
                                    , true
                                    , new AutoRecordDownloadTask.DownloadFinishListener(pos, size) {
                                        @Override
                                        public void onFinish(boolean isCanceled) {
                                            // Chaining stops when the task was cancelled or when
                                            // the fetchDialog cancel cleared downloadTask.
                                            if (isCanceled || fragment.downloadTask == null) {
                                                logger.warn("cancel auto download task.");
                                                return;
                                            }

                                            int pos2 = getPosition() + 1;

                                            // Example: with size 3, indexes 0, 1 and 2 download.
                                            // After index 2, the next index 3 is past the end, so
                                            // the chain stops with a warning.
                                            if ((getSize() - 1) >= pos2) {
                                                logger.debug("next auto download >> pos >> " + pos2 + " size=" + size);

                                                Message msg = fragment.handler.obtainMessage(REQUEST_DOWNLOAD);
                                                msg.obj = pos2;
                                                fragment.handler.sendMessage(msg);
                                            } else {
                                                logger.warn("overflow >> next pos >> " + pos2 + " size=" + size);
                                            }
                                        }
                                    });
                        }
                    } catch (Exception e) {
                        logger.error("", e);
                    }
                }
            }
        }
    }
}
