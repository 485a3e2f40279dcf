/*
 * Lists the nonempty PDF files in the external storage Download folder, newest first, and offers
 * actions on each one through a dialog. Below API 30 it also lists the Download folder's Adobe
 * Acrobat subfolder. onCreate fills mFileLists through updateFileItems and binds it to a
 * FileChooserAdapter. A tap reaches showPDFActions, which sends the chosen action to open, delete,
 * rename, print, share or copy; delete and rename rescan the list when they succeed. Copying takes
 * two steps: copyFileTo stores the source path in currentFileName and opens a document picker, and
 * onActivityResult later streams that file into the picked Uri.
 */
package com.fenmenix.pdfconvert;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.itextpdf.text.pdf.PdfReader;
import com.fenmenix.pdfconvert.adapter.FileChooserAdapter;
import com.fenmenix.pdfconvert.adapter.PdfDocumentAdapter;
import com.fenmenix.pdfconvert.domain.FileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OutputFileActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to recognise the result of the copy picker.
     */
    public static final int COPY_FILE_CODE     = 1;

    /**
     * Source path of the pending copy; copyFileTo writes it and onActivityResult reads it when the
     * picker returns, so it must still hold the path at that point.
     */
    public String currentFileName = "";
    private ListView lvOutputFiles;

    /**
     * Passed to updateFileItems on create, delete and rename, but the scan always uses the fixed
     * Download paths, so this value only ends up in mLastFilePath.
     */
    private String mSdcardRootPath;
    private FileChooserAdapter mAdatper;
    private ArrayList<FileInfo> mFileLists;
    private String mLastFilePath;

    /**
     * Returns the text after the last slash, e.g. "/a/b/doc.pdf" gives "doc.pdf". Empty input,
     * input without a slash, and a path ending in a slash all give "". renameFile uses the result
     * as the prefilled name.
     */
    public String getFileNameWithExt(String filepath)
    {
        if(TextUtils.isEmpty(filepath))
        {
            return  "";
        }
        int lastIndex = filepath.lastIndexOf("/");
        if(lastIndex != -1)
        {
            return filepath.substring(lastIndex+1);
        }
        return "";
    }

    /**
     * Returns everything up to and including the last slash, e.g. "/a/b/doc.pdf" gives "/a/b/".
     * Empty or slash-less input gives "". renameFile shows this as the dialog text.
     */
    public String getFilePathOnly(String filepath)
    {
        if(TextUtils.isEmpty(filepath))
        {
            return  "";
        }
        int lastIndex = filepath.lastIndexOf("/");
        if(lastIndex != -1)
        {
            return filepath.substring(0, lastIndex+1);
        }
        return "";
    }
    /**
     * Returns true if the folder exists or mkdir creates it. mkdir makes only the last path
     * segment, so a missing parent folder makes this return false.
     */
    boolean isFolderExists(String path)
    {
        boolean bExists = true;
        File folder = new File(path);
        if (!folder.exists()) {
            if (folder.mkdir()) {
                bExists = true;
            } else {
                bExists = false;
            }

        }
        return bExists;
    }

    /**
     * Same split as getFileNameWithExt, but empty or slash-less input falls back to "output" so
     * the picker always gets a suggested title; a trailing slash still yields "".
     */
    public String getFileNameWithExt2(String filepath)
    {
        if(TextUtils.isEmpty(filepath))
        {
            return  "output";
        }
        int lastIndex = filepath.lastIndexOf("/");
        if(lastIndex != -1)
        {
            return filepath.substring(lastIndex+1);
        }
        return "output";
    }
    /**
     * The picker opens with a PDF type and a suggested name; no bytes move here, the copy runs in
     * onActivityResult under COPY_FILE_CODE.
     */
    void copyFileTo(String filepath)
    {
        currentFileName = filepath;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_TITLE, getFileNameWithExt2(filepath));
        startActivityForResult(intent, COPY_FILE_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_output_list);

        mSdcardRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        lvOutputFiles = findViewById(R.id.lvOutputFiles);
        lvOutputFiles.setOnItemClickListener(mItemClickListener);

        // On this first call mAdatper is still null, so updateFileItems skips notifyDataSetChanged
        // and the new adapter reads the filled list directly.
        setListViewAdapter(mSdcardRootPath);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate just closes this screen.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * updateFileItems must run before the adapter is built, because it creates mFileLists on first
     * use and the adapter needs that non-null list.
     */
    private void setListViewAdapter(String path)
    {
        updateFileItems(path);
        mAdatper = new FileChooserAdapter(this, mFileLists);
        lvOutputFiles.setAdapter(mAdatper);
    }

    private void updateFileItems(String filePath) {

        // The argument is only recorded; which folders are scanned does not depend on it.
        mLastFilePath = filePath;

        if (mFileLists == null) {
            mFileLists = new ArrayList<FileInfo>();
        }
        // The list is cleared in place rather than replaced, because setListViewAdapter hands this
        // same object to the adapter.
        if (!mFileLists.isEmpty()) {
            mFileLists.clear();
        }

        // Both paths sit under external storage root; acrobatPath is only scanned in the version
        // check below.
        String basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/";
        String acrobatPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Adobe Acrobat/";

        File mFile = null;
        String absolutePath = "";
        String fileName = "";
        boolean isDirectory = false;
        long datetime = 0L;
        File[] listFiles = folderScan(basePath);
        String lowercaseName = null;
        if (listFiles != null) {
            for (int i = 0; i < listFiles.length; ++i) {
                mFile = listFiles[i];
                // Zero-length entries are skipped. The name test is a case-insensitive substring
                // match rather than a suffix match, so "Scan.PDF" and "notes.pdf.txt" both pass.
                if(mFile.length() != 0) {
                    lowercaseName = mFile.getName().toLowerCase();
                    if (lowercaseName.indexOf(".pdf") != -1) {
                        absolutePath = mFile.getAbsolutePath();
                        fileName = mFile.getName();
                        isDirectory = mFile.isDirectory();
                        datetime = mFile.lastModified();
                        FileInfo fileinfo = new FileInfo(absolutePath, fileName, isDirectory, datetime);
                        mFileLists.add(fileinfo);
                    }
                }
            }
        }

        // The Adobe Acrobat download folder is only scanned below API 30
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            listFiles = folderScan(acrobatPath);
            if (listFiles != null) {
                for (int i = 0; i < listFiles.length; ++i) {
                    mFile = listFiles[i];
                    if(mFile.length() != 0) {
                        lowercaseName = mFile.getName().toLowerCase();
                        if (lowercaseName.indexOf(".pdf") != -1) {
                            absolutePath = mFile.getAbsolutePath();
                            fileName = mFile.getName();
                            isDirectory = mFile.isDirectory();
                            datetime = mFile.lastModified();
                            FileInfo fileinfo = new FileInfo(absolutePath, fileName, isDirectory, datetime);
                            mFileLists.add(fileinfo);
                        }
                    }
                }
            }
        }

        // Orders the combined list from both folders with ItemFileNameComparator.
        Collections.sort(mFileLists, new ItemFileNameComparator());

        if (mAdatper != null) {
            mAdatper.notifyDataSetChanged();
        }

        // Scrolls back to the first entry after every rescan, which after sorting is the newest
        // file.
        lvOutputFiles.setSelection(0);
    }

    /**
     * Builds a key "<lastModified>-<1 for directory, 0 otherwise>-<lowercase name>" for each side
     * and compares the keys as strings with the operands reversed, giving descending order. For
     * example, "500-0-b.pdf" sorts before "500-0-a.pdf", and "600-0-a.pdf" sorts before both.
     */
    private class ItemFileNameComparator implements Comparator<FileInfo> {

        @Override
        public int compare(FileInfo lhs, FileInfo rhs) {

            String lname = null;
            String rname = null;

            if (lhs.fileType == FileInfo.FileType.DIRECTORY) {
                lname = String.valueOf(lhs.fileDatetime) + "-1-" + lhs.fileName.toLowerCase();
            } else {
                lname = String.valueOf(lhs.fileDatetime) + "-0-" + lhs.fileName.toLowerCase();
            }

            if (rhs.fileType == FileInfo.FileType.DIRECTORY) {
                rname = String.valueOf(rhs.fileDatetime) + "-1-" + rhs.fileName.toLowerCase();
            } else {
                rname = String.valueOf(rhs.fileDatetime) + "-0-" + rhs.fileName.toLowerCase();
            }

            // rname is placed first so that larger keys come first.
            return rname.compareTo(lname);
        }
    }

    /**
     * File.listFiles returns null when the path is not a directory or cannot be read, which is why
     * both callers check for null.
     */
    private File[] folderScan(String path) {
        return new File(path).listFiles();
    }

    /**
     * The tapped row is looked up through the adapter attached to the list. Directory entries
     * trigger a rescan, and files open the action dialog; any exception raised while building that
     * dialog is caught, so the tap then has no effect.
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FileInfo fileInfo = ((FileChooserAdapter) parent.getAdapter()).getItem(position);
            if (fileInfo.isDirectory()) {
                updateFileItems(fileInfo.getFilePath());
            } else {
                String selectedFileString = fileInfo.getFilePath();

                try
                {
                    showPDFActions(selectedFileString);
                }catch(Exception e)
                {

                }
            }
        }
    };

    private void openPdf(String filepath)
    {
        try {
            Uri pdfUri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pdfUri = FileProvider.getUriForFile(this, "com.fenmenix.pdfconvert.fileprovider", new File(filepath));
            }else
            {
                pdfUri = Uri.fromFile(new File(filepath));
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(pdfUri, "application/pdf");
            startActivity(intent);
        }catch(Exception e) {

            Toast.makeText(this, "No app to read PDF File", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the same Uri choice as openPdf and wraps the send intent in a chooser. Errors are
     * caught and the call does nothing.
     */
    private void shareFile(String path){
        try
        {
            Uri sharedFile = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Same Uri rule as openPdf. The read grant below lets the chosen target open the
                // stream.
                sharedFile = FileProvider.getUriForFile(this, "com.fenmenix.pdfconvert.fileprovider", new File(path));
            }else{
                sharedFile = Uri.fromFile(new File(path));
            }
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_SUBJECT, "Share");
            share.putExtra(Intent.EXTRA_TEXT, "Check the PDF file attached.");
            share.setType("application/pdf");
            share.putExtra(Intent.EXTRA_STREAM, sharedFile);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "Sharing"));
        } catch(Exception e){

        }
    }

    /**
     * Deletion only happens after the user taps OK. If the file is already gone nothing happens
     * and no toast is shown. The list is rescanned only after a successful delete.
     */
    void deleteFile2(String filepath)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(OutputFileActivity.this);
        builder.setTitle("Delete File");
        builder.setMessage("Are you sure you want to delete this file?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // The anonymous listener reads the parameter filepath, which works because it is
                // never reassigned.
                File folder = new File(filepath);
                if (folder.exists()) {
                    if(folder.delete()){
                        updateFileItems(mSdcardRootPath);
                        Toast.makeText(OutputFileActivity.this, "File is deleted.", Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(OutputFileActivity.this, "Failed to delete file.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }

    /**
     * The dialog shows the folder as text and the current name as the editable value. The false
     * argument stops empty input from being submitted, and the callback also checks for blank
     * input.
     */
    private void renameFile(String filepath){

        String basePath = getFilePathOnly(filepath);
        new MaterialDialog.Builder(this)
                .title("Rename File")
                .content(basePath)
                .positiveText("Submit")
                .input("", getFileNameWithExt(filepath), false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {

                        if(input != null){

                            String newName = input.toString();
                            if(newName != null){
                                if(!newName.equals("")){
                                    File folder = new File(filepath);
                                    // Rebuilds the folder from the split segments: "/a/b/doc.pdf"
                                    // splits into "", "a", "b" and "doc.pdf". The loop joins all
                                    // but the last into "//a/b", and java.io.File collapses the
                                    // doubled slash when "/new.pdf" is added.
                                    String[] pathNames = filepath.split("/");
                                    String newFilePath = "";
                                    for(int i = 0; i < pathNames.length - 1; i++){
                                        newFilePath += "/" + pathNames[i];
                                    }

                                    // ".pdf" is added only when the name lacks it anywhere,
                                    // ignoring case, e.g. "report" becomes "report.pdf" while
                                    // "Report.PDF" is kept.
                                    if(newName.toLowerCase().indexOf(".pdf") == -1){
                                        newName += ".pdf";
                                    }

                                    newFilePath += "/" + newName;
                                    // renameTo reports failure by returning false rather than by
                                    // throwing, so the toast depends on that result; the list is
                                    // rescanned only on success.
                                    if(folder.renameTo(new File(newFilePath))){
                                        updateFileItems(mSdcardRootPath);
                                        Toast.makeText(OutputFileActivity.this, "File is renamed.", Toast.LENGTH_LONG).show();
                                    }else{
                                        Toast.makeText(OutputFileActivity.this, "Failed to rename file.", Toast.LENGTH_LONG).show();
                                    }
                                }else{
                                    Toast.makeText(OutputFileActivity.this, "File name can't be blank.", Toast.LENGTH_LONG).show();
                                }
                            }else{
                                Toast.makeText(OutputFileActivity.this, "File name can't be blank.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                })
                .show();

    }

    /**
     * Returns early if the activity is finishing, before any print job starts. The PdfReader step
     * only opens and closes the file as a check, so an unreadable PDF gets a toast and goes no
     * further. Errors raised by the print call are caught and ignored.
     */
    private void doPrint(String filePath) {
        if (isFinishing()) {
            return;
        }
        try {

            PdfReader mPdfReader = null;
            try
            {
                // Opening the file first rejects encrypted or corrupt PDFs
                mPdfReader = new PdfReader(filePath);
                mPdfReader.close();
            }
            catch(Exception e)
            {
                Toast.makeText(this, "Failed to print file. The PDF file may be encrypted or corrupt.", Toast.LENGTH_LONG).show();
                return;
            }

            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            // PdfDocumentAdapter receives the file path and supplies the document to the system
            // print framework; "PDF" is the job name.
            printManager.print("PDF", new PdfDocumentAdapter(filePath), null);
        }
        catch (Exception e) {
            return;
        }

    }

    /**
     * The clicked index follows the order of items. The if-chain tests print last, but index 3
     * still means "Print File". Print is only allowed from Android 5.0 (API 21).
     */
    void showPDFActions(final String filepath){

        final String[] items = {"Open File", "Delete File", "Rename File", "Print File", "Share File", "Copy File to..."};

        AlertDialog.Builder builder = new AlertDialog.Builder(OutputFileActivity.this);
        builder.setTitle("Action:");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    openPdf(filepath);
                } else if (item == 1) {
                    deleteFile2(filepath);
                } else if (item == 2) {
                    renameFile(filepath);
                } else if (item == 4) {
                    shareFile(filepath);
                } else if(item == 5){
                    copyFileTo(filepath);
                }
                else if (item == 3){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        doPrint(filepath);
                    } else{
                        Toast.makeText(OutputFileActivity.this, "This function requires Android 5.0 and later versions.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed copy with a returned Uri is handled; a cancelled picker or a null
        // result does nothing.
        if(requestCode == COPY_FILE_CODE && resultCode == RESULT_OK && data != null)
        {
            File copyFrom = null;
            FileInputStream is = null;
            OutputStream os = null;
            boolean copied = false;
            Uri uri = data.getData();
            ContentResolver cr = getContentResolver();
            try {
                // The output stream writes into the document the user just created, and the source
                // is the path stored by copyFileTo.
                os = cr.openOutputStream(uri);
                copyFrom = new File(currentFileName);
                // If the source has vanished, the created destination document stays empty and
                // the user is told the copy failed.
                if(copyFrom.exists()) {
                    is = new FileInputStream(copyFrom);
                    // Copies in 1024-byte chunks and flushes after each one; read returns -1 at
                    // end of file, which ends the loop.
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1)
                    {
                        os.write(buffer, 0, bytesRead);
                        os.flush();
                    }
                    // copied is only set after the whole loop ends, so an exception partway
                    // through leaves it false and the toast reports failure.
                    copied = true;
                }
            } catch (Exception e) {

            }
            finally
            {

                // Both streams are closed here on every path. If a close throws, the failure toast
                // is shown even when every byte was already written.
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    Toast.makeText(this, copied ? "File is copied." : "Failed to copy file.", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(this, "Failed to copy file.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
