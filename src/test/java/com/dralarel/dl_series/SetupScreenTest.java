/*
 * Checks the setup screen's Wi-Fi, web key, location, Modbus, static IP, MCU image and reboot
 * writes against the device, which stores each file it receives in device.files and records each
 * action as a line in device.log. Each write button first shows a dialog titled "Confirm" when the
 * input passes the screen's checks and "Error!" when it fails, so the bound tests read only the
 * title. A passing write is completed with yes and then awaited. Writes that end by closing the
 * app run inside refusingExit.
 */
package com.dralarel.dl_series;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class SetupScreenTest extends ScreenTestBase {
    setup screen;

    void openSetup() {
        screen = open(setup.class, "127.0.0.1", 1);
    }

    String dialogTitle() {
        return shadowOf(dialog()).getTitle().toString();
    }

    /**
     * Waits until the device holds the named file, then returns its bytes.
     */
    byte[] file(String name) throws Exception {
        waitFor(name + " in " + device.log, () -> device.files.containsKey(name));
        return device.files.get(name);
    }

    @Test
    public void showsTheSettingsHeld() {
        tWF_Ctrl.AP_SSID_RB = "LoggerAP";
        tWF_Ctrl.STA_KEY_TYPE_RB = 1;
        // The test expects key type 1 to show as srb4 and Wi-Fi mode 2 as srb6.
        tWF_Ctrl.WIFI_MODE_RB = 2;
        tWF_Ctrl.Locate_Str_RB = "Lab 3";
        tWF_Ctrl.Modbus_Port_RB = 502;
        tWF_Ctrl.STA_Static_IP_ENA_RB = true;
        tWF_Ctrl.STA_Static_IP_RB = "10.1.2.3";
        openSetup();
        assertEquals("LoggerAP", screen.sed1.getText().toString());
        assertTrue(screen.srb1.isChecked() && screen.srb4.isChecked() && screen.srb6.isChecked() && screen.cb1.isChecked());
        assertEquals("Lab 3", screen.sed6.getText().toString());
        assertEquals("502", screen.sed7.getText().toString());
        assertEquals("10.1.2.3", screen.sed8.getText().toString());
    }

    @Test
    public void writeApSendsTheKeyFileThenTheSsidFile() throws Exception {
        openSetup();
        screen.sed1.setText("LoggerAP");
        screen.sed2.setText("secret123");
        screen.srb2.setChecked(true);
        screen.sib1.performClick();
        yes();
        assertEquals("secret123", new String(file("/local/ap_key.cfg")));
        assertEquals("LoggerAP", new String(file("/local/ap_ssid.cfg")));
        // The key file goes before the SSID file; 9 and 8 bytes are the lengths of "secret123" and
        // "LoggerAP".
        assertEquals(Arrays.asList("file /local/ap_key.cfg, 9 bytes, sum ok", "file /local/ap_ssid.cfg, 8 bytes, sum ok"), device.log);
        assertEquals("AP SSID write complete,\nManual Reboot to take effect!", toast());
    }

    @Test
    public void ssidAndKeyLengthsAreCheckedPerKeyType() throws Exception {
        openSetup();
        String ssid31 = "S234567890123456789012345678901";
        // Each case holds SSID, key, whether the open key type is chosen, and the expected title.
        // SSIDs of 31 characters pass, while empty, 32 and 41 fail. With a key type, keys of 8 to
        // 15 characters pass, while 7, 16 and 41 fail.
        Object[][] cases = {
                {"", "", true, "Error!"}, {ssid31, "", true, "Confirm"}, {ssid31 + "2", "", true, "Error!"},
                {ssid31 + "2345678901", "", true, "Error!"}, {"AP", ssid31 + "2345678901", false, "Error!"},
                {"AP", "1234567", false, "Error!"}, {"AP", "12345678", false, "Confirm"},
                {"AP", "123456789012345", false, "Confirm"}, {"AP", "1234567890123456", false, "Error!"}};
        for (Object[] c : cases) {
            screen.sed1.setText((String) c[0]);
            screen.sed2.setText((String) c[1]);
            (((Boolean) c[2]) ? screen.srb1 : screen.srb2).setChecked(true);
            screen.sib1.performClick();
            assertEquals(Arrays.toString(c), c[3], dialogTitle());
        }
        screen.sed3.setText("Home");
        screen.sed4.setText("1234567");
        // A station key of 7 characters is refused, as for the AP.
        screen.srb4.setChecked(true);
        screen.sib2.performClick();
        assertEquals("Error!", dialogTitle());

        screen.sed1.setText("OpenAP");
        screen.srb1.setChecked(true);
        screen.sib1.performClick();
        yes();
        waitForLog("file /local/ap_ssid.cfg, 6 bytes, sum ok");
        // With the open key type, the key file is deleted before the SSID is written.
        assertEquals("delete /local/ap_key.cfg", device.log.get(0));
    }

    @Test
    public void writeStationSendsKeyKeyTypeAndSsidFiles() throws Exception {
        openSetup();
        screen.sed3.setText("HomeNet");
        screen.sed4.setText("abcdefgh");
        screen.srb4.setChecked(true);
        screen.sib2.performClick();
        yes();
        assertEquals("HomeNet", new String(file("/local/sta_ssid.cfg")));
        assertEquals("abcdefgh", new String(file("/local/sta_key.cfg")));
        // The key type file holds one byte, 1 for srb4.
        assertArrayEquals(new byte[] {1}, file("/local/sta_keyT.cfg"));
    }

    @Test
    public void switchingTheWifiModeSendsItAndClosesTheApp() throws Exception {
        openSetup();
        // srb6 is sent as Wi-Fi mode 2.
        screen.srb6.setChecked(true);
        screen.sib3.performClick();
        refusingExit(ScreenTestBase::yes);
        waitForLog("Wi-Fi mode 2");
    }

    @Test
    public void writeWebKeySendsItAndRefusesEmptyOrLongKeys() throws Exception {
        openSetup();
        screen.sed5.setText("ab12");
        screen.sib4.performClick();
        yes();
        waitForLog("web key ab12");

        // An empty key and a five-character key are refused, while four characters pass.
        for (String refused : new String[] {"", "abcdef"}) {
            screen.sed5.setText(refused);
            screen.sib4.performClick();
            assertEquals("Error!", dialogTitle());
        }
    }

    @Test
    public void writeLocationSendsTheLocationFile() throws Exception {
        openSetup();
        screen.sed6.setText("Cold room");
        screen.sib5.performClick();
        yes();
        assertEquals("Cold room", new String(file("/local/locate.cfg")));
    }

    @Test
    public void resetToDefaultsSendsItAndClosesTheApp() throws Exception {
        openSetup();
        screen.sib6.performClick();
        refusingExit(ScreenTestBase::yes);
        waitForLog("reset to defaults, reboot 1");
    }

    @Test
    public void mcuImageGoesToTheDeviceFromTheFileDialog() throws Exception {
        byte[] image = new byte[3000];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        // 3000 bytes of a repeating i × 7 pattern, so a shifted or reordered byte shows up in the
        // compare.
        storageFile("mcu.bin", image);
        openSetup();
        screen.sib7.performClick();
        pick("mcu.bin");
        assertArrayEquals(image, file("/sys/mcuimg.bin"));
        assertEquals("file /sys/mcuimg.bin, 3000 bytes, sum ok", device.log.get(0));
        // The progress bar stands at its maximum once the upload ends.
        assertEquals(setup.pb1.getMax(), setup.pb1.getProgress());
        assertEquals("Update complete, Manual Reboot to take effect!", toast());
    }

    @Test
    public void anMcuImageThatCannotBeReadOrHeldIsNotSent() throws Exception {
        // One byte more than setup.fileData can hold.
        storageFile("big.bin", new byte[setup.fileData.length + 1]);
        File gone = storageFile("gone.bin", new byte[10]);
        openSetup();
        for (String name : new String[] {"gone.bin", "big.bin"}) {
            screen.sib7.performClick();
            // Deleted after the dialog lists it, so picking it meets a missing file. On the second
            // pass delete just returns false.
            gone.delete();
            pick(name);
            assertEquals(name, "Update fail!!", toast());
        }
        // Neither image is sent.
        assertTrue(device.requests.isEmpty());
    }

    @Test
    public void aWriteThatDoesNotReachTheDeviceSaysSo() throws Exception {
        openSetup();
        // Closing the device first makes the write fail.
        device.close();
        screen.sed6.setText("Cold room");
        screen.sib5.performClick();
        yes();
        assertEquals("Location string write fail!!", toast());
    }

    @Test
    public void rebootSendsItAndClosesTheApp() throws Exception {
        openSetup();
        screen.sib8.performClick();
        refusingExit(ScreenTestBase::yes);
        waitForLog("reboot");
    }

    @Test
    public void writeModbusSendsThePortFileThenApplies() throws Exception {
        openSetup();
        screen.sed7.setText("502");
        screen.sed11.setText("30");
        screen.sib9.performClick();
        yes();
        waitForLog("apply Modbus settings: port 502, idle timeout 30 s");
        // Ten bytes: the port as a 16-bit big-endian value, 0x01F6 = 502, then the timeout 30 in
        // the same form, then six zero bytes.
        assertArrayEquals(new byte[] {0x01, (byte) 0xF6, 0, 30, 0, 0, 0, 0, 0, 0}, device.files.get("/local/mbport.cfg"));
    }

    @Test
    public void modbusPortAndTimeoutBounds() {
        openSetup();
        // Each case holds port, timeout and the expected title. Ports 2 to 65534 pass, except 80
        // and 13577, the device link port. Timeouts 2 to 64999 pass.
        String[][] cases = {{"1", "30", "Error!"}, {"2", "30", "Confirm"}, {"65534", "30", "Confirm"}, {"65535", "30", "Error!"},
                {"80", "30", "Error!"}, {"13577", "30", "Error!"}, {"502", "1", "Error!"}, {"502", "2", "Confirm"},
                {"502", "64999", "Confirm"}, {"502", "65000", "Error!"}};
        for (String[] c : cases) {
            screen.sed7.setText(c[0]);
            screen.sed11.setText(c[1]);
            screen.sib9.performClick();
            assertEquals(Arrays.toString(c), c[2], dialogTitle());
        }
        // Text that is not a number gives a toast instead of a dialog.
        screen.sed7.setText("port");
        screen.sib9.performClick();
        assertEquals("Port number Error. ", toast());
    }

    @Test
    public void staticIpIsWrittenRefusedWhenBadAndDeletedWhenOff() throws Exception {
        openSetup();
        screen.cb1.setChecked(true);
        screen.sed8.setText("192.168.1.50");
        screen.sed9.setText("255.255.255.0");
        screen.sed10.setText("192.168.1.1");
        screen.sib10.performClick();
        yes();
        // Twelve bytes: address, mask and gateway, four octets each, in that order.
        assertArrayEquals(new byte[] {(byte) 192, (byte) 168, 1, 50, (byte) 255, (byte) 255, (byte) 255, 0, (byte) 192, (byte) 168, 1, 1},
                file("/local/sta_ip.cfg"));

        // A mask with only three octets is refused by a toast.
        screen.sed9.setText("255.255.0");
        screen.sib10.performClick();
        assertEquals("Subnet Mask  error!!", toast());

        // With static IP turned off, the write deletes the file instead.
        screen.cb1.setChecked(false);
        screen.sib10.performClick();
        yes();
        waitForLog("delete /local/sta_ip.cfg");
    }
}
