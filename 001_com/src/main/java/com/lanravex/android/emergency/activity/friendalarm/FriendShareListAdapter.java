package com.lanravex.android.emergency.activity.friendalarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.config.ViewIds;
import app.model.FriendInfo;

import java.util.ArrayList;

/**
 * 위치 공유 대상 친구 목록. checkable 이면 친구별 내 위치 공유 여부를 토글로 보여주고, enabled 이면 바꿀 수 있다.
 */
public class FriendShareListAdapter extends ArrayAdapter<FriendInfo> {

    private final int itemLayoutRes;
    private final ArrayList<FriendInfo> list;
    private final boolean checkable;
    private final boolean enabled;

    public FriendShareListAdapter(Context context, int itemLayoutRes, ArrayList<FriendInfo> list, boolean checkable, boolean enabled) {
        super(context, itemLayoutRes, list);
        this.itemLayoutRes = itemLayoutRes;
        this.list = list;
        this.checkable = checkable;
        this.enabled = enabled;
    }

    public ArrayList<FriendInfo> getList() {
        return list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(itemLayoutRes, parent, false);
        final FriendInfo friend = getItem(position);

        TextView nameText = view.findViewById(ViewIds.dialog_friend_list_name);
        nameText.setText(friend.getNickname() == null ? friend.getName() : friend.getNickname());

        ToggleButton shareToggle = view.findViewById(ViewIds.firend_show_in_map);
        shareToggle.setOnCheckedChangeListener(null);
        shareToggle.setVisibility(checkable ? View.VISIBLE : View.GONE);
        shareToggle.setChecked(friend.isMyLocationShare());
        shareToggle.setEnabled(enabled);
        shareToggle.setOnCheckedChangeListener((button, isChecked) -> friend.setMyLocationShare(isChecked));
        return view;
    }
}
