/*
 * Stand-in for the SlideAndDragListView library (not served here). A ListView whose rows slide
 * open with a horizontal swipe to show the menu's buttons beside them (no animation): a tap on a
 * button asks OnMenuItemClickListener, and its answer 2 deletes the row through
 * OnItemDeleteListener. After startDrag(position) the touch moves that row: OnDragDropListener
 * hears the start, each step to a neighbouring row, and the drop.
 */
package com.yydcdut.sdlv;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A sideways swipe opens the menu of the row where the press began. It opens only once the finger
 * lifts, with no animation. The row is then rebuilt as a horizontal layout with the buttons beside
 * the content, which narrows to make room. The library instead slides the row's content aside to
 * uncover its menu.
 */
public class SlideAndDragListView extends ListView {

    public interface OnDragDropListener {
        void onDragViewStart(int beginPosition);

        void onDragDropViewMoved(int fromPosition, int toPosition);

        void onDragViewDown(int finalPosition);
    }

    public interface OnSlideListener {
        void onSlideOpen(View view, View parentView, int position, int direction);

        void onSlideClose(View view, View parentView, int position, int direction);
    }

    public interface OnMenuItemClickListener {
        int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction);
    }

    public interface OnItemDeleteListener {
        void onItemDeleteAnimationFinished(View view, int position);
    }

    /** onMenuItemClick's answer that deletes the row. */
    private static final int DELETE = 2;

    private Menu mMenu;
    private ListAdapter mAdapter;
    private OnDragDropListener mOnDragDropListener;
    private OnSlideListener mOnSlideListener;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnItemDeleteListener mOnItemDeleteListener;

    private final int mTouchSlop;
    private float mDownX, mDownY;
    private boolean mSliding;
    private int mOpenPosition = INVALID_POSITION;
    private int mOpenDirection;
    private View mOpenRow;
    private int mDragPosition = INVALID_POSITION;

    public SlideAndDragListView(Context context) {
        this(context, null);
    }

    public SlideAndDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenu(Menu menu) {
        mMenu = menu;
    }

    public void setOnDragDropListener(OnDragDropListener listener) {
        mOnDragDropListener = listener;
    }

    public void setOnSlideListener(OnSlideListener listener) {
        mOnSlideListener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        mOnItemDeleteListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        super.setAdapter(adapter == null ? null : new RowAdapter());
    }

    public void startDrag(int position) {
        if (mDragPosition == INVALID_POSITION && mOnDragDropListener != null) {
            closeMenu();
            mDragPosition = position;
            mOnDragDropListener.onDragViewStart(position);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragPosition != INVALID_POSITION) {
            drag(ev);
            return true;
        }
        float dx = ev.getX() - mDownX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                closeMenu();
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSliding = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mSliding && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mSliding = true;
                    // the list forgets the press: a slide is no tap or scroll
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSliding) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSliding) {
                    mSliding = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        openMenu(pointToPosition((int) mDownX, (int) mDownY) - getHeaderViewsCount(), dx < 0 ? -1 : 1);
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void drag(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY()) - getHeaderViewsCount();
            if (position < 0 || position >= mAdapter.getCount() || position == mDragPosition) {
                return;
            }
            while (mDragPosition != position) {
                int next = mDragPosition + (position > mDragPosition ? 1 : -1);
                mOnDragDropListener.onDragDropViewMoved(mDragPosition, next);
                mDragPosition = next;
            }
            invalidateViews();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int finalPosition = mDragPosition;
            mDragPosition = INVALID_POSITION;
            mOnDragDropListener.onDragViewDown(finalPosition);
            invalidateViews();
        }
    }

    private void openMenu(int position, int direction) {
        if (position < 0 || mMenu == null) {
            return;
        }
        mOpenPosition = position;
        mOpenDirection = direction;
        mOpenRow = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
        invalidateViews();
        if (mOnSlideListener != null) {
            mOnSlideListener.onSlideOpen(mOpenRow, this, position, direction);
        }
    }

    private void closeMenu() {
        if (mOpenPosition == INVALID_POSITION) {
            return;
        }
        int position = mOpenPosition;
        mOpenPosition = INVALID_POSITION;
        invalidateViews();
        if (mOnSlideListener != null) {
            mOnSlideListener.onSlideClose(mOpenRow, this, position, mOpenDirection);
        }
    }

    private void onButtonClick(View button, View row, int position, int buttonPosition, int direction) {
        int answer = mOnMenuItemClickListener == null ? 0
                : mOnMenuItemClickListener.onMenuItemClick(button, position, buttonPosition, direction);
        closeMenu();
        if (answer == DELETE && mOnItemDeleteListener != null) {
            // The callback named for the end of a delete animation runs here straight after the
            // tap, with no animation having run. The row stays in the list until the listener
            // changes the adapter's data.
            mOnItemDeleteListener.onItemDeleteAnimationFinished(row, position + getHeaderViewsCount());
        }
    }

    /** Each row: the adapter's view, with the open row's buttons of the slid direction beside it. */
    private class RowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = convertView != null ? (LinearLayout) convertView : new LinearLayout(getContext());
            View content = mAdapter.getView(position, (View) row.getTag(), row);
            row.removeAllViews();
            row.setTag(content);
            if (position == mOpenPosition && mOpenDirection == 1) {
                addButtons(row, position);
            }
            row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (position == mOpenPosition && mOpenDirection == -1) {
                addButtons(row, position);
            }
            return row;
        }

        private void addButtons(LinearLayout row, int position) {
            int buttonPosition = 0;
            for (MenuItem item : mMenu.items) {
                if (item.direction != mOpenDirection) {
                    continue;
                }
                ImageView button = new ImageView(getContext());
                button.setBackground(item.background);
                button.setImageDrawable(item.icon);
                button.setScaleType(ImageView.ScaleType.CENTER);
                final int index = buttonPosition++;
                final int direction = mOpenDirection;
                button.setOnClickListener(v -> onButtonClick(v, row, position, index, direction));
                row.addView(button, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }
}
