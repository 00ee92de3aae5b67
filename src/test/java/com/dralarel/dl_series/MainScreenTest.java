/*
 * Opens each screen from the launcher, checks the statics that the launcher fills, and checks that
 * each screen's back arrow starts the launcher again. The setup screen's toolbar has a different
 * id from the others.
 */
package com.dralarel.dl_series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends ScreenTestBase {
    @Test
    public void eachButtonOpensItsScreenWithTheDeviceAndEachBackArrowReturns() {
        Object[][] screens = {{chart.class, R.id.toolbar2, 10}, {function.class, R.id.toolbar2, 1}, {setup.class, R.id.toolbar1, 10}};
        for (Object[] s : screens) {
            Activity screen = open((Class<? extends Activity>) s[0], "127.0.0.1", (Integer) s[2]);
            assertEquals("127.0.0.1", tWF_Ctrl.Remote_IP);
            // Default_IP_Segment drops the last octet.
            assertEquals("127.0.0", tWF_Ctrl.Default_IP_Segment);
            assertEquals(1, tWF_Ctrl.Remote_IP_Addr[3]);
            assertEquals(s[2], tWF_Ctrl.Sub_ID);

            backArrow(screen.findViewById((Integer) s[1]));
            assertEquals(tWF_Ctrl.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        // A new launcher refills its fields from the statics left by the last screen opened, setup
        // with model 10.
        tWF_Ctrl main = Robolectric.buildActivity(tWF_Ctrl.class).setup().get();
        assertEquals("127.0.0.1", ((EditText) main.findViewById(R.id.meditText1)).getText().toString());
        assertTrue(((RadioButton) main.findViewById(R.id.mradioButton2)).isChecked());
    }
}
