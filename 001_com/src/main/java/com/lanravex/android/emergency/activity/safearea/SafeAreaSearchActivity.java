/*
 * Searches administrative areas by name and lists the matches. The done button sends the typed
 * keyword to a remote feature API as a dong-level search. The JSON reply is mapped with Gson onto
 * SafeAreaMapActivity's response classes, and each feature becomes a SearchResultItem.
 * makeSearchList shows the results in a RecyclerView through SafeAreaSearchAdapter, one full name
 * per row. The loading dialog is shown before each request and hidden when it succeeds or fails.
 */
package com.lanravex.android.emergency.activity.safearea;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.google.gson.Gson;

import app.config.ColorRes;
import app.config.LayoutRes;
import app.config.StyleIds;
import app.config.ViewIds;

import app.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DialogUtils;

import app.http.HttpRequest;
import app.http.HttpRequestOptions;

public class SafeAreaSearchActivity extends BaseActivity implements View.OnClickListener{
    private SafeAreaSearchActivity activity;
    private EditText searchEdit;
    private LoadingDialog progressView;

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void begin() {

    }

    @Override
    protected void create(){
        // With any target configured, the theme and a dark primary action bar colour are applied;
        // otherwise the defaults stay.
        if (app.getConfig().getTarget() != null) {
            {
                setTheme(StyleIds.AppTheme);
                ColorDrawable colorDrawable = new ColorDrawable(getColor(ColorRes.color_primary_dark));
                getSupportActionBar().setBackgroundDrawable(colorDrawable);
            }
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(LayoutRes.fragment_safe_area_search);

        activity = this;
        progressView  = new LoadingDialog(activity);
        progressView.setBackgroundColor(ContextCompat.getColor(activity, ColorRes.fragment_loading_progress_background));
    }

    @Override
    public void destroy(){

    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent){

    }

    @Override
    protected void handleMessage(Message msg){

    }

    /**
     * Builds a new adapter for each result set, so every search replaces the previous list rather
     * than adding to it.
     */
    public void makeSearchList(ArrayList<SearchResultItem> list){
        RecyclerView myListView= findViewById(ViewIds.safe_area_list);
        SafeAreaSearchAdapter myAdapter = new SafeAreaSearchActivity.SafeAreaSearchAdapter(this, list);
        myListView.setAdapter(myAdapter);

    }

    /**
     * Row holder; textView is the state_tx view of the item_polygon_bottom_list layout.
     */
    public class SearchResultViewHolder extends RecyclerView.ViewHolder{
        public TextView textView;
        public SearchResultViewHolder(@NonNull View itemView) {
            super(itemView);
            this.textView = itemView.findViewById(ViewIds.state_tx);
        }
    }

    /**
     * Adapter over SearchResultItem rows; the one-argument constructor starts it with an empty
     * list.
     */
    public class SafeAreaSearchAdapter extends RecyclerView.Adapter{
        private final SafeAreaSearchActivity activity;
        public ArrayList<SearchResultItem> mList = new ArrayList<>();
        public SafeAreaSearchAdapter(SafeAreaSearchActivity activity){
            this.activity = activity;
        }

        public SafeAreaSearchAdapter(SafeAreaSearchActivity activity, ArrayList<SearchResultItem> list){
            this.activity = activity;
            // The list is held by reference, so changes made to that same list object are seen by
            // the adapter.
            this.mList = list;
        }

        @NonNull
        @Override
        public SafeAreaSearchActivity.SearchResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_polygon_bottom_list,parent,false);
            SafeAreaSearchActivity.SearchResultViewHolder searchResultViewHolder = new SafeAreaSearchActivity.SearchResultViewHolder(view);

            return searchResultViewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // RecyclerView calls this untyped overload; the cast holds because onCreateViewHolder
            // creates only SearchResultViewHolder.
            onBindViewHolder((SafeAreaSearchActivity.SearchResultViewHolder) holder, position);
        }

        public void onBindViewHolder(@NonNull SafeAreaSearchActivity.SearchResultViewHolder holder, int position){
            SearchResultItem item = mList.get(position);
            holder.textView.setText(item.getFull_nm());


        }

        @Override
        public int getItemCount() {
            return mList.size();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==ViewIds.search_done){
            // 읍.면.동 리스트로 호출
            requestSafeAreaSido(SafeAreaMapActivity.SearchType.TYPE_DONG_SERACH, searchEdit.getText().toString(), false);
        }
    }

    @Override
    protected void pause() {

    }

    @Override
    protected void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lanravex.android.emergency.receiver.ACTION_ADD_CONTROL_LOCATION_MESSAGE");
        registerPrivateBroadcastReceiver(intentFilter);
    }




    @Override
    protected void resume() {

    }

    /**
     * Picks the data layer and attribute filter from searchType and appends the keyword to the
     * filter. A dong search for "abc" sends data LT_C_ADEMD_INFO and attrfilter
     * "emd_kor_nm:like:abc". A sigun search uses LT_C_ADSIGG_INFO with sig_kor_nm. Any other type
     * keeps LT_C_ADSIGG_INFO with sig_cd.
     */
    public void requestSafeAreaSido(SafeAreaMapActivity.SearchType searchType, String keyWord, boolean geometry) {

        String key = "YOUR_VWORLD_API_KEY";
        if( progressView!= null) {
            progressView.show();
        }
        String data = "LT_C_ADSIGG_INFO";
        String attrFilter = "sig_cd:like:";
        if (searchType == SafeAreaMapActivity.SearchType.TYPE_SIGUN_SERACH) {
            data = "LT_C_ADSIGG_INFO";
            attrFilter = "sig_kor_nm:like:";

        } else if (searchType == SafeAreaMapActivity.SearchType.TYPE_DONG_SERACH) {
            data = "LT_C_ADEMD_INFO";
            attrFilter = "emd_kor_nm:like:";
        }

        // One Gson instance per request, captured by the listener below.
        Gson gson = new Gson();

        new HttpRequest()
                .setUrl("https://api.vworld.kr/req/data")
                .setMethod(HttpRequestOptions.HttpMethod.GET)
                .setResponseBody(HttpRequestOptions.ResponseType.JSON)
                .setUseUiThread(true)
                .addParameter("key", key)
                .addParameter("request", "getfeature")
                .addParameter("size", "1000")       //페이지당 리스트 갯수
                .addParameter("page", "1")               //요청 페이지
                .addParameter("crs", "EPSG:4326")
                .addParameter("geometry", String.valueOf(geometry))
                .addParameter("data", data)
                .addParameter("attrfilter", attrFilter + keyWord)
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onSuccess(HttpRequest request, Object response) {
                        progressView.hide();
                        // With the JSON response type the body arrives as an org.json JSONObject,
                        // hence the cast.
                        JSONObject object = (JSONObject) response;
                        try {
                            JSONObject jsonObject = object.getJSONObject("response");

                            SafeAreaMapActivity.Response response1 = gson.fromJson(jsonObject.toString(), SafeAreaMapActivity.Response.class);
                            // Statuses other than NOT_FOUND and OK only hide the loading dialog
                            // and leave the list unchanged.
                            if (response1.getStatus().equals("NOT_FOUND")) {
                                DialogUtils.showToast(SafeAreaSearchActivity.this, "검색결과가 없습니다");

                            } else if (response1.getStatus().equals("OK")) {
                                SafeAreaMapActivity.Record record = response1.getRecord();
                                log.debug(">>>>>>>>>>>>> total count  " + record.getTotal());
                                // Only the first page of at most 1000 features is requested, so
                                // the logged total can be larger than this list.
                                List<SafeAreaMapActivity.Feature> featureList = response1.getResult().getFeatureCollection().getFeatures();
                                ArrayList<SearchResultItem> searchList = new ArrayList<>();

                                for (SafeAreaMapActivity.Feature o : featureList) {
                                    log.debug(">>>>>>>>>>> fea " + o.getProperties().getFull_nm());
                                    // Each hit keeps id, emd code, full name and dong name, but
                                    // rows display only the full name.
                                    searchList.add(new SearchResultItem(o.getID(),o.getProperties().getEmd_cd(),o.getProperties().getFull_nm(),o.getProperties().getEmd_kor_nm()));
                                }
                                makeSearchList(searchList);
                            }

                        } catch (JSONException e) {
                            // A body without the expected keys is rethrown unchecked from the
                            // callback.
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public void onFailure(HttpRequest request) {
                        // On failure the request is only logged and the previous list stays on
                        // screen.
                        progressView.hide();
                        log.debug(">>>>>>>>>>>>>>>>>> error " + request);
                    }
                })
                .execute(SafeAreaSearchActivity.this);
    }

    @Override
    protected void updateUi() {
        getSupportActionBar().setTitle("위험구역 검색");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        searchEdit = ((EditText)findViewById(ViewIds.search_edit));
        // Returning false leaves every keyboard action to default handling, so only the done
        // button starts a search.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                         return false;
            }
        });

        ((Button)findViewById(ViewIds.search_done)).setOnClickListener(this);
    }

    /**
     * Value object for one search hit; its accessors use the underscored names that the adapter
     * and request code call.
     */
    public class SearchResultItem {
        String id;
        String emdCd;
        String fullNm;  //전체풀네임
        String emdKorNm;  //동 이름

        public SearchResultItem(String id, String emdCd, String fullNm, String emdKorNm){
            this.id = id;
            this.emdCd = emdCd;
            this.fullNm = fullNm;
            this.emdKorNm = emdKorNm;
        }
        public String getId() {
            return id;
        }

        public String getEmd_cd() {
            return emdCd;
        }

        public String getFull_nm() {
            return fullNm;
        }

        public String getEmd_kor_nm() {
            return emdKorNm;
        }
        public void setId(String ID) {
            this.id = ID;
        }

        public void setEmd_cd(String emd_cd) {
            this.emdCd = emd_cd;
        }

        public void setFull_nm(String full_nm) {
            this.fullNm = full_nm;
        }

        public void setEmd_kor_nm(String emd_kor_nm) {
            this.emdKorNm = emd_kor_nm;
        }
    }
}
