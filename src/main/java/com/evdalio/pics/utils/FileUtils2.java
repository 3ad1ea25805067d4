package com.evdalio.pics.utils;

import android.content.Context;
import android.net.Uri;

import com.evdalio.pics.BaseActivity;

public class FileUtils2 {

    /**
     * media 的 Uri：MediaStore 中的文件路径，没有时返回 null
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        return FileUtils.getDataColumn(context, uri, null, null);
    }

    /**
     * 其他 Uri（如别的应用的 FileProvider）：复制出一份可读的文件，读不到时返回 null
     */
    public static String getFilePathFromUri2(Context context, Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            return null;
        }
        return BaseActivity.readUriFile(context, uri, path);
    }
}
