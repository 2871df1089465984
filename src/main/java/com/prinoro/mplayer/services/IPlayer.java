/*
 * Carries the player's commands across Binder along one fixed path. A Proxy method opens a parcel
 * with obtain, which writes the interface token, then appends its arguments and hands the parcel
 * to call, which transacts and reads the reply header. In the player, Stub.onTransact checks the
 * token, reads the arguments back in the same order, invokes the abstract method and writes a
 * success header. The two ends share only DESCRIPTOR and the transaction codes, so a new command
 * needs a code, a case in onTransact and a Proxy method that agree on argument order. asInterface
 * returns the Stub itself when the binder is local, so such calls skip parceling.
 */
package com.prinoro.mplayer.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Command interface a UI calls on the player across Binder, written in the form AIDL generates.
 * Every call is two-way, so a Proxy caller waits for the player and sees its exceptions.
 */
public interface IPlayer extends IInterface {
	void playSongInCurrentList(int pos) throws RemoteException;

	void playFullSongList(int pos) throws RemoteException;

	void playSongList(int pos, long[] songList) throws RemoteException;

	void previous() throws RemoteException;

	void next() throws RemoteException;

	void setRepeating(int type) throws RemoteException;

	void setShuffling(boolean shuffle) throws RemoteException;

	void pause() throws RemoteException;

	void resume() throws RemoteException;

	void seekTo(int msec) throws RemoteException;

	void registerListener(IPlayerListener cb) throws RemoteException;

	void unregisterListener(IPlayerListener cb) throws RemoteException;

	public static abstract class Stub extends Binder implements IPlayer {
		private static final String DESCRIPTOR = "com.prinoro.mplayer.services.IPlayer";

		/**
		 * The codes run consecutively from FIRST_CALL_TRANSACTION, and onTransact's range check
		 * uses only the first and last of them. A new command must therefore take the next number
		 * after unregisterListener, and the check must be widened to include it.
		 */
		static final int TRANSACTION_playSongInCurrentList = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_playFullSongList = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_playSongList = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_previous = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_next = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_setRepeating = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_setShuffling = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_resume = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_seekTo = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_unregisterListener = IBinder.FIRST_CALL_TRANSACTION + 11;

		public Stub() {
			// Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface find
			// this object.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IPlayer interface, generating a proxy if needed.
		 */
		public static IPlayer asInterface(IBinder obj) {
			// A null binder yields null rather than a Proxy.
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// Only a local object that implements IPlayer is returned as it is; any other binder
			// is wrapped in a new Proxy.
			if (iin != null && iin instanceof IPlayer) {
				return (IPlayer) iin;
			}
			return new IPlayer.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				// Answers the framework's descriptor query without invoking any command.
				reply.writeString(DESCRIPTOR);
				return true;
			}
			if (code < TRANSACTION_playSongInCurrentList || code > TRANSACTION_unregisterListener) {
				// Unknown codes are left to Binder's own handling.
				return super.onTransact(code, data, reply, flags);
			}
			// Throws a SecurityException when the parcel does not start with the token that
			// Proxy.obtain writes.
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
			case TRANSACTION_playSongInCurrentList:
				playSongInCurrentList(data.readInt());
				break;
			case TRANSACTION_playFullSongList:
				playFullSongList(data.readInt());
				break;
			case TRANSACTION_playSongList: {
				// pos is read before the array because Proxy writes them in that order; swapping
				// either side would misread both values.
				int pos = data.readInt();
				playSongList(pos, data.createLongArray());
				break;
			}
			case TRANSACTION_previous:
				previous();
				break;
			case TRANSACTION_next:
				next();
				break;
			case TRANSACTION_setRepeating:
				setRepeating(data.readInt());
				break;
			case TRANSACTION_setShuffling:
				// Booleans travel as an int: Proxy writes 1 or 0, and any nonzero value reads as
				// true.
				setShuffling(data.readInt() != 0);
				break;
			case TRANSACTION_pause:
				pause();
				break;
			case TRANSACTION_resume:
				resume();
				break;
			case TRANSACTION_seekTo:
				seekTo(data.readInt());
				break;
			case TRANSACTION_registerListener:
				// A null binder becomes a null listener.
				registerListener(IPlayerListener.Stub.asInterface(data.readStrongBinder()));
				break;
			case TRANSACTION_unregisterListener:
				unregisterListener(IPlayerListener.Stub.asInterface(data.readStrongBinder()));
				break;
			}
			// Reached only when the command returned normally; this is the header that
			// readException in Proxy.call checks.
			reply.writeNoException();
			return true;
		}

		/**
		 * Marshals each call into a Parcel and sends it to a player in another process.
		 */
		private static class Proxy implements IPlayer {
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

			/**
			 * Sends one call and waits for its reply; an exception the player threw is rethrown
			 * here by readException.
			 */
			private void call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					mRemote.transact(code, data, reply, 0);
					reply.readException();
				} finally {
					// Both parcels are recycled even when transact or readException throws, so a
					// caller must not touch its data parcel after call.
					reply.recycle();
					data.recycle();
				}
			}

			private Parcel obtain() {
				Parcel data = Parcel.obtain();
				// Every outgoing parcel starts with this token, which onTransact's
				// enforceInterface requires.
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			private void callInt(int code, int value) throws RemoteException {
				Parcel data = obtain();
				data.writeInt(value);
				call(code, data);
			}

			@Override
			public void playSongInCurrentList(int pos) throws RemoteException {
				callInt(TRANSACTION_playSongInCurrentList, pos);
			}

			@Override
			public void playFullSongList(int pos) throws RemoteException {
				callInt(TRANSACTION_playFullSongList, pos);
			}

			@Override
			public void playSongList(int pos, long[] songList) throws RemoteException {
				Parcel data = obtain();
				data.writeInt(pos);
				data.writeLongArray(songList);
				call(TRANSACTION_playSongList, data);
			}

			@Override
			public void previous() throws RemoteException {
				call(TRANSACTION_previous, obtain());
			}

			@Override
			public void next() throws RemoteException {
				call(TRANSACTION_next, obtain());
			}

			@Override
			public void setRepeating(int type) throws RemoteException {
				callInt(TRANSACTION_setRepeating, type);
			}

			@Override
			public void setShuffling(boolean shuffle) throws RemoteException {
				callInt(TRANSACTION_setShuffling, shuffle ? 1 : 0);
			}

			@Override
			public void pause() throws RemoteException {
				call(TRANSACTION_pause, obtain());
			}

			@Override
			public void resume() throws RemoteException {
				call(TRANSACTION_resume, obtain());
			}

			@Override
			public void seekTo(int msec) throws RemoteException {
				callInt(TRANSACTION_seekTo, msec);
			}

			@Override
			public void registerListener(IPlayerListener cb) throws RemoteException {
				Parcel data = obtain();
				// A null listener is sent as a null binder, which the Stub turns back into null.
				data.writeStrongBinder(cb != null ? cb.asBinder() : null);
				call(TRANSACTION_registerListener, data);
			}

			@Override
			public void unregisterListener(IPlayerListener cb) throws RemoteException {
				Parcel data = obtain();
				data.writeStrongBinder(cb != null ? cb.asBinder() : null);
				call(TRANSACTION_unregisterListener, data);
			}
		}
	}
}
