package com.lanravex.android.emergency.mdm.helper;

import android.app.Activity;
import android.os.Bundle;

public class AppSpacePolicyActivity extends Activity {
    private static final String TAG = "AppSpacePolicyActivity";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        finish();
    }
}
