// Stand-in for Xiaomi's wearable SDK (not served here).
package com.xiaomi.xms.wearable.auth;

public enum Permission {
    DEVICE_MANAGER,
    NOTIFY
}
