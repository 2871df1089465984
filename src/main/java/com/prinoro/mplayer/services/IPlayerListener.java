/*
 * Binder callback interface for player events. Stub turns incoming transactions into calls on a
 * local implementation, and Proxy turns calls into transactions on a remote binder. Each method
 * has its own transaction code, and Proxy writes the interface token and then the arguments in
 * exactly the order onTransact reads them, so both sides must change together. Every Proxy call is
 * sent with FLAG_ONEWAY, so the caller does not wait and no reply parcel is used. A PlayerState
 * travels behind an int flag so that null can be sent.
 */
package com.prinoro.mplayer.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPlayerListener extends IInterface {
	void onPlaying(long id) throws RemoteException;

	void onProgress(int progress) throws RemoteException;

	void onPaused() throws RemoteException;

	void onResumed() throws RemoteException;

	void onStopped() throws RemoteException;

	void onError(int what, int extra) throws RemoteException;

	void onState(PlayerState state) throws RemoteException;

	public static abstract class Stub extends Binder implements
			IPlayerListener {
		/**
		 * Written as the interface token by Proxy and checked by enforceInterface in onTransact;
		 * both processes must use the same string.
		 */
		private static final String DESCRIPTOR = "com.prinoro.mplayer.services.IPlayerListener";

		/**
		 * Codes follow method order, so inserting or reordering entries changes the meaning of
		 * codes sent by the other process.
		 */
		static final int TRANSACTION_onPlaying = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_onProgress = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_onPaused = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_onResumed = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_onStopped = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_onState = IBinder.FIRST_CALL_TRANSACTION + 6;
		
		public Stub() {
			// Registering here lets queryLocalInterface in the same process return this object
			// directly.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IPlayerListener
		 * interface, generating a proxy if needed.
		 */
		public static IPlayerListener asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			
			// In the same process the object is used directly, with no parceling; otherwise calls
			// go through a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IPlayerListener) {
				return (IPlayerListener) iin;
			}
			return new IPlayerListener.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Answers the standard query for the interface descriptor.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onPlaying: {
				// Reads and checks the interface token before any argument;
				// Parcel.enforceInterface throws SecurityException on a mismatch.
				data.enforceInterface(DESCRIPTOR);
				long id = data.readLong();
				onPlaying(id);
				return true;
			}
			
			case TRANSACTION_onProgress: {
				data.enforceInterface(DESCRIPTOR);
				int progress = data.readInt();
				onProgress(progress);
				return true;
			}

			case TRANSACTION_onPaused: {
				data.enforceInterface(DESCRIPTOR);
				onPaused();
				return true;
			}

			case TRANSACTION_onResumed: {
				data.enforceInterface(DESCRIPTOR);
				onResumed();
				return true;
			}

			case TRANSACTION_onStopped: {
				data.enforceInterface(DESCRIPTOR);
				onStopped();
				return true;
			}

			case TRANSACTION_onError: {
				data.enforceInterface(DESCRIPTOR);
				int what = data.readInt();
				// Read in the order Proxy.onError writes them: what, then extra.
				int extra = data.readInt();
				onError(what, extra);
				return true;
			}
			
			case TRANSACTION_onState: {
				data.enforceInterface(DESCRIPTOR);
				PlayerState state = null;
				// A zero flag means null; any other value means a PlayerState follows.
				if (0 != data.readInt())
					state = PlayerState.CREATOR.createFromParcel(data);
				onState(state);
				return true;
			}
			}

			// Unknown codes fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IPlayerListener {
			/**
			 * Binder of the remote listener that receives every call.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onPlaying(long id) throws RemoteException {
				// The parcel comes from a pool and is recycled in finally even when transact
				// throws.
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(id);
					// One-way calls carry no reply, so null is passed for it.
					mRemote.transact(TRANSACTION_onPlaying, _data, null, IBinder.FLAG_ONEWAY);
				} 
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onProgress(int progress) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(progress);
					mRemote.transact(TRANSACTION_onProgress, _data, null, IBinder.FLAG_ONEWAY);
				} 
				finally {
					_data.recycle();
				}
			}
			
			@Override
			public void onPaused() throws RemoteException {
			    Parcel _data = Parcel.obtain();
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                mRemote.transact(TRANSACTION_onPaused, _data, null, IBinder.FLAG_ONEWAY);
	            } finally {
	                _data.recycle();
	            }
			}

			@Override
			public void onResumed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onResumed, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
			}

			@Override
			public void onStopped() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onStopped, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
			}

			@Override
			public void onError(int what, int extra) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(what);
                    // Written as what, then extra, matching the read order in onTransact.
                    _data.writeInt(extra);
                    mRemote.transact(TRANSACTION_onError, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
			}

			@Override
			public void onState(PlayerState state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 followed by the state, or 0 alone for null, mirroring the read in
                    // onTransact.
                    if (state != null) {
                        _data.writeInt(1);
                        state.writeToParcel(_data, 0);
                    }
                    else {
                    	_data.writeInt(0);
                    }
                    
                    mRemote.transact(TRANSACTION_onState, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
			}
		}
	}
}
