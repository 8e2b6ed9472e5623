/*
 * Negative-button handler for the retry dialog that CallResultCallback shows. Its click adds no
 * action beyond the dialog closing itself.
 */
package com.lanravex.android.emergency.ui;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final CallResultCallback resultCallback;

    CancelClickListener(CallResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
