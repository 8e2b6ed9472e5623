/*
 * Defines a binder service through which clients register or remove a SecurityCallback, pass a
 * SecurityFileLockInfo to generateFileLock, and read an int from getGenerateQueueSize.
 * SecurityStub is the service end. Its onTransact checks the DESCRIPTOR token, unpacks arguments,
 * calls the abstract methods, and writes a no-exception marker plus any return value into the
 * reply. SecurityProxy is the client end and sends each call as a blocking transaction over a
 * remote IBinder. Callbacks cross as binder objects, and each info crosses framed by
 * ParcelableHelper with a presence flag.
 */
package com.lanravex.android.emergency.security;

public interface SecurityInterface extends android.os.IInterface
{
	static final String DESCRIPTOR = "com.lanravex.android.emergency.security.ISecurity";
	
	public void registerCallback(SecurityCallback callback) throws android.os.RemoteException;

	public void unregisterCallback(SecurityCallback callback) throws android.os.RemoteException;
	
	public int getGenerateQueueSize() throws android.os.RemoteException;
	
	public void generateFileLock(SecurityFileLockInfo info) throws android.os.RemoteException;

	
	abstract class SecurityStub extends android.os.Binder implements SecurityInterface
	{
		public SecurityStub()
		{
			// Registering under DESCRIPTOR lets asInterface hand back this object itself to
			// callers in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * A null binder gives null and a local binder gives the stub itself. Any other binder is
		 * wrapped in a new SecurityProxy.
		 */
		public static SecurityInterface asInterface(android.os.IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof SecurityInterface)))
			{
				return ((SecurityInterface) iin);
			}
			
			return new SecurityProxy(obj);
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
			// Only user call codes carry the token. System codes such as INTERFACE_TRANSACTION
			// arrive without one.
			if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) data.enforceInterface(DESCRIPTOR);
			
			switch (code)
			{
			case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				
			case TRANSACTION_registerCallback:
				{
					// The client's callback arrives as a binder and is wrapped by
					// CallbackStub.asInterface. A null binder becomes a null callback. For a
					// remote client each call builds a fresh CallbackProxy, so registerCallback
					// and unregisterCallback get distinct objects for the same client.
					registerCallback(SecurityCallback.CallbackStub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				
			case TRANSACTION_unregisterCallback:
				{
					unregisterCallback(SecurityCallback.CallbackStub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				
			case TRANSACTION_generateFileLock:
				{
					// The helper reads the presence flag first, so info is null when the client
					// passed null.
					SecurityFileLockInfo info = (SecurityFileLockInfo)
							ParcelableHelper.readParcelable(data, SecurityFileLockInfo.CREATOR);
					generateFileLock(info);
					reply.writeNoException();
					return true;
				}
				
			case TRANSACTION_getGenerateQueueSize:
				{
					// writeNoException must come before the int, because the proxy calls
					// readException before readInt.
					int value = getGenerateQueueSize();
					reply.writeNoException();
					reply.writeInt(value);
					return true;
				}
			}
			
			// Codes not handled above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		private static class SecurityProxy implements SecurityInterface
		{
			private android.os.IBinder binder;
			
			SecurityProxy(android.os.IBinder binder)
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
			public void registerCallback(SecurityCallback callback) throws android.os.RemoteException
			{
				// Parcels are recycled in finally, so they return to the pool even when transact
				// or readException throws.
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// Only the callback's binder is written, not any data. A null callback travels
					// as a null binder.
					_data.writeStrongInterface((android.os.IInterface) callback);
					this.binder.transact(TRANSACTION_registerCallback, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public void unregisterCallback(SecurityCallback callback) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongInterface((android.os.IInterface) callback);
					this.binder.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public int getGenerateQueueSize() throws android.os.RemoteException
			{
				android.os.Parcel data = android.os.Parcel.obtain();
				android.os.Parcel reply = android.os.Parcel.obtain();
				
				try
				{
					int _result;
					
					data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 makes this a blocking two-way call. readException rethrows any
					// exception the stub recorded, and the result int is read only after that.
					binder.transact(TRANSACTION_getGenerateQueueSize, data, reply, 0);
					reply.readException();
					_result = reply.readInt();
					
					return _result;
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void generateFileLock(SecurityFileLockInfo info) throws android.os.RemoteException
			{
				android.os.Parcel data = android.os.Parcel.obtain();
				android.os.Parcel reply = android.os.Parcel.obtain();
				
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					// Example: a null info is sent as the single int 0, and a non-null one as 1
					// followed by its seventeen fields.
					ParcelableHelper.writeParcelable(data, info, 0);
					binder.transact(TRANSACTION_generateFileLock, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
		}
		
		/**
		 * Numbering follows this list rather than the method order in the interface, so
		 * getGenerateQueueSize is +3 although it is declared before generateFileLock. Proxy and
		 * stub must agree on every value.
		 */
		static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_generateFileLock = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_getGenerateQueueSize = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
	}
	
	class ParcelableHelper
	{
		static Object readParcelable(android.os.Parcel in, android.os.Parcelable.Creator creator)
		{
			return readNullableParcelable(in, creator);
		}
		
		static void writeParcelable(android.os.Parcel out, android.os.Parcelable p, int flags)
		{
			writeNullableParcelable(out, p, flags);
		}
		
		private static Object readNullableParcelable(android.os.Parcel in, android.os.Parcelable.Creator creator)
		{
			// An int flag of 0 means null and consumes nothing more. Any other value means the
			// creator reads a full object.
			int _flag = in.readInt();
			if (_flag != 0)
			{
				return creator.createFromParcel(in);
			}
			return null;
		}
		
		private static void writeNullableParcelable(android.os.Parcel out, android.os.Parcelable p, int flags)
		{
			// A presence int of 1 or 0 is written before the object, which lets the reader tell
			// null apart from an object whose fields are all empty.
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
