// Stand-in for the Umeng push SDK's message (com.umeng.message.entity.UMessage).
package com.umeng.message.entity;

/**
 * A push message. custom is the message's custom content (the app reads it as a link).
 */
public class UMessage {

    public String custom;
}
