package com.fenmenix.pdfconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

/** Needs stubs/docserver running (.ci/run starts it); it takes documents over HTTPS only. */
@RunWith(RobolectricTestRunner.class)
public class ConverterActivityTest {

    /** Where stubs/docserver keeps the PDFs, per server name. */
    private static final File SERVER_FILES = new File(System.getProperty("java.io.tmpdir"), "docserver");

    private ConverterActivity activity;
    private CircularProgressButton button;

    @Before
    public void setUp() {
        Host.prepareStorage();
        activity = Robolectric.setupActivity(ConverterActivity.class);
        button = activity.findViewById(R.id.circularButton1);
    }

    /** Taps the idle button and answers its ACTION_GET_CONTENT with a file holding these bytes. */
    private void pick(byte[] document, int resultCode) throws Exception {
        button.performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        File file = new File(activity.getCacheDir(), "document");
        Files.write(file.toPath(), document);
        shadowOf(activity).receiveResult(request, resultCode, new Intent().setData(Uri.fromFile(file)));
    }

    private void waitForEnd() throws InterruptedException {
        Host.idleUntil(() -> button.getProgress() == 100 || button.getProgress() == -1);
    }

    private File serverPdf(String server) {
        return new File(SERVER_FILES, server + "/" + activity.randomName + ".pdf");
    }

    private File savedPdf() {
        return new File(Environment.getExternalStorageDirectory(), "Download/" + activity.randomName + ".pdf");
    }

    @Test
    public void documentComesBackAsPdfAndOpens() throws Exception {
        String sentence = "The pelican converts documents on the first server.";
        pick(sentence.getBytes(StandardCharsets.UTF_8), Activity.RESULT_OK);
        waitForEnd();

        assertEquals(100, button.getProgress());
        assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader(savedPdf().getPath()), 1).contains(sentence));
        assertFalse(serverPdf("s2.docserver.example").exists());

        button.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.fenmenix.pdfconvert.fileprovider", view.getData().getAuthority());
    }

    @Test
    public void missingPdfOnFirstServerSendsUploadToSecond() throws Exception {
        pick("Converted by the second server.".getBytes(StandardCharsets.UTF_8), Activity.RESULT_OK);
        // the upload's answer waits on the main looper: take the first server's PDF away before it
        long end = System.currentTimeMillis() + 180_000;
        while (!serverPdf("s3.docserver.example").exists() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(serverPdf("s3.docserver.example").delete());
        waitForEnd();

        assertTrue(ShadowToast.showedToast("Conversion failed! Re-try conversion on another server."));
        assertTrue(serverPdf("s2.docserver.example").exists());
        assertEquals(100, button.getProgress());
        assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader(savedPdf().getPath()), 1)
                .contains("Converted by the second server."));
    }

    @Test
    public void documentNoServerConvertsLeavesError() throws Exception {
        byte[] noise = new byte[4096];
        new Random(7).nextBytes(noise);
        pick(noise, Activity.RESULT_OK);
        waitForEnd();

        assertEquals(-1, button.getProgress());
        assertTrue(ShadowToast.showedToast("Conversion failed! Re-try conversion on another server."));
        assertFalse(savedPdf().exists());
    }

    @Test
    public void noNetworkSaysSoAndUploadsNothing() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pick("Never sent.".getBytes(StandardCharsets.UTF_8), Activity.RESULT_OK);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("No internet connection found. Please turn on Wi-Fi or mobile data.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, button.getProgress());
        assertFalse(serverPdf("s3.docserver.example").exists());
    }

    @Test
    public void cancelledPickDoesNothing() throws Exception {
        ShadowToast.reset();
        pick("Never sent.".getBytes(StandardCharsets.UTF_8), Activity.RESULT_CANCELED);
        Thread.sleep(1000); // an upload would have reported progress by now
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, button.getProgress());
        assertNull(ShadowToast.getLatestToast());
    }
}
