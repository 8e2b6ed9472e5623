/*
 * Provides a template base for activities. onCreate binds the application context, resolves the
 * shared map type, then calls create, register, updateUi and begin in that order, and the other
 * lifecycle callbacks forward to abstract hooks. Subclasses use one shared BroadcastReceiver,
 * registered through the local route, the system route or both, and every broadcast reaches
 * handleBroadcastMessage. onDestroy unregisters whichever routes were used, drops pending handler
 * messages, then calls destroy. Handler messages reach handleMessage only while the activity is
 * still referenced and not finishing.
 */
package com.lanravex.android.emergency.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

import org.apache.log4j.Logger;

import app.config.EmergencyApplication;
import app.util.LocaleUtils;
import app.util.PrefUtils;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Static, so whichever activity ran onCreate last sets it. It stays null until one does, and
     * the error path in onCreate can leave it unchanged.
     */
    public static MapType defaultMapType;
    /**
     * Constants are saved to preferences by name and parsed back with valueOf, so renaming one
     * makes saved values fail to parse and fall into the error path in onCreate.
     */
    public enum MapType {
        NaverMap,
        GoogleMap
    }

    /**
     * Named after the runtime subclass through getClass, so log lines show the concrete activity.
     */
    public final Logger log = Logger.getLogger(this.getClass());

    public Context context;
    protected EmergencyApplication app;

    /**
     * One receiver object serves both registration routes. Whichever register method runs first
     * creates it, and onDestroy sets it back to null.
     */
    protected BroadcastReceiver receiver;

    /**
     * Activity, Service, Fragment 등이 종료된 객체 등의 메모리 누수를 방지하기 위해
     * {@link WeakReference} 로 참조하는 {@link Handler}
     *
     */
    private static class WeakHandler extends Handler {
        /**
         * When the referent has been cleared, handleMessage drops the message, and so does a
         * finishing activity. Subclasses therefore never get messages for a dead screen.
         */
        private final WeakReference activityRef;

        @SuppressWarnings("unchecked")
        private WeakHandler(BaseActivity activity) {

            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final BaseActivity activity = (BaseActivity) activityRef.get();

            if (activity != null && !activity.isFinishing()) {
                activity.log.debug("handleMessage() >> " + this.getClass() + " >> " + msg.what);
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * Built during field initialization through the no-argument Handler constructor, so it is
     * bound to the thread that constructs the activity. It is usable inside create.
     */
    protected Handler handler = new WeakHandler(this);

    /**
     * Tracks the system route separately so onDestroy unregisters only what was actually
     * registered.
     */
    private boolean publicRegistered;

    /**
     * Same purpose as publicRegistered, but for the LocalBroadcastManager route.
     */
    private boolean privateRegistered;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleUtils.updateBaseContextLocale(newBase));
    }
    private void initContext() {
        context = this;
        // The cast requires the application class to be EmergencyApplication; any other class
        // throws ClassCastException here.
        app = (EmergencyApplication) getApplicationContext();
    }

    protected abstract void activityResult(int requestCode, int resultCode, Intent data);

    protected abstract void begin();

    protected abstract void create();

    public abstract void destroy();

    protected abstract void handleBroadcastMessage(Context context, Intent intent);

    protected abstract void handleMessage(Message msg);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log.debug("onActivityResult() >>>>> " + this.getClass() + " req["+requestCode+"] res["+resultCode+"] data["+data+"]");
        activityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("onCreate() >> " + this.getClass());
        // Must run before the map type lookup, which reads preferences and config through app.
        this.initContext();


        try {
            // The saved "selectOnMapMode" value wins. If it is missing or empty, the config
            // default is parsed, written back and used. For example, a config value "GoogleMap"
            // becomes MapType.GoogleMap and is stored, so later launches take it from preferences.
            String mapType = PrefUtils.get(app).getString("selectOnMapMode", null);
            if(TextUtils.isEmpty(mapType)) {
                defaultMapType = MapType.valueOf(app.getConfig().getDefaultMapType());
                PrefUtils.put(app,"selectOnMapMode", String.valueOf(defaultMapType));
            } else {
                defaultMapType = MapType.valueOf(mapType);
            }

            log.debug(">>>>>>>>>>>>>>>>>>>>> defaultMapType Type  " + String.valueOf(defaultMapType) + ", maptype: " + mapType);

        } catch (Exception e) {
            // Reached when a stored or configured name is not a MapType constant (valueOf throws)
            // or a lookup fails. An empty target falls back to NaverMap, one named target does
            // too, and any other target keeps the previous static value.
            log.error(">>>>>>>>>>>>>>>>>>>>> defaultMapType Type error " + e);

            if(TextUtils.isEmpty(app.getConfig().getTarget())) {
                defaultMapType = MapType.NaverMap;
            } else if(app.getConfig().getTarget().equals("gimcheon")) {
                defaultMapType = MapType.NaverMap;
            }
        }


        // Hooks always run in this order, even if create has called finish. For example,
        // WebViewActivity returns early from create on a rejected URL, yet register, updateUi and
        // begin still execute.
        this.create();
        this.register();
        this.updateUi();
        this.begin();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.debug("onDestroy() >> " + this.getClass());
        // Each route is unregistered in its own try, so a failure on one still lets the other run.
        if (receiver != null) {
            try {
                if (publicRegistered) {
                    unregisterReceiver(receiver);
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            try {
                if (privateRegistered) {
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            receiver = null;
        }
        // A null token removes every pending callback and message. Then destroy runs after
        // receivers are gone, so subclass cleanup is not interrupted by broadcasts.
        this.handler.removeCallbacksAndMessages(null);
        this.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resume();
    }

    protected abstract void pause();

    protected abstract void register();

    /**
     * Delivers only broadcasts sent through LocalBroadcastManager within this app. It can be
     * called again with other filters, and all of them deliver to the same receiver.
     */
    protected void registerPrivateBroadcastReceiver(IntentFilter filter) {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleBroadcastMessage(context, intent);
                }
            };
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        privateRegistered = true;
    }

    protected void registerPublicBroadcastReceiver(IntentFilter filter) {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleBroadcastMessage(context, intent);
                }
            };
        }

        // 외부 브로드캐스트도 수신하도록 exported 로 등록
        registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);


        // Recorded so onDestroy also unregisters through the Context route.
        publicRegistered = true;
    }

    protected abstract void resume();

    protected abstract void updateUi();
}
