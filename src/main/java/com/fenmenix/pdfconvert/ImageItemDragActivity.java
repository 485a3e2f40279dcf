/*
 * Lets the user reorder, sort, delete and crop a list of image file paths passed in by the calling
 * activity, and hands the edited list back as its result. The paths live in mAppList. The
 * anonymous adapter draws that list, and the drag, delete, crop and sort callbacks each change it
 * in place before asking the adapter to redraw. Sorting goes through performSortOperation, which
 * sends an integer code to one comparator per key: name, embedded number, modified time or size.
 * Cropping takes two steps: a slide-menu button records the row and target file and launches
 * uCrop, then onActivityResult puts the cropped file's path in that row. Leaving by the Up button
 * or by Back returns mAppList in the "mListView" extra with RESULT_OK.
 */
package com.fenmenix.pdfconvert;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.yalantis.ucrop.UCrop;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The activity is itself the click, scroll, drag, slide, menu and delete listener that
 * initUiAndListener registers on the list view, so every list event ends in one of its methods.
 */
public class ImageItemDragActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        AbsListView.OnScrollListener,
        SlideAndDragListView.OnDragDropListener,
        SlideAndDragListView.OnSlideListener,
        SlideAndDragListView.OnMenuItemClickListener,
        SlideAndDragListView.OnItemDeleteListener{

    private static final String TAG = "ItemDragActivity";
    private SlideAndDragListView mListView;
    public ArrayList<String> mAppArrayList;
    public ArrayList<String> mAppList;
    private Toast mToast;
    Menu mMenu;
    /**
     * Path captured when a drag starts; it is written back into the drop slot when the drag ends.
     */
    private String mDraggedEntity = "";

    /**
     * Sort codes for performSortOperation. Each key has an ascending and a descending code, and
     * each one matches one options-menu item.
     */
    private static final int NAME_ASC = 0;
    private static final int NAME_DESC = 1;
    private static final int DATE_ASC = 2;
    private static final int DATE_DESC = 3;
    private static final int SIZE_ASC = 4;
    private static final int SIZE_DESC = 5;
    private static final int NUMBER_ASC = 6;
    private static final int NUMBER_DESC = 7;

    /**
     * Sorts fileList in place with Collections.sort, which is stable, so equal keys keep their
     * current order. An unknown code matches no case and leaves the list unchanged.
     */
    public static void performSortOperation(int sortOperation, ArrayList<String> fileList){
        //Perform the sorting operation on  the fileList depending on the sortOperation parameter
        switch(sortOperation){
            case NAME_ASC:
                sortByNameAsc(fileList);
                break;
            case NAME_DESC:
                sortByNameDesc(fileList);
                break;
            case NUMBER_ASC:
                sortByNumberAsc(fileList);
                break;
            case NUMBER_DESC:
                sortByNumberDesc(fileList);
                break;
            case DATE_ASC:
                sortByDateAsc(fileList);
                break;
            case DATE_DESC:
                sortByDateDesc(fileList);
                break;
            case SIZE_ASC:
                sortBySizeAsc(fileList);
                break;
            case SIZE_DESC:
                sortBySizeDesc(fileList);
                break;

        }
    }
    /**
     * Joins every digit in str, wherever it appears, into one number. For example
     * "scan2_page10.jpg" gives "210", which parses to 210. A string with no digits, or only zeros,
     * gives 0.
     */
    private static long getNumberFromStr(String str) {
        long numVal = 0;
        String tempStr = "";

        if (str == null || str.equals("")) {
            return 0;
        }

        for (int i = 0; i < str.length(); i++)  {
            if (str.charAt(i) >= '0' && str.charAt(i) <= '9')  {
                tempStr = tempStr + str.charAt(i);
            }
        }

        //remove all leading zeros
        tempStr = tempStr.replaceAll("^(0+)", "");
        if (tempStr == null || tempStr.equals("")) {
            return 0;
        }

        // Any parse failure is swallowed and leaves numVal at 0.
        try {
            //map digit strings that are too long into the range of a long
            if (tempStr.length() > 19) {
                // More than 19 digits becomes a 19-digit value: a fixed 10-digit prefix, then the
                // digit count capped at 84, then the first seven digits. For example, a 20-digit
                // run starting 1234567 becomes 9223372036201234567. Longer runs therefore order
                // first by length and then by their first seven digits.
                int len = tempStr.length();
                len = len > 84 ? 84 : len;
                tempStr = tempStr.substring(0, 7);
                tempStr = "9223372036" + String.valueOf(len) + tempStr;
            } else if (tempStr.length() == 19) {
                // A 19-digit run whose first 12 digits exceed 922337203619 is clamped to
                // 9223372036190000000. This keeps it below every value built from a longer run.
                if (Long.parseLong(tempStr.substring(0, 12)) > Long.parseLong("922337203619")) {
                    tempStr = "9223372036190000000";
                }
            }

            numVal = Long.parseLong(tempStr);

        } catch (Exception ex) {

        }
        return numVal;
    }

    private static void sortByNameAsc(ArrayList<String> allFiles)
    {
        Collections.sort(allFiles, new Comparator<String>() {
            @Override
            public int compare(String file1, String file2) {

                // Compares the tail from the last '/' onward, so only the file names decide the
                // order. The directories do not.
                return (file1.substring(file1.lastIndexOf('/'))).compareTo(file2.substring(file2.lastIndexOf('/')));
            }
        });
    }

    private static void sortByNameDesc(ArrayList<String> allFiles)
    {
        Collections.sort(allFiles, new Comparator<String>() {
            @Override
            public int compare(String file1, String file2) {
                return (file2.substring(file2.lastIndexOf('/'))).compareTo(file1.substring(file1.lastIndexOf('/')));
            }
        });
    }

    private static void sortByNumberAsc(ArrayList<String> allFiles)
    {
        Collections.sort(allFiles, new Comparator<String>() {
            @Override
            public int compare(String file1, String file2) {
                // Orders by the number that getNumberFromStr extracts from the file-name tail.
                // Names that hold no digits all count as 0 and sort first.
                return ((new Long(getNumberFromStr(file1.substring(file1.lastIndexOf('/')))))
                        .compareTo(new Long(getNumberFromStr(file2.substring(file2.lastIndexOf('/'))))));
            }
        });
    }

    private static void sortByNumberDesc(ArrayList<String> allFiles)
    {
        Collections.sort(allFiles, new Comparator<String>() {
            @Override
            public int compare(String file1, String file2) {
                return new Long(getNumberFromStr(file2.substring(file2.lastIndexOf('/')))).compareTo(new Long(getNumberFromStr(file1.substring(file1.lastIndexOf('/')))));
            }
        });
    }

    private static void sortByDateAsc(ArrayList<String> allFiles)
    {
        Collections.sort(allFiles, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // File.lastModified returns 0 for a missing file, so missing paths sort as oldest.
                return (new Long(new File(o1).lastModified())).compareTo(new Long(new File(o2).lastModified()));
            }

        });
    }

    private static void sortByDateDesc(ArrayList<String> allFiles)
    {
        Collections.sort(allFiles, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return (new Long(new File(o2).lastModified())).compareTo(new Long(new File(o1).lastModified()));
            }

        });
    }

    private static void sortBySizeAsc(ArrayList<String> allFiles)
    {
        Collections.sort(allFiles, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // File.length returns 0 for a missing file, so missing paths sort as smallest.
                return (new Long(new File(o1).length())).compareTo(new Long(new File(o2).length()));
            }

        });
    }

    private static void sortBySizeDesc(ArrayList<String> allFiles)
    {
        Collections.sort(allFiles, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return (new Long(new File(o2).length())).compareTo(new Long(new File(o1).length()));
            }
        });
    }

    /**
     * Opens filePath in an external image viewer.
     */
    void openImage(String filePath) {
        try {
            // From Android N on, the path is shared through FileProvider as a content Uri, with
            // read permission granted to the viewer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File newFile = new File(filePath);
                Uri contentUri = FileProvider.getUriForFile(this, "com.fenmenix.pdfconvert.fileprovider", newFile);
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.addCategory(Intent.CATEGORY_DEFAULT);
                view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.setDataAndType(contentUri, "image/*");
                startActivity(view);
            } else {
                // Before N, a plain file Uri is used, and only when the path is an existing
                // regular file. Otherwise nothing opens.
                Intent viewIntent = new Intent();
                File file = new File(filePath);
                if (file.isFile()) {
                    viewIntent.setAction(android.content.Intent.ACTION_VIEW);
                    // Set intent's file MIME type
                    viewIntent.setDataAndType( Uri.fromFile( file ), "image/*");
                    // Open the image in an external viewer
                    startActivity( viewIntent );
                }
            }
        } catch (Exception ex) {
            // Reached when no activity handles the intent, or when FileProvider rejects the path.
            // Both failures end in this toast.
            Toast.makeText(this, "No app to open the file.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds randomCharCount characters, each drawn uniformly from chars. The draw is repeated
     * until the result holds at least two digits. With ifRandomInt every character is a digit, so
     * a count of 10 finishes on the first pass.
     */
    public static String createRandom(boolean ifRandomInt, int randomCharCount) {
        String chars = "1234567890abcdefghijkmnpqrstuvwxyz";
        if (ifRandomInt)
           chars = "1234567890";

        int charsLen = chars.length();
        String str = "";
        boolean needMoreDigits = true;

        // repeat until the result holds at least two digits
        while (true) {
            str = "";
            int countOfint = 0;
            for(int i=0; i<randomCharCount; i++){
                // Math.random is below 1, so the index runs from 0 to charsLen - 1.
                int ii = (int) Math.floor(Math.random() * charsLen);
                char c = chars.charAt(ii);
                if ('0' <= c && c <= '9')
                    countOfint = countOfint + 1;
                str += chars.substring(ii ,ii+1);
            }
            if (countOfint >= 2)
                needMoreDigits = false;
            if (!needMoreDigits)
                break;
        }

        return str;
    }

    /**
     * Keeps everything up to and including the last '/'. For example "/a/b/c.jpg" gives "/a/b/". A
     * path with no '/' gives an empty string.
     */
    public String getFilePathOnly(String fullPath) {
        if(TextUtils.isEmpty(fullPath)){
            return "";
        }else {
            int len = fullPath.lastIndexOf("/");
            if(len != -1){
                return fullPath.substring(0, len + 1);
            }else
                return "";
        }
    }

    /**
     * Returns the text after the last '/', for example "c.jpg" from "/a/b/c.jpg". A null or empty
     * path, or one with no '/', gets a generated "IMG_" name followed by ten digits.
     */
    public String getFileName(String fullPath) {
        if (fullPath == null || fullPath.length() <= 0)
            return "IMG_" + createRandom(true, 10);

        int ptInx = fullPath.lastIndexOf("/");
        int max = fullPath.length();

        if (ptInx != -1 && max != -1)
            return fullPath.substring(ptInx + 1, max);
        else
            return "IMG_" + createRandom(true, 10);
    }

    /**
     * Drops the text from the last dot on. For example "archive.tar.gz" gives "archive.tar", and a
     * name with no dot comes back unchanged.
     */
    public static String getFileNameNoEx(String filename) {
        if ((filename == null) || (filename.length() <= 0)) {
            filename = "IMG_" + createRandom(true, 10);
            return filename;
        }
        int dot = filename.lastIndexOf('.');
        if ((dot > -1) && (dot < (filename.length()))) {
            return filename.substring(0, dot);
        }
        return filename;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.activity_sort_title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_sdlv);

        // initData must run before initUiAndListener, because attaching the adapter reads
        // mAppList. initMenu must also come first, since setMenu uses mMenu.
        initData();
        initMenu();
        initUiAndListener();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.menu_image_sort, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each sort reorders mAppList in place and then asks the adapter to redraw.
        if (!isFinishing()) {
            if (id == R.id.menu_sortByNameASC) {
                performSortOperation(NAME_ASC, mAppList);
                mAdapter.notifyDataSetChanged();
                return true;
            } else if (id == R.id.menu_sortByNameDESC) {
                performSortOperation(NAME_DESC, mAppList);
                mAdapter.notifyDataSetChanged();
                return true;
            } else if (id == R.id.menu_sortByDateASC) {
                performSortOperation(DATE_ASC, mAppList);
                mAdapter.notifyDataSetChanged();
                return true;
            } else if (id == R.id.menu_sortByDateDESC) {
                performSortOperation(DATE_DESC, mAppList);
                mAdapter.notifyDataSetChanged();
                return true;
            } else if (id == R.id.menu_sortBySizeASC) {
                performSortOperation(SIZE_ASC, mAppList);
                mAdapter.notifyDataSetChanged();
                return true;
            } else if (id == R.id.menu_sortBySizeDESC) {
                performSortOperation(SIZE_DESC, mAppList);
                mAdapter.notifyDataSetChanged();
                return true;
            } else if (id == R.id.menu_sortByNumberASC) {
                performSortOperation(NUMBER_ASC, mAppList);
                mAdapter.notifyDataSetChanged();
                return true;
            } else if (id == R.id.menu_sortByNumberDESC) {
                performSortOperation(NUMBER_DESC, mAppList);
                mAdapter.notifyDataSetChanged();
                return true;
            } else if (id == android.R.id.home) {
                // Same result as onBackPressed: the edited list goes back under the "mListView"
                // key.
                Intent result = new Intent();
                result.putStringArrayListExtra("mListView", mAppList);
                setResult(RESULT_OK, result);
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public void initData() {
        mAppList = new ArrayList<String>();
        // The activity edits the caller's "mAppList" extra in place. The empty list created just
        // before is replaced at once.
        mAppList = getIntent().getStringArrayListExtra("mAppList");
    }

    public void initMenu() {
        // Both buttons use direction -1, so they slide out on the same side. Their order gives
        // buttonPosition in onMenuItemClick: 0 is delete and 1 is crop. Each is 30 pixels wider
        // than the dimension resource.
        mMenu = new Menu(true);
        mMenu.addItem(new com.yydcdut.sdlv.MenuItem.Builder().setWidth((int) getResources().getDimension(R.dimen.slv_item_bg_btn_width) + 30)
                .setBackground(Utils.getDrawable(this, R.drawable.btn_left0))
                .setDirection(-1)
                .setIcon(getResources().getDrawable(R.drawable.ic_delete_forever_white_24dp))
                .build());

        mMenu.addItem(new com.yydcdut.sdlv.MenuItem.Builder().setWidth((int) getResources().getDimension(R.dimen.slv_item_bg_btn_width) + 30)
                .setBackground(Utils.getDrawable(this, R.drawable.btn_left1))
                .setDirection(-1)
                .setIcon(getResources().getDrawable(R.drawable.ic_baseline_crop_rotate_24))
                .build());
    }

    public void initUiAndListener() {
        mListView = findViewById(R.id.lv_edit);
        mListView.setMenu(mMenu);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnDragDropListener(this);
        mListView.setOnSlideListener(this);
        mListView.setOnMenuItemClickListener(this);
        mListView.setOnItemDeleteListener(this);
        mListView.setOnScrollListener(this);
    }

    @Override
    public void onDragViewStart(int position) {
        // Drag sequence: start records the entry, each move shifts it one step, and drop writes
        // the recorded entry into its final slot. Dragging A across [A,B,C] goes moved(0,1) to
        // [B,A,C], then moved(1,2) to [B,C,A], then down(2) sets A.
        mDraggedEntity = mAppList.get(position);
    }

    @Override
    public void onDragDropViewMoved(int fromPosition, int toPosition) {
        // Removing first and then inserting at toPosition keeps the list size unchanged while the
        // row moves.
        String temp = mAppList.remove(fromPosition);
        mAppList.add(toPosition, temp);
    }

    @Override
    public void onDragViewDown(int position) {
        mAppList.set(position, mDraggedEntity);
    }

    @Override
    public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction) {
        // Any button press that is not handled returns 0.
        if (direction == -1) {
            switch (buttonPosition) {
                case 0:
                    // delete the item with animation
                    return 2;
                case 1:
                    try {
                        // Target file is "<name>_cropped.jpg" next to the source. For example
                        // "/x/photo.png" becomes "/x/photo_cropped.jpg".
                        String fileNameFullPath = mAppList.get(itemPosition);
                        Uri sourceUri = getSourceUri(fileNameFullPath);
                        String tempFileName = getFilePathOnly(fileNameFullPath) + getFileNameNoEx(getFileName(fileNameFullPath)) + "_cropped.jpg";
                        // From Android R on, the cropped file goes instead to the app's external
                        // files directory when storage is mounted, or otherwise to its internal
                        // files directory.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            String dirPathType = null;
                            String storageState = Environment.getExternalStorageState();
                            if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                                dirPathType = this.getExternalFilesDir(dirPathType).toString() + "/";
                            } else {
                                dirPathType = this.getFilesDir().toString() + "/";
                            }
                            tempFileName = dirPathType + getFileNameNoEx(getFileName(fileNameFullPath)) + "_cropped.jpg";
                        }
                        Uri destinationUri = Uri.fromFile(new File(tempFileName));
                        // The row and the cropped path are stored before uCrop starts, because
                        // onActivityResult has only these fields to find which row to update.
                        croppedPosition = itemPosition;
                        croppedFilePath = getCroppedEntry(tempFileName);
                        UCrop uCrop = UCrop.of(sourceUri, destinationUri);
                        UCrop.Options options = new UCrop.Options();
                        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                        // The crop is saved as JPEG at full quality, and the crop frame can take
                        // any aspect ratio.
                        options.setCompressionQuality(100);
                        options.setFreeStyleCropEnabled(true);
                        uCrop = uCrop.withOptions(options);
                        // Any failure while preparing the crop is swallowed, so the list stays as
                        // it was.
                        uCrop.start(this);
                    } catch (Exception ex) {

                    }
                    break;
            }
        }
        return 0;
    }

    /**
     * The Uri uCrop reads an entry from; here the entries are file paths.
     */
    Uri getSourceUri(String entry) {
        return Uri.fromFile(new File(entry));
    }

    /**
     * The entry that takes the place of a cropped one; here the cropped file's path.
     */
    String getCroppedEntry(String croppedFile) {
        return croppedFile;
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        result.putStringArrayListExtra("mListView", mAppList);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Shared between onMenuItemClick and onActivityResult, and only the most recent crop request
     * is kept.
     */
    private String croppedFilePath = "";
    private int croppedPosition = 0;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled crop does not return RESULT_OK, so the original path stays in the row.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case UCrop.REQUEST_CROP:
                    try {
                        if (croppedFilePath != null && !croppedFilePath.equals("")) {
                            // Puts the cropped file's path in the row where the crop began.
                            mAppList.set(croppedPosition, croppedFilePath);
                            mAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception ex) {

                    }
                    break;
            }
        }
    }

    @Override
    public void onSlideOpen(View view, View parentView, int position, int direction) {

    }

    @Override
    public void onSlideClose(View view, View parentView, int position, int direction) {

    }

    @Override
    public void onItemDeleteAnimationFinished(View view, int position) {
        // The library's position counts header views, so they are subtracted to get the index in
        // mAppList.
        mAppList.remove(position - mListView.getHeaderViewsCount());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openImage(mAppList.get(position));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves long presses unconsumed.
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    private BaseAdapter mAdapter = new BaseAdapter() {
        // Touching a row's drag handle starts a drag of the position stored in its tag. Returning
        // false lets the touch pass on to other handlers.
        private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Object tag = v.getTag();
                if (tag != null && tag instanceof Integer) {
                    mListView.startDrag((int) tag);
                }
                return false;
            }
        };

        @Override
        public int getCount() {
            return mAppList.size();
        }

        @Override
        public Object getItem(int position) {
            return mAppList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the path's hash, so duplicate paths share an id.
            return mAppList.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CustomViewHolder holder;
            // New rows are inflated once and keep their views in a holder. Recycled rows reuse
            // that holder.
            if (convertView == null) {
                holder = new CustomViewHolder();
                convertView = LayoutInflater.from(ImageItemDragActivity.this).inflate(R.layout.item_custom, null);
                holder.txtName = convertView.findViewById(R.id.txt_item_edit);
                holder.txtNum = convertView.findViewById(R.id.txt_item_num);
                holder.imgDragHandle = convertView.findViewById(R.id.img_item_edit2);
                holder.imgDragHandle.setOnTouchListener(mOnTouchListener);
                convertView.setTag(holder);
            } else {
                holder = (CustomViewHolder) convertView.getTag();
            }

            String item = (String) getItem(position);
            String fileName = getFileName(item);
            holder.txtName.setText( fileName );
            holder.imgDragHandle.setImageDrawable(Utils.getDrawable(ImageItemDragActivity.this, R.drawable.ic_unfold_more_black_24dp));
            // The tag is set on every bind because a recycled row may now show a different
            // position, and the touch listener reads this tag.
            holder.imgDragHandle.setTag(position);

            // Row numbers are shown from 1, so position 0 appears as "1:".
            holder.txtNum.setText((position + 1) + ":");
            holder.txtNum.setTag(position);

            return convertView;
        }

        class CustomViewHolder {
            public TextView txtName;
            public TextView txtNum;
            public ImageView imgDragHandle;
        }
    };

}
