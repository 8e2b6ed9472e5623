package com.lanravex.android.emergency.mdm.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ActivationActivity extends Activity {
    private static final String TAG = ActivationActivity.class.getSimpleName();
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        EmergencyLog.debug(TAG, "onCreate()");
        PackageManager pm = getPackageManager();
        ComponentName cn = new ComponentName(getPackageName(), this.getClass().getName());
        if (pm.getComponentEnabledSetting(cn) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        }
        EmergencyLog.debug(TAG, "Starting... helper >> " + getPackageName());
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
