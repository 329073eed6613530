/*
 * Binder interface between the controller and the VPN service, plus the Stub the service extends.
 * The Stub registers itself under DESCRIPTOR, and asInterface finds it again through
 * queryLocalInterface. A caller therefore gets the very same object, and its calls run as plain
 * Java calls on the caller's thread.
 */
package com.evtatix.inesdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The VPN service's binder interface, in the shape AIDL gives it. INEService runs in the app's
 * process, so asInterface hands back the service's own Stub and the calls are direct.
 */
public interface IIneService extends IInterface {

    /**
     * @return 1 starting, 2 running, 3 stopping, 4 stopped
     */
    int getState() throws RemoteException;

    void registerCallback(IIneServiceCallback callback) throws RemoteException;

    void unregisterCallback(IIneServiceCallback callback) throws RemoteException;

    void start(Config config, int iconId, String activity, String title, String description,
               String channelId) throws RemoteException;

    void stop() throws RemoteException;

    abstract class Stub extends Binder implements IIneService {

        /**
         * attachInterface and queryLocalInterface must use the same string, and both read this
         * constant.
         */
        private static final String DESCRIPTOR = "com.evtatix.inesdk.IIneService";

        public Stub() {
            // Without this registration queryLocalInterface returns null, and asInterface would
            // refuse the service's own binder.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return the service's Stub behind the binder, or null for a null or foreign binder
         */
        public static IIneService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IIneService) {
                return (IIneService) iin;
            }
            // A binder from another process has no local interface, and this method builds no
            // proxy for it, so the caller gets null.
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
