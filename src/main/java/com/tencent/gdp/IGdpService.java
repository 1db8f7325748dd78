package com.tencent.gdp;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The GDP tool's service as the SDK calls it over its binder.
 */
public interface IGdpService extends IInterface {
    String DESCRIPTOR = "com.tencent.gdp.IGdpService";
    int TRANSACTION_sendData = IBinder.FIRST_CALL_TRANSACTION;

    void sendData(String key, String value) throws RemoteException;
}
