/*
 * Shared Robolectric harness for the screen tests. Before each test it starts a fresh device and
 * calls StartApp.phoneOnWifi; after each test it closes the device and stops the timer of each
 * chart it opened. open drives the launcher as a user would and builds the screen from the intent
 * the launcher started, so tWF_Ctrl's statics are filled just as in the app. The other helpers run
 * the main looper, work dialogs and toolbars, place files in external storage, catch System.exit
 * and build log blocks.
 */
package com.dralarel.dl_series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import devicestub.DeviceStandIn;

/** Each test opens the app from its launcher, against the device stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    DeviceStandIn device;
    /**
     * Every chart opened, so that its timer is stopped after the test.
     */
    final List<chart> charts = new ArrayList<chart>();

    @Before
    public void startDevice() throws Exception {
        device = new DeviceStandIn().start();
        StartApp.phoneOnWifi();
    }

    @After
    public void stopDevice() throws Exception {
        device.close();
        for (chart c : charts) {
            c.cTimer1Stop();
        }
    }

    /** Fills the launcher and clicks the button of the screen, as a user does. */
    <T extends Activity> T open(Class<T> screen, String ip, int subId) {
        tWF_Ctrl main = Robolectric.buildActivity(tWF_Ctrl.class).setup().get();
        ((EditText) main.findViewById(R.id.meditText1)).setText(ip);
        // Only model 10 picks the second radio button; any other number picks model 1.
        main.findViewById(subId == 10 ? R.id.mradioButton2 : R.id.mradioButton1).performClick();
        // Any class other than chart or function clicks the setup button.
        main.findViewById(screen == chart.class ? R.id.mbutton1 : screen == function.class ? R.id.mbutton2 : R.id.mbutton3).performClick();
        // The launcher's click only fires an intent; getNextStartedActivity takes that intent, and
        // Robolectric builds the screen from it.
        T opened = Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
        if (opened instanceof chart) {
            charts.add((chart) opened);
        }
        // Runs the work posted to the main looper while the screen opened.
        idle();
        return opened;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds; the app's timers post to it from their own threads. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds, before the test fails.
        for (int i = 0; i < 200; i++) {
            // Idles first, so posted work runs before the condition is read.
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("waited in vain for " + what);
    }

    void waitForLog(String line) throws InterruptedException {
        // The failure message includes the device log.
        waitFor(line + " in " + device.log, () -> device.log.contains(line));
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int button) {
        // Clicks, then idles, so the button's handler and anything it posts have run.
        dialog().getButton(button).performClick();
        idle();
    }

    /** Taps the toolbar's back arrow. */
    static void backArrow(Toolbar toolbar) {
        // Clicks each ImageButton child of the toolbar, the navigation arrow among them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    static void yes() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks a listed entry of the file dialog by its name. */
    static void pick(String name) {
        // indexOf matches the label exactly, so a folder needs its trailing "/", as
        // SimpleFileDialog labels it.
        int index = Arrays.asList(shadowOf(dialog()).getItems()).indexOf(name);
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    static File storageFile(String name, byte[] data) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Runs a step that ends the app with System.exit, refusing the exit so that the test goes on. */
    static void refusingExit(Runnable step) {
        // checkPermission is left empty, so setting and clearing the manager itself stays allowed.
        SecurityManager refuse = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Turning exit into an exception unwinds the step instead of ending the JVM, and
                // the message carries the exit status.
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(refuse);
        try {
            step.run();
            // Reached only if the step returned without calling exit.
            fail("the app did not exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Cleared in finally, so later tests run without the manager.
            System.setSecurityManager(null);
        }
    }

    /** A 64K log block holding records {yy, MM, dd, hh, mm, ss, °C*10, %RH*10, lux*10}; null leaves a slot erased. */
    static byte[] block(int[]... records) {
        byte[] b = new byte[0x10000];
        // 0xFF is the erased value, so unused slots and page tails read as erased.
        Arrays.fill(b, (byte) 0xFF);
        for (int i = 0; i < records.length; i++) {
            int[] r = records[i];
            // Each 256-byte page holds 21 records of 12 bytes (252 bytes), and its last 4 bytes
            // stay 0xFF: record 20 starts at 240, record 21 at 256.
            int a = (i / 21) * 256 + (i % 21) * 12;
            if (r != null) {
                // The year takes seven bits, followed by the month's top bit. The month's low
                // three bits sit above the five-bit day. Temperature and humidity follow as 16-bit
                // values and lux as a 24-bit value, all big-endian. For FIRST the first two bytes
                // are 24 << 1 | 10 >> 3 = 49 and (10 & 7) << 5 | 15 = 79.
                byte[] rec = {(byte) (r[0] << 1 | r[1] >> 3), (byte) ((r[1] & 7) << 5 | r[2]), (byte) r[3], (byte) r[4], (byte) r[5],
                        (byte) (r[6] >> 8), (byte) r[6], (byte) (r[7] >> 8), (byte) r[7], (byte) (r[8] >> 16), (byte) (r[8] >> 8), (byte) r[8]};
                System.arraycopy(rec, 0, b, a, 12);
            }
        }
        return b;
    }
}
