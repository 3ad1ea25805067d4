// Stand-in for Xiaomi's wearable SDK (not served here).
package com.xiaomi.xms.wearable.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
