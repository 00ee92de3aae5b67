package com.dralarel.dl_series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ChartScreenTest extends ScreenTestBase {
    static final int[] FIRST = {24, 10, 15, 8, 30, 0, 215, 500, 1234};
    static final int[] SECOND = {24, 10, 15, 8, 35, 0, -200, 650, 0xFFFFFF};

    /** Each line's label and y values, as drawn. */
    static List<String> lines() {
        List<String> out = new ArrayList<String>();
        LineData data = chart.lineChart.getData();
        for (LineDataSet set : data.getDataSets()) {
            StringBuilder line = new StringBuilder(set.getLabel());
            for (Entry e : set.getValues()) {
                // An entry at x 1 with y -20 appends " 1:-20.0".
                line.append(String.format(" %d:%.1f", (int) e.getX(), e.getY()));
            }
            out.add(line.toString());
        }
        return out;
    }

    static String xLabel(float x) {
        return chart.lineChart.getXAxis().getValueFormatter().getFormattedValue(x);
    }

    /**
     * Opens the chart for a model, taps the load button and waits until the chart holds data, so
     * callers start from a drawn log.
     */
    chart loadLog(int subId) throws Exception {
        chart screen = open(chart.class, "127.0.0.1", subId);
        screen.findViewById(R.id.cbutton1).performClick();
        waitFor("the log drawn", () -> chart.lineChart.getData() != null);
        return screen;
    }

    @Test
    public void connectReadsTheStatusAndEnablesTheControls() throws Exception {
        device.logEnable = 1;
        open(chart.class, "127.0.0.1", 1);
        assertEquals("Data Log: Recording", chart.ctv3.getText().toString());
        assertTrue(chart.cb1.isEnabled() && chart.ccb1.isEnabled() && chart.csp3.isEnabled());
        // The first request carries 0xD8 at offset 4.
        assertEquals(0xD8, device.requests.get(0)[4] & 0xff);
    }

    @Test
    public void withoutTheDevicesSubnetOrAGoodIpTheControlsStayDisabled() throws Exception {
        open(chart.class, "127.0.1.1", 1);
        assertFalse(chart.cb1.isEnabled() || chart.ccb1.isEnabled() || chart.csp1.isEnabled());

        // A non-numeric last octet is refused before any request goes out.
        open(chart.class, "127.0.0.x", 1);
        assertFalse(chart.cb1.isEnabled());
        assertEquals("Remote IP  error!!", toast());
        assertTrue(device.requests.isEmpty());
    }

    @Test
    public void loadWhileLoggingConfirmsStopsLoggingThenDrawsTheLog() throws Exception {
        // The first block holds FIRST, an erased slot and SECOND, and the second block holds
        // FIRST, which gives two sub-segments in csp2.
        device.loadLog(block(FIRST, null, SECOND));
        device.loadLog(block(FIRST));
        device.logEnable = 1;
        chart screen = open(chart.class, "127.0.0.1", 10);
        screen.findViewById(R.id.cbutton1).performClick();
        assertEquals("Disable Data Log & load Record?", shadowOf(dialog()).getMessage().toString());
        yes();
        waitFor("the log drawn", () -> chart.lineChart.getData() != null);

        assertEquals(0, device.requests.get(1)[5]);    // 0xD7 with logging off
        assertEquals("Data Log: Stop", chart.ctv3.getText().toString());
        assertEquals("[0] 2024/10/15-08:30:00", chart.csp1.getSelectedItem());
        assertEquals(2, chart.csp2.getCount());
        assertTrue(device.log.contains("read log memory 0x000000, 65536 bytes"));
        List<String> lines = lines();
        // The erased slot is skipped, so SECOND is drawn at x 1, not 2. 21.5 °C gives 21.5 × 9/5 +
        // 32 = 70.7 °F.
        assertEquals("Temp_C 0:21.5 1:-20.0", lines.get(0));
        assertEquals("Temp_F 0:70.7 1:-4.0", lines.get(1));
        assertEquals("Humidity 0:50.0 1:65.0", lines.get(2));
        assertEquals("DewPoint 0:10.6 1:-24.9", lines.get(3));
        assertEquals("lux 0:123.4 1:1677721.5", lines.get(4));
        // The x axis labels turn an index back into that record's timestamp.
        assertEquals("2024/10/15-08:35:00", xLabel(1));
        assertEquals("DL-110-WF", chart.lineChart.getDescription().getText());
    }

    @Test
    public void loadTappedTwiceReadsOnceAndANoLogDeviceLoadsNothing() throws Exception {
        chart screen = open(chart.class, "127.0.0.1", 1);
        screen.findViewById(R.id.cbutton1).performClick();
        screen.findViewById(R.id.cbutton1).performClick();
        waitForLog("log index");
        // The pause and idle give a second read time to appear in the log before the reads are
        // counted.
        Thread.sleep(1000);
        idle();
        // A device without log data fills no segment and hides the progress bar.
        assertEquals(0, chart.csp1.getCount());
        assertEquals(android.view.View.GONE, chart.cpb2.getVisibility());
        assertEquals(1, device.log.stream().filter("log index"::equals).count());
    }

    @Test
    public void anotherSubSegmentIsReadAndDrawn() throws Exception {
        device.loadLog(block(FIRST));
        device.loadLog(block(SECOND));
        loadLog(1);
        chart.csp2.setSelection(1);
        waitFor("sub-segment 1 drawn", () -> lines().get(0).equals("Temp_C 0:-20.0"));
        assertTrue(device.log.contains("read log memory 0x010000, 65536 bytes"));
        // A model-1 log draws four lines; the model-10 logs in the other tests add a fifth, lux.
        assertEquals(4, lines().size());
    }

    @Test
    public void aSegmentIsReadFromItsOwnMegabyte() throws Exception {
        // Sixteen FIRST blocks fill segment 0; the seventeenth block, SECOND, is the one expected
        // at 16 × 0x10000 = 0x100000, where segment 1 begins.
        for (int i = 0; i < 17; i++) {
            device.loadLog(block(i < 16 ? FIRST : SECOND));
        }
        loadLog(1);
        // Each 0x100000-byte segment splits into 16 sub-segments of 0x10000 bytes.
        assertEquals(16, chart.csp2.getCount());
        chart.csp1.setSelection(1);
        waitFor("segment 1 drawn", () -> lines().get(0).equals("Temp_C 0:-20.0"));
        assertTrue(device.log.contains("read log memory 0x100000, 65536 bytes"));
        assertEquals("(00) 2024/10/15-08:35:00", chart.csp2.getSelectedItem());
    }

    @Test
    public void liveChartAddsAPointPerSampleUntilUnchecked() throws Exception {
        device.tempC = 20.0;
        device.humidity = 40.0;
        open(chart.class, "127.0.0.1", 1);
        chart.ccb1.performClick();
        assertFalse(chart.cb1.isEnabled());
        // The live timer runs on its own thread, so samples are awaited. 20 °C at 40 %RH gives a
        // dew point of 6.0, and 22.5 °C gives 8.2.
        waitFor("one sample", () -> chart.LTempC.size() == 1);
        device.tempC = 22.5;
        waitFor("two samples", () -> chart.LTempC.size() == 2);
        assertEquals("Temp_C 0:20.0 1:22.5", lines().get(0));
        assertEquals("DewPoint 0:6.0 1:8.2", lines().get(3));

        // Unchecking pauses the timer and re-enables the controls that live mode turned off.
        chart.ccb1.performClick();
        assertTrue(chart.ctimer_pause && chart.cb1.isEnabled() && chart.csp1.isEnabled());
    }

    @Test
    public void theBackArrowWorksAgainAfterReturning() throws Exception {
        chart screen = open(chart.class, "127.0.0.1", 1);
        backArrow(screen.ActionBarToolbar2);
        // The second tap checks that the back arrow still responds after the first.
        backArrow(screen.ActionBarToolbar2);
        assertEquals(tWF_Ctrl.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveWritesTheBlockAndACsvUnderTheChosenName() throws Exception {
        device.loadLog(block(FIRST, null, SECOND));
        chart screen = loadLog(10);
        screen.findViewById(R.id.cbutton2).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("trip");
        yes();

        File dir = android.os.Environment.getExternalStorageDirectory();
        byte[] dlb = Files.readAllBytes(new File(dir, "trip.dlb").toPath());
        assertEquals(65536, dlb.length);
        // 0xFF sits in the unused tail of the first 256-byte page (21 records × 12 bytes = 252),
        // where the saved file keeps the model number.
        assertEquals(10, dlb[0xFF]);
        List<String> csv = Files.readAllLines(new File(dir, "trip.csv").toPath());
        assertEquals("Date,Time,Temp C,Temp F,Humidity,Dew Point,Lux", csv.get(0));
        assertEquals("2024/10/15,08:30:00,21.5,70.7,50.0,10.6,123.4", csv.get(1));
        assertEquals("2024/10/15,08:35:00,-20.0,-4.0,65.0,-24.9,1677721.5", csv.get(2));
        // A header plus two rows, because the erased slot writes no row.
        assertEquals(3, csv.size());

        screen.findViewById(R.id.cbutton2).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("no-such-folder/trip");
        yes();
        assertFalse(new File(dir, "no-such-folder").exists());
    }

    @Test
    public void openDrawsADlbFileAndRefusesOtherNames() throws Exception {
        byte[] saved = block(SECOND);
        // The model byte makes the opened file draw as model 10, with the lux line, and sets
        // Sub_ID.
        saved[0xFF] = 10;
        storageFile("old.dlb", saved);
        storageFile("notes.txt", new byte[3]);
        chart screen = open(chart.class, "127.0.0.1", 1);
        screen.findViewById(R.id.cbutton3).performClick();
        pick("old.dlb");
        assertEquals("DL-110-WF - Log File", chart.lineChart.getDescription().getText());
        assertEquals("lux 0:1677721.5", lines().get(4));
        assertEquals(10, tWF_Ctrl.Sub_ID);

        screen.findViewById(R.id.cbutton3).performClick();
        pick("notes.txt");
        // notes.txt is refused, and its path appears in the toast.
        assertTrue(toast().startsWith("FileName error [ ") && toast().endsWith("notes.txt]"));
    }

    @Test
    public void dewPointNeedsHumidity() {
        System.arraycopy(block(FIRST, new int[] {23, 7, 31, 23, 59, 59, 100, 0, 0}), 0, chart.DlogBuf, 0, 0x10000);
        // At offset 12, the second record's humidity of 0 leaves the dew point column empty while
        // the other columns are filled: 100 tenths give 10.0 °C and 50.0 °F.
        assertEquals("2023/07/31,23:59:59,10.0,50.0,0.0,,0.0", chart.UnPackData(12));
        chart.UnPackData2Chart(0);
        chart.UnPackData2Chart(12);
        // Unpacking FIRST and then the zero-humidity record leaves DLog_DewPoint at FIRST's 10.6.
        assertEquals(10.6f, chart.DLog_DewPoint, 0.05f);
    }

    @Test
    public void liveIntervalCountsFiveSecondTicks() throws Exception {
        chart screen = open(chart.class, "127.0.0.1", 1);
        // These are the expected live_cnt values for the first four interval choices, read after
        // Get_Live_Timer recomputes them.
        int[] ticks = {1, 2, 6, 12};
        for (int i = 0; i < ticks.length; i++) {
            chart.csp3.setSelection(i);
            screen.Get_Live_Timer();
            assertEquals(ticks[i], screen.live_cnt);
        }
    }
}
