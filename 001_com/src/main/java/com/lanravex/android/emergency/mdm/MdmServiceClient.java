/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.lanravex.android.emergency.mdm;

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

public class MdmServiceClient {

	private static final Logger logger = Logger.getLogger(MdmServiceClient.class);
	
	private final Context context;
	private final Intent serviceIntent;
	private IBase service;
	private boolean connected;
	private final Handler handler = new ConnectionHandler(this);
	/**
	 * Turns each remote callback into a Message on the handler, so notifications are delivered on
	 * the handler's Looper thread instead of the binder thread; the map variant carries its data
	 * in msg.obj.
	 */
	private final IBaseCallback callback = new IBaseCallback.IBaseCallbackStub() {
		public void messageCallback(int what) {
			handler.sendEmptyMessage(what);
		}
		public void messageCallbackMap(int what, Map map) throws RemoteException {
			Message msg = handler.obtainMessage(what);
			msg.obj = map;
			msg.sendToTarget();
		}
	};
	
    private final ServiceConnection connection = new ServiceConnection() {
        
        public void onServiceConnected(ComponentName className, IBinder service) {
        	MdmServiceClient.this.service = IBase.IBaseStub.asInterface(service);
			try {
				MdmServiceClient.this.service.registerCallback(MdmServiceClient.this.callback);
				// The connected flag is set only after the callback registration succeeds. On a
				// RemoteException it stays false, so every query keeps returning its fallback even
				// though the service field is already set.
				MdmServiceClient.this.connected = true;
				logger.info("remote client connected.");
			} catch(RemoteException e) {
				logger.error("", e);
			}
        }

        public void onServiceDisconnected(ComponentName className) {
        	// Clearing both the reference and the flag makes later queries return fallbacks
        	// instead of calling a dead binder.
        	MdmServiceClient.this.service = null;
        	MdmServiceClient.this.connected = false;
			logger.info("remote client disconnected.");
        }
    };
	
	public MdmServiceClient(Context context) {
		this.context = context;
		this.serviceIntent = new Intent(context, MdmService.class);
	}

	public void connect() {
		MdmSetupActivity.startService(this.context, this.serviceIntent);
		// With flags 0 the binding does not create the service itself, so the startService call
		// above must run first.
		this.context.bindService(this.serviceIntent, this.connection, 0);
	}

	public void disconnect() {
		try {
			// The service is null if no connection was ever made, in which case there is nothing
			// to unregister.
			if(this.service != null) {
				this.service.unregisterCallback(this.callback);
			}
		} catch (Exception e) {
			logger.error("", e);
		}
		// Unbinding and stopping still run when unregistering throws, because that exception is
		// caught above.
		this.context.unbindService(this.connection);
		this.context.stopService(this.serviceIntent);
	}

	public UsageRecord getCurrentUsageStat(int deviceType) {
		UsageRecord result = null;
		
		if(isConnected() && this.service != null) {
			try {
				result = this.service.getCurrentUsageStat(deviceType);
			} catch (Exception e) {
				logger.error("", e);
			}
		}
		
		return result;
	}
	
	public UsageRecord[] getCurrentUsageStats() {
		UsageRecord[] result = null;
		
		if(isConnected() && this.service != null) {
			try {
				result = this.service.getCurrentUsageStats();
			} catch (Exception e) {
				logger.error("", e);
			}
		}
		
		return result;
	}

	public long getRemainTime() {
		// -1 is returned when the client is not connected or the remote call fails.
		long result = -1;
		
		if(isConnected() && this.service != null) {
			try {
				result = this.service.getRemainTime();
			} catch (Exception e) {
				logger.error("", e);
			}
		}
		
		return result;
	}

	public boolean isConnected() {
		return this.connected;
	}

	public boolean isPolicyProcessed() {
		boolean result = false;
		
		if(isConnected() && this.service != null) {
			try {
				result = this.service.isPolicyProcessed();
			} catch (Exception e) {
				logger.error("", e);
			}
		}
		
		return result;
	}

	public void lockShutdown() {
		if(isConnected() && this.service != null) {
			try {
				this.service.lockShutdown();
			} catch (Exception e) {
				logger.error("", e);
			}
		}
	}
	

	/**
	 * Holds the client only weakly, so pending messages do not keep the client reachable.
	 */
	private static class ConnectionHandler extends Handler {
		private final WeakReference ownerRef;

		private ConnectionHandler(MdmServiceClient owner) {
			this.ownerRef = new WeakReference(owner);
		}

		public void handleMessage(Message msg) {
			MdmServiceClient owner = (MdmServiceClient) ownerRef.get();
		}
	}

}
