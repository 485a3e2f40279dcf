/*
 * Tests PDF2ImageActivity under Robolectric, end to end. Each test writes PDFs into Download with
 * iText and hands their URIs to the activity as the picker's answer. It then sets mode, format,
 * DPI and quality in the views, presses convert, and reads back every image MediaStore holds, with
 * its real pixel size. The calls must come in the order choose, settings, convert, because convert
 * waits for the toast that ends a run. Other tests cover folder picking, clearing the list, and
 * the result of the reorder screen.
 */
package com.fenmenix.pdfconvert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PDF2ImageActivityTest {

    /**
     * Built anew before each test by setUp, so no list or setting carries over between tests.
     */
    private PDF2ImageActivity activity;
    private File download;

    @Before
    public void setUp() {
        Host.prepareStorage();
        ExternalStorageDocuments.install();
        download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        // The activity is set up last, once Download exists. setupActivity takes it through
        // create, start and resume, so its buttons can be clicked at once.
        activity = Robolectric.setupActivity(PDF2ImageActivity.class);
    }

    /** A PDF in Download with pages of these sizes (points), and on the first page an image of the given pixel size. */
    private Uri pdf(String name, int[][] pages, int[] imageSize) throws Exception {
        // With no extra images, the image of imageSize, if any, is the only content added to the
        // first page.
        return pdf(name, pages, imageSize, null);
    }

    /** The same, with these images put before that one. */
    private Uri pdf(String name, int[][] pages, int[] imageSize, Image[] imagesBefore) throws Exception {
        File file = new File(download, name);
        // The first page's size has to be given here, since the document is opened before the
        // loop.
        Document document = new Document(new Rectangle(pages[0][0], pages[0][1]));
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        for (int[] page : pages) {
            // setPageSize only takes effect at the following newPage, hence this order. After open
            // the current page is still empty, and iText adds no blank page for newPage there. So
            // pages {{200, 300}, {400, 250}} give exactly two pages of those point sizes.
            document.setPageSize(new Rectangle(page[0], page[1]));
            document.newPage();
            for (int i = 0; imagesBefore != null && i < imagesBefore.length; i++) {
                document.add(imagesBefore[i]);
            }
            // Cleared after the first pass, so the extra images only ever go on page one.
            imagesBefore = null;
            if (imageSize != null) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // A new TYPE_INT_RGB image is all black, which is enough, as only its pixel size
                // is checked.
                ImageIO.write(new BufferedImage(imageSize[0], imageSize[1], BufferedImage.TYPE_INT_RGB), "png", png);
                document.add(Image.getInstance(png.toByteArray()));
                // Cleared so only page one holds the image. Every other page gets a short
                // paragraph, so no page is left without content.
                imageSize = null;
            } else {
                document.add(new com.itextpdf.text.Paragraph("page"));
            }
        }
        document.close();
        return ExternalStorageDocuments.document(file);
    }

    /** Chooses the files with button1's picker, as the picker answers: one in data, several in ClipData. */
    private void choose(Uri... uris) {
        // button1 is the source picker. Its request is taken from the shadow and checked before an
        // answer is sent back.
        activity.findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("application/pdf", request.intent.getType());
        Intent result = new Intent();
        // A single file comes back in the intent's data. For more files, the first URI starts the
        // ClipData and the rest are added as items in order.
        if (uris.length == 1) {
            result.setData(uris[0]);
        } else {
            ClipData clip = ClipData.newRawUri("", uris[0]);
            for (int i = 1; i < uris.length; i++) {
                clip.addItem(new ClipData.Item(uris[i]));
            }
            result.setClipData(clip);
        }
        // Delivered with RESULT_OK against the very intent that was started, so the activity's
        // result handler sees it as the picker's answer.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    /**
     * mode is the spinner position (0 each page, 1 all pages in one image, 2 the images inside the
     * PDF, as the tests use them). format is a radio button id. DPI and quality go in as text, so
     * non-numbers can be tried.
     */
    private void settings(int mode, int format, String dpi, String quality) {
        ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(mode);
        ((RadioGroup) activity.findViewById(R.id.select_format)).check(format);
        ((EditText) activity.findViewById(R.id.editText2)).setText(dpi);
        ((EditText) activity.findViewById(R.id.editText3)).setText(quality);
        // Runs the main looper so the spinner's selection callback is delivered before the next
        // click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Converts; gives each image written to MediaStore: display name to {width, height, relative path, mime type}. */
    private Map<String, Object[]> convert() throws Exception {
        // Without the reset, a toast left by an earlier run would end the wait below at once.
        ShadowToast.reset();
        activity.findViewById(R.id.button3).performClick();
        // A conversion only ends with a toast, whether it succeeded or failed, so this waits for
        // any toast.
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
        Map<String, Object[]> images = new TreeMap<>();
        // The query has no selection, so rows from earlier conversions in the same test come back
        // too. The DATA path is read with ImageIO to get the real pixel size. The TreeMap keeps
        // names sorted, so key lists can be compared in order.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA,
                        MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            while (cursor.moveToNext()) {
                BufferedImage image = ImageIO.read(new File(cursor.getString(1)));
                images.put(cursor.getString(0), new Object[]{image.getWidth(), image.getHeight(), cursor.getString(2), cursor.getString(3)});
            }
        }
        return images;
    }

    @Test
    public void eachPageBecomesAnImageInPictures() throws Exception {
        // At 72 DPI one point is one pixel, so pages of 200x300 and 400x250 points should give
        // images of exactly those pixel sizes.
        choose(pdf("report.pdf", new int[][]{{200, 300}, {400, 250}}, null));
        assertEquals(getString(R.string.label_one_file), ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        settings(0, R.id.format_jpg, "72", "90");
        Map<String, Object[]> images = convert();

        assertEquals(Arrays.asList("report-1.jpg", "report-2.jpg"), new ArrayList<>(images.keySet()));
        assertArrayEquals(new Object[]{200, 300, "Pictures", "image/jpeg"}, images.get("report-1.jpg"));
        assertArrayEquals(new Object[]{400, 250, "Pictures", "image/jpeg"}, images.get("report-2.jpg"));
        // After a successful run the activity starts a VIEW intent on the URI it keeps in
        // uriOpenAfterConversion.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(activity.uriOpenAfterConversion, view.getData());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Conversion complete: "));
    }

    @Test
    public void aSecondConversionOpensItsOwnFirstImage() throws Exception {
        choose(pdf("first.pdf", new int[][]{{100, 100}}, null));
        settings(0, R.id.format_jpg, "72", "100");
        convert();
        Uri firstImage = shadowOf(activity).getNextStartedActivity().getData();
        // button5 clears the chosen files, so the second conversion only sees second.pdf.
        activity.findViewById(R.id.button5).performClick();
        choose(pdf("second.pdf", new int[][]{{100, 100}}, null));
        convert();
        Uri secondImage = shadowOf(activity).getNextStartedActivity().getData();
        assertTrue(!firstImage.equals(secondImage));
        // The toast has to name the second run's image, not the first one.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(".jpg") && ShadowToast.getTextOfLatestToast().contains("second"));
    }

    @Test
    public void allPagesInOneImageStackThePages() throws Exception {
        choose(pdf("report.pdf", new int[][]{{200, 300}, {400, 250}}, null));
        settings(1, R.id.format_jpg, "72", "100");
        Map<String, Object[]> images = convert();
        assertEquals(1, images.size());
        // In mode 1 the pages are stacked. The width is the wider page, 400, and the height is the
        // sum, 300 + 250 = 550.
        assertArrayEquals(new Object[]{400, 550, "Pictures", "image/jpeg"}, images.get("report-1.jpg"));
    }

    @Test
    public void imagesInsideThePdfComeBackAtTheirSizeAsPng() throws Exception {
        // The 37x23 PNG sits on a 300-point page. In mode 2 it must come back at 37x23, untouched
        // by the 300 DPI setting.
        choose(pdf("pics.pdf", new int[][]{{300, 300}}, new int[]{37, 23}));
        settings(2, R.id.format_png, "300", "100");
        Map<String, Object[]> images = convert();
        assertEquals(1, images.size());
        assertArrayEquals(new Object[]{37, 23, "Pictures", "image/png"}, images.get("pics-1.png"));
    }

    /** A JPEG 2000 image, its header and the start of its code stream: PDFs hold such images, which Android can't decode. */
    private static Image jpeg2000(int width, int height) throws Exception {
        // 74 bytes are the four boxes' own lengths, 12 + 20 + 30 + 12. Each box begins with its
        // length and then its four-letter type.
        ByteBuffer jp2 = ByteBuffer.allocate(74);
        jp2.putInt(12).put("jP  ".getBytes(StandardCharsets.US_ASCII)).putInt(0x0D0A870A);
        jp2.putInt(20).put("ftypjp2 ".getBytes(StandardCharsets.US_ASCII)).putInt(0).put("jp2 ".getBytes(StandardCharsets.US_ASCII));
        // The jp2h box of 30 bytes is its 8-byte header plus the 22-byte ihdr box. ihdr stores
        // height before width.
        jp2.putInt(30).put("jp2h".getBytes(StandardCharsets.US_ASCII)).putInt(22).put("ihdr".getBytes(StandardCharsets.US_ASCII))
                .putInt(height).putInt(width).putShort((short) 3).put((byte) 7).put((byte) 7).put((byte) 0).put((byte) 0);
        // The last box only starts the code stream. The bytes get iText to take the image as JPEG
        // 2000, while Android has nothing it can decode.
        jp2.putInt(12).put("jp2c".getBytes(StandardCharsets.US_ASCII)).putInt(0xFF4FFF51);
        return Image.getInstance(jp2.array());
    }

    @Test
    public void anImageInsideThePdfThatCantBeDecodedIsPassedOver() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap for bytes it can't decode
        // The 40x30 JPEG 2000 image comes first on the page, and only the PNG yields a file. That
        // file is still called pics-1, so a skipped image uses up no number.
        choose(pdf("pics.pdf", new int[][]{{300, 300}}, new int[]{37, 23}, new Image[]{jpeg2000(40, 30)}));
        settings(2, R.id.format_png, "300", "100");
        Map<String, Object[]> images = convert();
        assertEquals(Arrays.asList("pics-1.png"), new ArrayList<>(images.keySet()));
        assertArrayEquals(new Object[]{37, 23, "Pictures", "image/png"}, images.get("pics-1.png"));
    }

    /** The files this process holds open (Linux). */
    private static List<String> openFiles() throws IOException {
        List<String> files = new ArrayList<>();
        // Each entry in /proc/self/fd is a symbolic link from a descriptor number to the file it
        // has open. This only works on Linux.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    // A descriptor can close between the listing and this read, including the one
                    // used for the listing itself. Such entries are dropped.
                    files.add(Files.readSymbolicLink(descriptor).toString());
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return files;
    }

    @Test
    public void noFileStaysOpenOnAConvertedPdf() throws Exception {
        Uri report = pdf("report.pdf", new int[][]{{100, 100}, {100, 100}}, null);
        choose(report);
        // The first pass runs with the SDK level Robolectric starts with, in mode 0 and then mode
        // 1.
        for (int mode = 0; mode < 2; mode++) {
            settings(mode, R.id.format_jpg, "72", "100");
            assertFalse(convert().isEmpty());
        }
        // before Android 10 the PDF is opened by its path
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // At SDK 28 the activity works from the file path, so the storage permissions are granted.
        // The list is then cleared and the same PDF chosen again.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.button5).performClick();
        choose(report);
        for (int mode = 0; mode < 2; mode++) {
            settings(mode, R.id.format_jpg, "72", "100");
            convert();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Conversion complete: "));
        }
        // The open files are passed as the failure message, so a failure shows which descriptor
        // still points at report.pdf.
        assertFalse(openFiles().toString(), openFiles().stream().anyMatch(file -> file.endsWith("/report.pdf")));
    }

    @Test
    public void webpChoiceNamesAndTypesTheImages() throws Exception {
        choose(pdf("report.pdf", new int[][]{{100, 100}}, null));
        // Quality 80 is inside the allowed 0 to 100. The test only checks the .webp name and the
        // image/webp type.
        settings(0, R.id.format_webp, "72", "80");
        Map<String, Object[]> images = convert();
        assertEquals(Arrays.asList("report-1.webp"), new ArrayList<>(images.keySet()));
        assertEquals("image/webp", images.get("report-1.webp")[3]);
    }

    @Test
    public void longSideIsCappedAt10525Pixels() throws Exception {
        // 3000x10 points at 300 DPI would be 12500 by about 41.7 pixels. Scaling by 10525/12500 =
        // 0.842 gives 10525 by 35.
        choose(pdf("strip.pdf", new int[][]{{3000, 10}}, null));
        settings(0, R.id.format_jpg, "300", "100");
        assertArrayEquals(new Object[]{10525, 35, "Pictures", "image/jpeg"}, convert().get("strip-1.jpg"));
    }

    @Test
    public void nothingIsConvertedWithoutFilesOrWithBadNumbers() throws Exception {
        // No file chosen yet. Each case below must end in a toast with no image written.
        settings(0, R.id.format_jpg, "72", "100");
        assertTrue(convert().isEmpty());
        assertEquals("No file chosen.", ShadowToast.getTextOfLatestToast());

        choose(pdf("report.pdf", new int[][]{{100, 100}}, null));
        // 72.5 is not a whole number, so it counts as not a number.
        settings(0, R.id.format_jpg, "72.5", "100");
        assertTrue(convert().isEmpty());
        assertEquals("Rendering DPI and image quality must be number.", ShadowToast.getTextOfLatestToast());

        // 101 lies just outside the quality range of 0 to 100.
        settings(0, R.id.format_jpg, "72", "101");
        assertTrue(convert().isEmpty());
        assertEquals("Image quality must be from 0 to 100.", ShadowToast.getTextOfLatestToast());

        settings(0, R.id.format_jpg, "0", "100"); // a page rendered at 0 DPI has no pixels
        assertTrue(convert().isEmpty());
        assertEquals("Some files could not be converted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSourceThatIsNoPdfIsSkipped() throws Exception {
        File notes = new File(download, "notes.pdf");
        // The file is named .pdf but holds plain text, so the activity can only tell from its
        // content.
        Files.write(notes.toPath(), "not a pdf".getBytes());
        choose(ExternalStorageDocuments.document(notes), pdf("report.pdf", new int[][]{{100, 100}}, null));
        // Both sources are counted in the label, but only report.pdf yields an image.
        assertEquals(activity.getString(R.string.label_multiple_file, 2), ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        settings(0, R.id.format_jpg, "72", "100");
        assertEquals(Arrays.asList("report-1.jpg"), new ArrayList<>(convert().keySet()));
    }

    @Test
    public void folderAddsItsPdfsOnceAndClearEmptiesTheList() throws Exception {
        File folder = new File(download, "scans");
        folder.mkdirs();
        // Only the first bytes make these files look like PDFs. The test never converts them; it
        // only counts them in the list.
        Files.write(new File(folder, "a.pdf").toPath(), "%PDF".getBytes());
        Files.write(new File(folder, "B.PDF").toPath(), "%PDF".getBytes());
        Files.write(new File(folder, "notes.txt").toPath(), "text".getBytes());
        // The same folder is picked twice through the document-tree request. The test expects two
        // entries, not four, and notes.txt is left out.
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.button4).performClick();
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(ExternalStorageDocuments.tree(folder)));
        }
        assertEquals(2, activity.imagesUri.size());
        // button2 opens the reorder screen, and it is enabled while the list has entries.
        assertTrue(activity.findViewById(R.id.button2).isEnabled());

        activity.findViewById(R.id.button5).performClick();
        assertTrue(activity.imagesUri.isEmpty());
        assertEquals("Source File: No file chosen.", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        assertTrue(!activity.findViewById(R.id.button2).isEnabled());
    }

    @Test
    public void reorderScreensResultReplacesTheList() throws Exception {
        Uri first = pdf("first.pdf", new int[][]{{100, 100}}, null);
        Uri second = pdf("second.pdf", new int[][]{{100, 100}}, null);
        choose(first, second);
        activity.findViewById(R.id.button2).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ItemDragActivity.class.getName(), request.intent.getComponent().getClassName());
        // The list goes to the reorder screen as strings of the URIs under "mAppList", in the
        // order they were chosen.
        assertEquals(Arrays.asList(first.toString(), second.toString()), request.intent.getStringArrayListExtra("mAppList"));

        ArrayList<String> reordered = new ArrayList<>(Arrays.asList(second.toString()));
        // Whatever comes back under "mListView" replaces imagesUri outright. Here one entry is
        // dropped, so the label goes back to the one-file text.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("mListView", reordered));
        assertEquals(reordered, activity.imagesUri);
        assertEquals(getString(R.string.label_one_file), ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
    }

    private String getString(int id) {
        return activity.getString(id);
    }
}
