/*
 * Dialog callback. On confirm, it passes the entered line number, along with the fragment and
 * receiver held by the originating menu listener, to UserReceiverManageFragment.applyLineNumber;
 * cancel does nothing.
 */
package com.lanravex.android.emergency.activity.user;

class LineNumberCallback implements UserRecieverLineNumberDialogFragment.LineNumberDialogListener {

    final LineNumberMenuListener menuListener;

    LineNumberCallback(LineNumberMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onNegative() {
        // no operation
    }

    @Override
    public void onPositive(String newLineNumber) {
        UserReceiverManageFragment.applyLineNumber(menuListener.fragment, menuListener.receiver, newLineNumber);
    }

}
