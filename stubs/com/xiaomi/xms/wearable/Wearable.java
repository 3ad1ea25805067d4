// Stand-in for Xiaomi's wearable SDK (not served here): the APIs all reach the one Band.
package com.xiaomi.xms.wearable;

import android.content.Context;

import com.xiaomi.xms.wearable.auth.AuthApi;
import com.xiaomi.xms.wearable.message.MessageApi;
import com.xiaomi.xms.wearable.node.NodeApi;
import com.xiaomi.xms.wearable.notify.NotifyApi;

public class Wearable {

    public static NodeApi getNodeApi(Context context) {
        return new NodeApi();
    }

    public static AuthApi getAuthApi(Context context) {
        return new AuthApi();
    }

    public static MessageApi getMessageApi(Context context) {
        return new MessageApi();
    }

    public static NotifyApi getNotifyApi(Context context) {
        return new NotifyApi();
    }
}
