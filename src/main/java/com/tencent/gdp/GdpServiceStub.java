package com.tencent.gdp;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the GDP tool's binder: sendData goes out as one transaction holding the key and
 * the value.
 */
public class GdpServiceStub {

    public static IGdpService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        android.os.IInterface local = binder.queryLocalInterface(IGdpService.DESCRIPTOR);
        if (local instanceof IGdpService) {
            return (IGdpService) local;
        }
        return new Proxy(binder);
    }

    private static class Proxy implements IGdpService {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public void sendData(String key, String value) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(key);
                data.writeString(value);
                remote.transact(TRANSACTION_sendData, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
