package com.fenmenix.pdfconvert;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The converter screen's button: progress 0 idle, 1..99 busy, 100 done, -1 error.
 */
public class CircularProgressButton extends com.dd.CircularProgressButton {

    public CircularProgressButton(Context context) {
        super(context);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
