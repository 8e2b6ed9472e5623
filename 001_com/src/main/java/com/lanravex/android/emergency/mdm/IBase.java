/*
 * Defines a Binder interface to a remote service using the standard stub and proxy pattern.
 * Clients register IBaseCallback objects, request lockShutdown, and ask whether the policy is
 * processed, how much time remains, and for usage records. IBaseStub runs on the service side:
 * onTransact decodes each transaction code and calls the matching method. IBaseProxy runs on the
 * client side: it writes the same codes and arguments into a Parcel and reads the reply in the
 * same order. ParcelUtil handles a single nullable Parcelable by writing a presence marker before
 * it.
 */
package com.lanravex.android.emergency.mdm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IBase extends IInterface {
	/**
	 * Both sides write and check this token. If the strings differ, enforceInterface rejects every
	 * call.
	 */
	public static final String DESCRIPTOR = "com.lanravex.android.emergency.mdm.IBase";

	public void registerCallback(IBaseCallback callback) throws RemoteException;
	public void unregisterCallback(IBaseCallback callback) throws RemoteException;

	public void lockShutdown() throws RemoteException;
	public boolean isPolicyProcessed() throws RemoteException;
	public long getRemainTime() throws RemoteException;
	public UsageRecord[] getCurrentUsageStats() throws RemoteException;
	public UsageRecord getCurrentUsageStat( int position) throws RemoteException;


	static abstract class IBaseStub extends Binder implements IBase {

		/**
		 * Codes 1 to 7 must match between stub and proxy; renumbering either side breaks clients
		 * built against the other.
		 */
		static final int TRANSACTOIN_getRemainTime = 5;
		private static final int TRANSACTION_getCurrentUsageStats = 6;
		private static final int TRANSACTION_getCurrentUsageStat = 7;



		static final int TRANSACTION_lockShutdown = 3;
		static final int TRANSACTION_isPolicyProcessed = 4;


		static final int TRANSACTION_registerCallback = 1;
		static final int TRANSACTION_unregisterCallback = 2;


		public IBaseStub() {
			this.attachInterface( this, DESCRIPTOR);
		}

		/**
		 * Returns the object itself when the binder lives in this process, which avoids a Parcel
		 * round trip. Otherwise it wraps the binder in IBaseProxy. A null binder gives null.
		 */
		public static IBase asInterface( IBinder obj) {
			if (obj == null) return null;

			IInterface iface = obj.queryLocalInterface( DESCRIPTOR);
			if ((iface != null) && (iface instanceof IBase)) {
				return (IBase) iface;
			}
			return new IBaseProxy( obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Only user codes, from FIRST_CALL_TRANSACTION (1) to LAST_CALL_TRANSACTION
			// (16777215), carry an interface token. System codes such as the descriptor query do
			// not.
			if ((code >= 1) && (code <= 16777215)) {
				data.enforceInterface( DESCRIPTOR);
			}

			switch (code) {
				// This is Binder's INTERFACE_TRANSACTION, the system query for the interface
				// descriptor.
				case 1598968902:
					reply.writeString( DESCRIPTOR);
					return true;

				case TRANSACTION_registerCallback:
					// The callback arrives as a binder and is turned back into an IBaseCallback,
					// which is a proxy when it comes from another process.
					registerCallback( IBaseCallback.IBaseCallbackStub.asInterface( data.readStrongBinder()));
					reply.writeNoException();
					return true;

				case TRANSACTION_unregisterCallback:
					unregisterCallback( IBaseCallback.IBaseCallbackStub.asInterface( data.readStrongBinder()));
					reply.writeNoException();
					return true;

				case TRANSACTION_lockShutdown:
					lockShutdown();
					reply.writeNoException();
					return true;

				case TRANSACTOIN_getRemainTime:
					long remainTime = getRemainTime();
					reply.writeNoException();
					reply.writeLong( remainTime);
					return true;

				case TRANSACTION_isPolicyProcessed:
					boolean isProcessed = isPolicyProcessed();
					reply.writeNoException();
					// The boolean travels as an int, 1 or 0, and the proxy reads any non-zero
					// value as true.
					reply.writeInt( isProcessed ? 1 : 0);
					return true;

				case TRANSACTION_getCurrentUsageStats: 	// 6
					UsageRecord[] current = getCurrentUsageStats();
					reply.writeNoException();
					// writeTypedArray writes the length, or -1 for a null array, followed by each
					// element with its own null marker; createTypedArray on the proxy reads the
					// same layout.
					reply.writeTypedArray(current, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					return true;

				case TRANSACTION_getCurrentUsageStat:	// 7
					int position;
					position = data.readInt();
					UsageRecord current1 = getCurrentUsageStat(position);
					reply.writeNoException();
					// A single record is written through ParcelUtil with a 1 or 0 marker so that
					// null can be returned. The proxy must read it with ParcelUtil.readParcelable
					// for the layout to match.
					ParcelUtil.writeParcelable(reply, current1, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class IBaseProxy implements IBase {
			private IBinder remote;

			IBaseProxy(IBinder b) {
				this.remote = b;
			}

			public IBinder asBinder() {
				return this.remote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public void lockShutdown() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// The proxy writes in the order onTransact reads: the interface token first,
					// then any parameters.
					_data.writeInterfaceToken( DESCRIPTOR);
					this.remote.transact( TRANSACTION_lockShutdown, _data, _reply, 0);
					// readException rethrows any exception the service wrote into the reply header
					// before a result is read.
					_reply.readException();
				} finally {
					// Both parcels are recycled in finally, so they go back to the pool even when
					// transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean isPolicyProcessed() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken( DESCRIPTOR);
					this.remote.transact( TRANSACTION_isPolicyProcessed, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void registerCallback(IBaseCallback callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken( DESCRIPTOR);
					// writeStrongInterface writes the callback's binder, or null for a null
					// callback, and the stub reads it back with readStrongBinder.
					_data.writeStrongInterface( callback);
					this.remote.transact( TRANSACTION_registerCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void unregisterCallback(IBaseCallback callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken( DESCRIPTOR);
					_data.writeStrongInterface( callback);
					this.remote.transact( TRANSACTION_unregisterCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public long getRemainTime() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken( DESCRIPTOR);
					this.remote.transact( TRANSACTOIN_getRemainTime, _data, _reply, 0);
					_reply.readException();
					return _reply.readLong();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public UsageRecord[] getCurrentUsageStats() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken( DESCRIPTOR);
					this.remote.transact( TRANSACTION_getCurrentUsageStats, _data, _reply, 0);
					_reply.readException();
					return _reply.createTypedArray(UsageRecord.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public UsageRecord getCurrentUsageStat( int position) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken( DESCRIPTOR);
					_data.writeInt(position);
					this.remote.transact( TRANSACTION_getCurrentUsageStat, _data, _reply, 0);
					_reply.readException();
					// The cast is needed because ParcelUtil returns Object. The result is null
					// when the service wrote a 0 marker.
					return (UsageRecord) ParcelUtil.readParcelable(_reply, UsageRecord.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	static class ParcelUtil {
		static void writeParcelable(Parcel out, Parcelable value, int parcelableFlags){
			writeParcelableValue(out, value, parcelableFlags);
		}

		static Object readParcelable(Parcel in, Parcelable.Creator cr){
			return readParcelableValue(in, cr);
		}

		private static Object readParcelableValue(Parcel in, Parcelable.Creator cr) {
			// A leading 0 means null; any other value means a record follows and the creator reads
			// it.
			if (in.readInt() != 0) {
				return cr.createFromParcel(in);
			} else {
				return null;
			}
		}

		private static void writeParcelableValue(Parcel out, Parcelable val, int flags) {
			if (val!=null) {
				out.writeInt(1);
				val.writeToParcel(out, flags );
			} else {
				out.writeInt(0);
			}
		}
	}
}
