/*
 * Stand-in for the kankan wheel widget library (kankan.wheel.widget), which no package registry
 * serves. Written from this app's callers only: BodyShareExpirationActivity.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives a WheelView its rows: each row is the item layout, inflated, with the item's text put in
 * its text view. With NO_RESOURCE as the text view id, the inflated layout itself is the TextView;
 * with NO_RESOURCE as the layout, the row is a plain TextView.
 */
public abstract class AbstractWheelTextAdapter {

    public static final int NO_RESOURCE = 0;

    private final Context context;
    private final int itemResource;
    private int itemTextResource;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResource = itemResource;
        this.itemTextResource = itemTextResource;
    }

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    /**
     * The row for index, reusing cachedView when one is given; null for an index outside the
     * items.
     */
    public View getItem(int index, View cachedView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        View view = cachedView;
        if (view == null) {
            if (itemResource == NO_RESOURCE) {
                view = new TextView(context);
            } else {
                view = LayoutInflater.from(context).inflate(itemResource, parent, false);
            }
        }
        TextView textView = (TextView) (itemTextResource == NO_RESOURCE ? view : view.findViewById(itemTextResource));
        textView.setText(getItemText(index));
        return view;
    }
}
