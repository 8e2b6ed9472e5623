/*
 * Performs the same relay as PublicBroadcastToaster but with its own shorter table, so this
 * receiver forwards only these four public actions to their ".private" forms.
 */
package com.lanravex.android.emergency.service;

public class ReceiverPublicBroadcastToaster extends PublicBroadcastToaster {

    /**
     * ACTION_SHOW_BROADCAST is also in the base table, so either receiver relays that action.
     */
    private static final BroadcastAction[] receiverActions = new BroadcastAction[]{
            new BroadcastAction("com.lanravex.android.emergency.service.receiver.ACTION_NOTIFICATION_RECEIVER_MAIN"),
            new BroadcastAction("com.lanravex.android.emergency.service.receiver.ACTION_PING"),
            new BroadcastAction("com.lanravex.android.emergency.service.receiver.ACTION_VALID_SERVICE"),
            new BroadcastAction("com.lanravex.android.emergency.service.ACTION_SHOW_BROADCAST"),
        };

    @Override
    protected BroadcastAction[] getActions() {
        return receiverActions;
    }
}
