/*
 * Calls the advertising-id service by hand over its binder. Each call obtains two parcels, writes
 * the interface token, transacts a fixed code (1 for the id, 2 for the limit flag), reads any
 * remote exception before the result, and recycles both parcels even when the call throws.
 */
package app.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy over the advertising-id service's binder.
 */
class AdIdProxy {
	private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
	private final IBinder binder;

	AdIdProxy(IBinder binder) {
		this.binder = binder;
	}

	// The advertising id
	String getId() throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(DESCRIPTOR);
			binder.transact(1, data, reply, 0);
			reply.readException();
			return reply.readString();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	// Whether ad tracking is limited
	boolean isLimitAdTrackingEnabled(boolean paramBoolean) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(DESCRIPTOR);
			// The flag travels as an int, and any nonzero reply int reads as true.
			data.writeInt(paramBoolean ? 1 : 0);
			binder.transact(2, data, reply, 0);
			reply.readException();
			return reply.readInt() != 0;
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
}
