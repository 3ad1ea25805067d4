// Stand-in for Xiaomi's wearable SDK (not served here): the Band's permissions.
package com.xiaomi.xms.wearable.auth;

import com.xiaomi.xms.wearable.Band;
import com.xiaomi.xms.wearable.tasks.Task;

import java.util.Arrays;

public class AuthApi {

    public Task<boolean[]> checkPermissions(String nodeId, Permission[] permissions) {
        boolean[] result = new boolean[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            result[i] = Band.granted.contains(permissions[i]);
        }
        return Task.success(result);
    }

    public Task<Permission[]> requestPermission(String nodeId, Permission[] permissions) {
        if (Band.refusePermission) {
            return Task.failure("permission refused");
        }
        Band.granted.addAll(Arrays.asList(permissions));
        return Task.success(permissions);
    }
}
