/*
 * Drives a single file-to-PDF conversion through a button whose progress value is the activity's
 * only state: 0 is idle, 1 to 90 means work is in flight, 100 means a PDF is saved, and -1 is set
 * on any error. A tap at 0 opens a chooser, and onActivityResult passes the picked path to
 * uploadFile. When that POST ends, with success or failure, downloadFile fetches randomName.pdf
 * from the first server and moves it into the Download folder. If that download fails, uploadFile2
 * and downloadFile2 repeat the cycle against a second server, and a failure there ends in -1. A
 * tap at 100 opens the saved file, and the same activity also hosts an adaptive banner ad.
 */
package com.fenmenix.pdfconvert;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

public class ConverterActivity extends AppCompatActivity {

    /**
     * One shared generator serves every createRandom call, including the field initializer below,
     * so no instance is created per name.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Both the click handler and every HTTP callback read or write this button's progress, so
     * changing one of its values means checking all of them.
     */
    private CircularProgressButton circularButton1;
    String actualFilename = "output.pdf";
    /**
     * Kept after the first upload so that a failed download can send the same file again to the
     * second server.
     */
    String fileChoosePath;
    private FrameLayout adContainerView;
    private AdView adView;
    /**
     * Sent as the "randomname" form field and reused to build both the download URL and the saved
     * file name; onClick replaces it before each new pick so each conversion has its own name.
     */
    String randomName = createRandom(false, 10);
    /**
     * Written only when a download is moved into place, and read when the button is tapped at
     * progress 100.
     */
    String saveFileName = "";
    Integer retryNum;
    public final static String EXTRA_FILE_CHOOSER = "";
    public final static int FILE_CHOOSER_AFTER_Q_REQUEST_CODE = 3;
    public final static int FILE_CHOOSER_REQUEST_CODE = 2;

    /**
     * The size has to be set on the AdView before loadAd is called, so getAdSize runs first.
     */
    private void loadBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();

        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);

        adView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Turns pixels into density-independent units; for example, 1080 px at density 2.75 gives
        // 392.7, which truncates to an ad width of 392.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    public Intent getPdfFileIntent(String pdfFilePath) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(pdfFilePath);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(file);
        intent.setDataAndType(uri, "application/pdf");
        return intent;
    }

    /**
     * Any failure, including having no PDF viewer, becomes a toast instead of a crash.
     */
    private void openPdf(String pdfFilePath) {
        Uri pdfUri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pdfUri = FileProvider.getUriForFile(ConverterActivity.this, "com.fenmenix.pdfconvert"
                                + ".fileprovider",
                        new File(pdfFilePath));
            } else {
                pdfUri = Uri.fromFile(new File(pdfFilePath));
            }

            Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
            pdfOpenintent.addCategory(Intent.CATEGORY_DEFAULT);
            pdfOpenintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            pdfOpenintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pdfOpenintent.setDataAndType(pdfUri, "application/pdf");

            startActivity(pdfOpenintent);

        } catch (Exception e) {
            Toast.makeText(ConverterActivity.this, "No app to read PDF File", Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Builds a random string of intLength characters and draws again until it holds at least two
     * digits; callers must pass a length of at least 2 or the loop cannot end. With booWithNumber
     * true every character is a digit, so one pass always succeeds.
     */
    public static String createRandom(boolean booWithNumber, int intLength) {
        String strPossible;
        String strResult;
        int intRandom;
        int intCounter;
        int intNumberCount;
        char chrRandom;

        // The digits-only alphabet has 10 characters, while the mixed one has 34, since it leaves
        // out the letters l and o.
        if (booWithNumber) {
            strPossible = "1234567890";
        } else {
            strPossible = "1234567890abcdefghijkmnpqrstuvwxyz";
        }

        // repeat until the result holds at least two digits
        do {
            strResult = "";
            intNumberCount = 0;
            intCounter = 0;

            while (intCounter < intLength) {
                intRandom = RANDOM.nextInt(strPossible.length());
                chrRandom = strPossible.charAt(intRandom);
                if ((chrRandom >= '0') && (chrRandom <= '9')) {
                    intNumberCount++;
                }
                strResult += strPossible.charAt(intRandom);
                intCounter++;
            }
        } while (intNumberCount < 2);

        return strResult;
    }

    /**
     * Returns true if the folder already exists or mkdir created it, and false if it could not be
     * made, for example when its parent is missing.
     */
    boolean isFolderExists(String strFolder) {
        boolean booResult = false;
        File fileTemp;

        fileTemp = new File(strFolder);

        if (!fileTemp.exists()) {
            booResult = fileTemp.mkdir(); // create the folder itself, not missing parents
        } else {
            booResult = true;
        }

        return booResult;
    }

    /**
     * Returns false without copying when the source is missing, is not a regular file or cannot be
     * read. Otherwise it copies in 1 KB chunks and returns true. FileNotFoundException and
     * IOException are thrown on to the caller.
     */
    public static boolean copyFile(String strSourceFile, String strTargetFile,
                                    boolean booMove) throws IOException {
        File fileSource = null;
        File fileTarget = null;

        fileSource = new File(strSourceFile);
        fileTarget = new File(strTargetFile);

        if (!fileSource.exists()) {
            return false;
        } else if (!fileSource.isFile()) {
            return false;
        } else if (!fileSource.canRead()) {
            return false;
        } else {
            // With booMove the old target is deleted first; without it, opening the
            // FileOutputStream truncates the existing file anyway.
            if (fileTarget.exists() && booMove) {
                fileTarget.delete();
            }

            // Create new file or overwrite existing file; both streams are closed however the copy ends
            try (InputStream inputStream = new FileInputStream(fileSource);
                 OutputStream outputStream = new FileOutputStream(fileTarget)) {

                // Read bytes and write them to destination
                int ReadBytes = 0;
                byte[] buffer = new byte[1024];
                while ((ReadBytes = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, ReadBytes);
                }
                outputStream.flush();
            } catch (FileNotFoundException e) {
                throw e;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    public static void startThisActivity(Activity activity) {
        Intent intent = new Intent(activity, ConverterActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Treats the device as online only if there is an active network and it reports itself
     * available; with no active network the result is false.
     */
    public static boolean isNetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return(networkInfo != null && networkInfo.isAvailable());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_converter);

        retryNum = 0;

        // Container that hosts the banner ad view.
        adContainerView = findViewById(R.id.ad_view_container_8);

        // The AdView is built in code with its unit id from resources and attached to the
        // container before loadBanner sizes and loads it.
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adContainerView.addView(adView);

        // Begin loading the ad.
        loadBanner();
        String version = Build.VERSION.RELEASE;

        // The toast appears on every release except 4.4, 4.4.1 and 4.4.2.
        if (!(version.equals("4.4") || version.equals("4.4.1") || version.equals("4.4.2"))) {
            Toast.makeText(this, "Alternative Converter uses different server, file chooser, uploader and downloader.",
                    Toast.LENGTH_LONG)
                    .show();
        }

        circularButton1 = findViewById(R.id.circularButton1);
        circularButton1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The progress value picks the action: 0 starts a new pick, 100 opens the result,
                // and any other value, such as mid-transfer or -1, only resets the button to 0.
                if (circularButton1.getProgress() == 0) {
                    randomName = createRandom(false, 10);

                    // On Android R and later the system picker returns a content URI, which
                    // matches how uploadFile reads paths on those versions; the in-app chooser is
                    // used when no picker exists or on older releases.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("*/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            startActivityForResult(intent, FILE_CHOOSER_AFTER_Q_REQUEST_CODE);
                        } catch(ActivityNotFoundException e) {
                            Intent getPdfFileIntent = new Intent(ConverterActivity.this, FileChooserActivity.class);
                            startActivityForResult(getPdfFileIntent, FILE_CHOOSER_REQUEST_CODE);
                        }
                    } else {
                        Intent getPdfFileIntent = new Intent(ConverterActivity.this, FileChooserActivity.class);
                        startActivityForResult(getPdfFileIntent, FILE_CHOOSER_REQUEST_CODE);
                    }

                } else if (circularButton1.getProgress() == 100) {
                    // conversion done: open the saved PDF
                    if (!isFinishing()) {
                        // The button is reset before the viewer opens so that the next tap starts
                        // a new conversion instead of reopening the file.
                        circularButton1.setProgress(0);
                        openPdf(saveFileName);
                    }
                } else {
                    // reset the button after an error or while busy
                    circularButton1.setProgress(0);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick from either chooser leaves the button and fields unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            // The in-app chooser returns a plain filesystem path as a string extra.
            fileChoosePath = data.getStringExtra(ConverterActivity.EXTRA_FILE_CHOOSER);
            circularButton1.setProgress(0);
            if (fileChoosePath != null && !"".equals(fileChoosePath)) {
                if (isNetAvailable(getApplicationContext()) == false) {
                    Toast.makeText(this, "No internet connection found. Please turn on Wi-Fi or mobile data.",
                            Toast.LENGTH_LONG)
                            .show();
                } else {

                    try {
                        retryNum = 0;
                        uploadFile(fileChoosePath, "https://s3.docserver.example/convert/app.php");
                    } catch (Exception e) {
                        circularButton1.setProgress(-1);
                    }
                }
            }
        } else if(requestCode == FILE_CHOOSER_AFTER_Q_REQUEST_CODE) {
            // The content URI is stored as a string; uploadFile parses it back with Uri.parse on
            // the same Android versions.
            fileChoosePath = data.getData().toString();
            circularButton1.setProgress(0);
            if (fileChoosePath != null && !"".equals(fileChoosePath)) {
                if (isNetAvailable(getApplicationContext()) == false) {
                    Toast.makeText(this, "No internet connection found. Please turn on Wi-Fi or mobile data.",
                                    Toast.LENGTH_LONG)
                            .show();
                } else {

                    try {
                        retryNum = 0;
                        uploadFile(fileChoosePath, "https://s3.docserver.example/convert/app.php");
                    } catch (Exception e) {
                        circularButton1.setProgress(-1);
                    }
                }
            }
        }
    }

    /**
     * Posts the file as the "localfile" multipart field together with randomName. The call returns
     * at once, and every later step happens in the callbacks below, which drive the button from 0
     * to 40 while uploading and to 60 when the upload is done.
     */
    protected void uploadFile(String path, String url) throws Exception {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        // The version check must match the one in onClick: on R and later the path is a content
        // URI opened through the ContentResolver, and earlier it is treated as a file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ContentResolver contentResolver = getContentResolver();
            InputStream inputStream = contentResolver.openInputStream(Uri.parse(path));
            params.put("localfile", inputStream);
        } else {
            params.put("localfile", new File(path));
        }

        params.put("randomname", randomName);
        httpClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // 60 marks the upload as finished, and the download's onProgress carries on from
                // there.
                circularButton1.setProgress(60);

                try {
                    downloadFile("https://s3.docserver.example//convert//p3r68-cdx67//" + randomName + ".pdf");
                } catch (Exception e) {
                    circularButton1.setProgress(-1);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable e) {
                // try to fetch the result anyway
                try {
                    downloadFile("https://s3.docserver.example//convert//p3r68-cdx67//" + randomName + ".pdf");
                } catch (Exception ee) {
                    circularButton1.setProgress(-1);
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // upload covers 0-40 percent
                int per = 40;
                if (totalSize > 0) {
                    // The upload fills 0 to 40; for example, 512 of 1024 bytes gives 0.5 × 40 =
                    // 20. An unknown total of 0 or less shows 40.
                    per = (int) ((double) bytesWritten * 1.0 / totalSize * 40);
                }

                if (per > 40) {
                    per = 40;
                }

                circularButton1.setProgress(per);
            }

            @Override
            public void onRetry(int retryNo) {
                super.onRetry(retryNo);
            }
        });

    }

    /**
     * Repeats uploadFile against the second server, but hands off to downloadFile2, whose failure
     * ends the chain at -1 instead of trying again.
     */
    protected void uploadFile2(String path, String url) throws Exception {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ContentResolver contentResolver = getContentResolver();
            InputStream inputStream = contentResolver.openInputStream(Uri.parse(path));
            params.put("localfile", inputStream);
        } else {
            params.put("localfile", new File(path));
        }

        params.put("randomname", randomName);
        httpClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                circularButton1.setProgress(60);

                try {
                    downloadFile2("https://s2.docserver.example//convert//p3r68-cdx67//" + randomName + ".pdf");

                } catch (Exception e) {
                    circularButton1.setProgress(-1);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable e) {
                // try to fetch the result anyway
                try {
                    downloadFile2("https://s2.docserver.example//convert//p3r68-cdx67//" + randomName + ".pdf");

                } catch (Exception ee) {
                    circularButton1.setProgress(-1);
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // upload covers 0-40 percent
                int per = 40;
                if (totalSize > 0) {
                    per = (int) ((double) bytesWritten * 1.0 / totalSize * 40);
                }

                if (per > 40) {
                    per = 40;
                }

                circularButton1.setProgress(per);
            }

            @Override
            public void onRetry(int retryNo) {
                super.onRetry(retryNo);
            }
        });

    }

    /**
     * Reads the size through available() on a fresh stream and returns 0 when the file does not
     * exist; only the 1000-byte check in the download handlers uses it.
     */
    private static long getFileSize(File file) throws Exception {
        long size = 0;
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                size = fis.available();
            }
        }
        return size;
    }

    /**
     * Fetches the converted PDF into a temporary File from the library, moves it into external
     * storage under randomName, and sets progress 100 only when the result is larger than 1000
     * bytes.
     */
    protected void downloadFile(final String path) throws Exception {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(path, new FileAsyncHttpResponseHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {

                String downloadedPath = file.getAbsolutePath();
                try {
                    String storagePath = Environment.getExternalStorageDirectory().toString();
                    // Makes sure the Download folder exists before the copy; its return value is
                    // not checked, so a failure shows up as a copy exception that sets -1.
                    isFolderExists(storagePath + "/Download/");

                    saveFileName = storagePath + "/" + "Download" + "/" + randomName + ".pdf";
                    Boolean fileMoved = copyFile(downloadedPath, saveFileName, true);

                    if (fileMoved == true) {

                        // download success - display the file name
                        try {
                            File file2 = new File(saveFileName);
                            // A result of 1000 bytes or less gets no toast and no new progress
                            // value, so the button keeps its last download value between 60 and
                            // 90.
                            if (getFileSize(file2) > 1000) {
                                Toast.makeText(ConverterActivity.this, "Output file is saved to " + saveFileName,
                                        Toast.LENGTH_LONG)
                                        .show();
                                circularButton1.setProgress(100);   // DONE
                            }
                        } catch (Exception e) {
                            circularButton1.setProgress(-1);
                        }
                    }

                } catch (Exception e) {
                    circularButton1.setProgress(-1);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, File responseString) {

                // Moves on to the second server with the same fileChoosePath and randomName, which
                // starts a new upload from progress 0 to 40.
                Toast.makeText(ConverterActivity.this, "Conversion failed! Re-try conversion on another server.",
                        Toast.LENGTH_LONG)
                        .show();
                // fall back to the second server
                try {
                    uploadFile2(fileChoosePath, "https://s2.docserver.example/convert/app-win.php");
                } catch (Exception eeee) {
                    circularButton1.setProgress(-1);
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);

                // download covers 60-90 percent
                int per = 90;
                if (totalSize > 0) {
                    // The download maps onto 60 and above, capped at 90; for example, half the
                    // bytes gives 0.5 × 40 + 60 = 80, and three quarters reaches the cap of 90.
                    per = (int) ((double) bytesWritten * 1.0 / totalSize * 40 + 60);
                }

                if (per > 90) {
                    per = 90;
                }

                circularButton1.setProgress(per);
            }

        });
    }

    /**
     * Same save-and-check steps as downloadFile, but it is the last stage of the chain, so its
     * failure only sets the error state.
     */
    protected void downloadFile2(final String path) throws Exception {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(path, new FileAsyncHttpResponseHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {

                String downloadedPath = file.getAbsolutePath();
                try {
                    String storagePath = Environment.getExternalStorageDirectory().toString();
                    isFolderExists(storagePath + "/Download/");

                    saveFileName = storagePath + "/" + "Download" + "/" + randomName + ".pdf";
                    Boolean fileMoved = copyFile(downloadedPath, saveFileName, true);
                    if (fileMoved == true) {

                        // download success - display the file name
                        try {
                            File file2 = new File(saveFileName);
                            if (getFileSize(file2) > 1000) {
                                Toast.makeText(ConverterActivity.this, "Output file is saved to " + saveFileName,
                                        Toast.LENGTH_LONG)
                                        .show();
                                circularButton1.setProgress(100);   // DONE
                            }
                        } catch (Exception e) {
                            circularButton1.setProgress(-1);
                        }
                    }

                } catch (Exception e) {
                    circularButton1.setProgress(-1);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, File responseString) {
                // No further server remains, so the chain stops here with -1, and the next tap
                // resets the button to 0.
                circularButton1.setProgress(-1);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);

                // download covers 60-90 percent
                int per = 90;
                if (totalSize > 0) {
                    per = (int) ((double) bytesWritten * 1.0 / totalSize * 40 + 60);
                }

                if (per > 90) {
                    per = 90;
                }

                circularButton1.setProgress(per);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow, enabled in onCreate, closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
