// Stand-in for what the system knows of the app's running services, on the host (Robolectric keeps no such list): a
// service that was created and neither destroyed nor stopped by itself is running. Read by ShadowRunningServices
// (ActivityManager.getRunningServices). Extends Robolectric's ShadowService where registered (robolectric.properties).
package stubs.host;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

@Implements(Service.class)
public class ShadowRunningService extends ShadowService {
    /** each running service and the application (the test's process) it runs in */
    private static final Map<Service, Application> RUNNING = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private Service service;

    @Implementation
    protected void onCreate() {
        RUNNING.put(service, RuntimeEnvironment.getApplication());
    }

    @Implementation
    @Override
    protected void onDestroy() {
        RUNNING.remove(service);
        super.onDestroy();
    }

    @Implementation
    @Override
    protected void stopSelf() {
        RUNNING.remove(service);
        super.stopSelf();
    }

    /** The same for an accessibility service, whose own Robolectric shadow would not be a ShadowRunningService (the app uses none of its calls). */
    @Implements(AccessibilityService.class)
    public static class Accessibility extends ShadowRunningService {
    }

    /** The running service of that class in this application, or null. */
    static Service running(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        synchronized (RUNNING) {
            return RUNNING.keySet().stream().filter(s -> s.getClass() == type && RUNNING.get(s) == app).findFirst().orElse(null);
        }
    }

    /** The services running in this application now. */
    static List<ComponentName> running() {
        List<ComponentName> names = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        synchronized (RUNNING) {
            RUNNING.forEach((service, in) -> {
                if (in == app) {
                    names.add(new ComponentName(app, service.getClass()));
                }
            });
        }
        return names;
    }
}
