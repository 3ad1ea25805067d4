/*
 * Turns a Uri into a local file path, returning null whenever no path can be found. getRealPath
 * checks the Uri in order: a file Uri gives its own path, a document Uri is resolved by its
 * provider authority and document id, and any other content Uri is queried directly.
 * getFilePathFromUri does only the direct query. Every query goes through getDataColumn, which
 * reads the first row's data column and turns any failure into null. getCopiedFilePathFromUri
 * hands the Uri to BaseActivity.readUriFile instead.
 */
package com.evdalio.pics.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.evdalio.pics.BaseActivity;

public class FileUtils {

    /**
     * 取 Uri 对应的本地文件路径，没有时返回 null
     */
    public static String getRealPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Document Uris use the content scheme too, so this branch has to come before the plain
        // content query; their path comes from the document id instead of the Uri itself.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // split always has at least one element, so split[0] is safe, but split[1] is only
            // read after a length check.
            String[] split = docId.split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // primary:DCIM/cat.png
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    // Only the primary volume is handled, so "primary:DCIM/cat.png" becomes the
                    // external storage directory plus "/DCIM/cat.png"; ids of other volumes fall
                    // through to null.
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                if (docId.startsWith("raw:")) {
                    // A "raw:" id carries the path itself; substring(4) drops the four-character
                    // prefix.
                    return docId.substring(4);
                }
                try {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                // image:123
                Uri contentUri = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Files.getContentUri("external");
                // An "image" id is looked up in the images collection and any other type in the
                // general files collection; for "image:123", the selection is _id=123.
                return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
            // Document Uris from other authorities, or ids that match no case above, give null
            // rather than the plain content query.
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    /**
     * media 的 Uri：MediaStore 中的文件路径，没有时返回 null
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        // Unlike getRealPath, this does no document id handling and queries the Uri as given.
        return getDataColumn(context, uri, null, null);
    }

    /**
     * 其他 Uri（如别的应用的 FileProvider）：复制出一份可读的文件，读不到时返回 null
     */
    public static String getCopiedFilePathFromUri(Context context, Uri uri) {
        String path = uri.getPath();
        // Without a path, readUriFile is not called.
        if (path == null) {
            return null;
        }
        return BaseActivity.readUriFile(context, uri, path);
    }

    /**
     * 查询 MediaStore 的 data 列，没有时返回 null
     */
    static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        // try-with-resources closes the cursor. A null cursor or an empty result skips to the null
        // return, and only the first row is read.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            // A missing data column, from getColumnIndexOrThrow, or a failing provider is printed
            // and ends in null, so callers only need to check for null.
            e.printStackTrace();
        }
        return null;
    }
}
