/*
 * Robolectric tests for the app's navigation and screen setup. The first test clicks each of
 * MainActivity's five buttons and checks that the next started intent names the matching screen
 * class. The second test starts each screen and looks for a view id that only its own layout has.
 */
package com.fenmenix.pdfconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachButtonStartsItsScreen() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // buttons and screens are parallel arrays: the button at index i must start the screen at
        // index i, so reordering one array without the other breaks the test.
        int[] buttons = {R.id.btnImage2PDF, R.id.btnPDF2Image, R.id.btnConverter, R.id.btnOCR, R.id.btnOutputFiles};
        Class<?>[] screens = {Image2PDFActivity.class, PDF2ImageActivity.class, ConverterActivity.class,
                OCRActivity.class, OutputFileActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the intent that its own click started.
            Intent started = shadowOf(main).getNextStartedActivity();
            // If a click starts nothing, started is null and the test fails with a
            // NullPointerException instead of an assertion message.
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void everyScreenOpensWithItsLayout() {
        // findViewById returns null when the id is not in the inflated layout, so each check shows
        // the screen set its expected content view.
        assertNotNull(Robolectric.setupActivity(Image2PDFActivity.class).findViewById(R.id.ad_view_container_5));
        assertNotNull(Robolectric.setupActivity(PDF2ImageActivity.class).findViewById(R.id.ad_view_container_6));
        assertNotNull(Robolectric.setupActivity(ConverterActivity.class).findViewById(R.id.ad_view_container_8));
        assertNotNull(Robolectric.setupActivity(OCRActivity.class).findViewById(R.id.ad_view_container_3));
        assertNotNull(Robolectric.setupActivity(OutputFileActivity.class).findViewById(R.id.lvOutputFiles));
        assertNotNull(Robolectric.setupActivity(FileChooserActivity.class).findViewById(R.id.lvFileChooser));
        assertNotNull(Robolectric.setupActivity(WebpageFileChooserActivity.class).findViewById(R.id.lvFileChooser));
        // The three drag screens are built from an intent that carries an empty string list under
        // "mAppList". The other screens are started with no extras.
        Intent list = new Intent().putStringArrayListExtra("mAppList", new ArrayList<>());
        for (Class<? extends Activity> screen : new Class[]{ImageItemDragActivity.class,
                ImageItemDragActivityAfterQ.class, ItemDragActivity.class}) {
            assertNotNull(Robolectric.buildActivity(screen, list).setup().get().findViewById(R.id.lv_edit));
        }
    }
}
