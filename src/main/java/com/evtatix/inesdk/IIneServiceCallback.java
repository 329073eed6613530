/*
 * Callback interface a client implements to hear from the VPN service: state changes, traffic
 * figures and proxy status. Its Stub attaches itself under DESCRIPTOR and returns itself as its
 * binder. RemoteCallbackList keys registrations by that binder.
 */
package com.evtatix.inesdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What the VPN service reports to a registered client, in the shape AIDL gives it.
 */
public interface IIneServiceCallback extends IInterface {

    /**
     * @param state 1 starting, 2 running, 3 stopping, 4 stopped, or an error code such as 3006
     */
    void stateChanged(int state, String msg) throws RemoteException;

    /**
     * Speeds and totals come as display strings, with the raw byte and packet counters alongside.
     */
    void trafficUpdated(String inspeed, String outspeed, String intotal, String outtotal,
                        long inbytes, long outbytes, long inpks, long outpks) throws RemoteException;

    /**
     * @param code a status of the proxy helper (Const.ProxyServerErrorCode)
     */
    void proxyServerCallback(int code, String message) throws RemoteException;

    abstract class Stub extends Binder implements IIneServiceCallback {

        private static final String DESCRIPTOR = "com.evtatix.inesdk.IIneServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
