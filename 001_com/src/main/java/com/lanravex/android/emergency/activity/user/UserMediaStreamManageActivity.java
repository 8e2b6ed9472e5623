/*
 * Shows the signed-in user's stored media streams from the server as a paged list, and lets the
 * user select rows to delete, filter by date range and procId, and download one stream at a time
 * to a local file. begin fetches the download count and page 1. requestMediaList stores the active
 * filter, appends each page to the adapter, and is called again by the scroll listener for later
 * pages. Row clicks flip MediaStream.selected and adjust selectedCount, which drives the menu and
 * the delete request. The refresh spinner's state doubles as the "list request in flight" flag,
 * and downloadTask is non-null only while a download runs.
 */
package com.lanravex.android.emergency.activity.user;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.EmergencyApplication;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.ColorRes;
import app.config.StringRes;
import app.config.ViewIds;
import app.config.DefaultPaths;
import app.util.DateUtils;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.JsonUtils;
import app.util.MediaHelper;
import app.util.PreferenceUtils;
import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.SearchDateDialog;
import com.lanravex.android.emergency.util.PagingUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.widget.LoadingDialog;
import app.http.HttpRequest;
import app.http.HttpRequestOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class UserMediaStreamManageActivity extends BaseActivity {

    public static String MEDIA_DOWNLOAD = "media_download";

    /**
     * Maps the "paging" object to PagingUtils and the "list" array to MediaStream[]; byte[] fields
     * go through JsonUtils.ByteArrayJsonAdapter.
     */
    private final Gson gson;

    /**
     * Count of rows whose selected flag is true. Item clicks, clearSelection and successful
     * deletes keep it in step with the flags, and the delete confirmation compares against it
     * before sending anything.
     */
    private int selectedCount;

    /**
     * Set only after a successful delete; destroy reads it to decide whether to send the
     * user-info-changed local broadcast.
     */
    private boolean userInfoChanged;

    private TextView downloadCountText;

    private TextView emptyText;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Active filter values. An empty string means no filter. requestMediaList overwrites all
     * three, the scroll listener reuses them for later pages, and the search listener compares
     * against them.
     */
    private String startDate;

    private String endDate;

    private String procId;

    private ListView listView;

    private MediaStreamAdapter adapter;

    /**
     * Replaced by each successful list response; null until the first one is parsed.
     */
    private PagingUtils paging;

    private LoadingDialog loadingDialog;

    /**
     * Non-null while a download runs. Row download buttons start a task only when it is null, and
     * onPostExecute or onCancelled set it back to null.
     */
    private DownloadTask downloadTask;

    private ProgressDialog progressDialog;

    private final Handler handler;

    /**
     * The filters start as empty strings rather than null because showSearchDialog calls equals on
     * them and requestMediaList calls isEmpty on procId.
     */
    public UserMediaStreamManageActivity() {

        gson = new GsonBuilder()
                .registerTypeHierarchyAdapter(byte[].class, new JsonUtils.ByteArrayJsonAdapter())
                .create();

        startDate = "";

        endDate = "";

        procId = "";

        handler = new ActivityHandler(this);
    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Uses loadingDialog, refreshLayout and adapter, which are created in updateUi. The first list
     * request goes out with all filters empty.
     */
    @Override
    protected void begin() {

        fetchLicenseInfo();

        loadPage(1);
    }

    @Override
    protected void create() {

        setContentView(LayoutRes.activity_user_media_stream_manage);
    }

    /**
     * Clears the flags before leaving. The broadcast is sent only if at least one delete succeeded
     * while the screen was open.
     */
    @Override
    public void destroy() {

        clearSelection();

        if ( userInfoChanged ) {

            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.lanravex.android.emergency.ACTION_USER_INFO_CHANGED"));
        }
    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {
    }

    @Override
    protected void handleMessage(Message msg) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(MenuRes.activity_user_media_stream_manage, menu);
        return true;
    }

    /**
     * Home finishes the screen, search opens the filter dialog, and delete asks for confirmation
     * only when at least one row is selected. Every item still reaches super afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if ( item.getItemId() == android.R.id.home ) {

            finish();
        }
        else if ( item.getItemId() == ViewIds.searchAction ) {

            showSearchDialog();
        }
        else if ( item.getItemId() == ViewIds.deleteAction && selectedCount > 0 ) {

            DialogUtils.show(this
                    , new AlertDialog.Builder(this)
                    .setMessage(String.format(getString(StringRes.src_a_umsm_confirm_delete_media_file), selectedCount))
                    .setPositiveButton(StringRes.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Collects the rows whose flags are set at the moment the user
                            // confirms.
                            List<MediaStream> list = new ArrayList<MediaStream>();

                            for (MediaStream stream : adapter.getList()) {

                                if ( stream.selected ) {

                                    list.add(stream);
                                }
                            }

                            // Sends nothing if the flagged rows no longer match the count shown in
                            // the prompt. For example, if selectedCount is 3 but only 2 rows are
                            // flagged, no request is made.
                            if ( selectedCount == list.size() ) {

                                deleteStreamList(list);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create());
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs again after each supportInvalidateOptionsMenu. With a selection, search is hidden,
     * delete is shown, and the subtitle reads, for example, "2 / 20" for 2 selected out of 20
     * loaded rows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem delete = menu.findItem(ViewIds.deleteAction);
        MenuItem search = menu.findItem(ViewIds.searchAction);

        if ( selectedCount > 0 ) {

            search.setVisible(false);
            delete.setVisible(true);

            getSupportActionBar().setSubtitle(selectedCount + " / " + adapter.getCount());
        }
        else {

            search.setVisible(true);
            delete.setVisible(false);

            getSupportActionBar().setSubtitle(null);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void pause() {
    }

    @Override
    protected void register() {
    }

    @Override
    protected void resume() {
    }

    @Override
    protected void updateUi() {

        getSupportActionBar().setTitle(StringRes.src_a_umsm_title2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadingDialog = new LoadingDialog(this);

        downloadCountText = (TextView) findViewById(ViewIds.downloadCountText);

        emptyText = (TextView) findViewById(ViewIds.emptyText);

        listView = (ListView) findViewById(ViewIds.listView);
        // The new ArrayList becomes the adapter's backing list and is what getList returns. Code
        // that edits it directly must call notifyDataSetChanged itself.
        listView.setAdapter(adapter = new MediaStreamAdapter(LayoutRes.activity_user_media_stream_manage_list_row, new ArrayList<MediaStream>()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                MediaStream stream = adapter.getItem(position);

                // Toggles the flag and moves the count by one in the same direction. A second tap
                // on a selected row takes 1 back off.
                stream.selected = !stream.selected;

                selectedCount += stream.selected ? 1 : -1;

                adapter.notifyDataSetChanged();

                // Makes onPrepareOptionsMenu run again so the delete/search toggle and the
                // subtitle follow the new count.
                supportInvalidateOptionsMenu();
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(ViewIds.refreshLayout);
        // The swipe gesture is turned off. The layout is used only as a progress spinner, and its
        // isRefreshing state marks a list request in progress.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(this, ColorRes.color_primary_dark));

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // The item count at which the last next-page request was made. Repeated onScroll calls
            // at the same bottom position then send no duplicate request. It starts at 0, so an
            // empty list (0 == 0) stops the check before paging is read.
            private int lastRequestedEnd;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                int lastVisibleItem = firstVisibleItem + visibleItemCount;

                // Requests the next page only at the bottom of the list, once per new row count,
                // while pages remain and no request is running. For example, with first 12,
                // visible 8, total 20 on page 1 of 3, page 2 is requested.
                if ( lastVisibleItem == totalItemCount && lastRequestedEnd != lastVisibleItem && paging.getCurrentPage() < paging.getTotalPage() && !refreshLayout.isRefreshing() ) {

                    requestMediaList(paging.getCurrentPage() + 1, startDate, endDate, procId);

                    lastRequestedEnd = lastVisibleItem;
                }
            }
        });

        // A determinate horizontal bar. DownloadTask.onProgressUpdate sets both its max and its
        // progress.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(StringRes.src_a_umsm_download_title2));
        progressDialog.setIndeterminate(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                // cancel(false) does not interrupt the worker thread. The copy loop in save checks
                // isCancelled before each read and stops at the next chunk.
                downloadTask.cancel(false);
            }
        });
    }

    /**
     * Does nothing while a list request is in flight, so a search cannot overlap a page load.
     */
    private void showSearchDialog() {

        if ( refreshLayout.isRefreshing() ) {

            return;
        }

        SearchDialogFragment dialog = new SearchDialogFragment();
        dialog.initialize(startDate, endDate, procId
                , new SearchDialogFragment.SearchListener() {
                    @Override
                    public void onSearch(String sdate, String edate, String key) {

                        log.debug("sdate=" + sdate + " edate=" + edate);

                        // A new page-1 request is made only if at least one of the three values
                        // changed. Dismissing the dialog without edits therefore reloads nothing.
                        if ( !startDate.equals(sdate)
                                || !endDate.equals(edate)
                                || !procId.equals(key) ) {

                            requestMediaList(1, sdate, edate, key);
                        }
                    }
                });

        dialog.show(getSupportFragmentManager(), "control_log_search_dialog");
    }

    /**
     * Skipped when the adapter is empty. In that case the count is left as it is.
     */
    private void clearSelection() {

        if ( adapter.getCount() > 0 ) {

            for (MediaStream stream : adapter.getList()) {

                stream.selected = false;
            }

            selectedCount = 0;

            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows the blocking dialog, then reads extras.mediaDownloadCount into the counter text. A
     * non-"success" result or any parse exception goes to onFailure, which only hides the dialog
     * and leaves the text unchanged.
     */
    private void fetchLicenseInfo() {

        loadingDialog.show();

        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/user/license/info.do"))
                .setMethod(HttpRequestOptions.HttpMethod.GET)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getUserTokenParameterMap(this))
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest request) {

                        loadingDialog.hide();
                    }

                    @Override
                    public void onSuccess(HttpRequest request, Object response) {

                        loadingDialog.hide();

                        try {

                            JsonObject body = (JsonObject) response;

                            if ( body.get("result").getAsString().equals("success") ) {

                                int downloadCount = body.getAsJsonObject("extras").get("mediaDownloadCount").getAsInt();

                                downloadCountText.setText(String.valueOf(downloadCount));
                            }
                            else {

                                onFailure(request);
                            }
                        }
                        catch (Exception e) {

                            log.error("", e);

                            onFailure(request);
                        }
                    }
                })
                .execute(this);
    }

    /**
     * Loads a page with all three filters cleared.
     */
    private void loadPage(int page) {

        requestMediaList(page, "", "", "");
    }

    /**
     * Page 1 starts a new result set, so the selection and the rows are cleared before the request
     * goes out. The filter fields are stored right away, so scroll paging uses them even before
     * this response arrives.
     */
    private void requestMediaList(int page, String sdate, String edate, String procId) {

        refreshLayout.setRefreshing(true);

        if ( page == 1 ) {

            clearSelection();

            adapter.clear();
        }

        startDate = sdate;

        endDate = edate;

        this.procId = procId;

        // The response is delivered on the UI thread, and the library is asked to take at least
        // 1000 ms, which keeps the spinner visible for quick responses.
        HttpRequest http = new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/user/media/stream/list.do"))
                .setMethod(HttpRequestOptions.HttpMethod.GET)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getUserTokenParameterMap(this))
                .addParameter("page", String.valueOf(page))
                .addParameter("sdate", sdate)
                .addParameter("edate", edate)
                .setMinWaitTimeMillis(1000)
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest request) {

                        refreshLayout.setRefreshing(false);

                        if ( refreshLayout.isRefreshing() ) {

                            refreshLayout.setRefreshing(false);
                        }

                        DialogUtils.showDialog(context, getString(StringRes.src_a_umsm_failed_get_media_list));
                    }

                    @Override
                    public void onSuccess(HttpRequest request, Object response) {

                        refreshLayout.setRefreshing(false);

                        if ( refreshLayout.isRefreshing() ) {

                            refreshLayout.setRefreshing(false);
                        }

                        try {

                            JsonObject body = (JsonObject) response;

                            String result = body.get("result").getAsString();

                            if ( result.equals("success") ) {

                                JsonObject extras = body.getAsJsonObject("extras");

                                JsonArray list = extras.getAsJsonArray("list");

                                JsonObject paging = extras.getAsJsonObject("paging");

                                // Overwrites the screen's paging state, not the local JsonObject
                                // of the same name.
                                UserMediaStreamManageActivity.this.paging = gson.fromJson(paging, PagingUtils.class);

                                // While pages remain, the first title argument is the number of
                                // rows loaded so far. For example, page 2 with 20 per page and 93
                                // in total gives (40, 93). On the last page, or when totalPage is
                                // 0, both arguments are the total count, (93, 93).
                                if ( UserMediaStreamManageActivity.this.paging.getTotalPage() > 0
                                        && UserMediaStreamManageActivity.this.paging.getCurrentPage() != UserMediaStreamManageActivity.this.paging.getTotalPage() ) {

                                    getSupportActionBar().setTitle(String.format(getString(StringRes.src_a_umsm_title)
                                            , UserMediaStreamManageActivity.this.paging.getCurrentPage() * UserMediaStreamManageActivity.this.paging.getViewDataCount()
                                            , UserMediaStreamManageActivity.this.paging.getTotalCount()));
                                }
                                else {

                                    getSupportActionBar().setTitle(String.format(getString(StringRes.src_a_umsm_title)
                                            , UserMediaStreamManageActivity.this.paging.getTotalCount()
                                            , UserMediaStreamManageActivity.this.paging.getTotalCount()));

                                    refreshLayout.setEnabled(false);
                                }

                                // Rows are appended. A page-1 request already emptied the adapter,
                                // so page 1 replaces the list and later pages extend it.
                                MediaStream[] streams = gson.fromJson(list, MediaStream[].class);

                                if ( streams.length > 0 ) {

                                    adapter.addAll(streams);
                                }

                                // Reflects the whole adapter, not just this page, so an empty
                                // later page leaves the existing rows showing.
                                if ( UserMediaStreamManageActivity.this.adapter.isEmpty() ) {

                                    UserMediaStreamManageActivity.this.emptyText.setVisibility(View.VISIBLE);
                                }
                                else {

                                    UserMediaStreamManageActivity.this.emptyText.setVisibility(View.GONE);
                                }
                            }
                            else if ( result.equals("failure") ) {

                                DialogUtils.showDialog(context, getString(StringRes.src_a_umsm_failed_get_media_list));
                            }
                        }
                        catch (Exception e) {

                            log.error("", e);

                            // A malformed body, such as a missing "extras" or "paging" object,
                            // ends in the same error dialog as a network failure.
                            onFailure(request);
                        }
                    }
                });

        // The procId filter is sent as the skey/sval pair only when it is non-empty. It is added
        // after the listener is set but before execute.
        if ( !this.procId.isEmpty() ) {

            http.addParameter("skey", "procId");
            http.addParameter("sval", this.procId);
        }

        http.execute(this);
    }

    /**
     * Sends all selected ids in one POST. The local rows are removed only after the server reports
     * success.
     */
    private void deleteStreamList(List<MediaStream> list) {

        loadingDialog.show();

        String streamIds = "";

        Iterator<MediaStream> iterator = list.iterator();

        while ( iterator.hasNext() ) {


            // Adds a comma before every id except the first. For example, ids a, b and c become
            // "a,b,c".
            if ( !streamIds.isEmpty() ) {

                streamIds += ",";
            }

            streamIds += iterator.next().streamId;
        }

        HttpRequest http = new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/user/media/stream/delete.do"))
                .setMethod(HttpRequestOptions.HttpMethod.POST)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getUserTokenParameterMap(this))
                .addParameter("streamIds", streamIds)
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest request) {

                        loadingDialog.hide();

                        DialogUtils.showDialog(context, getString(StringRes.src_a_umsm_failed_delete));
                    }

                    @Override
                    public void onSuccess(HttpRequest request, Object response) {

                        loadingDialog.hide();

                        try {

                            JsonObject body = (JsonObject) response;

                            String result = body.get("result").getAsString();

                            if ( result.equals("success") ) {

                                int deleted = 0;

                                // The list holds the same objects as the adapter's backing list.
                                // MediaStream does not override equals, so remove matches by
                                // identity. Each removed row also leaves the selection, so
                                // selectedCount drops by one for each.
                                for (MediaStream stream : list) {


                                    if ( adapter.getList().remove(stream) ) {

                                        deleted ++;

                                        selectedCount --;
                                    }
                                }

                                // Needed because the rows were removed from the backing list
                                // directly, not through ArrayAdapter.remove.
                                adapter.notifyDataSetChanged();

                                // Only shown here, never hidden. A non-empty list after a delete
                                // already had the text hidden.
                                if ( adapter.isEmpty() ) {

                                    emptyText.setVisibility(View.VISIBLE);
                                }

                                userInfoChanged = true;

                                supportInvalidateOptionsMenu();

                                // Reports how many rows were actually removed locally. This can be
                                // lower than the number requested if some rows were no longer in
                                // the list.
                                DialogUtils.showDialog(context, String.format(getString(StringRes.src_a_umsm_deleted), deleted));
                            }
                            else if ( result.equals("failure") ) {

                                DialogUtils.showDialog(context, getString(StringRes.src_a_umsm_failed_delete));
                            }
                        }
                        catch (Exception e) {

                            log.error("", e);

                            onFailure(request);
                        }
                    }
                });

        http.execute(this);
    }

    private static class ActivityHandler extends Handler {

        private final WeakReference activityRef;

        private ActivityHandler(UserMediaStreamManageActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(final Message msg) {

            final UserMediaStreamManageActivity activity = (UserMediaStreamManageActivity) activityRef.get();

            if ( activity != null ) {

                if ( activity.isFinishing() )  {
                }
            }
        }
    }

    /**
     * One list row decoded by Gson, so field names must match the JSON keys. selected is local
     * state only and stays false after decoding unless the JSON carries that key.
     */
    private static class MediaStream {

        private String streamId;

        private String uid;

        private String streamUri;

        /**
         * Milliseconds, passed straight to new Date(long) when shown and when naming a downloaded
         * file.
         */
        private long regDate;

        /**
         * Held in seconds, since getView multiplies it by 1000 before formatting.
         */
        private long duration;

        private boolean selected;
    }

    /** 저장된 스트림 파일을 녹화 파일 폴더에 내려받음 */
    private class DownloadTask extends AsyncTask<Void, Integer, File> {

        private final MediaStream stream;

        /**
         * Written by the success callback and returned by doInBackground. It stays null if
         * onFailure ran instead.
         */
        private File file;

        private DownloadTask(MediaStream stream) {

            this.stream = stream;
        }

        /**
         * Resets the bar, because the same ProgressDialog is reused for every download.
         */
        @Override
        protected void onPreExecute() {

            progressDialog.setProgress(0);
            progressDialog.show();
        }

        /**
         * Requests streamUri as given, not through the app's configured base URL, and asks for the
         * body as a raw InputStream. The callback is not moved to the UI thread, so save runs on
         * this worker thread.
         */
        @Override
        protected File doInBackground(Void... params) {

            new HttpRequest()
                    .setUrl(stream.streamUri)
                    .setMethod(HttpRequestOptions.HttpMethod.GET)
                    .setResponseBody(HttpRequestOptions.ResponseType.STREAM)
                    .setUseRequestBackground(false)
                    .setUseUiThread(false)
                    .addParameterMap(DeviceSession.getUserTokenParameterMap(context))
                    .setListener(new HttpRequestOptions.HttpResponseListener() {
                        @Override
                        public void onFailure(HttpRequest request) {
                        }

                        @Override
                        public void onSuccess(HttpRequest request, Object response) {

                            file = save(request, (InputStream) response);
                        }
                    })
                    .execute(context);

            return file;
        }

        /**
         * total becomes -1 when there is no Content-Length. The file extension comes from the text
         * after the last dot in Content-Disposition once quotes are removed, and falls back to
         * "mp4" if there is no dot. For example, attachment; filename="clip.m4a" gives "m4a".
         */
        private File save(HttpRequest request, InputStream is) {

            List<String> length = request.getResHeaders().get("Content-Length");
            List<String> disposition = request.getResHeaders().get("Content-Disposition");
            int total = length == null ? -1 : Integer.parseInt(length.get(0));
            String name = disposition == null ? "" : disposition.get(0).replace("\"", "");
            String extension = name.lastIndexOf('.') < 0 ? "mp4" : name.substring(name.lastIndexOf('.') + 1).trim();

            // Picks the target folder by Android version: FileUtils.commonDocumentDirPath on
            // Android 11 (API R) and later, the default record path below that. mkdirs creates any
            // missing folders, and its result is not checked.
            File dir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? FileUtils.commonDocumentDirPath("sosea_media") : DefaultPaths.DEFAULT_RECORD_FILE_PATH;
            dir.mkdirs();
            // The file name joins the registration time as yyyyMMddHHmmss, the device id, the
            // streamId and the extension with underscores. This keeps it unique per stream on a
            // device.
            File out = new File(dir, String.format("%s_%s_%s.%s", DateUtils.getDateTime("yyyyMMddHHmmss", new Date(stream.regDate))
                    , DeviceSession.getDeviceId(context), stream.streamId, extension));

            // try-with-resources closes both the network stream and the file, whether the copy
            // finishes, is cancelled or throws.
            try (InputStream in = is; OutputStream os = new FileOutputStream(out)) {

                byte[] buffer = new byte[8 * 1024];
                int done = 0;

                // Copies in 8 KB chunks and checks cancellation before each read. Every chunk
                // publishes the running byte count together with the total.
                for (int read; !isCancelled() && (read = in.read(buffer)) != -1; ) {

                    os.write(buffer, 0, read);
                    done += read;
                    publishProgress(done, total);
                }

                // A cancelled copy, or one whose byte count differs from a known Content-Length,
                // returns null. When the length is unknown (-1), any completed copy counts as
                // success.
                return isCancelled() || (total >= 0 && done != total) ? null : out;
            }
            catch (IOException e) {

                log.error("", e);
                return null;
            }
        }

        /**
         * values[0] is the bytes written so far and values[1] is the expected total from save.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {

            progressDialog.setMax(values[1]);
            progressDialog.setProgress(values[0]);
        }

        /**
         * Clears the field so another row can start a download. The progress dialog was already
         * closed by the cancel that led here.
         */
        @Override
        protected void onCancelled(File result) {

            downloadTask = null;
        }

        /**
         * A null result, from a failure, a cancel or a size mismatch, shows the failure message.
         * Otherwise the user may open the saved file through MediaHelper.openMediaFile.
         */
        @Override
        protected void onPostExecute(File result) {

            downloadTask = null;
            progressDialog.dismiss();

            if ( result == null ) {

                DialogUtils.showDialog(context, getString(StringRes.src_a_umsm_failed_complete_download));
                return;
            }

            DialogUtils.show(context, new AlertDialog.Builder(context)
                    .setTitle(StringRes.src_a_umsm_completed_download)
                    .setMessage(String.format(getString(StringRes.src_a_umsm_completed_download_open_file), result.getName()))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            MediaHelper.openMediaFile(context, result);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .create());
        }
    }

    /**
     * Keeps its own reference to the list given to ArrayAdapter, so getList exposes the live
     * backing list rather than a copy.
     */
    private class MediaStreamAdapter extends ArrayAdapter<MediaStream> {

        private final int layoutResId;

        private final List<MediaStream> items;

        public MediaStreamAdapter(int layoutResId, List<MediaStream> items) {

            super(context, layoutResId, items);

            this.layoutResId = layoutResId;

            this.items = items;
        }

        @Override
        public void clear() {

            super.clear();
        }

        public List<MediaStream> getList() {

            return items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses the recycled row when there is one. Every field and a fresh click listener
            // are bound on each call, so a recycled row never keeps the previous stream.
            MediaStreamRowView row = convertView != null ? (MediaStreamRowView) convertView : (MediaStreamRowView) new MediaStreamRowView(layoutResId);

            final MediaStream stream = getItem(position);

            row.timeText.setText(DateUtils.getDurationTimeFormat(stream.duration * 1000));
            row.mainText.setText(DateUtils.getDateTime(2, 2, new Date(stream.regDate)));
            // Bold marks a selected row, which is the only visible sign of selection in the list.
            row.mainText.setTypeface(null, stream.selected ? Typeface.BOLD : Typeface.NORMAL);
            row.subText1.setText(stream.uid);
            row.subText2.setText(stream.streamId);
            row.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Ignores taps while another download is running, so only one DownloadTask
                    // exists at a time.
                    if ( downloadTask == null ) {

                        downloadTask = new DownloadTask(stream);
                        downloadTask.execute();
                    }
                }
            });

            return row;
        }
    }

    /**
     * A row view that inflates its layout into itself (attachToRoot true) and keeps references to
     * the child views, so getView can bind them without looking them up again.
     */
    private class MediaStreamRowView extends LinearLayout {

        private final LinearLayout topLayout;
        private final ImageView thumbImage;
        private final TextView timeText;
        private final TextView mainText;
        private final TextView subText1;
        private final TextView subText2;
        private final TextView purchaseText;
        private final ImageView videoImage;
        private final ImageView audioImage;
        private final ImageView downloadButton;

        public MediaStreamRowView(int layoutResId) {

            super(context);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(layoutResId, this, true);

            topLayout = (LinearLayout) view.findViewById(ViewIds.topLayout);
            thumbImage = (ImageView) view.findViewById(ViewIds.thumbImage);
            timeText = (TextView) view.findViewById(ViewIds.timeText);
            mainText = (TextView) view.findViewById(ViewIds.mainText);
            subText1 = (TextView) view.findViewById(ViewIds.subText1);
            subText2 = (TextView) view.findViewById(ViewIds.subText2);
            purchaseText = (TextView) view.findViewById(ViewIds.purchaseText);
            videoImage = (ImageView) view.findViewById(ViewIds.videoImage);
            audioImage = (ImageView) view.findViewById(ViewIds.audioImage);
            downloadButton = (ImageView) view.findViewById(ViewIds.downdloadBtn);
        }
    }

    /**
     * Edits the start date, end date and id filter. initialize must be called before show, because
     * onCreateDialog fills the fields from the stored values. Every dismissal reports the current
     * field values to the listener.
     */
    public static class SearchDialogFragment extends DialogFragment implements View.OnClickListener {

        private static final Logger logger = Logger.getLogger(SearchDialogFragment.class);

        private FragmentActivity activity;

        private EmergencyApplication appContext;

        public interface SearchListener {

            public void onSearch(String sdate, String edate, String key);
        }

        private String startDate;

        private String endDate;

        private String id;

        private EditText startDateEdit;

        private EditText endDateEdit;

        private EditText idEdit;

        private SearchListener listener;

        public SearchDialogFragment() {
        }

        /**
         * Stores the values that onCreateDialog later copies into the edit fields, and the
         * listener that onDismiss calls.
         */
        public void initialize(String sdate, String edate, String id, SearchListener listener) {

            this.startDate = sdate;

            this.endDate = edate;

            this.id = id;

            this.listener = listener;
        }

        /**
         * Only the two date fields respond. A tap opens SearchDateDialog instead of the keyboard
         * and writes the chosen date back into that same field.
         */
        @Override
        public void onClick(View v) {

            if ( v.getId() == ViewIds.sdateEdit
                    || v.getId() == ViewIds.edateEdit) {

                final EditText view = (EditText) v;

                SearchDateDialog dialog = new SearchDateDialog();

                String date = view.getText().toString();

                // Parses the existing text by position: year from characters 0–3, month from 5–6,
                // day from 8–9. This matches the year-month-day layout written by onSelected
                // below.
                if ( !date.isEmpty() ) {

                    dialog.setDate(PreferenceUtils.getInt(date.substring(0, 4))
                            , PreferenceUtils.getInt(date.substring(5, 7))
                            , PreferenceUtils.getInt(date.substring(8, 10)));
                }

                dialog.setSelectedDateListener(new SearchDateDialog.SearchDateSelectedListener() {

                    @Override
                    public void onSelected(int year, int month, int dayOfMonth) {

                        // All three values zero clears the field, which removes that bound from
                        // the next search.
                        if ( year == 0 && month == 0 && dayOfMonth == 0 ) {

                            view.setText(null);
                        }
                        else {

                            // Writes the year, then the month and day each passed through
                            // PreferenceUtils.getVV, separated by hyphens.
                            view.setText(String.format("%s-%s-%s"
                                    , year
                                    , PreferenceUtils.getVV(month)
                                    , PreferenceUtils.getVV(dayOfMonth)));
                        }
                    }
                });

                dialog.show(activity.getSupportFragmentManager(), "view_search_date_dialog");
            }
        }

        /**
         * Captures the host activity and the application context. The activity is needed later to
         * show the date picker.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            this.activity = getActivity();

            this.appContext = (EmergencyApplication) activity.getApplicationContext();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            // The OK button has no listener of its own. The dialog closes on the click, and
            // onDismiss sends the values.
            builder.setTitle(StringRes.search)
                    .setPositiveButton(android.R.string.ok, null);

            View view = activity.getLayoutInflater().inflate(LayoutRes.fragment_user_media_stream_manage_search, null);

            this.startDateEdit = (EditText) view.findViewById(ViewIds.sdateEdit);
            this.endDateEdit = (EditText) view.findViewById(ViewIds.edateEdit);
            this.idEdit = (EditText) view.findViewById(ViewIds.idEdit);

            startDateEdit.setText(startDate);
            endDateEdit.setText(endDate);
            idEdit.setText(id);

            // The id field is typed directly. Only the date fields open the picker.
            startDateEdit.setOnClickListener(this);
            endDateEdit.setOnClickListener(this);

            builder.setView(view);

            AlertDialog alertDialog = builder.create();

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                }
            });

            // Taps outside the dialog do not close it, so a stray touch does not start a search.
            alertDialog.setCanceledOnTouchOutside(false);

            return alertDialog;
        }

        /**
         * Reads all three fields and passes them to the listener on every dismissal, including OK
         * and back. The activity then decides whether anything changed.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {

            super.onDismiss(dialog);

            String sdate = this.startDateEdit.getText().toString();
            String edate = this.endDateEdit.getText().toString();
            String id = this.idEdit.getText().toString();

            if ( this.listener != null ) {

                this.listener.onSearch(sdate, edate, id);
            }
        }
    }
}
