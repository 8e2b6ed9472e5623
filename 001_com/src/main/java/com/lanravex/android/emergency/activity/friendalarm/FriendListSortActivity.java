/*
 * Shows the user's friends as a reorderable list in which each row has a profile image, a display
 * name, a map-visibility status line and a location-share toggle, and per-friend actions open from
 * a bottom sheet. updateUi loads the friends from the local database into friendList and passes
 * that same list object to the adapter, so drag swaps, edits and removals made through either
 * reference change the one list. A drag starts only from a row's drag button, and the whole order
 * is written back to the database whenever a touch on the list ends. The bottom-sheet callbacks
 * find their row through the adapter's selectPosition, which is recorded when a profile image is
 * tapped. Deleting a friend runs two server requests in sequence, then clears that friend's local
 * data and restarts at the configured startup activity.
 */
package com.lanravex.android.emergency.activity.friendalarm;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.config.DrawableRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;
import app.util.DeviceSession;
import app.util.DialogUtils;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.safearea.SafeAreaMapActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import app.model.FriendInfo;

import app.http.HttpRequest;
import app.http.HttpRequestOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import databinding.FriendListSortBinding;

/**
 * Implements the bottom sheet's menu listener, so OnMenuCheckClick, OnMenuItemClick and
 * OnMenuDismiss receive the actions the user picks for the currently selected friend.
 */
public class FriendListSortActivity extends BaseActivity implements FriendItemBottomSheet.FriendMenuListener{
    private static final Logger logger = Logger.getLogger(FriendListSortActivity.class);
    private FriendListSortBinding binding;
    /**
     * Set in create and used as the Context inside anonymous listeners and the adapter, where this
     * would refer to the inner object instead.
     */
    private FriendListSortActivity selfActivity;
    /**
     * updateUi replaces this list and then passes the new instance to a new adapter, so any later
     * reassignment would need a new adapter too, or the screen and this field would drift apart.
     */
    private ArrayList<FriendInfo> friendList = new ArrayList<>();
    private FriendListAdapter adapter;
    /**
     * create makes a first instance, but each profile tap replaces it; OnMenuItemClick dismisses
     * whichever instance is current, which is the one last shown.
     */
    private FriendItemBottomSheet bottomSheet;
    /**
     * Read from the launch intent in updateUi, with 0.0 when the extra is absent, and only
     * forwarded to the safe-area map screen.
     */
    private Double myLat;
    private Double myLon;

    @Override
    protected void begin() {
    }

    @Override
    protected void create() {

        // updateUi reaches the list, counter, close button and share-all button through binding,
        // so the binding must be inflated here first.
        binding = FriendListSortBinding.inflate(getLayoutInflater());

        setContentView(binding.getRoot());
        selfActivity = this;

        // The result is dereferenced without a check, so the activity's theme must supply an
        // action bar.
        getSupportActionBar().hide();

        bottomSheet = new FriendItemBottomSheet ();
    }

    @Override
    protected void register() {

    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        logger.debug(">>>>>>>>>>>>>> listSort onRestoreInstanceState");
    }

    @Override
    protected void resume() {
        logger.debug(">>>>>>>>>>>>>> listSort resume");
    }

    @Override
    protected void pause() {
        logger.debug(">>>>>>>>>>>>>> listSort pause");
    }

    @Override
    public void destroy() {
    }

    /**
     * ArrayList.set throws for an index outside 0..size-1, so changeIndex must be a current row.
     * Because the adapter holds this same list, it reads the new item when the single row is
     * redrawn.
     */
    public void changeFriendListData(FriendInfo changeInfo, int changeIndex) {
        friendList.set(changeIndex , changeInfo);
        adapter.notifyItemChanged(changeIndex);
    }

    /**
     * Looks up the row's views once per holder; the toggle is made visible here whatever its
     * visibility is in the item layout.
     */
    public static class FriendViewHolder extends RecyclerView.ViewHolder {
        private final CircleImageView profileImage;
        private final TextView nameText;
        private final TextView statusText;

        private final ToggleButton showInMapToggle;
        private final ImageButton dragButton;

        public FriendViewHolder(@NonNull View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(ViewIds.dialog_friend_list_img);
            nameText = itemView.findViewById(ViewIds.dialog_friend_list_name);
            statusText = itemView.findViewById(ViewIds.dialog_friend_status);
            showInMapToggle = itemView.findViewById(ViewIds.firend_show_in_map);
            dragButton = itemView.findViewById(ViewIds.drag_img_btn);
            showInMapToggle.setVisibility(View.VISIBLE);
        }

        public void setBind(FriendInfo friendInfo) {
            // The thumbnail path comes from the FriendInfo, or from the database by name and
            // device id when that path is null.
            String path = friendInfo.getProfileThumbnailImagePath() == null ?
                    EmergencyDatabaseDao.getReceiverDeviceThumbNail(profileImage.getContext() ,friendInfo.getName(), friendInfo.getDeviceId()) : friendInfo.getProfileThumbnailImagePath();

            // Glide shows the placeholder drawable until the image loads, and keeps it if loading
            // fails.
            Glide.with(profileImage).load(path)
                    .placeholder(DrawableRes.img_left_profile)
                    .into(profileImage);

            profileImage.setBorderColor(friendInfo.getMarkerColor());
            // The nickname is shown when set, otherwise the registered name.
            nameText.setText(friendInfo.getNickname() == null ? friendInfo.getName() : friendInfo.getNickname());
            statusText.setVisibility(View.VISIBLE);
            // Both flags set selects the all-hidden text, the map flag alone the marker text, the
            // path flag alone the path text; with neither the status line is set to GONE so it
            // takes no row space.
            if (friendInfo.isShowInMap() && friendInfo.isPathShare()) {
                statusText.setText(StringRes.friend_show_in_map_all_hide);
            } else if (friendInfo.isShowInMap()) {
                statusText.setText(StringRes.friend_show_in_map_marker_hide);
            } else if (friendInfo.isPathShare()) {
                statusText.setText(StringRes.friend_show_in_map_path_hide);
            } else {
                statusText.setVisibility(View.GONE);
            }

            // Calling setChecked here fires any listener still attached, which is why
            // onBindViewHolder clears the listener before calling this method.
            showInMapToggle.setChecked(friendInfo.isMyLocationShare());
        }
    }

    /**
     * Adapter over the shared friend list. It also receives drag moves from ItemMoveCallback and
     * keeps the selected row index that the activity's menu callbacks use.
     */
    public class FriendListAdapter extends RecyclerView.Adapter<FriendViewHolder> implements ItemMoveCallback.OnItemMoveListener {
        /**
         * The constructor replaces this empty list with the activity's friendList.
         */
        ArrayList<FriendInfo> friends = new ArrayList<>();

        /**
         * Binding position of the last row whose profile image was tapped; it stays 0 until the
         * first tap.
         */
        private int selectPosition;

        /**
         * Supplied by setTouchCallback in updateUi; it must be set before a drag button can be
         * pressed, since startDrag is called on it.
         */
        private ItemTouchHelper touchHelper;

        @Override
        public void onBindViewHolder(@NonNull FriendViewHolder holder, int position) {
            // The holder's current binding position is read instead of the position argument, and
            // the item found is captured by every listener set below.
            FriendInfo item = friends.get(holder.getBindingAdapterPosition());
            // A recycled holder still carries the listener of the friend it showed before;
            // removing it keeps setBind's setChecked from writing this row's share state to the
            // database under that other friend's device id.
            holder.showInMapToggle.setOnCheckedChangeListener(null);
            holder.setBind(item);

            logger.debug(">>>>>>>>>>>>>>>> ListDragAndDropAdapter onBindViewHolder " + position + ", item: " + item);

            holder.profileImage.setOnClickListener(view -> {
                // Read again at tap time, because drags may have moved the row since it was bound.
                selectPosition = holder.getBindingAdapterPosition();
                // A fresh sheet is built on each tap, with the three usage flags always passed as
                // false.
                bottomSheet = new FriendItemBottomSheet();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isLocarionUsing", false);
                bundle.putBoolean("isSafeReturn", false);
                bundle.putBoolean("isEmergencyAlarmUsing", false);
                bottomSheet.setArguments(bundle);

                boolean isCustomTarget = false;
                // isCustomTarget is true only when the configured target is non-empty and equals
                // "gimcheon"; it is handed to the bottom sheet with the item and row index.
                if (!TextUtils.isEmpty (app.getConfig().getTarget()) && app.getConfig().getTarget().equals("gimcheon")) isCustomTarget = true;
                else isCustomTarget = false;

                bottomSheet.putInData(item, selectPosition, isCustomTarget);
                bottomSheet.show(getSupportFragmentManager(), "bottomDialog");
            });

            // Each user change updates the captured item and the database at once; no Save step
            // exists for this flag.
            holder.showInMapToggle.setOnCheckedChangeListener((buttonView, isChecked)
                    -> {
                item.setMyLocationShare(isChecked) ;
                EmergencyDatabaseDao.updateMyLocationShare(selfActivity, item.getDeviceId(), item.isMyLocationShare());
            });


            // Long-press dragging is disabled in ItemMoveCallback, so pressing this button is the
            // only way to start a drag. Returning false leaves the touch for other handlers.
            holder.dragButton.setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchHelper.startDrag(holder);
                }

                return false;
            });

        }

        @Override
        public FriendViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(selfActivity);
            View layout = layoutInflater.inflate(LayoutRes.friend_management_list_item , parent, false);
            return new FriendViewHolder(layout);
        }

        /**
         * Stores the reference it receives, so list changes made by the activity and by this
         * adapter act on the same object.
         */
        protected FriendListAdapter(ArrayList<FriendInfo> friends) {
            this.friends = friends;
        }

        /**
         * ItemTouchHelper reports each step of a drag as it passes a neighbour. Dragging row 0 to
         * row 2 arrives as (0,1) then (1,2), turning A,B,C into B,A,C and then B,C,A. The database
         * is not touched here; the order is saved by updateFriendSort when the touch ends.
         */
        @Override
        public void OnItmeMove(int fromPosition, int toPostion) {
            Collections.swap(friends, fromPosition, toPostion);
            notifyItemMoved(fromPosition, toPostion);
        }

        /**
         * Only redraws the row, logging the index; the data must already be changed.
         */
        public void changeList(int index) {
            notifyItemChanged(index);
            logger.debug(">>>>>>>>>>>>>>>>>> changeList " + index);
        }

        public int getItemCount() {
            return friends.size();
        }

        public int getSelectPostion() {
            return selectPosition;
        }

        public void setTouchCallback(ItemTouchHelper touchCallback) {
            touchHelper = touchCallback;
        }

        /**
         * Saves the current order of friends to the database; the list's ACTION_UP handler calls
         * it.
         */
        public void updateFriendSort() {
            EmergencyDatabaseDao.updateFriendListOrder(context, friends);
        }

        /**
         * Applies one share value to every friend, writing each to the database, then redraws all
         * rows with a single range notification; for an empty list the range is (0,0) and nothing
         * is drawn.
         */
        public void setAllPositionShare(boolean isChecked) {
            for ( FriendInfo friendInfo : friends) {
                friendInfo.setMyLocationShare(isChecked);
                EmergencyDatabaseDao.updateMyLocationShare(selfActivity, friendInfo.getDeviceId(), isChecked);
            }
            notifyItemRangeChanged(0, friends.size());
        }
    }


    /**
     * ItemTouchHelper callback that allows vertical drags only. Swipe flags are 0, so rows cannot
     * be swiped away, and each accepted move is forwarded to the listener.
     */
    public static class ItemMoveCallback extends ItemTouchHelper.Callback{

        public interface OnItemMoveListener {
            void OnItmeMove(int fromPositon, int toPosition);
        };

        public OnItemMoveListener onItemMoveListener;

        public ItemMoveCallback(OnItemMoveListener listener) {
            onItemMoveListener = listener;
        }


        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // UP|DOWN as drag flags and 0 as swipe flags.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // false here means drags begin only through the explicit startDrag call from the drag
            // button.
            return false;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            // Absolute positions of the dragged row and of the row it passes over are handed to
            // the listener, which swaps them.
            onItemMoveListener.OnItmeMove(viewHolder.getAbsoluteAdapterPosition(), target.getAbsoluteAdapterPosition());

            // Returning true tells ItemTouchHelper the move was applied, so the drag continues
            // from the new position.
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }
    }

    /**
     * Builds the screen from the database each time it runs: it loads the friends, writes the
     * loaded order back, creates the adapter and drag helper, and wires the list and buttons.
     */
    @Override
    protected void updateUi() {
       friendList = EmergencyDatabaseDao.getAllFriendList(selfActivity);
       // startUpdateSortOrder reads friendList, so it must run after the list is loaded.
       startUpdateSortOrder();

        // Missing location extras become 0.0, which is then passed to the safe-area map.
        Intent intent = getIntent();
        myLat = intent.getDoubleExtra("location_lat", 0.0);
        myLon = intent.getDoubleExtra("location_lon", 0.0);

        // The adapter must be built after friendList is reassigned, since it keeps the reference
        // it receives.
        adapter = new FriendListAdapter(friendList);
        // The adapter is both the move listener for the callback and, through setTouchCallback,
        // the holder of the helper that starts drags.
        ItemMoveCallback callback = new ItemMoveCallback(adapter) ;

        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(binding.friendlist);

        adapter.setTouchCallback(touchHelper);

        binding.friendlist.setAdapter(adapter);

        // The total is written once from the loaded list size and is not updated after a friend is
        // removed.
        binding.friendListTotalCount.setText(getString(StringRes.friend_show_in_map_total_count) + "  " + adapter.getItemCount());

        binding.friendlist.setOnTouchListener((view , event) -> {
            final int action = event.getAction();
            // Masking with ACTION_MASK drops the pointer-index bits so ACTION_UP is matched. Any
            // finger lift on the list, including one that ends a drag, saves the full order.
            // Returning false leaves the event to the RecyclerView and ItemTouchHelper.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP :
                    adapter.updateFriendSort();
                    break;
            }
            return false;
        });


        binding.close.setOnClickListener(view -> onCloseClicked(view));

        boolean isChecked = true;

        for(FriendInfo friendInfo : friendList) {
            isChecked = !friendInfo.isMyLocationShare();
        }

        binding.friendTotalPositionShareBtn.setChecked(isChecked);

        // The button works inverted: checked means sharing off. Checking it sets every friend's
        // location share to false, and unchecking sets them all to true.
        binding.friendTotalPositionShareBtn.setOnCheckedChangeListener((buttonView, isTotalCheck) -> {
            adapter.setAllPositionShare(!isTotalCheck);
        });
    }

    private void onCloseClicked(View view) {
        finish();
    }

    /**
     * Writes the loaded order back only when the list is not empty and the first friend's
     * sortOrder is above 0. A first sortOrder of 3 triggers the write; 0 or an empty list skips
     * it.
     */
    public void startUpdateSortOrder() {
        logger.debug(">>>>>>>>>>>>>>>>>>>> startUpdateSortOrder");

        if (friendList.size() > 0) {
            if(friendList.get(0).getSortOrder()  > 0) {
                EmergencyDatabaseDao.updateFriendListOrder(context, friendList);
            }
        }
    }

    /**
     * The switch's view id decides which flag changes: the marker switch sets show-in-map and the
     * path switch sets path sharing; any other id leaves the item as it was. Either way the row at
     * selectPosition is replaced and redrawn. This method changes only the in-memory item and its
     * row.
     */
    @Override
    public void OnMenuCheckClick(View view, FriendInfo changeFriendInfo, boolean isChecked) {

        SwitchCompat changeSwitch = (SwitchCompat) view;
        if (changeSwitch.getId() == ViewIds.toggle_show_marker) {
            logger.debug(">>>>>>>>>>>>>>>>> 마커  스위치 토글 " + isChecked + ", user:" + changeFriendInfo.getName());
            changeFriendInfo.setShowInMap(isChecked);
        } else if (changeSwitch.getId() == ViewIds.toggle_show_path) {
            logger.debug(">>>>>>>>>>>>>>>>> path   스위치 토글 " + isChecked + ", user:" + changeFriendInfo.getName());
            changeFriendInfo.setPathShare(isChecked);
        }

        changeFriendListData(changeFriendInfo, adapter.getSelectPostion());
    }


    /**
     * Acts on the menu item's id, compared against constants held by FriendAlarmMainActivity, and
     * dismisses the current bottom sheet after any branch, including an id that matches none of
     * them.
     */
    @Override
    public void OnMenuItemClick(View meunTtem, FriendInfo friendInfo) {

        logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>> OnItemClick " + friendInfo.toString());
        AppCompatTextView changeTextView = (AppCompatTextView) meunTtem;
        if (changeTextView.getId() == FriendAlarmMainActivity.ID_SHEET_MENU_ITEM1) {

            // Both the receiver screen and the log screen get the device id and the display name,
            // with the nickname preferred.
            Intent i = new Intent(selfActivity, FriendAlarmReceiverMainActivity.class);
            i.putExtra("friendDeviceID", friendInfo.getDeviceId());
            i.putExtra("friendName", (friendInfo.getNickname() == null ? friendInfo.getName() : friendInfo.getNickname()));
            startActivity(i);

        } else if (changeTextView.getId() == FriendAlarmMainActivity.ID_SHEET_MENU_ITEM2) {

            Intent i = new Intent(selfActivity, FriendAlarmLogActivity.class);
            i.putExtra("friendDeviceID", friendInfo.getDeviceId());
            i.putExtra("friendName", (friendInfo.getNickname() == null ? friendInfo.getName() : friendInfo.getNickname()));
            startActivity(i);
        } else if (changeTextView.getId() == FriendAlarmMainActivity.ID_SHEET_MENU_ITEM3) {

            // Shows the nickname editor prefilled with the current nickname. OK sends the new
            // value to the server, and the neutral button opens the marker color picker instead.
            DialogUtils.CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder(this);
            final EditText nickname = new EditText(context);
            nickname.setText(friendInfo.getNickname());
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            nickname.setLayoutParams(layoutParams);
            builder.layout.addView(nickname);
            builder.builder.setTitle(StringRes.bottom_sheet_menu3)
                    .setMessage(Html.fromHtml(getString(StringRes.src_a_rm_enter_change_nickname)))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> onNicknameEntered(nickname, friendInfo, dialog, which))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setNeutralButton(StringRes.change_marker_color_text, (dialog, which) -> onMarkerColorClicked(friendInfo, dialog, which));

            DialogUtils.show(this, builder.builder.create());

        } else if (changeTextView.getId() == FriendAlarmMainActivity.ID_SHEET_MENU_ITEM4) {

            showLineNumberDialog(friendInfo, adapter.getSelectPostion());

        } else if (changeTextView.getId() == FriendAlarmMainActivity.ID_SHEET_MENU_ITEM5) {

            // Deletion starts only from the positive button, which begins the server request chain
            // in requestDeleteForUser.
            DialogUtils.show(this, new androidx.appcompat.app.AlertDialog.Builder(FriendListSortActivity.this)
                    .setTitle(getString(StringRes.src_a_rm_delete_user))
                    .setMessage(Html.fromHtml(getString(StringRes.src_a_rm_q_delete_user_all_data_clear, friendInfo.getName())))
                    .setPositiveButton(StringRes.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestDeleteForUser(friendInfo);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create());
        } else if (changeTextView.getId() == FriendAlarmMainActivity.ID_SHEET_MENU_ITEM7) {//안심 영역

            //권한 체크후 실행하기
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

            // The settings prompt appears only when both fine and coarse location are denied;
            // either one granted is enough to open the safe-area menu.
            if(ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, permissions[1]) != PackageManager.PERMISSION_GRANTED)  {
                requestPermissionPopup(getString(StringRes.main_request_permission_location_popup_msg));
            } else {
                showSafeAreaMapTypeMenu(friendInfo);
            }

        } else if (changeTextView.getId() == FriendAlarmMainActivity.ID_SHEET_MENU_ITEM8) {
            // Dials the friend at the selected row.
            callFriend( adapter.getSelectPostion());
        }

        bottomSheet.dismiss();
    }

    @Override
    public void OnMenuDismiss(FriendInfo changeFriendInfo, boolean isChecked) {
    }

    /**
     * Offers two entries; choosing index 1 opens the map in friend mode, and any other choice
     * opens it in the user's own mode.
     */
    private void showSafeAreaMapTypeMenu(FriendInfo friendInfo) {
        String[] coordinate_converter_items = new String[]
                {
                        getString(StringRes.layout_us_press_safe_area_menu_my),
                        getString(StringRes.layout_us_press_safe_area_menu_friend)
                };

        AlertDialog.Builder dialogBuider = new AlertDialog.Builder(selfActivity).setItems(
                coordinate_converter_items,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SafeAreaMapActivity.StartType startType = SafeAreaMapActivity.StartType.TYPE_MY;
                        if(which == 1) {
                            startType = SafeAreaMapActivity.StartType.TYPE_FRIEND;
                        }

                        Intent i = new Intent(selfActivity, SafeAreaMapActivity.class);
                        // The map activity is started in a new task.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("addr", friendInfo.getAddr());
                        i.putExtra("my_lon", myLon);
                        i.putExtra("my_lat", myLat);
                        // getLocation is dereferenced directly, so the friend must have a location
                        // when this entry is picked.
                        i.putExtra("loc_lon", friendInfo.getLocation().longitude);
                        i.putExtra("loc_lat", friendInfo.getLocation().latitude);
                        i.putExtra("deviceId", friendInfo.getDeviceId());
                        i.putExtra("name", friendInfo.getName());
                        i.putExtra("receiver_id", friendInfo.getReceiverId());
                        i.putExtra("start_type", startType);

                        startActivity(i);
                    }
                });

        dialogBuider.create().show();
    }

    /**
     * Explains the missing permission and offers to open this app's details page in system
     * settings; the other button only closes the dialog.
     */
    public void requestPermissionPopup(String message)
    {
        new AlertDialog.Builder(selfActivity)
                .setMessage(message)
                .setPositiveButton(StringRes.moving_app_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Open the specific App Info page:
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // A package: URI with this app's package name selects this app's own
                        // details page.
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(StringRes.ok, null)
                .show();
    }

    /**
     * Trims the input and maps an empty or blank result to null, so "  " clears the nickname while
     * " abc " is sent as "abc".
     */
    private void onNicknameEntered(EditText nickname, FriendInfo friendInfo, DialogInterface dialog, int which) {
        String nickName = nickname.getText().toString().trim();
        requestNicknameUpdate(friendInfo, (nickName.isEmpty() ? null : nickName), adapter.getSelectPostion());
    }

    /**
     * Opens the color picker for the row at selectPosition.
     */
    private void onMarkerColorClicked(FriendInfo friendInfo, DialogInterface dialog, int which) {
        showColorPickerdialog(friendInfo, adapter.getSelectPostion());
    }

    /**
     * Shows the phone-number dialog for the friend. Only the positive action has an effect: it
     * stores the number on the item, redraws the row at selectPosition and writes the number to
     * the database.
     */
    private void showLineNumberDialog(FriendInfo info , int adapterIndex) {
        FriendNumberDialog lineNumberDialog = new FriendNumberDialog();

        lineNumberDialog.set(info, new FriendNumberDialog.NumberDialogListener() {
            @Override
            public void onNeutral() {
            }
            @Override
            public void onPositive(String number) {
                info.setLineNumber(number);
                changeFriendListData(info, adapter.getSelectPostion());
                EmergencyDatabaseDao.updateReceviceDeviceLineNumber(selfActivity, info, number);
            }

            @Override
            public void onNegative() {
            }
        });

        lineNumberDialog.show(selfActivity.getSupportFragmentManager(), "user_receiver_line_number_dlaog_fragment");
    }

    /**
     * Opens a color picker with material presets and custom colors, no alpha slider, starting at
     * the friend's current marker color. A chosen color is stored on the item, saved to the
     * database by name and device id, and the row is redrawn.
     */
    public void showColorPickerdialog(FriendInfo friendInfo, int adapterIndex) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog = ColorPickerDialog.newBuilder()
                .setDialogType(1)
                .setDialogId(101)
                .setDialogTitle(StringRes.change_marker_color_text)
                .setColorShape(1)
                .setPresets(ColorPickerDialog.MATERIAL_COLORS)
                .setAllowPresets(true)
                .setAllowCustom(true)
                .setShowAlphaSlider(false)
                .setShowColorShades(false)
                .setColor(friendInfo.getMarkerColor())
                .create();

        dialog.show(getSupportFragmentManager(), "colorPickerDialog");

        dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
            @Override
            public void onColorSelected(int dialogId, int color) {
                friendInfo.setMarkerColor(color);
                EmergencyDatabaseDao.setDBMarkerColor(selfActivity, color, friendInfo.getName(), friendInfo.getDeviceId());
                changeFriendListData(friendInfo, adapterIndex) ;
                adapter.changeList(adapterIndex);
            }

            @Override
            public void onDialogDismissed(int dialogId) {
            }
        });
    }

    /**
     * Dials the first non-blank entry of the friend's comma-separated number list. For " , 123
     * ,456" the tokens trim to "", "123", "456", so "123" is used. A null, empty or all-blank list
     * shows a toast and logs a warning. ACTION_DIAL only opens the dialer with the number filled
     * in, and a device without a dialer is caught and reported by toast.
     */
    private void callFriend(int position) {

        // The friend is taken from friendList at the adapter's selected row.
        FriendInfo info = friendList.get(adapter.getSelectPostion());

        logger.debug(">>>>>>>>>> 전화걸기 " + info.toString());

        String lineNumber = info.getLineNumber();

        String telNumber = "";
        if(lineNumber != null && !lineNumber.isEmpty()) {
            String txts[] = lineNumber.split(",");
            for(String line : txts) {
                telNumber = line.trim();
                if(telNumber.isEmpty() == false) {
                    break;
                }
            }
        }

        if ( telNumber.isEmpty() == false ) {
            Intent intent = new Intent( Intent.ACTION_DIAL );
            intent.setData(Uri.parse( "tel:" + telNumber ) );

            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex) {
                DialogUtils.showToast(selfActivity, "전화 앱을 실행할 수 없습니다.");
            }
        } else {
            DialogUtils.showToast(selfActivity, "등록된 전화번호가 없습니다.");
            logger.warn("전화걸기 시도: 전화번호 없음 - " + info.getName());
        }
    }

    /**
     * Joins the ids with commas, so [3, 7, 9] becomes "3,7,9"; a null or empty list sends "". The
     * request carries the operation type and device id, and only the response's result field is
     * read.
     */
    private void requestUpdateLocationAlarm(String type , String friendDeviceId, List<Long> seqsList) {

        String seqs = "";

        if (seqsList != null) {
            for(Long seq : seqsList) {
                if(!seqs.isEmpty()) seqs += ",";
                seqs += seq;
            }
        }


        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/receiver/location/alarm/update.do"))
                .setMethod(HttpRequestOptions.HttpMethod.POST)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)  // http event listener onSuccess(), onFailuer()를 ui thread에서 처리되도록 한다.
                .addParameterMap(DeviceSession.getReceiverTokenParameterMap(this))
                .addParameter("deviceId", friendDeviceId)
                .addParameter("type", type)
                .addParameter("seqs", seqs)

                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest request) {

                    }

                    @Override
                    public void onSuccess(HttpRequest request, Object object) {
                        try {
                            JsonObject jobj = (JsonObject) object;
                            String result = jobj.get("result").getAsString();
                            if(result.equals("success")) {
                            }
                        }
                        catch(Exception e) {
                            // Parse errors are logged and routed to onFailure.
                            logger.error("", e);
                            onFailure(request);
                        }
                    }
                }).execute(this);
    }

    /**
     * Fetches the alarm list for the device, keeps the entries whose deviceId matches it, and asks
     * requestUpdateLocationAlarm to delete their seqs. The delete request is sent whenever the
     * returned list is not empty, even when no entry matches.
     */
    private void requestDeleteLocationAlarms(String friendDeviceId) {

        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/receiver/location/alarm/list.do"))
                .setMethod(HttpRequestOptions.HttpMethod.GET)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)  // http event listener onSuccess(), onFailuer()를 ui thread에서 처리되도록 한다.
                .addParameterMap(DeviceSession.getReceiverTokenParameterMap(this))
                .addParameter("deviceId", friendDeviceId)
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest request) {
                    }

                    @Override
                    public void onSuccess(HttpRequest request, Object object) {
                        try {
                            JsonObject jobj = (JsonObject) object;
                            String result = jobj.get("result").getAsString();
                            if(result.equals("success")) {
                                JsonArray arr = jobj.getAsJsonObject("extras").getAsJsonArray("list");

                                List<Long> delSeqs = new ArrayList<>();
                                if(arr.size() > 0) {
                                    for(JsonElement jele : arr) {
                                        // toString on a JSON string element includes its quotes,
                                        // so they are stripped before the comparison: "\"abc\""
                                        // becomes abc.
                                        String did = jele.getAsJsonObject().get("deviceId").toString().replace("\"", "");
                                        if(friendDeviceId.equals(did)) {
                                            long seq = jele.getAsJsonObject().get("seq").getAsLong();
                                            delSeqs.add(seq);
                                        }
                                    }
                                    requestUpdateLocationAlarm("delete", friendDeviceId , delSeqs);
                                }
                            }
                        } catch(Exception e) {
                            logger.error(">>>>>>>>>>>>>>> requestDeviceLocationAlarmList ", e);
                            onFailure(request);
                        }
                    }
                }).execute(this);
    }

    /**
     * First step of deletion, sent with the user token and the friend's receiver id. On "success"
     * the local receiver row is deleted, and the list entry at selectPosition is removed only when
     * at least one database row was deleted; then the second step runs. "mdmEnabled" and every
     * other result show their own failure dialogs.
     */
    private void requestDeleteForUser(FriendInfo friendInfo) {
        logger.debug(">>>>>>>>>>>>>>>>> requestReceiverDeviceDeleteForUser " + friendInfo);

        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/user/receiver/deleteDevice.do"))
                .setMethod(HttpRequestOptions.HttpMethod.POST)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)  // http event listener onSuccess(), onFailuer()를 ui thread에서 처리되도록 한다.

                .addParameterMap(DeviceSession.getUserTokenParameterMap(this))
                .addParameter("receiverIds", friendInfo.getReceiverId())
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest request) {
                        DialogUtils.showDialog(context, getString(StringRes.src_a_rm_failed_req_delete_user));
                        logger.error(">>>>>>>>>>>>>>> deleteDevice.do  onFailure " + request);
                    }

                    @Override
                    public void onSuccess(HttpRequest request, Object object) {
                        try {
                            JsonObject jobj = (JsonObject) object;
                            String result = jobj.get("result").getAsString();
                            logger.error(">>>>>>> delete friend " + jobj);

                            if(result.equals("success")) {
                                logger.debug(">>>>>>>>>>>>>>>>> sort requestReceiverDeviceDeleteForReceiver 삭제완료");
                                if (EmergencyDatabaseDao.deleteReceiverDevice(context, friendInfo.getDeviceId()) > 0) {
                                    // The entry is removed from the shared list before
                                    // notifyItemRemoved, so the adapter's count already matches
                                    // when the removal is animated.
                                    friendList.remove(adapter.getSelectPostion());
                                    adapter.notifyItemRemoved(adapter.getSelectPostion());
                                }
                                requestDeleteDevice(friendInfo);
                            } else if (result.equals("mdmEnabled")) {
                                DialogUtils.showDialog(context, getString(StringRes.src_a_rm_failed_req_delete_mdm));
                            } else {
                                DialogUtils.showDialog(context, getString(StringRes.src_a_rm_failed_req_delete_user));
                            }
                        } catch(Exception e) {
                            logger.error(">>>>>>>>>>>>>>> deleteDevice.do error :" + e);
                            onFailure(request);
                        }
                    }
                }).execute(this);
    }

    /**
     * Second step of deletion, sent with the receiver token and the friend's device id. Only a
     * "success" result moves on to local cleanup; a failure is only logged.
     */
    private void requestDeleteDevice(FriendInfo friendInfo) {
        final String friendDeviceId = friendInfo.getDeviceId();

        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/receiver/deleteDevice.do"))
                .setMethod(HttpRequestOptions.HttpMethod.POST)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)  // http event listener onSuccess(), onFailuer()를 ui thread에서 처리되도록 한다.

                .addParameterMap(DeviceSession.getReceiverTokenParameterMap(selfActivity))
                .addParameter("deviceId", friendDeviceId)
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest request) {
                        logger.error(">>>>>>>>>>>>>>> onFailure " + request);
                    }

                    @Override
                    public void onSuccess(HttpRequest request, Object object) {
                        try {
                            JsonObject jobj = (JsonObject) object;
                            String result = jobj.get("result").getAsString();

                            if(result.equals("success")) {
                                logger.debug(">>>>>>>>>>>>>>> receiver/deleteDevice success ");
                                deleteFriendData(friendDeviceId);
                            }
                        } catch(Exception e) {
                            logger.error("", e);
                            onFailure(request);
                        }
                    }
                }).execute(this);
    }

    /**
     * Removes the friend's emergency, safe-return, shared-location and sync messages and safe
     * areas from the local database, then asks the server to drop the friend's location alarms.
     * The confirmation dialog appears without waiting for that request, and its OK finishes this
     * screen and starts the configured startup activity.
     */
    private void deleteFriendData(String deviceId) {
        String friendDeviceId = deviceId;

        logger.error(">>>>>>>>>>>>>>>>>>>>>>>>friendAfterDelete  device:" + friendDeviceId);
        EmergencyDatabaseDao.deleteAllReceiverEmergencyCallMessage(context, friendDeviceId);
        EmergencyDatabaseDao.deleteReceiverSafeReturnMessageWithDeviceId(context, friendDeviceId);
        EmergencyDatabaseDao.deleteReceiverShareLocationMessageWithDeviceId(context, friendDeviceId);
        EmergencyDatabaseDao.deleteReceiverDeviceMessageSync(context, friendDeviceId);

        // null is passed as the third argument to the safe-area deletion.
        EmergencyDatabaseDao.deleteSafeAreaForUser(selfActivity, friendDeviceId, null);

        requestDeleteLocationAlarms(friendDeviceId);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                .setMessage(getString(StringRes.src_a_rm_deleted_user))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();

                        Intent i = new Intent(context, app.getConfig().getStartUpActivity());
                        startActivity(i);
                    }
                });

        AlertDialog dialog = dialogBuilder.create();
        DialogUtils.show(context, dialog);
    }

    /**
     * Sends the nickname, possibly null, for the friend's device id, and shows a failure dialog if
     * the request fails.
     */
    private void requestNicknameUpdate(FriendInfo info, final String nickname, int updateIndex) {
        final FriendInfo friendInfo = info;
        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/receiver/deviceNicknameUpdate.do"))
                .setMethod(HttpRequestOptions.HttpMethod.POST)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)  // http event listener onSuccess(), onFailuer()를 ui thread에서 처리되도록 한다.
                .addParameterMap(DeviceSession.getReceiverTokenParameterMap(this))
                .addParameter("deviceId", info.getDeviceId())
                .addParameter("nickname", nickname)
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest request) {
                        DialogUtils.showDialog(context, getString(StringRes.src_a_rcn_failed_req_chage_nickname));
                    }

                    @Override
                    public void onSuccess(HttpRequest request, Object object) {

                        // Once the activity is finishing, the response is ignored, so no dialog or
                        // list update is attempted.
                        if (isFinishing()) return;

                        try {
                            JsonObject jobj = (JsonObject) object;
                            String result = jobj.get("result").getAsString();

                            if (result.equals("success")) {

                                logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> nickname result " + result + ", nickname: " + nickname);

                                EmergencyDatabaseDao.updateReceiverDeviceNickname(context, friendInfo.getDeviceId(), nickname);
                                int rows = EmergencyDatabaseDao.updateReceiverDeviceNickname(context, friendInfo.getDeviceId(), nickname);

                                if (rows > 0) {
                                    // The message shows the old nickname and then the new one,
                                    // with the not-set text standing in for null. The old value is
                                    // read before setNickname runs further down.
                                    String notReg = getString(StringRes.src_a_rm_not_set);
                                    DialogUtils.showDialog(context, getString(StringRes.src_a_rm_chaged_nickname
                                            , (friendInfo.getNickname() == null ? notReg : friendInfo.getNickname())
                                            , (nickname != null ? nickname : notReg)
                                    ));
                                }
                            } else {

                                DialogUtils.showDialog(context, getString(StringRes.src_a_rcn_failed_req_chage_nickname));
                            }

                            friendInfo.setNickname(nickname);
                            changeFriendListData(friendInfo, updateIndex);
                            adapter.changeList(updateIndex);

                        } catch (Exception e) {
                            logger.error("", e);
                            onFailure(request);
                        }
                    }
                }).execute(this);
    }

}
