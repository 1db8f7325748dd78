// Stand-in for the GDP tool's service (an outside app, not part of this project): the server side
// of com.tencent.gdp.IGdpService behind a binder. Each sendData(key, value) it receives is logged
// and kept in order.
package com.tencent.gdptool.server;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.tencent.gdp.IGdpService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GdpService extends Service {
    /** Each call as {key, value}. */
    public final List<String[]> received = new CopyOnWriteArrayList<>();

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != IGdpService.TRANSACTION_sendData) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(IGdpService.DESCRIPTOR);
            String key = data.readString();
            String value = data.readString();
            Log.i("GdpService", "sendData " + key + "=" + value);
            received.add(new String[] {key, value});
            reply.writeNoException();
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
