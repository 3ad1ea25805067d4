// Stand-in for Xiaomi's wearable SDK (not served here).
package com.xiaomi.xms.wearable.notify;

import com.xiaomi.xms.wearable.Status;
import com.xiaomi.xms.wearable.tasks.Task;

public class NotifyApi {

    public Task<Status> sendNotify(String nodeId, String title, String message) {
        return Task.success(new Status(true));
    }
}
