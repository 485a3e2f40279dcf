/*
 * Stand-in for the multi-image-selector library (not served here). start() opens
 * MultiImageSelectorActivity, a small picking screen that returns the ticked images' paths in
 * the result's "select_result" extra.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class MultiImageSelector {

    public static final String EXTRA_RESULT = "select_result";

    private int mMaxCount = 9;
    private ArrayList<String> mOrigin = new ArrayList<>();

    public static MultiImageSelector create(Context context) {
        return new MultiImageSelector();
    }

    /** The stand-in has no camera entry. */
    public MultiImageSelector showCamera(boolean show) {
        return this;
    }

    public MultiImageSelector count(int count) {
        mMaxCount = count;
        return this;
    }

    /** The stand-in always lets several images be ticked. */
    public MultiImageSelector multi() {
        return this;
    }

    public MultiImageSelector origin(ArrayList<String> images) {
        mOrigin = images;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, mMaxCount);
        intent.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, mOrigin);
        activity.startActivityForResult(intent, requestCode);
    }
}
