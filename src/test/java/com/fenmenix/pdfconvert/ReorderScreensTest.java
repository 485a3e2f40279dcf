/*
 * Tests the three list screens under Robolectric. Each screen is started with an "mAppList" extra:
 * file paths for ImageItemDragActivity, document URIs for the other two. The tests drive the
 * SlideAndDragListView with real touch events, since sliding and dragging only work that way. They
 * check sorting from the menu, dragging a row, the buttons a slid row shows (delete, and crop
 * through UCrop), opening an entry with a tap, and the list returned as "mListView" on back.
 */
package com.fenmenix.pdfconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;
import com.yydcdut.sdlv.SlideAndDragListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReorderScreensTest {

    /**
     * Test images go in Pictures under external storage. setUp makes the folder after the storage
     * helpers have run.
     */
    private File pictures;

    @Before
    public void setUp() {
        Host.prepareStorage();
        ExternalStorageDocuments.install();
        pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
    }

    /**
     * Writes size zero bytes and sets the last-modified time in milliseconds, so the size and date
     * sorts see known values. The returned path is used as the list entry.
     */
    private String file(String name, int size, long modified) throws Exception {
        File file = new File(pictures, name);
        Files.write(file.toPath(), new byte[size]);
        file.setLastModified(modified);
        return file.getPath();
    }

    private static <T extends Activity> T start(Class<T> screen, List<String> entries) {
        Intent intent = new Intent().putStringArrayListExtra("mAppList", new ArrayList<>(entries));
        // visible() attaches the views to a window, so the list lays out rows with real sizes.
        // Touch coordinates and getChildAt depend on that layout.
        T activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static SlideAndDragListView list(Activity activity) {
        return activity.findViewById(R.id.lv_edit);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, and the meta state is 0. The event goes straight
        // to the list in the list's own coordinates.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        frame();
    }

    /** Lets a frame pass: the list lays out its changed rows. */
    private static void frame() {
        // Idling for 50 ms also moves the clock forward, so delayed work such as slide animations
        // can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static float rowY(SlideAndDragListView list, int row) {
        View child = list.getChildAt(row);
        // The vertical middle of a row in list coordinates. getChildAt counts visible rows, which
        // here are all the rows.
        return (child.getTop() + child.getBottom()) / 2f;
    }

    /** Slides the row to the left, which shows its buttons; gives the buttons. */
    private static List<View> slideOpen(SlideAndDragListView list, int row) {
        float y = rowY(list, row);
        // A leftward swipe from 80% to 30% of the width, in three events, each followed by a
        // frame.
        touch(list, MotionEvent.ACTION_DOWN, list.getWidth() * 0.8f, y);
        touch(list, MotionEvent.ACTION_MOVE, list.getWidth() * 0.5f, y);
        touch(list, MotionEvent.ACTION_UP, list.getWidth() * 0.3f, y);
        ViewGroup rowView = (ViewGroup) list.getChildAt(row);
        List<View> buttons = new ArrayList<>();
        // Index 0 of the row is skipped, and every later child is taken as a button.
        for (int i = 1; i < rowView.getChildCount(); i++) {
            buttons.add(rowView.getChildAt(i));
        }
        return buttons;
    }

    @Test
    public void sortMenuOrdersTheImages() throws Exception {
        // The values make each sort key give a different order. Names run a, b, c. Dates run c, a,
        // b (1e12, 2e12, 3e12 ms). Sizes run a, c, b (100, 200, 300 bytes). The numbers after the
        // underscore run c, b, a (1, 2, 30).
        String a30 = file("a_30.jpg", 100, 2_000_000_000_000L);
        String b2 = file("b_2.jpg", 300, 3_000_000_000_000L);
        String c1 = file("c_1.jpg", 200, 1_000_000_000_000L);
        ImageItemDragActivity activity = start(ImageItemDragActivity.class, Arrays.asList(b2, c1, a30));
        int[] menu = {R.id.menu_sortByNameASC, R.id.menu_sortByNameDESC, R.id.menu_sortByDateASC, R.id.menu_sortByDateDESC,
                R.id.menu_sortBySizeASC, R.id.menu_sortBySizeDESC, R.id.menu_sortByNumberASC, R.id.menu_sortByNumberDESC};
        List<List<String>> orders = Arrays.asList(Arrays.asList(a30, b2, c1), Arrays.asList(c1, b2, a30),
                Arrays.asList(c1, a30, b2), Arrays.asList(b2, a30, c1), Arrays.asList(a30, c1, b2), Arrays.asList(b2, c1, a30),
                Arrays.asList(c1, b2, a30), Arrays.asList(a30, b2, c1));
        for (int i = 0; i < menu.length; i++) {
            shadowOf(activity).clickMenuItem(menu[i]);
            // The sort rearranges mAppList itself, which is checked right after each menu click.
            assertEquals(orders.get(i), activity.mAppList);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After the last sort, by number descending, a_30.jpg is first. The row shows the bare
        // file name, not the path.
        assertEquals("a_30.jpg", ((TextView) list(activity).getChildAt(0).findViewById(R.id.txt_item_edit)).getText().toString());
    }

    @Test
    public void aRowDragsToAnotherPlaceAndBackReturnsTheOrder() throws Exception {
        List<String> entries = Arrays.asList(file("1.jpg", 1, 1), file("2.jpg", 1, 1), file("3.jpg", 1, 1));
        ImageItemDragActivity activity = start(ImageItemDragActivity.class, entries);
        SlideAndDragListView list = list(activity);
        // img_item_edit2 is the drag handle of the first row. Its centre is turned into list
        // coordinates by subtracting the two windows' positions.
        View handle = list.getChildAt(0).findViewById(R.id.img_item_edit2);
        int[] handleAt = new int[2];
        int[] listAt = new int[2];
        handle.getLocationInWindow(handleAt);
        list.getLocationInWindow(listAt);
        float x = handleAt[0] - listAt[0] + handle.getWidth() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, handleAt[1] - listAt[1] + handle.getHeight() / 2f);
        // Dropping on the third row moves entry 0 to the end: 1, 2, 3 becomes 2, 3, 1.
        touch(list, MotionEvent.ACTION_MOVE, x, rowY(list, 2));
        touch(list, MotionEvent.ACTION_UP, x, rowY(list, 2));
        assertEquals(Arrays.asList(entries.get(1), entries.get(2), entries.get(0)), activity.mAppList);

        // On back the screen finishes with RESULT_OK and returns its current list under
        // "mListView".
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(activity.mAppList, shadowOf(activity).getResultIntent().getStringArrayListExtra("mListView"));
    }

    @Test
    public void aSlidRowShowsDeleteAndCropAndDeleteRemovesIt() throws Exception {
        List<String> entries = Arrays.asList(file("1.jpg", 1, 1), file("2.jpg", 1, 1));
        ImageItemDragActivity activity = start(ImageItemDragActivity.class, entries);
        List<View> buttons = slideOpen(list(activity), 1);
        // The first of the two buttons is delete. Here it removes row 1 and keeps entry 0.
        assertEquals(2, buttons.size());
        buttons.get(0).performClick();
        assertEquals(Arrays.asList(entries.get(0)), activity.mAppList);
    }

    @Test
    public void cropPutsTheCroppedCopyInTheRowsPlace() throws Exception {
        List<String> entries = Arrays.asList(file("photo.jpg", 1, 1), file("2.jpg", 1, 1));
        ImageItemDragActivity activity = start(ImageItemDragActivity.class, entries);
        // Cancelled first, so the entry is still the original on the second pass. Only RESULT_OK
        // puts the crop's output path in the row's place.
        for (int resultCode : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            // The second button is crop. The extra frame lets the click's work run before the
            // request is read.
            slideOpen(list(activity), 0).get(1).performClick();
            frame();
            ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
            assertEquals(Uri.fromFile(new File(entries.get(0))), crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
            Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
            assertTrue(output.getPath().endsWith("/photo_cropped.jpg"));
            shadowOf(activity).receiveResult(crop.intent, resultCode, new Intent());
            assertEquals(resultCode == Activity.RESULT_OK ? output.getPath() : entries.get(0), activity.mAppList.get(0));
        }
    }

    @Test
    public void aTapOpensTheImage() throws Exception {
        ImageItemDragActivity activity = start(ImageItemDragActivity.class, Arrays.asList(file("1.jpg", 1, 1)));
        list(activity).performItemClick(list(activity).getChildAt(0), 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals("com.fenmenix.pdfconvert.fileprovider", view.getData().getAuthority());
    }

    @Test
    public void afterQRowsAreUrisThatAreShownOpenedAndCroppedByTheirNames() throws Exception {
        Uri photo = ExternalStorageDocuments.document(new File(file("photo.png", 1, 1)));
        // ImageItemDragActivityAfterQ takes content URIs, not paths. The row text comes from the
        // document's display name.
        ImageItemDragActivityAfterQ activity = start(ImageItemDragActivityAfterQ.class, Arrays.asList(photo.toString()));
        assertEquals("photo.png", ((TextView) list(activity).getChildAt(0).findViewById(R.id.txt_item_edit)).getText().toString());

        list(activity).performItemClick(list(activity).getChildAt(0), 0, 0);
        assertEquals(photo, shadowOf(activity).getNextStartedActivity().getData());

        slideOpen(list(activity), 0).get(1).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(photo, crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // UCrop never runs in the test, so the test writes the output file itself before it
        // answers with RESULT_OK.
        Files.write(new File(output.getPath()).toPath(), "cropped".getBytes());
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        // The cropped copy replaces the row as a content URI named photo_cropped.jpg, and its
        // content reads back as written.
        Uri cropped = Uri.parse(activity.mAppList.get(0));
        assertEquals("content", cropped.getScheme());
        assertEquals("photo_cropped.jpg", activity.getFileName(cropped.toString()));
        assertEquals("cropped", new java.util.Scanner(activity.getContentResolver().openInputStream(cropped)).next());
    }

    @Test
    public void pdfRowsOpenThePdfAndOfferOnlyDelete() throws Exception {
        Uri pdf = ExternalStorageDocuments.document(new File(file("report.pdf", 1, 1)));
        ItemDragActivity activity = start(ItemDragActivity.class, Arrays.asList(pdf.toString()));
        list(activity).performItemClick(list(activity).getChildAt(0), 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(pdf, view.getData());
        assertEquals("application/pdf", view.getType());

        List<View> buttons = slideOpen(list(activity), 0);
        // A PDF row offers one button only, delete, and a tap opens the PDF as application/pdf.
        assertEquals(1, buttons.size());
        buttons.get(0).performClick();
        assertTrue(activity.mAppList.isEmpty());
    }
}
