/*
 * Shows a short toast with the given text on the given context.
 */
package com.evdalio.pics.utils;

import android.content.Context;
import android.widget.Toast;

public class MessageUtil {

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
