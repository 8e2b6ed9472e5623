/*
 * Declares an activity whose every BaseActivity hook has an empty body. It sets no layout, reads
 * no intent extras, and reacts to no messages, broadcasts, results or lifecycle changes beyond
 * what BaseActivity itself does.
 */
package com.lanravex.android.emergency.security;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.lanravex.android.emergency.activity.BaseActivity;

public class FileLockMediaPlayerActivity extends BaseActivity {

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void create() {

    }

    @Override
    protected void register() {

    }

    @Override
    protected void updateUi() {

    }

    @Override
    protected void begin() {

    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {

    }

    @Override
    protected void handleMessage(Message msg) {

    }


    @Override
    protected void resume() {

    }

    @Override
    protected void pause() {

    }

    @Override
    public void destroy() {

    }
}
