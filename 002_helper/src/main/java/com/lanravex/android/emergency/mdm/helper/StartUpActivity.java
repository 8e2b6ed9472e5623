package com.lanravex.android.emergency.mdm.helper;

import android.app.Activity;
import android.os.Bundle;

public class StartUpActivity extends Activity {
    private static final String TAG = StartUpActivity.class.getSimpleName();
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        EmergencyLog.debug(TAG, "onCreate()");
        
		MainService.start(this);

        finish();
    }    
}
