/*
 * Stand-in for SlideAndDragListView's Menu (the library is not served here): the buttons that a
 * row shows when it is slid open, in the order they are added.
 */
package com.yydcdut.sdlv;

import java.util.ArrayList;
import java.util.List;

public class Menu {

    final List<MenuItem> items = new ArrayList<>();

    /** The stand-in's buttons always sit beside the row, whatever is asked. */
    public Menu(boolean wannaOver) {
    }

    public void addItem(MenuItem item) {
        items.add(item);
    }
}
