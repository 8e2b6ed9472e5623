/*
 * Handles a receiver's popup menu. Item id 1 opens the line number dialog for that receiver, and
 * its confirm result comes back through LineNumberCallback; item id 2 asks the fragment to delete
 * the receiver.
 */
package com.lanravex.android.emergency.activity.user;

import android.view.MenuItem;
import android.widget.PopupMenu;

class LineNumberMenuListener implements PopupMenu.OnMenuItemClickListener {

    final UserReceiverManageFragment fragment;
    final UserReceiverManageFragment.UserReceiverVo receiver;

    LineNumberMenuListener(UserReceiverManageFragment fragment, UserReceiverManageFragment.UserReceiverVo receiver) {
        this.fragment = fragment;
        this.receiver = receiver;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if(menuItem.getItemId() == 1) {
            UserRecieverLineNumberDialogFragment newFragment = new UserRecieverLineNumberDialogFragment();
            newFragment.set(receiver, new LineNumberCallback(this));
            newFragment.show(UserReceiverManageFragment.getHostActivity(fragment).getSupportFragmentManager(), "user_receiver_line_number_dlaog_fragment");
        } else if(menuItem.getItemId() == 2) {
            fragment.delete(receiver);
        }

        // Returns false for every item, so the click is reported as not consumed; ids other than 1
        // and 2 do nothing.
        return false;
    }

}
