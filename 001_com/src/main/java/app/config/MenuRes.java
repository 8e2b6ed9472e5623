package app.config;

import com.lanravex.android.emergency.R;

/**
 * Menu resource identifiers.
 */
public abstract class MenuRes {

    public static final int activity_chat = R.menu.activity_chat;
    public static final int activity_receiver_control_emergency_call = R.menu.activity_receiver_control_emergency_call;
    public static final int activity_receiver_control_emergency_call_chage_camera_facing = R.menu.activity_receiver_control_emergency_call_chage_camera_facing;
    public static final int activity_receiver_main = R.menu.activity_receiver_main;
    public static final int activity_receiver_main_emergency_call = R.menu.activity_receiver_main_emergency_call;
    public static final int activity_receiver_record_file_manage = R.menu.activity_receiver_record_file_manage;
    public static final int activity_security_app_lock = R.menu.activity_security_app_lock;
    public static final int activity_security_file_lock = R.menu.activity_security_file_lock;
    public static final int activity_security_search_app = R.menu.activity_security_search_app;
    public static final int activity_user_device_manage = R.menu.activity_user_device_manage;
    public static final int activity_user_license = R.menu.activity_user_license;
    public static final int activity_user_login = R.menu.activity_user_login;
    public static final int activity_user_main = R.menu.activity_user_main;
    public static final int activity_user_main_control_log = R.menu.activity_user_main_control_log;
    public static final int activity_user_main_destination = R.menu.activity_user_main_destination;
    public static final int activity_user_main_receiver_manage = R.menu.activity_user_main_receiver_manage;
    public static final int activity_user_main_safereturn = R.menu.activity_user_main_safereturn;
    public static final int activity_user_main_share_location = R.menu.activity_user_main_share_location;
    public static final int activity_user_media_stream_manage = R.menu.activity_user_media_stream_manage;
    public static final int fragment_file_lock_add = R.menu.fragment_file_lock_add;
    public static final int fragment_file_lock_default_file_type = R.menu.fragment_file_lock_default_file_type;
    public static final int fragment_file_lock_path_home = R.menu.fragment_file_lock_path_home;
    public static final int view_file_lock_bottom_navigation = R.menu.view_file_lock_bottom_navigation;
    public static final int view_file_lock_bottom_navigation_by_incorrect = R.menu.view_file_lock_bottom_navigation_by_incorrect;
    public static final int view_file_lock_bottom_navigation_by_restore = R.menu.view_file_lock_bottom_navigation_by_restore;
    public static final int view_file_lock_item_more = R.menu.view_file_lock_item_more;
}
