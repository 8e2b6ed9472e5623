package com.lanravex.android.emergency.activity.friendalarm;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.TextView;

import app.model.FriendInfo;

import java.util.ArrayList;

/**
 * 위치 공유 대상 친구 목록. 항목 레이아웃의 최상위 view 는 (Checked)TextView 이다.
 * checkable 이면 친구별 위치 공유 여부 (share_tracking) 를 체크로 보여주고 눌러서 바꾼다. enabled 이면 모든 친구를,
 * 아니면 내 보호자이기도 한 친구 (receiverId 가 있어 메시지를 받을 수 있는) 만 고를 수 있다.
 */
public class FriendShareListAdapter extends ArrayAdapter<FriendInfo> {

    private final ArrayList<FriendInfo> list;
    private final boolean checkable;
    private final boolean enabled;

    public FriendShareListAdapter(Context context, int itemLayoutRes, ArrayList<FriendInfo> list, boolean checkable, boolean enabled) {
        super(context, itemLayoutRes, list);
        this.list = list;
        this.checkable = checkable;
        this.enabled = enabled;
    }

    public ArrayList<FriendInfo> getList() {
        return list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        final FriendInfo friend = getItem(position);

        ((TextView) view).setText(friend.getNickname() == null ? friend.getName() : friend.getNickname());
        view.setEnabled(enabled || friend.getReceiverId() != null);

        if (checkable && view instanceof Checkable) {
            ((Checkable) view).setChecked(friend.isMyShareTracking());
            view.setOnClickListener(view.isEnabled() ? v -> {
                friend.setMyShareTracking(!friend.isMyShareTracking());
                ((Checkable) v).setChecked(friend.isMyShareTracking());
            } : null);
        }
        return view;
    }
}
