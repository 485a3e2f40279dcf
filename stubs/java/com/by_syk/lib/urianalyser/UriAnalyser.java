/*
 * Stand-in for the UriAnalyser library (not served here): the file path behind a Uri, or null
 * when it has none. It knows file: Uris, content Uris whose provider gives a path in "_data", and
 * documents of the external-storage provider.
 */
package com.by_syk.lib.urianalyser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class UriAnalyser {

    public static String getRealPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            try {
                // "primary:Download/a.pdf" is Download/a.pdf in the primary external storage
                String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
                if ("primary".equalsIgnoreCase(split[0]) && split.length == 2) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } catch (IllegalArgumentException notADocument) {
            }
            return null;
        }
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
