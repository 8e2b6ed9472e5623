package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts a module's launcher activity under Robolectric (the host of both apps) and prints each activity that
 * shows, the one it hands on to, and the texts a person sees. Run from the root:
 * {@code mvn -B -q -pl MODULE -am test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
        if (launchers.isEmpty()) {
            System.out.println("start: " + app.getPackageName() + " has no launcher activity in its manifest yet");
            return;
        }
        // what a device gives the app and Robolectric lacks (the app module's test host, where it has one)
        Method allowAsked = null;
        try {
            Class<?> host = Class.forName("com.lanravex.android.emergency.TestHost");
            host.getMethod("setUpHost").invoke(null);
            allowAsked = host.getMethod("allowAsked", Activity.class);
        } catch (ClassNotFoundException noHost) {
            // the helper app needs none
        }
        // a new phone: nothing granted yet; a person allows each thing the app asks for when it asks (the host's allowAsked)
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (asked != null) {
            shadowOf(app).denyPermissions(asked);
        }
        intent.setClassName(app, launchers.get(0).activityInfo.name);
        for (int hop = 0; intent != null && intent.getComponent() != null && hop < 5; hop++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // server replies come back to the main thread and screens hand on after a delay: give them a few seconds
            for (int wait = 0; wait < 50 && (allowAsked != null && (boolean) allowAsked.invoke(null, activity) || shadowOf(activity).peekNextStartedActivity() == null); wait++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            System.out.println("start: " + type.getName() + (activity.isFinishing() ? " (finished)" : " (showing)"));
            printTexts(activity.getWindow().getDecorView());
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                System.out.println("start:   started service " + s.getComponent());
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("start:   \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
