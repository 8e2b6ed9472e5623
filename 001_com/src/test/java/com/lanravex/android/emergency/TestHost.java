package com.lanravex.android.emergency;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import app.config.ViewIds;
import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import app.util.DeviceSession;
import com.lanravex.android.emergency.activity.user.UserLoginActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverLoginActivity;
import com.lanravex.android.emergency.security.SecurityService;
import com.lanravex.android.emergency.service.UserMainService;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import stubs.keystore.AndroidKeyStoreProvider;
import stubs.server.EmergencyServer;

/**
 * The host a device gives the app, for the start runner and the tests: what Robolectric lacks (AndroidKeyStore,
 * WorkManager's start-up, disk space, media info for the raw sounds, an AAC encoder and a microphone, granted permissions), the server stand-in on free
 * ports, a sign-in through the real login screen, and waiting while the app's replies come back to the main thread.
 */
public final class TestHost {

    private static final List<Activity> OPEN = new CopyOnWriteArrayList<>();
    /** What the host's microphone hears next, sample by sample (16-bit, at the recorder's rate); silence once it's heard. */
    public static final java.util.Queue<Short> SOUND = new java.util.concurrent.ConcurrentLinkedQueue<>();

    private TestHost() {
    }

    /** As a device would have it; called by start/StartApp too. */
    public static void setUpHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a fresh process: no LocalBroadcastManager left over from an earlier test's application
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // nor the MdmService an earlier test started
        Field mdm = com.lanravex.android.emergency.mdm.MdmService.class.getDeclaredField("instance");
        mdm.setAccessible(true);
        mdm.set(null, null);
        // nor an earlier test's snackbar still current in material's SnackbarManager: a new one would wait, held only
        // weakly, for that one to go, and a garbage collection meanwhile drops it unshown
        Class<?> snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager");
        Method snackbarManager = snackbars.getDeclaredMethod("getInstance");
        snackbarManager.setAccessible(true);
        for (String record : new String[]{"currentSnackbar", "nextSnackbar"}) {
            Field held = snackbars.getDeclaredField(record);
            held.setAccessible(true);
            held.set(snackbarManager.invoke(null), null);
        }
        AndroidKeyStoreProvider.install();
        // the app's screens of this test, to be finished at its end (Server.after)
        OPEN.clear();
        SOUND.clear();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, android.os.Bundle state) {
                OPEN.add(activity);
            }

            public void onActivityDestroyed(Activity activity) {
                OPEN.remove(activity);
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, android.os.Bundle state) {
            }
        });
        // the app's own process (Robolectric's application info names none) on a validated network, as WorkManager's greedy scheduler asks
        Configuration conf = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).setDefaultProcessName(app.getPackageName()).build();
        ConnectivityManager net = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(net).setNetworkCapabilities(net.getActiveNetwork(), caps);
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, conf, new WorkManagerTaskExecutor(conf.getTaskExecutor()), true));
        for (java.io.File dir : new java.io.File[]{Environment.getDataDirectory(), app.getFilesDir(), Environment.getExternalStorageDirectory(), app.getExternalFilesDir(null)}) {
            ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // the AAC encoder takes a microphone's buffer (AudioRecord.getMinBufferSize) and gives its header first; the microphone reads in real time:
        // a read returns when its samples have been heard, by the clock from the first read (start + samples read / rate)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, new stubs.host.ShadowMediaCodec.AacEncoder()));
        Map<AudioRecord, long[]> heard = Collections.synchronizedMap(new WeakHashMap<>()); // each microphone's start and samples read
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                long[] clock = heard.computeIfAbsent(record, r -> new long[] {System.nanoTime(), 0});
                clock[1] += sizeInShorts / record.getChannelCount();
                try {
                    Thread.sleep(Math.max(0, (clock[0] + clock[1] * 1_000_000_000L / record.getSampleRate() - System.nanoTime()) / 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < sizeInShorts; i++) {
                    Short sample = SOUND.poll();
                    audioData[offsetInShorts + i] = sample == null ? 0 : sample;
                }
                return sizeInShorts;
            }
        });
        // an accelerometer, for shake detection
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // the app's SecurityService bound as the system binds it; the external-storage documents provider of the document picker
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SecurityService.class), new stubs.host.BoundService(app, SecurityService.class));
        stubs.host.ExternalStorageDocuments.install(app);
        // the media store and its scanner: a scanned video is a row of its video table
        stubs.host.MediaStoreVideos.install(app);
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (asked != null) {
            shadowOf(app).grantPermissions(asked);
        }
        // the app's MdmService bound as the system binds it, for its own intent (the lock screen's times come through it)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, com.lanravex.android.emergency.mdm.MdmService.class),
                new ComponentName(app, com.lanravex.android.emergency.mdm.MdmService.class), new stubs.host.BoundService(app, com.lanravex.android.emergency.mdm.MdmService.class));
    }

    /** A person allowing what a screen asks now, as on a device: its permission request, the overlay dialog's button, the overlay or battery-exemption settings screen it opened for a result (start/StartApp answers with it too); false if it asks nothing. */
    public static boolean allowAsked(Activity screen) {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        if (asked != null && app.checkSelfPermission(asked.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            // the system's answer (all granted) as it comes back to the activity
            Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.requestedPermissions.length]);
            ReflectionHelpers.callInstanceMethod(Activity.class, screen, "dispatchActivityResult", ClassParameter.from(String.class, "@android:requestPermissions:"),
                    ClassParameter.from(int.class, asked.requestCode), ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, answer), ClassParameter.from(String.class, "permissions"));
            return true;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(ViewIds.dialog_request_draw_btn) != null) {
            dialog.findViewById(ViewIds.dialog_request_draw_btn).performClick();
            return true;
        }
        Intent settings = shadowOf(screen).peekNextStartedActivity();
        String action = settings == null ? "" : String.valueOf(settings.getAction());
        if (action.equals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
            ShadowSettings.setCanDrawOverlays(true);
        } else if (action.equals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
            shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        } else if (action.equals("android.content.pm.action.REQUEST_PERMISSIONS")) {
            shadowOf(screen).getNextStartedActivity(); // the system's permission screen, answered above: gone
            return true;
        } else {
            return false;
        }
        shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        return true;
    }

    /** The server stand-in and its broker on free ports, the app pointed at them. */
    public static EmergencyServer startServer() throws Exception {
        setUpHost();
        EmergencyServer server = new EmergencyServer(0, 0, 0);
        System.setProperty("emergency.httpUrl", "http://127.0.0.1:" + server.getHttpPort());
        System.setProperty("emergency.mqttUrl", "tcp://127.0.0.1:" + server.getMqttPort());
        return server;
    }

    /** The server stand-in for each test, with the user kim (password secret) on it: {@code @Rule public final TestHost.Server server = new TestHost.Server();} */
    public static final class Server extends org.junit.rules.ExternalResource {
        private EmergencyServer server;

        @Override
        protected void before() throws Exception {
            server = startServer();
            server.getApi().addUser("kim", "secret", "김민지");
        }

        @Override
        protected void after() {
            server.stop();
            // the app's process ends with the test: its screens left open are finished, so a timer of theirs (the home's
            // blinking marker) posts nothing that the next test's main looper would run
            OPEN.forEach(Activity::finish);
            Glide.tearDown(); // and Glide, else the next test's loads go to this test's app (its files, its database)
        }

        public EmergencyServer get() {
            return server;
        }

        /** One phone, both roles: kim (with a licence) signed in through the login screen, watched by the guardian lee signed in on it. */
        public void kimWatchedByLee() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            api().grantLicense("kim", "p1", "1년 이용권", 3, 1 << 20, 30);
            call(server, "/device/receiver/register.do", "id", "lee", "password", "secret", "name", "lee", "linkType", "Z");
            signIn("kim", "secret");
            signInGuardian("lee", "secret");
            linkGuardian(server, DeviceSession.getDeviceId(app), DeviceSession.getDeviceToken(app), "lee", DeviceSession.getReceiverToken(app));
        }

        /** The operator's calls. */
        public stubs.server.Api api() {
            return server.getApi();
        }
    }

    /** A call to the server stand-in as another device, a guardian or the web page would make it (form fields as name, value...); the reply's body. */
    public static String call(EmergencyServer server, String path, String... fields) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getHttpPort() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The page a WebView was given, as the server serves it (Robolectric's WebView loads nothing). */
    public static String page(android.webkit.WebView view) throws IOException {
        try (InputStream in = new URL(shadowOf(view).getLastLoadedUrl()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A JSON reply's extras. */
    public static JsonObject extras(String reply) {
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("extras");
    }

    /** Links a guardian to a user's device as their apps do: the user's certification number, entered by the guardian, approved by the user. */
    public static void linkGuardian(EmergencyServer server, String deviceId, String deviceToken, String receiverId, String receiverToken) throws IOException {
        String cert = extras(call(server, "/device/user/receiver/registerCertNumber.do", "deviceId", deviceId, "token", deviceToken)).get("certNumber").getAsString();
        call(server, "/device/receiver/validCertNumber.do", "receiverId", receiverId, "token", receiverToken, "certNumber", cert);
        call(server, "/device/user/receiver/approvedCertNumber.do", "deviceId", deviceId, "token", deviceToken, "certNumber", cert);
    }

    /** A new guardian (password pw) linked to the signed-in user's device; the guardian's token. */
    public static String addGuardian(EmergencyServer server, String id) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        call(server, "/device/receiver/register.do", "id", id, "password", "pw", "name", id);
        String token = extras(call(server, "/device/receiver/login.do", "id", id, "password", "pw", "linkType", "Z")).get("token").getAsString();
        linkGuardian(server, DeviceSession.getDeviceId(app), DeviceSession.getDeviceToken(app), id, token);
        return token;
    }

    /** A client of the server stand-in's broker, as another phone connects to it. */
    public static MqttClient broker(String clientId) throws Exception {
        MqttClient client = new MqttClient(System.getProperty("emergency.mqttUrl"), clientId, new MemoryPersistence());
        client.connect();
        return client;
    }

    /** A new guardian linked to the signed-in user's device (addGuardian), its phone on the broker: the commands it gets, as they come. */
    public static List<Integer> newGuardian(EmergencyServer server, String id) throws Exception {
        addGuardian(server, id);
        List<Integer> got = new CopyOnWriteArrayList<>();
        broker(id + "-phone").subscribe("/receiver/+", 1, (topic, message) -> {
            if (topic.startsWith("/receiver/" + id + "_")) {
                got.add(JsonParser.parseString(new String(message.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject().get("cmd").getAsInt());
            }
        });
        return got;
    }

    /** Idles the main looper (the app's clock moves on) until the condition holds; false after about 30 s (a loaded machine). */
    public static boolean waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1500; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Starts UserMainService as the app does after a sign-in and waits until its MQTT client is connected and subscribed. */
    public static UserMainService startUserService() {
        AtomicBoolean connected = new AtomicBoolean();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connected.set(intent.getBooleanExtra("connected", false));
            }
        }, new IntentFilter(UserMainService.ACTION_SERVICE_CONNECTION_STATUS));
        UserMainService service = Robolectric.buildService(UserMainService.class).create().startCommand(0, 1).get();
        waitFor(connected::get);
        awaitSubscriptions();
        return service;
    }

    /** Waits until the broker has taken the user service's subscriptions asked so far. */
    public static void awaitSubscriptions() {
        AtomicBoolean subscribed = new AtomicBoolean();
        // one more subscription: once the broker acknowledges it, the service's own (asked before it) are in place
        UserMainService.getMqttClient().subscribe("/device/probe", 0, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                subscribed.set(true);
            }

            @Override
            public void onFailure(IMqttToken token, Throwable e) {
            }
        });
        waitFor(subscribed::get);
    }

    /** The device's GPS reports this place (the provider is on, as a person's phone is outdoors). */
    public static void gpsAt(double latitude, double longitude) {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(here);
        ShadowLooper.idleMainLooper();
    }

    /** Signs a user in as a person does: the login screen, id and password, the login button (the screens it opens are taken off the started list). */
    public static UserLoginActivity signIn(String id, String password) {
        Application app = RuntimeEnvironment.getApplication();
        return logIn(UserLoginActivity.class, id, password, () -> DeviceSession.getDeviceToken(app) != null);
    }

    /** Signs a guardian in as a person does: the guardian's login screen (the battery exemption it asks for granted), id and password, the login button. */
    public static ReceiverLoginActivity signInGuardian(String id, String password) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        return logIn(ReceiverLoginActivity.class, id, password, () -> DeviceSession.getReceiverToken(app) != null);
    }

    private static <T extends Activity> T logIn(Class<T> screen, String id, String password, BooleanSupplier signedIn) {
        int dialogs = ShadowDialog.getShownDialogs().size();
        T login = Robolectric.buildActivity(screen).setup().get();
        ((EditText) login.findViewById(ViewIds.idEdit)).setText(id);
        ((EditText) login.findViewById(ViewIds.passwordEdit)).setText(password);
        login.findViewById(ViewIds.loginBtn).performClick();
        waitFor(() -> signedIn.getAsBoolean() && login.isFinishing() || alertSince(dialogs) != null);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the intro guide or the start that the login hands on to
        }
        return login;
    }

    /** An installed app with a launcher screen. */
    public static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /** The next screen of that class the app started, those started before it taken off the list; null if none. */
    public static Intent nextStarted(Class<?> screen) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(screen.getName())) {
                return i;
            }
        }
        return null;
    }

    private static Dialog alertSince(int first) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= first; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(android.R.id.message) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** A loading spinner (the app's LoadingDialog: a full-window dialog holding a ProgressBar, that takes every touch) is showing. */
    public static boolean loadingShown() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0) instanceof ViewGroup spinner && spinner.getChildAt(0) instanceof ProgressBar);
    }

    /** The message of the alert (android's or appcompat's) showing on top now, or null; progress dialogs aside. */
    public static String alertShown() {
        Dialog dialog = alertSince(0);
        return dialog == null ? null : String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    /** Presses a button (android.R.id.button1 positive, button2 negative) of the alert on top. */
    public static void pressAlert(int button) {
        alertSince(0).findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }
}
