/*
 * Defines the binder contract for calls sent back to a client, along with both ends of it.
 * CallbackStub unpacks incoming transactions and dispatches them to the three abstract callback
 * methods. CallbackProxy packs the same arguments into a Parcel and sends them over a remote
 * IBinder, and asInterface decides which end a caller gets. Each proxy method and its stub case
 * must write and read the same values in the same order under the same transaction code, starting
 * with the DESCRIPTOR token. CallbackParcelableHelper frames a possibly null SecurityFileLockInfo
 * with a presence flag.
 */
package com.lanravex.android.emergency.security;

import java.util.Map;

public interface SecurityCallback extends android.os.IInterface
{
	/**
	 * Every proxy call writes this token first, and onTransact checks it with enforceInterface.
	 * Both ends must hold the same string, or incoming calls are rejected.
	 */
	final static String DESCRIPTOR = "com.lanravex.android.emergency.security.ISecurityCallback";
	
	public void messageCallback(int what) throws android.os.RemoteException;
	
	public void messageCallbackMap(int what, Map data) throws android.os.RemoteException;
	
	public void onFileLockStatus(SecurityFileLockInfo info) throws android.os.RemoteException;
	
	abstract class CallbackStub extends android.os.Binder implements SecurityCallback
	{
		public CallbackStub()
		{
			// Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
			// return it directly when caller and callback share a process.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * A null binder gives null. A binder that is local to this process yields the stub itself,
		 * so calls run as plain method calls. Any other binder is wrapped in a new CallbackProxy.
		 */
		public static SecurityCallback asInterface(android.os.IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof SecurityCallback)))
			{
				return (SecurityCallback) iin;
			}
			
			return new CallbackProxy(obj);
		}
		
		@Override
		public android.os.IBinder asBinder()
		{
			return this;
		}
		
		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
		throws android.os.RemoteException
		{
			// Only user call codes carry the interface token. System codes such as
			// INTERFACE_TRANSACTION arrive without one, so checking them would fail.
			if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION)
				data.enforceInterface(DESCRIPTOR);
			
			switch (code)
			{
			case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				
			case TRANSACTION_messageCallback:
				{
					int what = data.readInt();
					this.messageCallback(what);
					reply.writeNoException();
					return true;
				}
				
			case TRANSACTION_messageCallbackBundle:
				{
					int what = data.readInt();
					// The stub's class loader is passed so that custom value types stored in the
					// map can be rebuilt.
					Map map = data.readHashMap(this.getClass().getClassLoader());
					this.messageCallbackMap(what, map);
					reply.writeNoException();
					return true;
				}
				
			case TRANSACTION_onFileLockStatus:
				{
					// The helper reads the leading presence flag first, so info is null when the
					// sender passed null.
					SecurityFileLockInfo info = (SecurityFileLockInfo)
							CallbackParcelableHelper.readParcelable(data, SecurityFileLockInfo.CREATOR);
					this.onFileLockStatus(info);
					reply.writeNoException();
					return true;
				}
			}
			
			// Codes not handled above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		private static class CallbackProxy implements SecurityCallback
		{
			private android.os.IBinder binder;
			
			CallbackProxy(android.os.IBinder binder)
			{
				this.binder = binder;
			}
			
			@Override
			public android.os.IBinder asBinder()
			{
				return this.binder;
			}
			
			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			
			@Override
			public void messageCallback(int what) throws android.os.RemoteException
			{
				// Parcels come from a shared pool and are recycled in finally, so they go back
				// even when transact or readException throws.
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(what);
					
					// Flags 0 makes this a two-way call, so the caller blocks until the remote
					// method returns. readException then rethrows any exception the stub wrote in
					// place of writeNoException.
					this.binder.transact(TRANSACTION_messageCallback, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public void messageCallbackMap(int what, Map data) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(what);
					_data.writeMap(data);
					
					this.binder.transact(TRANSACTION_messageCallbackBundle, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public void onFileLockStatus(SecurityFileLockInfo info) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					CallbackParcelableHelper.writeParcelable(_data, info, 0);
					
					this.binder.transact(TRANSACTION_onFileLockStatus, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
		}
		
		/**
		 * Codes are assigned by position from FIRST_CALL_TRANSACTION. Proxy and stub must agree on
		 * them, so renumbering breaks calls between processes that hold different values.
		 */
		static final int TRANSACTION_messageCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_messageCallbackBundle = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onFileLockStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
	}
	
	class CallbackParcelableHelper
	{
		static Object readParcelable(android.os.Parcel in, android.os.Parcelable.Creator creator)
		{
			return readNullableParcelable(in, creator);
		}
		
		static void writeParcelable(android.os.Parcel out, android.os.Parcelable p, int flags)
		{
			writeNullableParcelable(out, p, flags);
		}
		
		/**
		 * An int flag of 0 means null, and no further bytes are consumed. Any other value means a
		 * full object follows, which the creator builds.
		 */
		private static Object readNullableParcelable(android.os.Parcel in, android.os.Parcelable.Creator creator)
		{
			int _flag = in.readInt();
			if (_flag != 0)
			{
				return creator.createFromParcel(in);
			}
			return null;
		}
		
		private static void writeNullableParcelable(android.os.Parcel out, android.os.Parcelable p, int flags)
		{
			// Example: a null info writes just the int 0, while a non-null one writes 1 followed
			// by the object's own fields.
			if (p != null)
			{
				out.writeInt(1);
				p.writeToParcel(out, flags);
			}
			else
			{
				out.writeInt(0);
			}
		}
	}
}
