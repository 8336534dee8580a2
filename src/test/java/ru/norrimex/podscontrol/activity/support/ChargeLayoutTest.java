/*
 * Checks that ChargeLayout.update picks the battery icon by charge range and shows the number as a
 * percentage, with the unknown-charge value clearing the text.
 */
package ru.norrimex.podscontrol.activity.support;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.norrimex.podscontrol.HostTest;
import ru.norrimex.podscontrol.R;
import ru.norrimex.podscontrol.struct.DeviceInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ChargeLayoutTest extends HostTest {

    @Test
    public void chargeIconsAndTextFollowTheirRanges() {
        ChargeLayout layout = new ChargeLayout(app, Robolectric.buildAttributeSet().build());
        ImageView battery = layout.findViewById(R.id.charge_battery);
        // Values sit on each range's edges: 76–100 gives the full icon, then 51–75, 26–50 and
        // 1–25; 0 gives the empty icon, and so does the out-of-range 101.
        int[][] iconForCharge = {{100, R.drawable.ic_battery100}, {76, R.drawable.ic_battery100},
                {75, R.drawable.ic_battery_75}, {51, R.drawable.ic_battery_75}, {50, R.drawable.ic_battery_50},
                {26, R.drawable.ic_battery_50}, {25, R.drawable.ic_battery_25}, {1, R.drawable.ic_battery_25},
                {0, R.drawable.ic_battery_0}, {101, R.drawable.ic_battery_0}};

        for (int[] pair : iconForCharge) {
            layout.update(pair[0]);
            assertEquals("charge " + pair[0], pair[1], shadowOf(battery.getDrawable()).getCreatedFromResId());
        }
        // The text shows the last value as given, with no clamping: 101 still reads "101%".
        assertEquals("101%", ((TextView) layout.findViewById(R.id.charge_value)).getText().toString());
        // DeviceInfo.UNKNOWN_CHARGE empties the text instead of showing a number.
        layout.update(DeviceInfo.UNKNOWN_CHARGE);
        assertEquals("", ((TextView) layout.findViewById(R.id.charge_value)).getText().toString());
    }
}
