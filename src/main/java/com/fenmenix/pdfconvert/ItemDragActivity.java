package com.fenmenix.pdfconvert;

import androidx.core.content.FileProvider;

import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;

import java.io.File;

/**
 * The reorder screen for PDF2ImageActivity's PDFs (content Uri strings, or paths before Android
 * 10): rows are sorted, moved and deleted as for images, a tap opens the PDF, and there is no crop.
 */
public class ItemDragActivity extends ImageItemDragActivityAfterQ {

    @Override
    public void initMenu() {
        mMenu = new Menu(true);
        mMenu.addItem(new MenuItem.Builder().setWidth((int) getResources().getDimension(R.dimen.slv_item_bg_btn_width) + 30)
                .setBackground(Utils.getDrawable(this, R.drawable.btn_left0))
                .setDirection(-1)
                .setIcon(getResources().getDrawable(R.drawable.ic_delete_forever_white_24dp))
                .build());
    }

    @Override
    void openImage(String entry) {
        view(entry.startsWith("/") ? FileProvider.getUriForFile(this, "com.fenmenix.pdfconvert.fileprovider", new File(entry))
                : getSourceUri(entry), "application/pdf");
    }
}
