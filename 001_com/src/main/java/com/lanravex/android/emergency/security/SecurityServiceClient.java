/*
 * Binds to SecurityService and passes its calls and callbacks to one ConnectionListener. connect
 * starts the service and then binds to it; on connection the callback stub is registered,
 * connected is set and onConnected is posted to the handler. Callbacks from the service are turned
 * into Handler messages, so the listener runs on the thread whose Looper the handler was built
 * with, and only message code 1 reaches it as a file lock status. generateFileLock and
 * getGenerateQueueSize work only while connected; disconnect unregisters the callback and then
 * unbinds.
 */
package com.lanravex.android.emergency.security;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.apache.log4j.Logger;

public class SecurityServiceClient {
    private static final Logger logger = Logger.getLogger(SecurityServiceClient.class);
    private final Context context;
    private final Intent serviceIntent;
    private SecurityInterface service;
    /**
     * Set only after registerCallback succeeds and cleared in onServiceDisconnected; the
     * remote-call methods check it together with service.
     */
    private boolean connected;
    private final ConnectionListener listener;
    /**
     * Built with Handler's no-argument constructor, so the client must be created on a thread that
     * has a Looper, and messages are handled on that thread.
     */
    private final Handler handler = new WeakHandler(this);

    private final SecurityCallback callback = new SecurityCallback.CallbackStub() {
        @Override
        public void messageCallback(int what) {
            // Every code is forwarded, but WeakHandler handles only code 1, so any other code is
            // dropped.
            handler.sendEmptyMessage(what);
        }

        @Override
        public void messageCallbackMap(int what, Map params) throws RemoteException {
            Message msg = handler.obtainMessage(what);
            msg.obj = params;
            msg.sendToTarget();
        }

        @Override
        public void onFileLockStatus(SecurityFileLockInfo lockInfo) {
            logger.debug("lockInfo >> " + lockInfo);

            // With no listener there is nobody to deliver the status to, so no message is sent.
            if(listener != null) {
                Message msg = handler.obtainMessage(1);
                msg.obj = lockInfo;
                msg.sendToTarget();
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder ib) {
            service = SecurityInterface.SecurityStub.asInterface(ib);

            try {
                service.registerCallback(callback);

                connected = true;

                logger.info("remote client connected.");

                // Posted rather than called directly, so onConnected runs on the handler's thread
                // just as onFileLockStatus does.
                handler.post(this::notifyConnected);
            } catch (RemoteException e) {
                // If registration fails, connected stays false and the listener is never told of
                // the connection.
                logger.error("", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            connected = false;

            logger.info("remote client disconnected.");

            handler.post(this::notifyDisconnected);
        }

        private void notifyConnected() {
            if (listener != null)
                listener.onConnected();
        }

        private void notifyDisconnected() {
            if (listener != null)
                listener.onDisconnected();
        }
    };

    public SecurityServiceClient(Context context, ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
        this.serviceIntent = new Intent(context, SecurityService.class);
    }

    public void connect() {
        SecurityService.startService(context, serviceIntent);

        // A flags value of 0 does not create the service on bind, which is why the service is
        // started first and the binding then attaches to it.
        context.bindService(serviceIntent, connection, 0);
    }

    public void disconnect() {
        // Each step has its own try, so a failing unregister still lets the unbind run; unbinding
        // when not bound throws and is only logged.
        try {
            if (this.service != null) {
                this.service.unregisterCallback(callback);
            }
        } catch (Exception e) {
            logger.error("",e);
        }

        try {
            context.unbindService(connection);
        } catch (Exception e) {
            logger.error("",e);
        }
    }

    /**
     * Returns true only when connected and the remote call did not throw; false means the request
     * was not delivered.
     */
    public boolean generateFileLock(SecurityFileLockInfo lockInfo) {
        if (connected && service != null) {
            try {
                service.generateFileLock(lockInfo);
            } catch (Exception e) {
                logger.error("", e);
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Returns -1 both when not connected and when the remote call throws, so -1 never means a real
     * queue size.
     */
    public int getGenerateQueueSize() {
        if (connected && service != null) {
            try {
                return service.getGenerateQueueSize();
            } catch (Exception e) {
                logger.error("", e);
            }
        }

        return -1;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Holds the client weakly so pending messages do not keep it alive; once it has been
     * collected, messages are ignored.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference owner;

        private WeakHandler(SecurityServiceClient owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            SecurityServiceClient instance = (SecurityServiceClient) owner.get();

            if (instance == null)
                return;

            // Acts only on code 1, whose obj is the SecurityFileLockInfo set in onFileLockStatus.
            if (msg.what == 1 && instance.listener != null) {
                instance.listener.onFileLockStatus((SecurityFileLockInfo)msg.obj);
            }
        }
    }

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();

        void onFileLockStatus(SecurityFileLockInfo lockInfo);
    }
}
