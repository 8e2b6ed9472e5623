package app.config;

import com.lanravex.android.emergency.R;

/**
 * Menu resource identifiers.
 */
public abstract class MenuRes {

    public static final int activity_receiver_control_emergency_call = R.menu.activity_receiver_control_emergency_call;
    public static final int activity_receiver_control_emergency_call_chage_camera_facing = R.menu.activity_receiver_control_emergency_call_chage_camera_facing;
    public static final int activity_receiver_main = R.menu.activity_receiver_main;
    public static final int activity_receiver_main_emergency_call = R.menu.activity_receiver_main_emergency_call;
    public static final int activity_receiver_record_file_manage = R.menu.activity_receiver_record_file_manage;
    public static final int activity_user_device_manage = R.menu.activity_user_device_manage;
    public static final int activity_user_login = R.menu.activity_user_login;
    public static final int activity_user_main = R.menu.activity_user_main;
    public static final int activity_user_main_control_log = R.menu.activity_user_main_control_log;
    public static final int activity_user_main_destination = R.menu.activity_user_main_destination;
    public static final int activity_user_main_receiver_manage = R.menu.activity_user_main_receiver_manage;
    public static final int activity_user_main_safereturn = R.menu.activity_user_main_safereturn;
    public static final int activity_user_main_share_location = R.menu.activity_user_main_share_location;
    public static final int fragment_file_lock_add = R.menu.fragment_file_lock_add;
}
