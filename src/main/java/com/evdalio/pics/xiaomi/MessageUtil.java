/*
 * Declares one instance method that takes a PushPojo and returns nothing.
 */
package com.evdalio.pics.xiaomi;

public class MessageUtil {
    public void buildStartMsg(PushPojo pushPojo) {

    }
}
