package app.config;

import android.content.Context;

import java.net.URI;

/**
 * 앱 설정 (서버 주소, 기능 플래그, 서비스 유형).
 * 서버 주소는 시스템 속성 emergency.httpUrl / emergency.mqttUrl 로 바꿀 수 있고, 기본값은 이 기기(127.0.0.1)입니다.
 */
public class FeatureFlags {

    public enum FeatureFlag {
        AppFreeMode, OrgMode, ReceiverRecordEnabled, ReceiverControlEnabled, MDMDisabled, DevOptsDisabled,
        OptsLockScreenEnabled, ScreamDetectEnabled, ShakenDetectEnabled, StoreRatingEnabled, WatchUseEnable,
        SafeReturn, SecurityEnabled
    }

    public enum ServiceType {
        User
    }

    private final Class<?> startUpActivity;
    private final Class<?> userInvitationActivity;
    private final int featureFlags = bits(FeatureFlag.ReceiverRecordEnabled, FeatureFlag.ReceiverControlEnabled,
            FeatureFlag.DevOptsDisabled, FeatureFlag.OptsLockScreenEnabled, FeatureFlag.ScreamDetectEnabled,
            FeatureFlag.ShakenDetectEnabled, FeatureFlag.StoreRatingEnabled, FeatureFlag.WatchUseEnable,
            FeatureFlag.SafeReturn, FeatureFlag.SecurityEnabled);

    public FeatureFlags(Class<?> startUpActivity, Class<?> userInvitationActivity) {
        this.startUpActivity = startUpActivity;
        this.userInvitationActivity = userInvitationActivity;
    }

    private static int bits(FeatureFlag... flags) {
        int result = 0;
        for (FeatureFlag flag : flags) {
            result |= 1 << flag.ordinal();
        }
        return result;
    }

    private static URI mqttUri() {
        return URI.create(System.getProperty("emergency.mqttUrl", "tcp://127.0.0.1:1883"));
    }

    public String getHttpUrl(Context context, String path) {
        return System.getProperty("emergency.httpUrl", "http://127.0.0.1:8080") + path;
    }

    public String getMqttHost(Context context) {
        return mqttUri().getHost();
    }

    public int getMqttPort(Context context) {
        return mqttUri().getPort();
    }

    public boolean isMqttUseSsl() {
        return "ssl".equals(mqttUri().getScheme());
    }

    public String getTarget() {
        return null;
    }

    public int getFeatureFlags() {
        return featureFlags;
    }

    public Class<?> getStartUpActivity() {
        return startUpActivity;
    }

    public Class<?> getUserInvitationActivity() {
        return userInvitationActivity;
    }

    public String getDefaultOrgId() {
        return null;
    }

    public int getEmergencyCallPressedCount() {
        return 3;
    }

    public String getDefaultMapType() {
        return "NaverMap";
    }

    public String getErrorReportEmailaddress() {
        return "support@localhost";
    }

    public ServiceType getServiceType() {
        return ServiceType.User;
    }
}
