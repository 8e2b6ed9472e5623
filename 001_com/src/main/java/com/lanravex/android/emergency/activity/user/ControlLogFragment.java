/*
 * Shows a paged list of emergency-call control log entries fetched over HTTP, with a search dialog
 * that filters by date range and handling-user id. requestPage is the single entry point for
 * fetching: page 1 clears the adapter and later pages append, and the filters it stores are reused
 * when scrolling loads the next page. The list's scroll listener asks for the next page when the
 * last row becomes visible. The same listener checks the refresh spinner so that only one request
 * runs at a time. showSearch opens ControlLogSearchDialog, whose dismissal reports the edited
 * filters back and restarts from page 1 when they changed.
 */
package com.lanravex.android.emergency.activity.user;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanravex.android.emergency.activity.SearchDateDialog;
import com.lanravex.android.emergency.util.PagingUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import app.config.ColorRes;
import app.config.EmergencyApplication;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;
import app.widget.LoadingDialog;
import app.http.HttpRequest;
import app.http.HttpRequestOptions;
import app.util.ActivityUtils;
import app.util.DateUtils;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.PreferenceUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The refresh layout is used here as a busy indicator: it is turned on when a request starts and
 * off when one finishes, and the scroll listener and showSearch read it to avoid overlapping
 * requests.
 */
public class ControlLogFragment extends Fragment {

    private static final Logger logger = Logger.getLogger(ControlLogFragment.class);

    private AppCompatActivity activity;
    private EmergencyApplication app;
    private View rootView;
    private LoadingDialog dialogHelper;
    private ListView listView;
    private TextView emptyView;

    private ControlLogAdapter adapter;

    private SwipeRefreshLayout refreshLayout;

    private int count = 0;

    /**
     * Dates in the response are read as numeric epoch milliseconds; a date sent in any other JSON
     * form makes getAsLong throw, which the success handler catches and treats as a failure.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return new Date(json.getAsJsonPrimitive().getAsLong());
        }
    }).create();

    /**
     * Null until the first successful response; afterwards it holds the server's paging state for
     * the most recent page, which drives the subtitle and the scroll-triggered next page.
     */
    private PagingUtils paging;

    /**
     * Filters of the last request, kept so that next-page requests and the search dialog's prefill
     * use the same values; empty means no filter.
     */
    private String startDate = "";
    private String endDate = "";
    private String procId = "";

    /**
     * Loads a page with every filter empty.
     */
    private void loadPage(final int pageNum) {
        requestPage(pageNum, "", "", "");
    }

    /**
     * Starts an asynchronous request for one page and records the filters first, so a later
     * next-page request repeats them even if this one fails.
     */
    private void requestPage(final int pageNum,
                             final String sdate,
                             final String edate,
                             final String procId) {
        refreshLayout.setRefreshing(true);

        // A new first page replaces the list, so old rows are dropped before the response arrives;
        // later pages append to what is shown.
        if (pageNum == 1) {
            adapter.clear();
        }

        this.startDate = sdate;
        this.endDate = edate;
        this.procId = procId;

        HttpRequest request = new HttpRequest();

        // Results arrive on the UI thread, and the request is held for at least one second, so the
        // spinner does not just flash.
        request.setUrl(app.getConfig().getHttpUrl(activity, "/device/user/emergency/call/list.do"))
                .setMethod(HttpRequestOptions.HttpMethod.GET)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getUserTokenParameterMap(activity))
                .addParameter("page", String.valueOf(pageNum))
                .addParameter("sdate", sdate)
                .addParameter("edate", edate)
                .setMinWaitTimeMillis(1000)
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest request) {
                        // The response can arrive after the fragment has left the screen; the
                        // handler then does nothing, so it never touches views that are gone.
                        if (!ActivityUtils.isSafe(ControlLogFragment.this)) {
                            return ;
                        }

                        refreshLayout.setRefreshing(false);

                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }

                        // Network failures and parse errors both end here, and the user sees the
                        // same message for either.
                        DialogUtils.showDialog(activity, "failed.");
                    }

                    @Override
                    public void onSuccess(HttpRequest request, Object body) {
                        if (!ActivityUtils.isSafe(ControlLogFragment.this)) {
                            return ;
                        }

                        refreshLayout.setRefreshing(false);

                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }

                        try {
                            JsonObject jsonObject = (JsonObject) body;

                            // The body must hold a "result" string; any other value than "success"
                            // or "failure" updates nothing besides stopping the spinner.
                            String result = jsonObject.get("result").getAsString();

                            if (result.equals("success")) {
                                JsonObject extras = jsonObject.getAsJsonObject("extras");

                                JsonArray list = extras.getAsJsonArray("list");
                                JsonObject pagingObj = extras.getAsJsonObject("paging");

                                // Replaces the paging state with the page just received; the
                                // scroll listener compares its current page to the total page to
                                // decide if more pages exist.
                                paging = gson.fromJson(pagingObj, PagingUtils.class);

                                // On the last page, or when there are no pages, both subtitle
                                // arguments are the total count and the spinner is disabled; for
                                // example, page 3 of 3 with 45 items shows 45 and 45.
                                if (paging.getTotalPage() <= 0 || paging.getCurrentPage() ==
                                    paging.getTotalPage()) {
                                    activity.getSupportActionBar().setSubtitle(String.format(
                                        getString(StringRes.src_a_um_control_log_count), paging.getTotalCount(),
                                        paging.getTotalCount()));

                                    refreshLayout.setEnabled(false);
                                }
                                else {
                                    // On earlier pages the first argument is an estimate of rows
                                    // loaded so far: page 2 with 20 rows per page and 45 in total
                                    // gives 40 and 45.
                                    activity.getSupportActionBar().setSubtitle(String.format(
                                            getString(StringRes.src_a_um_control_log_count), (paging.getCurrentPage()
                                                    * paging.getViewDataCount()), paging.getTotalCount()));
                                }

                                // Rows are appended in the order the server sent them, after any
                                // rows from earlier pages.
                                ControlLogItem[] array = gson.fromJson(list, ControlLogItem[].class);

                                for (int i = 0; i < array.length; i++) {
                                    ControlLogItem item = array[i];
                                    adapter.add(item);
                                }

                                // The empty view replaces the list only when no page so far has
                                // produced a row.
                                if (adapter.isEmpty()) {
                                    listView.setVisibility(View.GONE);
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                                else {
                                    listView.setVisibility(View.VISIBLE);
                                    emptyView.setVisibility(View.GONE);
                                }
                            }
                            else if (result.equals("failure")) {
                                DialogUtils.showDialog(activity, "failed.");
                            }
                        } catch (Exception e) {
                            // Any unexpected shape, such as a missing "extras", "list" or "paging"
                            // member, is logged and handled as a failure.
                            logger.error("", e);
                            onFailure(request);
                        }

                    }
                });

        // The user-id filter is sent as a key/value pair only when it is not empty; the date
        // filters are always sent, even empty.
        if (!this.procId.isEmpty()) {
            request.addParameter("skey", "procId");
            request.addParameter("sval", this.procId);
        }

        request.execute(activity);

    }

    /**
     * Must run after onCreateView has set activity, since the dialog, adapter and colour lookup
     * all use it; it ends by loading the first page.
     */
    private void initViews(final View root) {
        dialogHelper = new LoadingDialog(activity);

        listView = (ListView) root.findViewById(ViewIds.listView);
        emptyView = (TextView) root.findViewById(ViewIds.emptyView);

        // The adapter starts empty and is filled only by the response handler.
        adapter = new ControlLogAdapter(LayoutRes.fragment_user_control_log_list_row);
        listView.setAdapter(adapter);
        listView.setClickable(false);

        refreshLayout = root.findViewById(ViewIds.refreshLayout);
        // Pull-to-refresh gestures are switched off; the layout only shows the spinner.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(activity, ColorRes.color_primary_dark));

        // Loads the next page when the last row becomes visible.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Row count at which the last next-page request was sent, so repeated scroll events at
            // the same bottom position don't send it again.
            private int lastEnd;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                // Index one past the last visible row; it equals the row count when the bottom row
                // is on screen.
                int currentEnd = firstVisibleItem + visibleItemCount;

                // The list has shrunk, for example after a new search cleared it, so the old mark
                // no longer applies and is reset.
                if (totalItemCount < lastEnd) {
                    lastEnd = 0;
                }

                // Example: 20 rows loaded, rows 5 to 19 visible, so currentEnd is 20; if lastEnd
                // is 0 and this is page 1 of 3, page 2 is requested and lastEnd becomes 20.
                if (currentEnd == totalItemCount) {
                    if (lastEnd != currentEnd) {
                        if (paging.getCurrentPage() < paging.getTotalPage()) {
                            // requestPage turns the spinner on at once, so this check is enough to
                            // keep two page requests from running together.
                            if (!refreshLayout.isRefreshing()) {
                                requestPage(paging.getCurrentPage() + 1, startDate, endDate, procId);

                                lastEnd = currentEnd;
                            }

                        }
                    }
                }

            }
        });

        // The first page is requested as soon as the views are ready.
        loadPage(1);

    }

    public int getCount() {
        return count;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Activity and application are cached before initViews, which depends on both.
        activity = (AppCompatActivity) getActivity();
        app = (EmergencyApplication) activity.getApplicationContext();

        rootView = inflater.inflate(LayoutRes.fragment_user_control_log, container, false);

        initViews(rootView);

        return rootView;
    }


    /**
     * Builds each row from one log entry; its views use the fragment's activity as their context.
     */
    private class ControlLogAdapter extends ArrayAdapter<ControlLogItem> {

        private final int layoutId;

        public ControlLogAdapter(final int layoutId) {
            super(activity, layoutId, new ArrayList<ControlLogItem>());
            this.layoutId = layoutId;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycles a row when the list offers one; otherwise a new row is inflated from the
            // layout passed to the constructor.
            if ((ControlLogRowView) view == null) {
                view = new ControlLogRowView(layoutId);
            }
            ControlLogRowView row = (ControlLogRowView) view;
            ControlLogItem item = getItem(position);
            // Type "R" and type "A" each map to their own label; any other value, including null,
            // leaves the field blank.
            row.controllerText.setText("R".equals(item.procUserType) ? getString(StringRes.src_unc_210114_6609)
                    : "A".equals(item.procUserType) ? getString(StringRes.src_unc_210114_24992) : null);
            row.startDateText.setText(DateUtils.getDateTime(2, 2, item.regDate));
            row.procUserIdText.setText(item.procUserId);
            row.modelText.setText(item.model);
            // An entry with no end date shows no duration; otherwise the difference is in
            // milliseconds, so an end 90,000 ms after the start is formatted as 90 seconds.
            row.durationText.setText(item.endDate == null ? null : DateUtils.getDurationFormat(item.endDate.getTime() - item.regDate.getTime()));
            return view;
        }
    }

    /**
     * Row view that inflates the row layout into itself and keeps references to its child views,
     * so they are looked up once per row and not on each bind.
     */
    private class ControlLogRowView extends LinearLayout {

        private final TextView controllerText;
        private final TextView startDateText;
        private final TextView procUserIdText;
        private final TextView modelText;
        private final TextView durationText;

        private final ImageView videoImage;
        private final ImageView audioImage;

        public ControlLogRowView(final int layoutId) {
            super(activity);

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Attaching to this view makes the inflated content children of the row, so the
            // lookups below search the row.
            View root = inflater.inflate(layoutId, this, true);

            controllerText = (TextView) root.findViewById(ViewIds.controllerText);
            startDateText = (TextView) root.findViewById(ViewIds.startDateText);
            procUserIdText = (TextView) root.findViewById(ViewIds.procUserIdText);
            modelText = (TextView) root.findViewById(ViewIds.modelText);
            durationText = (TextView) root.findViewById(ViewIds.durationText);

            videoImage = (ImageView) root.findViewById(ViewIds.videoImage);
            audioImage = (ImageView) root.findViewById(ViewIds.audioImage);
        }
    }

    /**
     * Opens the filter dialog prefilled with the current filters; it is ignored while a request is
     * in flight.
     */
    public void showSearch() {
        // Searching while a page is loading would clear the list under that request, so the dialog
        // is not offered then.
        if (refreshLayout.isRefreshing()) {
            return ;
        }

        ControlLogSearchDialog searchDialog = new ControlLogSearchDialog();

        searchDialog.initialize(startDate, endDate, procId, new ControlLogSearchDialog.OnSearchListener() {
            @Override
            public void onSearch(String sdate, String edate, String userId) {
                logger.debug("sdate=" + sdate + " edate=" + edate);

                // The dialog reports on every dismissal, so the list reloads only when at least
                // one filter actually changed; the dialog's user id becomes the procId filter.
                if (!(startDate.equals(sdate)
                    && endDate.equals(edate)
                    && procId.equals(userId))) {

                    requestPage(1, sdate, edate, userId);
                }
            }
        });

        // The dialog must receive its values and listener through initialize before it is shown.
        searchDialog.show(activity.getSupportFragmentManager(), "control_log_search_dialog");
    }

    /**
     * Filter dialog with start date, end date and user id fields; the values are passed to the
     * listener each time it is dismissed, not only when OK is pressed.
     */
    public static class ControlLogSearchDialog extends DialogFragment implements View.OnClickListener {

        private static final Logger logger = Logger.getLogger(ControlLogSearchDialog.class);

        private EmergencyApplication app;
        private FragmentActivity activity;

        private EditText startDateEdit;
        private EditText endDateEdit;
        private EditText idEdit;

        private String startDate;
        private String endDate;
        private String userId;

        private ControlLogSearchDialog.OnSearchListener listener;

        /**
         * Empties all three fields; the neutral button then closes the dialog, so the search
         * reports empty filters, which removes any filtering.
         */
        private void clearFields(final DialogInterface dialog, final int which) {
            startDateEdit.setText(null);
            endDateEdit.setText(null);
            idEdit.setText(null);
        }

        /**
         * Call before showing; the values fill the fields in onCreateDialog and the listener
         * receives the edited values on dismissal.
         */
        public void initialize(String startDate, String endDate, String userId,
                               final OnSearchListener listener) {
            this.startDate = startDate;
            this.endDate = endDate;
            this.userId = userId;

            this.listener = listener;
        }

        @Override
        public void onClick(View v) {

            // Only the two date fields open the date picker; the id field is typed directly.
            if (v.getId() == ViewIds.sdateEdit || v.getId() == ViewIds.edateEdit) {
                final EditText dateEdit = (EditText) v;

                SearchDateDialog idialog = new SearchDateDialog();

                String currentDate = dateEdit.getText().toString();

                // An existing value is read as year from index 0 to 3, month from 5 to 6 and day
                // from 8 to 9, so the text must have that fixed layout with separators at indexes
                // 4 and 7.
                if (!currentDate.isEmpty()) {
                    idialog.setDate(PreferenceUtils.getInt(currentDate.substring(0, 4)),
                            PreferenceUtils.getInt(currentDate.substring(5, 7)),
                            PreferenceUtils.getInt(currentDate.substring(8, 10)));
                }

                idialog.setSelectedDateListener(new SearchDateDialog.SearchDateSelectedListener() {
                    @Override
                    public void onSelected(int year, int month, int day) {
                        // All three parts zero means the picker was cleared, so the field is
                        // emptied and does not show a zero date.
                        if (year ==0 && month == 0 && day == 0) {
                            dateEdit.setText(null);
                        }
                        else {
                            dateEdit.setText(String.format("%s-%s-%s", year, PreferenceUtils.getVV(month), PreferenceUtils.getVV(day)));
                        }
                    }
                });

                idialog.show(activity.getSupportFragmentManager(), "view_search_date_dialog");
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            activity = getActivity();
            app = (EmergencyApplication) activity.getApplicationContext();

            final ControlLogSearchDialog self = this;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            // The OK button has no listener of its own; it only dismisses the dialog, and
            // onDismiss then reports the values.
            builder.setTitle(StringRes.search)
                    .setNeutralButton(getString(StringRes.menu_a_umd_add_initialize), (dialog, which) -> self.clearFields(dialog, which))
                    .setPositiveButton(android.R.string.ok, null);


            final View root = (View) activity.getLayoutInflater()
                .inflate(LayoutRes.fragment_user_control_log_search, null);

            startDateEdit = (EditText) root.findViewById(ViewIds.sdateEdit);
            endDateEdit = (EditText) root.findViewById(ViewIds.edateEdit);
            idEdit = (EditText) root.findViewById(ViewIds.idEdit);

            // Fields start with the values given to initialize; a null value leaves a field empty.
            startDateEdit.setText(startDate);
            endDateEdit.setText(endDate);
            idEdit.setText(userId);

            startDateEdit.setOnClickListener(this);
            endDateEdit.setOnClickListener(this);

            builder.setView(root);

            final AlertDialog dialog = builder.create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                }
            });

            // Touches outside the dialog do not close it, so a stray touch can't trigger a search.
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }

        /**
         * Runs however the dialog closes, whether by OK, by the clear button or by going back, and
         * each time it reports the current field contents.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            String newStartDate = startDateEdit.getText().toString();
            String newEndDate = endDateEdit.getText().toString();
            String newUserId = idEdit.getText().toString();

            // The listener is only set through initialize; without it the values are dropped.
            if (listener != null) {
                listener.onSearch(newStartDate, newEndDate, newUserId);
            }
        }

        /**
         * Receives start date, end date and user id as the field text, where an empty string means
         * no filter.
         */
        public interface OnSearchListener {
            void onSearch(String sdate, String edate, String userId);
        }
    }

    /**
     * Filled by Gson from one element of the response list, matching JSON member names to these
     * field names; both dates use the epoch-millisecond adapter.
     */
    private static class ControlLogItem {
        private String uid;
        private long seq;
        private String callType;
        private String callMessage;
        private String status;
        private String procUserId;
        private String procUserType;
        private Date regDate;
        private Date endDate;
        private String model;

    }
}
