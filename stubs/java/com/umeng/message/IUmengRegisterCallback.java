// Stand-in for the Umeng push SDK's register callback (com.umeng.message.IUmengRegisterCallback).
package com.umeng.message;

/**
 * Result of PushAgent.register: the device token, or an error code and message.
 */
public interface IUmengRegisterCallback {

    void onSuccess(String deviceToken);

    void onFailure(String code, String message);
}
