/*
 * Checks the function screen, which shows and writes the logger schedule, the two DO outputs and
 * the LCD settings kept in tWF_Ctrl's statics. Some tests set those statics before opening and
 * read the widgets. Others set the widgets, press a write button and wait for the device's log
 * line or check the stored static. Writes reach the device off the main thread, so their results
 * are awaited with waitForLog.
 */
package com.dralarel.dl_series;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import org.junit.Test;

import java.util.Locale;

public class FunctionScreenTest extends ScreenTestBase {
    function screen;

    void openWith(int subId) {
        screen = open(function.class, "127.0.0.1", subId);
    }

    /**
     * Sets the source, low and high text for both DO channels, then presses the DO write button.
     */
    void writeDO(int source0, String low0, String high0, int source1, String low1, String high1) {
        function.fsp2.setSelection(source0);
        function.fet1.setText(low0);
        function.fet2.setText(high0);
        function.fsp4.setSelection(source1);
        function.fet3.setText(low1);
        function.fet4.setText(high1);
        function.fib2.performClick();
    }

    @Test
    public void showsTheLoggerSettingsHeldAndLcdOnlyForTheFirstModel() {
        tWF_Ctrl.DLogEna = 1;
        tWF_Ctrl.DLog_Booking = 1;
        tWF_Ctrl.DLog_OverWrite = 0;
        // Dates and times are held as hex digit pairs, yymmdd and hhmmss: 0x240315 shows as
        // 2024/03/15 and 0x235900 as 23:59:00.
        tWF_Ctrl.DLog_OnDate = 0x240315;
        tWF_Ctrl.DLog_OffTime = 0x235900;
        // 300 seconds shows as "5 Min".
        tWF_Ctrl.DLogTimeInterval = 300;
        tWF_Ctrl.DL_DO0_SenType = 3;
        tWF_Ctrl.DL_DO0_OutType = 5;
        tWF_Ctrl.DL_DO0_Hi = 80f;
        tWF_Ctrl.DL_LCD_Ctrl = 0x05;
        tWF_Ctrl.DL_LCD_Interval = 3;
        openWith(1);
        assertTrue(function.fcb1.isChecked() && function.frb2.isChecked() && function.frb4.isChecked());
        assertEquals("2024/03/15", function.ftv1.getText().toString());
        assertEquals("23:59:00", function.ftv4.getText().toString());
        assertEquals("5 Min", function.fsp1.getSelectedItem());
        assertEquals("3: Humidity %RH", function.fsp2.getSelectedItem());
        assertEquals("1: Momentary", function.fsp3.getSelectedItem());
        assertEquals("80.0", function.fet2.getText().toString());
        // Model 1 lists five DO sources; model 10 adds a sixth, lux, at position 5.
        assertEquals(5, function.fsp2.getCount());
        assertEquals("3 Sec", function.fsp6.getSelectedItem());
        assertTrue(function.fcb6.isChecked() && function.fcb2.isChecked() && !function.fcb7.isChecked());
        assertEquals(View.VISIBLE, function.fib3.getVisibility());

        openWith(10);
        assertEquals(View.INVISIBLE, function.fib3.getVisibility());
        assertEquals(View.INVISIBLE, function.fcb2.getVisibility());
        assertEquals("5: Luminance lux", function.fsp2.getItemAtPosition(5));
    }

    @Test
    public void datePickersAndTimePickersFillTheirLabels() {
        openWith(1);
        function.ftv3.performClick();
        ((DatePicker) dialog().findViewById(R.id.date_picker)).updateDate(2025, 0, 2);
        dialog().findViewById(R.id.date_set).performClick();
        assertEquals("2025/01/02", function.ftv3.getText().toString());

        function.ftv2.performClick();
        TimePicker time = dialog().findViewById(R.id.time_picker);
        time.setHour(14);
        time.setMinute(5);
        dialog().findViewById(R.id.time_set).performClick();
        assertEquals("14:05:00", function.ftv2.getText().toString());
        // Setting the time also closes the picker dialog.
        assertTrue(!dialog().isShowing());
    }

    @Test
    public void writeLoggerSettingsSendsBcdDatesAndTheIntervalInSeconds() throws Exception {
        openWith(1);
        function.fcb1.setChecked(true);
        function.frb2.setChecked(true);
        function.frb3.setChecked(true);
        function.ftv1.setText("2024/03/15");
        function.ftv2.setText("08:30:00");
        function.ftv3.setText("2024/12/31");
        function.ftv4.setText("23:59:00");
        // Position 5 is 300 s, as listed in intervalTextBecomesSeconds.
        function.fsp1.setSelection(5);
        function.fib1.performClick();
        waitForLog("logger: enable 1, schedule 1, overwrite 1, start 240315 083000, stop 241231 235900, interval 300 s");
        assertEquals("Write Device config Done!", toast());
    }

    @Test
    public void intervalTextBecomesSeconds() {
        openWith(1);
        // One entry per interval choice, from 5 seconds up to 86400 (one day).
        int[] seconds = {5, 10, 15, 30, 60, 300, 600, 900, 1800, 3600, 43200, 86400};
        for (int i = 0; i < seconds.length; i++) {
            function.fsp1.setSelection(i);
            // Each press stores the converted value in DLogTimeInterval.
            function.fib1.performClick();
            assertEquals(seconds[i], tWF_Ctrl.DLogTimeInterval);
        }
    }

    @Test
    public void writeDoRangesSendsBothChannels() throws Exception {
        openWith(1);
        // Position 1 of the DO0 mode list is sent as mode 5; DO1's mode is left at 0.
        function.fsp3.setSelection(1);
        writeDO(3, "30", "80.25", 1, "-10", "50");
        // The device prints one decimal, so 80.25 appears as 80.3.
        waitForLog("DO0 source 3, mode 5, 30.0..80.3; DO1 source 1, mode 0, -10.0..50.0");
        assertEquals("Write Device DO config Done!", toast());

        Locale before = Locale.getDefault();
        // Under a German locale decimals are written with a comma, and the same held ranges must
        // still give the same request bytes.
        Locale.setDefault(Locale.GERMANY);
        try {
            openWith(1);
            function.fib2.performClick();
            waitFor("the same ranges again", () -> device.requests.size() == 2);
            assertArrayEquals(device.requests.get(0), device.requests.get(1));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void doRangesAreCheckedPerSourceAndNothingIsSentOnAnError() {
        openWith(10);
        // Each row holds source, low, high and the expected toast. The refused lows sit just past
        // -20, -4, 0, -63 and 0 for sources 1 to 5. The refused highs sit just past 60, 140 and
        // 1000000, and for source 3 the refused high is below the low.
        String[][] refused = {
                {"1", "-20.1", "0", "DO0 Lower Range Error!!"}, {"2", "-4.1", "0", "DO0 Lower Range Error!!"},
                {"3", "-0.1", "0", "DO0 Lower Range Error!!"}, {"4", "-63.1", "0", "DO0 Lower Range Error!!"},
                {"5", "-0.1", "0", "DO0 Lower Range Error!!"}, {"1", "0", "60.1", "DO0 Upper Range Error!!"},
                {"2", "0", "140.1", "DO0 Upper Range Error!!"}, {"3", "50", "40", "DO0 Upper Range Error!!"},
                {"5", "0", "1000001", "DO0 Upper Range Error!!"}};
        for (String[] r : refused) {
            // DO1 is set to source 0 with empty text, so only DO0 is judged.
            writeDO(Integer.parseInt(r[0]), r[1], r[2], 0, "", "");
            assertEquals(r[1] + ".." + r[2], r[3], toast());
        }
        writeDO(0, "", "", 4, "-63.1", "0");
        assertEquals("DO1 Lower Range Error!!", toast());
        // None of the refused writes reaches the device.
        assertTrue(device.requests.isEmpty());

        // The bounds themselves are accepted: -63 is a valid low for source 4 on both channels.
        writeDO(4, "-63", "60", 4, "-63", "60");
        assertEquals(-63f, tWF_Ctrl.DL_DO0_Low, 0f);
        assertEquals(-63f, tWF_Ctrl.DL_DO1_Low, 0f);
    }

    @Test
    public void writeLcdControlSendsTheFlagsAndInterval() throws Exception {
        // Cleared first, so only the three boxes checked below make up the flags.
        tWF_Ctrl.DL_LCD_Ctrl = 0;
        openWith(1);
        function.fcb7.setChecked(true);
        function.fcb3.setChecked(true);
        function.fcb5.setChecked(true);
        function.fsp6.setSelection(3);
        function.fib3.performClick();
        waitForLog("LCD: flags 0x32, interval 5 s");
        assertEquals("Write LCD Display  config Done!", toast());
    }
}
