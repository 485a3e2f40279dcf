package com.fenmenix.pdfconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmenix.pdfconvert.domain.FileInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {

    private File root;
    private FileChooserActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        root = Environment.getExternalStorageDirectory();
        new File(root, "b-docs").mkdirs();
        new File(root, "C-folder").mkdirs();
        new File(root, "b-docs/report.odt").createNewFile();
        new File(root, "a-file.txt").createNewFile();
        new File(root, ".hidden").createNewFile();
        activity = Robolectric.setupActivity(FileChooserActivity.class);
        list = activity.findViewById(R.id.lvFileChooser);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((FileInfo) list.getAdapter().getItem(i)).fileName);
        }
        return names;
    }

    private void tap(String name) {
        int position = names().indexOf(name);
        list.performItemClick(null, position, position);
    }

    @Test
    public void foldersComeFirstByNameAndOpenAndGoBack() {
        List<String> names = names();
        assertEquals(Arrays.asList("b-docs", "C-folder", "a-file.txt"), names);

        tap("b-docs");
        assertEquals(new File(root, "b-docs").getPath(), ((TextView) activity.findViewById(R.id.tvBack)).getText().toString());
        assertEquals(1, list.getCount());

        activity.findViewById(R.id.btnBack).performClick();
        assertEquals(names, names());
    }

    @Test
    public void pickingAFileReturnsItsPathAndUri() {
        tap("b-docs");
        tap("report.odt");
        File file = new File(root, "b-docs/report.odt");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(file.getPath(), shadowOf(activity).getResultIntent().getStringExtra(ConverterActivity.EXTRA_FILE_CHOOSER));
        assertEquals(Uri.fromFile(file), shadowOf(activity).getResultIntent().getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFolderThatCannotBeListedOpensEmpty() {
        // it goes away while the list shows it
        assertTrue(new File(root, "C-folder").delete());
        tap("C-folder");
        shadowOf(Looper.getMainLooper()).idle(); // the list is laid out again
        assertEquals(0, list.getCount());

        activity.findViewById(R.id.btnBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("b-docs", "a-file.txt"), names());
    }

    @Test
    public void backAtTheTopCancels() {
        TextView folder = activity.findViewById(R.id.tvBack);
        while (!folder.getText().toString().equals("/")) {
            activity.findViewById(R.id.btnBack).performClick();
        }
        activity.findViewById(R.id.btnBack).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
