// Stand-in for Xiaomi's wearable SDK (not served here).
package com.xiaomi.xms.wearable.message;

public interface OnMessageReceivedListener {
    void onMessageReceived(String nodeId, byte[] data);
}
