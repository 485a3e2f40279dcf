package com.fenmenix.pdfconvert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class Image2PDFActivityTest {

    private File pictures;
    private Image2PDFActivity activity;

    @Before
    public void setUp() {
        Host.prepareStorage();
        ExternalStorageDocuments.install();
        pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        activity = Robolectric.setupActivity(Image2PDFActivity.class);
    }

    private File image(String name, int width, int height) throws Exception {
        File file = new File(pictures, name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), name.substring(name.lastIndexOf('.') + 1), file);
        return file;
    }

    private void grantMediaPermission() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    /** With the media permission: button1's image selector, where these images are ticked. */
    private void selectImages(File... images) {
        grantMediaPermission();
        activity.findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        MultiImageSelectorActivity selector = Robolectric.buildActivity(MultiImageSelectorActivity.class, request.intent).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) ((android.view.ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        for (File image : images) {
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemAtPosition(i).equals(image.getPath())) {
                    list.performItemClick(null, i, i);
                }
            }
        }
        ((android.view.ViewGroup) list.getParent()).getChildAt(1).performClick();
        shadowOf(activity).receiveResult(request.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
    }

    private void pageSize(int spinnerPosition, boolean landscape, String typed) {
        ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(spinnerPosition);
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioGroup) activity.findViewById(R.id.select_orientation)).check(landscape ? R.id.orientation_landscape : R.id.orientation_portrait);
        if (typed != null) {
            ((EditText) activity.findViewById(R.id.editText1)).setText(typed);
        }
    }

    /** Converts and waits for the message; gives the PDF in the app's files folder. */
    private File convert() throws Exception {
        ShadowToast.reset();
        activity.findViewById(R.id.button3).performClick();
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
        return new File(activity.path);
    }

    /** The bytes of the copy in Download that MediaStore holds under this name, or null. */
    private byte[] downloadCopy(String name) throws Exception {
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            while (cursor.moveToNext()) {
                if (cursor.getString(0).equals(name) && cursor.getString(2).equals("Download")) {
                    return Files.readAllBytes(new File(cursor.getString(1)).toPath());
                }
            }
        }
        return null;
    }

    private static List<String> pageSizes(PdfReader reader) {
        List<String> sizes = new ArrayList<>();
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            Rectangle size = reader.getPageSizeWithRotation(i);
            sizes.add((int) size.getWidth() + "x" + (int) size.getHeight());
        }
        return sizes;
    }

    @Test
    public void chosenImagesBecomeOnePdfWithAPageOfEachImagesSize() throws Exception {
        selectImages(image("a.jpg", 120, 80), image("b.png", 60, 90));
        assertEquals("Source Files: 2 image files", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        File pdf = convert();

        assertEquals("Conversion complete: /Download/a.pdf", ShadowToast.getTextOfLatestToast());
        assertEquals("a.pdf", pdf.getName());
        assertEquals(Arrays.asList("120x80", "60x90"), pageSizes(new PdfReader(pdf.getPath())));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());

        // the message comes once the copy is in Download, through MediaStore
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), downloadCopy("a.pdf"));
    }

    @Test
    public void onAndroid10WithoutPermissionThePdfIsCopiedToDownloadThroughMediaStore() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        activity.findViewById(R.id.button1).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ExternalStorageDocuments.document(image("a.jpg", 120, 80))));
        File pdf = convert();

        assertEquals("Conversion complete: /Download/a.pdf", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), downloadCopy("a.pdf"));
    }

    @Test
    public void exifRotationTurnsThePage() throws Exception {
        File photo = image("photo.jpg", 120, 80);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        selectImages(photo);
        assertEquals(Arrays.asList("80x120"), pageSizes(new PdfReader(convert().getPath())));
    }

    @Test
    public void namedSizeInLandscape() throws Exception {
        selectImages(image("a.jpg", 120, 80), image("big.jpg", 1190, 842));
        pageSize(4, true, null);
        assertEquals("A5", ((EditText) activity.findViewById(R.id.editText1)).getText().toString());
        assertEquals(Arrays.asList("595x420", "595x420"), pageSizes(new PdfReader(convert().getPath())));
    }

    @Test
    public void customSizeTypedInPoints() throws Exception {
        selectImages(image("a.jpg", 120, 80));
        pageSize(1, false, "300,200");
        assertEquals(Arrays.asList("300x200"), pageSizes(new PdfReader(convert().getPath())));
    }

    @Test
    public void passwordEncryptsWithAes128() throws Exception {
        selectImages(image("a.jpg", 120, 80));
        ((Switch) activity.findViewById(R.id.switch2)).setChecked(true);
        assertTrue(activity.findViewById(R.id.editText3).isEnabled());
        ((EditText) activity.findViewById(R.id.editText3)).setText("secret");
        File pdf = convert();
        try {
            new PdfReader(pdf.getPath());
            fail("opened without the password");
        } catch (BadPasswordException expected) {
        }
        PdfReader reader = new PdfReader(pdf.getPath(), "secret".getBytes());
        assertEquals(PdfWriter.ENCRYPTION_AES_128, reader.getCryptoMode() & 0x07 /* the cipher bits */);
        assertEquals(1, reader.getNumberOfPages());
    }

    private static PdfName imageFilter(File pdf) throws Exception {
        PdfDictionary xObjects = new PdfReader(pdf.getPath()).getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        return xObjects.getAsStream(xObjects.getKeys().iterator().next()).getAsName(PdfName.FILTER);
    }

    @Test
    public void compressionReencodesTheImagesAsJpeg() throws Exception {
        selectImages(image("b.png", 60, 90));
        assertEquals(PdfName.FLATEDECODE, imageFilter(convert()));
        ((Switch) activity.findViewById(R.id.switch1)).setChecked(true);
        assertTrue(activity.findViewById(R.id.editText2).isEnabled());
        ((EditText) activity.findViewById(R.id.editText2)).setText("30");
        assertEquals(PdfName.DCTDECODE, imageFilter(convert()));
    }

    @Test
    public void theReorderScreensListIsWhatThePdfFollows() throws Exception {
        File a = image("a.jpg", 120, 80);
        File b = image("b.png", 60, 90);
        selectImages(a, b);
        activity.findViewById(R.id.button2).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageItemDragActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), request.intent.getStringArrayListExtra("mAppList"));

        // moved, and the first image cropped
        File cropped = image("b_cropped.jpg", 50, 40);
        ArrayList<String> edited = new ArrayList<>(Arrays.asList(cropped.getPath(), a.getPath()));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("mListView", edited));
        File pdf = convert();
        assertEquals("b_cropped.pdf", pdf.getName());
        assertEquals(Arrays.asList("50x40", "120x80"), pageSizes(new PdfReader(pdf.getPath())));
    }

    @Test
    public void noImageChosenSaysSo() throws Exception {
        activity.findViewById(R.id.button3).performClick();
        assertEquals("No file chosen.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.button2).isEnabled());
    }

    @Test
    public void aFoldersImagesAreAddedOnceEachAndClearEmptiesTheList() throws Exception {
        File folder = new File(pictures, "trip");
        folder.mkdirs();
        for (String name : new String[]{"x.jpg", "y.PNG", "z.webp", "notes.txt", "doc.pdf", "jpg"}) {
            Files.write(new File(folder, name).toPath(), new byte[]{1});
        }
        grantMediaPermission();
        activity.findViewById(R.id.button4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FolderChooserDialog chooser = (FolderChooserDialog) activity.getSupportFragmentManager().getFragments().get(0);
        activity.onFolderSelection(chooser, folder);
        activity.onFolderSelection(chooser, folder);
        List<String> added = new ArrayList<>(activity.imagesUri);
        added.sort(null);
        assertEquals(Arrays.asList(folder + "/x.jpg", folder + "/y.PNG", folder + "/z.webp"), added);
        assertEquals(activity.getString(R.string.label_multiple_file, 3), ((TextView) activity.findViewById(R.id.textView1)).getText().toString());

        activity.findViewById(R.id.button5).performClick();
        assertTrue(activity.imagesUri.isEmpty());
        assertFalse(activity.findViewById(R.id.button5).isEnabled());
    }

    @Test
    public void withoutPermissionThePickersContentUrisAreConverted() throws Exception {
        Uri a = ExternalStorageDocuments.document(image("a.jpg", 120, 80));
        activity.findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(ExternalStorageDocuments.document(image("b.png", 60, 90))));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);

        File folder = new File(pictures, "trip");
        folder.mkdirs();
        image("trip/c.png", 30, 30);
        Files.write(new File(folder, "notes.txt").toPath(), new byte[]{1});
        activity.findViewById(R.id.button4).performClick();
        Intent tree = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        shadowOf(activity).receiveResult(tree, Activity.RESULT_OK, new Intent().setData(ExternalStorageDocuments.tree(folder)));
        assertEquals(3, activity.imagesUri.size());

        activity.findViewById(R.id.button2).performClick();
        assertEquals(ImageItemDragActivityAfterQ.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        File pdf = convert();
        assertEquals("a.pdf", pdf.getName());
        assertEquals(Arrays.asList("120x80", "60x90", "30x30"), pageSizes(new PdfReader(pdf.getPath())));
    }
}
