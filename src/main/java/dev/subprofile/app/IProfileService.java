/*
 * Defines a Binder IPC contract for a service that lists apps and loads their icons, freezes and
 * thaws them, locks, wipes the profile and sets a freeze schedule. On the calling side, Proxy
 * writes the interface token and the arguments into a Parcel, sends it through the remote binder
 * under a fixed transaction code, and decodes the reply. On the serving side, Stub.onTransact
 * reads the same layout back, calls the implementation and writes the result. Both sides must
 * agree on codes, argument order and encoding. _Parcel supplies the null-flag encoding used for
 * bitmaps and lists, and Default returns neutral values.
 */
package dev.subprofile.app;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface for controlling apps inside the private profile.
 */
public interface IProfileService extends IInterface {

	/**
	 * Serves as the interface token that every Proxy call writes and that onTransact checks with
	 * enforceInterface. It is also the key asInterface uses to find a same-process implementation,
	 * so both ends must use the identical string.
	 */
	public static final String DESCRIPTOR = "dev.subprofile.app.IProfileService";

	/**
	 * setFrozen, setFileSharing, setSchedule and lockNow do not declare RemoteException. Their
	 * Proxy versions still let binder failures escape by rethrowing them unchecked.
	 */
	boolean setFrozen(String packageName, boolean frozen);
	void thawFor(String packageName, int minutes) throws RemoteException;
	void setFileSharing(boolean enabled);
	void setSchedule(boolean enabled, int freezeMin, int thawMin);
	void wipeProfile() throws RemoteException;
	boolean hasOwnLock() throws RemoteException;

	List<AppEntry> listApps() throws RemoteException;
	Bitmap loadIcon(String packageName) throws RemoteException;
	int setAllFrozen(boolean frozen) throws RemoteException;
	void lockNow();
	void release() throws RemoteException;

	abstract class Stub extends Binder implements IProfileService {
		public Stub() { attachInterface(this, DESCRIPTOR); }
		/**
		 * A binder registered in this process by the Stub constructor's attachInterface is
		 * returned as the object itself, with no parceling. Any other binder is wrapped in a
		 * Proxy, and a null binder yields null.
		 */
		public static IProfileService asInterface(IBinder b) {
			if (b == null) return null;
			IInterface c = b.queryLocalInterface(DESCRIPTOR);
			return (c instanceof IProfileService) ? (IProfileService) c : new Proxy(b);
		}
		@Override public IBinder asBinder() { return this; }

		/**
		 * These numbers are the wire format. Renumbering any of them breaks calls against a peer
		 * built with the old values. They must stay within 1 to 0xffffff so that onTransact checks
		 * the token for them.
		 */
		static final int TRANSACTION_listApps = 1;
		static final int TRANSACTION_loadIcon = 2;
		static final int TRANSACTION_setFrozen = 3;
		static final int TRANSACTION_setAllFrozen = 4;
		static final int TRANSACTION_lockNow = 5;
		static final int TRANSACTION_setFileSharing = 6;
		static final int TRANSACTION_setSchedule = 7;
		static final int TRANSACTION_wipeProfile = 8;
		static final int TRANSACTION_thawFor = 9;
		static final int TRANSACTION_hasOwnLock = 10;
		static final int TRANSACTION_release = 11;

		@Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// The token check applies only to call codes in the user range. System codes outside
			// it, such as INTERFACE_TRANSACTION, are answered without reading a token.
			if (code >= 1 && code <= 0xffffff) data.enforceInterface(DESCRIPTOR);
			if (code == INTERFACE_TRANSACTION) { reply.writeString(DESCRIPTOR); return true; }
			// Each case must read arguments in exactly the order the matching Proxy method writes
			// them. Java evaluates call arguments left to right, so a case like setSchedule reads
			// enabled, then freezeMin, then thawMin.
			switch (code) {
			// Every case writes the no-exception header before any result, because each Proxy
			// method calls readException before it reads a return value.
			case TRANSACTION_listApps: {
				List<AppEntry> r = listApps();
				reply.writeNoException();
				// The list goes out as a count followed by each entry behind a presence flag, or
				// as a lone -1 when the list is null. For example, two entries become 2, 1, entry,
				// 1, entry, which matches what createTypedArrayList reads on the Proxy side.
				_Parcel.writeParcelableList(reply, r);
				return true;
			}
			case TRANSACTION_loadIcon: {
				Bitmap r = loadIcon(data.readString());
				reply.writeNoException();
				_Parcel.writeBitmap(reply, r);
				return true;
			}
			case TRANSACTION_setFrozen: {
				// Booleans travel as ints. The Proxy writes 1 or 0, and any nonzero value read
				// here counts as true.
				boolean r = setFrozen(data.readString(), data.readInt() != 0);
				reply.writeNoException(); reply.writeInt(r ? 1 : 0);
				return true;
			}
			case TRANSACTION_setAllFrozen: {
				int r = setAllFrozen(data.readInt() != 0);
				reply.writeNoException(); reply.writeInt(r);
				return true;
			}
			case TRANSACTION_lockNow: {
				lockNow();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setFileSharing: {
				setFileSharing(data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setSchedule: {
				setSchedule(data.readInt() != 0, data.readInt(), data.readInt());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_wipeProfile: {
				wipeProfile();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_thawFor: {
				thawFor(data.readString(), data.readInt());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_hasOwnLock: {
				boolean r = hasOwnLock();
				reply.writeNoException(); reply.writeInt(r ? 1 : 0);
				return true;
			}
			case TRANSACTION_release: {
				release();
				reply.writeNoException();
				return true;
			}
			}
			// Codes not matched above fall through to Binder's own handling.
			return super.onTransact(code, data, reply, flags);
		}

		public static class Proxy implements IProfileService {
			/**
			 * Is the binder that every call in this Proxy is sent through. asBinder returns it, so
			 * the proxy can be passed on as the remote object.
			 */
			private IBinder mRemote;
			public Proxy(IBinder remote) { mRemote = remote; }
			@Override public IBinder asBinder() { return mRemote; }
			public String getInterfaceDescriptor() { return DESCRIPTOR; }

			@Override public List<AppEntry> listApps() throws RemoteException {
				// Both parcels come from the shared pool. The finally block returns them even when
				// transact or readException throws.
				Parcel d = Parcel.obtain(), r = Parcel.obtain();
				try {
					d.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_listApps, d, r, 0);
					// Rethrows an exception that the remote side wrote into the reply, before any
					// result is read from the parcel.
					r.readException();
					return r.createTypedArrayList(AppEntry.CREATOR);
				} finally { r.recycle(); d.recycle(); }
			}
			@Override public Bitmap loadIcon(String packageName) throws RemoteException {
				Parcel d = Parcel.obtain(), r = Parcel.obtain();
				try {
					d.writeInterfaceToken(DESCRIPTOR); d.writeString(packageName);
					mRemote.transact(TRANSACTION_loadIcon, d, r, 0);
					r.readException();
					// Reads a presence flag, then the bitmap, and returns null when the flag is 0.
					// This mirrors _Parcel.writeBitmap in the Stub.
					return (Bitmap) _Parcel.readTypedBitmap(r);
				} finally { r.recycle(); d.recycle(); }
			}
			@Override public boolean setFrozen(String packageName, boolean frozen) {
				// The outer catch passes any failure through rethrow, including a checked
				// RemoteException, because this method's signature declares none.
				try {
					Parcel d = Parcel.obtain(), r = Parcel.obtain();
					try {
						d.writeInterfaceToken(DESCRIPTOR); d.writeString(packageName); d.writeInt(frozen ? 1 : 0);
						mRemote.transact(TRANSACTION_setFrozen, d, r, 0);
						r.readException();
						return r.readInt() != 0;
					} finally { r.recycle(); d.recycle(); }
				} catch (Throwable t) { throw rethrow(t); }
			}
			@Override public int setAllFrozen(boolean frozen) throws RemoteException {
				Parcel d = Parcel.obtain(), r = Parcel.obtain();
				try {
					d.writeInterfaceToken(DESCRIPTOR); d.writeInt(frozen ? 1 : 0);
					mRemote.transact(TRANSACTION_setAllFrozen, d, r, 0);
					r.readException();
					return r.readInt();
				} finally { r.recycle(); d.recycle(); }
			}
			@Override public void lockNow() {
				try {
					Parcel d = Parcel.obtain(), r = Parcel.obtain();
					try {
						d.writeInterfaceToken(DESCRIPTOR);
						mRemote.transact(TRANSACTION_lockNow, d, r, 0);
						r.readException();
					} finally { r.recycle(); d.recycle(); }
				} catch (Throwable t) { throw rethrow(t); }
			}
			@Override public void release() throws RemoteException {
				Parcel d = Parcel.obtain(), r = Parcel.obtain();
				try {
					d.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_release, d, r, 0);
					r.readException();
				} finally { r.recycle(); d.recycle(); }
			}
			@Override public void setFileSharing(boolean enabled) {
				try {
					Parcel d = Parcel.obtain(), r = Parcel.obtain();
					try {
						d.writeInterfaceToken(DESCRIPTOR); d.writeInt(enabled ? 1 : 0);
						mRemote.transact(TRANSACTION_setFileSharing, d, r, 0);
						r.readException();
					} finally { r.recycle(); d.recycle(); }
				} catch (Throwable t) { throw rethrow(t); }
			}
			@Override public void setSchedule(boolean enabled, int freezeMin, int thawMin) {
				try {
					Parcel d = Parcel.obtain(), r = Parcel.obtain();
					try {
						// The write order of enabled, freezeMin and thawMin must match the three
						// reads in the setSchedule case of onTransact.
						d.writeInterfaceToken(DESCRIPTOR); d.writeInt(enabled ? 1 : 0); d.writeInt(freezeMin); d.writeInt(thawMin);
						mRemote.transact(TRANSACTION_setSchedule, d, r, 0);
						r.readException();
					} finally { r.recycle(); d.recycle(); }
				} catch (Throwable t) { throw rethrow(t); }
			}
			@Override public void wipeProfile() throws RemoteException {
				Parcel d = Parcel.obtain(), r = Parcel.obtain();
				try {
					d.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_wipeProfile, d, r, 0);
					r.readException();
				} finally { r.recycle(); d.recycle(); }
			}
			@Override public void thawFor(String packageName, int minutes) throws RemoteException {
				Parcel d = Parcel.obtain(), r = Parcel.obtain();
				try {
					d.writeInterfaceToken(DESCRIPTOR); d.writeString(packageName); d.writeInt(minutes);
					mRemote.transact(TRANSACTION_thawFor, d, r, 0);
					r.readException();
				} finally { r.recycle(); d.recycle(); }
			}
			@Override public boolean hasOwnLock() throws RemoteException {
				Parcel d = Parcel.obtain(), r = Parcel.obtain();
				try {
					d.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_hasOwnLock, d, r, 0);
					r.readException();
					return r.readInt() != 0;
				} finally { r.recycle(); d.recycle(); }
			}
			// Rethrows any throwable unchecked, so undeclared exceptions pass through unchanged.
			private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }
		}
	}

	class _Parcel {
		/**
		 * A leading int of 0 means null, and no object bytes follow. Any other value means the
		 * creator reads the object next.
		 */
		private static <T> T readTypedObject(Parcel parcel, android.os.Parcelable.Creator<T> c) {
			return parcel.readInt() != 0 ? c.createFromParcel(parcel) : null;
		}
		private static <T extends android.os.Parcelable> void writeTypedObject(Parcel parcel, T value, int flags) {
			// A present value writes 1 and then its own fields. A null value writes only 0, so the
			// reader knows to stop.
			if (value != null) { parcel.writeInt(1); value.writeToParcel(parcel, flags); }
			else parcel.writeInt(0);
		}
		private static <T extends android.os.Parcelable> void writeTypedList(Parcel parcel, List<T> value, int flags) {
			// A count of -1 marks a null list, which keeps it distinct from an empty list whose
			// count is 0.
			if (value == null) { parcel.writeInt(-1); return; }
			int N = value.size(); parcel.writeInt(N);
			for (int i = 0; i < N; i++) writeTypedObject(parcel, value.get(i), flags);
		}
		/**
		 * Passes flag 1, the Parcelable return-value flag, because this encoding is used only when
		 * writing reply results.
		 */
		public static void writeBitmap(Parcel parcel, Bitmap value) { writeTypedObject(parcel, value, 1); }
		public static Object readTypedBitmap(Parcel parcel) { return readTypedObject(parcel, Bitmap.CREATOR); }
		/**
		 * Takes a raw List and hands each element to writeTypedObject as a Parcelable. It is used
		 * for the listApps reply.
		 */
		public static void writeParcelableList(Parcel parcel, List value) { writeTypedList(parcel, value, 1); }
	}

	/**
	 * Implements every call as a no-op that returns false, 0 or null. asBinder returns null, so
	 * this object has no binder of its own.
	 */
	class Default implements IProfileService {
		@Override public boolean setFrozen(String packageName, boolean frozen) { return false; }
		@Override public void thawFor(String packageName, int minutes) {}
		@Override public void setFileSharing(boolean enabled) {}
		@Override public void setSchedule(boolean enabled, int freezeMin, int thawMin) {}
		@Override public void wipeProfile() {}
		@Override public boolean hasOwnLock() { return false; }
		@Override public List<AppEntry> listApps() { return null; }
		@Override public Bitmap loadIcon(String packageName) { return null; }
		@Override public int setAllFrozen(boolean frozen) { return 0; }
		@Override public void lockNow() {}
		@Override public void release() {}
		@Override public IBinder asBinder() { return null; }
	}
}
