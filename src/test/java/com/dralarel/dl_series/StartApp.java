/*
 * Runs the app's tWF_Ctrl activity under Robolectric with native graphics and saves its first
 * screen as a PNG. The test first starts a DeviceStandIn listening on 127.0.0.1. It then has
 * phoneOnWifi set up the shadowed connectivity and Wi-Fi services, and only after that builds the
 * activity, so the activity's create, start and resume steps already see a connected Wi-Fi
 * network. Last, savePng draws the laid-out window to a file.
 */
package com.dralarel.dl_series;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileOutputStream;
import java.net.InetAddress;

import devicestub.DeviceStandIn;

/**
 * Starts the app in Robolectric, its host here, as a user opens it, and writes the screen it shows
 * to target/start.png. Run by name: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** The host's part: the phone's Wi-Fi is on and connected at 127.0.0.2, in the device's subnet. */
    static void phoneOnWifi() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers a Wi-Fi network that is both connected and available, with subtype 0, so
        // connectivity queries for TYPE_WIFI report it as up.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    static void savePng(Activity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so this relies on setup() having made
        // the activity visible and laid out its window.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        // Closing the device in try-with-resources frees port 13577 even when setup or drawing
        // throws, so the next run can bind it again.
        try (DeviceStandIn device = new DeviceStandIn().start()) {
            phoneOnWifi();
            savePng(Robolectric.buildActivity(tWF_Ctrl.class).setup().get(), "target/start.png");
        }
    }
}
