/*
 * Fetches the user's organization list from the server and shows it in a dialog, one row per
 * organization with its country flag, country name and name, with a check mark on the current one.
 * onCreateDialog builds the views and an empty adapter, then calls loadOrganizations; that
 * request's callback sets selectedOrgId and fills the adapter. Both getView and the row click
 * handler read selectedOrgId. A confirmed pick sends a new OrganizationInfo to the listener from
 * setOnSelectedListener, and the clear button sends null. That listener is called without a null
 * check, so it must be set before the user acts. onDestroyView releases the flag bitmaps held in
 * the adapter's list.
 */
package com.lanravex.android.emergency.activity.user;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import app.config.EmergencyApplication;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;

import app.util.ActivityUtils;
import app.util.BitmapUtil;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.ImageUtil;
import app.util.JsonUtils;

import app.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import app.http.HttpRequest;
import app.http.HttpRequestOptions.HttpMethod;
import app.http.HttpRequestOptions.HttpResponseListener;
import app.http.HttpRequestOptions.ResponseType;

import org.apache.log4j.Logger;

public class UserSettingsOrgSelectDialogFragment  extends DialogFragment {

    private final static Logger log = Logger.getLogger(UserSettingsOrgSelectDialogFragment.class);

    private EmergencyApplication app;
    private FragmentActivity activity;
    private String selectedOrgId;
    private LoadingDialog progressDialog;
    private ListView listView;
    private OrganizationAdapter adapter;
    private TextView emptyView;
    private OnSelectedListener selectedListener;

    /**
     * Registers JsonUtils.ByteArrayJsonAdapter for byte arrays so that the countryImage field of
     * each list element can be read into OrganizationVo.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(byte[].class, new JsonUtils.ByteArrayJsonAdapter())
            .create();

    /**
     * Carries only the id and name of an organization to OnSelectedListener.
     */
    public static class OrganizationInfo {
        public String orgId;
        public String orgName;
        public OrganizationInfo(String orgId, String orgName) {
            this.orgId = orgId;
            this.orgName = orgName;
        }

        @Override
        public String toString() {
            // Appends the id and name to Object's default string of class name and hash code.
            return super.toString() + " id=" + orgId + " name=" + orgName;
        }

    }

    /**
     * onSelected receives null when the user clears the current organization with the dialog's
     * positive button.
     */
    public interface OnSelectedListener {
        void onSelected(OrganizationInfo org);
    }

    public UserSettingsOrgSelectDialogFragment() {
    }

    /**
     * Gson fills id, name, countryCode, countryName and countryImage from the response.
     * countryImageBitmap is set afterwards in loadOrganizations from the decoded countryImage
     * bytes.
     */
    private class OrganizationVo {

        private String id; // PK
        private String name; // 소속이름
        private String countryCode; // 국가코드
        private String countryName; // 국가명
        private byte[] countryImage; // 국기이미지
        private Bitmap countryImageBitmap;

        public String getCountryCode() {
            return countryCode;
        }

        public byte[] getCountryImage() {
            return countryImage;
        }

        public Bitmap getCountryImageBitmap() {
            return countryImageBitmap;
        }
        public String getCountryName() {
            return countryName;
        }
        public String getId() {
            return id;
        }
        public String getName() {
            return name;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public void setCountryImage(byte[] countryImage) {
            this.countryImage = countryImage;
        }

        public void setCountryImageBitmap(Bitmap image) {
            this.countryImageBitmap = image;
        }
        public void setCountryName(String countryName) {
            this.countryName = countryName;
        }
        public void setId(String id) {
            this.id = id;
        }
        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Inflates the row layout into itself (attachToRoot true) and keeps the four child views, so a
     * recycled row can be refilled without new lookups. It uses the fragment's activity field, so
     * it can only be built after onCreateDialog has set it.
     */
    private class OrganizationItemView extends LinearLayout {
        private final ImageView countryFlagView;
        private final ImageView checkedView;
        private final TextView countryTextView;
        private final TextView nameTextView;

        public OrganizationItemView(int layoutId) {
            super(activity);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(layoutId, this, true);
            countryFlagView = view.findViewById(ViewIds.imageView);
            checkedView = view.findViewById(ViewIds.checkedView);
            countryTextView = view.findViewById(ViewIds.countryText);
            nameTextView = view.findViewById(ViewIds.nameText);
        }
    }

    /**
     * Keeps the same list it hands to ArrayAdapter. ArrayAdapter clears and adds to that list in
     * place, so getList always returns the adapter's current items.
     */
    private class OrganizationAdapter extends ArrayAdapter {
        private final int layoutId;
        private final List organizations;

        public OrganizationAdapter(int layoutId, List<OrganizationVo> list) {
            super(activity, layoutId, list);
            this.layoutId = layoutId;
            this.organizations = list;
        }

        public List<OrganizationVo> getList() {
            return organizations;
        }

        @Override
        public void clear() {
            super.clear();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast assumes every recycled convertView came from this adapter.
            OrganizationItemView itemView = (OrganizationItemView) convertView;

            if (itemView == null) {
                itemView = new OrganizationItemView(layoutId);
            }

            OrganizationVo org = (OrganizationVo) getItem(position);

            // The flag is set only when countryImage could be decoded into a bitmap.
            if (org.getCountryImageBitmap() != null) {
                itemView.countryFlagView.setImageBitmap(org.getCountryImageBitmap());
            }

            itemView.countryTextView.setText(org.getCountryName());
            itemView.nameTextView.setText(org.getName());

            // Both branches set the visibility because rows are reused; otherwise a recycled row
            // could keep a stale check mark.
            if (selectedOrgId != null && org.getId().equals(selectedOrgId)) {
                itemView.checkedView.setVisibility(View.VISIBLE);
            } else {
                itemView.checkedView.setVisibility(View.GONE);
            }

            return itemView;
        }
    }

    public OnSelectedListener getOnSelectedListener() {
        return selectedListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // activity and app must be set before the adapter and item views are created, because both
        // use activity.
        activity = getActivity();
        app = (EmergencyApplication) getContext().getApplicationContext();
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(LayoutRes.fragment_user_organization_select, null);
        progressDialog = new LoadingDialog(activity);
        listView = view.findViewById(ViewIds.listView);
        emptyView = view.findViewById(ViewIds.emptyView);
        // The adapter starts empty; the callback in loadOrganizations fills it later.
        adapter = new OrganizationAdapter(LayoutRes.fragment_user_organization_select_list_row, new ArrayList<OrganizationVo>());
        listView.setAdapter(adapter);

        // The request callback runs on the UI thread and casts getDialog() to AlertDialog, so it
        // relies on the dialog that this method returns.
        loadOrganizations();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final OrganizationVo org = (OrganizationVo) adapter.getItem(position);
                // Tapping the organization that is already selected does nothing. Any other row
                // opens a confirmation with the organization's name.
                if (org == null) return ;
                if (selectedOrgId == null || !org.getId().equals(selectedOrgId)) {
                    AlertDialog confirmDialog = (new AlertDialog.Builder(activity))
                            .setMessage(getString(StringRes.src_f_usosd_confirm_change_organization, org.getName()))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    selectedListener.onSelected(new OrganizationInfo(org.getId(), org.getName()));
                                    // After the listener has the new organization, the picker
                                    // itself is closed.
                                    getDialog().dismiss();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).create();
                    DialogUtils.show(activity, confirmDialog);
                }
            }
        });

        // The inflated view goes into the custom builder's layout instead of being set with
        // setView.
        DialogUtils.CustomDialogBuilder cb = DialogUtils.getCustomAlertDialogBuilder(activity, false);
        cb.layout.addView(view);
      	AlertDialog.Builder builder = cb.builder;
        // With setCancelable(false), back and outside taps do not close the dialog; only the
        // buttons do. The positive button clears the selection, and it tells the listener only
        // when an organization is currently selected.
        return builder.setCancelable(false)
                .setTitle(StringRes.src_f_usosd_select_organization)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                }).setPositiveButton(StringRes.src_f_usosd_select_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 소속선택을 해제한다.
                        if (selectedOrgId != null) {
                            selectedListener.onSelected(null);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null)
                .create();

    }

    /**
     * Shows the progress dialog, empties the adapter, then sends a GET with the user's token
     * parameters. The response is parsed with Gson and handled on the UI thread.
     */
    private void loadOrganizations() {
        progressDialog.show();
        adapter.clear();
        HttpRequest http = (new HttpRequest())
                .setUrl(app.getConfig().getHttpUrl(activity, "/device/user/organization/list.do"))
                .setMethod(HttpMethod.GET)
                .setResponseBody(ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getUserTokenParameterMap(activity))
                .setListener(new HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest http) {
                        // If the fragment is no longer in a usable state, the callback returns
                        // before touching any views, and the progress dialog is left as it is.
                        if (!ActivityUtils.isSafe(UserSettingsOrgSelectDialogFragment.this)) return ;
                        progressDialog.hide();
                        DialogUtils.showDialog(activity,
                                getString(StringRes.src_f_usosd_failed_get_organization_list));
                    }

                    @Override
                    public void onSuccess(HttpRequest http, Object response) {
                        if (!ActivityUtils.isSafe(UserSettingsOrgSelectDialogFragment.this)) return ;
                        progressDialog.hide();

                        try {
                            JsonObject json = (JsonObject) response;
                            // The expected shape is a "result" string. On "success" there is also
                            // "extras", holding "orgId" (which may be JSON null) and a "list"
                            // array.
                            String result = json.get("result").getAsString();
                            if (result.equals("success")) {
                                JsonObject extras = json.getAsJsonObject("extras");
                                selectedOrgId = extras.get("orgId").isJsonNull() ? null : extras.get("orgId").getAsString();
                                // With no current organization there is nothing to clear, so the
                                // clear button is hidden.
                                if (selectedOrgId == null) {
                                    ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                                }
                                JsonArray list = extras.getAsJsonArray("list");
                                // An empty list shows emptyView and leaves the adapter empty.
                                if (list.size() == 0) {
                                    emptyView.setVisibility(View.VISIBLE);
                                } else {
                                    List<OrganizationVo> organizations = gson.fromJson(list, new TypeToken<ArrayList<OrganizationVo>>(){}.getType());
                                    // One pass finds the index of the current organization and
                                    // decodes each flag. It stays -1 when no row matches.
                                    int selectedIndex = -1;
                                    for (int i = 0; i < organizations.size(); i++) {
                                        OrganizationVo org = organizations.get(i);
                                        if (selectedOrgId != null && org.getId().equals(selectedOrgId)) {
                                            selectedIndex = i;
                                        }
                                        Bitmap bitmap = BitmapUtil.toBitmap(org.getCountryImage());
                                        if (bitmap != null) {
                                            log.debug(bitmap.getWidth()+"x"+bitmap.getHeight());
                                            org.setCountryImageBitmap(bitmap);
                                        }
                                    }
                                    // Moves the current organization to the top and keeps the
                                    // order of the others: for [a,b,c,d,e] with d selected, index
                                    // 3 is removed and inserted at 0, giving [d,a,b,c,e]. Index 0
                                    // needs no move, and -1 means there is no match.
                                    if (selectedIndex > 0) {
                                        organizations.add(0, organizations.remove(selectedIndex));
                                    }
                                    adapter.addAll(organizations);
                                }
                            } else if (result.equals("failure")) {
                                // Any result other than "success" or "failure" shows nothing.
                                DialogUtils.showDialog(activity,
                                        getString(StringRes.src_f_usosd_failed_get_organization_list));
                            }
                        } catch (Exception e) {
                            // A missing field or a wrong JSON type is logged, then handled the
                            // same way as a failed request: the progress dialog is hidden and an
                            // error dialog is shown.
                            log.error("", e);
                            onFailure(http);
                        }
                    }
                });
        http.execute(activity);
    }

    @Override
    public void onDestroyView() {
        // The adapter's list is the list that was filled in loadOrganizations, so each decoded
        // flag bitmap is released here when the view goes away.
        super.onDestroyView();
        // Release countries image.
        List<OrganizationVo> organizations = adapter.getList();
        for (OrganizationVo org : organizations) {
            if (org.getCountryImageBitmap() != null) {
                ImageUtil.releaseImage(org.getCountryImageBitmap());
            }
        }

    }

    /**
     * The listener must be set before the user confirms a pick or clears the selection, because
     * both call it without a null check.
     */
    public void setOnSelectedListener(OnSelectedListener listener) {
        this.selectedListener = listener;
    };

}
