/*
 * Lets the user browse the device's files, starting at external storage, and returns a picked file
 * to the activity that started it. updateFileItems refills one shared list with the non-hidden
 * entries of a folder, sorts folders before files by lower-cased name, and notifies the adapter.
 * Tapping a folder opens it, and tapping a file returns its path as an extra and its file URI as
 * data with RESULT_OK. The back button climbs to the parent folder until it reaches "/", where it
 * cancels.
 */
package com.fenmenix.pdfconvert;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmenix.pdfconvert.adapter.FileChooserAdapter;
import com.fenmenix.pdfconvert.domain.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileChooserActivity extends AppCompatActivity {

    private View btnBack;
    private TextView tvBack;
    private ListView lvFileChooser;

    private FileChooserAdapter mAdatper;

    /**
     * The adapter keeps this same list instance, so updateFileItems must clear and refill it in
     * place rather than replace it.
     */
    private ArrayList<FileInfo> mFileLists;
    /**
     * The folder now shown; backProcess climbs from here.
     */
    private String mLastFilePath;
    private String mSdcardRootPath;
    private String mRootPath = "/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_file_chooser);

        mSdcardRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(mClickListener);
        tvBack = findViewById(R.id.tvBack);

        lvFileChooser = findViewById(R.id.lvFileChooser);

        lvFileChooser.setEmptyView(findViewById(R.id.tvEmptyHint));
        lvFileChooser.setOnItemClickListener(mItemClickListener);

        // The first listing has to fill mFileLists before setListViewAdapter builds the adapter
        // around it.
        setListViewAdapter(mSdcardRootPath);
        
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.btnBack) {
                backProcess();
            }
        }
    };

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            final FileInfo item = ((FileChooserAdapter) adapterView.getAdapter()).getItem(pos);

            if(item.isDirectory()) {
                // move to the directory
                updateFileItems(item.getFilePath());
            } else {
                try {
                    new File(item.getFilePath()).length();

                    Intent intent = new Intent();
                    // item.getFilePath() file full path
                    intent.putExtra("", item.getFilePath());
                    intent.setData(Uri.fromFile(new File(item.getFilePath())));
                    setResult(RESULT_OK, intent);
                    finish();

                } catch (Exception e) {

                }
            }
        }
    };

    /**
     * Fills the list first, then creates the adapter; on this first call mAdatper is still null,
     * so updateFileItems skips the notify.
     */
    private void setListViewAdapter(String filePath){
        updateFileItems(filePath);

        mAdatper = new FileChooserAdapter(this, mFileLists);
        lvFileChooser.setAdapter(mAdatper);
    }

    private void updateFileItems(String filePath){
        mLastFilePath = filePath;

        if(!filePath.equals(mRootPath)){
            tvBack.setText(filePath);
        } else {
            tvBack.setText(filePath);
        }

        if(mFileLists == null) {
            mFileLists = new ArrayList<FileInfo>();
        }
        if(!mFileLists.isEmpty()){
            mFileLists.clear();
        }

        File[] files = folderScan(filePath);
        // listFiles returns null when the folder cannot be read, so the cleared list is shown and
        // the empty hint appears.
        if(files == null) {
            // the folder can't be listed: the list shows it empty
            if(mAdatper != null) {
                mAdatper.notifyDataSetChanged();
            }
            return;
        }
        for(int i = 0; i < files.length; i++) {
            if(files[i].isHidden()) {
                continue;
            }

            String path = files[i].getAbsolutePath();
            String name = files[i].getName();
            boolean isDirectory = files[i].isDirectory();

            FileInfo fileInfo = new FileInfo(path, name, isDirectory);

            mFileLists.add(fileInfo);
        }

        // update the list
        Collections.sort(mFileLists, new ItemFileNameComparator());

        if(mAdatper != null) {
            mAdatper.notifyDataSetChanged();
        }

        // Each new folder opens scrolled to its first entry.
        lvFileChooser.setSelection(0);
    }

    private File[] folderScan(String path) {
        return new File(path).listFiles();
    }

    /**
     * Moves up one level until the shown folder equals "/", then cancels. Browsing can therefore
     * go above the starting storage root.
     */
    public void backProcess(){
        if(!mLastFilePath.equals(mRootPath)){
            File file = new File(mLastFilePath);
            String parent = file.getParent();

            updateFileItems(parent);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Sorts by a "0-" prefix for folders and "1-" for files plus the lower-cased name; for
     * example, folder "Docs" gives "0-docs", which comes before file "a.pdf" as "1-a.pdf".
     */
    private class ItemFileNameComparator implements Comparator<FileInfo> {
        @Override
        public int compare(FileInfo fileInfo1, FileInfo fileInfo2) {
            String name1 = "";
            String name2 = "";
            if(fileInfo1.fileType == FileInfo.FileType.DIRECTORY){
                name1 = "0-" + fileInfo1.fileName.toLowerCase();
            } else {
                name1 = "1-" + fileInfo1.fileName.toLowerCase();
            }

            if(fileInfo2.fileType == FileInfo.FileType.DIRECTORY){
                name2 = "0-" + fileInfo2.fileName.toLowerCase();
            } else {
                name2 = "1-" + fileInfo2.fileName.toLowerCase();
            }

            return name1.compareTo(name2);
        }
    }
}
