/*
 * Holds shared constants: package names, one-letter and numeric codes for call types, emergency
 * states, location requests, link and store types, product IDs, conversion modes and start-screen
 * flags. Its static helpers map product IDs and numeric or one-letter codes to localized strings
 * or drawable resource IDs. They return null or an empty string for unlisted input rather than
 * throwing, except that a null Context fails on the first lookup.
 */
package app.util;

import android.content.Context;

import app.config.DrawableRes;
import app.config.StringRes;

public class EmergencyUtils {

    public static final String PATH_WATCH_MESSAGE_CLIENT_DEFAULT = "/emergency_default";

    public static final String PACKAGE_NAME_USER = "com.lanravex.android.emergency.user";
    public static final String PACKAGE_NAME_RECEIVER = "com.lanravex.android.emergency.receiver";
    public static final String PACKAGE_NAME_DEMO = "com.lanravex.android.emergency.demo.user";

    /**
     * Codes repeat across groups ("A", "R", "G", "L", "C", "P"), so compare each code only against
     * the constants of its own group.
     */
    public static final String PROC_USER_TYPE_ADMIN = "A";
    public static final String PROC_USER_TYPE_RECEIVER = "R";

    public static final String TAG_GOOGLE_MAP = "tag_map_google";
    public static final String TAG_NAVER_MAP = "tag_map_naver";

    /**
     * Numeric device-type codes. The MDM device types below are a separate numbering that also
     * starts at 1.
     */
    public static final int DEVICE_TYPE_ANDROID = 1;
    public static final int DEVICE_TYPE_IOS = 2;

    public static final String ALWAYS_ON_SCREAM_ONLY_SAFERETURN = "onlySafeReturn";
    public static final String ALWAYS_ON_SCREAM_ALWAYS_ON = "alwaysOn";
    public static final String ALWAYS_ON_SCREAM_ALWAYS_DISABLED = "disabled";

    /**
     * Same strings as the scream settings, so one stored value reads the same in either group.
     * Only the shaken group has "none".
     */
    public static final String ALWAYS_ON_SHAKEN_ONLY_SAFERETURN = "onlySafeReturn";
    public static final String ALWAYS_ON_SHAKEN_ALWAYS_ON = "alwaysOn";
    public static final String ALWAYS_ON_SHAKEN_ALWAYS_DISABLED = "disabled";
    public static final String ALWAYS_ON_SHAKEN_NONE = "none";

    /**
     * Codes stored or sent as a location type. REQUEST_LOCATION shares "R" with
     * PROC_USER_TYPE_RECEIVER, but the two belong to different fields.
     */
    public static final String DEVICE_LOCATION_TYPE_EMERGENCY_CALL = "E";
    public static final String DEVICE_LOCATION_TYPE_REQUEST_LOCATION = "R";
    public static final String DEVICE_LOCATION_TYPE_REQUEST_LOCATION_ALARM = "A";
    public static final String DEVICE_LOCATION_TYPE_CONTROL_MODE = "C";

    /**
     * Record file types: 0 for a normal recording, 1 for an automatic recording.
     */
    public static final int RECEIVER_RECORD_FILE_TYPE_NORMAL = 0;
    public static final int RECEIVER_RECORD_FILE_TYPE_AUTO_RECORD = 1;

    /**
     * Decoded by getCallTypeToString. SCREAM_MALE and SCREAM_FEMALE map to the same label, and
     * WATCH has no branch there, so it yields an empty string.
     */
    public static final String CALLTYPE_MESSAGE = "M";
    public static final String CALLTYPE_PLAY_SIGNAL = "L";
    public static final String CALLTYPE_PRESSED = "P";
    public static final String CALLTYPE_SHAKEN = "S";
    public static final String CALLTYPE_SCREAM_MALE = "C";
    public static final String CALLTYPE_SCREAM_FEMALE = "F";
    public static final String CALLTYPE_WATCH = "W";

    /**
     * Emergency states, one letter each: normal, processing, completed.
     */
    public static final String EMERGENCY_STATUS_NORMAL = "N";
    public static final String EMERGENCY_STATUS_PROCESSING = "P";
    public static final String EMERGENCY_STATUS_COMPLETED = "C";

    public static final String LIVE_STREAM_MEDIA_DELETE_REASON_OUT_OF_STORAGE = "L"; // 라이브 : 스토리지부족
    public static final String LIVE_STREAM_MEDIA_DELETE_REASON_USER_DELETED = "F"; // 라이브 녹화 파일 : 직접 삭제

    public static final String LINK_TYPE_NONE = "Z";
    public static final String LINK_TYPE_GOOGLE = "G";
    public static final String LINK_TYPE_DAUM = "D";
    public static final String LINK_TYPE_KAKAO = "K";

    // 스토어 정보
    public static final String LICENSE_PRODUCTID_SUBS_1MONTH_BASIC = "basic_subscribe_1month";
    /**
     * Only the four monthly tiers, free and MVNO lite, plus media download below, have display
     * names in getLicenseProductInfo. The space, test and add-receiver IDs return null there.
     */
    public static final String LICENSE_PRODUCTID_SUBS_1MONTH_STANDARD = "standard_subscribe_1month";
    public static final String LICENSE_PRODUCTID_SUBS_1MONTH_ADVANCED = "advanced_subscribe_1month";
    public static final String LICENSE_PRODUCTID_SUBS_1MONTH_PREMIUM = "premium_subscribe_1month";

    public static final String LICENSE_PRODUCTID_SUBS_MVNO_GHS_LITE = "mvno_ghs_lite_subscribe";
    public static final String LICENSE_PRODUCTID_SUBS_FREE = "free_subscribe";

    public static final String LICENSE_PRODUCTID_SUBS_1MONTH_SPACE_50MB = "test_test_test_subscribe_1month_space_50mb";
    public static final String LICENSE_PRODUCTID_SUBS_1MONTH_SPACE_10MB = "test_test_test_subscribe_1month_space_10mb";

    public static final String LICENSE_PRODUCTID_TEST_12MONTH = "test_test_test_996";
    public static final String LICENSE_PRODUCTID_TEST_6MONTH = "test_test_test_997";
    public static final String LICENSE_PRODUCTID_TEST_1MONTH = "test_test_test_999";
    public static final String LICENSE_PRODUCTID_TEST_1GB = "test_test_test_998";
    public static final String LICENSE_PRODUCTID_TEST_2GB = "test_test_test_995";
    public static final String LICENSE_PRODUCTID_MEDIA_FILE_DOWNLOAD = "media_file_download_1";
    public static final String LICENSE_PRODUCTID_ADD_RECEIVER_1 = "add_receiver_1";

    /**
     * One-letter license and store types. "G" and "A" also appear in other groups.
     */
    public static final String LICENSE_TYPE_SUBSCRIBE = "H";
    public static final String LICENSE_TYPE_SUBSCRIBE_FIXED_DATE = "J";
    public static final String PURCHASE_STORE_TYPE_GOOGLE = "G";
    public static final String PURCHASE_STORE_TYPE_APPLE = "A";

    public static final int MDM_DEVICE_TYPE_MOBILE = 1;
    public static final int MDM_DEVICE_TYPE_PC = 2;
    public static final int MDM_DEVICE_TYPE_TV = 3;

    public static final String SELECT_ON_MAP_GOOGLE_MODE = "GoogleMap";
    public static final String SELECT_ON_MAP_DAUM_KAKAO_MODE = "KakaoMap";

    /**
     * Codes for the source-to-target image format conversion: ARGB to ARGB, ARGB to NV21, NV21 to
     * NV21.
     */
    public static final int CONVERT_ARGB_TO_ARGB = 1;
    public static final int CONVERT_ARGB_TO_NV21 = 2;
    public static final int CONVERT_NV21_TO_NV21 = 3;

    /**
     * Numeric codes for the three kinds of message sync: safe return, shared location and
     * emergency call.
     */
    public static final int MESSAGE_SYNC_TYPE_SAFE_RETURN		= 1;
    public static final int MESSAGE_SYNC_TYPE_SHARE_LOCATION	= 2;
    public static final int MESSAGE_SYNC_TYPE_EMERGENCY_CALL	= 3;

    /** 시작 화면 기능 비활성화 플래그 */
    public static final int STARTUP_FEATURE_FLAGS_PURCHASES_LICENSE_DISABLED	= 0x01;
    /**
     * Distinct powers of two: PURCHASES_LICENSE_DISABLED | MDM_DISABLED = 3 disables both
     * features, and each flag is tested with &.
     */
    public static final int STARTUP_FEATURE_FLAGS_MDM_DISABLED					= 0x02;

    /**
     * Compares with equals in a fixed order. A null or unlisted ID returns null, not an empty
     * string.
     */
    public static String getLicenseProductInfo(Context context, String productId){
        if(productId == null){
            return null;
        }else if(productId.equals(EmergencyUtils.LICENSE_PRODUCTID_SUBS_1MONTH_BASIC)){
            return context.getString(StringRes.src_a_ul_product_basic);
        }else if(productId.equals(EmergencyUtils.LICENSE_PRODUCTID_SUBS_1MONTH_STANDARD)){
            return context.getString(StringRes.src_a_ul_product_standard);
        }else if(productId.equals(EmergencyUtils.LICENSE_PRODUCTID_SUBS_1MONTH_ADVANCED)){
            return context.getString(StringRes.src_a_ul_product_advance);
        }else if(productId.equals(EmergencyUtils.LICENSE_PRODUCTID_SUBS_1MONTH_PREMIUM)){
            return context.getString(StringRes.src_a_ul_product_premium);
        }else if(productId.equals(EmergencyUtils.LICENSE_PRODUCTID_SUBS_FREE)) {
            return context.getString(StringRes.src_a_ul_product_free);
        }else if(productId.equals(EmergencyUtils.LICENSE_PRODUCTID_SUBS_MVNO_GHS_LITE)) {
            return context.getString(StringRes.src_a_ul_product_mvno_ghs_lite);
        }else if(productId.equals(EmergencyUtils.LICENSE_PRODUCTID_MEDIA_FILE_DOWNLOAD)){
            return context.getString(StringRes.src_a_ul_product_media_file_download);
        }
        return null;
    }

    /**
     * Codes 3 and 4 share the arrive icon. Code 2 and any unknown code get the in-progress icon,
     * so the result is never 0.
     */
    public static int getShareLocationTypeResourceId(int shareLocationType){
        switch(shareLocationType){
            case 1:
                return DrawableRes.icons_arr_dep;
            case 2:
                return DrawableRes.icons_arr_ing;
            case 3:
                return DrawableRes.icons_arr_arrive;
            case 4:
                return DrawableRes.icons_arr_arrive;
        }

        return DrawableRes.icons_arr_ing;
    }

    /**
     * Codes 1 to 4 map to started, running, stopped and arrived. Any other code returns an empty
     * string, not null.
     */
    public static String getSafeReturnType(Context context, int safeReturnType){

        switch (safeReturnType){
            case 1:
                return context.getString(StringRes.src_du_safereturn_type_started);
            case 2:
                return context.getString(StringRes.src_du_safereturn_type_running);
            case 3:
                return context.getString(StringRes.src_du_safereturn_type_stopped);
            case 4:
                return context.getString(StringRes.src_du_safereturn_type_arrived);
        }

        return "";
    }

    /**
     * Only the exact values -1, 0, 10 and 999 have labels. A value in between, such as 5, returns
     * an empty string instead of the nearest label.
     */
    public static String getBroadcastMessagePriority(Context context, int priority){

        switch (priority){
            case -1:
                return context.getString(StringRes.src_du_broad_message_priority_low);
            case 0:
                return context.getString(StringRes.src_du_broad_message_priority_normal);
            case 10:
                return context.getString(StringRes.src_du_broad_message_priority_high);
            case 999:
                return context.getString(StringRes.src_du_broad_message_priority_max);
            default:
                return "";
        }
    }

    /**
     * A null code returns null, while an unknown code, WATCH included, returns an empty string, so
     * callers must handle both.
     */
    public static String getCallTypeToString(Context context, String callType){
        if(callType == null){
            return null;
        }else if(callType.equals(EmergencyUtils.CALLTYPE_PRESSED)){
            return context.getString(StringRes.src_du_call_type_pressed);
        }else if(callType.equals(EmergencyUtils.CALLTYPE_SHAKEN)){
            return context.getString(StringRes.src_du_call_type_shaken);
        }else if(callType.equals(EmergencyUtils.CALLTYPE_MESSAGE)){
            return context.getString(StringRes.src_du_call_type_message);
        }else if(callType.equals(EmergencyUtils.CALLTYPE_PLAY_SIGNAL)){

            return context.getString(StringRes.src_du_call_type_play_signal);
        }else if(callType.equals(EmergencyUtils.CALLTYPE_SCREAM_MALE)){
            return context.getString(StringRes.src_du_call_type_scream);
        }else if(callType.equals(EmergencyUtils.CALLTYPE_SCREAM_FEMALE)){
            return context.getString(StringRes.src_du_call_type_scream);
        }
        return "";
    }
}
