/*
 * Manages the receiver devices linked to the signed-in user: it loads them from the server into a
 * selectable list, deletes chosen ones, and pairs new ones through a server-issued certification
 * number shown with a three-minute countdown. The list load fills both the adapter and
 * storedReceivers with the same objects. Deletes remove from both, and each change is written to
 * preferences as JSON. Line numbers exist only on the device; they are restored on each load by
 * matching receiver names against that saved JSON. onCreateView must run first, because it sets
 * activity and app and builds the views, dialog and adapter that every other method uses.
 */
package com.lanravex.android.emergency.activity.user;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanravex.android.emergency.mqtt.message.SelectedReceiverMessage;
import com.lanravex.android.emergency.ui.OvalTextView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.config.ColorRes;
import app.config.DrawableRes;
import app.config.EmergencyApplication;
import app.config.FeatureFlags;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;

import app.util.ActivityUtils;
import app.util.BitmapUtil;
import app.util.BitUtils;
import app.util.ConversionUtils;
import app.util.DateUtils;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.ImageUtil;
import app.util.NotificationUtils;
import app.util.PreferenceUtils;
import app.util.PrefUtils;

import app.widget.LoadingDialog;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.http.HttpRequest;
import app.http.HttpRequestOptions;

import org.apache.log4j.Logger;

public class UserReceiverManageFragment extends Fragment {

    private static final Logger logger = Logger.getLogger(UserReceiverManageFragment.class);
    /**
     * One shared instance both parses the server's receiver list and serializes storedReceivers
     * for preferences.
     */
    private final Gson gson = new Gson();

    /**
     * Host activity, assigned in onCreateView; it is the context for dialogs, requests,
     * preferences and notifications throughout the fragment.
     */
    private FragmentActivity activity;

    /**
     * Static accessor that lets package code reach the private host activity of a given fragment;
     * it returns null until onCreateView has run.
     */
    static FragmentActivity getHostActivity(UserReceiverManageFragment fragment) { return fragment.activity; }

    private EmergencyApplication app;

    private View rootView;

    private LoadingDialog progressDialog;

    private Snackbar snackbar;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private ReceiverListAdapter adapter;
    private LinearLayout emptyLayout;
    private Button invitationButton;

    /**
     * Set true after the first successful list load; getAvailableItemCount reports -1 until then.
     */
    private boolean countAvailable; // 전체 개수 표시 여부
    private boolean initialized; // 초기화 여부

    /**
     * Raw list holding the same receiver objects as the adapter. It is what storeReceiversInfo
     * serializes, so it must track the adapter on load and delete. Removal works by object
     * identity, since UserReceiverVo does not override equals.
     */
    private final List storedReceivers = new ArrayList();

    /**
     * Raised and lowered as rows are toggled, lowered when a selected row is deleted, and zeroed
     * by clearSelectMode. A non-zero value disables pull-to-refresh.
     */
    private int selectedCount; // 선택된 아이템 갯수

    /**
     * Used to cancel the notification with id 4 when the register-confirmation dialog is
     * dismissed.
     */
    private NotificationManager notificationManager;

    /**
     * Runs the countdown runnable for the certification dialog. Each stop path calls
     * removeCallbacksAndMessages(null) so the runnable does not fire again.
     */
    private final Handler handler = new ReceiverHandler(this);

    /**
     * Number issued by the server; an incoming SelectedReceiverMessage is acted on only when its
     * number equals this one.
     */
    private String certNumber;  // 인증번호

    /**
     * SystemClock.elapsedRealtime() when the number was issued. That clock is monotonic, so
     * changing the wall clock does not shorten or lengthen the 180000 ms countdown.
     */
    private long certRequestTime;

    /**
     * Non-null while a certification number is pending; seletedReceiver ignores messages when it
     * is null.
     */
    private AlertDialog certDialog;

    /**
     * ArrayAdapter that keeps its own reference to the list it was built with. ArrayAdapter uses
     * that same list as its backing store, so removing from getList() changes the adapter's data
     * directly; notifyDataSetChanged is then needed to redraw.
     */
    private class ReceiverListAdapter extends ArrayAdapter {
        private final int layoutResId;
        private final List<UserReceiverVo> receivers;

        public ReceiverListAdapter(int layoutViewResourceId, List<UserReceiverVo> data) {
            super(activity, layoutViewResourceId, data);
            this.layoutResId = layoutViewResourceId;
            this.receivers = data;
        }

        @Override
        public void clear() {
            super.clear();
        }

        public List<UserReceiverVo> getList() {
            return receivers;
        }

        /**
         * Reuses the recycled view as a ReceiverRowView and inflates a new one only when none is
         * passed in. Only items with a non-null name are bound. A selected row shows the check
         * mark with blank oval text. An unselected row shows the downloaded thumbnail if
         * loadThumbnail has set one; otherwise it shows the name's first letter in the oval.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ReceiverRowView row = (ReceiverRowView) view;
            if (row == null) {
                row = new ReceiverRowView(layoutResId);
            }
            final UserReceiverVo item = (UserReceiverVo) getItem(position);
            logger.debug(">>>>>>>>>>>>> item " + item.toString());
            if (item.getName() != null) {
                row.nameText.setText(item.getName());
                // A null line number, the usual case until one is entered from the row menu, shows
                // as empty text.
                row.lineNumberText.setText(item.getLineNumber());
                row.infoText.setText(item.getOs() + " (" + item.getModel() + ")");
                row.topLayout.setSelected(item.isSelected());
                if (item.isSelected()) {
                    row.checkedView.setVisibility(View.VISIBLE);
                    row.ovalView.setText(null);
                } else {
                    row.checkedView.setVisibility(View.GONE);
                    if (item.getProfileThumbnailImage() != null) {
                        row.profileImageView.setImageBitmap(item.getProfileThumbnailImage());
                        row.profileImageView.setVisibility(View.VISIBLE);
                        row.ovalView.setVisibility(View.GONE);
                    } else {
                        try {
                            String name = item.getName();
                            String str = name;
                            if (!TextUtils.isEmpty(name)) {
                                // The oval shows only the first character, so "Kim" displays "K".
                                // An empty name fails the check and stays "", leaving the oval
                                // blank.
                                str = String.valueOf(name.charAt(0));
                            }
                            row.ovalView.setText(str);
                            row.profileImageView.setImageBitmap(null);
                            row.profileImageView.setVisibility(View.GONE);
                            row.ovalView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            logger.error(">>>>>>>>>>>>>>> e " + e.getMessage());
                        }
                    }
                }

                if (row.moreButton.getVisibility() != View.VISIBLE) {
                    row.moreButton.setVisibility(View.VISIBLE);
                }
                // The listener is set again on each bind because rows are recycled; this way the
                // popup menu acts on the item now shown, not on the one the row first held.
                row.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showReceiverMenu(v, item);
                    }
                });
            }

            return row;
        }

        /**
         * Cuts a string to at most len UTF-8 bytes without splitting a character. It encodes the
         * string, wraps only the first len bytes, and decodes with malformed input ignored, so an
         * incomplete trailing sequence is dropped. For example, "가나" is six bytes; with len 4, the
         * bytes of "가" decode and the single leftover byte is discarded, giving "가". len must not
         * exceed the encoded length, or ByteBuffer.wrap throws IndexOutOfBoundsException.
         */
        public String hanSubstring(String str, int len) {
            Charset charset = StandardCharsets.UTF_8;

            CharsetDecoder decoder = charset.newDecoder();
            ByteBuffer byteBuffer = ByteBuffer.wrap(str.getBytes(charset), 0, len);
            // Each decoded char needs at least one input byte, so len chars is enough room.
            CharBuffer charBuffer = CharBuffer.allocate(len);

            decoder.onMalformedInput(CodingErrorAction.IGNORE);
            decoder.decode(byteBuffer, charBuffer, true);
            decoder.flush(charBuffer);

            return new String(charBuffer.array(), 0, charBuffer.position());
        }


        /**
         * Computes the UTF-8 byte length of the text without encoding it. It counts one byte up to
         * 0x7F, two up to 0x7FF, four for a surrogate pair and three otherwise. For example, "A가"
         * counts 1 + 3 = 4. This is the byte count hanSubstring expects for its len bound.
         */
        public int maxLength(CharSequence charSequence) {
            int count = 0;
            for (int i = 0, len = charSequence.length(); i < len; i++) {
                char ch = charSequence.charAt(i);
                if (ch <= 0x7F)
                    count++;
                else if (ch <= 0x7FF)
                    count += 2;
                else if (Character.isHighSurrogate(ch)) {
                    count += 4;
                    // Skips the low surrogate so the pair is counted once as four bytes.
                    ++i;
                } else
                    count += 3;
            }
            return count;
        }
    }

    /**
     * Row view that inflates the row layout into itself and caches its child views, so getView
     * does not look them up again on each bind.
     */
    private class ReceiverRowView extends LinearLayout {
        private final ImageView moreButton;
        private final ImageView profileImageView;
        private final ImageView checkedView;
        private final TextView nameText;
        private final TextView lineNumberText;
        private final TextView infoText;
        private final OvalTextView ovalView;
        private final LinearLayout topLayout;

        public ReceiverRowView(int layoutResId) {
            super(activity);

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(layoutResId, this, true);

            topLayout = layout.findViewById(ViewIds.topLayout);
            profileImageView = layout.findViewById(ViewIds.profileImageView);
            ovalView = layout.findViewById(ViewIds.ovalView);
            checkedView = layout.findViewById(ViewIds.checked);
            nameText = layout.findViewById(ViewIds.nameText);
            lineNumberText = layout.findViewById(ViewIds.lineNumberText);
            infoText = layout.findViewById(ViewIds.infoText);
            moreButton = layout.findViewById(ViewIds.moreBtn);
        }
    }

    /**
     * Inner class for one receiver row. Gson builds instances from the server list and from the
     * saved preference JSON, and the adapter and storedReceivers share them.
     */
    class UserReceiverVo extends BaseReceiverVo {
        private String userId;
        private String name;
        private String os;
        private String model;
        private long regDate; // 기기 등록 일시

        private String profileImagePath;
        private String profileThumbnailImagePath;

        /**
         * Loaded bitmaps are released in onDestroyView; the thumbnail is filled in by
         * loadThumbnail after download.
         */
        private Bitmap profileImage;
        private Bitmap profileThumbnailImage;

        private boolean selected;

        /**
         * The bitmaps and the selection flag are not parameters, so they stay at their defaults of
         * null and false.
         */
        public UserReceiverVo(String userId, String name, String os, String model, long regDate, String profileImagePath, String profileThumbnailImagePath) {
            this.userId = userId;
            this.name = name;
            this.os = os;
            this.model = model;
            this.regDate = regDate;
            this.profileImagePath = profileImagePath;
            this.profileThumbnailImagePath = profileThumbnailImagePath;
            this.profileImage = profileImage;
            this.profileThumbnailImage = profileThumbnailImage;
            this.selected = selected;
        }

        public String getModel() {
            return this.model;
        }

        public String getName() {
            return this.name;
        }

        public String getOs() {
            return this.os;
        }

        public Bitmap getProfileImage() {
            return this.profileImage;
        }

        public String getProfileImagePath() {
            return this.profileImagePath;
        }

        public Bitmap getProfileThumbnailImage() {
            return this.profileThumbnailImage;
        }

        public String getProfileThumbnailImagePath() {
            return this.profileThumbnailImagePath;
        }

        public long getRegDate() {
            return this.regDate;
        }

        public String getUserId() {
            return this.userId;
        }

        public boolean isSelected() {
            return this.selected;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setOs(String os) {
            this.os = os;
        }

        public void setProfileImage(Bitmap profileImage) {
            this.profileImage = profileImage;
        }

        public void setProfileImagePath(String profileImagePath) {
            this.profileImagePath = profileImagePath;
        }

        public void setProfileThumbnailImage(Bitmap profileThumbnailImage) {
            this.profileThumbnailImage = profileThumbnailImage;
        }

        public void setProfileThumbnailImagePath(String profileThumbnailImagePath) {
            this.profileThumbnailImagePath = profileThumbnailImagePath;
        }

        public void setRegDate(long regDate) {
            this.regDate = regDate;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        /**
         * Used only in debug and error logs. Reading the private fields of BaseReceiverVo through
         * super works because both are nested in the same top-level class.
         */
        @Override
        public String toString() {
            return "UserReceiverVo{" +
                    "receiverId='" + super.receiverId + '\'' +
                    ", publishId='" + super.publishId + '\'' +
                    ", receiverName='" + super.receiverName + '\'' +
                    ", lineNumber='" + super.lineNumber + '\'' +
                    ", userId='" + userId + '\'' +
                    ", name='" + name + '\'' +
                    ", os='" + os + '\'' +
                    ", model='" + model + '\'' +
                    ", regDate=" + regDate +
                    ", profileImagePath='" + profileImagePath + '\'' +
                    ", profileThumbnailImagePath='" + profileThumbnailImagePath + '\'' +
                    ", profileImage=" + profileImage +
                    ", profileThumbnailImage=" + profileThumbnailImage +
                    ", selected=" + selected +
                    '}';
        }
    }

    /**
     * Holds the server identifiers, the name and the device-local line number. Deletes send
     * receiverId, and lineNumber is the field carried across reloads through preferences.
     */
    public static class BaseReceiverVo implements Serializable {
        private String receiverId;    // receiver id
        private String publishId;
        private String receiverName;  // receiver name
        private String lineNumber;

        public String getLineNumber() {
            return lineNumber;
        }

        public String getPublishId() {
            return publishId;
        }

        public String getReceiverId() {
            return receiverId;
        }

        public String getReceiverName() {
            return receiverName;
        }

        public void setLineNumber(String lineNumber) {
            this.lineNumber = lineNumber;
        }

        public void setPublishId(String publishId) {
            this.publishId = publishId;
        }

        public void setReceiverId(String receiverId) {
            this.receiverId = receiverId;
        }

        public void setReceiverName(String receiverName) {
            this.receiverName = receiverName;
        }
    }

    /**
     * Holds the fragment only weakly, so queued messages do not keep a destroyed fragment in
     * memory. Runnables passed to post are run directly and do not pass through handleMessage.
     */
    private static class ReceiverHandler extends Handler {
        private final WeakReference fragmentRef;

        private ReceiverHandler(UserReceiverManageFragment fragment) {
            this.fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            UserReceiverManageFragment fragment = (UserReceiverManageFragment) fragmentRef.get();
            // Drops the message when the fragment has been collected or its activity is finishing.
            if (fragment == null || fragment.activity.isFinishing()) {
                return;
            }
        }
    }

    /**
     * Collects the rows whose selected flag is set and passes them to the list form, which does
     * nothing when none are selected.
     */
    public void delete() {
        List<UserReceiverVo> selected = new ArrayList<UserReceiverVo>();
        List<UserReceiverVo> userReceiverVos =  adapter.getList();
        for (UserReceiverVo userReceiverVo : userReceiverVos) {
            if (userReceiverVo.isSelected()) {
                selected.add(userReceiverVo);
            }
        }

        delete(selected);
    }

    /**
     * Wraps one receiver, as chosen from its row menu, in a list so it follows the same
     * confirmation and request path.
     */
    public void delete(final UserReceiverVo receiver) {
        List<UserReceiverVo> receivers = new ArrayList<UserReceiverVo>();
        receivers.add(receiver);
        delete(receivers);
    }

    /**
     * An empty list returns without showing a dialog. Otherwise the user confirms with a message
     * that carries the count, and the server request starts only on the positive button.
     */
    public void delete(final List<UserReceiverVo> receivers) {
        if (receivers.isEmpty()) {
            return;
        }

        String message = getString(StringRes.src_f_urm_q_delete_user, receivers.size());

        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestDeleteReceivers(receivers);
                }
            })
            .setNegativeButton(android.R.string.no, null)
            .create();

        DialogUtils.show(activity, dialog);
    }

    /**
     * Downloads a row's thumbnail on the UI thread and stores it as a circle-cropped bitmap. The
     * target item is captured when the request starts; the result is dropped if the fragment is no
     * longer safe or the item has left the adapter, which a reload between request and response
     * can cause. Failures are ignored, so the row keeps its initial letter.
     */
    private void loadThumbnail(final int position, final String profileThumbnailImagePath) {
        if (profileThumbnailImagePath == null) {
            return;
        }

        // Callers pass the index just added to a freshly cleared adapter, so the index matches the
        // adapter position.
        final UserReceiverVo target = (UserReceiverVo) adapter.getItem(position);

        new HttpRequest()
            .setUrl(profileThumbnailImagePath)
            .setMethod(HttpRequestOptions.HttpMethod.GET)
            .setResponseBody(HttpRequestOptions.ResponseType.BINARY)
            .setUseUiThread(true)
            .setListener(new HttpRequestOptions.HttpResponseListener() {

                @Override
                public void onFailure(HttpRequest request) {
                }

                @Override
                public void onSuccess(HttpRequest request, Object response) {
                    if (!ActivityUtils.isSafe(UserReceiverManageFragment.this)) {
                        return;
                    }

                    byte[] bytes = (byte[]) response;

                    UserReceiverVo receiverVo = target;
                    // getPosition compares by identity, so an item from an earlier load no longer
                    // counts as present after a reload.
                    if (receiverVo == null || adapter.getPosition(receiverVo) < 0) {
                        return;
                    }

                    ConversionUtils.dpToPx(activity, 80.0f);

                    Bitmap thumbnail = BitmapUtil.toBitmap(bytes);
                    logger.debug(thumbnail.getWidth() + "x" + thumbnail.getHeight());
                    receiverVo.setProfileThumbnailImage(BitmapUtil.getCropCircleImage(activity, thumbnail));
                    adapter.notifyDataSetChanged();
                }
            }).execute(activity);
    }

    /**
     * Sends the chosen receivers' ids joined by commas; for ids a, b and c the parameter is
     * "a,b,c". The progress dialog shows until a response arrives.
     */
    private void requestDeleteReceivers(final List receivers) {
        progressDialog.show();

        String receiverIds = "";

        Iterator itr = receivers.iterator();
        while (itr.hasNext()) {
            UserReceiverVo receiver = (UserReceiverVo) itr.next();
            // A separator is added before each id except the first, so the joined text has no
            // leading comma.
            receiverIds += receiverIds.isEmpty() ? "" : ",";
            receiverIds += receiver.getReceiverId();
        }

        new HttpRequest()
            .setUrl(app.getConfig().getHttpUrl(activity, "/device/user/receiver/deleteDevice.do"))
            .setMethod(HttpRequestOptions.HttpMethod.POST)
            .setResponseBody(HttpRequestOptions.ResponseType.GSON)
            .setUseUiThread(true)
            .addParameterMap(DeviceSession.getUserTokenParameterMap(activity))
            .addParameter("receiverIds", receiverIds)
            .setListener(new HttpRequestOptions.HttpResponseListener() {
                @Override
                public void onFailure(HttpRequest request) {
                    progressDialog.hide();
                    DialogUtils.showDialog(activity, getString(StringRes.src_f_urm_failed_delete_user));
                }

                @Override
                public void onSuccess(HttpRequest request, Object response) {

                    progressDialog.hide();

                    try {
                        JsonObject data = (JsonObject) response;
                        // A missing result field or an unexpected response type throws, and the
                        // catch below handles it as a failure. A result other than the three
                        // listed values produces no dialog.
                        String result = data.get("result").getAsString();
                        if (result.equals("success")) {
                            int count = 0;

                            Iterator itr = receivers.iterator();
                            while (itr.hasNext()) {
                                UserReceiverVo receiver = (UserReceiverVo) itr.next();

                                // Removes from the persisted list and from the adapter list
                                // together, so the JSON written below matches what is on screen.
                                storedReceivers.remove(receiver);

                                // Only receivers actually removed from the adapter count toward
                                // the completion message. Selected ones also lower selectedCount
                                // so the selection total stays correct.
                                if (adapter.getList().remove(receiver)) {
                                    ++count;
                                    if (receiver.isSelected()) {
                                        --selectedCount;
                                    }
                                }
                            }

                            adapter.notifyDataSetChanged();

                            if (adapter.isEmpty()) {
                                emptyLayout.setVisibility(View.VISIBLE);
                            }

                            storeReceiversInfo();
                            // Rebuilds the options menu, whose state follows item and selection
                            // counts.
                            activity.supportInvalidateOptionsMenu();

                            DialogUtils.showDialog(activity, getString(StringRes.src_f_urm_completed_delete_user, count));
                        } else if(result.equals("mdmEnabled")) {
                            DialogUtils.showDialog(activity, getString(StringRes.src_f_urm_delete_receiver_failed_mdm_enabled));
                        } else if (result.equals("failure")) {
                            DialogUtils.showDialog(activity, getString(StringRes.src_f_urm_failed_delete_user));
                        }
                    } catch (Exception e) {
                        logger.error("", e);
                        onFailure(request);
                    }
                }

            }).execute(activity);
    }

    /**
     * Public entry point that refetches the list; everything loaded so far is cleared first.
     */
    public void reload() {
        loadReceiverList();
    }

    /**
     * Clears the adapter and storedReceivers before the request, so the list stays empty while
     * loading and after a failure. On success each server entry becomes a new receiver object with
     * its saved line number attached. The object is added to the adapter and storedReceivers and
     * gets a thumbnail download. The combined list is then written back to preferences.
     */
    private void loadReceiverList() {
        progressDialog.show();

        adapter.clear();
        storedReceivers.clear();

        new HttpRequest()
            .setUrl(app.getConfig().getHttpUrl(activity, "/device/user/receiver/getList.do"))
            .setMethod(HttpRequestOptions.HttpMethod.GET)
            .setResponseBody(HttpRequestOptions.ResponseType.GSON)
            .setUseUiThread(true)
            .addParameterMap(DeviceSession.getUserTokenParameterMap(activity))
            .setListener(new HttpRequestOptions.HttpResponseListener() {

                @Override
                public void onFailure(HttpRequest request) {
                    progressDialog.hide();
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    DialogUtils.showDialog(activity, getString(StringRes.src_f_urm_failed_get_receiver_list));
                }

                @Override
                public void onSuccess(HttpRequest request, Object response) {
                    progressDialog.hide();
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    try {
                        JsonObject data = (JsonObject) response;
                        String result = data.get("result").getAsString();
                        if (result.equals("success")) {
                            countAvailable = true;

                            JsonObject extras = data.getAsJsonObject("extras");
                            JsonArray array = extras.getAsJsonArray("list");
                            logger.debug(">>>>>>>>>>>>> json " + data);
                            // The Gson array is used only for its length; each field below is read
                            // from the raw JSON object.
                            UserReceiverVo[] receivers = gson.fromJson(array, UserReceiverVo[].class);
                            for (int i = 0; i < receivers.length; i++) {
                                UserReceiverVo receiver = receivers[i];
                                JsonObject object = (JsonObject) array.get(i);
                                logger.debug(">>>>>>>>>>>>> object " + object);
                                // A JSON null becomes "" for the two ids, null for the text fields
                                // and 0 for regDate. A key missing entirely returns null from get,
                                // throws, and ends as onFailure.
                                String receiverId = !object.get("receiverId").isJsonNull() ? String.valueOf(object.get("receiverId").getAsString()) : "";
                                String publishId = !object.get("publishId").isJsonNull() ? String.valueOf(object.get("publishId").getAsString()) : "";
                                String name = !object.get("name").isJsonNull() ? String.valueOf(object.get("name").getAsString()) : null;
                                String os = !object.get("os").isJsonNull() ? String.valueOf(object.get("os").getAsString()) : null;
                                String model = !object.get("model").isJsonNull() ? String.valueOf(object.get("model").getAsString()) : null;
                                String profileImagePath = !object.get("profileImagePath").isJsonNull() ? String.valueOf(object.get("profileImagePath").getAsString()) : null;
                                String profileThumbnailImagePath = !object.get("profileThumbnailImagePath").isJsonNull() ? String.valueOf(object.get("profileThumbnailImagePath").getAsString()) : null;

                                long regDate = !object.get("regDate").isJsonNull() ? object.get("regDate").getAsLong() : 0;

                                String lineNumber = null;

                                // The saved JSON is read and parsed again for every server entry;
                                // the first saved receiver with the same name supplies the line
                                // number.
                                String storedReceiversInfo = PrefUtils.get(activity).getString("receiversInfoJson", "");
                                if (!TextUtils.isEmpty(storedReceiversInfo)) {
                                    UserReceiverVo[] storedReceivers = gson.fromJson(storedReceiversInfo, UserReceiverVo[].class);
                                    for (UserReceiverVo storedReceiver : storedReceivers) {
                                        // Matching is by name only, so two receivers sharing a
                                        // name get the first saved line number.
                                        if (name != null && name.equals(storedReceiver.getName())) {
                                            lineNumber = storedReceiver.getLineNumber();
                                            break;
                                        }
                                    }
                                }

                                // userId is not taken from the response and is left null.
                                UserReceiverVo receiverVo = new UserReceiverVo(null, name, os, model, regDate, profileImagePath, profileThumbnailImagePath);
                                receiverVo.setLineNumber(lineNumber);
                                receiverVo.setPublishId(publishId);
                                receiverVo.setReceiverId(receiverId);
                                adapter.add(receiverVo);
                                loadThumbnail(i, receiverVo.getProfileThumbnailImagePath());

                                storedReceivers.add(receiverVo);
                            }

                            if (adapter.isEmpty()) {
                                emptyLayout.setVisibility(View.VISIBLE);
                                // 등록된 대상자가 없는 경우 스낵바 표시
                                snackbar = DialogUtils.showSnackbar(rootView, getString(StringRes.src_urm_toast_info_empty_receiver), 10000);
                            } else {
                                emptyLayout.setVisibility(View.GONE);
                            }

                            // Rewrites preferences from the fresh list, dropping saved entries for
                            // receivers that are no longer returned.
                            storeReceiversInfo();
                        } else if (result.equals("failure")) {
                            DialogUtils.showDialog(activity, getString(StringRes.src_f_urm_failed_get_receiver_list));
                        }
                    } catch (Exception e) {
                        logger.error("", e);
                        onFailure(request);
                    }
                }
            }).execute(activity);
    }

    /**
     * Handles a device's request to register with the pending number. It acts only while the
     * certification dialog is open and the message's number equals certNumber. It then shows a
     * non-cancelable confirmation with the device details and posts a matching notification with
     * id 4. Choosing register sends the number to the server, and any dismissal cancels the
     * notification.
     */
    public void seletedReceiver(final SelectedReceiverMessage message) {
        if (certDialog == null || certNumber == null || !certNumber.equals(message.getCertNumber())) {
            return;
        }
        String title = getString(StringRes.src_f_urm_req_register_receiver);
        Spanned msg = Html.fromHtml(getString(StringRes.src_f_urm_q_req_register_receiver, certNumber, PreferenceUtils.getString(message.getLineNumber(), ""), message.getName(), message.getOs(), message.getModel()));

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(StringRes.register, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestRegister(message.getCertNumber());
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        notificationManager.cancel(4);
                    }
                })
                .create();
        DialogUtils.show(activity, dialog);

        // The channel id given here is the same one passed to NotificationUtils.notify, so the
        // builder and the channel settings agree.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, "notification.user.BASE_MESSAGE").setSmallIcon(DrawableRes.icon_top_flat)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentTitle(title).setContentText(msg)
                .setAutoCancel(true).setShowWhen(true).setDefaults(Notification.DEFAULT_ALL);

        NotificationUtils.notify(activity, 4, "notification.user.BASE_MESSAGE", "BASE_MESSAGE", NotificationManager.IMPORTANCE_DEFAULT, Notification.PRIORITY_DEFAULT, builder,
                new NotificationUtils.NotificationOptions.Builder().setIconColor(getResources().getColor(ColorRes.color_primary_dark)).setEnableVibration(true).build());
    }

    /**
     * Asks the server to approve the number. On success the certification dialog closes, the
     * countdown stops, the pending state is cleared so later messages are ignored, and the list is
     * reloaded to show the new receiver. A limit result shows the server's maxCount.
     */
    private void requestRegister(String certNumber) {
        progressDialog.show();

        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(activity, "/device/user/receiver/approvedCertNumber.do"))
                .setMethod(HttpRequestOptions.HttpMethod.POST)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getUserTokenParameterMap(activity))
                .addParameter("certNumber", certNumber)
                .setListener(new HttpRequestOptions.HttpResponseListener() {

                    @Override
                    public void onFailure(HttpRequest request) {
                        progressDialog.hide();
                        DialogUtils.showDialog(activity, getString(StringRes.src_f_urm_failed_register_receiver));
                    }

                    @Override
                    public void onSuccess(HttpRequest request, Object response) {

                        progressDialog.hide();

                        try {
                            JsonObject data = (JsonObject) response;
                            String result = data.get("result").getAsString();
                            if (result.equals("success")) {
                                DialogUtils.showDialog(activity, getString(StringRes.src_f_urm_completed_register_receiver));
                                if (certDialog != null && certDialog.isShowing()) {
                                    certDialog.dismiss();
                                }
                                handler.removeCallbacksAndMessages(null);
                                certDialog = null;
                                UserReceiverManageFragment.this.certNumber = null;

                                loadReceiverList();
                            } else if (result.equals("maxLimitReceiverCountExceed")) {//최대 등록할 수 있는 기기 초과
                                JsonObject extras = data.getAsJsonObject("extras");
                                AlertDialog dialog = new AlertDialog.Builder(activity)
                                        .setTitle(StringRes.src_f_urm_exceeded_maximum_receiver)
                                        .setMessage(getString(StringRes.src_f_urm_exceeded_maximum_receiver_message, extras.get("maxCount").getAsInt()))
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The license screen opens only when the AppFreeMode
                                                // bit is not set in the feature flags.
                                                if(!BitUtils.bitwise(app.getConfig().getFeatureFlags(), FeatureFlags.FeatureFlag.AppFreeMode)) {
                                                    Intent intent = new Intent(activity, UserLicenseActivity.class);
                                                    startActivity(intent);
                                                }
                                            }
                                        }).create();
                                DialogUtils.show(activity, dialog);
                            } else if (result.equals("failure")) {
                                DialogUtils.showDialog(activity, getString(StringRes.src_f_urm_failed_register_receiver));
                            }
                        } catch (Exception e) {
                            logger.error("", e);
                            onFailure(request);
                        }
                    }
                }).execute(activity);
    }

    /**
     * Tells the server to discard a number after cancel or expiry. The response only hides the
     * progress dialog, with no message on either outcome.
     */
    private void requestDeleteCert(final String certNumber) {
        progressDialog.show();

        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(activity, "/device/user/receiver/deleteCertNumber.do"))
                .setMethod(HttpRequestOptions.HttpMethod.POST)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getUserTokenParameterMap(activity))
                .addParameter("certNumber", String.valueOf(certNumber))
                .setListener(new HttpRequestOptions.HttpResponseListener() {

                    @Override
                    public void onFailure(HttpRequest request) {
                        progressDialog.hide();
                    }

                    @Override
                    public void onSuccess(HttpRequest request, Object response) {
                        progressDialog.hide();
                    }
                }).execute(activity);
    }

    /**
     * Builds a popup with item 1 to edit the line number and item 2 to delete. The clicks are
     * handled by LineNumberMenuListener, which receives this fragment and the row's item. The
     * popup is shown only while the activity is not finishing.
     */
    private void showReceiverMenu(View view, final UserReceiverVo item) {
        PopupMenu popup = new PopupMenu(activity, view);

        popup.getMenu().add(Menu.NONE, 1, 1, getString(StringRes.src_f_urm_edit_line_number_title));
        popup.getMenu().add(Menu.NONE, 2, 2, getString(StringRes.delete));
        popup.setOnMenuItemClickListener(new LineNumberMenuListener(this, item));

        if (!activity.isFinishing()) {
            popup.show();
        }
    }

    // 메뉴 리스너에서 입력한 회선 번호 반영
    static void applyLineNumber(UserReceiverManageFragment fragment, UserReceiverVo receiver, String lineNumber) {
        // Static bridge so the menu listener can reach the private update method on a given
        // fragment.
        fragment.requestReceiverLineNumberUpdate(receiver, lineNumber);
    }

    /**
     * Updates the line number on the device only: it sets it on the shared object, redraws the
     * list and saves the list JSON. No request is sent, so the progress dialog is shown and hidden
     * at once.
     */
    private void requestReceiverLineNumberUpdate(UserReceiverVo receiver, String lineNumber) {
        progressDialog.show();
        logger.error(">>>>>>>>>>>>>> requestReceiverLineNumberUpdate " + receiver.toString() + ", line " + lineNumber);

        receiver.setLineNumber(lineNumber);
        adapter.notifyDataSetChanged();
        progressDialog.hide();
        storeReceiversInfo();
    }

    /**
     * Asks the server for a new certification number. It records the number and its start time,
     * then shows a non-cancelable dialog with the number and a live countdown. The only way out is
     * the cancel button, approval in requestRegister, or expiry after 180000 ms, and each of these
     * stops the handler. A limit result shows the server's maxCount and may open the license
     * screen.
     */
    public void requestCreateCertNumber(){
        progressDialog.show();

        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(activity, "/device/user/receiver/registerCertNumber.do"))
                .setMethod(HttpRequestOptions.HttpMethod.POST)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getUserTokenParameterMap(activity))
                .setListener(new HttpRequestOptions.HttpResponseListener() {

                    @Override
                    public void onFailure(HttpRequest request) {
                        progressDialog.hide();
                        DialogUtils.showDialog(activity, getString(StringRes.src_f_urm_failed_generate_cert_number));
                    }

                    @Override
                    public void onSuccess(HttpRequest request, Object response) {

                        progressDialog.hide();

                        try {
                            JsonObject data = (JsonObject) response;
                            String result = data.get("result").getAsString();
                            if (result.equals("success")) {

                                JsonObject extras = data.getAsJsonObject("extras");
                                certNumber = extras.get("certNumber").getAsString();
                                certRequestTime = SystemClock.elapsedRealtime();

                                int colorInt = ContextCompat.getColor(activity, ColorRes.color_primary_dark);
                                // The theme color is turned into hex text so the HTML message can
                                // color the number with it.
                                String color = ConversionUtils.toHexColor(colorInt);

                                LinearLayout linearLayout = new LinearLayout(activity);
                                linearLayout.setGravity(Gravity.RIGHT);
                                linearLayout.setPadding(0, 0, ConversionUtils.dpToPx(activity, 30), 0);
                                linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                                TextView remainTextView = new TextView(activity);
                                TextView secondTextView = new TextView(activity);
                                linearLayout.addView(remainTextView);
                                linearLayout.addView(secondTextView);
                                remainTextView.setText(getString(StringRes.src_f_urm_remain_time) + "  ");
                                secondTextView.setTypeface(Typeface.DEFAULT_BOLD);
                                secondTextView.setTextColor(colorInt);

                                // Numbers longer than five characters are shown as their first six
                                // in two groups of three, so "123456" displays as "123 456".
                                // Shorter numbers are shown unchanged.
                                String showCertNumber = certNumber.length() > 5 ? certNumber.substring(0, 3) + " " + certNumber.substring(3, 6) : certNumber;

                                certDialog = new AlertDialog.Builder(activity)
                                        .setTitle(StringRes.src_f_urm_generate_cert_number)
                                        .setMessage(Html.fromHtml(getString(StringRes.src_f_urm_cert_number_auth, color, showCertNumber)))
                                        .setCancelable(false)
                                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Stops the countdown before the server delete, so
                                                // the runnable cannot expire the number a second
                                                // time.
                                                handler.removeCallbacksAndMessages(null);
                                                requestDeleteCert(certNumber);
                                                certDialog = null;
                                            }
                                        })
                                        .setView(linearLayout)
                                        .create();

                                DialogUtils.show(activity, certDialog);
                                // The first tick runs at once and later ones every 1000 ms. Each
                                // tick recomputes the remaining time from certRequestTime instead
                                // of subtracting a second. For example, 65000 ms after issue it
                                // shows 115000 ms.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        long remainPeriod = 180000 - (SystemClock.elapsedRealtime() - certRequestTime);
                                        secondTextView.setText(DateUtils.getDurationTimeFormat(remainPeriod));
                                        // On expiry the ticks stop, the server discards the
                                        // number, the dialog closes and the user is told the time
                                        // ran out.
                                        if (remainPeriod <= 0) {
                                            handler.removeCallbacksAndMessages(null);
                                            requestDeleteCert(certNumber);
                                            certDialog.dismiss();
                                            certDialog = null;
                                            DialogUtils.showDialog(activity,
                                                    getString(StringRes.src_f_urm_expired_auth_time));
                                        } else {
                                            handler.postDelayed(this, 1000);
                                        }
                                    }
                                });
                            } else if (result.equals("maxLimitReceiverCountExceed")){
                                JsonObject extras = data.getAsJsonObject("extras");
                                AlertDialog dialog = new AlertDialog.Builder(activity)
                                    .setTitle(StringRes.src_f_urm_exceeded_maximum_receiver)
                                    .setMessage(String.format(getString(StringRes.src_f_urm_exceeded_maximum_receiver_message), extras.get("maxCount").getAsInt()))
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if(!BitUtils.bitwise(app.getConfig().getFeatureFlags(), FeatureFlags.FeatureFlag.AppFreeMode)) {
                                                Intent intent = new Intent(activity, UserLicenseActivity.class);
                                                startActivity(intent);
                                            }
                                        }
                                    }).create();
                                DialogUtils.show(activity, dialog);
                            } else if (result.equals("failure")) {
                                DialogUtils.showDialog(activity, getString(StringRes.src_f_urm_failed_generate_cert_number));
                            }
                        } catch (Exception e) {
                            logger.error("", e);
                            onFailure(request);
                        }
                    }
                }).execute(activity);
    }

    /**
     * An empty list removes the preference key, so loadReceiverList then skips the name lookup.
     */
    private void storeReceiversInfo() {
        if (storedReceivers.isEmpty()) {
            PrefUtils.remove(activity, "receiversInfoJson");
        } else {
            String json = gson.toJson(storedReceivers);
            logger.info("store info json >> " + json);

            PrefUtils.put(activity, "receiversInfoJson", json);
        }
    }

    /**
     * Creates the progress dialog, the adapter over a fresh list and the list listeners, starts
     * the first load, and then sets up pull-to-refresh and the invitation button. A row click
     * flips that item's selection and adjusts selectedCount.
     */
    private void initViews(View rootView) {
        progressDialog = new LoadingDialog(activity);

        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        emptyLayout = rootView.findViewById(ViewIds.emptyLayout);

        listView = rootView.findViewById(ViewIds.listView);
        adapter = new ReceiverListAdapter(LayoutRes.fragment_user_receiver_manage_list_row, new ArrayList());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserReceiverVo item = (UserReceiverVo) adapter.getItem(position);
                item.setSelected(!item.isSelected());

                if (item.isSelected()) {
                    ++selectedCount;
                } else {
                    --selectedCount;
                }

                // Pull-to-refresh is disabled while any row is selected, so a swipe cannot trigger
                // a reload, which clears the list and its selection.
                swipeRefreshLayout.setEnabled(selectedCount != 0 ? false : true);

                adapter.notifyDataSetChanged();
                activity.supportInvalidateOptionsMenu();
            }
        });

        loadReceiverList();

        swipeRefreshLayout = rootView.findViewById(ViewIds.swipeLayout);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(activity, ColorRes.color_primary_dark));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadReceiverList();
            }
        });

        invitationButton = rootView.findViewById(ViewIds.invitationBtn);
        invitationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The invitation screen class comes from the app configuration and is not fixed
                // here.
                startActivity(new Intent(activity, app.getConfig().getUserInvitationActivity()));
            }
        });
    }

    /**
     * Returns -1 until a load has succeeded, so callers can tell "not loaded yet" apart from an
     * empty list.
     */
    public int getAvailableItemCount() {
        return countAvailable ? adapter.getCount() : -1;
    }

    public int getItemCount() {
        return adapter.getCount();
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public void initialize(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Deselects every row and zeroes the count, then redraws the list and rebuilds the options
     * menu.
     */
    public void clearSelectMode() {
        for (int i = 0; i < adapter.getCount(); i++) {
            ((UserReceiverVo) adapter.getItem(i)).setSelected(false);
        }
        selectedCount = 0;
        adapter.notifyDataSetChanged();
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // activity and app are assigned before initViews because view setup and the first load
        // both use them.
        activity = getActivity();
        app = (EmergencyApplication) activity.getApplicationContext();

        rootView = layoutInflater.inflate(LayoutRes.fragment_user_receiver_manage, viewGroup, false);
        initViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Stops any running countdown before the views go away. Bitmaps held by the rows are
        // released, and an open snackbar is dismissed.
        handler.removeCallbacksAndMessages(null);

        for (int i = 0; i < adapter.getCount(); i++) {
            UserReceiverVo item = (UserReceiverVo) adapter.getItem(i);
            ImageUtil.releaseImage(item.getProfileImage());
            ImageUtil.releaseImage(item.getProfileThumbnailImage());
        }

        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        super.onDestroyView();
    }

    /**
     * Opens a system chooser to share a plain-text invitation to the receiver app.
     */
    public void showShareReceiverAppDialog() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(StringRes.src_f_um_empty_receiver_share_receiver_app_content));
        startActivity(Intent.createChooser(intent, getString(StringRes.src_f_um_empty_receiver_share_receiver_app_title)));
    }
}
