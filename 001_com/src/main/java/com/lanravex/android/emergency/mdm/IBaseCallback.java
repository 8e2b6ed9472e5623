/*
 * Defines the reverse Binder channel through which the service pushes messages to registered
 * clients, either as a plain int or as an int id with a string map. IBaseCallbackStub runs in the
 * receiving process and dispatches transaction codes 1 and 2 to the two methods.
 * IBaseCallbackProxy is used by the sender and marshals the same arguments in the same order.
 * asInterface returns the local stub when both ends share a process and a proxy otherwise.
 */
package com.lanravex.android.emergency.mdm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IBaseCallback extends IInterface {
	public static final String DESCRIPTOR = "com.lanravex.android.emergency.mdm.IBaseCallback";

	public void messageCallback(int message) throws RemoteException;

	public void messageCallbackMap(int messageId, Map<String, String> map) throws RemoteException;

	static abstract class IBaseCallbackStub extends Binder implements IBaseCallback {
		static final int TRANSACTION_messageCallback = 1;
		static final int TRANSACTION_messageCallbackMap = 2;

		public IBaseCallbackStub() {
			this.attachInterface( this, DESCRIPTOR);
		}

		public static IBaseCallback asInterface( IBinder obj) {
			if (obj == null) return null;

			IInterface iface = obj.queryLocalInterface( DESCRIPTOR);
			if ((iface != null) && (iface instanceof IBaseCallback)) {
				return (IBaseCallback) iface;
			}
			return new IBaseCallbackProxy( obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if ((code >= 1) && (code <= 16777215)) {
				data.enforceInterface( DESCRIPTOR);
			}

			switch (code) {
				case 1598968902:
					reply.writeString( DESCRIPTOR);
					return true;

				case TRANSACTION_messageCallback:
					messageCallback( data.readInt());
					reply.writeNoException();
					return true;
					
					
				case TRANSACTION_messageCallbackMap:
					// readHashMap uses this stub class's class loader to rebuild the values, and
					// the map always arrives as a HashMap whatever Map type the sender passed.
					messageCallbackMap(data.readInt(), data.readHashMap( getClass().getClassLoader()));
					reply.writeNoException();
					return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class IBaseCallbackProxy implements IBaseCallback {
			private IBinder remote;

			IBaseCallbackProxy(IBinder b) {
				this.remote = b;
			}

			public IBinder asBinder() {
				return this.remote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public void messageCallback(int message) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken( DESCRIPTOR);
					_data.writeInt( message);
					// Flags 0 make this a blocking call: the sender waits until the receiver has
					// run messageCallback and replied.
					this.remote.transact( TRANSACTION_messageCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			
			
			public void messageCallbackMap(int messageId, Map<String, String> map) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken( DESCRIPTOR);
					_data.writeInt( messageId);
					// writeMap writes the entry count and then each key and value. A null map is
					// written as -1 and arrives as null.
					_data.writeMap(map);
					this.remote.transact( TRANSACTION_messageCallbackMap, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
