/*
 * Shows the recorded video files received from one friend device as a paged list. It lets the user
 * select rows, delete them, or filter them by a date range. LoadRecordsTask reads rows from the
 * local receiver_record_file table 30 at a time, fills each MediaInfo from MediaStore or the file
 * itself, and appends the page to RecordFileAdapter. Scrolling to the bottom requests the next
 * page. Tapping a row changes selectedCount, which onPrepareOptionsMenu reads to swap the search
 * and delete actions. DeleteRecordsTask removes files and rows in the background, and a changed
 * range from SearchDialog restarts loading at offset zero.
 */
package com.lanravex.android.emergency.activity.friendalarm;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.ColorRes;
import app.config.EmergencyApplication;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;
import app.config.ViewIds;
import com.lanravex.android.emergency.activity.SearchDateDialog;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.http.database.SmartCityDatabaseHelper;
import app.model.ReceiverRecord;
import app.widget.LoadingDialog;
import app.util.AppHelper;
import app.util.BackgroundExecutor;
import app.util.DateUtils;
import app.util.DeviceUtils;
import app.util.DialogUtils;
import app.util.MediaHelper;
import app.util.RandomColors;
import app.util.UuidUtils;
import app.util.PreferenceUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 수신 이력 영상 관리
 * 
 * activity_receiver_record_file_manage
 *  + 영상 파일을 목록에서 확인 할 수 있습니다.
 *  - 삭제
 *  - 기간 필터(searchAction)
 * 
 *
 */
public class RecordFileFragment extends Fragment
{
    private static final Logger logger = Logger.getLogger(RecordFileFragment.class);
    
    /**
     * The handler reaches the fragment only through a weak reference, so queued messages do not
     * keep the fragment reachable.
     */
    private final Handler handler = new FragmentHandler(this);
    
    private EmergencyApplication appContext;
    private FriendAlarmLogActivity activity;
    private ListView listView;
    private RecordFileAdapter adapter;
    private String deviceId;
    /**
     * The loading dialog is shown in the pre-execute step of both the load task and the delete
     * task, and hidden again in their result steps.
     */
    private LoadingDialog store;
     
    /**
     * Maps a record uid to a 1-based group number, given out in the order uids are first seen. The
     * map is never cleared, so numbering keeps counting across later pages and across a new
     * search. A row with a null uid gets a fresh random key, so it takes a new number of its own.
     */
    private final Map indexByUid = new HashMap();
    /**
     * Supplies a new divider color each time the uid changes between two consecutive rows of a
     * page.
     */
    private final RandomColors.ColorPicker colorPicker = RandomColors.getRandomColors();
    
    /**
     * The number of rows for this device within the active date range, as counted by countRecords.
     * Paging stops at this number, and the empty view also depends on it.
     */
    private int totalCount = 0;
    /**
     * Rows fetched so far. LoadRecordsTask adds each page's cursor count to it and resets it to
     * zero when a load starts at offset 0.
     */
    private int loadedCount = 0;
    /**
     * The offset of the last requested page. It advances by 30 for each scroll-triggered page and
     * is set back to 0 by a new search.
     */
    private int offset = 0;
    
    /**
     * Both date bounds start with this value, and loadPage always passes it for both bounds.
     */
    private final String emptyValue = "";
    
    /**
     * The active range as dash-separated year-month-day text, as written by SearchDialog.
     * LoadRecordsTask.onPreExecute stores it before each load.
     */
    private String startDate = emptyValue;
    private String endDate = emptyValue;
    private int selectedCount = 0;
    
    private String friendName;
    /**
     * The most recent load task. startLoad clears its results when loading restarts at offset 0.
     */
    private LoadRecordsTask loadTask;
    private TextView emptyView;
    
    private SwipeRefreshLayout refreshLayout;
    
    /**
     * Wires up the list, its adapter, tap-to-select, and scroll-driven paging. onCreateView calls
     * this before the first loadPage because the load path uses adapter, listView and
     * refreshLayout.
     */
    protected void bindViews(View parent) 
    {
        emptyView = parent.findViewById(ViewIds.emptyText)    ;
        
        listView = parent.findViewById(ViewIds.listView);
        adapter = new RecordFileAdapter(LayoutRes.activity_receiver_record_file_manage_list_row, new ArrayList<MediaInfo>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) 
            {
                // A tap toggles the row's selection and moves selectedCount by one. Invalidating
                // the menu then makes onPrepareOptionsMenu switch between search mode and delete
                // mode.
                MediaInfo item = (MediaInfo) getAdapter().getItem(i);
                
                item.setSelected(!item.isSelected());
                if(item.isSelected()){
                    setSelectedCount(getSelectedCount()+1);
                } else {
                    setSelectedCount(getSelectedCount()-1);
                }
                getAdapter().notifyDataSetChanged();
                getHostActivity().supportInvalidateOptionsMenu();
            }
        });
        
        ///////////////////////////////////////////////////////////
        refreshLayout = parent.findViewById(ViewIds.refreshLayout);
        // Pull-to-refresh is turned off, so the layout serves only as a spinner for page loads.
        // Its refreshing state also works as an in-flight flag that blocks another page request
        // and blocks showSearch.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(getHostActivity(), ColorRes.color_primary_dark));
        
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            private int lastBottom = 0;
            
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int first, int count, int total) {
                // The check passes when the last visible row is the last adapter item and no page
                // load is running. Example: with 30 rows, first 22 and count 8 give 30, which
                // equals total. If loadedCount 30 is below totalCount 45, the spinner starts and
                // the offset-30 page is requested with the current date range, so the new rows
                // match the active filter.
                if(first+count == total && lastBottom != first+count && !getRefreshLayout().isRefreshing()) {
                    if(getLoadedCount() < getTotalCount()){
                        getRefreshLayout().setRefreshing(true);
                        
                        setOffset(getOffset()+30);
                        startLoad(30, getOffset(), getStartDate(), getEndDate());
                    }
                }
            }
        });
    }
    
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
        // The inflated menu must contain searchAction and deleteAction, because
        // onPrepareOptionsMenu looks both up and sets their visibility.
        inflater.inflate(MenuRes.activity_receiver_record_file_manage, menu);
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        RecordFileFragment.logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> onCreateView ");
        // The host must be a FriendAlarmLogActivity, since the cast throws ClassCastException for
        // any other activity. The same instance backs getHostActivity for the tasks and the row
        // views.
        activity = (FriendAlarmLogActivity)getActivity();
        appContext = (EmergencyApplication) activity.getApplicationContext();
        store = new LoadingDialog(activity);
        
        // The device id is the key for every query, and the friend name becomes the action bar
        // subtitle. Without arguments, both stay null.
        if (getArguments() != null) {
            deviceId = getArguments().getString("friendDeviceID");
            this.friendName = getArguments().getString("friendName");
        }
        
        View parent = inflater.inflate(LayoutRes.activity_receiver_record_file_manage, container, false);
        bindViews(parent);
        
        this.setHasOptionsMenu(true);
        
        // The first page is loaded with no date bounds at the current offset.
        loadPage(30, offset);
        return parent;
    }

    /**
     * Reloads a page with no date bounds at the current offset. At offset 0 the list is cleared
     * and refilled. After scrolling, the offset is nonzero, so the page is appended to the rows
     * already shown, and the stored date range is still reset to the empty bounds.
     */
    public void loadData(){
        loadPage(30, offset);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        if (item.getItemId() == android.R.id.home) 
        {
            // The Up button closes the whole host activity, not just this fragment.
            activity.finish();
        } 
        else if (item.getItemId() == ViewIds.searchAction) 
        {
            showSearch();
        }
        else if (item.getItemId() == ViewIds.deleteAction) 
        {
            // Collects the currently selected rows. This same list object goes to
            // DeleteRecordsTask, and deleteInBackground empties it after deleting.
            final List selected = new ArrayList();
            
            for(int i=0; i < adapter.getCount(); i++){
                MediaInfo mediaInfo = (MediaInfo) adapter.getItem(i);
                if(mediaInfo.isSelected()) 
                    selected.add(mediaInfo);
            }
            
            // The message shows how many rows will be deleted. Deletion starts only from the
            // positive button, and the negative button just closes the dialog.
            AlertDialog _dialog = new AlertDialog.Builder(activity)
                    .setMessage(getString(StringRes.src_a_rrfm_confirm_delete_record_file, selected.size()))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteRecords(selected);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .create();
            
            DialogUtils.show(activity,_dialog);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Both items come from the menu inflated in onCreateOptionsMenu.
        final MenuItem deleteItem = menu.findItem(ViewIds.deleteAction);
        final MenuItem searchItem = menu.findItem(ViewIds.searchAction);
        
        // With a selection, search is hidden and delete is shown, and the subtitle becomes
        // "friendName (2 / 45)" for 2 selected out of a total of 45. With no selection, the menu
        // returns to search mode and the subtitle shows only the name.
        if(selectedCount > 0){
            searchItem.setVisible(false);
            deleteItem.setVisible(true);
            activity.getSupportActionBar().setSubtitle(friendName + " ("+selectedCount+" / "+totalCount+")");
        } else {
            searchItem.setVisible(true);
            deleteItem.setVisible(false);
            activity.getSupportActionBar().setSubtitle(friendName);
        }
        
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Runs on the background thread. It removes the file at the row's data path only when that
     * file exists and is writable, and logs the result of the delete. It then removes the
     * MediaStore video row whose _ID equals the media seq, and then the app database row by seq.
     * It returns true on every path that does not throw, so the caller counts each item that
     * reaches the end as removed.
     */
    private boolean deleteRecord(MediaInfo mediaInfo) {
        logger.debug("delete record file path = "+mediaInfo.getData());
        
        if(mediaInfo.getData() != null){
            File mediaFile = new File(mediaInfo.getData());
            if(mediaFile.exists() && mediaFile.canWrite()){
                logger.debug("delete real file[del?"+mediaFile.delete()+"] >> "+mediaFile.getAbsolutePath());
            }
        }
        
        // The media seq is passed as a bound selection argument, not concatenated into the clause.
        activity.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID + " = ?", new String[] { String.valueOf(mediaInfo.getMediaSeq()) });
        EmergencyDatabaseDao.deleteReceiverRecordFile(activity, mediaInfo.getSeq());
        return true;
    }
    
    /**
     * The selected list is handed over as is, and the task takes ownership of it for the deletion.
     */
    private void deleteRecords(List selected) {
        BackgroundExecutor.execute(new DeleteRecordsTask(this, selected));
    }
    
    /**
     * Each step fetches the fragment from the weak reference and does nothing while the fragment
     * is gone or its host is finishing. initialCount records how many rows were requested so the
     * result step can tell whether all of them went.
     */
    private static class DeleteRecordsTask extends AsyncTask<Void, Void, Integer> {

        WeakReference fragmentRef;
        List items;
        RecordFileFragment fragment;
        int initialCount = 0;

        public DeleteRecordsTask(RecordFileFragment fragment, List items){
            this.fragmentRef = new WeakReference(fragment);
            this.items = items;
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            final RecordFileFragment fragment = (RecordFileFragment) fragmentRef.get();
            if(fragment != null && !fragment.getHostActivity().isFinishing()) {
                // The requested count is taken here on the UI thread, before deleteInBackground
                // clears the list.
                this.initialCount = items.size();
                fragment.getStore().show();
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            RecordFileFragment fragment = (RecordFileFragment) fragmentRef.get();
            // When the fragment is gone or finishing, the result is null, and onPostExecute
            // receives that null.
            return fragment != null && !fragment.getHostActivity().isFinishing() ? fragment.deleteInBackground(items) : null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            RecordFileFragment fragment = (RecordFileFragment) fragmentRef.get();
            if(fragment != null && !fragment.getHostActivity().isFinishing())
                fragment.showDeleteResult(result, initialCount);
        }
    }
    
    /**
     * Deletes each row on the background thread. After each successful delete, the row's removal
     * from the adapter's backing list is posted to the UI thread, so the list is only changed
     * there. The posts are queued before the task's result step, so the rows are gone by the time
     * showDeleteResult notifies the adapter. totalCount is then recounted for the active date
     * range, and the caller's list is emptied.
     */
    private int deleteInBackground(List selected) {
        int removed = 0;
        for (int i = 0; i < selected.size(); i++) {
            MediaInfo item = (MediaInfo) selected.get(i);
            if (deleteRecord(item)) {
                removed++;
                getHostActivity().runOnUiThread(() -> adapter.getList().remove(item));
            }
        }
        totalCount = countRecords(getStartDate(), getEndDate());
        selected.clear();
        return Integer.valueOf(removed);
    }
    
    /**
     * Lowers selectedCount by the number removed. If fewer rows were removed than requested, it
     * shows a failure message with the removed count. Example: 3 selected and 3 removed gives a
     * selectedCount of 0, so the refreshed menu goes back to search mode and the empty view
     * follows the new totalCount.
     */
    private void showDeleteResult(Integer removed, int initialCount) {
        selectedCount -= removed;
        if( initialCount != removed ) {
            DialogUtils.showDialog(getHostActivity(), getString(StringRes.src_a_rrfm_failed_delete_record_file, removed));
        }
        getAdapter().notifyDataSetChanged();
        getHostActivity().supportInvalidateOptionsMenu();
        updateEmptyState();
        getStore().hide();
    }
    
    
    /**
     * 기간 조건에 맞는 전체 파일 갯수
     */
    private int countRecords(String startDate, String endDate) {
        
        // Counts rows for the device within an optional reg_date range held as epoch milliseconds.
        // The start date has its dashes removed before DateUtils.getCalendar parses it. The end
        // date also gets "235959" appended, so rows from the whole last day fall inside the range.
        // Only the device id is a bound argument, and the bounds are inlined as numbers. The
        // method returns 0 when no row comes back or any exception is caught.
        String selection = "select count(*) from receiver_record_file where device_id = ?";
        
        SmartCityDatabaseHelper dbhelper = new SmartCityDatabaseHelper(activity);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        
        Cursor cursor = null;
        try {
            if ( !TextUtils.isEmpty(startDate) ) { 
                selection += " and reg_date >= "+DateUtils.getCalendar( startDate.replaceAll("-", "") ).getTime().getTime();
            }
            
            if ( !TextUtils.isEmpty(endDate) ) { 
                selection += " and reg_date <= "+DateUtils.getCalendar( endDate.replaceAll("-", "")+"235959" ).getTime().getTime();
            }
            
            cursor = db.rawQuery(selection, new String[] {deviceId});
            if(cursor.moveToFirst()){
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            // The cursor and the database are closed in finally on every path, including after an
            // early return.
            SmartCityDatabaseHelper.close(cursor);
            SmartCityDatabaseHelper.close(db);
        }
        
        return 0;
    }
    
    /**
     * Loads a page with no date bounds. Whatever range was active is replaced by the empty bounds
     * in onPreExecute.
     */
    private void loadPage(int limit, int offset){
        startLoad(limit, offset, emptyValue, emptyValue);
    }

    /**
     * When restarting at offset 0 with rows on screen, the adapter and the previous task's results
     * are cleared before the new task starts, so the old page cannot show again. The new task then
     * replaces loadTask.
     */
    private void startLoad(int limit, int offset, String startDate, String endDate){

        if(offset == 0 && adapter != null && adapter.getCount() > 0 ){
            adapter.clear();
            loadTask.results.clear();
            adapter.notifyDataSetChanged();
        }
        
        loadTask = new LoadRecordsTask(this, limit, offset, startDate, endDate);
        
        BackgroundExecutor.execute(loadTask);
    }
    
    /**
     * An inner class, so it updates the fragment's loadedCount and indexByUid directly, even
     * though it reaches the fragment's accessors through a weak reference. Rows are built into
     * results on the background thread, and only onPostExecute hands them to the adapter on the UI
     * thread.
     */
    private class LoadRecordsTask extends AsyncTask<Void, Void, Void> {
        ArrayList results = new ArrayList<>();
        final Handler handler = new Handler();
        WeakReference fragmentRef;
        int limit;
        int offset;
        String startDate;
        String endDate;
        int rowCount = 0;

        public LoadRecordsTask(RecordFileFragment fragment, int limit, int offset, String startDate, String endDate){
            if(results.size() > 0 ) results = new ArrayList<>();
            this.fragmentRef = new WeakReference(fragment);
            this.limit = limit;
            this.offset = offset;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        @Override
        protected void onPreExecute()
        {
            try {
                logger.debug(">>>>>>>> onPreExecute start ");
                final RecordFileFragment fragment = (RecordFileFragment) fragmentRef.get();
                // Skips all setup when the fragment is gone or its host is finishing.
                if ( fragment == null || fragment.getHostActivity().isFinishing() ) return;
            
                fragment.getStore().show();
                // The requested range is stored on the fragment before the query. Later scroll
                // pages and the change check in showSearch compare against it.
                fragment.setStartDate(startDate);
                fragment.setEndDate(endDate);
                
                // A load at offset 0 starts a fresh list, so the adapter is emptied and
                // loadedCount is set back to zero for the paging check.
                if(offset==0){
                    fragment.getAdapter().clear();
                    fragment.setLoadedCount(0);
                }
                
            } catch (Exception e) {
                logger.error(">>>>>>>> onPreExecute error "+e.getLocalizedMessage());
            }
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            logger.debug(">>>>>>>>>>>>>>>> doInBackground");
            final RecordFileFragment fragment = (RecordFileFragment) fragmentRef.get();
            if ( fragment == null || fragment.getHostActivity().isFinishing() ) return null;

            // The total is counted first with the same range. It limits paging and decides whether
            // the empty view is shown.
            fragment.setTotalCount( fragment.countRecords(startDate, endDate) );

            SmartCityDatabaseHelper dbhelper = new SmartCityDatabaseHelper(fragment.getHostActivity());
            SQLiteDatabase db = dbhelper.getWritableDatabase();

            Cursor cursor = null;
            try {
                String selection = "device_id = ?";
                String[] columns = new String[] { 
                        "seq", 
                        "device_id", 
                        "uid", 
                        "type", 
                        "stream_id", 
                        "media_seq", 
                        "media_uri", 
                        "real_path", 
                        "reg_date" 
                };
                
                // These bounds are built the same way as in countRecords, so the total and the
                // pages cover the same rows.
                if ( !TextUtils.isEmpty(startDate) ) { 
                    selection += " and reg_date >= "+DateUtils.getCalendar( startDate.replaceAll("-", "") ).getTime().getTime();
                }
                
                if ( !TextUtils.isEmpty(endDate) ) { 
                    selection += " and reg_date <= "+DateUtils.getCalendar( endDate.replaceAll("-", "")+"235959" ).getTime().getTime();
                }
                
                String groupBy = null;
                String having = null;
                // LIMIT and OFFSET ride inside the ORDER BY text. Example: limit 30 and offset 60
                // give "seq desc limit 30 offset 60", which returns rows 61 to 90 with the newest
                // seq first.
                String orderBy = "seq desc " + String.format("limit %d offset %d", limit, offset);

                logger.debug("seletion >> "+selection+", devicesid "+fragment.getDeviceId());
                
                cursor = db.query(
                        "receiver_record_file", 
                        columns, 
                        selection, 
                        new String[]{ fragment.getDeviceId() }, 
                        groupBy, 
                        having, 
                        orderBy
                );
                
                // Adds this page's row count, and paging stops once the sum reaches totalCount.
                loadedCount += cursor.getCount();
                
                String currUid = null;
                int color = 0;
                
                logger.info("[rf] fetch datas ... ["+cursor.getCount()+"]");
                while (cursor.moveToNext())
                {
                    rowCount++;
                    MediaInfo vo = new MediaInfo();
                    vo.setSeq( cursor.getLong( cursor.getColumnIndex("seq") ) );
                    vo.setDeviceId( cursor.getString( cursor.getColumnIndex("device_id") ) );
                    vo.setUid(cursor.isNull( cursor.getColumnIndex("uid") ) ? null : cursor.getString( cursor.getColumnIndex("uid") ) );
                    vo.setType( cursor.getInt( cursor.getColumnIndex("type") ) );
                    vo.setStreamId( cursor.getString( cursor.getColumnIndex("stream_id") ) );
                    vo.setMediaSeq( cursor.getLong( cursor.getColumnIndex("media_seq") ) );
                    vo.setMediaUri( cursor.getString( cursor.getColumnIndex("media_uri") ) );
                    vo.setRealPath( cursor.getString( cursor.getColumnIndex("real_path") ) );
                    vo.setRegDate( new Date( cursor.getLong( cursor.getColumnIndex("reg_date") ) ) );
                    
                    // A known uid reuses its number, and a new uid takes the map size plus one. A
                    // null uid always takes a new number under a random key. Example: the uid
                    // sequence A, A, null, B gets the numbers 1, 1, 2, 3.
                    int index = 0;
                    if(vo.getUid() == null){
                        index = indexByUid.size()+1;
                        indexByUid.put( UuidUtils.getRandUUID(), index );
                    } else {
                        if(indexByUid.containsKey(vo.getUid())){
                            index = (int) indexByUid.get(vo.getUid());
                        } else {
                            index = indexByUid.size()+1;
                            indexByUid.put(vo.getUid(), index);
                        }
                    }
                    
                    vo.setIndex(index);
                    
                    // Looks up every file that shares this row's stream id to get the total. The
                    // stream order is the 1-based position of this row's media seq in that list,
                    // and it is set only when the stream has more than one file. Otherwise it
                    // stays 0. Example: the second of three files gets 2, which the row shows as
                    // "(2/3)".
                    List<ReceiverRecord> streams = EmergencyDatabaseDao.getReceiverRecordFileByStreamId(fragment.getHostActivity(), vo.getStreamId());
                    vo.setTotalStreamCount(streams.size());
                    
                    if(streams.size() > 1) {
                        for(int streamOrder = 0; streamOrder < streams.size(); streamOrder++) {
                            if (streams.get(streamOrder).getMediaSeq() == vo.getMediaSeq()) {
                                vo.setStreamOrder(streamOrder+1);
                                break;
                            }
                        }
                    }
                    
                    // currUid is local to one page, so the first uid row of each page draws a new
                    // color. After that, the color changes only when the uid differs from the
                    // previous uid row. Rows with a null uid get white and leave currUid
                    // unchanged.
                    if(vo.getUid() != null){
                        if( currUid == null || !currUid.equals(vo.getUid()) ) {
                            color = fragment.getColorPicker().getColor();
                            currUid = vo.getUid();
                        }
                        vo.setDivColor(color);
                    } else {
                        vo.setDivColor(Color.WHITE);
                    }
                    
                    // Fills size, duration, resolution, thumbnail and file path for display and
                    // deletion.
                    fillMediaInfo(fragment, vo);
                    
                    results.add(vo);
                }
                
                // For types 0 and 1, only the sign of the result matters. A row with a higher
                // index sorts after one with a lower index. Equal indexes compare as 0 and,
                // because Collections.sort is stable, keep their query order of descending seq.
                Collections.sort(results, new Comparator<MediaInfo>() {
                    @Override
                    public int compare(MediaInfo o1, MediaInfo o2) 
                    {
                        if ((MediaInfo.readIndex(o1) > MediaInfo.readIndex(o2)) && o1.getType() == 1) {
                            return 2;
                        } else if ((MediaInfo.readIndex(o1) > MediaInfo.readIndex(o2)) && o1.getType() == 0) {
                            return 1;
                        } else if ((MediaInfo.readIndex(o1) < MediaInfo.readIndex(o2)) && o1.getType() == 1) {
                            return -1;
                        } else if ((MediaInfo.readIndex(o1) < MediaInfo.readIndex(o2)) && o1.getType() == 0) {
                            return -2;
                        } else {
                            return 0;
                        }
                    }
                });
            } catch (Exception e) {
                // Errors are logged, and rows built before the failure stay in results and are
                // still shown. The database is closed in finally.
                logger.error(">>>>>>>>>>> load data error", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) 
        {
            logger.debug(">>>>>>>>>>>>>>>> onPostExecute "+results.size());
            final RecordFileFragment fragment = (RecordFileFragment) fragmentRef.get();
            if ( fragment == null || fragment.getHostActivity().isFinishing() ) return;

            // Clears the adapter once more just before adding, so a fresh load at offset 0 shows
            // only its own page.
            if(offset == 0 && fragment.getAdapter().getCount() > 0){
                fragment.getAdapter().clear();
                fragment.getAdapter().notifyDataSetChanged();
            }
            
            // Rows are appended. Stopping the spinner afterwards releases the scroll guard so the
            // next page can be requested.
            fragment.getAdapter().addAll(results);
            
            fragment.updateEmptyState();
            
            fragment.getHostActivity().supportInvalidateOptionsMenu();
            fragment.getRefreshLayout().setRefreshing(false);
            fragment.getStore().hide();
        }

    }
    
    /**
     * Visibility follows totalCount, not the adapter size, so it reflects the last count taken in
     * a load or a deletion.
     */
    private void updateEmptyState() {
        if(totalCount > 0){
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        
    }
    
    /**
     * Looks up the MediaStore video whose _ID equals the row's media seq and uses it when found.
     * Otherwise, if a real path is set, it reads the file length from the file and the duration
     * and size from MediaMetadataRetriever, builds a micro thumbnail, and uses the real path as
     * the data path. A missing metadata value makes the number parsing throw, and the exception is
     * logged, leaving the remaining fields unset.
     */
    private void fillMediaInfo(RecordFileFragment fragment, MediaInfo mediaInfo)
    {
        Cursor cursor = null;
        String[] columns = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.RESOLUTION
        };

        try {
            cursor = fragment.getHostActivity().getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    columns,
                    MediaStore.Video.Media._ID + " = "+mediaInfo.getMediaSeq(),
                    null,
                    null
            );

            if(!fillFromMediaStore(fragment.getHostActivity(), cursor, mediaInfo)) {
                if(mediaInfo.getRealPath() != null) {
                    logger.debug("real path >> " + mediaInfo.getRealPath());

                    long fileSize = 0L;
                    File file = new File(mediaInfo.getRealPath());
                    if (file.exists()) {
                        fileSize = file.length();
                    }

                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                    metaRetriever.setDataSource(mediaInfo.getRealPath());

                    long duration = Long.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                    Integer resolution_x = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    Integer resolution_y = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

                    metaRetriever.release();

                    mediaInfo.setFileSize( fileSize );
                    mediaInfo.setResolution(resolution_x + "x" + resolution_y);
                    mediaInfo.setDuration( duration );
                    mediaInfo.setThumbnailImage(ThumbnailUtils.createVideoThumbnail(mediaInfo.getRealPath(), MediaStore.Images.Thumbnails.MICRO_KIND));
                    mediaInfo.setData( mediaInfo.getRealPath() );
                }
            }
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            SmartCityDatabaseHelper.close( cursor );
        }
    }

    /**
     * Reads only the first row of the cursor and returns false when there is none, so the caller
     * can fall back to the file.
     */
    private boolean fillFromMediaStore(Context context, Cursor cursor, MediaInfo mediaInfo)
    {
        if (cursor.moveToNext())
        {
            mediaInfo.setFileSize( cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)) );
            mediaInfo.setResolution(PreferenceUtils.getString(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION)), ""));
            mediaInfo.setDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
            mediaInfo.setThumbnailImage( AppHelper.MediaUtils.getThumbnail(context, AppHelper.MediaUtils.MediaType.Video, MediaStore.Images.Thumbnails.MICRO_KIND, mediaInfo.getMediaSeq()) );
            // The data path comes from MediaStore here and later decides which file deleteRecord
            // removes.
            mediaInfo.setData(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
            
            return true;
        }
        return false;
    }

    /**
     * Does nothing while a page load is running. The dialog opens prefilled with the active range.
     */
    private void showSearch()
    {
        if (refreshLayout.isRefreshing())
            return;

        SearchDialog dlg = new SearchDialog();
        dlg.initialize(this.startDate, this.endDate, new SearchDialog.SearchListener() {
            @Override
            public void onSearch(String sdate, String edate)
            {
                logger.debug("sdate="+sdate+" edate="+edate);
                // clear and restart load
                if(!getStartDate().equals(sdate) || !getEndDate().equals(edate)) {
                    setOffset(0);
                    startLoad(30, getOffset(), sdate, edate);
                }
            }
        });

        dlg.show(activity.getSupportFragmentManager(), "control_log_search_dialog");
    }

    /**
     * Collects start and end dates in two read-only-style fields that open a date picker when
     * tapped. The listener fires from onDismiss with whatever the fields hold, whichever way the
     * dialog was closed.
     */
    public static class SearchDialog extends DialogFragment implements View.OnClickListener
    {
        private static final Logger logger = Logger.getLogger(SearchDialog.class);

        private EditText startDateEdit;
        private EditText endDateEdit;

        private String startDate;
        private String endDate;

        private SearchListener listener;

        private FragmentActivity activity;
        private EmergencyApplication appContext;

        /**
         * Must be called before the dialog is shown, because onCreateDialog copies these values
         * into the fields and onDismiss reports to this listener.
         */
        public void initialize(String startDate, String endDate, SearchListener listener)
        {
            this.startDate = startDate;
            this.endDate = endDate;
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {

            if (view.getId() == ViewIds.sdateEdit || view.getId() == ViewIds.edateEdit) {
                final EditText editText = (EditText)view;
                SearchDateDialog datePicker = new SearchDateDialog();
                String date = editText.getText().toString();
                // Prefills the picker from the existing text. Characters 0 to 4 hold the year, 5
                // to 7 the month, and 8 to 10 the day, matching the format written below.
                if (!date.isEmpty()) {
                    datePicker.setDate(
                            PreferenceUtils.getInt(date.substring(0, 4)),
                            PreferenceUtils.getInt(date.substring(5, 7)),
                            PreferenceUtils.getInt(date.substring(8, 10))
                    );
                }

                datePicker.setSelectedDateListener(new SearchDateDialog.SearchDateSelectedListener(){
                    @Override
                    public void onSelected(int year, int month, int day) {
                        // An all-zero result clears the field, which removes that bound from the
                        // search. Any other result is written as year-month-day with dashes, with
                        // the month and day passed through PreferenceUtils.getVV.
                        if (year == 0 && month == 0 && day == 0) {
                            editText.setText(null);
                        } else {
                            editText.setText(String.format("%s-%s-%s", year, PreferenceUtils.getVV(month), PreferenceUtils.getVV(day)));
                        }
                    }
                });

                datePicker.show(activity.getSupportFragmentManager(), "view_search_date_dialog");
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            activity = getActivity();
            appContext = (EmergencyApplication) activity.getApplicationContext();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(StringRes.search)
                    .setPositiveButton(android.R.string.ok, null);


            LayoutInflater inflater = activity.getLayoutInflater();
            View view = inflater.inflate(LayoutRes.fragment_receiver_record_file_manage_search, null);

            startDateEdit = (EditText) view.findViewById(ViewIds.sdateEdit);
            endDateEdit	= (EditText) view.findViewById(ViewIds.edateEdit);


            startDateEdit.setText(startDate);
            endDateEdit.setText(endDate);

            startDateEdit.setOnClickListener(this);
            endDateEdit.setOnClickListener(this);

            builder.setView(view);

            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialgInterface)
                {
                }
            });

            // A touch outside does not close the dialog, but the back key still does, and that
            // also reports through onDismiss.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) 
        {
            super.onDismiss(dialog);

            // An empty field yields empty text, which the load queries treat as no bound.
            String sdate = startDateEdit.getText().toString();
            String edate = endDateEdit.getText().toString();

            if (listener != null) {
                listener.onSearch(sdate, edate);
            }
        }


        public interface SearchListener {
            void onSearch(String sdate, String edate);
        }

    }
    
    /**
     * The same list is passed to ArrayAdapter and kept here. getList therefore gives direct access
     * to the adapter's contents, which deleteInBackground changes before calling
     * notifyDataSetChanged.
     */
    private class RecordFileAdapter extends ArrayAdapter
    {
        private final int layoutId;
        private final List<RecordFileFragment.MediaInfo> items;

        public RecordFileAdapter(int layoutId, List<RecordFileFragment.MediaInfo> objects) 
        {
            super(getHostActivity(), layoutId, objects);
            this.layoutId = layoutId;
            this.items = objects;
        }

        @Override
        public void clear() {
            super.clear();
        }

        public List<MediaInfo> getList(){
            return this.items;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Every row is created here as a RecordRowView, so a recycled view can always be cast
            // back.
            RecordRowView view = (RecordRowView)convertView;
            if (view == null) {
                view = new RecordRowView(layoutId);
            }
            
            final MediaInfo item = (RecordFileFragment.MediaInfo)getItem(position);
            
            view.getThumbImage().setImageBitmap(item.getThumbnailImage());
            // Tapping the thumbnail opens the media URI with a MIME type taken from the real path.
            // Tapping anywhere else on the row toggles its selection instead.
            view.getThumbImage().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logger.debug("open >>>>>>>>>>>>>>> "+item.getMediaUri());
                    MediaHelper.openMediaUri(getHostActivity(), Uri.parse(item.getMediaUri()), MediaHelper.getMimeType(item.getRealPath()));
                }
            });
            
            // Selected rows get a fixed highlight color and bold text. Other rows drop the
            // background and use normal text.
            if(item.isSelected()){
                view.setBackgroundColor(Color.parseColor("#c1c1c1"));
                view.getMainText().setTypeface(null, Typeface.BOLD);
            } else {
                DeviceUtils.setBackground(view, null);
                view.getMainText().setTypeface(null, Typeface.NORMAL);
            }

            view.getTimeText().setText( DateUtils.getDurationTimeFormat(item.getDuration()) );

            // The main line shows the group number in bold, followed by the registration time. For
            // example, index 3 shows "3." in bold before the date.
            view.getMainText().setText( Html.fromHtml( String.format("<b>%s.</b> %s", item.getIndex(), DateUtils.getDateTime(2, 2, item.getRegDate()))) );
            view.getSubText1().setText( String.format("%s (%s)", item.getResolution(), Formatter.formatFileSize(getHostActivity(), item.getFileSize())) );
            
            // Type 1 rows get the auto-record label. Other rows get the split-file label with
            // "(order/total)" only when streamOrder is above zero, which means the stream has more
            // than one file.
            if(item.getType() == 1){
                view.getSubText2().setText( getString(StringRes.src_a_rrfm_text2_auto_record_file));
            } else {
                if(item.getStreamOrder() > 0){
                    view.getSubText2().setText( getString(StringRes.src_a_rrfm_text2_separate_file) + " (" + item.getStreamOrder() + "/" + item.getTotalStreamCount() + ")");
                } else {
                    view.getSubText2().setText( null );
                }
            }
            
            return view;
        }
    }
    
    /**
     * Inflates the row layout into itself and keeps references to its child views. The adapter
     * uses the thumbnail, time, main, and both sub text views.
     */
    private class RecordRowView extends LinearLayout
    {
        
        private final LinearLayout topLayout;
        private final View divView;
        private final ImageView thumbImage;
        private final TextView timeText;
        private final TextView mainText;
        private final TextView subText1;
        private final TextView subText2;
        private final TextView purchaseText;
        private final ImageView videoImage;
        private final ImageView audioImage;
        private final ImageView downloadButton;

        public RecordRowView(int layoutId)
        {
            super(getHostActivity());
            LayoutInflater inflater = (LayoutInflater) getHostActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View parent = inflater.inflate(layoutId , this, true);
            this.topLayout = (LinearLayout) parent.findViewById(ViewIds.topLayout);
            this.divView = (View) parent.findViewById(ViewIds.divView);
            this.thumbImage = (ImageView) parent.findViewById(ViewIds.thumbImage);
            this.timeText = (TextView) parent.findViewById(ViewIds.timeText);
            this.mainText = (TextView) parent.findViewById(ViewIds.mainText);
            this.subText1 = (TextView) parent.findViewById(ViewIds.subText1);
            this.subText2 = (TextView) parent.findViewById(ViewIds.subText2);
            this.purchaseText = (TextView) parent.findViewById(ViewIds.purchaseText);
            this.videoImage = (ImageView) parent.findViewById(ViewIds.videoImage);
            this.audioImage = (ImageView) parent.findViewById(ViewIds.audioImage);
            this.downloadButton = (ImageView) parent.findViewById(ViewIds.downdloadBtn);
        }

        public TextView getMainText() {
            return mainText;
        }

        public TextView getSubText1() {
            return subText1;
        }

        public TextView getSubText2() {
            return subText2;
        }

        public ImageView getThumbImage() {
            return thumbImage;
        }

        public TextView getTimeText() {
            return timeText;
        }
    }

    /**
     * Adds display state to a ReceiverRecord. That state is the group index, the 1-based stream
     * order (0 when the stream has a single file), the divider color, the selection flag, and the
     * data path that deletion acts on.
     */
    public static class MediaInfo extends ReceiverRecord
    {
        private int index;
        private int streamOrder;
        private int totalStreamCount;

        private String name;
        private Bitmap thumbnail;
        private String resolution;
        private String data;

        private long duration;
        private boolean video;
        private boolean audio;
        private long fileSize;

        private boolean selected;

        private int divColor;
        
        
        /**
         * A package-level static accessor, used by the load comparator to order rows by index.
         */
        static int readIndex(MediaInfo item) {
            return item.index;
        }
        
        /**
         * The file path from MediaStore's DATA column, or the real path when MediaStore has no
         * row. It stays null when neither source filled it.
         */
        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }
        
        public int getDivColor() {
            return divColor;
        }

        public void setDivColor(int divColor) {
            this.divColor = divColor;
        }

        public long getDuration() {
            return this.duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public long getFileSize() {
            return this.fileSize;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getResolution() {
            return this.resolution;
        }

        public void setResolution(String resolution){
            this.resolution = resolution;
        }

        public int getStreamOrder() {
            return this.streamOrder;
        }

        public void setStreamOrder(int streamOrder) {
            this.streamOrder = streamOrder;
        }

        public Bitmap getThumbnailImage() {
            return this.thumbnail;
        }

        public void setThumbnailImage(Bitmap thumbnail) {
            this.thumbnail = thumbnail;
        }

        public int getTotalStreamCount() {
            return this.totalStreamCount;
        }

        public void setTotalStreamCount(int totalStreamCount) {
            this.totalStreamCount = totalStreamCount;
        }


        public boolean isAudio() {
            return this.audio;
        }

        public void setAudio(boolean audio) {
            this.audio = audio;
        }

        public boolean isSelected()
        {
            return this.selected;
        }

        public void setSelected(boolean selected)
        {
            this.selected = selected;
        }

        public boolean isVideo() {
            return this.video;
        }

        public void setVideo(boolean video) {
            this.video = video;
        }

        @Override
        public String toString()
        {
            return "MediaInfoVo{index=" + this.index + ", Uid=" + getUid() + ", streamOrder=" + this.streamOrder + ", totalStreamCount=" + this.totalStreamCount + ", name='" + this.name + '\'' + ", type=" + getType() + ", mediaSEQ=" + getMediaSeq() + ", mediaURI=" + getMediaUri() + ", resolution='" + this.resolution + '\'' + ", duration=" + this.duration + ", video=" + this.video + ", audio=" + this.audio + ", fileSize=" + this.fileSize + ", selected=" + this.selected + ", divColor=" + this.divColor + ", regData=" + getRegDate() + '}';
        }

        
    }
    
    /**
     * Keeps only a weak reference, so the fragment can be collected while messages are still
     * queued.
     */
    private static class FragmentHandler extends Handler
    {
        private final WeakReference fragmentRef;

        private FragmentHandler(RecordFileFragment fragment) {
            this.fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            RecordFileFragment fragment = (RecordFileFragment) this.fragmentRef.get();
            if (fragment != null)
            {
                fragment.getHostActivity().isFinishing();
            }
        }
    }

    /**
     * Returns the activity stored in onCreateView. Before that it is null, so the tasks and row
     * views must not use it earlier.
     */
    private FriendAlarmLogActivity getHostActivity() {
        return activity;
    }

    private int getLoadedCount() {
        return loadedCount;
    }

    private String getDeviceId() {
        return deviceId;
    }

    private RecordFileAdapter getAdapter() {
        return adapter;
    }

    private int getOffset() {
        return offset;
    }

    private void setOffset(int offset) {
        this.offset = offset;
    }

    private LoadingDialog getStore() {
        return store;
    }

    private RandomColors.ColorPicker getColorPicker() {
        return colorPicker;
    }

    private SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    private String getEndDate() {
        return endDate;
    }

    private void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    private String getStartDate() {
        return startDate;
    }

    private void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    private int getSelectedCount() {
        return selectedCount;
    }

    private void setSelectedCount(int count) {
        this.selectedCount = count;
    }

    private void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    private void setLoadedCount(int loadedCount) {
        this.loadedCount = loadedCount;
    }

    private int getTotalCount() {
        return totalCount;
    }
}
