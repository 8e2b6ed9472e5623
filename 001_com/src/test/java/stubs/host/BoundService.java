// Stand-in for the system's binding of one of the app's own services (Robolectric binds none): the binder handed to
// the app's connection; when the app first asks it for its interface, the service (the running one, else one created and
// started, as a device does for the app's startForegroundService and bindService) answers with its own binder (onBind).
// Given in TestHost.setUpHost.
package stubs.host;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import org.robolectric.Robolectric;

public class BoundService extends Binder {
    private final Class<? extends Service> type;
    private final Intent intent;
    private IBinder bound;

    public BoundService(Context context, Class<? extends Service> type) {
        this.type = type;
        this.intent = new Intent(context, type);
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        if (bound == null) {
            Service running = ShadowRunningService.running(type);
            bound = (running != null ? running : Robolectric.buildService(type, intent).create().startCommand(0, 1).get()).onBind(intent);
        }
        return bound.queryLocalInterface(descriptor);
    }
}
