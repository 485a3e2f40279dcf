/*
 * Hosts a WebView that loads a bundled OCR page, handles the page's file uploads and downloads,
 * and shows an adaptive banner ad above it. onCreate attaches the ad view first and then sets up
 * the WebView. On API 30 and later, a download listener streams each file into the public
 * Downloads folder through AsyncHttpClient while a progress dialog shows, and falls back to
 * DownloadManager when that fails. Below API 30, MyWebViewDownloadListener hands the URL to
 * another app instead. File-input requests from the page open either a system chooser or
 * WebpageFileChooserActivity, and a pending ValueCallback field holds the page's callback until
 * onActivityResult answers it by request code.
 */
package com.fenmenix.pdfconvert;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class OCRActivity extends AppCompatActivity {

    private WebView wv;
    /**
     * Single-URI callback waiting for a WebpageFileChooserActivity result under
     * FILECHOOSER_RESULTCODE. It is set only when the two-argument openFileChooser cannot start a
     * system chooser.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Multi-URI callback waiting for the WebpageFileChooserActivity fallback started from
     * onShowFileChooser. onActivityResultAboveL answers it.
     */
    private ValueCallback<Uri[]> mUploadMessage2;
    /**
     * Single-URI callback from openFileChooser, answered when the system chooser returns under
     * FILECHOOSER_RESULTCODE4.
     */
    private ValueCallback<Uri> mUploadMessage3;
    /**
     * Multi-URI callback from onShowFileChooser, answered when the system chooser returns under
     * FILECHOOSER_RESULTCODE3.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * The request codes keep the four pending-callback paths apart in onActivityResult, so each
     * value must stay distinct.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;
    private final static int FILECHOOSER_RESULTCODE2 = 2;
    private final static int FILECHOOSER_RESULTCODE3 = 3;
    private final static int FILECHOOSER_RESULTCODE4 = 4;
    private FrameLayout adContainerView;
    private AdView adView;

    /**
     * The ad size must be set before loadAd, and adView must already exist, which is why onCreate
     * creates and attaches it before calling here.
     */
    private void loadBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    /**
     * The adaptive banner API takes a width in density-independent units, so the pixel width is
     * divided by density. For example, 1080 px at density 2.625 gives 411 dp after truncation.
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
     * isDownloading is set by the API 30+ download listener and cleared in every outcome of that
     * path. downloadingURL keeps the last URL started, so only a repeat of that same URL is
     * blocked while a transfer runs.
     */
    private Boolean isDownloading = false;
    private String downloadingURL = "nofile";

    /**
     * Starts this screen without extras, so the page always begins at the bundled asset.
     */
    public static void startThisActivity(Activity activity) {
        Intent intent = new Intent(activity, OCRActivity.class);
        activity.startActivity(intent);
    }

    private void openPdf(String fileName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri pdfUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(OCRActivity.this, "com.fenmenix.pdfconvert.fileprovider", new File(fileName)) : Uri.fromFile(new File(fileName));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(pdfUri, "application/pdf");
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(OCRActivity.this, "No app to read PDF File", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the text after the last slash: a path ending in /out/result.pdf gives result.pdf,
     * and one ending in a slash gives an empty string. Null, empty or slash-free input gives the
     * fixed default name. Any query string after the last slash stays part of the name.
     */
    private String getFileNameFromUrl(String urls) {
        if (urls != null && urls.length() > 0) {
            int split = urls.lastIndexOf('/');
            if (split > -1 && split < urls.length()) {
                return urls.substring(split + 1);
            }
        }
        return "unknown_file_name.pdf";
    }

    /**
     * Queues the URL with the system DownloadManager, saving it into the public Downloads folder
     * under the name taken from the URL. If building or queuing the request throws, the URL is
     * offered to any app that can view it instead.
     */
    private void DownloadfilebyDownloadManager(String url, String userAgent, String contentDisposition, String mimeType, Long contentLength) {
        try {
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDescription("Downloading File...");//appears in the notification bar while downloading
            request.setTitle(getFileNameFromUrl(url));
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getFileNameFromUrl(url));
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            Toast.makeText(OCRActivity.this, "Check the /Download/ folder for output files.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // No other activity is started once this one is finishing, and a failure to start one
            // is ignored.
            if (!isFinishing()) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);//might fail
                } catch (Exception ignored) {

                }
            }
        }

    }

    /**
     * Draws length characters uniformly, either from the ten digits or from a 34-character set of
     * digits plus lowercase letters without l and o. length must be at least 2, or the loop below
     * can never exit.
     */
    public static String createRandom(boolean numberOnly, int length) {
        String sourcecode;
        if (numberOnly)
            sourcecode = "1234567890";
        else
            sourcecode = "1234567890abcdefghijkmnpqrstuvwxyz";
        StringBuilder generatedCode;
        boolean continueGenerating;
        int sourcecodelength = sourcecode.length();
        // regenerate until the code contains at least two digits
        do {
            generatedCode = new StringBuilder();
            int numberCount = 0;
            for (int i = 0; i < length; i++) {
                // Math.random() is below 1, so the index lies in 0 to sourcecodelength minus 1;
                // for example, 0.99 times 34 floors to 33, the last index.
                int code = (int) Math.floor(Math.random() * sourcecodelength);
                char codechar = sourcecode.charAt(code);
                if (codechar >= '0' && codechar <= '9') {
                    numberCount++;
                }
                generatedCode.append(codechar);
            }
            continueGenerating = numberCount < 2;
        } while (continueGenerating);

        return generatedCode.toString();
    }

    /**
     * Returns false only when the source is missing, not a regular file, or unreadable; otherwise
     * it copies and returns true. Without bReplaceWhenExist an existing target is still
     * overwritten, because FileOutputStream truncates it. An IOException is rethrown to the
     * caller, while other exceptions are printed and still yield true.
     */
    public static boolean copyFile(String sFromFile, String sToFile, boolean bReplaceWhenExist) throws IOException {
        boolean bCanCopy = true;
        File FromFile = new File(sFromFile);
        File ToFile = new File(sToFile);
        if (!FromFile.exists()) {
            bCanCopy = false;
        } else if (!FromFile.isFile()) {
            bCanCopy = false;
        } else if (!FromFile.canRead()) {
            bCanCopy = false;
        }

        if (!bCanCopy)
            return false;

        if (ToFile.exists()) {
            if (bReplaceWhenExist) {
                ToFile.delete();
            }
        }
        try (FileInputStream fi = new FileInputStream(FromFile);
             FileOutputStream fo = new FileOutputStream(ToFile)) {//copy; both streams are closed however it ends
            byte[] bytArr = new byte[1024];
            int iBytNum = 0;
            // read returns -1 at end of stream, and each pass writes only the iBytNum bytes
            // actually read, so a short final chunk is not padded.
            while ((iBytNum = fi.read(bytArr)) != -1) {
                fo.write(bytArr, 0, iBytNum);
            }
            fo.flush();
        } catch (IOException ex) {
            throw ex;
        } catch (Exception e) {
            e.printStackTrace();// eat Exception
        }

        return true;
    }

    /**
     * Returns 0 for a missing file; otherwise it returns the count FileInputStream.available
     * reports on a fresh stream positioned at the start.
     */
    private static long getFileSize(File f) throws Exception {
        long size = 0;
        if (f.exists()) {
            try (FileInputStream fis = new FileInputStream(f)) {
                size = fis.available();
            }
        }
        return size;
    }

    /**
     * Download handling below API 30: the URL is handed to an external app instead of being saved
     * here. When no app can view it, DownloadManager fetches it instead.
     */
    private class MyWebViewDownloadListener implements DownloadListener {

        /**
         * Only ActivityNotFoundException triggers the DownloadManager fallback; any other
         * exception from startActivity is not caught here.
         */
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DownloadfilebyDownloadManager(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        }

    }

    /**
     * Hands a returned result to the page callback waiting on that request code, then clears that
     * callback so it is answered once. Codes 1 and 2 come from WebpageFileChooserActivity, and
     * codes 3 and 4 from the system chooser. Code 3 is matched only on API 21 and later, and code
     * 4 only on API 19 and earlier. On API 20, codes other than 1 and 2 reach neither branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return;
            // A cancelled pick or a missing intent delivers null, so the page still receives an
            // answer.
            Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else if (requestCode == FILECHOOSER_RESULTCODE2) {
            // onActivityResultAboveL clears mUploadMessage2 after delivering, and it relies on
            // this null check.
            if (null != mUploadMessage2) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == FILECHOOSER_RESULTCODE3 && null != mFilePathCallback) {
                Uri[] results = null;
                // Only a single URI is taken, from the data string; a cancelled chooser passes
                // null results.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (requestCode == FILECHOOSER_RESULTCODE4 && mUploadMessage3 != null) {
                if (requestCode == FILECHOOSER_RESULTCODE4) {
                    if (null == mUploadMessage3) return;
                    Uri result2 = null;
                    try {
                        result2 = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();
                    } catch (Exception ignore) {
                    }
                    mUploadMessage3.onReceiveValue(result2);
                    mUploadMessage3 = null;
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    /**
     * Builds the URI array for a code-2 result. It starts with every ClipData item, but a non-null
     * data string replaces that array with its single URI. A null intent yields null. The caller
     * must ensure mUploadMessage2 is non-null.
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        Uri[] results = null;
        if (data != null) {
            String dataString = data.getDataString();
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }
            if (dataString != null)
                results = new Uri[]{Uri.parse(dataString)};
        }
        mUploadMessage2.onReceiveValue(results);
        mUploadMessage2 = null;
    }

    /**
     * setContentView must come before the findViewById calls, and adView must be created and
     * attached before loadBanner uses it. The download listener and chrome client are installed
     * before loadUrl, so the first page already has them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_ocr);

        adContainerView = findViewById(R.id.ad_view_container_3);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adContainerView.addView(adView);

        loadBanner();

        wv = findViewById(R.id.webview3);
        wv.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            wv.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
                File destinationFile;
                // Another tap on the URL still being fetched only shows a toast. A different URL
                // starts a new transfer and takes over both flags.
                if (isDownloading && downloadingURL.equals(url)) {
                    Toast.makeText(this, "The file is being downloaded, please wait for the download to complete. ", Toast.LENGTH_LONG).show();
                } else {
                    isDownloading = true;
                    downloadingURL = url;
                    String fileName = getFileNameFromUrl(url);
                    // getFileNameFromUrl returns an empty string for a URL ending in a slash, so a
                    // random 10-character name plus .pdf is used instead.
                    if (fileName == null || "".equals(fileName)) fileName = createRandom(false, 10) + ".pdf";
                    String saveFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName;
                    File fileTest = new File(saveFileName);
                    boolean isDirectory = fileTest.isDirectory();
                    // Proceeds only when the Downloads directory exists, or the target path itself
                    // is a directory. Otherwise the flag is reset and DownloadManager takes over.
                    if (isDirectory || fileTest.getParentFile().isDirectory()) {
                        destinationFile = new File(saveFileName);
                        // The dialog uses a 0 to 100 scale, which onProgress fills.
                        final ProgressDialog progressDialog = new ProgressDialog(this);
                        progressDialog.setProgress(0);
                        progressDialog.setTitle("Downloading...");
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setMax(100);
                        try {
                            // show can throw if the window is no longer usable; the download goes
                            // ahead either way.
                            progressDialog.show();
                        } catch (Exception ignored) {

                        }
                        new AsyncHttpClient().get(url, new FileAsyncHttpResponseHandler(destinationFile, false, false, false) {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, File responseBody) {
                                // The flag is cleared first, so a later tap can retry even if the
                                // checks below fail.
                                isDownloading = false;
                                if (progressDialog != null) {
                                    try {
                                        progressDialog.cancel();
                                    } catch (Exception ignored) {
                                    }
                                }
                                try {
                                    long size = getFileSize(responseBody);
                                    // Compares the saved size with the length the server reported.
                                    // For example, 52000 bytes saved against 52000 expected counts
                                    // as complete, while fewer bytes send the URL to
                                    // DownloadManager to be fetched again.
                                    if (size >= contentLength) {
                                        Toast.makeText(OCRActivity.this, "File is saved to \"" + saveFileName + "\".", Toast.LENGTH_LONG).show();
                                        // Only names containing .pdf anywhere are opened in a
                                        // viewer; other files get the toast alone.
                                        if (saveFileName.indexOf(".pdf") != -1) {
                                            openPdf(saveFileName);
                                        }
                                    } else {
                                        DownloadfilebyDownloadManager(url, userAgent, contentDisposition, mimetype, contentLength);
                                    }
                                } catch (Exception ignored) {
                                    DownloadfilebyDownloadManager(url, userAgent, contentDisposition, mimetype, contentLength);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable e, File responseBody) {
                                isDownloading = false;
                                DownloadfilebyDownloadManager(url, userAgent, contentDisposition, mimetype, contentLength);
                                if (progressDialog != null) {
                                    try {
                                        progressDialog.cancel();
                                    } catch (Exception ignore) {
                                    }
                                }
                            }

                            @Override
                            public void onProgress(long bytesWritten, long totalSize) {
                                super.onProgress(bytesWritten, totalSize);
                                if (progressDialog != null) {
                                    int progress = 0;
                                    // A totalSize of zero or below leaves the bar at 0. For
                                    // example, 256000 of 1024000 bytes gives 25, and anything
                                    // above 100 is clamped.
                                    if (totalSize > 0) {
                                        progress += (int) ((bytesWritten * 1.0 / totalSize) * 100D);
                                    }
                                    progressDialog.setProgress(progress > 100 ? 100 : progress);
                                }
                            }

                        });

                    } else {
                        // The flag is reset here because no transfer was started.
                        isDownloading = false;
                        DownloadfilebyDownloadManager(url, userAgent, contentDisposition, mimetype, contentLength);
                    }
                }
            });

        } else
            wv.setDownloadListener(new MyWebViewDownloadListener());
        // A plain WebViewClient keeps link navigation inside this WebView instead of opening a
        // browser.
        wv.setWebViewClient(new WebViewClient());
        wv.setWebChromeClient(new WebChromeClient() {

            // Called for file inputs on API 21 and later. A callback still pending from an earlier
            // chooser is answered with null first, so that request is not left open. Returning
            // true tells WebView that the callback will be answered later, in onActivityResult.
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;

                Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                // Accepts any MIME type, and CATEGORY_OPENABLE restricts results to content that
                // can be opened as a stream.
                contentIntent.setType("*/*");
                Intent[] intentArray = new Intent[0];

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Choose File");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                try {
                    startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE3);
                } catch (ActivityNotFoundException e) {
                    // The fallback result arrives under code 2 and is delivered through
                    // mUploadMessage2 alone, so a later chooser does not answer it again.
                    mUploadMessage2 = filePathCallback;
                    mFilePathCallback = null;
                    // In-app fallback picker, used when no activity can handle the system chooser.
                    // The extra asks it not to show its cannot-read state.
                    Intent intent = new Intent("com.fenmenix.pdfconvert.WebpageFileChooserActivity.SELECT_FILE_ACTION", null, OCRActivity.this, WebpageFileChooserActivity.class);
                    intent.putExtra("com.fenmenix.pdfconvert.WebpageFileChooserActivity.showCannotRead", false);
                    startActivityForResult(intent, FILECHOOSER_RESULTCODE2);

                }
                return true;
            }


            // Pre-API-21 WebView entry points, which WebChromeClient does not declare publicly and
            // so carry no @Override. The capture hint is dropped, and every overload ends in the
            // two-argument form.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg, acceptType);

            }

            // Stores the callback for code 4. If no chooser activity exists, the callback is also
            // stored in mUploadMessage and answered under code 1, while mUploadMessage3 stays set.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                mUploadMessage3 = uploadMsg;
                Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentIntent.setType("*/*");

                Intent chooserIntent = Intent.createChooser(contentIntent, "Choose File");
                try {
                    startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE4);
                } catch (ActivityNotFoundException e) {
                    mUploadMessage = uploadMsg;
                    Intent intent = new Intent("com.fenmenix.pdfconvert.WebpageFileChooserActivity.SELECT_FILE_ACTION", null, OCRActivity.this, WebpageFileChooserActivity.class);
                    intent.putExtra("com.fenmenix.pdfconvert.WebpageFileChooserActivity.showCannotRead", false);
                    startActivityForResult(intent, FILECHOOSER_RESULTCODE);

                }

            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {

                // The chooser always asks for any type, whatever acceptType holds.
                openFileChooser(uploadMsg, "");
            }
        });
        // Loads the bundled page from the app's assets, with JavaScript enabled above.
        wv.loadUrl("file:///android_asset/ocr.html");

    }

    /**
     * The home arrow enabled in onCreate finishes this screen instead of navigating to a parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
