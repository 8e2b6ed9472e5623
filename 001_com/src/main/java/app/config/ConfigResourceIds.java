package app.config;

import com.lanravex.android.emergency.R;

/**
 * Configuration (bool) resource identifiers.
 */
public abstract class ConfigResourceIds {

    public static final int granted_send_sms_permission = R.bool.granted_send_sms_permission;
}
