package app.config;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;

import com.lanravex.android.emergency.activity.StartUpActivity;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;
import com.lanravex.android.emergency.activity.user.UserInvitationActivity;
import com.lanravex.android.emergency.activity.user.UserLoginActivity;
import com.lanravex.android.emergency.activity.user.UserMainFragment;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mdm.MdmServiceClient;
import com.lanravex.android.emergency.mdm.UsageRecord;
import com.lanravex.android.emergency.service.UserMainService;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import app.mqtt.ReceiverMqttClient;
import app.util.DeviceSession;
import app.util.MediaHelper;

/**
 * 앱의 Application: 설정, 복호화된 토큰 캐시, 화면 상태 추적, MDM 원격 클라이언트.
 */
public class EmergencyApplication extends Application {

    private static final Logger logger = Logger.getLogger(EmergencyApplication.class);

    private final FeatureFlags serverConfig = new FeatureFlags(StartUpActivity.class, UserInvitationActivity.class);
    private final ExternalResources externalResources = new ExternalResources();
    private final LifecycleCallbacks lifecycleCallbacks = new LifecycleCallbacks();
    private MdmServiceClient remoteClient;
    private String deviceToken;
    private String receiverToken;
    private String lastEmergencyCallUid;

    @Override
    public void onCreate() {
        super.onCreate();
        configureFileLog();
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
        refreshDeviceToken();
        refreshReceiverToken();
        if (DeviceSession.isMdmRegistered(this)) {
            startServiceRemoteClient();
        }
    }

    /**
     * log4j 파일 로그: 앱 내부 저장소의 emergency.log (설정의 "로그 보내기"가 이 폴더의 .log 파일을 보낸다).
     */
    private void configureFileLog() {
        try {
            FileAppender appender = new FileAppender(new PatternLayout("%d %-5p [%c{1}] %m%n"), new File(getFilesDir(), "emergency.log").getAbsolutePath());
            appender.setName("file");
            Logger.getRootLogger().removeAppender("file");
            Logger.getRootLogger().addAppender(appender);
        } catch (IOException e) {
            logger.error("log file >> " + e.getMessage());
        }
    }

    public FeatureFlags getConfig() {
        return serverConfig;
    }

    public ExternalResources getExternalResources() {
        return externalResources;
    }

    public LifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    public Class<?> getUserLoginActivity() {
        return UserLoginActivity.class;
    }

    public Class<?> getUserMainFragment() {
        return UserMainFragment.class;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getReceiverToken() {
        return receiverToken;
    }

    public void refreshDeviceToken() {
        deviceToken = DeviceSession.getDecryptDeviceToken(this);
    }

    public void refreshReceiverToken() {
        receiverToken = DeviceSession.getDecryptReceiverToken(this);
    }

    public String getLastEmergencyCallUid() {
        return lastEmergencyCallUid;
    }

    public void setLastEmergencyCallUid(String lastEmergencyCallUid) {
        this.lastEmergencyCallUid = lastEmergencyCallUid;
    }

    public boolean isMqttConnected() {
        ReceiverMqttClient client = UserMainService.getMqttClient();
        return client != null && client.isConnected();
    }

    /**
     * 녹화(다운로드)된 파일을 미디어 스캔하고, 스캔된 content uri 를 녹화 파일 DB 에 기록한다.
     */
    public void registerRecordFileMediaFileScan(final File file, final Bundle mediaArgs) {
        MediaHelper.scanFile(this, file, new MediaHelper.ScanCompleteListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                logger.debug("media scan completed >> " + path + ", " + uri);
                if (mediaArgs != null && uri != null) {
                    EmergencyDatabaseDao.updateReceiverRecordFile(EmergencyApplication.this, mediaArgs.getString("deviceId"),
                            mediaArgs.getString("streamId"), ContentUris.parseId(uri), uri.toString(), file.getAbsolutePath(),
                            mediaArgs.getLong("regDate"), mediaArgs.getString("uid"), mediaArgs.getInt("type"));
                }
            }
        });
    }

    /**
     * MDM 서비스를 시작하고 연결한다.
     */
    public void startServiceRemoteClient() {
        if (remoteClient == null) {
            remoteClient = new MdmServiceClient(this);
        }
        remoteClient.connect();
    }

    public UsageRecord[] getCurrentUsageStats() {
        return remoteClient != null ? remoteClient.getCurrentUsageStats() : null;
    }

    /**
     * 빌드별 외부 리소스 (홈페이지, 하단 로고, 강제 언어). 이 빌드에는 없음.
     */
    public static class ExternalResources {

        public String getHomeWebSiteUrl() {
            return null;
        }

        public int getUserMainBottomLogoResourceId() {
            return 0;
        }

        public int getUserLoginBottomLogoResourceId() {
            return 0;
        }

        public int getReceiverMainBottomLogoResourceId() {
            return 0;
        }

        public Locale getForceLocale() {
            return null;
        }
    }

    /**
     * 앱이 화면에 보이는지, 맨 위 액티비티가 무엇인지 추적한다.
     */
    public static class LifecycleCallbacks implements ActivityLifecycleCallbacks {
        private int startedCount;
        private Class<?> topActivity;

        public boolean isForeground() {
            return startedCount > 0;
        }

        public boolean isTopActivity(Class<?> activityClass) {
            return activityClass.equals(topActivity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedCount++;
            FriendAlarmMainActivity.isAppBackground = false;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            topActivity = activity.getClass();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity.getClass().equals(topActivity)) {
                topActivity = null;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedCount--;
            FriendAlarmMainActivity.isAppBackground = startedCount == 0;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
