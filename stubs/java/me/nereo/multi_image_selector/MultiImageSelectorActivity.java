/*
 * Stand-in for the multi-image-selector library's picking screen (not served here). It lists the
 * image files on external storage, lets the user tick up to the given count (the origin list comes
 * ticked), and "Done" returns the ticked paths, in list order, in "select_result".
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Image paths are shown as plain text rows, sorted by path, found by walking external storage and
 * matching file endings. Unlike the library's thumbnail grid, there is no camera tile and no
 * folder choice. A tick beyond the count is simply undone.
 */
public class MultiImageSelectorActivity extends Activity {

    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";

    private static final List<String> IMAGE_ENDINGS = Arrays.asList(
            "jpg", "jpeg", "png", "bmp", "webp", "gif", "heic", "heif", "avif");

    private final ArrayList<String> mImages = new ArrayList<>();
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int maxCount = getIntent().getIntExtra(EXTRA_SELECT_COUNT, 9);
        ArrayList<String> origin = getIntent().getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);

        findImages(Environment.getExternalStorageDirectory());
        Collections.sort(mImages);

        mListView = new ListView(this);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, mImages));
        for (int i = 0; i < mImages.size(); i++) {
            mListView.setItemChecked(i, origin != null && origin.contains(mImages.get(i)));
        }
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            if (mListView.getCheckedItemCount() > maxCount) {
                mListView.setItemChecked(position, false);
            }
        });

        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(v -> {
            ArrayList<String> result = new ArrayList<>();
            SparseBooleanArray checked = mListView.getCheckedItemPositions();
            for (int i = 0; i < mImages.size(); i++) {
                if (checked.get(i)) {
                    result.add(mImages.get(i));
                }
            }
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(MultiImageSelector.EXTRA_RESULT, result));
            finish();
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(done);
        setContentView(layout);
    }

    // Every visible image file below the folder; Android/ holds other apps' private data
    private void findImages(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isHidden() || (file.isDirectory() && name.equals("android"))) {
                continue;
            }
            if (file.isDirectory()) {
                findImages(file);
            } else if (IMAGE_ENDINGS.contains(name.substring(name.lastIndexOf('.') + 1))) {
                mImages.add(file.getAbsolutePath());
            }
        }
    }
}
