/*
 * Launcher screen that collects the device address and model, then opens the chart, function or
 * setup screen. All device state lives in public static fields, so those screens and this one read
 * and write the same values. Each click of a screen button parses the typed IPv4 text into
 * Remote_IP_Addr and Default_IP_Segment and stores the model in Sub_ID before starting the screen.
 * Reopening the launcher refills the address box and the model buttons from those statics, so the
 * last choice survives moving between screens.
 */
package com.dralarel.dl_series;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import java.net.InetAddress;
import java.net.Socket;

public class tWF_Ctrl extends AppCompatActivity {
    // Device link: one new connection to port 13577 per request
    public static String Remote_IP = "", Default_IP_Segment = "";
    public static byte[] Remote_IP_Addr = new byte[4];
    public static InetAddress ipaddr_array;
    // Unconnected until the first request, so an error path that shuts it down meets an IOException
    public static Socket tcpsocket = new Socket();
    /**
     * Refers to the same array object as function.HTML_CFG_Header, so a change made through either
     * name shows in both.
     */
    public static byte[] ePD_Header = function.HTML_CFG_Header;
    public static byte[] adata = new byte[60];      // longest request: DelFlashFile
    public static byte[] Rxbuf = new byte[1030];    // longest reply: 0x60, 1024 index bytes from offset 6
    public static int RXD_Flow, stcpx;
    public static int Sub_ID = 1;                   // 1 or 10, the device model

    // Data logger, DO and LCD settings
    public static byte DLog_Run, DLogEna, DLog_Booking, DLog_OverWrite;
    public static int DLog_OnDate, DLog_OnTime, DLog_OffDate, DLog_OffTime, DLogTimeInterval;
    public static byte DL_DO0_SenType, DL_DO0_OutType, DL_DO1_SenType, DL_DO1_OutType;
    public static float DL_DO0_Low, DL_DO0_Hi, DL_DO1_Low, DL_DO1_Hi;
    public static byte DL_LCD_Ctrl, DL_LCD_Interval;

    // Live readings
    public static short TempC_Val, TempF_Val, Humi_Val;
    public static long Lux_Val;
    public static double db_TempC, db_TempF, db_Humi, db_DewPoint, db_Lux;

    // Wi-Fi and device settings, as written and as read back
    public static String AP_SSID, AP_KEY, STA_SSID, STA_KEY, HTML_KEY, Locate_Str;
    public static byte AP_KEY_TYPE, STA_KEY_TYPE, WIFI_MODE;
    public static int Modbus_Port, Modbus_TOut;
    /**
     * The _RB fields hold values read back from the device, which the setup screen shows. They
     * start empty or zero.
     */
    public static String AP_SSID_RB = "", STA_SSID_RB = "", Locate_Str_RB = "";
    public static String STA_Static_IP_RB = "", STA_Static_Mask_RB = "", STA_Static_Gateway_RB = "";
    public static byte AP_KEY_TYPE_RB, STA_KEY_TYPE_RB, WIFI_MODE_RB;
    public static int Modbus_Port_RB, Modbus_TOut_RB;
    public static boolean STA_Static_IP_ENA_RB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every screen talks to the device on the UI thread
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        setContentView(R.layout.activity_main);

        final EditText met1 = (EditText) findViewById(R.id.meditText1);
        final RadioButton mrb2 = (RadioButton) findViewById(R.id.mradioButton2);
        met1.setText(Remote_IP);
        if (Sub_ID == 10) {
            mrb2.setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.mradioButton1)).setChecked(true);
        }

        View.OnClickListener openScreen = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Remote_IP = met1.getText().toString().trim();
                String[] octets = Remote_IP.split("[.]");
                // A fresh array is made on each click, so octets that are missing or fail to parse
                // stay 0: "127.0.0.x" gives {127, 0, 0, 0}.
                Remote_IP_Addr = new byte[4];
                for (int i = 0; i < 4 && i < octets.length; i++) {
                    try {
                        Remote_IP_Addr[i] = (byte) Integer.parseInt(octets[i]);
                    } catch (NumberFormatException e) {
                        // chart's Wi-Fi check tells the user
                    }
                }
                Default_IP_Segment = Remote_IP.substring(0, Math.max(0, Remote_IP.lastIndexOf('.')));
                Sub_ID = mrb2.isChecked() ? 10 : 1;

                // mbutton3, and any other view given this listener, opens setup.
                Class<?> screen = setup.class;
                if (v.getId() == R.id.mbutton1) {
                    screen = chart.class;
                } else if (v.getId() == R.id.mbutton2) {
                    screen = function.class;
                }
                startActivity(new Intent(tWF_Ctrl.this, screen));
            }
        };
        // The three buttons share one listener, so every screen gets the same address and model
        // parsing.
        findViewById(R.id.mbutton1).setOnClickListener(openScreen);
        findViewById(R.id.mbutton2).setOnClickListener(openScreen);
        findViewById(R.id.mbutton3).setOnClickListener(openScreen);
    }
}
