/*
 * Callback that receives a TASK_CODE result and an optional payload object.
 */
package com.evdalio.pics.view;

import com.evdalio.pics.xiaomi.TASK_CODE;

public interface TaskListener {
    void onTaskResult(TASK_CODE code, Object msg);
}
