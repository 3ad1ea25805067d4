// Stand-in for Xiaomi's wearable SDK (not served here): answers for the one Band.
package com.xiaomi.xms.wearable.node;

import com.xiaomi.xms.wearable.Band;
import com.xiaomi.xms.wearable.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class NodeApi {

    public Task<List<Node>> getConnectedNodes() {
        List<Node> nodes = new ArrayList<>();
        if (Band.connected) {
            nodes.add(new Node(Band.ID, Band.NAME));
        }
        return Task.success(nodes);
    }

    public Task<Boolean> isWearAppInstalled(String nodeId) {
        if (!Band.connected) {
            return Task.failure("band not connected");
        }
        return Task.success(Band.installed);
    }

    public Task<Void> launchWearApp(String nodeId, String pagePath) {
        if (!Band.connected || !Band.installed || !Band.PAGE.equals(pagePath)) {
            return Task.failure("cannot launch " + pagePath);
        }
        return Task.success(null);
    }
}
