// Stand-in for ActivityManager.getRunningServices on the host (Robolectric lists only what a test sets): the app's
// services that run now (ShadowRunningService), after those set. Extends Robolectric's ShadowActivityManager where
// registered (robolectric.properties).
package stubs.host;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.Process;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowRunningServices extends ShadowActivityManager {

    @Implementation
    @Override
    protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>(super.getRunningServices(maxNum));
        for (ComponentName name : ShadowRunningService.running()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = name;
            info.process = name.getPackageName();
            info.pid = Process.myPid();
            info.uid = Process.myUid();
            info.started = true;
            list.add(info);
        }
        return list.subList(0, Math.min(maxNum, list.size()));
    }
}
