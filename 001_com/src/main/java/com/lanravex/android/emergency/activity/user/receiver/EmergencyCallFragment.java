/*
 * Shows the stored emergency-call history of the currently selected device as a chat-like list,
 * read from the local SQLite table receiver_emergency_call_message, and lets the user act on its
 * entries. LoadTask reads rows newest first in pages of 50 on a worker thread, turns each row into
 * a message type chosen by its cmd value, adds related location entries and date headers, and then
 * merges them on the UI thread into the shared items list (oldest at index 0) that MessageAdapter
 * draws. Live messages come in through handleEmergencyMessage and are either appended or merged
 * into an existing control-location entry through the locationMessages map. Tapping an entry opens
 * streaming, a map or recorded media. Auto-recorded files are fetched one at a time by
 * DownloadTask, and AutoDownloadHandler chains those downloads by list index. requestConnectCheck
 * asks the server whether a control session can start before it launches the control screen.
 */
package com.lanravex.android.emergency.activity.user.receiver;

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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.http.database.SmartCityDatabaseHelper;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.l4digital.fastscroll.FastScrollRecyclerView;
import com.l4digital.fastscroll.FastScroller;

import app.AnimRes;
import app.config.DefaultPaths;
import app.config.DrawableRes;
import app.config.EmergencyApplication;
import app.config.FeatureFlags;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;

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

import app.model.DeviceMessageSync;
import app.model.ReceiverDevice;
import app.model.ReceiverRecord;

import app.http.HttpRequest;
import app.http.HttpRequestOptions;

import org.apache.log4j.Logger;

import app.util.GeoUtils;
import app.util.MapHelper;
import app.util.StringMasker;
import app.util.MediaHelper;
import app.util.PrefUtils;
import app.util.ServerTimeUtils;
import app.util.BackgroundExecutor;
import app.util.TimeAgoUtils;
import app.util.ConversionUtils;
import app.util.DateUtils;
import app.util.DialogUtils;
import app.util.EmergencyUtils;
import app.util.DeviceSession;
import app.util.FileUtils;
import app.util.BitUtils;
import app.util.DistanceFormatter;

import app.widget.LoadingDialog;

/**
 * 보호자(Receiver) 긴급호출.
 */
public class EmergencyCallFragment extends Fragment implements
        ReceiverMainFragment.ListViewProvider {
    /**
     * Shared by the fragment and its static nested tasks, which reach it through getLogger().
     */
    private static final Logger LOG = Logger.getLogger(EmergencyCallFragment.class);

    private EmergencyApplication app;
    /**
     * Host activity, cast in onCreateView and set before initViews runs. Dialogs, database
     * helpers, intents and HTTP requests in this class all use it as their context.
     */
    private ReceiverMainActivity activity;    private ProgressDialog progressDialog;
    /**
     * Modal spinner shown while a page of messages loads, while a stream-info request runs and
     * while a connect check runs. Each of those flows hides it when it ends.
     */
    private LoadingDialog loadingDialog;
    private final Gson gson = new Gson();
    private TextView emptyText;
    private FastScrollRecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Holds the same list object as items, so code that edits items must call notifyDataSetChanged
     * on this adapter afterwards.
     */
    private MessageAdapter adapter;
    private Toast lastToast;
    private Toast pageToast;
    /**
     * Most recently started LoadTask, kept so that onDestroyView can cancel it.
     */
    private AsyncTask loadTask;
    /**
     * Most recently started DownloadTask. The download dialog's cancel handler sets it to null,
     * and the auto-download callback stops the chain when it finds it null.
     */
    private DownloadTask downloadTask;
    /**
     * Entries shown on screen, in time order with the oldest at index 0, date headers included.
     * The adapter holds this same instance, so it is changed in place and never replaced.
     */
    private List items;
    /**
     * Maps a uid to the control-type ("C") location entry shown for it, so later live "C" messages
     * for that uid update the entry instead of adding rows. queryLatestControl and
     * handleEmergencyMessage fill it, and onDestroyView clears it.
     */
    private final Map locationMessages = new HashMap();    private boolean refreshing;
    /**
     * False until a First-mode load finishes. callDispatchLoaded uses it to choose between
     * onLoaded and onRefreshed, and reload sets it back to false.
     */
    private boolean loaded;
    /**
     * The control location entry that queryLatestControl created last. Further "C" rows with the
     * same uid only raise its counter and add no new entry.
     */
    private ReceiverMessage.EmergencyCallLocationMessage lastControlMessage;
    /**
     * autoDownloadBytes is the sum of getFileSize() over the auto records queued in
     * autoDownloadList. It appears in the download prompt and is reset to 0 in LoadTask.onPrepare.
     */
    private NotificationManager notificationManager;    private long autoDownloadBytes;
    /**
     * One progress dialog shared by every download. Each DownloadTask sets its title, maximum and
     * progress, and it is dismissed after a single download or after the last download of a batch.
     */
    private ProgressDialog downloadDialog;
    /**
     * Holds (database seq, auto record message) pairs gathered during a load for records that were
     * neither requested nor downloaded. AutoDownloadHandler walks it by position.
     */
    private final List autoDownloadList = new ArrayList();
    private String receiverId;
    private String deviceId;
    /**
     * Incremented for each row a load parses and for each live message added; LoadTask and
     * handleEmergencyMessage both update it.
     */
    private int rowCount;
    /**
     * Number of stored rows for the device whose cmd is not 21005. It is recounted at the start of
     * every load and raised by one for each live non-location message, and paging upward stops
     * once dataCount reaches it.
     */
    private int totalCount;
    /**
     * loadOffset is the row offset of the oldest page loaded so far. It moves in steps of 50 and
     * is reset to 0 by reload, and showPageIndicator derives the page number from it.
     */
    private int loadOffset;    private final Handler handler = new AutoDownloadHandler(this);    private PopupWindow popupWindow;
    private TextView popupText;
    private FrameLayout popupLayout;
    private ReceiverDevice receiverDevice;
    /**
     * Rows returned by the page queries so far plus live non-location messages, compared with
     * totalCount to decide whether older pages remain.
     */
    private int dataCount;
    /**
     * Host that is told when a First-mode load finishes; it is set in onAttach.
     */
    private ReceiverMainFragment.ListViewListener loadListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement ReceiverMainFragment.ListViewListener. If it does not,
        // this cast throws a ClassCastException while the fragment attaches.
        loadListener = (ReceiverMainFragment.ListViewListener) context;
    }

    /**
     * The static accessors from here down are how LoadTask, DownloadTask and AutoDownloadHandler
     * read and write fragment state. Each of them holds the fragment only through a WeakReference.
     */
    static Logger getLogger() {
        return LOG;
    }

    static Toast getLastToast(EmergencyCallFragment fragment) {
        return fragment.lastToast;
    }

    static TextView getEmptyText(EmergencyCallFragment fragment) {
        return fragment.emptyText;
    }

    static Handler getHandler(EmergencyCallFragment fragment) {
        return fragment.handler;
    }

    static FastScrollRecyclerView getRecyclerView(EmergencyCallFragment fragment) {
        return fragment.recyclerView;
    }

    static DownloadTask getDownloadTask(EmergencyCallFragment fragment) {
        return fragment.downloadTask;
    }

    static void setRowCount(EmergencyCallFragment fragment, int rowCount) {
        fragment.rowCount = rowCount;
    }

    static void setLastToast(EmergencyCallFragment fragment, Toast lastToast) {
        fragment.lastToast = lastToast;
    }

    static SwipeRefreshLayout getRefreshLayout(EmergencyCallFragment fragment) {
        return fragment.refreshLayout;
    }

    static List getItems(EmergencyCallFragment fragment) {
        return fragment.items;
    }

    static ProgressDialog getDownloadDialog(EmergencyCallFragment fragment) {
        return fragment.downloadDialog;
    }

    static Gson getGson(EmergencyCallFragment fragment) {
        return fragment.gson;
    }

    static List getAutoDownloadList(EmergencyCallFragment fragment) {
        return fragment.autoDownloadList;
    }

    static MessageAdapter getAdapter(EmergencyCallFragment fragment) {
        return fragment.adapter;
    }

    static long getAutoDownloadBytes(EmergencyCallFragment fragment) {
        return fragment.autoDownloadBytes;
    }

    static void setAutoDownloadBytes(EmergencyCallFragment fragment, long autoDownloadBytes) {
        fragment.autoDownloadBytes = autoDownloadBytes;
    }

    static int getTotalCount(EmergencyCallFragment fragment) {
        return fragment.totalCount;
    }

    static int getRowCount(EmergencyCallFragment fragment) {
        return fragment.rowCount;
    }

    static LoadingDialog getLoadingDialog(EmergencyCallFragment fragment) {
        return fragment.loadingDialog;
    }

    static String getDeviceId(EmergencyCallFragment fragment) {
        return fragment.deviceId;
    }

    static int getDataCount(EmergencyCallFragment fragment) {
        return fragment.dataCount;
    }

    static void setDataCount(EmergencyCallFragment fragment, int dataCount) {
        fragment.dataCount = dataCount;
    }

    static EmergencyApplication getApp(EmergencyCallFragment fragment) {
        return fragment.app;
    }

    private void initViews(View view) {
        progressDialog = new ProgressDialog(activity);
        loadingDialog = new LoadingDialog(activity);

        // Shown only when a First-mode load leaves the list empty, and hidden again when a load
        // starts or a live message arrives.
        emptyText = view.findViewById(ViewIds.emptyText);

        // Swiping is disabled. The layout's refreshing flag is used only as a guard: the scroll
        // listener starts an Append load only while it is false, and LoadTask clears it when the
        // load is done.
        refreshLayout = new SwipeRefreshLayout(activity);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light, android.R.color.holo_purple);
        refreshLayout.setEnabled(false);

        items = new ArrayList();
        // The adapter receives the same list instance that LoadTask and handleEmergencyMessage
        // edit directly.
        adapter = new MessageAdapter(items);
        recyclerView = view.findViewById(ViewIds.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                int scrolledY = 0;
                if (recyclerView != null && recyclerView.getChildCount() != 0) {
                    // The offset is derived from how far the first child has moved above the top
                    // edge.
                    scrolledY = -recyclerView.getChildAt(0).getTop();
                }

                if (isListAtTop()){
                    LOG.debug("dataCount > " + dataCount + " totalCount:" + totalCount);
                }

                // 맨 위에 도달하면 이전 메시지를 더 불러온다.
                if (!refreshLayout.isRefreshing() && isListAtTop() && dataCount < totalCount){
                    refreshLayout.setRefreshing(true);
                    // Worked example with totalCount 120. The first load sets dataCount to 50. The
                    // first time the top is reached, offset becomes 50 and dataCount 100. The
                    // second time, offset becomes 100 and dataCount 120, after which the condition
                    // is false and no more loads start.
                    loadOffset += 50;
                    loadMessages(LoadMode.Append, 50, loadOffset);
                }
            }

        });

        downloadDialog = new ProgressDialog(activity);
        // Determinate horizontal bar. DownloadTask feeds it byte counts as progress and maximum.
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setIndeterminate(false);
        downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                // Cancelling the dialog cancels the running download and sets the field to null,
                // which the auto-download callback checks. It also removes any queued what == 1
                // message, so no further file in the batch starts.
                if (downloadTask != null) {
                    downloadTask.cancel(true);
                    downloadTask = null;
                }

                handler.removeMessages(1);
            }
        });

        int width = activity.getWindow().getDecorView().getWidth();
        int height = activity.getWindow().getDecorView().getHeight();

        setupPopup();
        // The first page starts at the current loadOffset, which is 0 on a new fragment instance.
        loadMessages(LoadMode.First, 50, loadOffset);
    }

    /**
     * Counts the device's stored rows whose cmd is not 21005, the same filter the LoadTask page
     * query uses, so dataCount equals this value once every page has been read. It returns 0 when
     * the query yields no row or throws, and it closes both cursor and database in every case.
     */
    private int countDbMessages(){
        SQLiteDatabase db = new SmartCityDatabaseHelper(activity).getWritableDatabase();
        Cursor cursor = null;
        try {
            String sql = "select count(*) from receiver_emergency_call_message where device_id = ? and cmd != ?";

            String []args = {deviceId, String.valueOf(21005)};
             cursor = db.rawQuery(sql, args);
            if (cursor.moveToFirst()){
                return cursor.getInt(0);
            } else{
                return 0;
            }
        } catch(Exception ex){
            LOG.error("", ex);
            return 0;
        } finally {
            SmartCityDatabaseHelper.close(cursor);
            SmartCityDatabaseHelper.close(db);
        }
    }

    /**
     * True only when item 0 is fully visible. On an empty list the layout manager returns
     * NO_POSITION (-1), so the result is false and no paging is triggered.
     */
    private boolean isListAtTop() {
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        return layoutManager.findFirstCompletelyVisibleItemPosition() == 0;
    }

    /**
     * Checked before a live message is added, so the list follows new entries only when the user
     * was already at the end. On an empty list both sides are -1, so the result is true.
     */
    private boolean isListAtBottom() {
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        return layoutManager.findLastCompletelyVisibleItemPosition() >= recyclerView.getAdapter().getItemCount() - 1;
    }

    private void loadMessages(LoadMode mode, int limit, int offset) {
        // Each call starts a new LoadTask and replaces the loadTask reference. mode decides
        // whether the result replaces items (First) or is put in front of them (Append).
        BackgroundExecutor.execute(loadTask = new LoadTask(this, mode, limit, offset));
    }

    private void setupPopup(){
        // Builds an overlay that takes no input: it is not touchable, not focusable, ignores
        // outside touches and has a transparent window background. Its content is white 20sp text
        // on a translucent black background with 20dp padding.
        popupWindow = new PopupWindow(activity);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setTouchable(false);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);

        int padding = ConversionUtils.dpToPx(activity, 20f);
        popupText = new TextView(activity);
        popupText.setPadding(padding, padding, padding, padding);
        popupText.setBackgroundColor(Color.parseColor("#CC000000"));
        popupText.setTextColor(Color.WHITE);
        popupText.setTextSize(20f);

        popupLayout = new FrameLayout(activity);
        popupLayout.addView(popupText);
        popupWindow.setContentView(popupLayout);
    }

    static ReceiverMainActivity getMainActivity(EmergencyCallFragment fragment) {
        return fragment.activity;
    }

    /**
     * Applies one live message to the list and returns false only when the message belongs to
     * another device than deviceId. A control-type ("C") location message whose uid already has an
     * entry updates that entry in place, raises its count, is rebroadcast locally and returns
     * early. Every other message becomes a new row at the end.
     */
    boolean handleEmergencyMessage(ReceiverMessage.EmergencyCallMessage msg, long seq) {
        if (!msg.getDeviceId().equals(deviceId)){
            return false;
        }

        if (emptyText.getVisibility() != View.GONE){
            emptyText.setVisibility(View.GONE);
        }

        if (msg instanceof ReceiverMessage.EmergencyCallLocationMessage){
            ReceiverMessage.EmergencyCallLocationMessage locationMessage = (ReceiverMessage.EmergencyCallLocationMessage) msg;
            // The address is shortened with MapHelper before use, so both merged and new entries
            // keep the simplified form.
            locationMessage.setAddr(MapHelper.getLocaleSimpleAddress(locationMessage.getAddr()));

            if (locationMessage.getType().equals("C")){
                if (locationMessages.containsKey(msg.getUid())){
                    ReceiverMessage.EmergencyCallLocationMessage prevLocationMessage = (ReceiverMessage.EmergencyCallLocationMessage) locationMessages.get(msg.getUid());
                    // The earlier entry takes the newest position, provider, address and
                    // timestamp, so the single row always shows the latest fix for the uid.
                    prevLocationMessage.setLatitude(locationMessage.getLatitude());
                    prevLocationMessage.setLongitude(locationMessage.getLongitude());
                    prevLocationMessage.setProvider(locationMessage.getProvider());
                    prevLocationMessage.setAddr(locationMessage.getAddr());
                    prevLocationMessage.setTimestamp(locationMessage.getTimestamp());
                    // This counter feeds the " +n" suffix that the adapter appends to the entry's
                    // header text.
                    prevLocationMessage.setUidLocationMessageCount(prevLocationMessage.getUidLocationMessageCount() + 1);
                    adapter.notifyDataSetChanged();
                    LOG.debug("add integration location message >> +1");

                    Intent intent = new Intent("com.lanravex.android.emergency.receiver.ACTION_ADD_CONTROL_LOCATION_MESSAGE");
                    intent.putExtra("message", locationMessage);

                    // 제어(관제) 모듈에 Location 데이터를 전송하기 위해 브로드캐스팅.
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                    return true;
                } else{
                    // The first "C" message of a new uid is recorded here and then falls through
                    // to be added as a normal row, which later messages of that uid merge into.
                    locationMessages.put(msg.getUid(), locationMessage);
                }
            }
        } else{
            // Both counters rise together, so a live message never changes whether dataCount <
            // totalCount holds, and it does not trigger a page load by itself.
            dataCount++;
            totalCount++;
        }

        // Measured before the row is added, because the new last row is not yet visible afterwards
        // and the check would fail.
        boolean isBottom = isListAtBottom();

        MessageItem messageItem = new MessageItem();
        messageItem.setSeq(seq);
        messageItem.setMsg(msg);
        // Appended at the end because items is ordered oldest first.
        items.add(messageItem);
        adapter.notifyDataSetChanged();

        if (isBottom) {
            recyclerView.getLayoutManager().scrollToPosition(adapter.getItemCount() - 1);
        }

        rowCount++;
        // Rebuilds the host's options menu after the row count changes.
        activity.supportInvalidateOptionsMenu();

        return true;
    }

    /**
     * Asks the server about a stream before playing it, with loadingDialog shown until the reply
     * arrives. "success" with a null recordUri opens the live viewer. "success" with a recordUri,
     * or "deletedStream", falls back to local record files. Any other result, and any exception
     * while reading the JSON, ends in the failure dialog.
     */
    private void requestStreamInfo(ReceiverMessage.EmergencyCallStreamingMessage message){
        loadingDialog.show();
        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(activity, "/device/live/getStreamInfo.do"))
                .setMethod(HttpRequestOptions.HttpMethod.GET)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameter("streamId", message.getStreamId())
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onSuccess(HttpRequest request, Object body) {
                        loadingDialog.hide();
                        try {
                            JsonObject result = (JsonObject) body;

                            if (result.get("result").getAsString().equals("success")){
                                JsonObject extras = result.getAsJsonObject("extras");
                                String recordUri = extras.get("recordUri").isJsonNull() ? null : extras.get("recordUri").getAsString();
                                int duration = extras.get("duration").isJsonNull() ? 0 : extras.get("duration").getAsInt();

                                LOG.debug("recordUri = " + recordUri);

                                if (recordUri == null){
                                    Intent intent = new Intent(getMainActivity(EmergencyCallFragment.this), ReceiverEmergencyCallStreamingViewerActivity.class);
                                    intent.putExtra("message", message);
                                    intent.putExtra("deviceId", deviceId);
                                    startActivity(intent);
                                } else{
                                    chooseRecordFile(message.getStreamId());
                                }
                            } else if (result.get("result").getAsString().equals("deletedStream")){
                                chooseRecordFile(message.getStreamId());
                            } else {
                                onFailure(request);
                            }
                        } catch(Exception ex){
                            LOG.error("", ex);
                            onFailure(request);
                        }
                    }

                    @Override
                    public void onFailure(HttpRequest request) {
                        loadingDialog.hide();
                        DialogUtils.showDialog(activity, getString(StringRes.src_a_recsv_failed_get_streaming_info));
                    }
                })
                .execute(activity);
    }

    /**
     * Offers the local record files stored for the stream. Example: three rows give a dialog
     * titled with "(3)" that lists "[1] date" through "[3] date", and tapping one plays it. One
     * row plays at once. No rows calls playRecordFile(null). The method returns false only in that
     * last case.
     */
    private boolean chooseRecordFile(String streamId){
        final List records = EmergencyDatabaseDao.getReceiverRecordFileByStreamId(activity, streamId);

        LOG.debug("record file list >> " + records.size());

        if (records.size() > 1) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(StringRes.menu_a_umn_media_file) + " (" + records.size() + ")");

            ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<>(
                    activity,
                    android.R.layout.simple_spinner_dropdown_item);

            for (int i = 0; i < records.size(); i++) {
                ReceiverRecord record = (ReceiverRecord) records.get(i);
                // Labels start at 1 while the dialog's which index starts at 0, so
                // records.get(which) matches label which + 1.
                arrayAdapter.add( Html.fromHtml("[" + (i + 1) + "] " + DateUtils.getDateTime(3, 3, record.getRegDate())));
            }

            builder.setNegativeButton(StringRes.close, null);
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    playRecordFile((ReceiverRecord) records.get(which));
                }

            });

            DialogUtils.show(activity, builder.create());

            return true;
        } else if (records.size() == 1){
            playRecordFile((ReceiverRecord) records.get(0));
            return true;
        } else{
            playRecordFile(null);
            return false;
        }
    }

    /**
     * Returns false only when there is no usable file and ReceiverRecordEnabled is off. With the
     * flag on, a missing file shows an explanatory dialog and returns true. An existing file opens
     * through its media URI, with the MIME type taken from its real path.
     */
    private boolean playRecordFile(ReceiverRecord record){
        // A file counts as usable only when the record is non-null, has a real path, and that path
        // exists on disk.
        if (record == null || record.getRealPath() == null || !new File(record.getRealPath()).exists()){
            if (BitUtils.bitwise(app.getConfig().getFeatureFlags(),
                    FeatureFlags.FeatureFlag.ReceiverRecordEnabled)){
                String title = getString(StringRes.src_f_rmec_not_exist_record_file_app_free);
                DialogUtils.showDialog(activity, title);
                return true;
            } else{
                return false;
            }
        }

        LOG.debug("open media >> recrod file. >> " + record.getRealPath());
        Uri uri = Uri.parse(record.getMediaUri());

        MediaHelper.openMediaUri(activity, uri, MediaHelper.getMimeType(record.getRealPath()));

        return true;
    }

    /**
     * Called for an alarm row. It scans that uid's cmd 21005 rows oldest first, adds only the
     * first one whose type is "E", then stops. The caller adds the alarm row after it in the
     * newest-first list, so after reversal the location appears right below the alarm. It closes
     * its own cursor and leaves db open for the caller.
     */
    private void queryFirstEmergency(SQLiteDatabase db, List messages, String devId, String uid){
        Cursor cursor = null;
        try {
            cursor = db.query("receiver_emergency_call_message", new String[]{"seq", "cmd", "data"},
                    "device_id = ? and uid = ? and cmd = ?", new String[]{devId, uid, String.valueOf(21005)}, null, null, "seq asc");

            LOG.debug("emergency call location message >> " + cursor.getCount());

            while (cursor.moveToNext()){
                long seq = cursor.getLong(cursor.getColumnIndex("seq"));
                int cmd = cursor.getInt(cursor.getColumnIndex("cmd"));
                String data = cursor.getString(cursor.getColumnIndex("data"));

                // Each row's data column holds the message as JSON, decoded with the fragment's
                // Gson instance.
                ReceiverMessage.EmergencyCallLocationMessage message = gson.fromJson(data, ReceiverMessage.EmergencyCallLocationMessage.class);
                if (message.getType().equals("E")){
                    MessageItem messageItem = new MessageItem();
                    messageItem.setSeq(seq);
                    messageItem.setMsg(message);
                    messages.add(messageItem);
                    break;
                }
            }
        } catch(Exception e){
            LOG.error("", e);
        } finally {
            SmartCityDatabaseHelper.close(cursor);
        }
    }

    /**
     * Called for a begin row. It scans that uid's cmd 21005 rows newest first, keeps only type
     * "C", and collapses them into one entry. Example: lastControlMessage belongs to another uid
     * and three "C" rows exist. The newest becomes lastControlMessage, is registered in
     * locationMessages and added, and the other two rows only raise its count, so its count ends
     * three higher than its stored value.
     */
    private void queryLatestControl(SQLiteDatabase db, List messages, String devId, String uid){
        Cursor cursor = null;
        try {
            cursor = db.query("receiver_emergency_call_message", new String[]{"seq", "cmd", "data"},
                    "device_id = ? and uid = ? and cmd = ?", new String[]{devId, uid, String.valueOf(21005)}, null, null, "seq desc");

            LOG.debug("emergency call location message >> " + cursor.getCount());

            while (cursor.moveToNext()){
                long seq = cursor.getLong(cursor.getColumnIndex("seq"));
                int cmd = cursor.getInt(cursor.getColumnIndex("cmd"));
                String data = cursor.getString(cursor.getColumnIndex("data"));

                ReceiverMessage.EmergencyCallLocationMessage message = gson.fromJson(data, ReceiverMessage.EmergencyCallLocationMessage.class);
                if (message.getType().equals("C")){
                    // lastControlMessage survives across calls, so a later page that reaches a
                    // begin row for the same uid only adds to the existing entry's count.
                    if (lastControlMessage != null && lastControlMessage.getUid().equals(message.getUid())){
                        lastControlMessage.setUidLocationMessageCount(lastControlMessage.getUidLocationMessageCount() + 1);
                    } else{
                        // Registering under the uid lets later live "C" messages for it merge into
                        // this entry through handleEmergencyMessage.
                        locationMessages.put(uid, message);

                        /*
                        마지막 제어의 모든 Location 메시지를 카운팅 하기 위해서 마지막 메시지와 비교한다.
                         */
                        lastControlMessage = message;
                        lastControlMessage.setUidLocationMessageCount(lastControlMessage.getUidLocationMessageCount() + 1);

                        MessageItem messageItem = new MessageItem();
                        messageItem.setSeq(seq);
                        messageItem.setMsg(message);
                        messages.add(messageItem);
                    }
                }
            }
        } catch(Exception e){
            LOG.error("", e);
        } finally {
            SmartCityDatabaseHelper.close(cursor);
        }
    }

    /**
     * Asks the server for the device's latest new emergency call, sending the receiver token
     * parameters and deviceId. "success" with a device known locally asks for confirmation naming
     * its nickname, then calls startControlActivity. "processing" shows one message when
     * procUserType is "A" and another for any other type. "empty", "notAllowedSubscription" and
     * "emptySubscription" each show their own text. Any other status, a parse exception or an HTTP
     * failure shows the generic connect-failure dialog.
     */
    private void requestConnectCheck(boolean controlStart){
        // Remembers the caller's flag in the refreshing field.
        refreshing = controlStart;
        loadingDialog.show();

        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(activity, "/device/receiver/getLastNewEmergencyCall.do"))
                .setMethod(HttpRequestOptions.HttpMethod.GET)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getReceiverTokenParameterMap(activity))
                .addParameter("deviceId", deviceId)
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onSuccess(HttpRequest request, Object body) {
                        try {
                            loadingDialog.hide();

                            JsonObject result = (JsonObject) body;
                            final String status = result.get("result").getAsString();
                            if (status.equals("success")){
                                JsonObject callMessage = result.get("extras").getAsJsonObject().get("vo").getAsJsonObject();

                                // uid is captured as final so the confirmation button can pass it
                                // to the control screen.
                                final String uid = callMessage.get("uid").getAsString();

                                String deviceNickName = null;

                                ReceiverDevice device = EmergencyDatabaseDao.getReceiverDevice(activity, deviceId);
                                // The nickname comes from the local device table. Without a stored
                                // device an error dialog replaces the confirmation, and no control
                                // screen starts.
                                if (device == null) {
                                    String title = getString(StringRes.src_f_rmec_control_mode);
                                    String msg = getString(StringRes.src_f_rmec_not_exist_user_info);
                                    DialogUtils.showDialog(activity, title, msg);
                                } else {
                                    deviceNickName = device.getDisplayNickname();

                                    AlertDialog dlg = new AlertDialog.Builder(activity)
                                            .setTitle(getString(StringRes.src_f_rmec_control_mode))
                                            .setMessage(getString(StringRes.src_f_rmec_q_can_connect_start_control, deviceNickName))
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    startControlActivity(uid, deviceId);
                                                }
                                            })
                                            .setNegativeButton(android.R.string.no, null)
                                            .create();

                                    DialogUtils.show(activity, dlg);
                                }
                            } else if (status.equals("processing")){
                                JsonObject extras = result.get("extras").getAsJsonObject();
                                JsonObject processInfo = extras.get("vo").getAsJsonObject();
                                final String type = processInfo.get("procUserType").getAsString();
                                final String id = processInfo.get("procUserId").getAsString();
                                StringMasker.left(id, 2);

                                if (type.equals("A")){
                                    DialogUtils.showDialog(activity, getString(StringRes.src_f_rmec_control_mode), getString(StringRes.src_a_recsv_connect_emergency_processing_a));
                                } else{
                                    DialogUtils.showDialog(activity, getString(StringRes.src_f_rmec_control_mode), getString(StringRes.src_a_recsv_connect_emergency_processing_r));
                                }
                            } else if (status.equals("empty")){
                                DialogUtils.showDialog(activity, getString(StringRes.src_f_rmec_control_mode), getString(StringRes.src_f_rmec_no_emergency_alarm));
                            } else if (status.equals("notAllowedSubscription")){
                                DialogUtils.showDialog(activity, getString(StringRes.src_f_rmec_control_mode), getString(StringRes.src_f_rmec_not_allowed_subscription));
                            } else if (status.equals("emptySubscription")){
                                DialogUtils.showDialog(activity, getString(StringRes.src_f_rmec_empty_subscription));
                            } else{
                                String title = getString(StringRes.src_f_rmec_control_mode);
                                String msg = getString(StringRes.src_f_rmec_failed_req_connect);
                                DialogUtils.showDialog(activity, title, msg);
                            }
                        } catch(Exception ex){
                            LOG.error("", ex);
                            onFailure(request);
                        }
                    }

                    @Override
                    public void onFailure(HttpRequest request) {
                        loadingDialog.hide();

                        String title = getString(StringRes.src_f_rmec_control_mode);
                        String msg = getString(StringRes.src_f_rmec_failed_req_connect);
                        DialogUtils.showDialog(activity, title, msg);
                    }
                })
                .execute(activity);
    }

    /**
     * Hides the host's connect button, then opens the control screen with extras asking it to
     * start connecting and streaming automatically.
     */
    private void startControlActivity(String uid, String deviceId){
        activity.hiddenFabConnectBtn();

        Intent intent = new Intent(activity, ReceiverControlEmergencyCallActivity.class);
        intent.putExtra("uid", uid);
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("autoStartConnect", true);
        intent.putExtra("autoStartStreaming", true);

        activity.startActivity(intent);
    }

    /**
     * Counts adapter entries, date headers included.
     */
    public int getCount() {
        return adapter.getItemCount();
    }

    @Override
    public View getListView(){ return recyclerView; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: activity, app and deviceId must be set before initViews, because
        // initViews starts the first load, which reads them.
        activity = (ReceiverMainActivity) getActivity();
        app = (EmergencyApplication) activity.getApplicationContext();
        deviceId = activity.getCurrentDeviceId();
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        receiverDevice = EmergencyDatabaseDao.getReceiverDevice(activity, deviceId);
        receiverId = DeviceSession.getReceiverId(activity);

        View view = inflater.inflate(LayoutRes.fragment_receiver_main_emergency_call, container, false);
        initViews(view);

        return view;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();

        if (loadTask != null){
            loadTask.cancel(true);
        }

        locationMessages.clear();
    }

    /**
     * Re-reads the current device id and resets paging counters before a fresh First load, which
     * clears items in onPrepare. loaded is reset so the listener gets onLoaded again instead of
     * onRefreshed.
     */
    public void reload(){
        loaded = false;
        deviceId = activity.getCurrentDeviceId();
        loadOffset = 0;
        rowCount = 0;
        dataCount = 0;
        loadMessages(LoadMode.First, 50, loadOffset);
    }

    /**
     * Always returns true. The outcome of the check is shown later by requestConnectCheck's
     * dialogs.
     */
    public boolean startConnect(boolean isMainLineApp) {
        requestConnectCheck(isMainLineApp);
        return true;
    }

    /**
     * Loads one page. onPreExecute (onPrepare) resets UI state on the main thread, doInBackground
     * reads rows and builds loadedItems, and onPostExecute (onLoadResult) merges them into the
     * fragment. The fragment is held through a WeakReference, and every phase returns early when
     * it is gone or its activity is finishing.
     */
    private static class LoadTask extends AsyncTask<Void, Void, Void> {
        WeakReference fragmentRef;
        LoadMode mode;
        /**
         * Newest first while it is built, and holds helper location entries and date headers
         * besides the page rows.
         */
        List loadedItems = new ArrayList();
        int limit;
        int offset;
        String syncMessageId = null;
        int readCount = 0;
        int loadedCount = 0;
        boolean running = true;

        private LoadTask(EmergencyCallFragment fragment, LoadMode mode, int limit, int offset) {
            this.fragmentRef = new WeakReference(fragment);
            this.mode = mode;
            this.limit = limit;
            this.offset = offset;
        }

        protected Void doLoadInBackground(Void... params) {
            EmergencyCallFragment fragment = (EmergencyCallFragment) fragmentRef.get();
            if (fragment == null || getMainActivity(fragment).isFinishing()) {
                return null;
            }

            // Sync record of type 3 for the device, used below to mark stored message ids as
            // synced when they are read.
            DeviceMessageSync sync = EmergencyDatabaseDao.getReceiverDeviceMessageSync(getMainActivity(fragment), getDeviceId(fragment), 3);

            SQLiteDatabase db = new SmartCityDatabaseHelper(getMainActivity(fragment)).getWritableDatabase();

            Cursor cursor = null;
            try {
                // Recounted on every load, so rows stored since the previous load are reflected
                // before paging decisions are made.
                fragment.totalCount = fragment.countDbMessages();

                String []columns = new String[]{"seq", "uid", "cmd", "data"};
                String []args = new String[]{getDeviceId(fragment), String.valueOf(21005)};

                // The limit and offset ride along in the ORDER BY text. Example: limit 50 and
                // offset 100 give "seq desc limit 50 offset 100", which is rows 101 to 150
                // counting from the newest.
                String sort = "seq desc " + String.format("limit %d offset %d", limit, offset);
                cursor = db.query("receiver_emergency_call_message", columns, "device_id = ? and cmd != ?", args, null, null, sort);
                // Grows by every row returned, including rows skipped later because they could not
                // be parsed.
                setDataCount(fragment, getDataCount(fragment) + cursor.getCount());

                long time = ServerTimeUtils.getCurrentServerTimeMillis(getMainActivity(fragment));
                if (time > 0){
                    Date now = new Date(time);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(now);

                    ReceiverMainActivity.ReceiverDeviceItem currentDeviceItem = getMainActivity(fragment).getCurrentDeviceItemVo();
                    String subProductId = currentDeviceItem == null? null : currentDeviceItem.getSubProductId();

                    getLogger().debug("active subs product id =================> " + subProductId);
                }

                List deleteItems = new ArrayList();

                getLogger().info("load data ... ... ... ... [" + cursor.getCount() + "/" + getTotalCount(fragment) + "] >> sort >> " + sort);

                List loadedMessages = new ArrayList();

                while (running && cursor.moveToNext()) {
                    readCount++;

                    long seq = cursor.getLong(cursor.getColumnIndex("seq"));
                    String uid = cursor.getString(cursor.getColumnIndex("uid"));
                    int cmd = cursor.getInt(cursor.getColumnIndex("cmd"));
                    String data = cursor.getString(cursor.getColumnIndex("data"));

                    // While the sync is pending, each row's id is built as deviceId + "_3_" + seq.
                    // When it equals the stored db sync id, the sync is saved both to the database
                    // and to the in-memory object.
                    if (sync != null && !sync.isSync()){
                        String syncMsgId = getDeviceId(fragment) + "_3_" + seq;
                        if (syncMsgId.equals(sync.getDbSyncMessageId())){
                            getLogger().debug("db sync message loaded. >> " + syncMsgId);
                            EmergencyDatabaseDao.inserOrUpdateReceiverDeviceMessageSync(getMainActivity(fragment), getDeviceId(fragment),
                                    3, syncMsgId, syncMsgId, null);
                            sync.setSyncMessageId(syncMsgId);
                        }
                    }

                    ReceiverMessage.EmergencyCallMessage message = null;

                    // cmd 21010 and 21011 are handled before the switch. Any cmd not listed leaves
                    // message null, and the row is skipped below.
                    if (cmd == 21010) {
                        message = getGson(fragment).fromJson(data, ReceiverMessage.EmergencyCallLocationMessage.class);
                    } else if (cmd == 21011) {
                        ReceiverMessage.EmergencyCallAutoRecordMessage autoMsg = getGson(fragment).fromJson(data, ReceiverMessage.EmergencyCallAutoRecordMessage.class);
                        message = autoMsg;
                        getLogger().debug("timstamp >> " + message.getTimestamp() + " / " + message.getMessageTimestamp());

                        List autoRecords = EmergencyDatabaseDao.getReceiverRecordFileByStreamId(getMainActivity(fragment), autoMsg.getStreamId());
                        // A record counts as downloaded when at least one local record file row
                        // exists for its stream.
                        autoMsg.setDownloaded(!autoRecords.isEmpty());

                        // 아직 요청하지 않았고 받지 않은 녹화 파일은 자동 다운로드 대상에 넣는다.
                        if (!autoMsg.isRequested() && !autoMsg.isDownloaded()){
                            // Only records that were never requested and are not on disk are
                            // queued, so a record DownloadTask has marked as requested is not
                            // offered again on the next load.
                            getAutoDownloadList(fragment).add(new Pair(seq, message));
                            setAutoDownloadBytes(fragment, getAutoDownloadBytes(fragment) + autoMsg.getFileSize());
                        }
                    } else {
                        switch (cmd) {
                            case 21002:
                                message = getGson(fragment).fromJson(data, ReceiverMessage.EmergencyCallAlarmMessage.class);
                                break;
                            case 21003:
                                message = getGson(fragment).fromJson(data, ReceiverMessage.EmergencyCallBeginMessage.class);
                                break;
                            case 21004:
                                message = getGson(fragment).fromJson(data, ReceiverMessage.EmergencyCallEndMessage.class);
                                break;
                            case 21005:
                                message = getGson(fragment).fromJson(data, ReceiverMessage.EmergencyCallLocationMessage.class);
                                break;
                            case 21006:
                                message = getGson(fragment).fromJson(data, ReceiverMessage.EmergencyCallStreamingMessage.class);
                                break;
                        }
                    }

                    // Skipped rows still count in dataCount but not in rowCount.
                    if (message == null) {
                        getLogger().error("convert failed. msg cmd = " + cmd);
                        continue;
                    }

                    // Helper entries go into the newest-first list before the current row, so
                    // after reversal they show right after the alarm or begin row.
                    if (cmd == 21002){
                        fragment.queryFirstEmergency(db, loadedItems, getDeviceId(fragment), uid);
                    } else if (cmd == 21003){
                        fragment.queryLatestControl(db, loadedItems, getDeviceId(fragment), uid);
                    }

                    setRowCount(fragment, getRowCount(fragment) + 1);

                    MessageItem item = new MessageItem();
                    item.setSeq(seq);
                    item.setMsg(message);
                    loadedItems.add(item);
                }

                // Fallback when the stored sync id was not met in this page. The id is split on
                // "_" and, with exactly three parts, the row whose seq is the third part is looked
                // up and, if found, the sync is saved again. A device id that itself contains "_"
                // yields more parts, and the lookup is skipped.
                if (sync != null && !sync.isSync()){
                    LOG.debug("find. last emergency call message >> " + sync.getDbSyncMessageId());
                    String [] ss = sync.getDbSyncMessageId().split("_");
                    if (ss.length == 3){
                        SmartCityDatabaseHelper.close(cursor);

                        cursor = db.query("receiver_emergency_call_message", new String[]{"seq", "uid", "cmd", "data"},
                                "seq = ?", new String[]{ss[2]}, null, null, null);
                        if (cursor.moveToNext()) {
                            getLogger().debug("re sync seq >> " + ss[2]);
                            EmergencyDatabaseDao.inserOrUpdateReceiverDeviceMessageSync(getMainActivity(fragment), getDeviceId(fragment),
                                    3, sync.getDbSyncMessageId(), sync.getDbSyncMessageId(), null);
                        }
                    }
                }

                // 날짜가 바뀌는 위치마다 날짜 구분 항목을 넣는다.
                Map indexMap = new LinkedHashMap();
                String lastDate = null;
                // Walks from the oldest row to the newest and records a header wherever the day
                // changes. Example: [A(day2), B(day1), C(day1)] gives a day1 header at index 3 and
                // a day2 header at index 1. The inserts below produce [A, H2, B, C, H1], which
                // reversed reads H1, C, B, H2, A.
                for (int i = loadedItems.size() - 1; i >= 0; i--){
                    MessageItem item = (MessageItem) loadedItems.get(i);
                    Date date = new Date(item.getMsg().getTimestamp());

                    String nextDate = DateUtils.getDateTime("yyyyMMdd", date);
                    if (lastDate == null || !lastDate.equals(nextDate)) {
                        String dateText = DateUtils.getDateTime(0, date);
                        DateHeaderMessage message = new DateHeaderMessage(0);
                        message.setDate(dateText);
                        message.setTimestamp(date.getTime());

                        MessageItem dateItem = new MessageItem();
                        dateItem.setSeq(0);
                        dateItem.setMsg(message);

                        // The header is keyed at i + 1, just after its first row in the
                        // newest-first list, so after reversal it sits just above that day's rows.
                        indexMap.put(i + 1, dateItem);

                        lastDate = nextDate;
                    }
                }

                Set<Map.Entry<Integer, EmergencyCallFragment.MessageItem>> indexSet = indexMap.entrySet();
                // Keys come out of the LinkedHashMap in the descending order the loop produced.
                // Each insert therefore lands at a higher index before any lower one and does not
                // shift positions still to be used.
                for (Map.Entry<Integer, EmergencyCallFragment.MessageItem> entry : indexSet){
                    loadedItems.add(entry.getKey(), entry.getValue());
                }

                if (!deleteItems.isEmpty()) {
                    String[] ids = new String[deleteItems.size()];
                    deleteItems.toArray(ids);

                    EmergencyDatabaseDao.deleteReceiverEmergencyCallMessage(getMainActivity(fragment), ids);
                }

                // Includes headers and helper entries. onLoadResult uses it for the Append scroll
                // position.
                loadedCount = loadedItems.size();
            } catch (Exception ex) {
                getLogger().error("", ex);
            } finally {
                SmartCityDatabaseHelper.close(cursor);
                SmartCityDatabaseHelper.close(db);
            }

            return null;
        }

        protected void onLoadResult(Void aVoid) {
            EmergencyCallFragment fragment = (EmergencyCallFragment) fragmentRef.get();
            if (fragment == null || getMainActivity(fragment).isFinishing()) {
                return;
            }

            // First mode replaces content; onPrepare already cleared items. Append mode puts older
            // entries in front.
            if (mode == LoadMode.First) {
                if (!running){
                    if (getLastToast(fragment) != null){
                        getLastToast(fragment).cancel();
                        setLastToast(fragment, null);
                    }
                    String message = fragment.getString(StringRes.src_f_rm_inactive_or_empty_subscription);
                    setLastToast(fragment, Toast.makeText(getMainActivity(fragment), message, Toast.LENGTH_LONG));
                    getLastToast(fragment).show();
                }

                // Reverses the newest-first list while appending, so items ends up oldest first.
                for (int i = loadedItems.size() - 1; i >= 0; i--) {
                    MessageItem item = (MessageItem) loadedItems.get(i);
                    getItems(fragment).add(item);
                }
            } else{
                if (!loadedItems.isEmpty()) {
                    // Compares the day of the last loaded entry with the day of the entry
                    // currently at the top. When they match, the existing top entry is removed and
                    // loadedCount is lowered by one.
                    String latestLoad = DateUtils.getDateTime("yyyyMMdd", new Date(((MessageItem) loadedItems.get(loadedItems.size() - 1)).getMsg().getTimestamp()));
                    String last = DateUtils.getDateTime("yyyyMMdd", new Date(((MessageItem) getItems(fragment).get(0)).getMsg().getTimestamp()));
                    // 같은 날짜의 구분 항목이 겹치면 기존 것을 지운다.
                    if (latestLoad.equals(last)) {
                        getItems(fragment).remove(0);
                        loadedCount--;
                    }

                    // Each item is inserted at index 0 in turn, so the last one lands on top and
                    // the merged list stays oldest first.
                    for (int i = 0, size = loadedItems.size(); i < size; i++) {
                        MessageItem item = (MessageItem) loadedItems.get(i);
                        getItems(fragment).add(0, item);
                    }
                }
            }

            getAdapter(fragment).notifyDataSetChanged();

            if (mode == LoadMode.First) {
                if (getAdapter(fragment).getItemCount() == 0) {
                    getEmptyText(fragment).setVisibility(View.VISIBLE);
                } else {
                    // First mode shows the newest entry at the bottom.
                    getRecyclerView(fragment).getLayoutManager().scrollToPosition(getAdapter(fragment).getItemCount() - 1);
                }

                // Reports the finished First load to the host before the options menu is rebuilt.
                fragment.callDispatchLoaded();

                getMainActivity(fragment).supportInvalidateOptionsMenu();
            } else{
                if (!loadedItems.isEmpty()) {
                    // Brings position loadedCount + 1 into view, which is the boundary between the
                    // prepended page and what was on screen before, so the view does not jump to
                    // the top.
                    getRecyclerView(fragment).getLayoutManager().scrollToPosition(loadedCount + 1);
                }

                // Shown only for Append loads, as a "page / total" toast.
                fragment.showPageIndicator();
            }

            getRecyclerView(fragment).setVisibility(View.VISIBLE);
            // Clears the guard flag so the next top-of-list scroll can start another page.
            getRefreshLayout(fragment).setRefreshing(false);

            getLoadingDialog(fragment).hide();

            // 다운로드할 녹화 파일이 있으면 다운로드 여부를 물어본다.
            if (!getAutoDownloadList(fragment).isEmpty()){
                // The dialog cannot be dismissed without a choice. Its message carries the queued
                // count and the total size formatted by DistanceFormatter. "Yes" posts what == 1
                // with position 0 to start the chain.
                AlertDialog dlg = new AlertDialog.Builder(getMainActivity(fragment))
                        .setCancelable(false)
                        .setTitle(StringRes.src_f_rmec_adownload_auto_record_download_title)
                        .setMessage(fragment.getString(StringRes.src_f_rmec_adownload_auto_record_download_message, getAutoDownloadList(fragment).size(), DistanceFormatter.formatFileSize(getMainActivity(fragment), getAutoDownloadBytes(fragment))))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Message msg = getHandler(fragment).obtainMessage(1);
                                msg.obj = 0; // 목록의 처음부터 다운로드한다.
                                getHandler(fragment).sendMessage(msg);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .create();
                DialogUtils.show(getMainActivity(fragment), dlg);
            }
        }

        /**
         * Runs on the main thread before the worker. First mode clears items so rows are not
         * duplicated. The auto-download queue and byte total are reset in both modes, so they
         * always describe only the page being loaded.
         */
        private void onPrepare(){
            EmergencyCallFragment fragment = (EmergencyCallFragment) fragmentRef.get();
            if (fragment == null || getMainActivity(fragment).isFinishing() || getMainActivity(fragment) == null || getMainActivity(fragment).isFinishing()){
                return;
            }

            if (mode == LoadMode.First) {
                getItems(fragment).clear();
            }

            getLoadingDialog(fragment).show();
            getEmptyText(fragment).setVisibility(View.GONE);

            setAutoDownloadBytes(fragment, 0);
            getAutoDownloadList(fragment).clear();
        }

        @Override
        protected Void doInBackground(Void... s) {
            return doLoadInBackground(s);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onLoadResult(aVoid);
        }

        @Override
        protected void onPreExecute() {
            onPrepare();
        }
    }

    /**
     * A marker message that carries formatted day text. It is created with type 0, paired with seq
     * 0, never stored in the database, and recognised by class in the adapter to draw a divider.
     */
    private static class DateHeaderMessage extends ReceiverMessage.EmergencyCallMessage {

        public DateHeaderMessage(int type) {
            super(type);
        }

        private String date;

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }
    }

    /**
     * Pairs a message with its database row seq (0 for date headers). The seq is used to write
     * geocoded addresses and download flags back to that row.
     */
    private static class MessageItem {
        private ReceiverMessage.EmergencyCallMessage msg;
        private long seq;

        public ReceiverMessage.EmergencyCallMessage getMsg() {
            return msg;
        }

        public void setMsg(ReceiverMessage.EmergencyCallMessage msg) {
            this.msg = msg;
        }

        public long getSeq() {
            return seq;
        }

        public void setSeq(long seq) {
            this.seq = seq;
        }
    }

    /**
     * First replaces the list content and scrolls to the newest entry; Append puts an older page
     * in front and shows the page toast.
     */
    private enum LoadMode{
        First, Append
    }

    /**
     * Binds items to rows and supplies the fast-scroll bubble text. It is an inner class because
     * it uses the fragment's activity, deviceId, app and helper methods directly.
     */
    private class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> implements FastScroller.SectionIndexer {
        private final List items;
        private final int greenColor = Color.parseColor("#008000");

        public MessageAdapter(List items){
            this.items = items;
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(LayoutRes.fragment_receiver_main_emergency_call_list_row, parent, false);
            return new MessageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, final int position) {
            // Chooses header text and HTML body by message class. A DateHeaderMessage shows only
            // the divider text, and every other type shows a bubble with type, body and time.
            final MessageItem item = (MessageItem) items.get(position);

            String dateText = null;
            Spanned controlText = null;

            String dateTime = null;
            int layoutVisibility = View.VISIBLE;

            if (item.getMsg() instanceof DateHeaderMessage){
                DateHeaderMessage message = (DateHeaderMessage) item.getMsg();
                dateText = message.getDate();

                layoutVisibility = View.GONE;
            } else if (item.getMsg() instanceof ReceiverMessage.EmergencyCallAlarmMessage){
                ReceiverMessage.EmergencyCallAlarmMessage message = (ReceiverMessage.EmergencyCallAlarmMessage) item.getMsg();
                dateText = getString(StringRes.src_f_rmec_emergency_alarm);
                String text = getString(StringRes.src_f_rmec_triggered_emergency_alarm, EmergencyUtils.getCallTypeToString(activity, message.getCallType()));
                // Call type "M" adds the report text from the message to the body.
                if (message.getCallType().equals("M")){
                    String reportMsg = message.getCallMessage();

                    text += getString(StringRes.src_f_rmec_report_content, reportMsg);
                }
                controlText = Html.fromHtml(text);
            } else if (item.getMsg() instanceof ReceiverMessage.EmergencyCallBeginMessage){
                ReceiverMessage.EmergencyCallBeginMessage message = (ReceiverMessage.EmergencyCallBeginMessage) item.getMsg();
                // A null procUserType is treated like "R". Any other value uses the "situation"
                // strings, and the handler id is passed through StringMasker.left(…, 2) in both
                // cases.
                if (message.getProcUserType() == null || message.getProcUserType().equals("R")){
                    dateText = getString(StringRes.src_f_rmec_start_control, StringMasker.left(message.getProcUserId(), 2));
                    controlText = Html.fromHtml(getString(StringRes.src_f_rmec_start_control_emergency_alarm));
                } else{
                    dateText = getString(StringRes.src_f_rmec_start_conrol_situation, StringMasker.left(message.getProcUserId(), 2));
                    controlText = Html.fromHtml(getString(StringRes.src_f_rmec_start_control_emergency_alarm_situation));
                }
            } else if (item.getMsg() instanceof ReceiverMessage.EmergencyCallEndMessage){
                ReceiverMessage.EmergencyCallEndMessage message = (ReceiverMessage.EmergencyCallEndMessage) item.getMsg();
                if (message.getProcUserType() == null || message.getProcUserType().equals("R")){
                    dateText = getString(StringRes.src_f_rmec_end_control, StringMasker.left(message.getProcUserId(), 2));
                    controlText = Html.fromHtml(getString(StringRes.src_f_rmec_end_control_emergency_alarm));
                } else{
                    dateText = getString(StringRes.src_f_rmec_end_control_situation, StringMasker.left(message.getProcUserId(), 2));
                    controlText = Html.fromHtml(getString(StringRes.src_f_rmec_end_control_emergency_alarm_situation));
                }
            } else if (item.getMsg() instanceof ReceiverMessage.EmergencyCallStreamingMessage) {
                ReceiverMessage.EmergencyCallStreamingMessage message = (ReceiverMessage.EmergencyCallStreamingMessage) item.getMsg();

                dateText = getString(StringRes.src_f_rmec_receive_media);

                controlText = Html.fromHtml(getString(StringRes.src_f_rmec_start_media_streaming));
            } else if (item.getMsg() instanceof ReceiverMessage.EmergencyCallLocationMessage){
                final ReceiverMessage.EmergencyCallLocationMessage message = (ReceiverMessage.EmergencyCallLocationMessage) item.getMsg();

                if (message.getType().equals("R")){
                    dateText = getString(StringRes.src_f_rmec_emergency_call_msg_type_device_location);
                    // A device-location entry without an address asks GeoUtils for one. The
                    // callback writes it into the message and into the stored row with the item's
                    // seq.
                    if (message.getAddr() == null){
                        /*
                         * 주소가 없으면 지오코딩해서 받은 주소를 DB에 갱신한다.
                         */
                        LOG.info("address is null. request geo location address sync >>>>>>>>>>> " + message.getLatitude() + " / " + message.getLongitude());
                        GeoUtils.getGeoLocationAddressAsync(activity, message.getLatitude(), message.getLongitude(), new GeoUtils.GeoAddressCallback() {
                            @Override
                            public void onAddress(double latitude, double longitude, GeoUtils.GeoAddress geoAddress) {
                                // No notify happens here, so the new address appears the next time
                                // this row is bound.
                                message.setAddr(geoAddress.address);

                                EmergencyDatabaseDao.updateReceiverEmergencyCallLocationMessage(activity, message, item.getSeq());
                            }
                        });
                    }
                }  else if (message.getType().equals("A")){
                    dateText = getString(StringRes.src_f_rmec_emergency_call_msg_type_device_location_alarm);
                } else if (message.getType().equals("E")){
                    dateText = getString(StringRes.src_f_rmec_emergency_alarm) + "-" + getString(StringRes.src_f_rmec_receive_loc_info);

                } else {
                    dateText = getString(StringRes.src_f_rmec_control_mode) + "-" + getString(StringRes.src_f_rmec_receive_loc_info);
                }

                // Example: a count of 3 turns the header into its label followed by " +3".
                if (message.getUidLocationMessageCount() > 0){
                    dateText += " +" + message.getUidLocationMessageCount();
                }

                // Provider value 1 is shown as "GPS" and any other value as "NETWORK".
                controlText = Html.fromHtml(getString(StringRes.src_f_rmec_receive_loc_info_detail,
                        message.getProvider() == 1 ? "GPS" : "NETWORK",
                        MapHelper.getLocaleSimpleAddress(message.getAddr())));
            } else if (item.getMsg() instanceof ReceiverMessage.EmergencyCallAutoRecordMessage){
                final ReceiverMessage.EmergencyCallAutoRecordMessage message = (ReceiverMessage.EmergencyCallAutoRecordMessage) item.getMsg();
                dateText = getString(StringRes.src_f_rmec_auto_record_notification_title);
                String text = getString(StringRes.src_f_rmec_auto_record_notification_message,
                        DateUtils.getDurationFormat(message.getDuration()),
                        DistanceFormatter.formatFileSize(activity, message.getFileSize()));
                // Appends a blue underlined link whose text depends on whether the record is
                // already on disk: play or download.
                if (message.isDownloaded()){
                    text += "<font color='#0000ff'><u>" + getString(StringRes.src_f_rmec_auto_record_notification_play_btn) + "</u></font>";
                } else{
                    text += "<font color='#0000ff'><u>" + getString(StringRes.src_f_rmec_auto_record_notification_download_btn) + "</u></font>";
                }
                controlText = Html.fromHtml(text);
            }

            // Message rows hide the divider and show the bubble; header rows do the opposite, so
            // every recycled holder ends in one consistent state.
            if (layoutVisibility == View.VISIBLE) {
                holder.dateText.setVisibility(View.GONE);
                holder.typeText.setVisibility(View.VISIBLE);
                holder.messageLayout.setVisibility(View.VISIBLE);

                holder.typeText.setText(dateText);
                holder.messageText.setText(controlText);
                holder.messageText.setBackgroundResource(DrawableRes.bubble_left);

                Date logDate = new Date(item.getMsg().getTimestamp());
                // The time line reads as a relative time, two dots, then the clock time in "a
                // h:mm:ss" form.
                dateTime = TimeAgoUtils.getTimeAgo(activity, logDate.getTime()) + "  ..  " + DateUtils.getDateTime("a h:mm:ss", logDate);
                holder.timeText.setText(dateTime);
                holder.timeText.setTextColor(Color.GRAY);
            } else{
                holder.dateText.setVisibility(View.VISIBLE);
                holder.typeText.setVisibility(View.GONE);
                holder.messageLayout.setVisibility(View.GONE);

                holder.dateText.setText(dateText);
            }

            // Only streaming, location and auto record rows get a click handler. Others clear it,
            // because holders are recycled and could keep a handler from an earlier row.
            if (item.getMsg() instanceof ReceiverMessage.EmergencyCallStreamingMessage ||
                item.getMsg() instanceof ReceiverMessage.EmergencyCallLocationMessage ||
                item.getMsg() instanceof ReceiverMessage.EmergencyCallAutoRecordMessage){
                holder.messageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(AnimationUtils.loadAnimation(getContext(), AnimRes.click));

                        if (item.getMsg() instanceof ReceiverMessage.EmergencyCallStreamingMessage) {
                            ReceiverMessage.EmergencyCallStreamingMessage message = (ReceiverMessage.EmergencyCallStreamingMessage) item.getMsg();
                            // With ReceiverRecordEnabled set, the server is asked about the stream
                            // first so that finished streams can fall back to local recordings.
                            // Without it, the viewer opens directly.
                            if (BitUtils.bitwise(app.getConfig().getFeatureFlags(),
                                    FeatureFlags.FeatureFlag.ReceiverRecordEnabled)){
                                requestStreamInfo(message);
                            } else{
                                Intent intent = new Intent(activity, ReceiverEmergencyCallStreamingViewerActivity.class);
                                intent.putExtra("message", message);
                                intent.putExtra("deviceId", deviceId);
                                startActivity(intent);
                            }
                        } else if (item.getMsg() instanceof ReceiverMessage.EmergencyCallLocationMessage){
                            ReceiverMessage.EmergencyCallLocationMessage message = (ReceiverMessage.EmergencyCallLocationMessage) item.getMsg();
                            // Opens the map for this device, filtered by the entry's uid and
                            // location type.
                            Intent intent = new Intent(activity, ReceiverMainEmergencyCallLocationMapActivity.class);
                            intent.putExtra("deviceId", deviceId);
                            intent.putExtra("uid", message.getUid());
                            intent.putExtra("type", message.getType());
                            startActivity(intent);
                        } else if (item.getMsg() instanceof ReceiverMessage.EmergencyCallAutoRecordMessage) {
                            ReceiverMessage.EmergencyCallAutoRecordMessage message = (ReceiverMessage.EmergencyCallAutoRecordMessage) item.getMsg();
                            // A downloaded record offers the local files. Otherwise a single,
                            // non-silent download starts with no callback, so no chain follows it.
                            if (message.isDownloaded()){
                                chooseRecordFile(message.getStreamId());
                            } else{
                                Pair pair = new Pair(item.getSeq(), item.getMsg());
                                downloadRecord(pair, false);
                            }
                        }
                    }
                });
            } else{
                holder.messageText.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public String getSectionText(int i) {
            MessageItem item = (MessageItem) items.get(i);

            return DateUtils.getDateTime("yy/M/d ", new Date(item.getMsg().getTimestamp()));
        }
    }

    /**
     * Downloads one auto-recorded file. onPreExecute prepares the shared dialog and file names,
     * doInBackground copies the response stream to disk, onProgressUpdate feeds the dialog, and
     * onPostExecute updates flags, database and UI, then calls the callback. With silent set,
     * completion dialogs and error toasts are suppressed.
     */
    private static class DownloadTask extends AsyncTask<Void, Integer, Void> {
        WeakReference fragmentRef;
        ReceiverMessage.EmergencyCallAutoRecordMessage autoRecord;
        Pair entryPair;
        boolean silent;
        DownloadCallback callback;
        String fileBaseName;
        String displayName;
        int contentLength;
        File targetFile;
        Toast toast;
        HttpRequest request;

        /**
         * Tells a download its place in the auto-download list. position == size - 1 marks the
         * last one, which dismisses the dialog.
         */
        public static abstract class DownloadCallback{
            private final int position;
            private final int size;

            public DownloadCallback(int position, int size) {
                this.position = position;
                this.size = size;
            }

            public int getPosition() {
                return position;
            }

            public int getSize() {
                return size;
            }

            public abstract void onFinish(boolean cancelled);
        }

        private DownloadTask(EmergencyCallFragment fragment, Pair entryPair, boolean silent, DownloadCallback callback) {
            this.fragmentRef = new WeakReference(fragment);
            this.entryPair = entryPair;
            // The pair's second must be an auto record message, or this cast throws. Its first is
            // the database seq as a Long, used later to update the row.
            this.autoRecord = (ReceiverMessage.EmergencyCallAutoRecordMessage) entryPair.second;
            this.silent = silent;
            this.callback = callback;
        }

        protected Void downloadInBackground(Void... s) {
            EmergencyCallFragment fragment = (EmergencyCallFragment) fragmentRef.get();
            if (fragment == null || getMainActivity(fragment).isFinishing()) {
                return null;
            }

            // Requests the file by the record's seq with the receiver token parameters. The body
            // is a stream that onSuccess copies to targetFile.
            request = new HttpRequest()
                    .setUrl(getApp(fragment).getConfig().getHttpUrl(getMainActivity(fragment), "/device/receiver/emergency/call/auto/record/download.do"))
                    .setMethod(HttpRequestOptions.HttpMethod.GET)
                    .setResponseBody(HttpRequestOptions.ResponseType.STREAM)
                    .setUseRequestBackground(false)
                    .setUseUiThread(false)
                    .addParameterMap(DeviceSession.getReceiverTokenParameterMap(getMainActivity(fragment)))
                    .addParameter("seq", String.valueOf(autoRecord.getSeq()))
                    .setListener(new HttpRequestOptions.HttpResponseListener() {
                        @Override
                        public void onSuccess(HttpRequest request, Object body) {
                            // The first Content-Length value is parsed as an int. onDownloadResult
                            // compares it with the written file's length to decide whether the
                            // download is complete.
                            contentLength = Integer.parseInt((String) ((List) request.getResHeaders().get("Content-Length")).get(0));
                            LOG.debug("content length = " + contentLength);

                            List<String> dispositions = (List) request.getResHeaders().get("Content-Disposition");
                            // Example: a disposition of attachment; filename="clip.mov" splits
                            // into a second part of "clip.mov" in quotes. The quotes are stripped
                            // below, and the suffix becomes "mov".
                            String contentFilename = dispositions.isEmpty() ? null : dispositions.get(0).split("filename=").length > 1 ? dispositions.get(0).split("filename=")[1] : null;
                            LOG.debug("contentFilename =" + "[" + contentFilename + "]");

                            // The save directory comes from preferences, with a default path. On
                            // Android 11 (API 30, R) and later, a common documents directory named
                            // "sosea_media" is used instead.
                            String savePath = PrefUtils.get(fragment.getContext()).getString("receiverRecordFilePath", DefaultPaths.DEFAULT_RECORD_FILE_PATH.getAbsolutePath());
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                                savePath = FileUtils.commonDocumentDirPath("sosea_media").getAbsolutePath();
                            }

                            String suffix = "mp4";

                            if (contentFilename != null){
                                contentFilename = contentFilename.replace("\"", "").trim();
                                int index = contentFilename.lastIndexOf(".");
                                if (index != -1){
                                    suffix = contentFilename.substring(index + 1);
                                }
                            }

                            // Example: fileBaseName "20240101120000_dev_stream" with suffix "mp4"
                            // gives "20240101120000_dev_stream.mp4" in the chosen directory.
                            targetFile = new File(savePath, fileBaseName + "." + suffix);

                            LOG.debug("download file path = " + targetFile.getAbsolutePath());

                            InputStream is = null;
                            OutputStream os = null;

                            try {
                                is = (InputStream) body;
                                os = new FileOutputStream(targetFile);

                                byte[] buffer = new byte[8192];
                                int read = -1;
                                long total = 0;
                                // Copies in 8192-byte chunks and checks for cancellation before
                                // each write. Breaking out leaves a partial file, which then fails
                                // the length check.
                                while ((read = is.read(buffer, 0, buffer.length)) != -1) {
                                    if (isCancelled()){
                                        LOG.warn("stop download. >> continuousListener >> " + callback);
                                        break;
                                    }

                                    os.write(buffer, 0, read);
                                    total += read;

                                    // Publishes the bytes written so far and the expected total.
                                    // updateProgress uses them as progress and maximum.
                                    publishProgress((int) total, contentLength);
                                }
                            } catch(Exception ex){
                                LOG.error("", ex);
                            } finally {
                                if (is != null){
                                    try {
                                        is.close();
                                    } catch (IOException ignored) {}
                                }

                                if (os != null){
                                    try {
                                        os.close();
                                    } catch (IOException ignored) {}
                                }
                            }
                        }

                        @Override
                        public void onFailure(HttpRequest request) {
                        }
                    });
            request.execute(getMainActivity(fragment));

            return null;
        }

        /**
         * Handles the result on the main thread. The order is: dismiss the dialog, mark the record
         * as requested, check completeness, store the file record, then notify the callback.
         */
        protected void onDownloadResult(Void aVoid) {
            EmergencyCallFragment fragment = (EmergencyCallFragment) fragmentRef.get();
            if (fragment == null || getMainActivity(fragment).isFinishing()){
                return;
            }

            // A single download (no callback) or the last download of a batch closes the shared
            // dialog, so it stays open between chained downloads.
            if (callback == null || callback.getPosition() == callback.getSize() - 1){
                getDownloadDialog(fragment).dismiss();
            }

            // 응답을 받았으면 자동 다운로드 대상에서 제외하기 위해 요청됨으로 표시한다.
            if (request.getResponseCode() != 0){
                // Any response marks the record as requested in its stored row (seq from
                // entryPair), so the next load does not queue it for auto download again.
                autoRecord.setRequested(true);
                int updated = EmergencyDatabaseDao.updateReceiverEmergencyCallAutoRecordMessage(getMainActivity(fragment), autoRecord,
                        (Long) entryPair.first);
                LOG.debug("update requested auto record >> " + updated);
            }

            if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Complete only when the file length equals Content-Length. A mismatch marks the
                // record as not downloaded and, unless silent, reports failure.
                if (contentLength == targetFile.length()) {
                    autoRecord.setDownloaded(true);
                    if (!silent) {
                        AlertDialog dlg = new AlertDialog.Builder(getMainActivity(fragment))
                                .setCancelable(false)
                                .setTitle(StringRes.src_a_umsm_completed_download)
                                .setMessage(String.format(fragment.getString(StringRes.src_a_umsm_completed_download_open_file), displayName))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        boolean opened = MediaHelper.openMediaFile(getMainActivity(fragment), targetFile);
                                        getLogger().debug("open media file >> " + opened);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null)
                                .create();
                        DialogUtils.show(getMainActivity(fragment), dlg);
                    }
                } else {
                    autoRecord.setDownloaded(false);
                    if (!silent) {
                        DialogUtils.showDialog(getMainActivity(fragment), fragment.getString(StringRes.src_a_umsm_failed_complete_download));
                    }
                }

                getAdapter(fragment).notifyDataSetChanged();

                // 받은 녹화 파일 정보를 DB에 저장하고 미디어 스캔을 등록한다.
                if (autoRecord.isDownloaded()) {
                    // Stores the file as a record row (uid, deviceId, streamId, time now, type 1,
                    // real_path). chooseRecordFile later finds it by streamId, and it is
                    // registered for media scanning.
                    Bundle media = new Bundle();
                    media.putString("uid", autoRecord.getUid());
                    media.putString("deviceId", autoRecord.getDeviceId());
                    media.putString("streamId", autoRecord.getStreamId());
                    media.putLong("regDate", System.currentTimeMillis());
                    media.putInt("type", 1);
                    media.putString("real_path", targetFile.getAbsolutePath());

                    LOG.debug(">>>>>>>>>>>>>> receiver before insertReceiverRecordFile " + media);

                    EmergencyDatabaseDao.insertReceiverRecordFile(fragment.getContext(), media);

                    getApp(fragment).registerRecordFileMediaFileScan(targetFile, media);
                }

                // Called after success and after failure alike, so a failed file in a batch does
                // not stop the chain, unless the task was cancelled.
                if (callback != null) {
                    callback.onFinish(isCancelled());
                }
            } else {
                if (!silent) {
                    // HTTP 410 gets its own expired-file message. Other codes show the generic
                    // failure with the code in parentheses.
                    if (request.getResponseCode() == HttpURLConnection.HTTP_GONE) {
                        String msg = fragment.getString(StringRes.src_f_rmec_failed_auto_record_download_expire_message);
                        toast = DialogUtils.showToast(getMainActivity(fragment), msg, toast);
                    } else {
                        String msg = fragment.getString(StringRes.src_f_rmec_failed_auto_record_download_message) + " (" + request.getResponseCode() + ")";
                        toast = DialogUtils.showToast(getMainActivity(fragment), msg, toast);
                    }
                }

                if (callback != null) {
                    callback.onFinish(isCancelled());
                }
            }
        }

        /**
         * Sets progress before the maximum and labels both as formatted file sizes in "done/total"
         * form.
         */
        protected void updateProgress(Integer ...progress) {
            EmergencyCallFragment fragment = (EmergencyCallFragment) fragmentRef.get();
            getDownloadDialog(fragment).setProgress(progress[0]);
            getDownloadDialog(fragment).setMax(progress[1]);
            getDownloadDialog(fragment).setProgressNumberFormat(
                    String.format("%s/%s", DistanceFormatter.formatFileSize(getMainActivity(fragment), progress[0]),
                            DistanceFormatter.formatFileSize(getMainActivity(fragment), progress[1]))
            );

            super.onProgressUpdate(progress);
        }

        @Override
        protected Void doInBackground(Void... s) {
            return downloadInBackground(s);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onDownloadResult(aVoid);
        }

        @Override
        protected void onProgressUpdate(Integer ...progress) {
            updateProgress(progress);
        }

        @Override
        protected void onPreExecute() {
            // Prepares the dialog title: a plain title for a single download, or one built with
            // position + 1 and size for a batch. Progress is reset before the dialog is shown.
            EmergencyCallFragment fragment = (EmergencyCallFragment) fragmentRef.get();
            if (fragment == null || getMainActivity(fragment).isFinishing()){
                return;
            }

            if (callback == null){
                getDownloadDialog(fragment).setTitle(StringRes.src_f_rmec_downdload_dialog_title);
            } else{
                String title = fragment.getString(StringRes.src_f_rmec_multi_downdload_dialog_title, callback.getPosition() + 1, callback.getSize());
                getDownloadDialog(fragment).setTitle(title);
            }
            getDownloadDialog(fragment).setMax(0);
            getDownloadDialog(fragment).setProgress(0);
            getDownloadDialog(fragment).setIndeterminate(false);
            getDownloadDialog(fragment).show();

            // Example: a record with timestamp 2024-01-01 12:00:00, device "dev" and stream "s1"
            // gets base name "20240101120000_dev_s1". The suffix is added once the response
            // arrives.
            fileBaseName = String.format("%s_%s_%s", DateUtils.getDateTime("yyyyMMddHHmmss", new Date(autoRecord.getTimestamp())), autoRecord.getDeviceId(), autoRecord.getStreamId());
            displayName = DateUtils.getDateTime(2, 2, new Date(autoRecord.getTimestamp()));
            getDownloadDialog(fragment).setMessage(displayName);
        }
    }

    /**
     * Caches the row's views. dateText is the day divider, and the other four views make up the
     * message bubble.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout messageLayout;
        private final TextView dateText;
        private final TextView messageText;
        private final TextView typeText;
        private final TextView timeText;

        public MessageViewHolder(View view) {
            super(view);

            messageLayout = view.findViewById(ViewIds.messageLayout);
            dateText = view.findViewById(ViewIds.dividerDateText);
            messageText = view.findViewById(ViewIds.messageText);
            typeText = view.findViewById(ViewIds.typeText);
            timeText = view.findViewById(ViewIds.timeText);
        }
    }

    public static final String ACTION_RECEIVER_EMERGENCY_CALL_MESSAGE = "com.lanravex.android.emergency.ACTION_RECEIVER_EMERGENCY_CALL_MESSAGE";

    public static final String ACTION_RECEIVER_DEVICE_STATUS_RESULT_MESSAGE = "com.lanravex.android.emergency.ACTION_RECEIVER_DEVICE_STATUS_RESULT_MESSAGE";

    /**
     * Drives auto downloads one at a time: each what == 1 message starts the download at position
     * msg.obj, and its callback posts the next position. The fragment is held through a
     * WeakReference, and messages are ignored once it is gone or its activity is finishing.
     */
    private static class AutoDownloadHandler extends Handler {
        private final WeakReference fragmentRef;

        private AutoDownloadHandler(EmergencyCallFragment fragment){
            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            EmergencyCallFragment activity = (EmergencyCallFragment) fragmentRef.get();
            if (activity == null || getMainActivity(activity).isFinishing()){
                return;
            }

            try {
                switch (msg.what){
                    case 1:
                        final int position = (int) msg.obj;
                        final int size = getAutoDownloadList(activity).size();

                        // Position and list size are checked on every step, because the list can
                        // be cleared by a new load between messages.
                        if (getAutoDownloadList(activity).isEmpty() || size - 1 < position){
                            break;
                        }

                        Pair pair = (Pair) getAutoDownloadList(activity).get(position);

                        // 한 건이 끝나면 다음 위치의 다운로드를 이어서 등록한다.
                        activity.executeDownloadTask(pair, true, new DownloadTask.DownloadCallback(position, size){
                            @Override
                            public void onFinish(boolean cancelled) {
                                // Stops when the task was cancelled, or when the dialog's cancel
                                // handler has set downloadTask to null.
                                if (cancelled || getDownloadTask(activity) == null){
                                    getLogger().warn("cancel auto download task.");
                                    return;
                                } else {
                                    int nextDownloadPos = position + 1;
                                    // Example with size 3: downloads run at positions 0, 1 and 2.
                                    // After 2, next position 3 exceeds size - 1, so only a warning
                                    // is logged and the chain ends.
                                    if (size - 1 >= nextDownloadPos){
                                        getLogger().debug("next auto download >> pos >> " + nextDownloadPos + " size=" + size);

                                        Message message = getHandler(activity).obtainMessage(1);
                                        message.obj = nextDownloadPos;
                                        getHandler(activity).sendMessage(message);
                                    } else {
                                        getLogger().warn("overflow >> next pos >> " + nextDownloadPos + " size=" + size);
                                    }
                                }
                            }
                        });

                        break;
                }
            } catch(Exception ex){
                getLogger().error("", ex);
            }
        }
    }

    /**
     * The first finished First-mode load after creation or reload reports onLoaded, and later ones
     * report onRefreshed.
     */
    private void callDispatchLoaded(){
        if (!loaded){
            loadListener.onLoaded(this);
        } else{
            loadListener.onRefreshed(this);
        }
        loaded = true;
    }

    private void showPageIndicator(){
        // Rounds up. Example: totalCount 120 gives 120 / 50 = 2, and the remainder 20 makes it 3
        // pages.
        int totalPage = totalCount / 50;
        if (totalCount % 50 != 0){
            totalPage++;
        }

        if (pageToast != null){
            pageToast.cancel();
        }
        // Example: loadOffset 100 gives page 100 / 50 + 1 = 3, so the toast reads "3 / 3". The
        // previous toast is cancelled first so the toasts do not pile up.
        int currentPage = Math.abs(loadOffset / 50) + 1;

        pageToast = Toast.makeText(activity, currentPage + " / " + totalPage, Toast.LENGTH_SHORT);
        pageToast.show();
    }

    private void downloadRecord(Pair entryPair, boolean silent){
        // Single user-started download with no callback, so it closes the dialog when done and
        // starts no follow-up.
        executeDownloadTask(entryPair, silent, null);
    }

    private void executeDownloadTask(Pair entryPair, boolean silent, DownloadTask.DownloadCallback callback){
        // Stores the new task in downloadTask, replacing any earlier reference. That reference is
        // what the dialog's cancel handler cancels and the auto-download callback checks.
        BackgroundExecutor.execute(downloadTask = new DownloadTask(this, entryPair, silent, callback));
    }
}
