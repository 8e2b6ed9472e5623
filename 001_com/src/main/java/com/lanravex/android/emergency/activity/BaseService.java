/*
 * Base service that wraps its base context with the app locale before any resources are read.
 */
package com.lanravex.android.emergency.activity;

import android.app.Service;
import android.content.Context;

import app.util.LocaleUtils;

public abstract class BaseService extends Service {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleUtils.updateBaseContextLocale(newBase));
    }
}
