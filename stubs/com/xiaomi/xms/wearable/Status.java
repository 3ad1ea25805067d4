// Stand-in for Xiaomi's wearable SDK (not served here).
package com.xiaomi.xms.wearable;

public class Status {
    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
