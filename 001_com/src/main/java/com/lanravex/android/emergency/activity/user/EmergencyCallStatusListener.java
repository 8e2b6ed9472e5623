/*
 * Callback contract for receiving an emergency call notification status, implemented by
 * BaseUserFragment.
 */
package com.lanravex.android.emergency.activity.user;

import com.lanravex.android.emergency.service.UserNotificationCenter;

public interface EmergencyCallStatusListener {
    public void updateEmergencyCallStatus(UserNotificationCenter.NotificationStatus emergencyCallStatus);
}
