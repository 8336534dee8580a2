/*
 * Compound view for one battery row: an icon and title taken from XML attributes, a charge text, a
 * battery image and a progress spinner. Callers move it between states: activate or deactivate for
 * the feature toggle, showPreloader while waiting, update with a reading, and reset on disconnect.
 */
package ru.norrimex.podscontrol.activity.support;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.norrimex.podscontrol.R;
import ru.norrimex.podscontrol.struct.DeviceInfo;

public class ChargeLayout extends LinearLayout {

    private TextView value;
    private ImageView battery;
    private ProgressBar preloader;

    public ChargeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.charge_layout, this);

        // Indexes 0 and 1 follow the attribute order of the ChargeLayout styleable; the array is
        // recycled once both are read.
        TypedArray attributes = context.obtainStyledAttributes(
                attrs, R.styleable.ChargeLayout, 0, 0
        );

        ((ImageView) findViewById(R.id.image)).setImageResource(
                attributes.getResourceId(0, 0));
        ((TextView) findViewById(R.id.title)).setText(attributes.getText(1));
        attributes.recycle();

        value = findViewById(R.id.charge_value);
        battery = findViewById(R.id.charge_battery);
        preloader = findViewById(R.id.charge_progress);
    }

    public void showPreloader() {
        preloader.setVisibility(VISIBLE);
    }

    public void reset() {
        value.setVisibility(GONE);
        preloader.setVisibility(GONE);
        battery.setImageResource(R.drawable.ic_battery_off);
    }

    public void update(int charge) {
        preloader.setVisibility(GONE);
        value.setVisibility(VISIBLE);
        value.setText(
                charge == DeviceInfo.UNKNOWN_CHARGE ? "" : String.valueOf(charge) + "%");
        battery.setImageResource(getImageResource(charge));
    }

    public void activate(boolean started) {
        battery.setImageResource(R.drawable.ic_battery_off);
        // Restores full opacity after deactivate dimmed the row to 0.4.
        setAlpha(1);
        if (started) {
            showPreloader();
        }
    }

    public void deactivate() {
        reset();
        setAlpha(0.4f);
    }

    /**
     * Buckets by quarter with inclusive upper bounds: 80 gives the full icon, 50 the half icon, 1
     * the quarter icon; 0, negatives and values above 100 fall through to the empty icon.
     */
    private int getImageResource(int value) {
        if (value > 75 && value <= 100) return R.drawable.ic_battery100;
        if (value > 50 && value <= 75) return R.drawable.ic_battery_75;
        if (value > 25 && value <= 50) return R.drawable.ic_battery_50;
        if (value > 0 && value <= 25) return R.drawable.ic_battery_25;
        return R.drawable.ic_battery_0;
    }
}
