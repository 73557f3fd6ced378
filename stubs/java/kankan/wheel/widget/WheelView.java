/*
 * Stand-in for the kankan wheel widget library (kankan.wheel.widget), which no package registry
 * serves. Written from this app's callers only: BodyShareExpirationActivity.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * A vertical picker: a column of visibleItems rows with the current item in the middle row.
 * Dragging up or down moves the current item by one for each row height dragged. The middle row
 * is covered by the foreground drawable, and the rows above and below fade out through the
 * shadow colours (start at the edges, end next to the middle row).
 */
public class WheelView extends LinearLayout {

    private AbstractWheelTextAdapter viewAdapter;
    private int visibleItems = 5;
    private int currentItem = 0;

    private Drawable foreground;
    private final GradientDrawable topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0, 0});
    private final GradientDrawable bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0, 0, 0});

    private final ArrayList<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final ArrayList<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    private float lastTouchY;
    private boolean scrolling = false;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
    }

    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    public void setWheelForeground(int resource) {
        foreground = getContext().getDrawable(resource);
        invalidate();
    }

    public void setShadowColor(int start, int middle, int end) {
        topShadow.setColors(new int[]{start, middle, end});
        bottomShadow.setColors(new int[]{start, middle, end});
        invalidate();
    }

    public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        rebuildRows();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        rebuildRows();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Moves to index, kept within the items, and tells the changing listeners when it changed.
     */
    public void setCurrentItem(int index) {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) return;
        index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
        if (index == currentItem) return;
        int old = currentItem;
        currentItem = index;
        rebuildRows();
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, old, currentItem);
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /**
     * Row r shows item currentItem - visibleItems / 2 + r. Rows past either end hold an invisible
     * copy of the first item, so every row keeps the same height.
     */
    private void rebuildRows() {
        removeAllViews();
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) return;
        int first = currentItem - visibleItems / 2;
        for (int r = 0; r < visibleItems; r++) {
            View row = viewAdapter.getItem(first + r, null, this);
            if (row == null) {
                row = viewAdapter.getItem(0, null, this);
                row.setVisibility(INVISIBLE);
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View middle = getChildAt(visibleItems / 2);
        if (middle == null) return;
        topShadow.setBounds(0, 0, getWidth(), middle.getTop());
        topShadow.draw(canvas);
        bottomShadow.setBounds(0, middle.getBottom(), getWidth(), getHeight());
        bottomShadow.draw(canvas);
        if (foreground != null) {
            foreground.setBounds(0, middle.getTop(), getWidth(), middle.getBottom());
            foreground.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getChildCount() == 0) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                int rowHeight = getHeight() / visibleItems;
                if (rowHeight <= 0) return true;
                // Dragging down by one row brings the previous item to the middle.
                int steps = (int) ((event.getY() - lastTouchY) / rowHeight);
                if (steps != 0) {
                    if (!scrolling) {
                        scrolling = true;
                        for (OnWheelScrollListener listener : scrollingListeners) {
                            listener.onScrollingStarted(this);
                        }
                    }
                    lastTouchY += steps * rowHeight;
                    setCurrentItem(currentItem - steps);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    scrolling = false;
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingFinished(this);
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
