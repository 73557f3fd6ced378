/*
 * Lets the user pick how long a manikin share stays valid with three wheels (days 0–30, hours
 * 0–23, minutes 0–59) and, for email shares, which content goes with it. On Done the wheel
 * positions are turned into a total in minutes and written, with the two switch states, into
 * static fields of BodyShareActivity, and the activity finishes with RESULT_OK. Close finishes
 * without setting a result, so the caller gets RESULT_CANCELED. BodyShareActivity.shareType must
 * be set before this screen opens, because onCreate reads it to decide whether the content
 * switches are shown.
 */
package com.zenvador.zenvador;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zenvador.zenvador.utils.FontManager;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/********************************************************************************
 *
 * Used to select expiration time and shared content when sharing manikins
 *
 ********************************************************************************/
public class BodyShareExpirationActivity extends BaseActivity {

    private String [] daysMenu;
    private String [] hoursMenu;
    private String [] minutesMenu;
    public static final String SHARE_TYPE="share_type";
    private LinearLayout container2;
    private LinearLayout container1;
    private Switch switch3DBody;
    private Switch switchMeasurements;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body_share_expiration);

        // Title font
        ((TextView) findViewById(R.id.textViewTitle)).setTypeface(FontManager.getInstance(getApplicationContext()).getHelveticaNeueFont());

        // Actions
        findViewById(R.id.textViewClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The switch fields are assigned further down in onCreate, but this listener reads them
        // only when clicked, and that cannot happen before onCreate returns.
        findViewById(R.id.textViewDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int daysCount = getWheelValue(R.id.p1);
                int hoursCount = getWheelValue(R.id.p2);
                int minutesCount = getWheelValue(R.id.p3);
                // Total minutes are 1440 per day plus 60 per hour plus minutes. For 2 days, 3
                // hours and 15 minutes that is 2880 + 180 + 15 = 3075. The default 14/0/0 gives
                // 20160, and the largest value, 30/23/59, gives 44639.
                BodyShareActivity.Expiration=minutesCount+24*60*daysCount+hoursCount*60;
                BodyShareActivity.is3DBody = switch3DBody.isChecked();
                BodyShareActivity.isMeasurement = switchMeasurements.isChecked();
                setResult(RESULT_OK);
                finish();
            }
        });

        // Init Wheel
        initDaysWheel(R.id.p1);
        initHoursWheel(R.id.p2);
        initMinutesWheel(R.id.p3);

        container1 = (LinearLayout) findViewById(R.id.container1);
        container2 = (LinearLayout) findViewById(R.id.container2);
        switch3DBody = (Switch) findViewById(R.id.switch3DBody);
        switchMeasurements = (Switch) findViewById(R.id.switchMeasurements);

        // Only for the "email" type (any case) do both switches start on and container1 appear.
        // Any other type hides container1 and leaves the switches at their layout defaults.
        if (BodyShareActivity.shareType.equalsIgnoreCase("email")) {
            switch3DBody.setChecked(true);
            switchMeasurements.setChecked(true);
            container1.setVisibility(View.VISIBLE);
        } else
            container1.setVisibility(View.GONE);

        // The listener is attached after the setChecked calls above, so those initial checks do
        // not change container2's visibility.
        switch3DBody.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    container2.setVisibility(View.VISIBLE);
                else
                    container2.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Entry i holds the text of i, so the selected index is also the number of days; starting at
     * item 14 makes 14 days the default.
     */
    private void initDaysWheel(int id) {
        daysMenu = new String[31];
        for (int i=0; i<31; i++)
            daysMenu[i] = String.valueOf(i);
        // setup wheel
        final WheelView wheel = (WheelView) findViewById(id);
        wheel.setWheelBackground(R.drawable.round_whel_back);
        wheel.setWheelForeground(R.drawable.round_whel);
        wheel.setShadowColor(Color.WHITE, 0x88FFFFFF, 0x00FFFFFF);
        wheel.setViewAdapter(new WheelAdapter(this, daysMenu));
        wheel.setVisibleItems(8);
        wheel.setCurrentItem(14);
        wheel.addChangingListener(changedListener);
        wheel.addScrollingListener(scrolledListener);
    }

    /**
     * Hours run from 0 to 23 and start at 0; as with days, the index equals the value.
     */
    private void initHoursWheel(int id) {
        hoursMenu = new String[24];
        for (int i=0; i<24; i++)
            hoursMenu[i] = String.valueOf(i);
        // setup wheel
        final WheelView wheel = (WheelView) findViewById(id);
        wheel.setWheelBackground(R.drawable.round_whel_back);
        wheel.setWheelForeground(R.drawable.round_whel);
        wheel.setShadowColor(Color.WHITE, 0x88FFFFFF, 0x00FFFFFF);
        wheel.setViewAdapter(new WheelAdapter(this, hoursMenu));
        wheel.setVisibleItems(8);
        wheel.setCurrentItem(0);
        wheel.addChangingListener(changedListener);
        wheel.addScrollingListener(scrolledListener);
    }

    /**
     * Minutes run from 0 to 59 and start at 0; as with days, the index equals the value.
     */
    private void initMinutesWheel(int id) {
        minutesMenu = new String[60];
        for (int i=0; i<60; i++)
            minutesMenu[i] = String.valueOf(i);
        // setup wheel
        final WheelView wheel = (WheelView) findViewById(id);
        wheel.setWheelBackground(R.drawable.round_whel_back);
        wheel.setWheelForeground(R.drawable.round_whel);
        wheel.setShadowColor(Color.WHITE, 0x88FFFFFF, 0x00FFFFFF);
        wheel.setViewAdapter(new WheelAdapter(this, minutesMenu));
        wheel.setVisibleItems(8);
        wheel.setCurrentItem(0);
        wheel.addChangingListener(changedListener);
        wheel.addScrollingListener(scrolledListener);
    }

    private WheelView getWheel(int id) { return (WheelView) findViewById(id); }
    /**
     * The raw index is returned as the count, which is correct only because each menu's label at
     * index i is i.
     */
    private int getWheelValue(int id) { return getWheel(id).getCurrentItem();   }

    private void updateStatus() {
    }

    /**
     * Wheel scrolled listener
     */
    OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
        // While a drag is under way the flag blocks the per-item updateStatus calls in
        // changedListener.
        public void onScrollingStarted(WheelView wheel) {
            wheelScrolled = true;
        }
        // The flag is cleared before updateStatus runs, so a finished drag causes one update
        // rather than one for each item passed.
        public void onScrollingFinished(WheelView wheel) {
            wheelScrolled = false;
            updateStatus();
        }
    };
    /**
     * This field is declared after the listener that writes it, but it is touched only inside
     * callbacks, so initialization order does not matter.
     */
    private boolean wheelScrolled = false;

    /**
     * Wheel changed listener
     */
    private final OnWheelChangedListener changedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // Only changes that happen outside a drag reach updateStatus here; changes during a
            // drag are covered by onScrollingFinished.
            if (!wheelScrolled) {
                updateStatus();
            }
        }
    };

    /**
     * Wheel adapter
     */
    private class WheelAdapter extends AbstractWheelTextAdapter {
        String[] values;
        // Constructor
        protected WheelAdapter(Context context, String[] values) {
            // The item layout is wheel_item with no text resource given here; setItemTextResource
            // then names the TextView inside that layout where getItemText's string is placed.
            super(context, R.layout.wheel_item, NO_RESOURCE);
            this.values=values;
            setItemTextResource(R.id.textView);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {

            return super.getItem(index, cachedView, parent);
        }

        @Override
        public int getItemsCount() {
            // The wheel's range is the array length, so each wheel can select exactly the entries
            // of its menu.
            return values.length;
        }

        @Override
        protected CharSequence getItemText(int index) {

            return values[index];
        }
    }
}
