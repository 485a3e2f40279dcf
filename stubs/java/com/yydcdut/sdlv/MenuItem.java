/*
 * Stand-in for SlideAndDragListView's MenuItem (the library is not served here): one button of a
 * row's menu. Direction -1 puts it on the right, shown when the row is slid to the left; 1 puts it
 * on the left, shown when the row is slid to the right.
 */
package com.yydcdut.sdlv;

import android.graphics.drawable.Drawable;

public class MenuItem {

    final int width;
    final Drawable background;
    final int direction;
    final Drawable icon;

    private MenuItem(Builder builder) {
        width = builder.width;
        background = builder.background;
        direction = builder.direction;
        icon = builder.icon;
    }

    public static class Builder {
        private int width;
        private Drawable background;
        private int direction = -1;
        private Drawable icon;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setBackground(Drawable background) {
            this.background = background;
            return this;
        }

        public Builder setDirection(int direction) {
            this.direction = direction;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public MenuItem build() {
            return new MenuItem(this);
        }
    }
}
