/*
 * Collects PDF sources from the system file chooser, a folder picker or a reorder screen into
 * imagesUri, then turns them into JPG, PNG or WEBP images on a background AsyncTask.
 * startConversion checks the DPI and quality fields, fixes outputFormat, renderingDPI,
 * imageQuality and path, resets the result fields and starts convertingPDF, which runs
 * convertPDFBeforeQ on file paths or convertPDFAfterQ on content URI strings depending on the
 * platform version. Both converters share the activity's fields: they push percent progress into
 * progressDialog, record the first output in fileOpenAfterConversion or uriOpenAfterConversion and
 * set conversionFailed, and onPostExecute reads these to open the first image and show toasts. The
 * spinner's conversionType selects one image per page, all pages stacked into one image, or the
 * images embedded in the PDF. Before Q the images go to a folder on external storage; on Q and
 * later they go into MediaStore under Pictures.
 */
package com.fenmenix.pdfconvert;

import IR.Z4EcW;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.method.KeyListener;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.by_syk.lib.urianalyser.UriAnalyser;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfImageObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Implements the folder dialog's callback so that, before Q, a folder picked with button4 arrives
 * in onFolderSelection and its PDF files are added to the source list.
 */
public class PDF2ImageActivity extends AppCompatActivity implements FolderChooserDialog.FolderCallback {

    private Button button1, button2, button3, button4, button5;
    private Spinner spinner1;
    private AdView adView;
    /**
     * conversionType is "0", "1" or "2" as set by the spinner listener: one image per page, all
     * pages stacked into one image, or the embedded images. path is the output folder and must end
     * in a separator, because file names are appended to it directly. renderingDPI and
     * imageQuality hold the checked text of the two fields and are parsed again for every page or
     * image. fileOpenAfterConversion names the first file written before Q.
     */
    String path, filename, sourceFileNoEx, currentFile, currentFileName, conversionType= "0", renderingDPI, imageQuality, outputFormat = "JPG", fileOpenAfterConversion;
    /**
     * On Q and later, the MediaStore URI of the first image whose stream was written; it stays
     * null when nothing was written, and onPostExecute then opens nothing.
     */
    Uri uriOpenAfterConversion = null;
    /**
     * Set when a source fails while it is rendered or written, so the user is told afterwards.
     */
    boolean conversionFailed;
    /**
     * Created and shown by startConversion on the UI thread; the converters set its progress as a
     * percent from 0 to 100 while they run, and onPostExecute cancels it.
     */
    public ProgressDialog progressDialog;
    public String sourceFile, targetFile;
    /**
     * Read only by onPostExecute: when true, the first output is opened in a viewer after the
     * conversion.
     */
    Boolean parentSettingSwith2 = true;
    /**
     * Ordered list of sources to convert. Before Q the entries are filesystem paths; on Q and
     * later the system chooser and the folder tree add content URI strings. The order decides the
     * conversion order, the progress figures and whose output counts as the first one to open.
     */
    public ArrayList<String> imagesUri;
    /**
     * Kept in step with imagesUri by addStringtoArrary. The reorder screen and the
     * FILE_CHOOSER_BOTH result replace it with the list they return, and imagesUri is then rebuilt
     * from it.
     */
    ArrayList<String> mSelectPath;
    private FrameLayout adContainerView;
    private RadioGroup selectFormat;
    private EditText edittext2, edittext3;
    /**
     * Progress runs as a percent, so the dialog's maximum is 100.
     */
    int maxProgress = 100;
    /**
     * currentFileNum is set by startConversion to the number of sources and is the divisor in
     * every progress formula, so it must be positive before a converter runs. currentPageNum holds
     * the page count of the current source, or its cross-reference size in extraction mode.
     * reculculatedWidth and reculculatedHight hold the pixel size of the page being rendered.
     */
    Integer reculculatedWidth = 595, reculculatedHight = 842, currentFileNum = 1, currentPageNum = 1, currentProgress = 0;
    private TextView textview1;
    /**
     * Listing of the output folder and the index of the file to open in it, both filled by
     * openAllImages.
     */
    private File[] allFiles;
    private int filePosition = 0;
    /**
     * Request codes that onActivityResult matches to decide how to read a result: system chooser,
     * reorder screen, combined chooser, and the Q folder tree.
     */
    public static final int FILE_CHOOSER_REQUEST_CODE = 3;
    public static final int FILE_SEARCHER_REQUEST_CODE = 4;
    public static final int FILE_CHOOSER_BOTH = 5;
    private static final int REQUEST_IMAGE = 2;
    private static final int REQUEST_CHANGE_POSITION = 14;
    public static final int CHOOSER_FOLDER_ANDROID_Q_CODE = 17;
    private String SCAN_PATH;
    /**
     * Filled by getPreference: settingText1 is the output folder, settingList1 picks the naming
     * mode used by createFileName, and settingSwith decides whether an existing output file is
     * replaced (true) or the new one is skipped.
     */
    public String settingText1 = "", settingList1 = "0", settingList2 = "";
    public Boolean settingSwith = true, settingSwith2  = true;
    /**
     * Subfolder under Pictures for MediaStore output on Q and later; empty or null means Pictures
     * itself.
     */
    String subFolderStr = "";
    KeyListener keyListener;


    private void loadBanner() {
        new AdRequest.Builder().build();

        // The banner takes the anchored adaptive size that getAdSize computes from the screen
        // width.
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        Z4EcW.a();
    }

    /**
     * Converts the screen width from pixels to density-independent units, which the adaptive size
     * call expects. Example: 1080 px at density 2.625 gives 1080 / 2.625 = 411.4, cast down to
     * 411.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Returns the text between the last slash and the last dot. Example:
     * "/sdcard/Download/book.pdf" gives "book". A null or empty path, or one with no slash or no
     * dot, gets "PDF" followed by ten random digits instead, so every source still has a base
     * name.
     */
    public String getFileName(String currentPath) {
        if (currentPath != null && currentPath.length() > 0) {
            int sep = currentPath.lastIndexOf("/");
            int dot = currentPath.lastIndexOf(".");
            if (sep != -1 && dot != -1) {
                return currentPath.substring(sep+1, dot);
            } else {
                return "PDF" + createRandom(true, 10);
            }
        } else {
            return "PDF" + createRandom(true, 10);
        }
    }

    /**
     * Cuts the text from the last dot onward; a name without a dot comes back unchanged. Example:
     * "book" stays "book", "scan.v2" becomes "scan". Null or empty input gets "PDF" plus ten
     * random digits, as in getFileName.
     */
    public static String getFileNameNoEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot >-1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        } else {
            return "PDF" + createRandom(true, 10);
        }
        return filename;
    }

    /**
     * True for any existing entry, directories included. A null path makes the File constructor
     * throw, and the catch turns that into false.
     */
    public boolean isFileExists(String path) {
        try {
            File f = new File(path);
            if (!f.exists()) return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Creates only the last folder level with mkdir, so it returns false when a parent is missing
     * or creation fails, and true when the folder already existed or was made. Callers in this
     * class use it both as a check and to create the output folder.
     */
    boolean isFolderExists (String strFolder) {
        boolean result = false;
        File target = new File(strFolder);
        if (!target.exists()) {
            if (target.mkdir()) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The layout must be set before any findViewById below, or each lookup would return null.
        setContentView(R.layout.activity_pdf2image);

        adContainerView = findViewById(R.id.ad_view_container_6);
        // The banner view is built in code and placed in its container before loadBanner sizes it.
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adContainerView.addView(adView);
        loadBanner();

        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        button3 = findViewById(R.id.button3);
        button4 = findViewById(R.id.button4);
        button5 = findViewById(R.id.button5);
        // Rendering DPI
        edittext2 = findViewById(R.id.editText2);
        // Image quality
        edittext3 = findViewById(R.id.editText3);
        // Select output format
        selectFormat = findViewById(R.id.select_format);
        spinner1 = findViewById(R.id.spinner1);
        textview1 = findViewById(R.id.textView1);
        // Both source lists start empty here, before any picker result can arrive.
        imagesUri = new ArrayList<String>();
        mSelectPath = new ArrayList<String>();

        // Maps spinner positions to conversionType: position 1 stacks all pages into one image,
        // position 2 extracts embedded images, anything else, or no selection, converts page by
        // page.
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1) {
                    conversionType = "1";
                } else if (position == 2) {
                    conversionType = "2";
                } else {
                    conversionType = "0";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                conversionType = "0";
            }
        });

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before Q the sources are read as plain files, so both storage permissions are
                // required; without them the user is told and the chooser is not opened. From Q on
                // the sources arrive as content URIs read through the resolver, so the check is
                // skipped.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    try {
                        if (ContextCompat.checkSelfPermission(PDF2ImageActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(PDF2ImageActivity.this,
                                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(PDF2ImageActivity.this, R.string.message_no_file_access_permissions, Toast.LENGTH_LONG).show();
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                // Loads the fixed output settings before the chooser opens.
                getPreference();
                try {
                    // The chooser may return one document in getData or several in ClipData;
                    // onActivityResult reads both forms under FILE_CHOOSER_REQUEST_CODE.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("application/pdf");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(PDF2ImageActivity.this, "Failed to open file browser, try choosing a folder to add all PDF files in it.", Toast.LENGTH_LONG).show();
                }
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current list to the reorder screen; the reordered list comes back
                // under REQUEST_CHANGE_POSITION in the "mListView" extra and replaces imagesUri.
                Intent intent = new Intent(PDF2ImageActivity.this, ItemDragActivity.class);
                intent.putStringArrayListExtra("mAppList", imagesUri);
                PDF2ImageActivity.this.startActivityForResult(intent, REQUEST_CHANGE_POSITION);
            }
        });

        button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties both source lists and disables the reorder and clear buttons, which stay
                // disabled until a new source is added.
                if (mSelectPath != null){
                    mSelectPath.clear();
                }
                imagesUri.clear();
                button2.setEnabled(false);
                button5.setEnabled(false);
                textview1.setText("Source File: No file chosen.");
            }
        });

        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    try {
                        if (ContextCompat.checkSelfPermission(PDF2ImageActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(PDF2ImageActivity.this,
                                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(PDF2ImageActivity.this, R.string.message_no_file_access_permissions, Toast.LENGTH_LONG).show();
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                // From Q a document tree is picked and its PDF children are added in
                // onActivityResult; before Q the library dialog returns a File to
                // onFolderSelection. A failure to start the tree picker is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivityForResult(intent, CHOOSER_FOLDER_ANDROID_Q_CODE);
                    } catch (Exception e) {

                    }
                } else {
                    new FolderChooserDialog.Builder(PDF2ImageActivity.this)
                        .chooseButton(R.string.md_choose_label)
                        .show(PDF2ImageActivity.this);
                }
            }
        });

        // Button Click Event
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // All checks and setup happen in startConversion; the button only starts it.
                startConversion();
            }
        });
    }

    /**
     * From N on, the file is shared through the app's FileProvider authority with a read grant,
     * since a file URI can't be handed to another app there. Before N a file URI is used, and only
     * for a regular file. Any failure, such as no viewer installed, is ignored.
     */
    void openImage(String path) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri imageUri = FileProvider.getUriForFile(this, "com.fenmenix.pdfconvert.fileprovider", new File(path));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(imageUri,"image/*");
                startActivity(intent);
            } else {
                File file = new File(path);

                if(file.isFile()){
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "image/*");
                    startActivity(intent);
                }
            }
        } catch(Exception e) {

        }
    }

    /**
     * Opens a MediaStore URI from convertPDFAfterQ in an image viewer with a read grant; failures
     * are ignored.
     */
    void openImageAfterQ(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri,"image/*");
            startActivity(intent);
        } catch(Exception e) {

        }
    }

    /**
     * Lists the output folder this.path, not the parameter's folder, and finds the entry equal to
     * the given path, falling back to index 0 when none matches. That entry goes to
     * SingleMediaScanner, which scans it and then opens it. An empty folder makes allFiles[0]
     * throw, and the catch then opens the file directly with openImage. If the folder can't be
     * created, nothing is opened.
     */
    void openAllImages(String path) {
        try {
	    // List the output folder and locate the given file in it
	    File file = new File(this.path);
	    if (isFolderExists(this.path)) {
                allFiles = file.listFiles();

                if (allFiles == null) return;
                filePosition = 0;
                for (int i=0; i<allFiles.length; i++)
                {
                    if (allFiles[i].getAbsolutePath().equals(path)) {
                        filePosition = i;
                        break;
                    }
                }
                new SingleMediaScanner(this, allFiles[filePosition]);
                return;
            }
        } catch(Exception e) {
            openImage(path);
        }
    }

    /**
     * Refuses to start on an empty list, non-numeric DPI and quality, or a quality above 100. It
     * then fixes the format and settings, and runs the conversion in the background.
     */
    void startConversion() {
        if (imagesUri.size() == 0) {
            Toast.makeText(this, "No file chosen.", Toast.LENGTH_LONG).show();
        } else if (!isNumeric(edittext2.getText().toString().trim(), " ") || !isNumeric(edittext3.getText().toString().trim(), " ")) {
            Toast.makeText(this, "Rendering DPI and image quality must be number.", Toast.LENGTH_LONG).show();
        } else if (Double.parseDouble(edittext3.getText().toString().trim().replace(" ", "")) > 100) {
            // Bitmap.compress takes a quality from 0 to 100 and throws on anything above
            Toast.makeText(this, "Image quality must be from 0 to 100.", Toast.LENGTH_LONG).show();
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgress(0);
            progressDialog.setTitle("Converting...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            // The source count is stored for the progress formulas, which divide by it; the
            // empty-list check above keeps it from being zero.
            currentFileNum = imagesUri.size();
            progressDialog.setMax(maxProgress);
            progressDialog.show();

            // If no radio button matches, outputFormat keeps its previous value, which starts as
            // "JPG".
            if (selectFormat.getCheckedRadioButtonId() == R.id.format_jpg) {
                outputFormat = "JPG";
            } else if (selectFormat.getCheckedRadioButtonId() == R.id.format_png) {
                outputFormat = "PNG";
            } else if (selectFormat.getCheckedRadioButtonId() == R.id.format_webp) {
                outputFormat = "WEBP";
            }

            renderingDPI = edittext2.getText().toString().trim();
            if (renderingDPI == null || "".equals(renderingDPI)) {
                renderingDPI = "300";
            }

            imageQuality = edittext3.getText().toString().trim();
            if (imageQuality == null || "".equals(imageQuality)) {
                imageQuality = "100";
            }

            // getPreference must run first, because it sets settingText1, which is then created as
            // a folder and copied into path for the converters to prepend to file names.
            getPreference();
            isFolderExists(settingText1);

            path = settingText1;
            // onPostExecute opens this file only if it exists, and the Uri only if one was written,
            // so clearing both stops a previous run's output from being reopened.
            fileOpenAfterConversion = "";
            uriOpenAfterConversion = null;
            conversionFailed = false;

            // The converters run off the UI thread; onPostExecute reads the fields reset above
            // once they finish.
            new convertingPDF().execute();
        }
    }

    /**
     * Before Q each source is a filesystem path. A source PdfReader can't parse is skipped without
     * setting conversionFailed; a failure inside a mode sets it and moves on to the next source.
     * Files are written into path, overwriting existing ones as settingSwith allows, and each is
     * passed to the media scanner. The return value is always null.
     */
    public String convertPDFBeforeQ() {
        try{
            for (int i=0; i<imagesUri.size(); i++) {
                // Integer percent of sources already done. Example: 3 sources at i = 2 give 200 /
                // 3 = 66.
                currentProgress = Math.round(i * 100 / currentFileNum);
                progressDialog.setProgress(currentProgress);
                PdfReader reader = null;
                try {
                    // A source that PdfReader cannot parse is skipped before any mode runs. The
                    // reader only checks that, so it lets go of the file at once.
                    reader = new PdfReader(imagesUri.get(i));
                    reader.close();
                } catch(Exception ex) {
                    continue;
                }
                // Extraction mode walks every cross-reference object of the PDF instead of
                // rendering pages, so it works on the file through PdfReader only.
                if (conversionType == "2") {
                    if (isFileExists(imagesUri.get(i))) {
                        try {
                            PdfReader reader2 = new PdfReader(imagesUri.get(i));
                            // The cross-reference size stands in for the page count in the
                            // progress formula; zero objects means nothing to walk.
                            currentPageNum = reader2.getXrefSize();
                            if (currentPageNum > 0) {
                                int imagenumber = 0;
                                for (int n = 1; n <= reader2.getXrefSize(); n++) {
                                    // Example: 2 sources, 50 objects, i = 1, n = 25 give 100 / 2 =
                                    // 50 plus 2500 / 100 = 25, so 75 percent.
                                    currentProgress = Math.round(i * 100 / currentFileNum + n * 100 / (currentFileNum * currentPageNum));
                                    progressDialog.setProgress(currentProgress);
                                    // Object numbers run from 1 to the cross-reference size; a
                                    // number with no object yields null and is passed over.
                                    PdfObject pobj = reader2.getPdfObject(n);
                                    if (pobj != null) {
                                        if (pobj.isStream()) {
                                            PRStream prstream = (PRStream) pobj;
                                            PdfObject pdfsubtype = prstream.get(PdfName.SUBTYPE);
                                            // Only stream objects whose Subtype is Image are
                                            // taken; other streams, such as page content or fonts,
                                            // are ignored.
                                            if (pdfsubtype != null && pdfsubtype.toString().equals(PdfName.IMAGE.toString())) {
                                                PdfImageObject pdfImageObject = null;
                                                try {
                                                    // A stream PdfImageObject can't turn into an image
                                                    // is skipped and doesn't use up a number.
                                                    pdfImageObject = new PdfImageObject(prstream);
                                                } catch (Exception ex) {
                                                    continue;
                                                }
                                                byte[] data = pdfImageObject.getImageAsBytes();
                                                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                                                // Bytes the platform can't decode give no bitmap:
                                                // that image is passed over.
                                                if (bmp == null) continue;
                                                // The counter moves only for images that
                                                // PdfImageObject accepted and the platform decoded.
                                                // It moves before the existing-file check, so an
                                                // image kept by the skip rule still uses up its
                                                // number.
                                                imagenumber++;

                                                // Output name is the source base name, a dash, the
                                                // image number and the lowercase format. Example:
                                                // the third image of "book.pdf" as JPG becomes path
                                                // + "book-3.jpg". createFileName returns the base
                                                // unchanged while settingList1 is "0".
                                                sourceFileNoEx = getFileNameNoEx(getFileName(imagesUri.get(i)));
                                                currentFileName = createFileName(sourceFileNoEx) + "-" + imagenumber + "." + outputFormat.toLowerCase();
                                                String saveImagePath = path + createFileName(sourceFileNoEx) + "-" + imagenumber + "." + outputFormat.toLowerCase();
                                                currentFile = saveImagePath;
                                                // Only the first image of the first source is
                                                // remembered for opening afterwards.
                                                if (i == 0 && imagenumber == 1) fileOpenAfterConversion = currentFile;

                                                // With settingSwith true the old file is deleted and
                                                // rewritten; with it false the new image is dropped
                                                // and the next object is examined.
                                                if (isFileExists(saveImagePath)) {
                                                    if (settingSwith) {
                                                        new File(currentFile).delete();
                                                    } else {
                                                        continue;
                                                    }
                                                }

                                                File mypath = new File(currentFile);
                                                FileOutputStream out = new FileOutputStream(mypath);
                                                // The format picks the codec; the quality from 0 to
                                                // 100 is passed in every case, though PNG is
                                                // lossless and ignores it.
                                                if (outputFormat == "PNG") {
                                                    bmp.compress(Bitmap.CompressFormat.PNG, Integer.parseInt(imageQuality), out);
                                                } else if(outputFormat == "WEBP") {
                                                    bmp.compress(Bitmap.CompressFormat.WEBP, Integer.parseInt(imageQuality), out);
                                                } else {
                                                    bmp.compress(Bitmap.CompressFormat.JPEG, Integer.parseInt(imageQuality), out);
                                                }
                                                out.flush();
                                                out.close();

                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                    // Registers the new file with the media store so
                                                    // galleries can list it without waiting for a full
                                                    // scan.
                                                    MediaScannerConnection.scanFile(this, new String[]{currentFile}, null, null);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            reader2.close();
                        } catch (IOException ex) {
                            conversionFailed = true;
                            continue;
                        } catch (Exception ex) {
                            conversionFailed = true;
                            continue;
                        }
                    }
                    // Extraction mode ends here for this source, so it never falls through to page
                    // rendering.
                    continue;
                }

                // Rendering modes need a real file; a path that no longer exists is skipped
                // without setting conversionFailed.
                File file = new File(imagesUri.get(i));
                if (file.exists()) {
                    ParcelFileDescriptor parcelFileDescriptor = null;
                    try {
                        parcelFileDescriptor =
                                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

                        if (parcelFileDescriptor != null) {
                            PdfRenderer renderer = new PdfRenderer(parcelFileDescriptor);
                            currentPageNum = renderer.getPageCount();
                            // A PDF with no pages produces no output.
                            if (currentPageNum != 0) {
                                // Stacking needs at least two pages; a single-page PDF in stack
                                // mode goes to the page-by-page branch and is named with a "-1"
                                // suffix.
                                if (conversionType == "1" && currentPageNum > 1) {
                                    int completeHeight = 0;
                                    int maxWidth = 0;
                                    // First pass: the widest page and the total height at the
                                    // chosen DPI, from page sizes in points (72 per inch).
                                    // Example: 595 × 842 pt at 300 DPI is 178500 / 72 = 2479 by
                                    // 252600 / 72 = 3508 pixels, the division dropping the
                                    // fraction.
                                    for (int n = 0; n < renderer.getPageCount(); n++) {
                                        PdfRenderer.Page rendererPage = renderer.openPage(n);
                                        int pdfWidth = Math.round(rendererPage.getWidth() * Integer.parseInt(renderingDPI) / 72);
                                        if (pdfWidth > maxWidth) {
                                            maxWidth = Math.round(rendererPage.getWidth() * Integer.parseInt(renderingDPI) / 72);
                                        }
                                        int pdfHeight = Math.round(rendererPage.getHeight() * Integer.parseInt(renderingDPI) / 72);
                                        completeHeight += pdfHeight;
                                        rendererPage.close();
                                    }
                                    // resizeRate is a whole-number percent applied to every page.
                                    // When the stitched image is over 10525 px on its longer side,
                                    // 1052500 / longer side is the percent that brings that side
                                    // down to about 10525. Example: four 595 × 842 pt pages at 300
                                    // DPI give 2479 × 14032. Height is longer, so resizeRate =
                                    // 1052500 / 14032 = 75, maxWidth = 2479 × 10525 / 14032 = 1859
                                    // and completeHeight = 10525. The percent is at least 1, as a
                                    // document over 1052500 px long would otherwise get 0.
                                    int resizeRate = 100;
                                    if (maxWidth > 10525 || completeHeight > 10525) {
                                        if (maxWidth > completeHeight) {
                                            resizeRate = Math.max(1, Math.round(1052500/maxWidth));
                                            completeHeight = Math.round(completeHeight * 10525 / maxWidth);
                                            maxWidth = 10525;
                                        } else {
                                            resizeRate = Math.max(1, Math.round(1052500/completeHeight));
                                            maxWidth = Math.round(maxWidth * 10525 / completeHeight);
                                            completeHeight = 10525;
                                        }
                                    }

                                    // Second pass: each page height is worked out at resizeRate
                                    // with its own rounding, the same way the drawing loop sizes
                                    // it. Continuing the example, 842 × 300 × 75 / 7200 = 2631 per
                                    // page, so four pages give 10524, one short of the 10525 from
                                    // the first pass.
                                    int resizedHeight = 0;
                                    for (int n = 0; n < renderer.getPageCount(); n++) {
                                        PdfRenderer.Page rendererPage = renderer.openPage(n);
                                        int pdfHeight = Math.round(rendererPage.getHeight() * Integer.parseInt(renderingDPI) * resizeRate / 7200);
                                        resizedHeight += pdfHeight;
                                        rendererPage.close();
                                    }
                                    // Scale the width to the height actually produced by the resize rate
                                    if (completeHeight != resizedHeight) {
                                        // In the example, 1859 × 10525 / 10524 truncates to 1859,
                                        // so the width stays and the height becomes 10524,
                                        // matching what the drawing loop stacks.
                                        maxWidth = Math.round(maxWidth * completeHeight / resizedHeight);
                                        completeHeight = resizedHeight;
                                    }

                                    int currentHeight = 0;
                                    // One ARGB bitmap holds the whole stack at 4 bytes per pixel:
                                    // 1859 × 10524 pixels come to about 78 MB. White fill gives
                                    // the margins beside narrower pages a background.
                                    Bitmap bitmap = Bitmap.createBitmap(maxWidth, completeHeight, Bitmap.Config.ARGB_8888);
                                    bitmap.eraseColor(Color.WHITE);
                                    for (int n = 0; n < renderer.getPageCount(); n++) {
                                        currentProgress = Math.round(i * 100 / currentFileNum + n * 100 / (currentFileNum * currentPageNum));
                                        progressDialog.setProgress(currentProgress);
                                        PdfRenderer.Page rendererPage = renderer.openPage(n);
                                        reculculatedWidth = Math.round(rendererPage.getWidth() * Integer.parseInt(renderingDPI) * resizeRate / 7200);
                                        reculculatedHight = Math.round(rendererPage.getHeight() * Integer.parseInt(renderingDPI) * resizeRate / 7200);
                                        // Narrower pages are centred. Example at 300 DPI with no
                                        // resize: a 612 pt page is 2550 px wide, so a 595 pt page
                                        // of 2479 px starts at (2550 - 2479) / 2 = 35.
                                        int left = Math.round((maxWidth - reculculatedWidth) / 2);
                                        // Pages are stacked top to bottom, each starting where the
                                        // previous one ended.
                                        Rect rect = new Rect(left, currentHeight, left + reculculatedWidth, currentHeight + reculculatedHight);
                                        currentHeight += reculculatedHight;
                                        // With no transform, the renderer scales the page to fill
                                        // rect, so each page lands in its slot at the resized
                                        // size.
                                        rendererPage.render(bitmap, rect, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                        rendererPage.close();
                                    }
                                    sourceFileNoEx = getFileNameNoEx(getFileName(imagesUri.get(i)));
                                    currentFileName = createFileName(sourceFileNoEx) + "." + outputFormat.toLowerCase();
                                    // The stacked image gets the plain base name with no number.
                                    // Example: "book.pdf" as PNG becomes path + "book.png".
                                    String saveImagePath = path + createFileName(sourceFileNoEx) + "." + outputFormat.toLowerCase();
                                    currentFile = saveImagePath;
                                    if (i == 0) fileOpenAfterConversion = currentFile;

                                    // With settingSwith false and the stacked file already
                                    // present, the method returns here and the sources after this
                                    // one are not converted.
                                    if (isFileExists(saveImagePath)) {
                                        if (settingSwith) {
                                            new File(currentFile).delete();
                                        } else {
                                            return null;
                                        }
                                    }

                                    File mypath = new File(currentFile);
                                    FileOutputStream out = new FileOutputStream(mypath);
                                    if (outputFormat == "PNG") {
                                        bitmap.compress(Bitmap.CompressFormat.PNG, Integer.parseInt(imageQuality), out);
                                    } else if (outputFormat == "WEBP") {
                                        bitmap.compress(Bitmap.CompressFormat.WEBP, Integer.parseInt(imageQuality), out);
                                    } else {
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, Integer.parseInt(imageQuality), out);
                                    }
                                    out.flush();
                                    out.close();

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        MediaScannerConnection.scanFile(this, new String[]{currentFile}, null, null);
                                    }
                                } else {
                                    // Page-by-page mode: one image per page, each sized from its
                                    // own page at the chosen DPI.
                                    for (int n = 0; n < renderer.getPageCount(); n++) {
                                        currentProgress = Math.round(i * 100 / currentFileNum + n * 100 / (currentFileNum * currentPageNum));
                                        progressDialog.setProgress(currentProgress);
                                        PdfRenderer.Page rendererPage = renderer.openPage(n);
                                        // Example: 595 pt at 300 DPI gives 2479 px; at 72 DPI a
                                        // page keeps its point size in pixels.
                                        reculculatedWidth = Math.round(rendererPage.getWidth() * Integer.parseInt(renderingDPI) / 72);
                                        reculculatedHight = Math.round(rendererPage.getHeight() * Integer.parseInt(renderingDPI) / 72);

                                        // The longer side is capped at 10525 px and the other side
                                        // follows the page's own aspect ratio. Example at 1200
                                        // DPI: 595 × 842 pt gives 9916 × 14033, so the height
                                        // becomes 10525 and the width 595 × 10525 / 842 = 7437.
                                        if (reculculatedWidth > 10525 || reculculatedHight > 10525) {
                                            if (reculculatedWidth > reculculatedHight) {
                                                reculculatedWidth = 10525;
                                                reculculatedHight = Math.round(rendererPage.getHeight() * 10525 / rendererPage.getWidth());
                                            } else {
                                                reculculatedHight = 10525;
                                                reculculatedWidth = Math.round(rendererPage.getWidth() * 10525 / rendererPage.getHeight());
                                            }
                                        }
                                        Bitmap bitmap = null;
                                        try {
                                            bitmap = Bitmap.createBitmap(reculculatedWidth, reculculatedHight, Bitmap.Config.ARGB_8888);
                                        } catch (OutOfMemoryError e) {
                                            if (reculculatedWidth > 3508 || reculculatedHight > 3508) {
                                                if (reculculatedWidth > reculculatedHight) {
                                                    reculculatedWidth = 3508;
                                                    reculculatedHight = Math.round(rendererPage.getHeight() * 3508 / rendererPage.getWidth());
                                                } else {
                                                    reculculatedHight = 3508;
                                                    reculculatedWidth = Math.round(rendererPage.getWidth() * 3508 / rendererPage.getHeight());
                                                }
                                            }
                                            bitmap = Bitmap.createBitmap(reculculatedWidth, reculculatedHight, Bitmap.Config.ARGB_8888);
                                        }
                                        // A new bitmap is transparent; filling it white keeps page
                                        // areas the renderer leaves untouched from coming out
                                        // transparent or dark in formats without alpha.
                                        bitmap.eraseColor(Color.WHITE);
                                        // With no clip and no transform the page is scaled to the
                                        // whole bitmap, so the sizes above fix the output size.
                                        rendererPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                        rendererPage.close();

                                        sourceFileNoEx = getFileNameNoEx(getFileName(imagesUri.get(i)));
                                        // Page numbers in names start at 1. Example: the second
                                        // page of "book.pdf" as WEBP becomes path + "book-2.webp".
                                        currentFileName = createFileName(sourceFileNoEx) + "-" + (n+1) + "." + outputFormat.toLowerCase();
                                        String saveImagePath = path + createFileName(sourceFileNoEx) + "-" + (n+1) + "." + outputFormat.toLowerCase();
                                        currentFile = saveImagePath;
                                        if (i == 0 && n == 0) fileOpenAfterConversion = currentFile;

                                        // Same rule as in extraction mode: replace when
                                        // settingSwith is true, else keep the old file and go on
                                        // to the next page.
                                        if (isFileExists(saveImagePath)) {
                                            if (settingSwith) {
                                                new File(currentFile).delete();
                                            } else {
                                                continue;
                                            }
                                        }

                                        File mypath = new File(currentFile);
                                        FileOutputStream out = new FileOutputStream(mypath);
                                        if (outputFormat == "PNG") {
                                            bitmap.compress(Bitmap.CompressFormat.PNG, Integer.parseInt(imageQuality), out);
                                        } else if(outputFormat == "WEBP") {
                                            bitmap.compress(Bitmap.CompressFormat.WEBP, Integer.parseInt(imageQuality), out);
                                        } else {
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, Integer.parseInt(imageQuality), out);
                                        }
                                        out.flush();
                                        out.close();

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            MediaScannerConnection.scanFile(this, new String[]{currentFile}, null, null);
                                        }
                                    }
                                }
                            }
                            // closing the renderer also closes the descriptor it was given
                            renderer.close();
                        }
                    } catch(FileNotFoundException ex) {
                        // A failure opening, rendering or writing one source marks the run as
                        // failed and the loop goes on with the next source.
                        conversionFailed = true;
                    } catch (IOException ex) {
                        conversionFailed = true;
                    } catch(Exception ex) {
                        conversionFailed = true;
                    }
                }
            }
        } catch(Exception ex) {
            // Anything thrown outside the per-source handling ends the whole run; onPostExecute
            // still reports whatever was recorded.
            return null;
        }
        return null;
    }

    /**
     * On Q and later every source is a content URI string, and every output goes into MediaStore
     * under Pictures, not into path. The three modes match convertPDFBeforeQ. A failure on one
     * source skips that source and moves to the next, and the user is told afterwards.
     */
    public String convertPDFAfterQ() {
        try {
            for (int i=0; i<imagesUri.size(); i++) {
                currentProgress = Math.round(i * 100 / currentFileNum);
                progressDialog.setProgress(currentProgress);
                PdfReader reader = null;
                // The source is opened through the resolver and checked by parsing; a stream that
                // can't be opened, a parse failure or running out of memory skips the source
                // without setting conversionFailed.
                try {
                    InputStream fileStream = null;
                    try {
                        fileStream = getContentResolver().openInputStream(Uri.parse(imagesUri.get(i)));
                        reader = new PdfReader(fileStream);
                    } catch (OutOfMemoryError ex) {
                        continue;
                    }
                } catch(Exception ex) {
                    continue;
                }
                ContentResolver resolver = getContentResolver();
                try {
                    if (conversionType == "2") {
                        // Extraction mode opens a new stream for the reader that walks the
                        // cross-reference objects; the selection and numbering rules match
                        // convertPDFBeforeQ.
                        InputStream fileStream2 = getContentResolver().openInputStream(Uri.parse(imagesUri.get(i)));
                        PdfReader reader2 = new PdfReader(fileStream2);
                        currentPageNum = reader2.getXrefSize();
                        if (currentPageNum > 0) {
                            int imagenumber = 0;
                            for (int n = 1; n <= reader2.getXrefSize(); n++) {
                                currentProgress = Math.round(i * 100 / currentFileNum + n * 100 / (currentFileNum * currentPageNum));
                                progressDialog.setProgress(currentProgress);
                                PdfObject pobj = reader2.getPdfObject(n);
                                if (pobj != null) {
                                    if (pobj.isStream()) {
                                        PRStream prstream = (PRStream) pobj;
                                        PdfObject pdfsubtype = prstream.get(PdfName.SUBTYPE);
                                        if (pdfsubtype != null && pdfsubtype.toString().equals(PdfName.IMAGE.toString())) {
                                            PdfImageObject pdfImageObject = null;
                                            try {
                                                pdfImageObject = new PdfImageObject(prstream);
                                            } catch (Exception ex) {
                                                continue;
                                            }
                                            byte[] data = pdfImageObject.getImageAsBytes();
                                            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                                            if (bmp == null) continue;
                                            imagenumber++;

                                            // The base name comes from the path that UriAnalyser
                                            // finds for the URI; when that path is null or lacks a
                                            // slash or dot, getFileName gives "PDF" plus ten
                                            // random digits.
                                            sourceFileNoEx = getFileNameNoEx(getFileName(UriAnalyser.getRealPath(this, Uri.parse(imagesUri.get(i)))));
                                            currentFileName = createFileName(sourceFileNoEx) + "-" + imagenumber + "." + outputFormat.toLowerCase();
                                            currentFile = path + createFileName(sourceFileNoEx) + "-" + imagenumber + "." + outputFormat.toLowerCase();
                                            // The MIME type given to MediaStore follows
                                            // outputFormat, with JPEG for anything other than PNG
                                            // and WEBP.
                                            String mimeType;
                                            if (outputFormat == "PNG") {
                                                mimeType = "image/png";
                                            } else if (outputFormat == "WEBP") {
                                                mimeType = "image/webp";
                                            } else {
                                                mimeType = "image/jpeg";
                                            }

                                            // Each image becomes a new MediaStore row with its
                                            // display name, type and a relative path under
                                            // Pictures. No existing-file check is made here,
                                            // unlike before Q.
                                            ContentValues values = new ContentValues();
                                            values.put(MediaStore.Images.Media.DISPLAY_NAME, currentFileName);
                                            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                                            if (subFolderStr == null || "".equals(subFolderStr)) {
                                                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                                            } else {
                                                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + subFolderStr);
                                            }

                                            // If the insert yields no URI, or the URI gives no
                                            // stream, the image is skipped without setting
                                            // conversionFailed.
                                            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                            if (uri != null) {
                                                OutputStream stream = resolver.openOutputStream(uri);
                                                if (stream != null) {
                                                    if (outputFormat == "PNG") {
                                                        bmp.compress(Bitmap.CompressFormat.PNG, Integer.parseInt(imageQuality), stream);
                                                    } else if(outputFormat == "WEBP") {
                                                        bmp.compress(Bitmap.CompressFormat.WEBP, Integer.parseInt(imageQuality), stream);
                                                    } else {
                                                        bmp.compress(Bitmap.CompressFormat.JPEG, Integer.parseInt(imageQuality), stream);
                                                    }
                                                    stream.flush();
                                                    stream.close();
                                                    // Only the first image actually written is kept for
                                                    // opening afterwards, whichever source it came from.
                                                    if (uriOpenAfterConversion == null) uriOpenAfterConversion = uri;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        reader2.close();
                    } else {
                        try {
                            // Rendering modes read the PDF through a read-only descriptor from the
                            // resolver; a URI that can't be opened throws FileNotFoundException,
                            // handled below.
                            ParcelFileDescriptor parcelFileDescriptor =
                                    getContentResolver().openFileDescriptor(Uri.parse(imagesUri.get(i)), "r");

                            if (parcelFileDescriptor != null) {
                                PdfRenderer renderer = new PdfRenderer(parcelFileDescriptor);
                                currentPageNum = renderer.getPageCount();
                                if (currentPageNum != 0) {
                                    // Stack mode, with the same two sizing passes, centring and
                                    // 10525 px cap as in convertPDFBeforeQ.
                                    if (conversionType == "1" && currentPageNum > 1) {
                                        int completeHeight = 0;
                                        int maxWidth = 0;
                                        for (int n = 0; n < renderer.getPageCount(); n++) {
                                            PdfRenderer.Page rendererPage = renderer.openPage(n);
                                            int pdfWidth = Math.round(rendererPage.getWidth() * Integer.parseInt(renderingDPI) / 72);
                                            if (pdfWidth > maxWidth) {
                                                maxWidth = Math.round(rendererPage.getWidth() * Integer.parseInt(renderingDPI) / 72);
                                            }
                                            int pdfHeight = Math.round(rendererPage.getHeight() * Integer.parseInt(renderingDPI) / 72);
                                            completeHeight += pdfHeight;
                                            rendererPage.close();
                                        }
                                        int resizeRate = 100;
                                        if (maxWidth > 10525 || completeHeight > 10525) {
                                            if (maxWidth > completeHeight) {
                                                resizeRate = Math.max(1, Math.round(1052500/maxWidth));
                                                completeHeight = Math.round(completeHeight * 10525 / maxWidth);
                                                maxWidth = 10525;
                                            } else {
                                                resizeRate = Math.max(1, Math.round(1052500/completeHeight));
                                                maxWidth = Math.round(maxWidth * 10525 / completeHeight);
                                                completeHeight = 10525;
                                            }
                                        }

                                        int resizedHeight = 0;
                                        for (int n = 0; n < renderer.getPageCount(); n++) {
                                            PdfRenderer.Page rendererPage = renderer.openPage(n);
                                            int pdfHeight = Math.round(rendererPage.getHeight() * Integer.parseInt(renderingDPI) * resizeRate / 7200);
                                            resizedHeight += pdfHeight;
                                            rendererPage.close();
                                        }
                                        // Scale the width to the height actually produced by the resize rate
                                        if (completeHeight != resizedHeight) {
                                            maxWidth = Math.round(maxWidth * completeHeight / resizedHeight);
                                            completeHeight = resizedHeight;
                                        }

                                        int currentHeight = 0;
                                        Bitmap bitmap = Bitmap.createBitmap(maxWidth, completeHeight, Bitmap.Config.ARGB_8888);
                                        bitmap.eraseColor(Color.WHITE);
                                        for (int n = 0; n < renderer.getPageCount(); n++) {
                                            currentProgress = Math.round(i * 100 / currentFileNum + n * 100 / (currentFileNum * currentPageNum));
                                            progressDialog.setProgress(currentProgress);
                                            PdfRenderer.Page rendererPage = renderer.openPage(n);
                                            reculculatedWidth = Math.round(rendererPage.getWidth() * Integer.parseInt(renderingDPI) * resizeRate / 7200);
                                            reculculatedHight = Math.round(rendererPage.getHeight() * Integer.parseInt(renderingDPI) * resizeRate / 7200);
                                            int left = Math.round((maxWidth - reculculatedWidth) / 2);
                                            Rect rect = new Rect(left, currentHeight, left + reculculatedWidth, currentHeight + reculculatedHight);
                                            currentHeight += reculculatedHight;
                                            rendererPage.render(bitmap, rect, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                            rendererPage.close();
                                        }
                                        sourceFileNoEx = getFileNameNoEx(getFileName(UriAnalyser.getRealPath(this, Uri.parse(imagesUri.get(i)))));
                                        // On Q and later the stacked image is named with a "-1"
                                        // suffix, e.g. "book-1.jpg", unlike the plain name used
                                        // before Q.
                                        currentFileName = createFileName(sourceFileNoEx) + "-" + 1 + "." + outputFormat.toLowerCase();
                                        currentFile = path + createFileName(sourceFileNoEx) + "-" + 1 + "." + outputFormat.toLowerCase();
                                        String mimeType;
                                        if (outputFormat == "PNG") {
                                            mimeType = "image/png";
                                        } else if (outputFormat == "WEBP") {
                                            mimeType = "image/webp";
                                        } else {
                                            mimeType = "image/jpeg";
                                        }

                                        ContentValues values = new ContentValues();
                                        values.put(MediaStore.Images.Media.DISPLAY_NAME, currentFileName);
                                        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                                        if (subFolderStr == null || "".equals(subFolderStr)) {
                                            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                                        } else {
                                            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + subFolderStr);
                                        }

                                        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                        if (uri != null) {
                                            OutputStream stream = resolver.openOutputStream(uri);
                                            if (stream != null) {
                                                if (outputFormat == "PNG") {
                                                    bitmap.compress(Bitmap.CompressFormat.PNG, Integer.parseInt(imageQuality), stream);
                                                } else if(outputFormat == "WEBP") {
                                                    bitmap.compress(Bitmap.CompressFormat.WEBP, Integer.parseInt(imageQuality), stream);
                                                } else {
                                                    bitmap.compress(Bitmap.CompressFormat.JPEG, Integer.parseInt(imageQuality), stream);
                                                }
                                                stream.flush();
                                                stream.close();
                                                if (uriOpenAfterConversion == null) uriOpenAfterConversion = uri;
                                            }
                                        }
                                    } else {
                                        // Page-by-page mode with the same DPI sizing, 10525 px cap
                                        // and 3508 px retry as before Q; each page becomes its own
                                        // MediaStore row.
                                        for (int n = 0; n < renderer.getPageCount(); n++) {
                                            currentProgress = Math.round(i * 100 / currentFileNum + n * 100 / (currentFileNum * currentPageNum));
                                            progressDialog.setProgress(currentProgress);
                                            PdfRenderer.Page rendererPage = renderer.openPage(n);
                                            reculculatedWidth = Math.round(rendererPage.getWidth() * Integer.parseInt(renderingDPI) / 72);
                                            reculculatedHight = Math.round(rendererPage.getHeight() * Integer.parseInt(renderingDPI) / 72);

                                            if (reculculatedWidth > 10525 || reculculatedHight > 10525) {
                                                if (reculculatedWidth > reculculatedHight) {
                                                    reculculatedWidth = 10525;
                                                    reculculatedHight = Math.round(rendererPage.getHeight() * 10525 / rendererPage.getWidth());
                                                } else {
                                                    reculculatedHight = 10525;
                                                    reculculatedWidth = Math.round(rendererPage.getWidth() * 10525 / rendererPage.getHeight());
                                                }
                                            }
                                            Bitmap bitmap = null;
                                            try {
                                                bitmap = Bitmap.createBitmap(reculculatedWidth, reculculatedHight, Bitmap.Config.ARGB_8888);
                                            } catch (OutOfMemoryError e) {
                                                if (reculculatedWidth > 3508 || reculculatedHight > 3508) {
                                                    if (reculculatedWidth > reculculatedHight) {
                                                        reculculatedWidth = 3508;
                                                        reculculatedHight = Math.round(rendererPage.getHeight() * 3508 / rendererPage.getWidth());
                                                    } else {
                                                        reculculatedHight = 3508;
                                                        reculculatedWidth = Math.round(rendererPage.getWidth() * 3508 / rendererPage.getHeight());
                                                    }
                                                }
                                                bitmap = Bitmap.createBitmap(reculculatedWidth, reculculatedHight, Bitmap.Config.ARGB_8888);
                                            }
                                            bitmap.eraseColor(Color.WHITE);
                                            rendererPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                            rendererPage.close();

                                            sourceFileNoEx = getFileNameNoEx(getFileName(UriAnalyser.getRealPath(this, Uri.parse(imagesUri.get(i)))));
                                            // Page numbers start at 1, as before Q: the first page
                                            // of "book.pdf" as JPG is named "book-1.jpg".
                                            currentFileName = createFileName(sourceFileNoEx) + "-" + (n + 1) + "." + outputFormat.toLowerCase();
                                            currentFile = path + createFileName(sourceFileNoEx) + "-" + (n + 1) + "." + outputFormat.toLowerCase();
                                            String mimeType;
                                            if (outputFormat == "PNG") {
                                                mimeType = "image/png";
                                            } else if (outputFormat == "WEBP") {
                                                mimeType = "image/webp";
                                            } else {
                                                mimeType = "image/jpeg";
                                            }

                                            ContentValues values = new ContentValues();
                                            values.put(MediaStore.Images.Media.DISPLAY_NAME, currentFileName);
                                            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                                            if (subFolderStr == null || "".equals(subFolderStr)) {
                                                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                                            } else {
                                                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + subFolderStr);
                                            }

                                            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                            if (uri != null) {
                                                OutputStream stream = resolver.openOutputStream(uri);
                                                if (stream != null) {
                                                    if (outputFormat == "PNG") {
                                                        bitmap.compress(Bitmap.CompressFormat.PNG, Integer.parseInt(imageQuality), stream);
                                                    } else if (outputFormat == "WEBP") {
                                                        bitmap.compress(Bitmap.CompressFormat.WEBP, Integer.parseInt(imageQuality), stream);
                                                    } else {
                                                        bitmap.compress(Bitmap.CompressFormat.JPEG, Integer.parseInt(imageQuality), stream);
                                                    }
                                                    stream.flush();
                                                    stream.close();
                                                    if (uriOpenAfterConversion == null) uriOpenAfterConversion = uri;
                                                }
                                            }
                                        }
                                    }
                                }
                                // closing the renderer also closes the descriptor it was given
                                renderer.close();
                            }
                        } catch (FileNotFoundException ex) {
                            // A descriptor that can't be opened marks the run as failed and moves
                            // on to the next source.
                            conversionFailed = true;
                            continue;
                        }
                    }
                } catch(IOException ex) {
                    // Any other failure during this source, including a bad quality or DPI value
                    // in Integer.parseInt, marks the run as failed and continues with the next
                    // source.
                    conversionFailed = true;
                    continue;
                } catch(Exception ex) {
                    conversionFailed = true;
                    continue;
                }
            }
        } catch(Exception ex) {
            return null;
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; a cancelled picker leaves the source list as it
        // was.
        if (resultCode == RESULT_OK) {
            if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
                // A single pick arrives in getData, several in ClipData.
                if (data.getData() != null) {
                    try {
                        // From Q the URI string is stored as it is; before Q it is turned into a
                        // filesystem path. A failed lookup is ignored and nothing is added.
                        addStringtoArrary(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? data.getData().toString() : UriAnalyser.getRealPath(this, data.getData()));
                    } catch (Exception ex) {
                    }
                } else {
                    ClipData mClipData = data.getClipData();
                    if (mClipData != null) {
                        for (int i = 0; i < mClipData.getItemCount(); i++) {
                            final ClipData.Item selectItem = mClipData.getItemAt(i);
                            addStringtoArrary(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? selectItem.getUri().toString() : UriAnalyser.getRealPath(this, selectItem.getUri()));
                        }
                    }
                }

                // The reorder and clear buttons are enabled only while the list has entries, and
                // the label shows none, one or the count.
                if (imagesUri.size() > 0) {
                    button2.setEnabled(true);
                    button5.setEnabled(true);
                } else {
                    button2.setEnabled(false);
                    button5.setEnabled(false);
                }
                if (imagesUri.size() == 1) {
                    textview1.setText(R.string.label_one_file);
                } else if (imagesUri.size() == 0) {
                    textview1.setText(R.string.label_no_file);
                } else {
                    textview1.setText(getString(R.string.label_multiple_file, imagesUri.size()));
                }
            } else if (requestCode == FILE_SEARCHER_REQUEST_CODE || requestCode == REQUEST_CHANGE_POSITION) {
                // The returned list replaces the sources entirely, so its order becomes the
                // conversion order.
                mSelectPath = data.getStringArrayListExtra("mListView");
                imagesUri.clear();
                for (int i = 0; i < mSelectPath.size(); i++) {
                    imagesUri.add(mSelectPath.get(i));
                }

                if (imagesUri.size() > 0) {
                    button2.setEnabled(true);
                    button5.setEnabled(true);
                } else {
                    button2.setEnabled(false);
                    button5.setEnabled(false);
                }
                if (imagesUri.size() == 1) {
                    textview1.setText(R.string.label_one_file);
                } else if (imagesUri.size() == 0) {
                    textview1.setText(R.string.label_no_file);
                } else {
                    textview1.setText(getString(R.string.label_multiple_file, imagesUri.size()));
                }
            } else if (requestCode == FILE_CHOOSER_BOTH) {
                // The extra "isDoneButtonTapped" tells the two outcomes apart: any non-empty value
                // other than "No" means the returned list is taken as is. Otherwise the picked
                // documents are added as paths, and imagesUri is rebuilt from mSelectPath, which
                // addStringtoArrary keeps in step.
                String tempString = data.getStringExtra("isDoneButtonTapped");
                if (tempString != null && !tempString.equals("") && !tempString.equals("No")) {
                    // When select "Complete"
                    mSelectPath = data.getStringArrayListExtra("mListView");
                    imagesUri.clear();
                    for (int i = 0; i < mSelectPath.size(); i++) {
                        imagesUri.add(mSelectPath.get(i));
                    }

                    if (imagesUri.size() > 0) {
                        button2.setEnabled(true);
                        button5.setEnabled(true);
                    } else {
                        button2.setEnabled(false);
                        button5.setEnabled(false);
                    }
                    if (imagesUri.size() == 1) {
                        textview1.setText(R.string.label_one_file);
                    } else if (imagesUri.size() == 0) {
                        textview1.setText(R.string.label_no_file);
                    } else {
                        textview1.setText(getString(R.string.label_multiple_file, imagesUri.size()));
                    }
                } else {
                    // When the file is selected
                    if (data.getData() != null) {
                        try {
                            addStringtoArrary(UriAnalyser.getRealPath(this, data.getData()));
                        } catch (Exception ex) {
                        }
                    } else {
                        ClipData mClipData = data.getClipData();
                        if (mClipData != null) {
                            for (int i = 0; i < mClipData.getItemCount(); i++) {
                                final ClipData.Item selectItem = mClipData.getItemAt(i);
                                addStringtoArrary(UriAnalyser.getRealPath(this, selectItem.getUri()));
                            }
                        }
                    }
                    imagesUri.clear();
                    for (int i = 0; i < mSelectPath.size(); i++) {
                        imagesUri.add(mSelectPath.get(i));
                    }
                    if (imagesUri.size() > 0) {
                        button2.setEnabled(true);
                        button5.setEnabled(true);
                    } else {
                        button2.setEnabled(false);
                        button5.setEnabled(false);
                    }
                    if (imagesUri.size() == 1) {
                        textview1.setText(R.string.label_one_file);
                    } else if (imagesUri.size() == 0) {
                        textview1.setText(R.string.label_no_file);
                    } else {
                        textview1.setText(getString(R.string.label_multiple_file, imagesUri.size()));
                    }
                }
            } else if (requestCode == CHOOSER_FOLDER_ANDROID_Q_CODE) {
                if (data != null) {
                    try {
                        // Lists the chosen tree's direct children only and adds the URI of each
                        // whose lowercased name contains ".pdf" anywhere in it.
                        DocumentFile pdfFolder = DocumentFile.fromTreeUri(PDF2ImageActivity.this, data.getData());
                        DocumentFile fileArr[] = pdfFolder.listFiles();
                        for (int j=0; j<fileArr.length; j++) {
                            if (fileArr[j].getName().toLowerCase().contains(".pdf")) {
                                addStringtoArrary(fileArr[j].getUri().toString());
                            }
                        }
                    } catch(Exception ex) {

                    }
                }
            }
        }
    }

    /**
     * Removes every occurrence of str2, then accepts only decimal digits. Examples with " ": "300"
     * and "1 200" pass, "12.5", "-5" and "" fail, and null fails too.
     */
    public static boolean isNumeric(String str, String str2) {
        if (str == null || "".equals(str)) {
            return false;
        }
        if (str2 != null && !"".equals(str2)) {
            str = str.replace(str2, "");
        }
        return Pattern.compile("[0-9]*").matcher(str).matches();
    }

    /**
     * Adds a source once: the duplicate check compares the exact string against imagesUri, so a
     * path and a URI for the same document count as two. Null is ignored. An empty list is
     * replaced with a new one before adding. The buttons and label are updated, and the null
     * checks let this run before onCreate has bound the views.
     */
    public void addStringtoArrary(String value) {
        if (value == null) return;

        if (imagesUri == null || imagesUri.isEmpty()) {
            imagesUri = new ArrayList<String>();
        }

        if (mSelectPath == null || mSelectPath.isEmpty()) {
            mSelectPath = new ArrayList<String>();
        }

        boolean isDuplicate = false;
        if (imagesUri.size() > 0) {
            for (int j = 0; j < imagesUri.size(); j++) {
                if (value.equals(imagesUri.get(j))) {
                    isDuplicate = true;
                    break;
                }
            }
        }
        if (isDuplicate == false) {
            imagesUri.add(value);
            mSelectPath.add(value);
        }

        if (imagesUri.size() > 0) {
            if (button2 != null) button2.setEnabled(true);
            if (button5 != null) button5.setEnabled(true);
        } else {
            if (button2 != null) button2.setEnabled(false);
            if (button5 != null) button5.setEnabled(false);
        }

        if (imagesUri.size() == 1) {
            if (textview1 != null) textview1.setText("Source Files: 1 PDF file");
        } else if (imagesUri.size() == 0) {
            if (textview1 != null) textview1.setText("Source Files: No file chosen.");
        } else {
            if (textview1 != null) textview1.setText("Source Files: " + Integer.toString(mSelectPath.size()) + " PDF files");
        }
    }

    @Override
    public void onFolderSelection(FolderChooserDialog dialog, File folder) {
        // listFiles returns null when the folder can't be read, and then nothing is added.
        File[] fileArr = folder.listFiles();
        if (fileArr == null) return;
        for (int i = 0; i < fileArr.length; i++) {
            if (fileArr[i].isFile() == true) {
                // Compares the text after the last dot, ignoring case, so "SCAN.PDF" is added and
                // "notes.pdf.txt" is not.
                int j = fileArr[i].getPath().lastIndexOf(".");
                if (j > 0) {
                    if (fileArr[i].getPath().substring(j).toLowerCase().equals(".pdf")) {
                        addStringtoArrary(fileArr[i].getPath());
                    }
                }
            }
        }
    }

    @Override
    public void onFolderChooserDismissed(FolderChooserDialog dialog) {
    }

    /**
     * Fixed settings: Download under the external storage root as output folder, with a trailing
     * slash because file names are appended to it directly; naming mode "0"; and replacing
     * existing outputs.
     */
    public void getPreference() {
        settingText1 = Environment.getExternalStorageDirectory().toString() + "/Download/";
        settingList1 = "0";
        settingList2 = "2";
        settingSwith = true;
    }

    /**
     * Mode "0" keeps the base name, "2" appends an underscore and the ten-digit time from
     * createDatetimeStr, any other value appends an underscore and ten random letters and digits.
     * Example in mode "0": "book" stays "book".
     */
    public String createFileName(String baseName) {
        String newFileName;
        if (settingList1.equals("0")) {
            newFileName = baseName;
        } else if (settingList1.equals("2")) {
            newFileName = baseName + "_" + createDatetimeStr();
        } else {
            newFileName = baseName + "_" + createRandom(false, 10);
        }
        return  newFileName;
    }

    public static String createDatetimeStr() {
        // Month, day, hour, minute and second, ten digits with no year, so two calls within the
        // same second give the same text.
        SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
        //現在のDate型データを渡す
        Date date = new Date();
        //format()でDate型からspecifiedDataフォーマットを文字列へ変更
        String datetimeStr = sdf.format(date);
        return datetimeStr;
    }

    // Random string of n characters that contains at least two digits
    public static String createRandom(boolean isNum , int n){
        String alphabetAndNum = "";
        String result = "";
        String num = "";
        if (isNum == true){
            alphabetAndNum = "1234567890" ;
        }
        else{
            alphabetAndNum = "1234567890abcdefghijkmnpqrstuvwxyz" ;
        }
        // The digit set has 10 characters and the mixed set 34, so each pick is uniform over one
        // of them.
        int alphabetAndNumLength = alphabetAndNum.length() ;
        //number two or more String
        boolean needMoreDigits = true;

        // Draws a whole string again whenever fewer than two digits were picked. With isNum true
        // every character is a digit, so one pass is enough when n is at least 2; with n below 2
        // no draw can qualify and the loop never ends.
        while(needMoreDigits){
            result = "";
            num = "";
            for(int i=0;i<n;i++){
                char ch = alphabetAndNum.charAt((int)Math.floor(Math.random() * alphabetAndNumLength));
                if ('0' <= ch &&  ch <= '9'){ num = num + ch ; }
                result = result + ch;
            }
            //if at least two digits were picked
            if (num.length() >= 2){
                needMoreDigits =false;
            }
        }
        return result;
    }

    /**
     * Opens this screen from another activity.
     */
    public static void startThisActivity(Activity activity) {
        Intent intent = new Intent(activity, PDF2ImageActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs the conversion off the UI thread and reports on it afterwards; a new instance is
     * created for each run, as AsyncTask allows one execution per instance.
     */
    public class convertingPDF extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... strings) {
            // The platform version decides the source form and the output target: content URIs
            // into MediaStore from Q, filesystem paths into path before it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                 convertPDFAfterQ();
            } else {
                 convertPDFBeforeQ();
            }
            return null;
        }
        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            try {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                // From Q the first written URI is opened and its path shown; before Q the first
                // recorded file is opened through openAllImages, and only if it exists. When
                // nothing was written, no completion toast appears.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (uriOpenAfterConversion != null && PDF2ImageActivity.this != null) {
                        if (parentSettingSwith2) {
                            openImageAfterQ(uriOpenAfterConversion);
                        }
                        Toast.makeText(PDF2ImageActivity.this, getString(R.string.message_conversion_complete, UriAnalyser.getRealPath(PDF2ImageActivity.this, uriOpenAfterConversion)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (isFileExists(fileOpenAfterConversion) && PDF2ImageActivity.this != null) {
                        if (parentSettingSwith2) {
                            openAllImages(fileOpenAfterConversion);
                        }
                        Toast.makeText(PDF2ImageActivity.this, getString(R.string.message_conversion_complete, fileOpenAfterConversion), Toast.LENGTH_LONG).show();
                    }
                }
                // Reported in addition to the completion toast, so a partly successful run shows
                // both.
                if (conversionFailed) {
                    Toast.makeText(PDF2ImageActivity.this, "Some files could not be converted.", Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {}
        }
    }

    /**
     * Scans one file, then disconnects and opens the content URI the scanner reports in a viewer.
     * Each instance opens its own connection.
     */
    public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mMs;
        private File mFile;

        /**
         * Connecting starts the chain: the connection calls onMediaScannerConnected, which asks
         * for the scan, and the scanner then calls onScanCompleted.
         */
        public SingleMediaScanner(Context context, File f) {
            try {
                mFile = f;
                mMs = new MediaScannerConnection(context, this);
                mMs.connect();
            } catch (Exception e) {}
        }

        public void onMediaScannerConnected() {
            try {
                // The absolute path is scanned with no MIME type, so the scanner works it out from
                // the file.
                mMs.scanFile(mFile.getAbsolutePath(), null);
            } catch (Exception e) {}
        }

        /**
         * The URI the scanner reports is opened in a viewer after the connection is closed; any
         * failure, such as a null URI or no viewer, is ignored.
         */
        public void onScanCompleted(String path, Uri uri) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                mMs.disconnect();
                startActivity(intent);
            } catch (Exception e) {
            }
        }
    }
}
