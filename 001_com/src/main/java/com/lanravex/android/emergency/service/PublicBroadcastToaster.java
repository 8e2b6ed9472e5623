/*
 * Bridges system-visible broadcasts into in-process LocalBroadcastManager broadcasts. Each known
 * public action maps to a private one made by appending ".private". onReceive looks the incoming
 * action up in getActions() and, on a match, rewrites the intent's action to the private form and
 * re-sends it locally, so only listeners registered for the private name receive it. The static
 * helpers build filters, compare actions and send broadcasts with the same suffix rule, so senders
 * and listeners agree without sharing the table. Subclasses change which actions are relayed by
 * overriding getActions.
 */
package com.lanravex.android.emergency.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.log4j.Logger;

public class PublicBroadcastToaster extends BroadcastReceiver {
    protected final Logger logger = Logger.getLogger(getClass());

    /**
     * Pairs a public action with its private counterpart, which the constructor computes once; for
     * example "X.ACTION_PING" gives "X.ACTION_PING.private".
     */
    public static class BroadcastAction {
        private final String publicAction;
        private final String privateAction;

        public BroadcastAction(String publicAction) {
            this.publicAction = publicAction;
            this.privateAction = publicAction + ".private";
        }

        public String getPrivateAction() {
            return privateAction;
        }

        public String getPublicAction() {
            return publicAction;
        }
    }

    /**
     * The public actions this receiver relays; onReceive drops any action not in this list. The
     * array is protected and not final, so code in the package or a subclass can replace it.
     */
    protected static BroadcastAction[] actions = new BroadcastAction[]{
        new BroadcastAction("com.lanravex.android.emergency.ACTION_NOTIFICATION_MAIN"),
        new BroadcastAction("com.lanravex.android.emergency.ACTION_NOTIFICATION_SHOW_HIDE_EMERGENCY"),
        new BroadcastAction("com.lanravex.android.emergency.ACTION_NOTIFICATION_SHOW_CHAT"),
        new BroadcastAction("com.lanravex.android.emergency.ACTION_NOTIFICATION_SHOW_CAMERA"),
        new BroadcastAction("com.lanravex.android.emergency.ACTION_NOTIFICATION_PLAY_SIGNAL"),
        new BroadcastAction("com.lanravex.android.emergency.ACTION_NOTIFICATION_CONTROL_CLOSE"),
        new BroadcastAction("com.lanravex.android.emergency.ACTION_NOTIFICATION_EMERGENCY_SECOND_CALL"),
        new BroadcastAction("com.lanravex.android.emergency.ACTION_NOTIFICATION_EMERGENCY_SECOND_SCREAM"),
        new BroadcastAction("com.lanravex.android.emergency.ACTION_NOTIFICATION_EMERGENCY_SECOND_SIREN"),
        new BroadcastAction("com.lanravex.android.emergency.ACTION_NOTIFICATION_EMERGENCY_SECOND_CANCEL"),
        new BroadcastAction("com.lanravex.android.emergency.service.ACTION_PING"),
        new BroadcastAction("com.lanravex.android.emergency.service.ACTION_VALID_SERVICE"),
        new BroadcastAction("com.lanravex.android.emergency.service.ACTION_SHOW_BROADCAST"),
        new BroadcastAction("com.lanravex.android.emergency.service.ACTION_LOCATION_MONITOR"),
        new BroadcastAction("com.lanravex.android.emergency.service.ACTION_ALWAYS_ON_WAKEUP"),
        new BroadcastAction("com.lanravex.android.emergency.service.ACTION_EXECUTE_DEVICE_LOCATION_ALARM"),
        new BroadcastAction("com.lanravex.android.emergency.service.ACTION_EMERGENCY_CALL_CANCEL"),
        new BroadcastAction("com.lanravex.android.emergency.service.receiver.ACTION_DONTSHOW_EMERGENCY_CALL_NOTIFICATION"),
        new BroadcastAction("com.lanravex.android.emergency.service.receiver.ACTION_DONTSHOW_SHARE_LOCATION_NOTIFICATION"),
        new BroadcastAction("com.lanravex.android.emergency.service.ACTION_ONEDAY_WATCH_CONNECT_CHECK"),
        new BroadcastAction("com.lanravex.android.emergency.service.ACTION_CHECK_SAFE_AREA_START"),
        new BroadcastAction("com.lanravex.android.emergency.service.ACTION_CHECK_SAFE_AREA_START_STOP_DAY"),
        new BroadcastAction("com.lanravex.android.emergency.service.ACTION_SAFE_AREA_SHOW_VIEWER"),
        new BroadcastAction("com.lanravex.android.emergency.service.ACTION_SEARCH_FRIEND_LIST_AND_SEND_NOTIFICATION"),

        new BroadcastAction("com.lanravex.android.emergency.service.ACTION_PERMISSION_AUTO_REVOKE_NOTIFICATION"),
        new BroadcastAction("com.lanravex.android.emergency.service.ACTION_BASE_NOTIFICATION_RE_NOTIFICATION"),
    };

    /**
     * Adds the private form of each given public action, so a local receiver registered with this
     * filter hears what onReceive or sendBroadcast relays; with no arguments the filter is left
     * unchanged.
     */
    public static void addFilterActions(IntentFilter intentFilter, String ... action) {
        for (String s : action) {
            intentFilter.addAction(getPrivateAction(s));
        }
    }

    /**
     * True when self, an action a local listener received, equals the private form of the public
     * action; self must be non-null because equals is called on it.
     */
    public static boolean isAction(String self, String action) {
        return self.equals(getPrivateAction(action));
    }

    /**
     * Sends locally without consulting the actions table, so any action can be used; the caller's
     * intent is changed in place to carry the private action.
     */
    public static void sendBroadcast(Context context, Intent intent) {
        String action = getPrivateAction(intent.getAction());
        intent.setAction(action);
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(intent);
    }

    /**
     * Applies the same suffix rule as BroadcastAction, as a static method, so callers need no
     * table entry.
     */
    public static String getPrivateAction(String action) {
        return action + ".private";
    }

    /**
     * The override point for subclasses; the base class returns the shared static table.
     */
    protected BroadcastAction[] getActions() {
        return actions;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        logger.debug("toaster action >> " + action);
        // The first match wins and the loop breaks, so a duplicate table entry never causes a
        // second send.
        for (BroadcastAction a : getActions()) {
            // resend action any action string is matched.
            if (action.equals(a.getPublicAction())) {
                // The received intent itself is reused, so its extras travel unchanged and only
                // its action is rewritten.
                intent.setAction(a.getPrivateAction());
                LocalBroadcastManager
                    .getInstance(context)
                    .sendBroadcast(intent);
                break;
            }
        }
    }
}
