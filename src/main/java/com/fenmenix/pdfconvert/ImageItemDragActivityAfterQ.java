package com.fenmenix.pdfconvert;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * ImageItemDragActivity for lists of content Uri strings (scoped storage): rows show the
 * documents' names, images are opened and cropped from their Uris, and a cropped copy goes back
 * into the list as a content Uri of this app's FileProvider.
 */
public class ImageItemDragActivityAfterQ extends ImageItemDragActivity {

    @Override
    public String getFileName(String entry) {
        try (Cursor cursor = getContentResolver().query(Uri.parse(entry), new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        return super.getFileName(entry);
    }

    @Override
    void openImage(String entry) {
        view(getSourceUri(entry), "image/*");
    }

    @Override
    Uri getSourceUri(String entry) {
        return Uri.parse(entry);
    }

    @Override
    String getCroppedEntry(String croppedFile) {
        return FileProvider.getUriForFile(this, "com.fenmenix.pdfconvert.fileprovider", new File(croppedFile)).toString();
    }

    void view(Uri uri, String type) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, type);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "No app to open the file.", Toast.LENGTH_LONG).show();
        }
    }
}
