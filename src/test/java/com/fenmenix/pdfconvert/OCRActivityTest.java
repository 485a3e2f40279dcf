/*
 * Tests for OCRActivity's WebView. They check the bundled page it loads, how its chrome client
 * answers the page's file input through an activity result, and how its download listener saves an
 * offered PDF or passes the link to DownloadManager. Each test gets a fresh activity from setUp.
 * The received list records every answer the page's file callback gets, in order. One download
 * test first posts an image of a drawn word through ocrPdfUrl, then reads the text back out of the
 * saved PDF.
 */
package com.fenmenix.pdfconvert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListView;

import com.fenmenix.pdfconvert.domain.FileInfo;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** The download tests need stubs/docserver running on port 80 (.ci/run starts it). */
@RunWith(RobolectricTestRunner.class)
public class OCRActivityTest {

    private OCRActivity activity;
    private WebView webView;
    /**
     * Every onReceiveValue call adds its array here, including null on cancel, so the list's size
     * equals the number of answers given.
     */
    private final List<Uri[]> received = new ArrayList<>();
    private final ValueCallback<Uri[]> callback = received::add;

    @Before
    public void setUp() {
        Host.prepareStorage();
        activity = Robolectric.setupActivity(OCRActivity.class);
        // Every test drives the activity through this WebView's shadow, reading its chrome client
        // and download listener from it.
        webView = activity.findViewById(R.id.webview3);
    }

    @Test
    public void showsBundledPageThatSendsAnImageToTheOcrService() throws Exception {
        assertEquals("file:///android_asset/ocr.html", shadowOf(webView).getLastLoadedUrl());
        // The "\\A" delimiter makes next() return the whole asset as one token.
        String page = new Scanner(activity.getAssets().open("ocr.html"), "UTF-8").useDelimiter("\\A").next();
        // The form must post to the OCR endpoint and carry a file field named image, which is the
        // request that ocrPdfUrl rebuilds by hand.
        assertTrue(page.contains("action=\"http://s3.docserver.example/ocr\""));
        assertTrue(page.contains("<input type=\"file\" name=\"image\""));
    }

    @Test
    public void fileInputGetsThePickedUriOrNullOnCancel() {
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A true return tells the WebView that the app will answer the callback later, through the
        // activity result.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser wraps an ACTION_GET_CONTENT intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // receiveResult matches the started intent to its request code and calls the activity's
        // onActivityResult with this data.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        // A cancel with no data must still answer the callback, with null. The assertions below
        // check this.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        // Two chooser openings give exactly two answers: first the picked Uri, then null.
        assertEquals(2, received.size());
        assertArrayEquals(new Uri[]{picked}, received.get(0));
        assertNull(received.get(1));
    }

    @Test
    public void withoutAChooserTheAppsFileChooserReturnsTheFileAsUri() throws Exception {
        File image = new File(Environment.getExternalStorageDirectory(), "scan.png");
        // Writes a real 4x4 PNG, so the app's own chooser has a file named scan.png to list.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", image);
        // With activity checking on, an intent that no registered activity resolves throws
        // ActivityNotFoundException. ACTION_CHOOSER therefore cannot start, and the next request
        // is the app's WebpageFileChooserActivity, as asserted below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WebpageFileChooserActivity.class.getName(), request.intent.getComponent().getClassName());

        // The chooser is built from the exact intent the activity sent, so it sees any extras that
        // were put on it.
        WebpageFileChooserActivity chooser = Robolectric.buildActivity(WebpageFileChooserActivity.class, request.intent).setup().get();
        ListView list = chooser.findViewById(R.id.lvFileChooser);
        // Clicks the row whose FileInfo name is scan.png. If no row matches, nothing is clicked,
        // received stays empty, and received.get(0) throws.
        for (int i = 0; i < list.getCount(); i++) {
            if (((FileInfo) list.getAdapter().getItem(i)).fileName.equals("scan.png")) {
                list.performItemClick(null, i, i);
            }
        }
        // Robolectric does not link two activities, so the chooser's result code and intent are
        // handed back to the OCR activity by hand.
        shadowOf(activity).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        assertArrayEquals(new Uri[]{Uri.fromFile(image)}, received.get(0));

        // that answer was its only one: the page's next chooser doesn't answer it again
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> { }, null);
        // The second opening gets a no-op callback. received still holds one entry, so the first
        // callback was not answered again.
        assertEquals(1, received.size());
    }

    /** Sends an image with the word to the stand-in's OCR, as the page's form does; gives the PDF's URL. */
    private static String ocrPdfUrl(String word) throws Exception {
        // The image is a 900x220 white canvas with 80pt bold black text drawn at x=40, on baseline
        // y=140.
        BufferedImage image = new BufferedImage(900, 220, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 900, 220);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 80));
        g.drawString(word, 40, 140);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        HttpURLConnection post = (HttpURLConnection) new URL("http://s3.docserver.example/ocr").openConnection();
        post.setDoOutput(true);
        // The boundary XyZ must match the delimiters written in the body: "--XyZ" opens the part
        // and "--XyZ--" ends the body.
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = post.getOutputStream()) {
            // The empty line (\r\n\r\n) ends the part headers, and the raw PNG bytes follow
            // directly.
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"image\"; filename=\"word.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(png.toByteArray());
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream sends the request and opens the response page. On an error status
        // HttpURLConnection throws an IOException here.
        try (InputStream in = post.getInputStream()) {
            // Takes the first href whose path starts with /ocr/ and ends in .pdf. The group holds
            // only the path, for example /ocr/ab12.pdf, so the host is put in front of it below.
            Matcher link = Pattern.compile("href=\"(/ocr/[^\"]+\\.pdf)\"").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            assertTrue(link.find());
            return "http://s3.docserver.example" + link.group(1);
        }
    }

    @Test
    public void offeredPdfIsSavedInDownloadAndOpened() throws Exception {
        String url = ocrPdfUrl("PELICAN");
        DownloadListener listener = shadowOf(webView).getDownloadListener();
        listener.onDownloadStart(url, "WebView", "", "application/pdf", -1);
        // The second start for the same URL comes while the first is still in progress, and the
        // wait toast is checked against that second call.
        listener.onDownloadStart(url, "WebView", "", "application/pdf", -1);
        assertEquals("The file is being downloaded, please wait for the download to complete. ", ShadowToast.getTextOfLatestToast());

        // The expected file is the public Download folder plus the URL's last path segment:
        // …/ocr/ab12.pdf is saved as ab12.pdf.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), url.substring(url.lastIndexOf('/') + 1));
        // The saved toast quotes the full path of the file. idleUntil must return true once that
        // toast has been shown.
        assertTrue(Host.idleUntil(() -> ShadowToast.showedToast("File is saved to \"" + saved + "\".")));
        // Reading page 1's text shows the saved bytes are the OCR result for the drawn word, not
        // just any PDF.
        assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader(saved.getPath()), 1).contains("PELICAN"));
        // After saving, the activity opens the file with ACTION_VIEW through the app's
        // FileProvider authority.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.fenmenix.pdfconvert.fileprovider", view.getData().getAuthority());
    }

    @Test
    public void belowAndroid11ALinkThatNoAppViewsGoesToDownloadManager() {
        // SDK_INT is set to 29 before this activity is created, so it starts with the older-device
        // value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        OCRActivity olderDevice = Robolectric.setupActivity(OCRActivity.class);
        // With activity checking on, no installed app resolves a view intent for the link, which
        // is the case this test is named for.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String url = "http://s3.docserver.example/ocr/result.pdf";
        shadowOf((WebView) olderDevice.findViewById(R.id.webview3)).getDownloadListener()
                .onDownloadStart(url, "WebView", "", "application/pdf", -1);

        DownloadManager downloads = (DownloadManager) olderDevice.getSystemService(Context.DOWNLOAD_SERVICE);
        // Nothing is idled before these checks, so the enqueue and the toast both happen inside
        // the onDownloadStart call.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("Check the /Download/ folder for output files.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadGoesToDownloadManager() throws Exception {
        // This URL is meant to fail when downloaded directly. After the failure, the same URI goes
        // to DownloadManager.
        String url = "http://s3.docserver.example/ocr/missing.pdf";
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "WebView", "", "application/pdf", -1);

        // The fallback comes only after the direct attempt fails, so the test waits for its toast
        // before reading DownloadManager.
        assertTrue(Host.idleUntil(() -> ShadowToast.showedToast("Check the /Download/ folder for output files.")));
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // Shadow.extract gives the request's shadow, which exposes the URI it was built with.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(downloads).getRequest(0));
        assertEquals(Uri.parse(url), request.getUri());
    }
}
