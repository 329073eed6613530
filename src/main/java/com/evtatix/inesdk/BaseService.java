/*
 * Keeps the VPN service's state and session config, and serves them to clients through an
 * in-process binder. Clients register callbacks on that binder. changeState and onNotification
 * broadcast to all of those callbacks under one lock, so two broadcasts never overlap. The
 * binder's start and stop only queue jobs on a single-thread executor. A stop sent during a start
 * therefore runs after startRunner returns, and startRunner and stopRunner are the hooks those
 * queued jobs call.
 */
package com.evtatix.inesdk;

import android.net.VpnService;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.evtatix.inesdk.utils.Constants.Path;
import com.evtatix.inesdk.utils.InnerLog;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the VPN service: the state (1 starting, 2 running, 3 stopping, 4 stopped), the config
 * of the session, and the binder the controller talks to. State changes and the helpers' status
 * go to every registered callback. The binder's start and stop run startRunner and stopRunner in
 * call order on one worker thread, off the main thread, since a start waits for the helpers.
 */
public abstract class BaseService extends VpnService implements TunnelNotificationCallback {

    /**
     * The binder reads this from any thread while the worker writes it, hence volatile. It begins
     * at 4 because a new service has no session.
     */
    protected volatile int state = 4;
    /**
     * Set by startRunner on the worker thread, and null until the first start arrives.
     */
    protected Config config;

    /**
     * Registrations are keyed by the callback's binder, so registering the same callback twice
     * leaves one entry.
     */
    private final RemoteCallbackList<IIneServiceCallback> callbacks = new RemoteCallbackList<>();
    /**
     * One thread, so queued starts and stops run one at a time in the order the binder received
     * them. A slow start delays a later stop instead of racing it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Every call returns at once. Work that can block is handed to worker.
     */
    protected IBinder binder = new IIneService.Stub() {
        @Override
        public int getState() {
            return state;
        }

        @Override
        public void registerCallback(IIneServiceCallback callback) {
            if (callback != null) {
                callbacks.register(callback);
            }
        }

        @Override
        public void unregisterCallback(IIneServiceCallback callback) {
            if (callback != null) {
                callbacks.unregister(callback);
            }
        }

        @Override
        public void start(final Config config, final int iconId, final String activity,
                          final String title, final String description, final String channelId) {
            // The arguments travel inside the job, so two queued starts each run with their own
            // config, in call order.
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    startRunner(config, iconId, activity, title, description, channelId);
                }
            });
        }

        @Override
        public void stop() {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    // Stopped already, or never started: nothing to tear down, but the stopped
                    // state is reported as a stop's would be.
                    if (state != 4) {
                        stopRunner(true);
                    } else {
                        // Passes the field's value, which this branch knows is 4, with no message.
                        changeState(state, null);
                    }
                }
            });
        }
    };

    /**
     * Keeps the config. The protect socket file of an earlier session is removed first, since
     * INEThread's bind fails on an existing file.
     */
    public void startRunner(Config config, int id, String activityName, String title,
                            String description, String channelId) {
        // Kept so the rest of the start reads this session's settings rather than the previous
        // session's.
        this.config = config;
        // delete just returns false when no file is there, as on a first start; the result is not
        // checked.
        new File(Path.BASE + "protect_path").delete();
    }

    /**
     * INEService kills INE's message thread after this call. When the helpers never started (a
     * stop while the start waits for consent) there is none yet, so it gets one that never ran.
     */
    public void stopRunner(boolean stopService) {
        // kill on this placeholder only sets its flag, because its socket was never assigned and
        // kill skips a null socket.
        if (INE.getSystem()._mst == null) {
            INE.getSystem()._mst = new MessageServerThread();
        }
    }

    /**
     * Reports a state, or an error code with its message, to the registered callbacks.
     */
    protected void changeState(int state, String msg) {
        // RemoteCallbackList allows one broadcast at a time, and beginBroadcast during another
        // throws. This lock serializes it with onNotification, which arrives from the message
        // server's thread.
        synchronized (callbacks) {
            int n = callbacks.beginBroadcast();
            try {
                for (int i = 0; i < n; i++) {
                    try {
                        // A failure for one callback is logged and the loop goes on, so one dead
                        // client doesn't keep the rest from hearing the state.
                        callbacks.getBroadcastItem(i).stateChanged(state, msg);
                    } catch (RemoteException e) {
                        InnerLog.e(getTag(), "stateChanged " + e);
                    }
                }
            } finally {
                // In finally so that a runtime exception from a callback still ends the broadcast;
                // otherwise every later beginBroadcast would throw.
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * A status from the helpers (through the message server) goes to the registered callbacks.
     */
    @Override
    public void onNotification(int code, String message) {
        // Same lock as changeState, because this runs on MessageServerThread while state changes
        // come from the worker.
        synchronized (callbacks) {
            int n = callbacks.beginBroadcast();
            try {
                for (int i = 0; i < n; i++) {
                    try {
                        callbacks.getBroadcastItem(i).proxyServerCallback(code, message);
                    } catch (RemoteException e) {
                        InnerLog.e(getTag(), "proxyServerCallback " + e);
                    }
                }
            } finally {
                callbacks.finishBroadcast();
            }
        }
    }
}
