/*
 * Tests for OutputFileActivity, which lists PDFs found in external storage's Download folder and
 * offers per-file actions. setUp writes two real PDFs with fixed modification times, so list order
 * is known. The act helper taps a row and picks a dialog item by index. From these tests, 0 opens,
 * 1 deletes, 2 renames, 3 prints, 4 shares and 5 copies. Printing is routed to a PrintManager
 * shadow that keeps the PrintDocumentAdapter, so tests can run layout and write themselves.
 */
package com.fenmenix.pdfconvert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fenmenix.pdfconvert.domain.FileInfo;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OutputFileActivityTest.PrintManagerThatKeepsTheJob.class)
public class OutputFileActivityTest {

    /** Keeps what is handed to the print service, which the host doesn't have. */
    @Implements(PrintManager.class)
    public static class PrintManagerThatKeepsTheJob {
        /**
         * The shadow instance is created by Robolectric, so the adapter is kept in a static field
         * the test can read. setUp resets it to null, so a test in which nothing printed sees
         * null.
         */
        static PrintDocumentAdapter adapter;

        /**
         * Replaces PrintManager.print. It records the adapter and returns no job, so no print
         * service is involved.
         */
        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            return null;
        }
    }

    private File download;
    private File older;
    private File newer;

    /**
     * Writes a one-page PDF whose only text is the file's own name, then sets its modification
     * time.
     */
    private static File pdf(File file, long modified) throws Exception {
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        document.add(new Paragraph(file.getName()));
        document.close();
        // This must come after close, because writing the file updates its modification time.
        file.setLastModified(modified);
        return file;
    }

    @Before
    public void setUp() throws Exception {
        Host.prepareStorage();
        PrintManagerThatKeepsTheJob.adapter = null;
        // The Download folder under the external storage root is where the activity lists files
        // from, as the tests assert.
        download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        // newer.pdf's timestamp is 100,000,000,000 ms larger than older.pdf's, so it sorts first
        // in a newest-first list.
        older = pdf(new File(download, "older.pdf"), 1_600_000_000_000L);
        newer = pdf(new File(download, "newer.pdf"), 1_700_000_000_000L);
    }

    private OutputFileActivity start() {
        return Robolectric.setupActivity(OutputFileActivity.class);
    }

    /**
     * Returns the adapter's FileInfo names in row order, so list order can be compared as an
     * array.
     */
    private static String[] listed(OutputFileActivity activity) {
        ListView list = activity.findViewById(R.id.lvOutputFiles);
        String[] names = new String[list.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((FileInfo) list.getAdapter().getItem(i)).fileName;
        }
        return names;
    }

    /** Taps the row and picks the action in the dialog that comes up. */
    private static void act(OutputFileActivity activity, int row, int action) {
        ListView list = activity.findViewById(R.id.lvOutputFiles);
        // Clicks by position with a null view. The row index is passed as both position and id.
        list.performItemClick(null, row, row);
        // clickOnItem selects the action by its index in the dialog's item list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        // Runs the work posted to the main looper, so the action's effects are in place before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsPdfsNewestFirstAndOpensOne() {
        OutputFileActivity activity = start();
        // Rows are sorted by modification time, newest first.
        assertArrayEquals(new String[]{"newer.pdf", "older.pdf"}, listed(activity));

        act(activity, 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.fenmenix.pdfconvert.fileprovider", view.getData().getAuthority());
        // The data is a content URI from the FileProvider, and its path ends with the tapped
        // file's name.
        assertTrue(view.getData().getPath().endsWith("/newer.pdf"));
    }

    @Test
    public void emptyFilesAndFilesWithoutPdfInTheNameAreNotListed() throws Exception {
        // empty.pdf has "pdf" in its name but zero bytes. notes.txt has content but no "pdf" in
        // its name. Neither may show up.
        new File(download, "empty.pdf").createNewFile();
        Files.write(new File(download, "notes.txt").toPath(), "text".getBytes());
        assertArrayEquals(new String[]{"newer.pdf", "older.pdf"}, listed(start()));
    }

    private static void answer(int button) {
        // Presses a button on the confirmation dialog that the delete action shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteAsksFirst() {
        OutputFileActivity activity = start();
        act(activity, 0, 1);
        // The negative button closes the dialog and keeps the file.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(newer.exists());

        // Row 0 is still newer.pdf, because the first attempt deleted nothing.
        act(activity, 0, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(newer.exists());
        // The list is refreshed in place, without restarting the activity.
        assertArrayEquals(new String[]{"older.pdf"}, listed(activity));
        assertEquals("File is deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameAddsPdfAndRefusesABlankName() {
        OutputFileActivity activity = start();
        act(activity, 1, 2);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The input starts with the current name, .pdf included.
        assertEquals("older.pdf", dialog.getInputEditText().getText().toString());
        dialog.getInputEditText().setText("");
        // A blank name disables the positive button, so it cannot be confirmed.
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());

        // The name "c" has no extension, so the file is saved as c.pdf. It keeps older.pdf's
        // modification time and therefore stays after newer.pdf.
        dialog.getInputEditText().setText("c");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(older.exists());
        assertTrue(new File(download, "c.pdf").exists());
        assertArrayEquals(new String[]{"newer.pdf", "c.pdf"}, listed(activity));
        assertEquals("File is renamed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printWritesTheFilesBytes() throws Exception {
        OutputFileActivity activity = start();
        act(activity, 0, 3);
        PrintDocumentAdapter adapter = PrintManagerThatKeepsTheJob.adapter;

        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // The old and new attributes are passed as null. The callback captures the
        // PrintDocumentInfo, of which only the content type is checked.
        adapter.onLayout(null, null, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo documentInfo, boolean changed) {
                info[0] = documentInfo;
            }
        }, new Bundle());
        assertEquals(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT, info[0].getContentType());

        File printed = new File(activity.getCacheDir(), "printed");
        PageRange[][] written = new PageRange[1][];
        // try-with-resources closes the descriptor once onWrite returns, and the bytes are checked
        // after that. onWrite must therefore finish its writing within the call.
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(printed,
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE)) {
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            written[0] = pages;
                        }
                    });
        }
        assertArrayEquals(new PageRange[]{PageRange.ALL_PAGES}, written[0]);
        // The printed output must be byte-for-byte the file on disk.
        assertArrayEquals(Files.readAllBytes(newer.toPath()), Files.readAllBytes(printed.toPath()));
    }

    @Test
    public void printRefusesACorruptFile() throws Exception {
        // newer.pdf is still listed, because it is not empty and has pdf in its name. But it no
        // longer parses as a PDF.
        Files.write(newer.toPath(), "not a pdf".getBytes());
        OutputFileActivity activity = start();
        act(activity, 0, 3);
        // The activity shows its failure toast and never calls print, so the adapter stays at the
        // null that setUp set.
        assertNull(PrintManagerThatKeepsTheJob.adapter);
        assertEquals("Failed to print file. The PDF file may be encrypted or corrupt.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheFile() {
        OutputFileActivity activity = start();
        act(activity, 0, 4);
        // the chooser is started for the application
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose EXTRA_STREAM points to the file in row 0.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.getPath().endsWith("/newer.pdf"));
    }

    @Test
    public void copyWritesTheFileToTheChosenDocument() throws Exception {
        OutputFileActivity activity = start();
        act(activity, 1, 5);
        // The create-document request is titled with the source file's name, here row 1's
        // older.pdf.
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("older.pdf", create.getStringExtra(Intent.EXTRA_TITLE));

        File destination = new File(activity.getCacheDir(), "copy.pdf");
        // A file Uri in the cache dir plays the role of the chosen document, and the activity
        // writes the copy through it.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(destination)));
        assertArrayEquals(Files.readAllBytes(older.toPath()), Files.readAllBytes(destination.toPath()));
        assertEquals("File is copied.", ShadowToast.getTextOfLatestToast());

        // the file goes away while the destination is chosen
        act(activity, 0, 5);
        create = shadowOf(activity).getNextStartedActivity();
        // newer.pdf is deleted after the create request but before its result comes back, so the
        // copy has no source and must fail.
        assertTrue(newer.delete());
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "gone.pdf"))));
        assertEquals("Failed to copy file.", ShadowToast.getTextOfLatestToast());
    }
}
