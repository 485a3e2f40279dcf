/*
 * Builds one PDF from a user-chosen list of images, with page size, orientation, JPEG quality, an
 * optional password and the output name taken from the form. The ordered list lives in imagesUri,
 * mirrored in mSelectPath. isScopedStorage says whether its entries are file paths or content URI
 * strings, and that picks creatingPDF or creatingPDFAfterQ. Pickers, a document tree and a folder
 * dialog fill the list through onActivityResult and onFolderSelection. createPdf copies the form
 * into shared fields and settles the path, createPdfSecondStep starts the task, and the task's
 * onPostExecute opens the PDF and, on newer releases, copies it to Download.
 */
package com.fenmenix.pdfconvert;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.method.KeyListener;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import me.nereo.multi_image_selector.MultiImageSelector;

/**
 * Implements FolderCallback so that FolderChooserDialog can deliver the chosen folder to
 * onFolderSelection and its dismissal to onFolderChooserDismissed. Every other result arrives in
 * onActivityResult, keyed by the request codes below.
 */
public class Image2PDFActivity extends AppCompatActivity implements FolderChooserDialog.FolderCallback {

    /**
     * Request codes tell onActivityResult which launched screen is returning. Each handled case
     * there matches one of these values, so the values must stay distinct from one another.
     */
    private final static int REQUEST_IMAGE = 2;
    private final static int REQUEST_IMAGE_BY_TEDPICK = 13;
    private final static int REQUEST_CHANGE_POSITION = 14;
    private final static int REQUEST_FILE_SAVE_AS = 15;
    /**
     * These two codes belong to the launches made on Android 10 and later when file permissions
     * are missing: the system image chooser and the document tree picker. Both results switch the
     * list to content URIs.
     */
    private static final int FILE_CHOOSER_AFTER_Q_REQUEST_CODE = 17;
    private static final int CHOOSER_FOLDER_ANDROID_Q_CODE = 18;

    /**
     * Holds the iText image for the page being built. Both tasks overwrite this shared field for
     * every image, then scale, rotate and add it.
     */
    Image image;
    /**
     * Page rectangle for the fixed-size mode. createPdf resolves it from pdfPageSize and rotates
     * it for landscape; the Fit Image branch sizes each page from its own image instead.
     */
    Rectangle pdfPageRect;
    /**
     * Holds either the literal "Fit Image", which gives each image its own page size, or a value
     * that PageSize.getRectangle accepts, such as a size name or a "width height" pair. The
     * spinner sets it, and createPdf may replace it with the typed text.
     */
    String pdfPageSize ;
    /**
     * Margins passed to every Document in both tasks. They stay zero, so in fit mode an image
     * placed at 0,0 exactly covers its page.
     */
    Integer pdfPageMargin1=0,pdfPageMargin2=0,pdfPageMargin3=0,pdfPageMargin4=0;
    /**
     * pdfCustomSizeBoolean is true while the spinner's custom entry is selected.
     * imageCompressBoolean mirrors switch1 at conversion time. imageWebpBoolean is recomputed for
     * each image and forces the decode-and-recompress path.
     */
    Boolean pdfCustomSizeBoolean,imageCompressBoolean=false,imageWebpBoolean=false;

    /**
     * Set from the orientation radio group in createPdf; when false, the fixed page rectangle is
     * rotated.
     */
    boolean isPortraint;

    /**
     * path ends up as the full output path: both tasks write to it, and onPostExecute passes it to
     * isFileExists and openPdf. fileOpenAfterConversion is the bare file name used for the
     * Download copy. imageCompressNumber is the JPEG quality as text and is later fed to
     * Integer.parseInt.
     */
    String path,pathSub="PDF",filename,fileOpenAfterConversion,passwordString,imageCompressNumber;

    private Button button1, button2, button3,button4,button5;
    private Spinner spinner1;
    private TextView textview1;
    private Switch switch1,switch2;
    private RadioGroup selectOrientation;
    private EditText edittext1,edittext2,edittext3;

    /**
     * Original key listener of edittext1. Keeping it lets the field switch between read-only
     * (listener removed) and editable (listener restored) as the spinner changes.
     */
    KeyListener pageSizeKeyListener;

    // List used for the view
   public ArrayList<String> imagesUri;
    /**
     * Holds the same entries as imagesUri. It is handed to the picker as the preselected set and
     * is the count shown by the label.
     */
    ArrayList<String> mSelectPath;

    /**
     * Output folder and proposed file name are kept apart so the file-name dialog can rebuild path
     * from whatever name the user types.
     */
    String uncertainPath,uncertainFilename;
    /**
     * First image's name without its extension, used as the base for the default output name.
     */
    public String sourceFileNoEx;
    public String sourceFile;

    public String targetFile;

    /**
     * Horizontal progress dialog whose maximum is the image count. The tasks update it from their
     * loop, and onPostExecute cancels it.
     */
    public ProgressDialog progressDialog;
    int maxProgress=100;

    /**
     * isScopedStorage becomes true once content URIs are added through the system chooser or the
     * document tree. It becomes false again when the list is cleared or refilled by the picker.
     * parentSettingSwith2 is copied from settingSwith2 in createPdf and decides whether the PDF is
     * opened after conversion.
     */
    Boolean passwordProtection=false,parentSettingSwith2=true,isScopedStorage=false;
    String parentSettingList1="3";

    /**
     * Settings read by createPdf. getPreference overwrites these values before they are used but
     * leaves settingSwith2 alone, so its initial true stays in force and the finished PDF is
     * opened.
     */
    public String settingText1="";
    public String settingList1="0";
    public String settingList2="";
    public Boolean settingSwith=true,settingSwith2=true;


    /**
     * Resets the settings to fixed values on every call. The save folder becomes Download under
     * the external storage root, and name mode "0" keeps the first image's name. settingSwith2 is
     * not touched here.
     */
    public void getPreference(){
        settingText1 = Environment.getExternalStorageDirectory().toString() + "/Download/";
        settingList1 = "0";
        settingList2 = "2";
        settingSwith=true;
    }

    /**
     * Output file name by settingList1: 0 = unchanged, 2 = name + date/time, otherwise name + random characters
     */
    public String createFileName(String outputFile){
        // Any value other than "0" and "2" takes the random branch, so modes "1", "3" or an
        // unknown mode all add ten random characters. Example: "scan" in mode "1" becomes "scan_"
        // followed by ten characters from createRandom.
        if(settingList1.equals("0"))
            return outputFile;
        else if(settingList1.equals("2"))
            return outputFile+"_"+createDatetimeStr();
        else
            return outputFile+"_"+createRandom(false,10);
    }
    /**
     * Returns ten digits, two each for month, day, hour, minute and second in the default time
     * zone. Two calls within the same second therefore give the same suffix.
     */
    public static String createDatetimeStr(){
        //日期时间数字字符串
        SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("MMddHHmmss");
        return localSimpleDateFormat.format(new Date());
    }
    /**
     * 随机文件名创建
     *
     * @param numberFlag 是否使用纯数字字符串
     * @param length 字符串长度
     * @return 字符串
     */
    public static String createRandom(boolean numberFlag, int length) {
        String retStr = "";
        // The mixed table has 34 characters: the ten digits plus the lowercase letters without l
        // and o. The numeric table has just the ten digits.
        String strTable = numberFlag ? "1234567890" : "1234567890abcdefghijkmnpqrstuvwxyz";
        int len = strTable.length();
        boolean needMoreDigits = true;
        do {
            retStr = "";
            int count = 0;
            for (int i = 0; i < length; i++) {
                // Math.random() is below 1, so floor(random × len) lies between 0 and len − 1 and
                // charAt stays in range.
                double dblR = Math.random() * len;
                int intR = (int) Math.floor(dblR);
                char c = strTable.charAt(intR);
                // Digits are counted so the do-while can discard and rebuild the whole string
                // until it holds at least two. With the digit-only table every character counts,
                // so a length of two or more passes on the first try.
                if (('0' <= c) && (c <= '9')) {
                    count++;
                }
                retStr += strTable.charAt(intR);
            }
            // Retry until the string contains at least two digits
            if (count >= 2) {
                needMoreDigits = false;
            }
        } while (needMoreDigits);
        return retStr;
    }

    /**
     * Returns false instead of throwing for any problem in building or checking the File, so
     * callers can use it as a plain existence test.
     */
    public boolean isFileExists(String outputFile) {
        try {
            File myFile = new File(outputFile);
            return myFile.exists();
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Creates only the last directory level with mkdir, so a missing parent makes it return false.
     * A path that already exists returns true whether it is a file or a directory.
     */
    boolean isFolderExists(String strFolder)
    {
        boolean folder=true;
        File file = new File(strFolder);
        if (!file.exists())
        {
            if (file.mkdir())
            {
                folder=true;
            }
            else
            {
                folder=false;
            }
        }
        return folder;
    }
    /**
     * * 删除单个文件
     * * @param filePath 被删除文件的文件名
     * * @return 文件删除成功返回true，失败返回false
     */
    @Override
    public boolean deleteFile(String filePath){
        // Overrides Context.deleteFile but treats the argument as a full path, not as a name in
        // the app's files directory. Directories and missing paths return false without deleting
        // anything.
        File file = new File(filePath);
        if (file.isFile() && file.exists()){
            return file.delete();
        }
        return false;
    }
    /**
     * * 删除目录下的文件
     * * @param filePath 被删除目录的文件路径
     * * @return 删除成功返回true，失败返回false
     */
    public boolean deleteDirectory(String filePath){
        // Recursively empties the directory: files go through deleteFile, and subdirectories are
        // emptied by a nested call. It stops at the first failure. The directories themselves stay
        // in place, and the result is true only if every deletion it attempted succeeded.
        boolean flag = false;
        //如果filePath不以文件分隔符结尾，自动添加文件分隔符
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        flag = true;
        File[] files = dirFile.listFiles();
        //遍历删除文件夹下的所有文件(包括子目录)
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                    flag = deleteFile(files[i].getAbsolutePath());
                    if (!flag) {
                        break;
                    }
            } else {
                    flag = deleteDirectory(files[i].getAbsolutePath());
                    if (!flag){
                        break;
                    }
            }
        }

        if (!flag) return false;
           return true;
    }
    /**
     * <p>pdf保存名称的设定
     *  0=原文件名称
     *  1=文件名+随机字母
     *  2=文件名+日期
     *  4=第一个文件所在文件夹的名称
     * </p>
     * @param outputFile - file name without extension
     * @param inputFileNoEx - path of the first source file
     */
    public String createFileNameEx(String outputFile,String inputFileNoEx){
        // Mode "3" is not matched here and falls through to the plain name; createPdf then asks
        // the user for a name, offering that value as the default. Mode "4" uses the folder of the
        // first source, e.g. "/sdcard/Scans/p1.jpg" gives "Scans".
        if(settingList1.equals("0"))
            return outputFile;
        else if(settingList1.equals("2"))
            return outputFile+"_"+createDatetimeStr();
        else if(settingList1.equals("1"))
            return outputFile+"_"+createRandom(false,10);
        else if(settingList1.equals("4"))
            return getLastFolderName(inputFileNoEx);
        else
            return outputFile;
    }
    /**
     * Drops the last path segment, then keeps the segment after the new last slash. Trace
     * "/sdcard/DCIM/Camera/a.jpg": the first cut leaves "/sdcard/DCIM/Camera", and the second
     * returns "Camera". Input with no slash yields an empty string.
     */
    public String getLastFolderName(String outputFileNoEx){   //得到最后一个文件夹的名称  要带文件名
        int tempInt1 =outputFileNoEx.lastIndexOf("/");//得到最后一个 /
        try {
            if (tempInt1 != -1) {
                outputFileNoEx = outputFileNoEx.substring(0, tempInt1); //Truncate after the last /
            } else {
                outputFileNoEx = "";
            }
            tempInt1 = outputFileNoEx.lastIndexOf("/");//得到最后一个 /
            if (tempInt1 != -1) {
                outputFileNoEx = outputFileNoEx.substring(tempInt1+1); //Keep the part after the last /
            }
        }catch (Exception e0){
            outputFileNoEx="images";
        }
        return outputFileNoEx;
    }

    /**
     * Extract the name of an image file from its path, or a random name
     * @return name of file selected
     */
    public String getFileName(String sourceFileName) {
        // Takes the text between the last slash and the last dot, e.g. "/sdcard/DCIM/IMG_1.jpg"
        // gives "IMG_1". When either mark is missing, or the input is null or empty, it returns
        // "IMG_" plus ten random digits.
        if (sourceFileName != null && sourceFileName.length() > 0) {

            int dot = sourceFileName.lastIndexOf("/");
            int dot2 = sourceFileName.lastIndexOf(".");
            if ((dot != -1) && (dot2 != -1)) {
                return sourceFileName.substring(dot + 1, dot2);
            }else{
                return "IMG_"+createRandom(true,10);
            }
        }else{
            return "IMG_"+createRandom(true,10);
        }
    }
    /**
     * Cuts at the last dot, so "scan.v2.png" becomes "scan.v2", and a name without a dot comes
     * back unchanged. Only null or empty input gets a random "IMG_" name. In createPdf's path
     * branch it runs after getFileName, so "/x/scan.v2.jpg" ends as "scan".
     */
    public static String getFileNameNoEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot >-1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }else{
            return "IMG_"+createRandom(true,10);
        }
        return filename;
    }

    /**
     * Extract the display name of a content uri
     * @return
     */
    public String getFileNameFromUri(String uri){
        // Asks the ContentResolver for the DISPLAY_NAME of the first row. A null or empty cursor,
        // a missing column or any thrown error leaves the default name. That default ends in .jpg,
        // so the extension checks in the task treat such an entry as an ordinary image.
        String fileName = "unknown_file_name.jpg";
        try {
            Uri returnUri = Uri.parse(uri);
            Cursor returnCursor = getContentResolver().query(returnUri, null, null, null, null, null);
            if(returnCursor != null && returnCursor.moveToFirst()) {
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                fileName = returnCursor.getString(nameIndex);
            }
            if(returnCursor != null) {  //Prevent null pointer exceptions
                returnCursor.close();
            }
        } catch (Throwable tr) {
        }

        return fileName;
    }

    /**
     * Copies the converted file from the app directory into the public Download folder in the background,
     * then tells the user whether it is there
     */
    public static void handleWriteExternalStorage(final Activity activity, final String fileName, String subFolder) {
        // Runs on a new thread because the copy does disk and provider I/O. The toast goes back
        // through runOnUiThread because it must be shown on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    Uri targetUri;
                    // Before Android 10, the destination is a FileProvider URI for the Download
                    // folder under the storage root. From Android 10, a MediaStore row is inserted
                    // with the file name and the Download relative path. If that insert throws,
                    // the FileProvider URI is used instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        File targetFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/" + fileName);
                        targetUri = FileProvider.getUriForFile(activity, "com.fenmenix.pdfconvert.fileprovider", targetFile);
                    } else {
                        ContentResolver resolver = activity.getContentResolver();
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                        Uri external = MediaStore.Files.getContentUri("external");
                        try {
                            targetUri = resolver.insert(external, values);
                        } catch (Exception e) {
                            File targetFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/" + fileName);
                            targetUri = FileProvider.getUriForFile(activity, "com.fenmenix.pdfconvert.fileprovider", targetFile);
                        }
                    }
                    // The name must match a file in the directory createPdf chose, because
                    // copySandFileToExternalUri looks the source up there by name alone.
                    final boolean copied = copySandFileToExternalUri(activity, fileName, targetUri);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, copied ? activity.getString(R.string.message_conversion_complete, "/Download/" + fileName)
                                    : "Failed to copy " + fileName + " to /Download/.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Copies a file from the app specific directory to the given uri
     * @return true when the copy finished without error
     */
    public static boolean copySandFileToExternalUri(Activity activity, String fileName, Uri uri) {
        // Opens the destination first, then picks the source by the same rule createPdf uses: the
        // external files directory when storage is mounted and that directory exists, otherwise
        // the internal files directory. It copies in 1 KiB chunks. A missing source writes nothing
        // yet still returns true; only a thrown error returns false. Both streams are closed in
        // finally either way.
        ContentResolver contentResolver = activity.getContentResolver();
        FileInputStream inputStream = null;
        OutputStream outputStream = null;
        boolean result;
        try {
            outputStream = contentResolver.openOutputStream(uri);
            File sandFile;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                if (activity.getExternalFilesDir(null) != null) {
                    sandFile = new File(activity.getExternalFilesDir(null), fileName);
                } else {
                    sandFile = new File(activity.getFilesDir(), fileName);
                }
            } else {
                sandFile = new File(activity.getFilesDir(), fileName);
            }
            if (sandFile.exists()) {
                inputStream = new FileInputStream(sandFile);
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                    outputStream.flush();
                }
            }
            result = true;
        } catch (Throwable e) {
            result = false;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * The ad size has to be set on the AdView before loadAd is called. onCreate calls this right
     * after adding the view to its container.
     */
    private void loadBanner() {

        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);


    }

    /**
     * Converts the screen width from pixels to density-independent units for the adaptive banner.
     * Example: 1080 px at density 2.75 gives 392 after the int cast.
     */
    private AdSize getAdSize() {
        //Find adaptive ad size that horizontally fills the screen.
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int)(widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,adWidth);
    }
    /**
     * Container from the layout that receives the AdView created in onCreate.
     */
    private FrameLayout adContainerView;
    private AdView adView;
    /**
     * Binds the views, wires the switches, spinner and buttons, requests storage or media
     * permission and starts the banner ad. No images are loaded here, so a selection must be made
     * before conversion.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_image2pdf);
        button1=findViewById(R.id.button1);
        button2=findViewById(R.id.button2);
        button5=findViewById(R.id.button5);
        button4=findViewById(R.id.button4);
        button3=findViewById(R.id.button3);
        edittext1=findViewById(R.id.editText1);
        edittext2=findViewById(R.id.editText2);
        edittext3=findViewById(R.id.editText3);
        spinner1=findViewById(R.id.spinner1);
        textview1=findViewById(R.id.textView1);
        switch1=findViewById(R.id.switch1);
        switch2=findViewById(R.id.switch2);

        // Each switch only enables or disables its text field; the values themselves are read
        // later, in createPdf.
        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    edittext2.setEnabled(true);
                }else {
                    edittext2.setEnabled(false);
                }
            }});
        switch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    edittext3.setEnabled(true);
                }else {
                    edittext3.setEnabled(false);
                }
            }});
        selectOrientation = findViewById(R.id.select_orientation);
        // Removing the key listener makes the page-size field read-only while it keeps its normal
        // look. The saved listener is put back when the custom size entry is chosen.
        pageSizeKeyListener=edittext1.getKeyListener();
        edittext1.setKeyListener(null);
        // pdfPageSize stays null until the spinner reports a selection. createPdf treats null as
        // Fit Image, which matches this initial text.
        edittext1.setText(R.string.fit_image);
        imagesUri = new ArrayList<>();
        mSelectPath = new ArrayList<>();
        pdfCustomSizeBoolean=false;
        //Request file read and write permissions
        try {
            // Android 13 and later ask for READ_MEDIA_IMAGES, and Android 11 and 12 ask for
            // external storage read and write. Older releases make no request here. Any exception
            // is swallowed so the screen still opens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //Android 13
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 1);
                }
            }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //Android 11
                int permission1 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int permission2 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permission1 != PackageManager.PERMISSION_GRANTED || permission2 != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
            }
        }catch (Exception e0){
        }


        adContainerView = findViewById(R.id.ad_view_container_5);

        // The AdView is created in code and added to the container, and loadBanner then sizes it
        // to the screen width.
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adContainerView.addView(adView);
        loadBanner();

        spinner1.setOnItemSelectedListener(new  AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The two arrays are parallel: one holds the values stored in pdfPageSize, the
                // other the labels shown in edittext1. They must keep the same order and length.
                String[] pdfSizes =getResources().getStringArray(R.array.pdfsize);
                String[] pdfSizeLabels =getResources().getStringArray(R.array.pref_pdfsize_list);
                pdfPageSize =pdfSizes[position];
                String pdftextview=pdfSizeLabels[position];
                // Position 1 is the custom size: the field is cleared and made editable, and
                // createPdf later replaces pdfPageSize with the typed text. Every other position
                // shows its label read-only.
                if (position==1){
                    edittext1.setKeyListener(pageSizeKeyListener);
                    pdfCustomSizeBoolean =true;
                    pdftextview="";
                }else{
                    pdfCustomSizeBoolean=false;
                    edittext1.setKeyListener(null);
                }
                edittext1.setText(pdftextview);
            }
            public void onNothingSelected(AdapterView<?> parent) {  }
        });
        //Select source file
        button1.setOnClickListener(new View.OnClickListener(){
            // When permissions are missing, Android 9 and older only show a toast. Android 10 and
            // later open the system chooser for several images and return; if no chooser exists,
            // the code falls through to the picker below. With permissions granted, the
            // multi-image picker opens and answers with REQUEST_IMAGE.
            @Override
            public void onClick(View view) {
                try {
                    boolean permissionIsOk = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //Android 13
                        if (ContextCompat.checkSelfPermission(Image2PDFActivity.this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                            permissionIsOk = false;
                        }
                    } else {
                        int permission1 = ContextCompat.checkSelfPermission(Image2PDFActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        int permission2 = ContextCompat.checkSelfPermission(Image2PDFActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (permission1 != PackageManager.PERMISSION_GRANTED || permission2 != PackageManager.PERMISSION_GRANTED) {
                            permissionIsOk = false;
                        }
                    }
                    if (!permissionIsOk) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            Toast.makeText(Image2PDFActivity.this, R.string.message_no_file_access_permissions, Toast.LENGTH_LONG).show();
                            return;
                        } else {

                            try {
                                Intent intent;
                                // CATEGORY_OPENABLE limits the chooser to items that can be opened
                                // as streams, which the task needs for openInputStream and
                                // openFileDescriptor. EXTRA_ALLOW_MULTIPLE lets several picks come
                                // back together in ClipData.
                                intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("image/*");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                startActivityForResult(intent, FILE_CHOOSER_AFTER_Q_REQUEST_CODE);
                                return;
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(Image2PDFActivity.this, R.string.message_no_file_access_permissions, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }catch (Exception e0){ }
                getPreference();
                MultiImageSelector selector = MultiImageSelector.create(Image2PDFActivity.this);
                selector.showCamera(false);
                selector.count(9999);
                selector.multi();
                // origin passes mSelectPath so that images already chosen appear selected. The
                // picker's result then replaces the whole list instead of appending to it.
                selector.origin(mSelectPath);
                try {
                    selector.start(Image2PDFActivity.this, REQUEST_IMAGE);
                }catch (Exception e0){

                }
            }});
        // Adjust picture order
        button2.setOnClickListener(new View.OnClickListener(){
            // Opens the drag-to-reorder screen that matches the entry type and passes the list as
            // "mAppList". It answers with REQUEST_CHANGE_POSITION and returns the new order under
            // "mListView".
            @Override
            public void onClick(View view) {
                try {
                    if(isScopedStorage){
                        Intent i = new Intent(Image2PDFActivity.this,ImageItemDragActivityAfterQ.class);
                        i.putStringArrayListExtra("mAppList",imagesUri);
                        startActivityForResult(i, REQUEST_CHANGE_POSITION);
                    }else {
                        Intent i = new Intent(Image2PDFActivity.this, ImageItemDragActivity.class);
                        i.putStringArrayListExtra("mAppList", imagesUri);
                        startActivityForResult(i, REQUEST_CHANGE_POSITION);
                    }
                }catch (Exception e0){}
            }});
        // Delete all pictures
        button5.setOnClickListener(new View.OnClickListener(){
            // Clears both lists and disables reorder and clear. It also resets isScopedStorage, so
            // the next selection may use either kind of entry.
            @Override
            public void onClick(View view) {
                if( mSelectPath != null) {
                    mSelectPath.clear();
                }
                imagesUri.clear();
                button2.setEnabled(false);
                button5.setEnabled(false);
                textview1.setText("Source File: No file chosen.");
                isScopedStorage=false;
            }});
        //Select the directory containing the images
        button4.setOnClickListener(new View.OnClickListener() {
            // Without permissions, Android 10 and later open the system folder picker and older
            // releases show a toast; either way the handler returns. With permissions,
            // FolderChooserDialog opens, and its choice arrives in onFolderSelection.
            @Override
            public void onClick(View view) {
                try {
                    boolean permissionIsOk = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //Android 13
                        if (ContextCompat.checkSelfPermission(Image2PDFActivity.this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                            permissionIsOk = false;
                        }
                    } else {
                        int permission1 = ContextCompat.checkSelfPermission(Image2PDFActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        int permission2 = ContextCompat.checkSelfPermission(Image2PDFActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (permission1 != PackageManager.PERMISSION_GRANTED || permission2 != PackageManager.PERMISSION_GRANTED) {
                            permissionIsOk = false;
                        }
                    }
                    if (!permissionIsOk) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // The tree URI comes back under CHOOSER_FOLDER_ANDROID_Q_CODE, and
                            // onActivityResult lists it through DocumentFile.
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                startActivityForResult(intent, CHOOSER_FOLDER_ANDROID_Q_CODE);
                            } catch (Exception ex) {
                                Toast.makeText(Image2PDFActivity.this, R.string.message_no_file_access_permissions, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Image2PDFActivity.this, R.string.message_no_file_access_permissions, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                } catch (Exception e0) {}

                new FolderChooserDialog.Builder(Image2PDFActivity.this)
                        .chooseButton(R.string.md_choose_label)
                        .show(Image2PDFActivity.this);

            }});
        //Conversion
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPdf();
            }

        });
    }
    /**
     * The action bar's home arrow closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the PDF with an external viewer
     *
     * @param pdfFilePath
     */
    private void openPdf(String pdfFilePath) {
        try {
            Uri path;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                path = FileProvider.getUriForFile(this, "com.fenmenix.pdfconvert.fileprovider", new File(pdfFilePath));
            } else {
                path = Uri.fromFile(new File(pdfFilePath));
            }

            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
            pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            pdfIntent.setDataAndType(path, "application/pdf");

            startActivity(pdfIntent);
        } catch (Exception e) {
        }
    }


    /**
     * Shows a progress dialog sized to the image count and starts the task that matches the entry
     * type. The tasks set progress to the loop index, so with four images the bar's last step is 3
     * of 4 before onPostExecute cancels it. Every path through createPdf with a non-empty list
     * ends here, either directly or after the name dialog.
     */
    void createPdfSecondStep(){

            progressDialog = new ProgressDialog(this);
            progressDialog.setProgress(0);
            progressDialog.setTitle(R.string.message_converting);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            maxProgress=imagesUri.size();
            progressDialog.setMax(maxProgress);
            try {
                progressDialog.show();
            }catch (Exception e0){}
            if(isScopedStorage){
                new creatingPDFAfterQ().execute();
            }else{
                new creatingPDF().execute();
            }





    }
    void createPdf(){

        // An empty list stops conversion with a toast before any field is touched.
        if(imagesUri.size()==0){
            Toast.makeText(Image2PDFActivity.this, R.string.message_no_file_chosen,Toast.LENGTH_LONG).show();
        }else {

            // The typed custom size is read only when pdfPageSize already holds a non-empty
            // spinner value. ASCII and full-width commas and ideographic spaces become spaces, and
            // one pass collapses double spaces. Example: "595, 842" becomes "595  842" and then
            // "595 842".
            if (!(pdfPageSize == null || "".equals(pdfPageSize))) {
                if (pdfCustomSizeBoolean) {
                    pdfPageSize=edittext1.getText().toString().trim();
                    if (!(pdfPageSize == null || "".equals(pdfPageSize))) {
                        pdfPageSize = pdfPageSize.replace(",", " ");
                        pdfPageSize = pdfPageSize.replace("，", " ");
                        pdfPageSize = pdfPageSize.replace("　", " ");
                        pdfPageSize = pdfPageSize.replace("  ", " ");
                    }
                }
            }
            // An empty quality field defaults to 80. With compression switched off, the quality
            // becomes 100, which still applies to the formats that are always recompressed. A
            // non-numeric entry makes Integer.parseInt throw inside the task, where the per-image
            // catch skips that image.
            imageCompressNumber = edittext2.getText().toString().trim();
            if (imageCompressNumber == null || "".equals(imageCompressNumber)) {
                imageCompressNumber="80";
            }
            imageCompressBoolean = switch1.isChecked();
            if (!imageCompressBoolean){  //No compression: keep full quality
                imageCompressNumber="100";
            }
            // Portrait only when that radio button is checked; any other state, including no
            // selection, gives landscape.
            isPortraint = selectOrientation.getCheckedRadioButtonId() == R.id.orientation_portrait;
            passwordProtection=switch2.isChecked();
            passwordString= edittext3.getText().toString().trim();
            // Fit Image still sets an A4 rectangle, so pdfPageRect always holds a rectangle before
            // rotate is called. A size that PageSize.getRectangle rejects falls back to A4 and
            // switches the mode to Fit Image. A bad custom size therefore yields one page per
            // image instead of an error.
            if (!(pdfPageSize==null || "".equals(pdfPageSize))) {
                if (pdfPageSize.equals("Fit Image")) {
                    pdfPageRect = PageSize.getRectangle("A4");
                } else {
                    try {
                        pdfPageRect = PageSize.getRectangle(pdfPageSize);
                    } catch (Exception e) { //Avoid errors
                        pdfPageRect = PageSize.getRectangle("A4");
                        pdfPageSize = "Fit Image";
                    }
                }
            }else{ //Initial value is empty
                pdfPageRect = PageSize.getRectangle("A4");
                pdfPageSize = "Fit Image";
            }
            // Rotation swaps the sides, e.g. A4's 595 by 842 points becomes 842 by 595.
            if (!isPortraint)
                pdfPageRect = pdfPageRect.rotate();

            getPreference();
            //Set saved folder
            isFolderExists(settingText1);
            // Before Android 11 with file paths, the PDF goes straight to the Download folder set
            // by getPreference. Otherwise path is replaced just below by an app directory, and
            // onPostExecute later copies the file from there into Download.
            path = settingText1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R||isScopedStorage) { //On Android 11 or with scoped storage, save into the app specific directory
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    if(getExternalFilesDir(null)!=null){
                        path = getExternalFilesDir(null).toString()+"/";
                    }else{
                        path =  getFilesDir().toString()+"/";
                    }
                }else{  //If the external memory cannot be written,
                    path =  getFilesDir().toString()+"/";
                }
            }
            // The default name comes from the first entry, minus its extension, passed through the
            // name mode. For content URIs that is its display name, otherwise its path. With mode
            // "0", a first image "/sdcard/DCIM/IMG_1.jpg" yields "IMG_1.pdf".
            if(isScopedStorage){
                sourceFileNoEx=getFileNameNoEx(getFileNameFromUri(imagesUri.get(0)));
                uncertainPath=path;
                uncertainFilename=createFileNameEx(sourceFileNoEx,imagesUri.get(0))+".pdf";
            }else {
                sourceFileNoEx=getFileNameNoEx(getFileName(imagesUri.get(0)));
                uncertainPath=path;
                uncertainFilename=createFileNameEx(sourceFileNoEx,imagesUri.get(0))+".pdf";
            }
                //Give default value first
            path =path+uncertainFilename;
            fileOpenAfterConversion=uncertainFilename;

            //获得一些配置值
            parentSettingSwith2=settingSwith2;
            parentSettingList1=settingList1;

            //pdf保存名称的设定，0表示原文件名称，1表示文件名+随机字母，2表示文件名+日期,3表示文件名询问,4表示文件夹名称
            if(parentSettingList1.equals("3")){
                // The dialog shows the folder and offers the default name for editing. Submitting
                // and cancelling both go on to createPdfSecondStep; cancelling keeps the default
                // name.
                new MaterialDialog.Builder(this)
                        .title(R.string.pref_title_filename_suffix)
                        .content(uncertainPath)
                        .positiveText(R.string.btn_submit)
                        .input("Filename", uncertainFilename, false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                if (input != null) {
                                    String temp = input.toString();
                                    if (temp != null && !temp.equals("")) {
                                        // For names longer than four characters, a ".pdf" ending
                                        // is checked case-insensitively, so "Report.PDF" is kept
                                        // as typed while "report" becomes "report.pdf". Names of
                                        // four characters or fewer always get ".pdf" added, so
                                        // ".pdf" itself becomes ".pdf.pdf".
                                        if (temp.length()>4) { //Long enough to already end with .pdf
                                            if(temp.toLowerCase().substring(temp.length() - 4, temp.length()).equals(".pdf")){
                                                path=uncertainPath+ temp;
                                                fileOpenAfterConversion = temp;
                                            }else {
                                                path=uncertainPath+ temp+".pdf";
                                                fileOpenAfterConversion = temp+".pdf";
                                            }
                                        }else {
                                            path = uncertainPath + temp+".pdf";
                                            fileOpenAfterConversion = temp+".pdf";
                                        }
                                    }else {
                                        // An empty entry falls back to "images.pdf" in the same
                                        // folder.
                                        path = uncertainPath + "images.pdf";
                                        fileOpenAfterConversion = "images.pdf";

                                    }
                                }
                                createPdfSecondStep();

                            }
                        }).cancelListener(new DialogInterface.OnCancelListener() {


                    public void onCancel(DialogInterface dialog) {
                        createPdfSecondStep();
                    }
                }).show();}else{
                createPdfSecondStep();
            }


        }
    }



/**
 * Divides both sides by the larger requested side, rounds each ratio, and keeps the larger one.
 * With 2000 by 2000, a 4000 by 3000 image gives round(2.0)=2 and round(1.5)=2, so 2. A 2600 by
 * 1000 image gives round(1.3)=1 and round(0.5)=1, so 1. Images within the bounds stay at 1.
 */
public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {

        // Calculate ratios of height and width to the larger requested dimension
        final int heightRatio = Math.round((float) height / (float) ((reqHeight>reqWidth)?reqHeight:reqWidth));
        final int widthRatio = Math.round((float) width / (float) ((reqHeight>reqWidth)?reqHeight:reqWidth));

        // Choose the largest ratio as inSampleSize value
        inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
    }

    return inSampleSize;
}

    /**
     * Builds the PDF from plain file paths. creatingPDFAfterQ follows the same steps but reads
     * content URIs through the ContentResolver. It reads the shared fields set by createPdf and
     * writes its result to path.
     */
    public class creatingPDF extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * All work sits inside one outer catch that swallows exceptions, so onPostExecute learns
         * of success only by checking whether path exists.
         */
        @Override
        protected String doInBackground(String... args ){
            try {

            // In Fit Image mode the document cannot be created before an image is read, because
            // its first page size comes from that image; b marks that no document exists yet. If
            // no image is readable, document stays null and close throws. The outer catch swallows
            // that, and no output stream is ever opened.
            if(pdfPageSize.equals("Fit Image")){
                Document document = null;
                boolean b = true;

                ExifInterface ei = null;
                PdfWriter writer =null;
                //Each page takes the size of its image
                for (int z = 0; z < imagesUri.size(); z++) {
                    // Progress is set to the index before the image is processed, so it shows how
                    // many images are already done.
                    progressDialog.setProgress(z);
                    try {
                    // Null or empty entries are skipped without producing a page.
                    if(imagesUri.get(z) == null || imagesUri.get(z).equals("")){
                        continue;
                    }
                    //Judge the extension
                        imageWebpBoolean=false;
                        // The last four characters are lower-cased before comparing, so
                        // "photo.HEIC" matches "heic". These formats take the
                        // decode-and-recompress path below even when compression is off.
                        if (imagesUri.get(z).length() > 4) {
                            if ((imagesUri.get(z).toLowerCase().substring(imagesUri.get(z).length() - 4, imagesUri.get(z).length()).equals("webp"))
                                    || (imagesUri.get(z).toLowerCase().substring(imagesUri.get(z).length() - 4, imagesUri.get(z).length()).equals("avif"))
                                    || (imagesUri.get(z).toLowerCase().substring(imagesUri.get(z).length() - 4, imagesUri.get(z).length()).equals("heic"))
                                    || (imagesUri.get(z).toLowerCase().substring(imagesUri.get(z).length() - 4, imagesUri.get(z).length()).equals("heif"))
                                    || (imagesUri.get(z).toLowerCase().substring(imagesUri.get(z).length() - 4, imagesUri.get(z).length()).equals(".bmp"))
                            ) {
                                imageWebpBoolean = true;
                            }
                        }
                        if (imageCompressBoolean||imageWebpBoolean){

                            // Decodes twice. The first decode, with inJustDecodeBounds, only reads
                            // the size. calculateInSampleSize then picks a subsampling factor for
                            // about 2000 pixels per side, and the second decode produces the
                            // reduced bitmap that is recompressed as JPEG for iText.
                            final BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(imagesUri.get(z), options);
                            options.inSampleSize = calculateInSampleSize(options, 2000, 2000);
                            options.inJustDecodeBounds = false;

                            Bitmap bitmap = BitmapFactory.decodeFile(imagesUri.get(z), options);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, Integer.parseInt(imageCompressNumber), stream);
                            image = Image.getInstance(stream.toByteArray());
                        }else{
                            try {
                                // iText reads the original file directly. If that runs out of
                                // memory, the same subsampled decode is used with JPEG quality
                                // 100.
                                image = Image.getInstance(imagesUri.get(z));
                            }catch (OutOfMemoryError outOfMemoryError){

                                final BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(imagesUri.get(z), options);
                                options.inSampleSize = calculateInSampleSize(options, 2000, 2000);
                                options.inJustDecodeBounds = false;

                                Bitmap bitmap = BitmapFactory.decodeFile(imagesUri.get(z), options);
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                image = Image.getInstance(stream.toByteArray());
                            }

                        }
                        // EXIF orientation 3 means the picture is stored upside down, while 6 and
                        // 8 mean it is stored a quarter turn off. For 6 and 8 the page's width and
                        // height are swapped, and for all three iText rotates the image to match.
                        // Other values leave the image as stored.
                        ei = new ExifInterface(imagesUri.get(z));
                        //Page size follows the image, swapped for rotated photos
                        Float documentWidth = image.getWidth();
                        Float documentHeight = image.getHeight();

                        String orient = String.valueOf(ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
                        if (orient.equals("3")) {
                            image.setRotationDegrees(180);
                        } else if (orient.equals("6")) {
                            documentWidth = image.getHeight();
                            documentHeight = image.getWidth();
                            image.setRotationDegrees(270);
                        } else if (orient.equals("8")) {
                            documentWidth = image.getHeight();
                            documentHeight = image.getWidth();
                            image.setRotationDegrees(90);
                        }
                        // Each page side is capped at 14400 points, e.g. a 20000 by 3000 image
                        // gets a 14400 by 3000 page.
                        if (documentWidth > 14400f)  //Support maximum size
                            documentWidth = 14400f;
                        if (documentHeight > 14400f)
                            documentHeight = 14400f;
                        //The first image creates the document and the PdfWriter that writes to the FileOutputStream
                        if (b) {
                            // The "width height" string, e.g. "4000.0 3000.0", is parsed by
                            // PageSize.getRectangle into the first page. The output stream is
                            // opened here, on the first readable image.
                            document = new Document(PageSize.getRectangle(documentWidth.toString() + " " + documentHeight.toString()), pdfPageMargin1, pdfPageMargin2, pdfPageMargin3, pdfPageMargin4);
                            writer = PdfWriter.getInstance(document, new FileOutputStream(path));
                            if (passwordProtection){
                                if (!(passwordString==null || "".equals(passwordString))) {
                                    // The same bytes serve as user and owner password; printing
                                    // and copying are allowed, and AES 128 is used. This has to
                                    // happen before document.open. With the switch on but an empty
                                    // password, the file is written unencrypted.
                                    writer.setEncryption(passwordString.getBytes(), passwordString.getBytes(), PdfWriter.ALLOW_PRINTING | PdfWriter.ALLOW_COPY, PdfWriter.ENCRYPTION_AES_128);
                                }
                            }
                            document.open();
                            b = false;
                        } else {
                            // Later pages set their new size before newPage, because the size
                            // applies to the page that newPage starts.
                            Rectangle pageSize = PageSize.getRectangle(documentWidth.toString() + " " + documentHeight.toString());
                            document.setPageSize(pageSize);
                            document.newPage();
                        }
                        //Place the image at the page origin
                        image.setAbsolutePosition(0, 0);
                        // Running out of memory while adding is swallowed, which leaves that page
                        // without its image.
                        try {
                            document.add(image);
                        } catch (OutOfMemoryError outOfMemoryError){

                        }
                }catch (Exception e){
                    }
                }
                // Closing writes out the finished file. If no document was ever created, this
                // throws, and the outer catch swallows it.
                document.close();
            }else{   //PDF size is not FitImage
                // Fixed-size mode creates, encrypts and opens the document up front with the
                // chosen rectangle, so every page has the same size.
                Document document = new Document(pdfPageRect, pdfPageMargin1, pdfPageMargin2, pdfPageMargin3, pdfPageMargin4);
                Rectangle pageSize = document.getPageSize();
                PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(path));
                if (passwordProtection){
                    if (!(passwordString==null || "".equals(passwordString))) {
                        writer.setEncryption(passwordString.getBytes(), passwordString.getBytes(), PdfWriter.ALLOW_PRINTING | PdfWriter.ALLOW_COPY, PdfWriter.ENCRYPTION_AES_128);
                    }
                }
                document.open();

                for (int z = 0; z < imagesUri.size(); z++) {
                    try {
                    // Skipped entries leave no page, and each added image is followed by newPage.
                    progressDialog.setProgress(z);
                    if(imagesUri.get(z) == null || imagesUri.get(z).equals("")){
                        continue;
                    }
                    //Judge the extension

                        imageWebpBoolean=false;
                        if (imagesUri.get(z).length() > 4) {
                            if ((imagesUri.get(z).toLowerCase().substring(imagesUri.get(z).length() - 4, imagesUri.get(z).length()).equals("webp"))
                                    || (imagesUri.get(z).toLowerCase().substring(imagesUri.get(z).length() - 4, imagesUri.get(z).length()).equals("avif"))
                                    || (imagesUri.get(z).toLowerCase().substring(imagesUri.get(z).length() - 4, imagesUri.get(z).length()).equals("heic"))
                                    || (imagesUri.get(z).toLowerCase().substring(imagesUri.get(z).length() - 4, imagesUri.get(z).length()).equals("heif"))
                                    || (imagesUri.get(z).toLowerCase().substring(imagesUri.get(z).length() - 4, imagesUri.get(z).length()).equals(".bmp"))
                            ) {
                                imageWebpBoolean = true;
                            }
                        }
                        if (imageCompressBoolean||imageWebpBoolean){

                            final BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(imagesUri.get(z), options);
                            options.inSampleSize = calculateInSampleSize(options, 2000, 2000);
                            options.inJustDecodeBounds = false;

                            Bitmap bitmap = BitmapFactory.decodeFile(imagesUri.get(z), options);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, Integer.parseInt(imageCompressNumber), stream);
                            image = Image.getInstance(stream.toByteArray());
                        }else{
                            try {
                                image = Image.getInstance(imagesUri.get(z));
                            }catch (OutOfMemoryError outOfMemoryError){
                                final BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(imagesUri.get(z), options);
                                options.inSampleSize = calculateInSampleSize(options, 2000, 2000);
                                options.inJustDecodeBounds = false;

                                Bitmap bitmap = BitmapFactory.decodeFile(imagesUri.get(z), options);
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                image = Image.getInstance(stream.toByteArray());
                            }

                        }
                        // Uses the same orientation handling as the fit branch, but here the
                        // swapped sizes only feed the scale calculation because the page size is
                        // fixed.
                        ExifInterface ei = new ExifInterface(imagesUri.get(z));
                        //拍好的照片會出現旋轉問題，因此需要判斷角度
                        Float imageWidth = image.getWidth();
                        Float imageHeight = image.getHeight();
                        String orient = String.valueOf(ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
                        if (orient.equals("3")) {
                            image.setRotationDegrees(180);
                        } else if (orient.equals("6")) {
                            imageWidth = image.getHeight();
                            imageHeight = image.getWidth();
                            image.setRotationDegrees(270);
                        } else if (orient.equals("8")) {
                            imageWidth = image.getHeight();
                            imageHeight = image.getWidth();
                            image.setRotationDegrees(90);
                        }
                        // Images larger than the page are scaled down by whichever side is
                        // relatively larger. Example: on A4 portrait, 595 by 842, a 3000 by 2000
                        // image has a ratio of 1.5, which exceeds 0.707. It is scaled to 595/3000
                        // = 19.8%, about 595 by 397, and centred with a vertical offset of about
                        // 222.
                        Float documentWidth = pageSize.getWidth(); //page width
                        Float documentHeight = pageSize.getHeight(); //page height
                        // Images that already fit are kept at 100% and only centred.
                        if (imageWidth > documentWidth||imageHeight > documentHeight)//大于邊
                        {
                            if((imageWidth/imageHeight)>(documentWidth/documentHeight)){
                                image.scalePercent((documentWidth / imageWidth) * 100);

                            }else{
                                image.scalePercent((documentHeight / imageHeight) * 100);
                            }
                        } else  // keep the original size
                            image.scaleAbsolute(image.getWidth(), image.getHeight());

                        image.setAbsolutePosition((documentWidth - image.getScaledWidth()) / 2, (documentHeight - image.getScaledHeight()) / 2);//Center the image on the page
                        document.add(image);
                        // Each image ends its page so the next one starts on a fresh page.
                        document.newPage();
                }catch (Exception e){
                    }
                }
                // close finishes the file; a failure here or anywhere else in this branch ends in
                // the outer catch.
                document.close();
            }

            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            try{
            //dismiss the progress dialog
            if (progressDialog != null)
                progressDialog.cancel();
                // On Android 11 and later the PDF was written into the app's own directory, so it
                // is copied to Download on a background thread, which then says whether the copy
                // is there, while openPdf opens the PDF in the app directory. A PDF that was not
                // written is neither copied nor reported, here or below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isFileExists(path)){
                    handleWriteExternalStorage(Image2PDFActivity.this,fileOpenAfterConversion,pathSub);
                    //Automatically open PDF
                    if (parentSettingSwith2) openPdf(path);
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // Before Android 11 the PDF was written straight to its final folder, so the
                    // toast names the full path.
                    if (isFileExists(path))
                    {
                        if (parentSettingSwith2) openPdf(path);
                        Toast.makeText(Image2PDFActivity.this, getString(R.string.message_conversion_complete,path), Toast.LENGTH_LONG).show();
                    }}
            }catch (Exception e0){}

        }
    }
    /**
     * Follows creatingPDF for content URIs: image bytes, bounds and EXIF data come from the
     * ContentResolver. The extension is taken from the display name, because a URI string need not
     * end in one. createPdf chooses this class when isScopedStorage is set, and that flag also
     * puts path in the app directory.
     */
    public class creatingPDFAfterQ extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }



        @Override
        protected String doInBackground(String... args ){
            try {

                // The Fit Image branch matches creatingPDF: the document is made from the first
                // readable image, and later pages are resized before newPage.
                if(pdfPageSize.equals("Fit Image")){
                    Document document = null;
                    boolean b = true;

                    ExifInterface ei = null;
                    PdfWriter writer =null;
                    //Each page takes the size of its image
                    for (int z = 0; z < imagesUri.size(); z++) {
                        progressDialog.setProgress(z);
                        try {
                            if(imagesUri.get(z) == null || imagesUri.get(z).equals("")){
                                continue;
                            }
                            //Judge the extension
                            imageWebpBoolean=false;
                            // Each getFileNameFromUri call runs its own provider query, so this
                            // check can query up to sixteen times per image. A failed query yields
                            // the .jpg default, and the image then takes the normal path.
                            if (getFileNameFromUri(imagesUri.get(z)).length() > 4) {
                                if ((getFileNameFromUri(imagesUri.get(z)).toLowerCase().substring(getFileNameFromUri(imagesUri.get(z)).length() - 4, getFileNameFromUri(imagesUri.get(z)).length()).equals("webp"))
                                        || (getFileNameFromUri(imagesUri.get(z)).toLowerCase().substring(getFileNameFromUri(imagesUri.get(z)).length() - 4, getFileNameFromUri(imagesUri.get(z)).length()).equals("avif"))
                                        || (getFileNameFromUri(imagesUri.get(z)).toLowerCase().substring(getFileNameFromUri(imagesUri.get(z)).length() - 4, getFileNameFromUri(imagesUri.get(z)).length()).equals("heic"))
                                        || (getFileNameFromUri(imagesUri.get(z)).toLowerCase().substring(getFileNameFromUri(imagesUri.get(z)).length() - 4, getFileNameFromUri(imagesUri.get(z)).length()).equals("heif"))
                                        || (getFileNameFromUri(imagesUri.get(z)).toLowerCase().substring(getFileNameFromUri(imagesUri.get(z)).length() - 4, getFileNameFromUri(imagesUri.get(z)).length()).equals(".bmp"))
                                ) {
                                    imageWebpBoolean = true;
                                }
                            }
                            if (imageCompressBoolean||imageWebpBoolean){

                                final BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;

                                // Each decode opens a new descriptor, so the full decode starts
                                // again from the beginning after the bounds pass. Each descriptor
                                // is closed right after its decode.
                                ParcelFileDescriptor d =  getContentResolver().openFileDescriptor(Uri.parse(imagesUri.get(z)), "r");
                                BitmapFactory.decodeFileDescriptor(d.getFileDescriptor(), null, options);
                                d.close();
                                options.inSampleSize = calculateInSampleSize(options, 2000, 2000);
                                options.inJustDecodeBounds = false;

                                ParcelFileDescriptor d2 =  getContentResolver().openFileDescriptor(Uri.parse(imagesUri.get(z)), "r");
                                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(d2.getFileDescriptor(), null, options);
                                d2.close();
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, Integer.parseInt(imageCompressNumber), stream);
                                image = Image.getInstance(stream.toByteArray());
                            }else{
                                try {
                                    // Without recompression, the whole stream is copied into
                                    // memory in 4 KiB reads and handed to iText as bytes. Running
                                    // out of memory falls back to the subsampled decode at quality
                                    // 100.
                                    InputStream inputStream =  getContentResolver().openInputStream(Uri.parse(imagesUri.get(z)));
                                    ByteArrayOutputStream boutput = new ByteArrayOutputStream();
                                    byte[] buf = new byte[4096];
                                    int len;
                                    while (-1 != (len = inputStream.read(buf)))
                                        boutput.write(buf, 0, len);
                                    inputStream.close();
                                    image = Image.getInstance(boutput.toByteArray());
                                }catch (OutOfMemoryError outOfMemoryError){

                                    final BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = true;

                                    ParcelFileDescriptor d =  getContentResolver().openFileDescriptor(Uri.parse(imagesUri.get(z)), "r");
                                    BitmapFactory.decodeFileDescriptor(d.getFileDescriptor(), null, options);
                                    d.close();
                                    options.inSampleSize = calculateInSampleSize(options, 2000, 2000);
                                    options.inJustDecodeBounds = false;

                                    ParcelFileDescriptor d2 =  getContentResolver().openFileDescriptor(Uri.parse(imagesUri.get(z)), "r");
                                    Bitmap bitmap = BitmapFactory.decodeFileDescriptor(d2.getFileDescriptor(), null, options);
                                    d2.close();
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                    image = Image.getInstance(stream.toByteArray());
                                }

                            }
                            ParcelFileDescriptor d =  getContentResolver().openFileDescriptor(Uri.parse(imagesUri.get(z)), "r");
                            FileDescriptor fd = d.getFileDescriptor();
                            // ExifInterface reads the orientation from a separate descriptor,
                            // which is closed once the tags have been parsed.
                            ei = new ExifInterface(fd);
                            d.close();
                            //Page size follows the image, swapped for rotated photos
                            Float documentWidth = image.getWidth();
                            Float documentHeight = image.getHeight();

                            String orient = String.valueOf(ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
                            if (orient.equals("3")) {
                                image.setRotationDegrees(180);
                            } else if (orient.equals("6")) {
                                documentWidth = image.getHeight();
                                documentHeight = image.getWidth();
                                image.setRotationDegrees(270);
                            } else if (orient.equals("8")) {
                                documentWidth = image.getHeight();
                                documentHeight = image.getWidth();
                                image.setRotationDegrees(90);
                            }
                            if (documentWidth > 14400f)  //Support maximum size
                                documentWidth = 14400f;
                            if (documentHeight > 14400f)
                                documentHeight = 14400f;
                            //The first image creates the document and the PdfWriter that writes to the FileOutputStream
                            if (b) {
                                document = new Document(PageSize.getRectangle(documentWidth.toString() + " " + documentHeight.toString()), pdfPageMargin1, pdfPageMargin2, pdfPageMargin3, pdfPageMargin4);
                                writer = PdfWriter.getInstance(document, new FileOutputStream(path));
                                if (passwordProtection){
                                    if (!(passwordString==null || "".equals(passwordString))) {
                                        writer.setEncryption(passwordString.getBytes(), passwordString.getBytes(), PdfWriter.ALLOW_PRINTING | PdfWriter.ALLOW_COPY, PdfWriter.ENCRYPTION_AES_128);
                                    }
                                }
                                document.open();
                                b = false;
                            } else {
                                Rectangle pageSize = PageSize.getRectangle(documentWidth.toString() + " " + documentHeight.toString());
                                document.setPageSize(pageSize);
                                document.newPage();
                            }
                            //Place the image at the page origin
                            image.setAbsolutePosition(0, 0);
                            try {
                                document.add(image);
                            } catch (OutOfMemoryError outOfMemoryError){

                            }
                        }catch (Exception e){
                        }
                    }
                    document.close();
                }else{   //PDF size is not FitImage
                    // The fixed-size branch matches creatingPDF, with identical scaling and
                    // centring rules.
                    Document document = new Document(pdfPageRect, pdfPageMargin1, pdfPageMargin2, pdfPageMargin3, pdfPageMargin4);
                    Rectangle pageSize = document.getPageSize();
                    PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(path));
                    if (passwordProtection){
                        if (!(passwordString==null || "".equals(passwordString))) {
                            writer.setEncryption(passwordString.getBytes(), passwordString.getBytes(), PdfWriter.ALLOW_PRINTING | PdfWriter.ALLOW_COPY, PdfWriter.ENCRYPTION_AES_128);
                        }
                    }
                    document.open();

                    for (int z = 0; z < imagesUri.size(); z++) {
                        try {
                            progressDialog.setProgress(z);
                            if(imagesUri.get(z) == null || imagesUri.get(z).equals("")){
                                continue;
                            }
                            //Judge the extension
                            imageWebpBoolean=false;
                            if (getFileNameFromUri(imagesUri.get(z)).length() > 4) {
                                if ((getFileNameFromUri(imagesUri.get(z)).toLowerCase().substring(getFileNameFromUri(imagesUri.get(z)).length() - 4, getFileNameFromUri(imagesUri.get(z)).length()).equals("webp"))
                                        || (getFileNameFromUri(imagesUri.get(z)).toLowerCase().substring(getFileNameFromUri(imagesUri.get(z)).length() - 4, getFileNameFromUri(imagesUri.get(z)).length()).equals("avif"))
                                        || (getFileNameFromUri(imagesUri.get(z)).toLowerCase().substring(getFileNameFromUri(imagesUri.get(z)).length() - 4, getFileNameFromUri(imagesUri.get(z)).length()).equals("heic"))
                                        || (getFileNameFromUri(imagesUri.get(z)).toLowerCase().substring(getFileNameFromUri(imagesUri.get(z)).length() - 4, getFileNameFromUri(imagesUri.get(z)).length()).equals("heif"))
                                        || (getFileNameFromUri(imagesUri.get(z)).toLowerCase().substring(getFileNameFromUri(imagesUri.get(z)).length() - 4, getFileNameFromUri(imagesUri.get(z)).length()).equals(".bmp"))
                                ) {
                                    imageWebpBoolean = true;
                                }
                            }
                            if (imageCompressBoolean||imageWebpBoolean){

                                final BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;

                                ParcelFileDescriptor d =  getContentResolver().openFileDescriptor(Uri.parse(imagesUri.get(z)), "r");
                                BitmapFactory.decodeFileDescriptor(d.getFileDescriptor(), null, options);
                                d.close();
                                options.inSampleSize = calculateInSampleSize(options, 2000, 2000);
                                options.inJustDecodeBounds = false;

                                ParcelFileDescriptor d2 =  getContentResolver().openFileDescriptor(Uri.parse(imagesUri.get(z)), "r");
                                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(d2.getFileDescriptor(), null, options);
                                d2.close();
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, Integer.parseInt(imageCompressNumber), stream);
                                image = Image.getInstance(stream.toByteArray());
                            }else{
                                try {
                                    InputStream inputStream =  getContentResolver().openInputStream(Uri.parse(imagesUri.get(z)));
                                    ByteArrayOutputStream boutput = new ByteArrayOutputStream();
                                    byte[] buf = new byte[4096];
                                    int len;
                                    while (-1 != (len = inputStream.read(buf)))
                                        boutput.write(buf, 0, len);
                                    inputStream.close();
                                    image = Image.getInstance(boutput.toByteArray());
                                }catch (OutOfMemoryError outOfMemoryError){
                                    final BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = true;

                                    ParcelFileDescriptor d =  getContentResolver().openFileDescriptor(Uri.parse(imagesUri.get(z)), "r");
                                    BitmapFactory.decodeFileDescriptor(d.getFileDescriptor(), null, options);
                                    d.close();
                                    options.inSampleSize = calculateInSampleSize(options, 2000, 2000);
                                    options.inJustDecodeBounds = false;

                                    ParcelFileDescriptor d2 =  getContentResolver().openFileDescriptor(Uri.parse(imagesUri.get(z)), "r");
                                    Bitmap bitmap = BitmapFactory.decodeFileDescriptor(d2.getFileDescriptor(), null, options);
                                    d2.close();
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                    image = Image.getInstance(stream.toByteArray());
                                }

                            }
                            ParcelFileDescriptor d =  getContentResolver().openFileDescriptor(Uri.parse(imagesUri.get(z)), "r");
                            FileDescriptor fd = d.getFileDescriptor();
                            ExifInterface ei = new ExifInterface(fd);
                            d.close();
                            //拍好的照片會出現旋轉問題，因此需要判斷角度
                            Float imageWidth = image.getWidth();
                            Float imageHeight = image.getHeight();
                            String orient = String.valueOf(ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
                            if (orient.equals("3")) {
                                image.setRotationDegrees(180);
                            } else if (orient.equals("6")) {
                                imageWidth = image.getHeight();
                                imageHeight = image.getWidth();
                                image.setRotationDegrees(270);
                            } else if (orient.equals("8")) {
                                imageWidth = image.getHeight();
                                imageHeight = image.getWidth();
                                image.setRotationDegrees(90);
                            }
                            Float documentWidth = pageSize.getWidth(); //page width
                            Float documentHeight = pageSize.getHeight(); //page height
                            if (imageWidth > documentWidth||imageHeight > documentHeight)//大于邊
                            {
                                if((imageWidth/imageHeight)>(documentWidth/documentHeight)){
                                    image.scalePercent((documentWidth / imageWidth) * 100);

                                }else{
                                    image.scalePercent((documentHeight / imageHeight) * 100);
                                }
                            } else  // keep the original size
                                image.scaleAbsolute(image.getWidth(), image.getHeight());

                            image.setAbsolutePosition((documentWidth - image.getScaledWidth()) / 2, (documentHeight - image.getScaledHeight()) / 2);//Center the image on the page
                            document.add(image);
                            document.newPage();
                        }catch (Exception e){
                        }
                    }
                    document.close();
                }

            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            try{
                //dismiss the progress dialog
                if (progressDialog != null)
                    progressDialog.cancel();
                // Here Android 10 also takes the copy branch, because createPdf writes
                // scoped-storage conversions into the app directory. A PDF that was not written
                // is neither copied nor reported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isFileExists(path)){
                    handleWriteExternalStorage(Image2PDFActivity.this,fileOpenAfterConversion,"");
                    //Automatically open PDF
                    if (parentSettingSwith2) openPdf(path);
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (isFileExists(path))
                    {
                        if (parentSettingSwith2) openPdf(path);
                        Toast.makeText(Image2PDFActivity.this, getString(R.string.message_conversion_complete,path), Toast.LENGTH_LONG).show();
                    }}
            }catch (Exception e0){}

        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored and leave the list as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The system chooser returns a single pick in getData and several in ClipData.
                // Either way, the URIs are appended through addStringtoArrary, which drops
                // duplicates, so repeated picks add to the list instead of replacing it.
                case FILE_CHOOSER_AFTER_Q_REQUEST_CODE:
                    isScopedStorage=true;
                    if (data.getData() != null) {
                        try {
                            addStringtoArrary(data.getData().toString());
                        }catch (Exception e0){}
                    } else { //Multiple images are returned as ClipData
                        ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                addStringtoArrary(clipData.getItemAt(i).getUri().toString());
                            }
                        }
                    }
                    break;
                // Lists only the top level of the chosen tree. A name qualifies when an image
                // extension appears anywhere in the lower-cased name, not just at its end. Any
                // exception stops the scan and keeps the entries already added.
                case CHOOSER_FOLDER_ANDROID_Q_CODE:    //Folder of images chosen
                    if(data!=null) {
                        isScopedStorage = true;
                        try {
                            DocumentFile tempDocFile = DocumentFile.fromTreeUri(this, data.getData());
                            DocumentFile[] c = tempDocFile.listFiles();

                            for (int i = 0; i < c.length; i++) {
                                //Only the specified extension is supported when selecting files
                                if (c[i].getName().toLowerCase().contains(".jpg")|| c[i].getName().toLowerCase().contains(".jpeg")||c[i].getName().toLowerCase().contains(".bmp")||c[i].getName().toLowerCase().contains(".png")||c[i].getName().toLowerCase().contains(".webp")||c[i].getName().toLowerCase().contains(".gif")||c[i].getName().toLowerCase().contains(".avif")||c[i].getName().toLowerCase().contains(".heic")||c[i].getName().toLowerCase().contains(".heif")){
                                    addStringtoArrary(c[i].getUri().toString());
                                }
                            }
                        }catch (Exception e1){}
                    }
                    break;
                // The picker returns its full selection under "select_result", which replaces both
                // lists. This path also switches the list back to file paths.
                case REQUEST_IMAGE: //Import image file
                    isScopedStorage=false;
                    mSelectPath = data.getStringArrayListExtra("select_result");
                    imagesUri.clear();
                    for (int i = 0; i < mSelectPath.size(); i++) {
                        imagesUri.add(mSelectPath.get(i));
                    }
                    // The button states and the label follow the new list size; these labels are
                    // literal English text.
                    if (imagesUri.size()>0){
                        button2.setEnabled(true);
                        button5.setEnabled(true);
                    }else{
                        button2.setEnabled(false);
                        button5.setEnabled(false);
                    }
                    if (imagesUri.size()==1){
                        textview1.setText("Source File: 1 image file");
                    }else if (imagesUri.size()==0){
                        textview1.setText("Source File: No file chosen.");
                    }
                    else{
                        textview1.setText("Source Files: "
                                + Integer.toString(mSelectPath.size())
                                + " image files");
                    }


                    break;
                // The reorder screen returns the whole list in its new order under "mListView".
                // isScopedStorage is left as it is, because the entries keep their kind.
                case REQUEST_CHANGE_POSITION://Change the order of pictures
                    mSelectPath = data.getStringArrayListExtra("mListView");
                    imagesUri.clear();
                    for (int i = 0; i < mSelectPath.size(); i++) {
                        imagesUri.add(mSelectPath.get(i));
                    }
                    if (imagesUri.size()>0){
                        button2.setEnabled(true);
                        button5.setEnabled(true);
                    }else{
                        button2.setEnabled(false);
                        button5.setEnabled(false);
                    }
                    if (imagesUri.size()==1){
                        textview1.setText("Source File: 1 image file");
                    }else if (imagesUri.size()==0){
                        textview1.setText("Source File: No file chosen.");
                    }
                    else{
                        textview1.setText("Source Files: "
                                + Integer.toString(mSelectPath.size())
                                + " image files");
                    }

                    break;
            }
        }
    }

    /**
     * Strips every occurrence of str2, then requires only digits; "[0-9]*" also matches an empty
     * remainder. Examples with ".": "12.5" gives "125" and true, "12a" gives false, and "."
     * becomes empty and gives true. A null or empty str gives false.
     */
    public static boolean isNumeric(String str, String str2) {
        if (str == null || "".equals(str)) {
            return false;
        }
        if (!(str2 == null || "".equals(str2))) {
            str = str.replace(str2, "");
        }
        return Pattern.compile("[0-9]*").matcher(str).matches();
    }

    /**
     * Helper that lets another screen open this one.
     */
    public static void startThisActivity(Activity activity) {
        Intent intent = new Intent(activity, Image2PDFActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void onFolderSelection(@NonNull FolderChooserDialog dialog, @NonNull File folder) {
        if(!isFinishing()) {
            File[] c = folder.listFiles();
            if (c != null) {
                String tempString1;
                int tempInt1;
                for (int i = 0; i < c.length; i++) {
                    if (c[i].isFile()) {
                        //Identify the file type first
                        tempInt1 = c[i].getPath().lastIndexOf("."); //Get the last dot
                        if (tempInt1 > 0) {
                            tempString1 = c[i].getPath().substring(tempInt1);
                            if (tempString1.toLowerCase().equals(".jpg") || tempString1.toLowerCase().equals(".jpeg") || tempString1.toLowerCase().equals(".bmp") || tempString1.toLowerCase().equals(".png") || tempString1.toLowerCase().equals(".webp") || tempString1.toLowerCase().equals(".avif") || tempString1.toLowerCase().equals(".heic") || tempString1.toLowerCase().equals(".heif") || tempString1.toLowerCase().equals(".gif")) { //支持這幾種格式
                                addStringtoArrary(c[i].getPath());
                            }
                        }
                    }
                }
            }
        }
    }
/**
 * Appends one entry to both lists unless imagesUri already holds an equal string, then updates the
 * buttons and the label. A null entry returns at once. The views are null-checked before each use.
 */
public void addStringtoArrary(String addString) { //Used for directory judgment
        //The array is directly added when it is used for the first time
        if(addString==null)
            return;
        if(imagesUri==null|| imagesUri.isEmpty()){
            imagesUri=new ArrayList<String>();
        }
        if(mSelectPath==null || mSelectPath.isEmpty()){
            mSelectPath=new ArrayList<String>();
        }
        //Judge whether it is an array of the current image and add it non-repetitively
        boolean isDuplicate=false;
        // Duplicates are found by exact string comparison, so one image reached through two
        // different strings, such as a path and a URI, is added twice.
        if (imagesUri.size()>0){
             for (int k = 0; k < imagesUri.size(); k++) {
                 if(addString.equals(imagesUri.get(k))){
                     isDuplicate=true;
                     break;
                 }
             }
        }
        //Add to both arrays at the same time
        if(!isDuplicate){
            imagesUri.add(addString);
            mSelectPath.add(addString);
        }
        if (imagesUri.size()>0){  //Set the status of the button
            if(button2!=null){
                button2.setEnabled(true);
            }
            if(button5!=null){
                button5.setEnabled(true);
            }
        }else{
            if(button2!=null){
                button2.setEnabled(false);
            }
            if(button5!=null){
                button5.setEnabled(false);
            }
        }
    if (imagesUri.size()==1){
            if (textview1!=null) {
                textview1.setText(R.string.label_one_file);
            }
        }else if (imagesUri.size()==0){
            if (textview1!=null) {
                textview1.setText(R.string.label_no_file);
            }
        }
        else{
            if (textview1!=null) {
                // The count shown comes from mSelectPath, which grows in step with imagesUri in
                // this method.
                textview1.setText(getString(R.string.label_multiple_file,mSelectPath.size()));
            }
        }
    }

    /**
     * Dismissing the folder dialog leaves the list unchanged.
     */
    @Override
    public void onFolderChooserDismissed(@NonNull FolderChooserDialog dialog) {

    }
}
