// Stand-in for Xiaomi's wearable SDK (not served here).
package com.xiaomi.xms.wearable.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
