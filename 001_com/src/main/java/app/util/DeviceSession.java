/*
 * Keeps the device's session state in shared preferences: a hashed install identifier, the
 * registered user and receiver IDs with their keystore-encrypted tokens, a bit mask of active
 * service types, the security PIN settings and the MDM flags. listen returns the stored identifier
 * at once; on first run it starts UuidGenerator, whose background task may switch Wi-Fi on to read
 * a MAC address, after which getUid picks a telephony ID or a fallback, and the result is hashed
 * and stored. Each setter writes its preferences and then asks the application object to refresh
 * its cached token. clear wipes preferences, the database, app files and both keystore entries,
 * but restores two display flags.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.config.EmergencyApplication;
import app.config.PreferenceKeys;

import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mdm.SyncTaskInstalledApplication;
import com.lanravex.android.emergency.mdm.UsageStatDao;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class DeviceSession {

    /**
     * KeyStore 를 이용한 저장을 위한 디바이스 토큰의 key
     */
    public static final String ALIAS_DEVICE_TOKEN = "AliasDeviceToken";
    /**
     * KeyStore 를 이용한 저장을 위한 수신자 토큰의 key
     */
    public static final String ALIAS_RECEIVER_TOKEN = "AliasReceiverToken";

    /**
     * Bit flags OR-ed into the serviceType preference by adderviceType and removeServiceType. NONE
     * (0) means no service is registered, and USER | RECEIVER gives 3.
     */
    public static final int SERVICE_TYPE_NONE = 0x00;
    public static final int SERVICE_TYPE_USER = 0x01;
    public static final int SERVICE_TYPE_RECEIVER = 0x02;

    private static final Logger LOG = Logger.getLogger(DeviceSession.class);

    /**
     * Receives the result of listen. isNew is true only when the identifier was just generated and
     * stored, and false when it was read back from preferences.
     */
    public interface GeneratedListener {
        void onFailed();
        void onGenerated(String uuid, boolean isNew);
    }

    /**
     * A stored uuid returns at once, which keeps the identifier stable across launches. Otherwise
     * the listener is called later, from the task's onPostExecute, and never from inside this
     * call.
     */
    public static void listen(final Context context, GeneratedListener listener) {
        SharedPreferences pref = PrefUtils.get(context);
        String uuid = pref.getString("uuid", null);
        if (uuid != null) {
            listener.onGenerated(uuid, false);
            return;
        }

        UuidGenerator uuidGenerator = new UuidGenerator(context, new UuidGenerator.ResultCallback() {
            @Override
            public void onSuccess(String macAddress) {
                // The raw ID is hashed into a name-based (MD5, version 3) UUID with the dashes
                // removed, giving 32 hex characters. The same raw ID always yields the same value.
                String uuid = getUid(context, macAddress);
                UUID uuid1 = UUID.nameUUIDFromBytes(uuid.getBytes());
                String uuidValue = uuid1.toString().replaceAll("-", "");

                // Stored before the listener is notified, so later calls to listen and
                // getExtensionUuid find it.
                PrefUtils.put(context, "uuid", uuidValue);

                listener.onGenerated(uuidValue, true);
            }

            @Override
            public void onFailed() {
                listener.onFailed();
            }
        });

        uuidGenerator.execute();
    }

    // 텔레포니가 없는경우도 있다.
    public static String getUid(Context context, String macAddress)
    {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        String result;
        if(telephonyManager == null){
            LOG.info("# not working telephony.");
            result = createFallbackId(context, macAddress);
        }else if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE){
            LOG.info("# not working telephony. [phone type is none.]");
            result = createFallbackId(context, macAddress);
        }
        else if(Build.VERSION.SDK_INT >= 28){
            result = createFallbackId(context, macAddress);
        }
        else if(TextUtils.isEmpty(telephonyManager.getDeviceId())){
            result = createFallbackId(context, macAddress);
        }else{
            result = telephonyManager.getDeviceId();
            LOG.debug("# set telephony deviceId");
        }

        return result;
    }

    /**
     * From SDK 28 (P) on, ANDROID_ID is used. Below that, or when ANDROID_ID is null, a dash-less
     * random UUID is used; it differs on every call, so only the stored uuid preference keeps it
     * stable.
     */
    private static String createFallbackId(Context context, String macAddress) {
        String result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            result = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            LOG.debug("# set android_id");
        }
        if(result == null){
            result = UUID.randomUUID().toString().replaceAll("-", "");
            LOG.debug("# set rand");
        }
        return result;
    }


    /**
     * Runs the MAC-address lookup off the main thread and reports through ResultCallback. running
     * is the loop's stop flag, and the task sets it false on every exit: success, timeout or
     * exception.
     */
    private static class UuidGenerator {
        private static final Logger LOG = Logger.getLogger(UuidGenerator.class);
        
        private final Context context;
        private final ResultCallback callback;
        /**
         * Upper bound for the polling loop in milliseconds. With the default 30000, the loop gives
         * up only when currentMs reaches 31000, so it waits through at most 31 one-second sleeps.
         */
        private final int timeoutMs;

        private String macAddress;
        private boolean running = true;
        /**
         * Wi-Fi state before the task touched it, so the radio is switched back off only when the
         * task was the one that turned it on.
         */
        private boolean wasWifiEnabled;

        public UuidGenerator(final Context context, final ResultCallback callback) {
            this(context, callback, 30000);
        }

        public UuidGenerator(final Context context, final ResultCallback callback, final int timeoutMs) {
            this.context = context;
            this.callback = callback;
            this.timeoutMs = timeoutMs;
        }

        private interface ResultCallback {
            void onFailed();
            void onSuccess(String macAddress);
        }
        
        /**
         * The result arrives asynchronously through the callback; nothing is available when this
         * returns.
         */
        public void execute() {
            WifiMacTask task = new WifiMacTask(this);
            BackgroundExecutor.execute(task);
        }

        private static class WifiMacTask extends AsyncTask<Void, Void, Boolean> {
            
            /**
             * The task reads the generator through the weak reference. The strong reference keeps
             * the generator reachable until onPostExecute has run the callback, and it is cleared
             * there.
             */
            WeakReference<UuidGenerator> taskRef; 
            private UuidGenerator strongRef; // 콜백이 실행될 때까지 GC 되지 않도록 유지
            
            private WifiMacTask(UuidGenerator aThis) {
                taskRef = new WeakReference<UuidGenerator>(aThis);
                strongRef = aThis;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                
                // From Q (SDK 29) on, no MAC address is read. The task reports success with
                // macAddress still null; getUid takes its fallback branch on these versions in any
                // case, because the SDK is at least 28.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
                    return true;
                }

                UuidGenerator aThis = taskRef.get();
                if (aThis == null) return false;
                
                int currentMs = 0;

                WifiManager wifiManager = (WifiManager)aThis.context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) {
                    return false;
                }

                aThis.wasWifiEnabled = wifiManager.isWifiEnabled();

                // Wi-Fi 를 켜고 MAC 주소를 얻을 때까지 1초 간격으로 대기
                try {
                    // Each pass either switches Wi-Fi on or, once it is on, reads the connection
                    // info. Non-null info ends the loop with success; otherwise the task sleeps
                    // one second. With Wi-Fi off, for example, pass one enables it and pass two
                    // reads the MAC, about one second in total.
                    while (aThis.running) {
                        if (aThis.timeoutMs < currentMs) {
                            return false;
                        }

                        if (!wifiManager.isWifiEnabled()) {
                            wifiManager.setWifiEnabled(true);
                        } else {
                            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                            LOG.debug("wifi connect info >> " + connectionInfo);

                            if (connectionInfo != null) {
                                aThis.macAddress = connectionInfo.getMacAddress();

                                if (!aThis.wasWifiEnabled) {
                                    wifiManager.setWifiEnabled(false);
                                }

                                return true;
                            }
                        }

                        LOG.debug("[wifi catcher] wait...");
                        Thread.sleep(1000);
                        currentMs += 1000;
                    }
                } catch (Exception e) {
                    LOG.error("", e);
                } finally {
                    aThis.running = false;
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // When the referent is gone, neither callback runs.
                UuidGenerator aThis = taskRef.get();
                if (aThis == null) return;

                if (success.booleanValue()) {
                    aThis.callback.onSuccess(aThis.macAddress);
                } else {
                    aThis.callback.onFailed();
                }
                strongRef = null;
            }
        }

        /**
         * Clearing the flag through setRunning(false) makes the polling loop exit at its next
         * check, and the task then reports failure.
         */
        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
    }

    /**
     * The two display flags are read first because PrefUtils.clear erases them. The method then
     * resets preferences, the database and files, refreshes both cached tokens, removes both
     * keystore aliases, and finally writes the flags back.
     */
    public static void clear(Context context){

        EmergencyApplication application = (EmergencyApplication)context.getApplicationContext();
        boolean dontShowAppInfo = PrefUtils.get(context).getBoolean("dontShowAppInfo", false);
        boolean dontShowbitSet = PrefUtils.get(context).getBoolean("dontShowbitSet", false);

        PrefUtils.clear(context);
        EmergencyDatabaseDao.clear(context);
        clearApplicationData(context);

        application.refreshDeviceToken();
        application.refreshReceiverToken();

        // KeyStore 삭제
        KeyStoreCrypto.remove(ALIAS_DEVICE_TOKEN);
        KeyStoreCrypto.remove(ALIAS_RECEIVER_TOKEN);

        PrefUtils.put(context, "dontShowAppInfo", dontShowAppInfo);
        PrefUtils.put(context, "dontShowbitSet", dontShowbitSet);
    }

    /**
     * Recurses into directories and deletes only files: a directory keeps its own entry and loses
     * its contents. Returns true only when every file deletion succeeded. An empty directory or a
     * null file counts as success.
     */
    public static boolean deleteFile(File file) {
        boolean res = true;
        if(file != null) {
            if (file.isDirectory()) {
                String[] children = file.list();
                for (int i = 0; i < children.length; i++) {
                    boolean childSuccess = deleteFile(new File(file, children[i]));
                    // After any child fails, res stays false even when later children succeed.
                    if (childSuccess && res) {
                        res = true;
                    } else {
                        res = false;
                    }
                }
            } else {
                res = file.delete();
            }
        }
        return res;
    }

    /**
     * getExternalFilesDir can return null when external storage is unavailable, and the overload
     * below returns early for null.
     */
    public static void clearApplicationData(Context context) {
        clearApplicationData(context, context.getFilesDir());
        clearApplicationData(context, context.getCacheDir());
        clearApplicationData(context, context.getExternalFilesDir(null));  // APP Data 완전삭제
    }
    public static void clearApplicationData(Context context, File cache) {
        if (cache == null) {
            return;
        }
        // Clears the parent of the given directory. Every entry except "lib" goes to deleteFile,
        // which empties subdirectories but leaves them in place.
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteFile(new File(appDir, s));
                }
            }
        }
    }

    /**
     * Sets the USER bit and stores the IDs as plain text. The device token is stored only after
     * encryption under ALIAS_DEVICE_TOKEN, then the application is asked to refresh its device
     * token.
     */
    public static void setUser(Context context, String userId, String deviceId, String deviceToken){
        adderviceType(context, SERVICE_TYPE_USER);

        PrefUtils.put(context, "userId", userId);
        PrefUtils.put(context, "deviceId", deviceId);
        // KeyStore 로 암호화하여 Preference 에 저장
        PrefUtils.put(context, "userTokenId", KeyStoreCrypto.encrypt(context, ALIAS_DEVICE_TOKEN, deviceToken));

        LOG.debug(">>>>>>>>>>>>> setuser uid "+userId+", dId "+deviceId);

        EmergencyApplication application = ((EmergencyApplication)context.getApplicationContext());
        application.refreshDeviceToken();
    }

    /**
     * Removes the three keys that setUser writes and refreshes the application's device token.
     */
    public static void clearUser(Context context){
        PrefUtils.remove(context, "userId");
        PrefUtils.remove(context, "deviceId");
        PrefUtils.remove(context, "userTokenId");

        EmergencyApplication application = ((EmergencyApplication)context.getApplicationContext());
        application.refreshDeviceToken();
    }

    /**
     * Sets the RECEIVER bit and drops the invalidService marker. The last write to receiverTokenId
     * is the one that stays: the token encrypted under ALIAS_RECEIVER_TOKEN, which
     * getDecryptReceiverToken reads back.
     */
    public static void setReceiver(Context context, String receiverId, String receiverToken, String receiverPublishId){
        adderviceType(context, SERVICE_TYPE_RECEIVER);

        // 무효 서비스 표시 제거
        PrefUtils.remove(context, "invalidService");

        PrefUtils.put(context, "receiverId", receiverId);
        PrefUtils.put(context, "receiverTokenId", receiverToken);
        PrefUtils.put(context, "receiverPublishId", receiverPublishId);

        // KeyStore 로 암호화하여 Preference 에 저장
        PrefUtils.put(context, "receiverTokenId", KeyStoreCrypto.encrypt(context, ALIAS_RECEIVER_TOKEN, receiverToken));

        EmergencyApplication application = ((EmergencyApplication)context.getApplicationContext());
        application.refreshReceiverToken();
    }

    /**
     * Undoes setReceiver, also drops firstIntegration, and clears only the RECEIVER bit, so any
     * USER bit stays set.
     */
    public static void clearReceiver(Context context){
        PrefUtils.remove(context, "receiverId");
        PrefUtils.remove(context, "receiverTokenId");
        PrefUtils.remove(context, "receiverPublishId");
        PrefUtils.remove(context, "firstIntegration");

        removeServiceType(context, SERVICE_TYPE_RECEIVER);

        EmergencyApplication application = ((EmergencyApplication)context.getApplicationContext());
        application.refreshReceiverToken();
    }

    public static String getDeviceToken(EmergencyApplication application){
        return application.getDeviceToken();
    }

    public static void setSecurityEnable(Context context, String password){
        PrefUtils.put(context, "securityPasswordPin", password);
    }

    /**
     * Security counts as enabled whenever the PIN key exists, whatever its value.
     * setSecurityDisable removes the key together with the type, extension and app-lock keys.
     */
    public static boolean isSecurityEnable(Context context){
        return PrefUtils.get(context).getString("securityPasswordPin", null)!=null;
    }

    public static void setSecurityDisable(Context context) {
        PrefUtils.remove(context, "securityPasswordPin");
        PrefUtils.remove(context, "securityPasswordType");
        PrefUtils.remove(context, "securityPasswordExtension");
        PrefUtils.remove(context, "securityAppLockEnabled");
    }

    /**
     * Casts the application context to EmergencyApplication, so it works only when running under
     * that application class.
     */
    public static String getDeviceToken(Context context){
        return getDeviceToken((EmergencyApplication)context.getApplicationContext());
    }


    public static String getReceiverToken(EmergencyApplication application){
        return application.getReceiverToken();
    }
    public static String getReceiverToken(Context context){
        return getReceiverToken((EmergencyApplication)context.getApplicationContext());
    }

    public static String getUserId(Context context){
        return PrefUtils.get(context).getString("userId", null);
    }

    /**
     * Parses the stored userInfo JSON. A missing preference, malformed JSON or a missing name
     * field all yield an empty string, never null.
     */
    public static String getUserName(Context context){
        String userInfo = PrefUtils.get(context).getString("userInfo", null);
        if(userInfo != null){
            try {
                return new JSONObject(userInfo).getString("name");
            } catch (Exception e) {
                LOG.error("getUserName error", e);
            }
        }

        return "";
    }

    /**
     * OR-merges the flag into the stored mask, so adding the same flag twice does nothing more.
     * USER (1) then RECEIVER (2) stores 3.
     */
    public static void adderviceType(Context context, int type){
        int prevType = PrefUtils.get(context).getInt("serviceType", SERVICE_TYPE_NONE);
        PrefUtils.put(context, "serviceType", prevType | type);
    }

    /**
     * Clears only the given bits: with RECEIVER (2), a stored 3 becomes 3 & ~2 = 1.
     */
    public static void removeServiceType(Context context, int type){
        int prevType = PrefUtils.get(context).getInt("serviceType", SERVICE_TYPE_NONE);
        PrefUtils.put(context, "serviceType", prevType & ~type);
    }

    public static boolean isServiceTypeNone(Context context){
        return PrefUtils.get(context).getInt("serviceType", SERVICE_TYPE_NONE)==SERVICE_TYPE_NONE;
    }

    /**
     * True whenever the RECEIVER bit is set, whether or not the USER bit is set too.
     */
    public static boolean isServiceTypeReceiver(Context context){
        return (PrefUtils.get(context).getInt("serviceType", SERVICE_TYPE_NONE)&SERVICE_TYPE_RECEIVER)!=0;
    }


    /**
     * Hashes "<uuid>_<extra>" the same way listen hashes the raw ID, giving a stable per-purpose
     * ID. It throws NullPointerException until listen has stored a uuid, so call it after
     * onGenerated. A null extra is appended as the text "null".
     */
    public static String getExtensionUuid(Context context, String extra){
        String uuid = PrefUtils.get(context).getString("uuid", null);
        if (null == uuid) {
            throw new NullPointerException("uuid is null.");
        }

        StringBuilder sb = new StringBuilder(uuid).append("_").append(extra);

        UUID uuid1 = UUID.nameUUIDFromBytes(sb.toString().getBytes());
        return uuid1.toString().replaceAll("-", "");
    }

    public static String getDeviceId(Context context){
        return PrefUtils.get(context).getString("deviceId", null);
    }

    public static String getReceiverId(Context context){
        return PrefUtils.get(context).getString("receiverId", null);
    }

    public static String getReceiverPublishId(Context context){
        return PrefUtils.get(context).getString("receiverPublishId", null);
    }

    /**
     * Returns null when no token is stored; otherwise it decrypts with the same alias that setUser
     * used to encrypt.
     */
    public static String getDecryptDeviceToken(Context context){
        String token = PrefUtils.get(context).getString("userTokenId", null);
        if(token != null){
            return KeyStoreCrypto.decrypt(context, ALIAS_DEVICE_TOKEN, token);
        }
        return null;
    }

    public static String getDecryptReceiverToken(Context context){
        String token = PrefUtils.get(context).getString("receiverTokenId", null);
        if(token != null){
            return KeyStoreCrypto.decrypt(context, ALIAS_RECEIVER_TOKEN, token);
        }
        return null;
    }

    /**
     * The token comes from the application's cache, not from decrypting the preference. receiverId
     * is null when no receiver is registered, which HashMap accepts.
     */
    public static Map<String, String> getReceiverTokenParameterMap(Context context){
        EmergencyApplication application = (EmergencyApplication)context.getApplicationContext();
        Map<String, String> params = new HashMap<>(2);
        params.put("receiverId", DeviceSession.getReceiverId(context));
        params.put("token", application.getReceiverToken());
        return params;
    }

    public static Map<String, String> getUserTokenParameterMap(Context context){
        EmergencyApplication application = (EmergencyApplication)context.getApplicationContext();
        Map<String, String> params = new HashMap<>(2);
        params.put("deviceId", DeviceSession.getDeviceId(context));
        params.put("token", application.getDeviceToken());
        return params;
    }

    public static void mdmEnable(Context context){
        PrefUtils.put(context, "mdmRegistered", true);
    }

    /**
     * Clears the MDM preferences, the installed-application sync resources and the usage
     * statistics.
     */
    public static void mdmDisable(Context context){
        PreferenceKeys.clearMdm(context);
        SyncTaskInstalledApplication.resourceClear(context);
        UsageStatDao.clear(context);
    }

    public static boolean isMdmRegistered(Context context){
        return PrefUtils.get(context).getBoolean("mdmRegistered", false);
    }

    /**
     * Synchronized on the class, so a set and a get of the sub-product ID do not interleave within
     * this process.
     */
    public static synchronized void setCurrentSubProductId(Context context, String currentSubProductId){
        PrefUtils.put(context, "currentSubProductId", currentSubProductId);
    }

    public static synchronized String getCurrentSubProductId(Context context){
        String currentSubProductId = PrefUtils.get(context).getString("currentSubProductId", null);
        return currentSubProductId;
    }

    /**
     * The SIM country comes first, then the network country unless the phone type is CDMA; each
     * must be two letters and is upper-cased. The configuration locale is used only when no
     * telephony service exists. Any exception, or no match while telephony is present, returns
     * null.
     */
    public static String getUserCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if(tm!=null) {
                final String simCountry = tm.getSimCountryIso();
                if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                    return simCountry.toUpperCase();
                } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // device is not 3G (would be unreliable)
                    String networkCountry = tm.getNetworkCountryIso();
                    if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                        networkCountry = networkCountry.toUpperCase();
                        return networkCountry;
                    }
                }
            }else{
                Configuration conf = context.getResources().getConfiguration();
                Locale locale = conf.locale;
                if(null != locale){
                    return locale.getCountry().toUpperCase();
                }
            }
        }
        catch (Exception e) {
        }
        return null;
    }
}
