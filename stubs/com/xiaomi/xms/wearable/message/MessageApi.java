// Stand-in for Xiaomi's wearable SDK (not served here): messages go to and come from Band.
package com.xiaomi.xms.wearable.message;

import com.xiaomi.xms.wearable.Band;
import com.xiaomi.xms.wearable.tasks.Task;

public class MessageApi {

    public Task<Void> addListener(String nodeId, OnMessageReceivedListener listener) {
        Band.listeners.put(nodeId, listener);
        return Task.success(null);
    }

    public Task<Void> removeListener(String nodeId) {
        if (nodeId != null) {
            Band.listeners.remove(nodeId);
        }
        return Task.success(null);
    }

    public Task<Void> sendMessage(String nodeId, byte[] data) {
        if (!Band.connected || !Band.installed || !Band.ID.equals(nodeId)) {
            return Task.failure("quick app not reachable");
        }
        Band.receive(data);
        return Task.success(null);
    }
}
