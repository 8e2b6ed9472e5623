/*
 * Shows the safe areas of one device as a searchable list with All, Manual and Auto tabs, and lets
 * the user rename, resize or delete entries. The area list comes from the local database for the
 * user's own device, or from the server's list endpoint for another device. Every change is made
 * on the in-memory dbList and then sent whole to the server's save endpoint. A successful save
 * rebuilds the tabs, clears the delete selection and broadcasts a refresh action. Selected rows
 * are tracked by area ID in delHashMap, which the adapter reads while binding and the menu actions
 * fill, clear or consume.
 */
package com.lanravex.android.emergency.activity.safearea;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.vo.SafeAreaListItemVo;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.config.ColorRes;
import app.config.DrawableRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;
import res.StyleRes;
import app.config.ViewIds;

import app.util.DeviceSession;
import app.util.DialogUtils;

import app.widget.LoadingDialog;

import app.http.HttpRequest;
import app.http.HttpRequestOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity lifecycle hooks such as create, updateUi and begin come from BaseActivity. The list UI
 * is rebuilt by makeSearchList whenever the data or the search filter changes.
 */
public class SafeAreaListActivity extends BaseActivity implements View.OnClickListener {

    private LoadingDialog progressView;
    private SafeAreaListActivity activity;

    /**
     * Defaults to the user's own device, but create overwrites it from the "start_type" intent
     * extra. It decides the load source, whether renames are saved locally and whether back shows
     * a toast.
     */
    private SafeAreaMapActivity.StartType start_type = SafeAreaMapActivity.StartType.TYPE_MY;

    private EditText searchText;
    private RecyclerView recyclerView;
    private String deviceId;
    private RadioGroup radioGroup;
    private RadioButton radioAll, radioManual, radioAuto;
    /**
     * Each tab gets its own adapter. The radio listener recreates the adapters on a tab switch, so
     * any checkbox mode from before is not carried over.
     */
    SafeAreaAdapter adapterManual, adapterAuto;
    private SafeAreaAdapter  adapterAll;

    private MenuItem deleteMenuItem, deleteAllMenuItem;

    /**
     * Snapshot of dbList's string form, taken after each load and after each successful upload.
     */
    private String OriVersion;

    /**
     * Master copy of the areas. The adapters hold this list or sublists of the same item objects,
     * so edits to an item show up in what gets uploaded.
     */
    private ArrayList<SafeAreaListItemVo> dbList = new ArrayList<>();
    private final Gson gson = new Gson();
    /**
     * Used for the resize screen. activityResult acts only on results that carry this code.
     */
    public final int SAFE_AREA_LIST_REQUESR_CODE = 5050;

    /**
     * Areas checked for deletion, keyed by area ID so that a rebound row can restore its checkbox.
     * Insertion order is the order in which rows were checked.
     */
    private final LinkedHashMap<String, SafeAreaListItemVo> delHashMap = new LinkedHashMap<>();

    /**
     * Static package-level accessors that let other classes in this package reach this activity's
     * private state and delete flow.
     */
    static Logger getLog(SafeAreaListActivity activity) {
        return activity.log;
    }

    static SafeAreaListActivity getActivity(SafeAreaListActivity activity) { return activity.activity; }

    static LinkedHashMap<String, SafeAreaListItemVo> getDelHashMap(SafeAreaListActivity activity) { return activity.delHashMap; }

    static void runDeleteCheckList(SafeAreaListActivity activity) { activity.getDeleteCheckList(); }

    static SafeAreaMapActivity.StartType getStartType(SafeAreaListActivity activity) { return activity.start_type; }

    /**
     * Handles the result from the resize screen that sendResizeData started. It swaps the edited
     * item into dbList and uploads the whole list again.
     */
    @Override
    protected void activityResult(int requestCode, int resultCode, Intent intent) {
        log.debug(">>>>>>>>>>> activityResult " + requestCode + ", recode:" + resultCode + ", i:" + intent);

        // A cancelled result or an unrelated request code leaves dbList untouched.
        if (resultCode == RESULT_OK && requestCode == SAFE_AREA_LIST_REQUESR_CODE) {
            int intData = intent.getIntExtra("radius", 0);
            int position = intent.getIntExtra("position", 0);
            String str = intent.getStringExtra("data");
            // The "data" extra is built from the item's toString(). Turning a leading
            // "SafeAreaListItemVo{" into "{" lets Gson parse it as a JSON object.
            str = str.replace("SafeAreaListItemVo{", "{");
            SafeAreaListItemVo item = gson.fromJson(str, SafeAreaListItemVo.class);
            log.debug(">>>>>>>>>>>>>>>>>>>>>>> item " + str);
            // The area ID decides which entry is replaced, and the "position" extra is only a
            // fallback. For example, with dbList IDs [A, B, C] and a returned item B, position
            // becomes 1 even if the row came from a filtered list where it was at 0.
            for (int k = 0; k < dbList.size(); k++) {
                if (TextUtils.equals(dbList.get(k).getAreaID(), item.getAreaID())) {
                    position = k;
                    break;
                }
            }
            dbList.set(position, item);
            requestSafeAreaServerUpload(dbList, deviceId);

        }
    }

    @Override
    protected void begin() {
        // The own device is read from the local database with no network call. Any other device's
        // areas are fetched from the server. Both paths end in makeSearchList, so radioGroup must
        // already be bound by updateUi.
        if (start_type == SafeAreaMapActivity.StartType.TYPE_MY) {
            getSafeAreaListForDB(deviceId);
        } else {
            requestSafeAreaByFriend(deviceId);
        }
    }

    @Override
    protected void create() {
        // The theme is switched only when a target is configured. A specific target value also
        // gets the primary-dark color as the action bar background.
        if (app.getConfig().getTarget() != null) {
            setTheme(StyleRes.AppTheme);
            if (!TextUtils.isEmpty(app.getConfig().getTarget())) {
                if (app.getConfig().getTarget().equals("gimcheon")) {
                    ColorDrawable cd = new ColorDrawable(getColor(ColorRes.color_primary_dark));
                    getSupportActionBar().setBackgroundDrawable(cd);
                }
            }
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(LayoutRes.fragment_safe_area_search);
        activity = this;

        progressView = new LoadingDialog(activity);
        progressView.setBackgroundColor(ContextCompat.getColor(activity, ColorRes.fragment_loading_progress_background));


        // deviceId and start_type are read here, before begin uses them to choose and run the data
        // load.
        deviceId = getIntent().getStringExtra("deviceId");
        start_type = (SafeAreaMapActivity.StartType) getIntent().getSerializableExtra("start_type");
        log.debug(">>>>>>>>>>>>>> SafeAreaListActivity  deviceId : " + deviceId + ", start_type : " + start_type);

    }

    @Override
    public void destroy() {

    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {

    }

    @Override
    protected void handleMessage(Message message) {

    }

    /**
     * Splits the given list into manual and automatic areas. Any type other than ADD_MANUAL counts
     * as automatic. It then shows the full list on the All adapter.
     */
    public void makeSearchList(ArrayList<SafeAreaListItemVo> list) {

        ArrayList<SafeAreaListItemVo> autoList = new ArrayList<>();
        ArrayList<SafeAreaListItemVo> manualList = new ArrayList<>();

        for (SafeAreaListItemVo safeAreaVo : list) {
            if (safeAreaVo.getAreaType() == SafeAreaMapActivity.AreaType.ADD_MANUAL) {
                manualList.add(safeAreaVo);
            } else {
                autoList.add(safeAreaVo);
            }
        }

        recyclerView = findViewById(ViewIds.safe_area_list);
        // Each call replaces the listener, so a tab switch uses the lists from the latest call. A
        // switch builds a fresh adapter and clears the delete selection, the delete count and the
        // select-all action.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == radioManual.getId()) {
                    adapterManual = new SafeAreaAdapter(activity, manualList);
                    recyclerView.setAdapter(adapterManual);
                } else if (checkedId == radioAll.getId()) {
                    adapterAll = new SafeAreaAdapter(activity, list);
                    recyclerView.setAdapter(adapterAll);
                } else if (checkedId == radioAuto.getId()) {
                    adapterAuto = new SafeAreaAdapter(activity, autoList);
                    recyclerView.setAdapter(adapterAuto);
                }
                delHashMap.clear();
                setDeleteMenuItem(0);
                if(deleteAllMenuItem.isVisible()){
                    deleteAllMenuItem.setVisible(false);
                }

            }
        });

        // The All adapter is shown no matter which radio button is checked.
        adapterAll = new SafeAreaAdapter(activity, list);
        recyclerView.setAdapter(adapterAll);
    }



    @Override
    public void onBackPressed() {
        // For the own device a toast is shown before the normal back handling runs.
        if (start_type == SafeAreaMapActivity.StartType.TYPE_MY) {
            DialogUtils.showToast(activity, getString(StringRes.safe_area_list_not_change_type_my));
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // An empty query restores the full dbList. Otherwise the match is a case-sensitive
        // substring of the area name. For example, with a query "park", "Central park" matches but
        // "Park gate" does not. The filtered items are the same objects as in dbList.
        if (v.getId() == ViewIds.search_done) {
            String search = searchText.getText().toString();
            if (TextUtils.isEmpty(search)) {
                makeSearchList(dbList);
            } else {
                ArrayList<SafeAreaListItemVo> resultSearchList = new ArrayList<>();
                for (SafeAreaListItemVo db : dbList) {
                    if (db.getAreaName().contains(search)) {
                        resultSearchList.add(db);
                    }
                }
                makeSearchList(resultSearchList);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu items are looked up and cached in onPrepareOptionsMenu, not here.
        getMenuInflater().inflate(MenuRes.activity_user_device_manage, menu);
        log.debug(">>>>>>>>>>>>>>> onCreateOptionsMenu : " + menu.size());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The checked radio button decides which tab's adapter the delete actions act on.
        int id = item.getItemId();
        int radioS = radioGroup.getCheckedRadioButtonId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == ViewIds.deleteAction) {
            deleteAllMenuItem.setVisible(true);
            if(radioS == radioManual.getId()) {
                if(adapterManual.getShowDeleteLayout() == View.GONE) {
                    adapterManual.setShowDeleteLayout(View.VISIBLE);
                }else{
                    getDeleteCheckList();
                    adapterManual.setShowDeleteLayout(View.GONE);
                }
                recyclerView.setAdapter(adapterManual);
            }else if(radioS == radioAuto.getId()) {
                if(adapterAuto.getShowDeleteLayout() == View.GONE) {
                    adapterAuto.setShowDeleteLayout(View.VISIBLE);
                }else{
                    getDeleteCheckList();
                    adapterAuto.setShowDeleteLayout(View.GONE);
                }
                recyclerView.setAdapter(adapterAuto);
            }else if(radioS == radioAll.getId()){
                if(adapterAll.getShowDeleteLayout() == View.GONE) {
                    adapterAll.setShowDeleteLayout(View.VISIBLE);
                }else{
                    getDeleteCheckList();
                    adapterAll.setShowDeleteLayout(View.GONE);
                }
                recyclerView.setAdapter(adapterAll);
            }
        } else if(id == ViewIds.deleteAllAction) {
            ArrayList<SafeAreaListItemVo> listAll = new ArrayList<>();

            if(delHashMap.size() > 0){
                delHashMap.clear();
            }else {
                if (radioS == radioManual.getId()) {
                    if (adapterManual != null)
                        listAll = adapterManual.getAdapterList();
                } else if (radioS == radioAuto.getId()) {
                    if (adapterAuto != null)
                        listAll = adapterAuto.getAdapterList();
                } else if (radioS == radioAll.getId()) {
                    if (adapterAll != null)
                        listAll = adapterAll.getAdapterList();
                }

                for (SafeAreaListItemVo vo : listAll) {
                    delHashMap.put(vo.getAreaID(), vo);
                }
            }

            setDeleteMenuItem(listAll.size());
            // All three adapters are refreshed because any of them may be on screen, and each one
            // binds its checkboxes from the shared delHashMap.
            if(adapterManual != null) adapterManual.notifyDataSetChanged();
            if(adapterAuto != null) adapterAuto.notifyDataSetChanged();
            if(adapterAll != null) adapterAll.notifyDataSetChanged();
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // These cached items are what setDeleteMenuItem and the delete flow change later.
        // Select-all starts hidden until delete mode is entered.
        deleteMenuItem = menu.findItem(ViewIds.deleteAction);
        deleteMenuItem.setVisible(true);

        deleteAllMenuItem = menu.findItem(ViewIds.deleteAllAction);
        deleteAllMenuItem.setVisible(false);

        return true;
    }

    @Override
    protected void pause() {

    }

    @Override
    protected void register() {
        // Registers for this action through the base class's private-receiver helper.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lanravex.android.emergency.receiver.ACTION_ADD_CONTROL_LOCATION_MESSAGE");
        registerPrivateBroadcastReceiver(intentFilter);
    }

    /**
     * Sends the whole list, not only the changed items, to the save endpoint as the JSON body. The
     * response runs on the UI thread.
     */
    public void requestSafeAreaServerUpload(ArrayList<SafeAreaListItemVo> list, String deviceId) {
        if (progressView != null)
            progressView.show();

        String jsonStr = gson.toJson(list);
        // Gson's array output is wrapped in an object with a "list" key. With two items the body
        // is {"list" :[{...},{...}]}, and with none it is {"list" : []}.
        if (list.size() >= 1) {
            jsonStr = "{ \"list\" :" + jsonStr + "}";
        } else if (list.size() == 0) {
            jsonStr = "{ \"list\" : []}";
        }


        log.debug(">>>>>>>>>>>>>>>>>>>>> jsonstr " + list.size() + ", jsonSTr :  " + jsonStr);

        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/receiver/safe/zone/save.do"))
                .setMethod(HttpRequestOptions.HttpMethod.POST)
                .setRequestBody(HttpRequestOptions.BodyType.JSON)
                .setResponseBody(HttpRequestOptions.ResponseType.JSON)
                .setUseUiThread(true)
                .addParameter("targetDeviceId", deviceId)
                .addParameterMap(DeviceSession.getReceiverTokenParameterMap(activity))
                .setContent(jsonStr.getBytes())
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onSuccess(HttpRequest client, Object content) {
                        progressView.hide();
                        try {
                            JSONObject object = (JSONObject) content;
                            String result = object.getString("result");

                            log.debug(">>>>>>>>>>>>>>>>>>>>> requestSafeAreaServerUpload result:  [ " + result + "] ");
                            // On "success" the view resets to the All tab over the current dbList,
                            // the delete selection is cleared and other screens get a refresh
                            // broadcast with "data_change" set to true. On "error" it falls
                            // through to onFailure, and on "empty" it shows a no-data toast.
                            if (result.equals("success")) {
                                radioGroup.check(radioAll.getId());
                                makeSearchList(dbList);
                                delHashMap.clear();
                                setDeleteMenuItem(0);
                                DialogUtils.showToast(activity, getString(StringRes.safe_area_map_list_upload_complete));
                                Intent data_change = new Intent("com.lanravex.android.emergency.receiver.ACTION_REFLASH_SAFE_AREA_DATA");
                                data_change.putExtra("data_change", true);
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(data_change);
                                OriVersion = dbList.toString();

                            } else if(result.equals("error")){
                                onFailure(client);
                            } else if(result.equals("empty")){
                                DialogUtils.showToast(activity, getString(StringRes.safe_area_map_list_no_data));
                            }
                            progressView.hide();
                        } catch (ClassCastException e) {
                            log.error(">>>> ClassCastException error " + e.getLocalizedMessage());
                            DialogUtils.showToast(activity, getString(StringRes.safe_area_get_list_upload_error));
                        } catch(JSONException e){
                            log.error(">>>> ClassCastException error " + e.getLocalizedMessage());
                            DialogUtils.showToast(activity, getString(StringRes.safe_area_get_list_upload_error));
                        }
                    }

                    @Override
                    public void onFailure(HttpRequest client) {
                        progressView.hide();
                        log.debug(">>>>>>>>>>>>>>>>>> error " + client);

                    }
                }).execute(activity);

    }

    @Override
    protected void resume() {

    }


    /**
     * Replaces dbList with the local rows for this device, keeps a string snapshot and builds the
     * tabs.
     */
    private void getSafeAreaListForDB(String deviceId) {
        dbList = EmergencyDatabaseDao.getUserSafeArea(activity, deviceId);
        OriVersion = dbList.toString();
        makeSearchList(dbList);
    }

    /**
     * Fetches another device's areas with a GET. Each element of extras.list is converted to
     * SafeAreaListItemVo and appended to dbList, and the tabs are built only when the result is
     * "success".
     */
    private void requestSafeAreaByFriend(String deviceId) {
        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/receiver/safe/zone/list.do"))
                .setMethod(HttpRequestOptions.HttpMethod.GET)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameter("targetDeviceId", deviceId)
                .addParameterMap(DeviceSession.getReceiverTokenParameterMap(activity))
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onSuccess(HttpRequest client, Object content) {
                        try {
                            JsonObject object = (JsonObject) content;
                            if (object.get("result").getAsString().equals("success")) {
                                JsonArray areaList = object.getAsJsonObject("extras").getAsJsonArray("list");
                                for (int i = 0; i < areaList.size(); i++) {
                                    JsonObject element = (JsonObject) areaList.get(i);
                                    SafeAreaListItemVo item = gson.fromJson(element.toString(), SafeAreaListItemVo.class);
                                    dbList.add(item);
                                }
                                OriVersion = dbList.toString();
                                makeSearchList(dbList);
                            }
                        } catch (Exception e) {
                            log.error("", e);
                            onFailure(client);
                        }
                    }

                    @Override
                    public void onFailure(HttpRequest client) {

                    }
                }).execute(this);
    }

    /**
     * The search field consumes every editor action by returning true, so the search runs only
     * from the done button. The radio views bound here are needed by makeSearchList and the menu
     * handlers.
     */
    @Override
    protected void updateUi() {
        getSupportActionBar().setTitle("목록");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        searchText = findViewById(ViewIds.search_edit);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return true;
            }
        });

        Button btnDone = findViewById(ViewIds.search_done);
        btnDone.setOnClickListener(this);

        radioGroup = findViewById(ViewIds.list_radio_group);
        radioAll = findViewById(ViewIds.list_radio_all);
        radioManual = findViewById(ViewIds.list_radio_manual);
        radioAuto = findViewById(ViewIds.list_radio_auto);
    }

    /**
     * Only manually added areas can be resized. Their radius, ID, string form, row position and
     * the device ID are passed on, and the result comes back through activityResult. Automatic
     * areas get an explanatory dialog instead.
     */
    public void sendResizeData(SafeAreaListItemVo data, int position) {
        if (data.getAreaType() == SafeAreaMapActivity.AreaType.ADD_MANUAL) {
            Intent i = new Intent(activity, SafeAreaResizeActivity.class);
            i.putExtra("radius", data.getAreaRadius());
            i.putExtra("areaId", data.getAreaID());
            i.putExtra("data", data.toString());
            i.putExtra("position", position);
            i.putExtra("deviceId", deviceId);
            startActivityForResult(i, SAFE_AREA_LIST_REQUESR_CODE);

        } else {
            DialogUtils.showDialog(activity, getString(StringRes.safe_area_list_not_change_type_auto_radius));
        }
    }

    /**
     * Binds one list of areas to rows and handles each row's delete checkbox and rename dialog.
     * The list it holds is shared, not copied, so changes through mList reach the list passed in.
     */
    public class SafeAreaAdapter extends RecyclerView.Adapter {

        final SafeAreaListActivity activity;
        public ArrayList<SafeAreaListItemVo> mList = new ArrayList<>();

        public  final int LIST_ITEM_EDIT_NAME = 0;
        public  final int LIST_ITEM_EDIT_RADIUS = 1;
        private final int LIST_ITEM_EDIT_TYPE = 2;

        /**
         * Holds either View.GONE or View.VISIBLE, applied to each row's delete panel while
         * binding.
         */
        private int showDeleteLayout = View.GONE;

        public SafeAreaAdapter(SafeAreaListActivity activity) {
            this.activity = activity;
        }

        public SafeAreaAdapter(SafeAreaListActivity activity, ArrayList<SafeAreaListItemVo> list) {
            this.activity = activity;
            this.mList = list;
        }

        // Static accessors for classes outside this adapter.
        static SafeAreaListActivity activityOf(SafeAreaAdapter adapter) {
            return adapter.activity;
        }

        static int showDeleteLayoutOf(SafeAreaAdapter adapter) {
            return adapter.showDeleteLayout;
        }

        static void openEditDialog(SafeAreaAdapter adapter, SafeAreaListItemVo data, int index) {
            adapter.showEditDialog(data, index);
        }

        public int getShowDeleteLayout() {
            return showDeleteLayout;
        }

        /**
         * notifyDataSetChanged makes the new visibility reach rows already on screen.
         */
        public void setShowDeleteLayout(int layout) {
            this.showDeleteLayout = layout;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_polygon_bottom_list, parent, false);
            ItemViewHolder mViewHolder = new ItemViewHolder(view);

            return mViewHolder;

        }

        /**
         * Casts to this activity's ItemViewHolder, which onCreateViewHolder always creates.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            onBindViewHolder((ItemViewHolder) holder, position);
        }

        public void onBindViewHolder(@NonNull final ItemViewHolder holder, int position) {
            final SafeAreaListItemVo data = mList.get(position);
            holder.textView.setText(data.getAreaName());
            holder.textView2.setText(data.getAreaAddr());
            // regDate is parsed as epoch milliseconds and shown as the date pattern, then a space,
            // then the time pattern.
            long time = Long.parseLong(data.getRegDate());
            SimpleDateFormat sdfHour = new SimpleDateFormat("a h:mm:ss");
            String hour = sdfHour.format(time);

            SimpleDateFormat sdfDate = new SimpleDateFormat("M월 d일");
            String date = sdfDate.format(time);

            holder.textViewTime.setText(date + " " + hour);

            // Manual areas show their radius in meters. Automatic areas hide the radius and show a
            // badge whose background and label depend on whether the type is ADD_A or another
            // automatic type.
            if (data.getAreaType() == SafeAreaMapActivity.AreaType.ADD_MANUAL) {
                holder.item_type.setText(getString(StringRes.safe_area_str_manual));
                holder.textView3.setText(data.getAreaRadius() + "미터");
                holder.textView3.setVisibility(View.VISIBLE);
                holder.item_add_type.setVisibility(View.GONE);
            } else {
                holder.item_type.setText(getString(StringRes.safe_area_str_auto));
                holder.textView3.setVisibility(View.GONE);
                holder.item_add_type.setVisibility(View.VISIBLE);
                if (data.getAreaType() == SafeAreaMapActivity.AreaType.ADD_A) {
                    holder.item_add_type.setBackgroundResource(DrawableRes.safe_area_list_item_fc_child_bg);
                    holder.item_add_type.setText(getString(StringRes.safe_area_str_auto_a));
                } else {
                    holder.item_add_type.setBackgroundResource(DrawableRes.safe_area_list_item_sc_child_bg);
                    holder.item_add_type.setText(getString(StringRes.safe_area_str_auto_s));
                }
            }

            holder.item_list.setOnClickListener(new SafeAreaListItemClickListener(this, holder, data, position));

            // The checkbox state comes from delHashMap by area ID, not from the recycled view.
            // This keeps the checks right after scrolling.
            if(delHashMap.containsKey(data.getAreaID())) {
                holder.item_delete_box.setChecked(true);
                log.debug(">>>>>>>>>>>>>>>>>>>>> item true delete Hash ! : " + position +", item: " );
            }else{
                holder.item_delete_box.setChecked(false);
            }
            holder.item_delete.setVisibility(showDeleteLayout);
            holder.item_delete_box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking toggles the area in the shared selection and updates the count
                    // shown in the delete menu title.
                    if(delHashMap.containsKey(data.getAreaID())){
                        delHashMap.remove(data.getAreaID());
                    }else{
                        delHashMap.put(data.getAreaID(), data);
                    }
                    SafeAreaListActivity.this.activity.setDeleteMenuItem(delHashMap.size());
                    mList.set(position,data);
                }
            });


        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        /**
         * Only manual areas can be renamed. The new name is written into the item itself, saved to
         * the local database for the own device, and then all of dbList is uploaded.
         */
        private void showEditDialog(SafeAreaListItemVo data, int index) {
            if (data.getAreaType() == SafeAreaMapActivity.AreaType.ADD_MANUAL) {
                final EditText editText = new EditText(activity);
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        return false;
                    }
                });

                new AlertDialog.Builder(activity).setMessage(getString(StringRes.safe_area_map_name_popup_msg)).setTitle("입력").setView(editText).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        data.setAreaName(editText.getText().toString());
                        if (start_type == SafeAreaMapActivity.StartType.TYPE_MY) {
                            EmergencyDatabaseDao.updateSafeAreaForUser(activity, deviceId, data);
                        }

                        SafeAreaAdapter.this.notifyDataSetChanged();
                        // The item is the same object held in dbList, so the upload below carries
                        // the new name.
                        SafeAreaAdapter.this.mList.set(index,data);
                        requestSafeAreaServerUpload(dbList, deviceId);
                    }
                }).create().show();

            }else{
                DialogUtils.showDialog(activity, getString(StringRes.safe_area_list_not_change_type_auto_name));
            }
        }

        public ArrayList<SafeAreaListItemVo> getAdapterList() {
            return this.mList;
        }

        /**
         * Removes the row only when the position is within the list. For example, with 3 items
         * position 2 is removed, while position 3 returns false and leaves the list unchanged.
         */
        public boolean removeItem(int position) {
            if(mList.size() >= position+1) {
                mList.remove(position);
                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * Holds the row views looked up from the item layout, including the delete panel and its
     * checkbox.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout item_list, item_delete;
        public CheckBox item_delete_box;
        public TextView textView, textView2, textView3, item_type, item_add_type, textViewTime;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(ViewIds.state_tx);
            textView2 = itemView.findViewById(ViewIds.state_tx2);
            textView3 = itemView.findViewById(ViewIds.state_tx3);
            textViewTime = itemView.findViewById(ViewIds.item_time_tx);
            item_type = itemView.findViewById(ViewIds.state_type);
            item_add_type = itemView.findViewById(ViewIds.state_add_type);
            item_list = itemView.findViewById(ViewIds.item_list);
            item_delete = itemView.findViewById(ViewIds.layout_delete);
            item_delete_box = itemView.findViewById(ViewIds.delete_check_box);
        }
    }

    /**
     * With 0 it shows the plain delete title. Otherwise the count is appended in parentheses, so 3
     * selected shows the delete label followed by "(3)".
     */
    public void setDeleteMenuItem(int size) {
        if(size == 0){
            deleteMenuItem.setTitle(StringRes.delete);
        }else {
            deleteMenuItem.setTitle(getString(StringRes.delete) + "(" + size + ")");
        }
    }

    /**
     * With nothing selected, it tells the user to pick items and resets the delete menu. Otherwise
     * it asks for confirmation before deleting.
     */
    private void getDeleteCheckList() {
        if(delHashMap.isEmpty()){
            DialogUtils.showDialog(activity, getString(StringRes.safe_area_list_delete_select_msg));
            if(deleteAllMenuItem.isVisible()) deleteAllMenuItem.setVisible(false);
            setDeleteMenuItem(0);
        }else{
            // The selected items are copied first, in the order they were checked, so that the
            // dialog callback works on a fixed list.
            final ArrayList<SafeAreaListItemVo> selectedList = new ArrayList<>();
            for(Map.Entry<String,SafeAreaListItemVo> entrys : delHashMap.entrySet()){
                selectedList.add(entrys.getValue());
            }
            new AlertDialog.Builder(activity).setMessage(getString(StringRes.safe_area_list_delete_msg))
                    .setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deleteAllMenuItem.setVisible(false);
                            searchText.setText(null);
                            // removeAll drops the selected items from dbList. The upload that
                            // follows saves the reduced list and, on success, rebuilds the tabs
                            // and clears the selection.
                            dbList.removeAll(selectedList);
                            requestSafeAreaServerUpload(dbList, deviceId);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deleteAllMenuItem.setVisible(false);
                            searchText.setText(null);
                            // Cancelling keeps every area and clears the selection along with its
                            // count.
                            delHashMap.clear();
                            setDeleteMenuItem(0);
                        }
                    }).create().show();

        }
    }
}
