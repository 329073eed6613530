// Stand-in for the Umeng push SDK's UTrack (com.umeng.message.UTrack): only its callback type.
package com.umeng.message;

/**
 * Holds the callback type of PushAgent.addAlias.
 */
public class UTrack {

    public interface ICallBack {
        void onMessage(boolean success, String message);
    }
}
