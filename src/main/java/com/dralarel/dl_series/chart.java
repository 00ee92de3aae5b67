/*
 * Charts temperature, humidity, dew point and lux from a data logger reached over TCP, either live
 * or from a stored 64 KB log block, and saves or reopens that block as a binary file with a CSV
 * export. Every device exchange goes through Pack_ChartSendPackage: it fills the shared
 * tWF_Ctrl.adata request (header in bytes 0–3, command in byte 4), sends it on a new socket and
 * parses the reply into tWF_Ctrl fields, FRAMBuf or the ack flags. Timers run on their own threads
 * and only post messages, and chart_handle1 then does the network and chart work on its looper. A
 * log load first fetches the 1 KB record table into FRAMBuf and fills the two spinners from it. It
 * then reads the chosen 64 KB block into DlogBuf and decodes its 12-byte records into chart
 * entries, while live mode polls the status command every few 5-second ticks and appends one point
 * per good reply.
 */
package com.dralarel.dl_series;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Views, buffers and decoded values are static, which lets the static chart_handle and the static
 * decode and file helpers reach them; onCreate rebinds the views each time the screen is created.
 */
public class chart extends AppCompatActivity {

    /**
     * cTimer1 drives the repeating live poll; cTimer2 and cTimer3 are one-shot 500 ms delays that
     * hand a log-table load or a block load to chart_handle1.
     */
    private Timer cTimer1 = null,cTimer2 = null, cTimer3 = null;
    private TimerTask  cTtask2 = null, cTtask3 = null;
    /**
     * Both names are bound to the same EditText in onCreate, which serves as the on-screen debug
     * log.
     */
    public  static EditText cet,ct_debug;
    public static LineChart lineChart;
    /**
     * Live-mode series, recreated each time the live check box is ticked. Decode_DLog_Chart builds
     * local lists with the same names, so loading a log block leaves these untouched.
     */
    public static ArrayList LTempC,LTempF,LHumi,Ldp,Llux;
    /**
     * X-axis labels: entry i is the label drawn at x value i, so it must grow in step with the
     * series.
     */
    public static List LxList;
    public static Spinner csp1,csp2,csp3;
    public static ArrayAdapter itemList1,itemList2;
    public static CheckBox ccb1;
    public static Context context2;
    /**
     * Magnus-formula coefficients a and b shared by the live and stored-log dew point
     * calculations.
     */
    static final float dp_a = 17.62f, dp_b = 243.12f;
    public static ProgressBar cpb1,cpb2;
    public static TextView  ctv3;
    public static Button cb1,cb2,cb3;
    private static final int READ_REQUEST_CODE = 42,WRITE_REQUEST_CODE = 43;
    /**
     * Record table from the device: 8 segments × 16 sub entries × 8 bytes = 1024 bytes, entry (s,
     * n) starting at s*128 + n*8.
     */
    public static byte FRAMBuf[] =new byte[1024];
    /**
     * Message code chart_handle acts on once a file name has been chosen; the other codes do
     * nothing there.
     */
    public static final byte cSelect_File_Done = 0x10;
    public static String cOpenFileName = "", cOpenShortName = "",OpenReason="";
    private static long ReadFile_Len =0;
    /**
     * One 64 KB log block, either read from the device or from a .dlb file; erased record slots
     * read as 0xFF.
     */
    public static byte[] DlogBuf = new byte[0x10000];
    public static ArrayList sel_log_segment;
    public static boolean LogLoadBuffer;
    public static final int pgm_Sector=8192;
    /**
     * Scratch outputs of UnPackData2Chart, overwritten for each record and read immediately
     * afterwards by Decode_DLog_Chart.
     */
    public static int DLog_Cnt;
    public static String DLog_Date,DLog_Time;
    public static float DLog_Temp_C,DLog_Temp_F,DLog_Humidity,DLog_DewPoint,DLog_Lux;
    /**
     * Last handled spinner positions. The listeners act only when the position differs, and code
     * that refills a spinner sets these to 0 first, so the automatic callback for position 0 is
     * ignored.
     */
    public static int sel1_item;
    public static int sel2_item;
    /**
     * Volatile because cTtask1 reads it on the Timer thread while the UI thread sets it.
     */
    public  static volatile boolean ctimer_pause;
    public static InetAddress ipaddr_array1;
    /**
     * Live poll period in ms, also used as the socket read timeout in Pack_ChartSendPackage.
     */
    public static final int Timerpoll = 5000;
    public static String txtcfg;
    public static String Date_Str, Time_Str;

    Toolbar  ActionBarToolbar2;
    /**
     * Set by Pack_ChartSendPackage from a good reply; callers clear the flag before sending and
     * test it afterwards.
     */
    public boolean ReadFromSPI_ACK, DIO_Status_ACK;

    public static ArrayList sel_srgment_content;
    /**
     * rxalllen is the total block bytes received so far and rxpacklen the size of the last read.
     */
    public int rxalllen,rxpacklen;
    public  int rxacklen;
    /**
     * live_cnt is the number of poll ticks per sample and live_run the ticks left before the next
     * sample; both are shared with the Timer thread.
     */
    public volatile int live_cnt,live_run;
    /**
     * log_rec_load is true once FRAMBuf holds a valid table; log_rec_used stops First_Load_Log
     * from rebuilding the spinners more than once.
     */
    public boolean log_rec_load, log_rec_used;

    /**
     * Page stride in DlogBuf: 256 pages × 256 bytes = 64 KB.
     */
    public static final int BLK64K_Page = 256;
    /**
     * 21 records × 12 bytes = 252 bytes used per page, leaving offsets 252–255 of each page
     * outside any record.
     */
    public static final int DLog_BytePerPage = 252;
    public static final int DLog_LogPerPage = 21;
    /**
     * 21 records per page × 16 pages per sector = 336 records per sector.
     */
    public static final int DLog_LogPerSec  = 336;
    public static final int DLog_PagePerSec = 16;
    public static final int DLog_EndSectorAddr = 0xFFC;
    public static final byte Func_TrigENA_Offset    = 0;
    public static final byte Func_TrigDOEna_Offset  = 8;
    public static final byte Func_TrigDACEna_Offset = 16;

    /**
     * X value of the next live point; reset to 0 when live mode starts.
     */
    public int chart_cnt;

    // Live interval choices
    final String[] sel_liveInterval = { "5 Sec", "10 Sec", "30 Sec","60 Sec" };

    // file dialog result handler
    public static Handler chart_handle = new Handler(){
        // Runs on the looper chart_handle was bound to when the class created it; it uses the
        // static views and the context2 application context, since it holds no activity reference.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case cSelect_File_Done:
                    // OpenReason is set by cb2 or cb3 just before the dialog opens, so it tells
                    // whether the chosen name is for loading or saving.
                    if (OpenReason.equals("FileOpen")) {
                        int fstr = cOpenFileName.length();
                        // Takes the last three characters, so "log.dlb" gives "dlb" and any other
                        // extension is rejected with a Toast.
                        String subStr = cOpenFileName.substring(fstr-3,fstr);

                        if(subStr.equals("dlb")){
                            ct_debug.append("Get Read Filename: " + cOpenFileName + "\n");
                            // ReadOpenFile accepts only 65536-byte files; the chart is then drawn
                            // with the " - Log File" suffix in its description.
                            if (ReadOpenFile(cOpenFileName)) {
                                Decode_DLog_Chart(0x10000,true);
                            } else {
                                Toast.makeText(context2,"File error [ " + cOpenFileName +"]", Toast.LENGTH_LONG).show();
                            }
                        }else{
                            Toast.makeText(context2,"FileName error [ " + cOpenFileName +"]", Toast.LENGTH_LONG).show();
                        }

                    } else if (OpenReason.equals("FileSave")) {
                        ct_debug.append("Get Write Filename: " + cOpenFileName + "\n");
                        ct_debug.append("Get Write Shortname: " + cOpenShortName + "\n");
                        // Save Data
                        WriteToFile(cOpenFileName + ".dlb");
                        Decode_DLog(0x10000) ;
                    }

                    break;
                // Codes 1–3 are handled by chart_handle1, not here.
                case 1:
                    break;
                case 2:
                    break;

                case 3:
                    break;
            }

        } };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);

        lineChart = (LineChart) findViewById(R.id.chart);
        ct_debug = (EditText) findViewById(R.id.ceditText1);
        cet  = (EditText) findViewById(R.id.ceditText1);
        ccb1= (CheckBox)findViewById(R.id.ccheckBox1);
        csp1 = (Spinner) findViewById(R.id.cspinner1);
        csp2 = (Spinner) findViewById(R.id.cspinner2);
        csp3 = (Spinner) findViewById(R.id.cspinner);
        cb1= (Button) findViewById(R.id.cbutton1);
        cb2= (Button) findViewById(R.id.cbutton2);
        cb3= (Button) findViewById(R.id.cbutton3);
        cpb1 = (ProgressBar) findViewById(R.id.cprogressBar1);
        cpb2 = (ProgressBar) findViewById(R.id.cprogressBar2);
        // The application context outlives this activity and is what the static handler uses for
        // Toasts.
        context2 = getApplication().getApplicationContext();

        // The busy indicator stays hidden until a load starts; each load path hides it again when
        // done.
        cpb2.setVisibility(View.GONE);
        ctv3 = (TextView) findViewById(R.id.ctextView3);
        lineChart.getDescription().setTextColor(0xffff4081);

        ActionBarToolbar2 = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(ActionBarToolbar2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBarToolbar2.setNavigationOnClickListener(new View.OnClickListener() {  // show Back arrow
            @Override
            public void onClick(View view) {
                // Stops the live poll and pauses it before leaving for the tWF_Ctrl screen.
                cTimer1Stop();
                ctimer_pause=true;
                startActivity(new Intent(getApplicationContext(), tWF_Ctrl.class));
            }
        });

        // Call For LIVE Timer  setup
        //Creating the ArrayAdapter instance having the live interval list
        ArrayAdapter aa = new ArrayAdapter(this,R.layout.spinner_item,sel_liveInterval );
        // Interval choices for live mode; Get_Live_Timer reads the selected text when live mode
        // starts.
        csp3.setAdapter(aa);

        csp1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                 String log_mainx;
                // Skips repeat callbacks for the position already loaded, including the automatic
                // one after First_Load_Log sets position 0.
                if(sel1_item != position) {
                    log_mainx = csp1.getSelectedItem().toString();
                    // Labels look like "[n] date", so the character at index 1 is the single-digit
                    // segment 0–7.
                    byte log_main=(byte) Integer.parseInt(log_mainx.substring(1, 2));
                    // Refills csp2 with this segment's sub entries and selects entry 0 before the
                    // delayed load reads both spinners.
                    Segment_show_subitem(log_main);
                    sel1_item = position;
                    cpb1.setProgress(0);
                    cpb2.setVisibility(View.VISIBLE);
                    // The block load runs 500 ms later on chart_handle1 with whatever csp1 and
                    // csp2 show then.
                    cStartTimer3();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Segment show sub item select
        csp2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String log_sub0x, log_sub;

                if(sel2_item != position) {
                    log_sub0x = csp2.getSelectedItem().toString();
                    // Labels look like "(nn) date", so indexes 1–2 hold the two-digit sub entry
                    // number.
                    log_sub=log_sub0x.substring(1,3);
                    int log_sub_segment = Integer.parseInt(log_sub);
                    ct_debug.append("log_sub_segment=>" + log_sub + "\n");
                    sel2_item = position;
                    cpb1.setProgress(0);
                    cpb2.setVisibility(View.VISIBLE);
                    cStartTimer3();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        cb1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){

                // DLog_Run comes from the last status reply; while the device is recording, the
                // user must agree to stop logging before a block is read.
                if(tWF_Ctrl.DLog_Run>0){

                    AlertDialog.Builder builder=new AlertDialog.Builder(chart.this);
                    builder.setMessage("Disable Data Log & load Record?");
                    builder.setTitle("Data Log is Running");
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setPositiveButton("OK",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog,int which){
                            // disable data log, then load record
                            cpb1.setProgress(0);
                            cpb2.setVisibility(View.VISIBLE);
                            // Sends the function config with logging disabled, then waits half a
                            // second before the load timer is started.
                            cWriteFunction((byte) 0);
                            try{ Thread.sleep(500);}catch(Exception e){e.printStackTrace();}
                            cStartTimer2();
                            dialog.dismiss();
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog=builder.create();
                    alertDialog.show();
                }else {
                    cpb1.setProgress(0);
                    cpb2.setVisibility(View.VISIBLE);
                    // Loads the record table and first block 500 ms later through message 2.
                    cStartTimer2();
                }
            }
        });

        cb2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // OpenReason is static and is read back by chart_handle when the file name
                // arrives.
                OpenReason="FileSave";
                COpenDilog(OpenReason);
            }
        });

        cb3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                OpenReason="FileOpen";
                COpenDilog(OpenReason);
            }
        });

        ccb1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if(ccb1.isChecked()){
                    ct_debug.append("click on\n");

                    // Computes live_cnt from csp3 before the poll is unpaused below.
                    Get_Live_Timer();
                    cb1.setEnabled(false);
                    cb1.setTextColor(0xffa0a0a0);
                    cb2.setEnabled(false);
                    cb2.setTextColor(0xffa0a0a0);
                    cb3.setEnabled(false);
                    cb3.setTextColor(0xffa0a0a0);

                    csp1.setEnabled(false);
                    csp2.setEnabled(false);
                    lineChart.clear();  //clean

                    // New lists for each live session, so a restart begins from an empty chart;
                    // only series added in message 1 appear.
                    LTempC = new ArrayList<Entry>(6000);
                    LTempF = new ArrayList<Entry>(6000);
                    LHumi  = new ArrayList<Entry>(6000);
                    Ldp    = new ArrayList<Entry>(6000);
                    Llux  = new ArrayList<Entry>(6000);

                    LxList = new ArrayList<String>(6000);

                    Description  desc= lineChart.getDescription();
                    String DLType;
                    if (tWF_Ctrl.Sub_ID == 1) {
                        DLType = "DL-100-WF Live";
                    } else {
                        DLType = "DL-110-WF Live";
                    }
                    desc.setText(DLType);
                    desc.setTextSize(16f);
                    desc.setTextColor(0xffff4081);
                    desc.setPosition(350f,60f);
                    // live_run = 1 makes the next 5 s tick take the first sample, and chart_cnt
                    // restarts the x axis at 0.
                    live_run=1;
                    chart_cnt=00;
                    ctimer_pause=false;
                }
                else{
                    ct_debug.append("click off\n");
                    // Pausing stops cTtask1 from counting, so no more samples are requested; the
                    // series stay on the chart.
                    ctimer_pause=true;
                    cb1.setEnabled(true);
                    cb1.setTextColor(0xff3f51b5);
                    cb2.setEnabled(true);
                    cb2.setTextColor(0xfff44336);
                    cb3.setEnabled(true);
                    cb3.setTextColor(0xff4caf50);

                    csp1.setEnabled(true);
                    csp2.setEnabled(true);
                }
            }
        });

        //-- UI, setup default;
        if(cGet_WIFI_LOCATE_IP()){
            // A status read fills tWF_Ctrl.DLog_Run, which decides the recording text below.
            cGet_DIO_Status();
            ccb1.setEnabled(true);
            csp1.setEnabled(true);
            csp2.setEnabled(true);
            csp3.setEnabled(true);

            cb1.setEnabled(true);
            cb1.setTextColor(0xff3f51b5);
            if (tWF_Ctrl.DLog_Run > 0) {
                ctv3.setText("Data Log: Recording");
            }else{
                ctv3.setText("Data Log: Stop");
            }
        }
        else{
            ccb1.setEnabled(false);
            csp1.setEnabled(false);
            csp2.setEnabled(false);
            csp3.setEnabled(false);

            cb1.setEnabled(false);
            cb1.setTextColor(0xffa0a0a0);
        }

        // cStartTimer1 clears ctimer_pause, so the pause is set again afterwards; the poll stays
        // idle until the live check box turns it on and creates the lists message 1 appends to.
        cStartTimer1();
        log_rec_load=false;
        log_rec_used=false;
        ctimer_pause=true;
    }

    // ------------------------------------------------------------------------
    //Get Local IP Address from WIFI
    // ------------------------------------------------------------------------
    boolean cGet_WIFI_LOCATE_IP(){
        // WAIT_WIFI_CONNECT bounds the wait for a Wi-Fi connection to about 50 polls.
        int WAIT_WIFI_CONNECT=50,iip=0;
        byte _addr[] = new byte[4];// Number of bytes in an IP address
        WifiManager wifimgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        // Returns false right away when Wi-Fi is switched off.
        if (!wifimgr.isWifiEnabled()) {
            return false;
        } else {
            //WIFI is ON!!
            while (iip == 0) {
                // Empty loop that spins the CPU between connection checks.
                for(int i=0;i<10000000;i++){}// busy-wait delay
                final ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                final android.net.NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifi.isConnected()) {
                    iip = 1;
                }
                // Once the counter reaches zero the method returns false even if the last check
                // succeeded.
                if (WAIT_WIFI_CONNECT <= 0) {
                    ct_debug.append("Connection timeout\n");
                    return false;
                }
                WAIT_WIFI_CONNECT--;
            }
            //Get Local Wifi connect address
            int getipint = -1;
            // Only the ENABLED state yields an address; every other state returns false.
            switch (wifimgr.getWifiState()){
                case WifiManager.WIFI_STATE_DISABLED:
                    ct_debug.append("Wi-Fi Inactive\n");
                    return false;
                case WifiManager.WIFI_STATE_ENABLED:
                    getipint = wifimgr.getConnectionInfo().getIpAddress();
                    break;
                default:
                    return false;
            }

            // An address of 0 means no IP has been assigned yet.
            if (getipint == 0) {
                  ct_debug.append("Connection Error!\n");
                return false;
            } else {
                // The int keeps the first octet in its lowest byte, so the bytes are taken low to
                // high.
                _addr[0] = (byte) (getipint & 0xff);
                _addr[1] = (byte) ((getipint >> 8) & 0xff);
                _addr[2] = (byte) ((getipint >> 16) & 0xff);
                _addr[3] = (byte) ((getipint >> 24) & 0xff);

                // Only the first three octets are formatted, to compare the phone's /24 network
                // with Default_IP_Segment.
                String sIP24 = String.format( "%d.%d.%d",_addr[0]&0xFF,_addr[1]&0xFF,_addr[2]&0xFF);
                if (sIP24.equals(tWF_Ctrl.Default_IP_Segment)) {
                    int i;
                    int[] rAddr = new int[4];
                    try {
                        // The octets are parsed only to check that Remote_IP has four numeric
                        // parts; fewer parts or a non-number lands in the catch and returns false.
                        String Remote_IP_octets[] = tWF_Ctrl.Remote_IP.split("[.]");
                        for (i = 0; i < 4; i++) {
                            rAddr[i] = Integer.parseInt(Remote_IP_octets[i]);
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "Remote IP  error!!", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    // True only when Wi-Fi is connected, the phone is on the expected /24 network
                    // and Remote_IP is well formed.
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    //Get DI/DO Status
    // ------------------------------------------------------------------------
    void cGet_DIO_Status(){
        // Set by a good 0xD8 reply, so that a live sample is added only for fresh values.
        DIO_Status_ACK=false;
        // Command 0xD8 with no payload; the 5 bytes sent are the 4-byte header plus this command.
        tWF_Ctrl.adata[4]= (byte) 0xD8;
        Pack_ChartSendPackage((byte)0x05,true);
    }

    // ------------------------------------------------------------------------
    // first load 64K buffer, if DLOG  ON
    // ------------------------------------------------------------------------
    void First_Load_Log(){
        // Local list and adapter, separate from the static sel_log_segment field.
        ArrayList sel_log_segment = new ArrayList();
        ArrayAdapter itemList = new ArrayAdapter(this,R.layout.spinner_item,sel_log_segment);

        //--get record device FRAM
        if(!log_rec_load){
            Get_FRAM_LogRec();
        }

        if(log_rec_load && (!log_rec_used)){
            for (int cidx = 0; cidx < 8; cidx++) {
                // Uses sub entry 0 of segment cidx, at offset cidx*128, to label the segment with
                // its start time.
                int fram_idx = 16 * cidx * 8;
                String chart_date = UnPackDateTime(fram_idx);

                // Identity comparison works because UnPackDateTime returns the same interned "--"
                // literal for an empty entry.
                if(chart_date!="--") {
                    String sdx = String.format("%d", cidx);
                    String s3 = "["+sdx+"] "+ chart_date;
                    sel_log_segment.add(s3);
                    ct_debug.append("sel_log_segment=>" + s3 + "\n");
                }
            }
            // sel1_item is set to 0 together with the selection so the listener ignores the
            // callback the new adapter produces.
            csp1.setAdapter(itemList);
            sel1_item=0;
            csp1.setSelection(sel1_item);
            // With no recorded segment there is nothing to load, so the indicator is hidden and
            // the spinners stay empty.
            if (sel_log_segment.isEmpty()) {
                cpb2.setVisibility(View.GONE);
                return;
            }
            // pick the 1st listed segment's sub items, [n] at position 1
            Segment_show_subitem(Integer.parseInt(sel_log_segment.get(0).toString().substring(1, 2)));
            // Reads and charts the block for the current csp1 and csp2 selections directly, not
            // through Timer3.
            load_SPI2Buffer_ShowChart();
            // Later cb1 presses only hide the indicator; other blocks are chosen with the
            // spinners.
            log_rec_used=true;
        }else{
            cpb2.setVisibility(View.GONE);
        }
    }
    //-----------------------------------------------
    //start a timer
    //-----------------------------------------------
    public void cStartTimer1() {
        // Starts only once: the first tick comes after 500 ms, then every Timerpoll ms.
        if (cTimer1== null) {
            cTimer1 = new Timer();
            cTimer1.schedule(cTtask1,500, Timerpoll); //ms
            ctimer_pause =false;
        }
    }

    private void cStartTimer2() {
        // A TimerTask cannot be scheduled twice, so any pending timer and task are cancelled and
        // both are recreated.
        cTimer2Stop();
        if (cTimer2 == null) {
            cTimer2 = new Timer();
        }
        if (cTtask2 == null) {
            cTtask2 = new TimerTask() {
                @Override
                public void run() {
                    Message msg1 = new Message();
                    msg1.what = 2;
                    chart_handle1.sendMessage(msg1);
                }
            };
        }
        if ((cTimer2 != null) && (cTtask2 != null)){
            // One-shot: the handler cancels and clears the timer and task on delivery. A TimerTask
            // cannot be scheduled twice, so a pending one is cancelled and both are recreated
            // each time.
            cTimer2.schedule(cTtask2, 500);
        }
    }

    private void cStartTimer3() {
        // Same one-shot pattern as cStartTimer2 but posts message 3; repeated spinner changes
        // within 500 ms cancel the earlier load, so only the last one runs.
        cTimer3Stop();
        if (cTimer3 == null) {
            cTimer3 = new Timer();
        }
        if (cTtask3 == null) {
            cTtask3 = new TimerTask() {
                @Override
                public void run() {
                    Message msg1 = new Message();
                    msg1.what = 3;
                    chart_handle1.sendMessage(msg1);
                }
            };
        }
        if ((cTimer3 != null) && (cTtask3 != null)){
            cTimer3.schedule(cTtask3, 500);
        }
    }

    /**
     * Cancels both timer and task and clears the fields, so later calls see them as stopped.
     */
    public void cTimer1Stop() {
        if (cTimer1 != null) {
            cTimer1.cancel();
            cTimer1 = null;
        }
        if (cTtask1 != null) {
            cTtask1.cancel();
            cTtask1 = null;
        }
    }

    private void cTimer2Stop() {
        if (cTimer2 != null) {
            cTimer2.cancel();
            cTimer2 = null;
        }
        if (cTtask2 !=null){
            cTtask2.cancel();
            cTtask2=null;
        }
    }
    private void cTimer3Stop() {
        if (cTimer3 != null) {
            cTimer3.cancel();
            cTimer3 = null;
        }
        if (cTtask3 !=null){
            cTtask3.cancel();
            cTtask3=null;
        }
    }

    public void GetDate(int gd){

    }

    public void GetTime(int gt){

    }

    /**
     * Parses the number before the first space of the interval text and turns it into a count of
     * poll ticks.
     */
    void Get_Live_Timer(){
        String lv,laps_s = "",selTime;
        byte s;
        selTime = csp3.getSelectedItem().toString();
        int cn1 = selTime.length();

        // Finds the first space; "30 Sec" gives laps_s = "30".
        for (int i = 0;i<cn1; i++) //find sec, and get sec
        {
            s = (byte) i;
            lv = selTime.substring(s,s+1);
            laps_s = lv;
            if (lv.equals(" ")){
                laps_s=selTime.substring(0,s);
                break;
            }
        }
        int laps = Integer.parseInt(laps_s);
        laps *=1000;
        // Example: 30 s → 30000 ms / 5000 = 6 ticks between samples; "5 Sec" gives 1, a sample on
        // every tick.
        live_cnt=laps/Timerpoll;
        // The first sample is taken on the next tick rather than after a full interval.
        live_run=1;

        ct_debug.append("Timerpoll=>"  +  String.format("%d", laps) + "LiveCnt=>"  + String.format("%d", live_cnt) + "\n");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 123 is handled, and then only to log the picked path and display name.
        if (requestCode == 123 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            String fullPath = new File(uri.getPath()).getAbsolutePath();
            String fileName = getFileName(uri);
            ct_debug.append("FileName=>" + fullPath + "," + fileName + "\n");
        }
    }

    public String getFileName(Uri uri) {
        String result = null;
        // For content URIs the display name column is queried; otherwise, or if that gives
        // nothing, the last path segment is used.
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex("_display_name"));
                }
            } finally {
                cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            // Without a '/' the whole path is kept as the name.
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Case-insensitive search of the spinner items; 0 is returned both for a match at position 0
     * and for no match.
     */
    private int Spinner_GetIndex(Spinner spinner, String myString) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
                return i;
            }
        }
        return 0;
    }

    // ----------------------------------------------------------------------------
    // timer messages: live data, first log load, segment load
    // ----------------------------------------------------------------------------
    public Handler  chart_handle1 = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Each live sample checks Wi-Fi and then asks the device for a fresh status
                    // reply.
                    if(cGet_WIFI_LOCATE_IP()) {
                        cGet_DIO_Status();
                        // Without a good 0xD8 reply nothing is appended, so the series and labels
                        // stay in step and chart_cnt does not advance.
                        if (!DIO_Status_ACK) {
                            break;
                        }

                        // Fill data array
                        LTempC.add(new Entry(chart_cnt, (float) tWF_Ctrl.db_TempC));
                        LTempF.add(new Entry(chart_cnt, (float) tWF_Ctrl.db_TempF));
                        LHumi.add(new Entry(chart_cnt, (float) tWF_Ctrl.db_Humi));

                        // fill dp
                        if (tWF_Ctrl.db_Humi > 0) {
                            // Example: T = 25.0 °C, RH = 50 %: ln(0.5) = -0.693, 17.62*25/268.12 =
                            // 1.643, alpha = 0.950, dew point = 243.12*0.950/16.670 ≈ 13.9 °C.
                            float alphaTdp = (float) (Math.log(tWF_Ctrl.db_Humi / 100) + dp_a * tWF_Ctrl.db_TempC / (tWF_Ctrl.db_TempC + dp_b));
                            tWF_Ctrl.db_DewPoint = dp_b * alphaTdp / (dp_a - alphaTdp);
                        }
                        // When humidity is not above 0 the stored db_DewPoint is not recomputed
                        // and its last value is plotted.
                        Ldp.add(new Entry(chart_cnt, (float) tWF_Ctrl.db_DewPoint));

                        // Only device type 10 carries lux, and initDataSet5_Live adds that series
                        // only for type 10.
                        if (tWF_Ctrl.Sub_ID == 10) {
                            Llux.add(new Entry(chart_cnt, (float) tWF_Ctrl.db_Lux));
                        }

                        // add xlist data and load ..
                        String androidDate = new SimpleDateFormat("20yy/MM/dd", Locale.getDefault()).format(new Date());
                        ct_debug.append("Android Date: " + androidDate + "\n");
                        String AndroidTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
                        ct_debug.append("Android Time: " + AndroidTime + "\n");
                        String strx = androidDate + "-" + AndroidTime;
                        // The label is added at the index that equals chart_cnt, matching the x
                        // value of this sample's entries.
                        LxList.add(strx);

                        // All series are rebuilt from the full lists on every sample, then the
                        // x-axis labels are refreshed.
                        initDataSet5_Live(LTempC, LTempF, LHumi, Ldp, Llux);

                        lineChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(LxList));
                        chart_cnt++;
                    }
                    break;
                case 2:
                    // The one-shot timer is cleared first so the next cStartTimer2 can build a new
                    // one.
                    cTimer2Stop();
                    ct_debug.append("Get Timer2 Handle[2] \n");
                    if(cGet_WIFI_LOCATE_IP()){
                        First_Load_Log();
                    }
                    break;

                case 3:
                    // Clears the one-shot timer before the block is read, since the read blocks
                    // this thread for up to several seconds.
                    cTimer3Stop();
                    ct_debug.append("Get Timer2 Handle[3] \n");
                    if(cGet_WIFI_LOCATE_IP()){
                        load_SPI2Buffer_ShowChart();
                    }

                    break;
            }
        } };

    // live poll: counts down ticks, then requests a live sample
    private TimerTask cTtask1 = new TimerTask() {
        @Override
        public void run() {
            // While paused the countdown is frozen, so resuming continues with the ticks that were
            // left.
            if (!ctimer_pause) {
                live_run--;
                if (live_run <= 0) {
                    Message msg1 = new Message();
                    msg1.what = 1;
                    chart_handle1.sendMessage(msg1);
                    // Reloading live_cnt spaces the samples live_cnt ticks apart.
                    live_run = live_cnt;
                }
            }
        }
    };

    /**
     * Wraps the five lists in new data sets each time, so the lists may keep growing between
     * calls; the lux set is drawn only for type 10.
     */
    private static void initDataSet5_Live(ArrayList<Entry> vt1,ArrayList<Entry> vt2, ArrayList<Entry> vt3,ArrayList<Entry> vt4,ArrayList<Entry> vt5) {
        LineDataSet d1,d2,d3,d4,d5;
        d1 = new LineDataSet(vt1, "Temp_C");
        d1.setMode(LineDataSet.Mode.LINEAR);
        d1.setColor(Color.BLUE);
        d1.setLineWidth(1.5f);
        d1.setDrawCircles(false);
        d1.setDrawValues(true);  //enable number in blue
        // Values drawn above the lines use one decimal place.
        d1.setValueFormatter(new DefaultValueFormatter(1)); //prin in .x
        d1.setValueTextSize(10);

        d2 = new LineDataSet(vt2, "Temp_F");
        d2.setMode(LineDataSet.Mode.LINEAR);
        d2.setColor(0xffffa500);
        d2.setLineWidth(1.5f);
        d2.setDrawCircles(false);
        d2.setDrawValues(true);
        d2.setValueFormatter(new DefaultValueFormatter(1)); //prin in .x
        d2.setValueTextSize(10);

        d3 = new LineDataSet(vt3, "Humidity");
        d3.setMode(LineDataSet.Mode.LINEAR);
        d3.setColor(0xff00ced1);
        d3.setLineWidth(1.5f);
        d3.setDrawCircles(false);
        d3.setDrawValues(true);
        d3.setValueFormatter(new DefaultValueFormatter(1)); //prin in .x
        d3.setValueTextSize(10);

        d4 = new LineDataSet(vt4, "DewPoint");
        d4.setMode(LineDataSet.Mode.LINEAR);
        d4.setColor(0xff008000);  //green
        d4.setLineWidth(1.5f);
        d4.setDrawCircles(false);
        d4.setDrawValues(true);
        d4.setValueFormatter(new DefaultValueFormatter(1)); //prin in .x
        d4.setValueTextSize(10);

        if (tWF_Ctrl.Sub_ID == 10) {
            d5 = new LineDataSet(vt5, "lux");
            d5.setMode(LineDataSet.Mode.LINEAR);
            d5.setColor(0xffa52a2a);
            d5.setLineWidth(1.5f);
            d5.setDrawCircles(false);
            d5.setDrawValues(true);
            d5.setValueFormatter(new DefaultValueFormatter(1)); //prin in .x
            d5.setValueTextSize(10);

            LineData data = new LineData(d1, d2, d3, d4, d5);
            lineChart.setData(data);
        }else {
            LineData data = new LineData(d1, d2, d3, d4);
            lineChart.setData(data);
        }
        // Tells the chart its data changed before redraw, since the same lists grow between calls.
        lineChart.notifyDataSetChanged();
        lineChart.invalidate();// refresh
    }

    /**
     * Same styling as initDataSet5_Live, used for stored log blocks that are drawn once.
     */
    private static void initDataSet5(ArrayList<Entry> vt1,ArrayList<Entry> vt2, ArrayList<Entry> vt3,ArrayList<Entry> vt4,ArrayList<Entry> vt5) {
        LineDataSet d1,d2,d3,d4,d5;
        d1 = new LineDataSet(vt1, "Temp_C");
        d1.setMode(LineDataSet.Mode.LINEAR);
        d1.setColor(Color.BLUE);
        d1.setLineWidth(1.5f);
        d1.setDrawCircles(false);
        d1.setDrawValues(true);  //enable number in blue
        d1.setValueFormatter(new DefaultValueFormatter(1)); //prin in .x
        d1.setValueTextSize(10);

        d2 = new LineDataSet(vt2, "Temp_F");
        d2.setMode(LineDataSet.Mode.LINEAR);
        d2.setColor(0xffffa500);
        d2.setLineWidth(1.5f);
        d2.setDrawCircles(false);
        d2.setDrawValues(true);
        d2.setValueFormatter(new DefaultValueFormatter(1)); //prin in .x
        d2.setValueTextSize(10);

        d3 = new LineDataSet(vt3, "Humidity");
        d3.setMode(LineDataSet.Mode.LINEAR);
        d3.setColor(0xff00ced1);
        d3.setLineWidth(1.5f);
        d3.setDrawCircles(false);
        d3.setDrawValues(true);
        d3.setValueFormatter(new DefaultValueFormatter(1)); //prin in .x
        d3.setValueTextSize(10);

        d4 = new LineDataSet(vt4, "DewPoint");
        d4.setMode(LineDataSet.Mode.LINEAR);
        d4.setColor(0xff008000);  //green
        d4.setLineWidth(1.5f);
        d4.setDrawCircles(false);
        d4.setDrawValues(true);
        d4.setValueFormatter(new DefaultValueFormatter(1)); //prin in .x
        d4.setValueTextSize(10);

        if (tWF_Ctrl.Sub_ID == 10) {
            d5 = new LineDataSet(vt5, "lux");
            d5.setMode(LineDataSet.Mode.LINEAR);
            d5.setColor(0xffa52a2a);
            d5.setLineWidth(1.5f);
            d5.setDrawCircles(false);
            d5.setDrawValues(true);
            d5.setValueFormatter(new DefaultValueFormatter(1)); //prin in .x
            d5.setValueTextSize(10);

            LineData data = new LineData(d1, d2, d3, d4, d5);
            lineChart.setData(data);
        }else {
            LineData data = new LineData(d1, d2, d3, d4);
            lineChart.setData(data);
        }
        lineChart.invalidate();// refresh
    }

    /**
     * Formats one 12-byte record as a CSV line: date, time, °C, °F, humidity, dew point, lux.
     */
    static String UnPackData(int Addr) {
        String DatailStr = "";
        byte timedat[] = new byte[4];
        // Bytes 0–1 pack the date: year in the top 7 bits of byte 0, month as bit 0 of byte 0
        // (value 8) plus the top 3 bits of byte 1, and day in the low 5 bits of byte 1.
        timedat[0] =(byte) ( DlogBuf[Addr] >>1 );  //year
        timedat[1] =(byte) ( ((DlogBuf[Addr] & 0x01)*8) + ((DlogBuf[Addr+1]>>5)&0x07));  //month
        String smon= String.format("%02d", timedat[1]);
        timedat[2] =(byte)  ( DlogBuf[Addr+1] & 0x1f);  //day
        String sday= String.format("%02d",  timedat[2]);
        DatailStr="20" + String.format("%02d", timedat[0]) +"/"+smon+"/"+sday;

        // Bytes 2–4 are hour, minute and second as plain numbers.
        DatailStr=DatailStr+ "," +String.format("%02d", DlogBuf[Addr+2]);  // Hour
        DatailStr += ":" + String.format("%02d", DlogBuf[Addr+3]);
        DatailStr += ":" + String.format("%02d", DlogBuf[Addr+4]);

        // Bytes 5–6 are a signed big-endian count of tenths: 0x00,0xFB → 251 → 25.1 °C, and
        // 0xFF,0x9C → -1*256 + 156 = -100 → -10.0 °C.
        short item_val= (short)((DlogBuf[Addr+5])*256 +(DlogBuf[Addr+6]&0xff));
        Double db_val = item_val*0.1;
        float tDLog_Temp_C=db_val.floatValue();
        DatailStr=DatailStr+ "," +String.format(Locale.US, "%.1f", tDLog_Temp_C);

        // °F is derived from °C rather than stored: 25.1 × 1.8 + 32 = 77.18 → "77.2".
        db_val = tDLog_Temp_C*1.8 + 32.0;
        float tDLog_Temp_F=db_val.floatValue();
        DatailStr=DatailStr+ "," +String.format(Locale.US, "%.1f", tDLog_Temp_F);

        // Bytes 7–8 are humidity in tenths, decoded like the temperature.
        item_val= (short)((DlogBuf[Addr+7])*256 +(DlogBuf[Addr+8]&0xff));
        db_val = item_val*0.1;
        float tDLog_Humidity=db_val.floatValue();
        DatailStr=DatailStr+ "," +String.format(Locale.US, "%.1f", tDLog_Humidity);

        // Dew point uses the Magnus form with a = 17.62 and b = 243.12. With humidity 0 the log
        // would be minus infinity, so the field is left empty and Lux keeps its column.
        if(tDLog_Humidity>0.0) {
            float alphaTdp = (float) (Math.log(tDLog_Humidity / 100.0) + dp_a * tDLog_Temp_C / (tDLog_Temp_C + dp_b));
            float tDLog_DewPoint = dp_b * alphaTdp / (dp_a - alphaTdp);
            DatailStr=DatailStr +  "," +String.format(Locale.US, "%.1f", tDLog_DewPoint);
        } else {
            DatailStr=DatailStr +  ",";
        }

        // Bytes 9–11 are an unsigned 24-bit count of tenths of lux: 0x00,0x27,0x10 → 10000 →
        // 1000.0.
        long item_val2= ((DlogBuf[Addr+9]&0xff)<<16) | ((DlogBuf[Addr+10]&0xff)<<8) |
                (DlogBuf[Addr+11]&0xff) ;
        db_val = item_val2*0.1;
        float tDLog_Lux=db_val.floatValue();
        DatailStr=DatailStr+ "," +String.format(Locale.US, "%.1f", tDLog_Lux);

        return  DatailStr;
    }

    /**
     * Appends a CSV export of DlogBuf to cOpenFileName + ".csv": one header line, then one line
     * per non-erased record, with CRLF line ends.
     */
    static void  Decode_DLog(int DLog_bufsize) {   //"Real"SaveData Buffer

        int cidx, cidy, v2ndx;
        String tString;
        File txtfile;
        FileOutputStream ShowTxtStream = null;

        // Open text file
        try {
            txtfile =new File(cOpenFileName + ".csv");
            // Opened in append mode, so saving again under the same name adds another header and
            // another copy of the rows.
            ShowTxtStream = new FileOutputStream(txtfile,true);
            tString="Date,Time,Temp C,Temp F,Humidity,Dew Point,Lux" ;
            ShowTxtStream.write(tString.getBytes());
            ShowTxtStream.write("\r\n".getBytes());

            for(cidx=0;cidx<BLK64K_Page;cidx++) {
                for(cidy=0;cidy<DLog_LogPerPage;cidy++) {
                    // Record r of page p starts at p*256 + r*12; for example, page 2 record 3 is
                    // at 512 + 36 = 548.
                    v2ndx =  cidx*BLK64K_Page+cidy*(DLog_BytePerPage/DLog_LogPerPage);
                    // A first byte of 0xFF marks an erased or never-written slot, which is
                    // skipped.
                    if (DlogBuf[v2ndx] != (byte)0xff) {
                        tString = UnPackData(v2ndx);
                        ShowTxtStream.write(tString.getBytes());
                        ShowTxtStream.write("\r\n".getBytes());
                    }
                }
            }
        }catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) { e.printStackTrace();
        } finally {
            try { if (ShowTxtStream != null) ShowTxtStream.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * Decodes one record with the same layout as UnPackData into the static DLog_ fields instead
     * of a string.
     */
    static void UnPackData2Chart(int Addr) {
        byte timedat[] = new byte[4];

        timedat[0] =(byte) ( DlogBuf[Addr] >>1 );  //year
        timedat[1] =(byte) ( ((DlogBuf[Addr] & 0x01)*8) + ((DlogBuf[Addr+1]>>5)&0x07));  //month
        String smon= String.format("%02d", timedat[1]);
        timedat[2] =(byte)  ( DlogBuf[Addr+1] & 0x1f);  //day
        String sday= String.format("%02d",  timedat[2]);
        DLog_Date="20" + String.format("%02d", timedat[0]) +"/"+smon+"/"+sday;
        DLog_Time=String.format("%02d", DlogBuf[Addr+2]);
        DLog_Time += ":" + String.format("%02d", DlogBuf[Addr+3]);
        DLog_Time += ":" + String.format("%02d", DlogBuf[Addr+4]);

        short item_val= (short)((DlogBuf[Addr+5])*256 +(DlogBuf[Addr+6]&0xff));
        Double db_val = item_val*0.1;
        DLog_Temp_C= db_val.floatValue();
        db_val = DLog_Temp_C*1.8 + 32.0;
        DLog_Temp_F= db_val.floatValue();

        item_val= (short)((DlogBuf[Addr+7])*256 +(DlogBuf[Addr+8]&0xff));
        db_val = item_val*0.1;
        DLog_Humidity=db_val.floatValue();

        // When humidity is not above 0 the dew point is not recomputed, so DLog_DewPoint keeps the
        // previous record's value for this entry.
        if( DLog_Humidity >0.0) {
            float alphaTdp = (float) (Math.log(DLog_Humidity / 100.0) + DLog_Temp_C * dp_a / (DLog_Temp_C + dp_b));
            DLog_DewPoint = dp_b * alphaTdp / (dp_a - alphaTdp);
        }

        long item_val2= ((DlogBuf[Addr+9]&0xff)<<16) | ((DlogBuf[Addr+10]&0xff)<<8) |
                        (DlogBuf[Addr+11]&0xff) ;
        db_val = item_val2*0.1;
        DLog_Lux=db_val.floatValue();
    }

    /**
     * Rebuilds the chart from DlogBuf, one point per non-erased record, labeled with the record's
     * date and time.
     */
    static void Decode_DLog_Chart(int DLogSize,boolean show_hint){
        int cidx, cidy, v1ndx, v2ndx;
        float entry_val;

        // Clears the chart before the series are rebuilt, so no points from an earlier block or
        // live session remain.
        lineChart.clear();  //clean

        ArrayList LTempC = new ArrayList<Entry>(6000);
        ArrayList LTempF = new ArrayList<Entry>(6000);
        ArrayList LHumi = new ArrayList<Entry>(6000);
        ArrayList Ldp = new ArrayList<Entry>(6000);
        ArrayList Llux = new ArrayList<Entry>(6000);
        List LxList = new ArrayList<String>(6000);

        // X values count only the records that were kept, so erased slots leave no gaps on the
        // axis.
        v1ndx = 0;
        for (cidx = 0; cidx < BLK64K_Page; cidx++) {
            for (cidy = 0; cidy < DLog_LogPerPage; cidy++) {
                v2ndx = cidx * BLK64K_Page + cidy * (DLog_BytePerPage / DLog_LogPerPage);
                if (DlogBuf[v2ndx] != (byte) 0xff) // skip erased records
                {
                    UnPackData2Chart(v2ndx);
                    entry_val = v1ndx;

                    LTempC.add(new Entry(entry_val, DLog_Temp_C));
                    LTempF.add(new Entry(entry_val, DLog_Temp_F));
                    LHumi.add(new Entry(entry_val, DLog_Humidity));
                    Ldp.add(new Entry(entry_val, DLog_DewPoint));
                    if (tWF_Ctrl.Sub_ID == 10) {
                        Llux.add(new Entry(entry_val, DLog_Lux));
                    }

                    String strx = DLog_Date + "-" + DLog_Time;
                    LxList.add(strx);
                    v1ndx++;
                }
            }
        }

        // The description names the device model from Sub_ID; show_hint marks a chart loaded from
        // a file.
        Description desc = lineChart.getDescription();
        String DLType;
        if (tWF_Ctrl.Sub_ID == 1) {
            DLType = "DL-100-WF";
        } else {
            DLType = "DL-110-WF";
        }
        if(show_hint){
            DLType += " - Log File";
        }
        desc.setText(DLType);
        desc.setTextSize(16f);
        desc.setTextColor(0xffff4081);
        desc.setPosition(350f, 60f);

        // Labels must be set before the data so index v1ndx maps to the label of record v1ndx.
        lineChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(LxList));

        initDataSet5(LTempC, LTempF, LHumi, Ldp, Llux);
    }

    /**
     * Fills csp2 with the recorded sub entries of segment Segment_item (0–7), each labeled "(nn)
     * start time".
     */
    void  Segment_show_subitem(int Segment_item) {  //idx-> 0 to 7
        int cidx;
        String Item_str,Item_str_item;

        ArrayList sel_srgment_content = new ArrayList();
        for ( cidx = 0; cidx < 16; cidx++) {
            Item_str=String.format("%02d", cidx);
            // Entry offset in FRAMBuf: segment 3, sub 5 → 384 + 40 = 424.
            int fram_idx = (16*Segment_item*8)+(cidx*8);
            Item_str_item = UnPackDateTime(fram_idx);

            // Empty entries are left out, so a spinner position need not equal the sub number; the
            // load reads the number from the label.
            if (Item_str_item!="--") {
                sel_srgment_content.add("(" + Item_str + ") " +Item_str_item);
            }
        }
        ArrayAdapter itemList = new ArrayAdapter(this, R.layout.spinner_item, sel_srgment_content);
        csp2.setAdapter(itemList);
        // Reset with the selection so the listener ignores the callback for position 0.
        sel2_item=0;
        csp2.setSelection(sel2_item);
    }

    /**
     * Formats an 8-byte FRAMBuf entry as "20YY/MM/DD-hh:mm:ss" from its first six plain bytes, or
     * returns "--" when the year byte is 0.
     */
    String UnPackDateTime(int Addr){
        String DatailStr="";
        if(FRAMBuf[Addr]==0){
            return "--";
        }
        DatailStr="20" +String.format("%02d", FRAMBuf[Addr ]);

        DatailStr = DatailStr + "/" +String.format("%02d", FRAMBuf[Addr+1]);
        DatailStr = DatailStr + "/" +String.format("%02d", FRAMBuf[Addr+2]);
        DatailStr = DatailStr + "-" +String.format("%02d", FRAMBuf[Addr+3]);  //Hour

        DatailStr=DatailStr +	":"  +	String.format("%02d", FRAMBuf[Addr+4]);
        DatailStr=DatailStr +	":"  +	String.format("%02d", FRAMBuf[Addr+5]);
        return  DatailStr;
    }

    void Get_FRAM_LogRec(){
        ct_debug.append("Get_FRAM_LogRec\n");
        // Command 0x60; a good reply copies the 1024-byte table from Rxbuf offset 6 into FRAMBuf
        // and sets log_rec_load.
        tWF_Ctrl.adata[4] = 0x60;
        Pack_ChartSendPackage((byte)0x05, true);
    }

    // ----------------------------------------------------------
    void cWriteFunction(byte on){    // Write System Function config ...
        // Only an argument of 1 enables logging; any other value disables it.
        ct_debug.append("Set_Func_Cfg");

        if (on == 1) {
            tWF_Ctrl.DLogEna = 1;
        } else {
            tWF_Ctrl.DLogEna = 0;
        }
        //Fill pack data..
        tWF_Ctrl.adata[4] = (byte) 0xD7;
        // Request layout after command 0xD7: enable, booking and overwrite flags, then on date, on
        // time, off date, off time and interval, each sent as 3 bytes, high byte first.
        tWF_Ctrl.adata[5] = tWF_Ctrl.DLogEna;
        tWF_Ctrl.adata[6] =  tWF_Ctrl.DLog_Booking;
        tWF_Ctrl.adata[7] =  tWF_Ctrl.DLog_OverWrite;  //basic

        // Only the low 24 bits of each value are sent, e.g. 0x123456 becomes 0x12, 0x34, 0x56.
        tWF_Ctrl.adata[8] =(byte) ((tWF_Ctrl.DLog_OnDate >>16)&0xff);
        tWF_Ctrl.adata[9] =(byte) ((tWF_Ctrl.DLog_OnDate >>8)&0xff);
        tWF_Ctrl.adata[10] =(byte) (tWF_Ctrl.DLog_OnDate&0xff);

        tWF_Ctrl.adata[11] =(byte) ((tWF_Ctrl.DLog_OnTime >>16)&0xff);
        tWF_Ctrl.adata[12] =(byte) ((tWF_Ctrl.DLog_OnTime >>8)&0xff);
        tWF_Ctrl.adata[13] =(byte) (tWF_Ctrl.DLog_OnTime&0xff);

        tWF_Ctrl.adata[14] = (byte) ((tWF_Ctrl.DLog_OffDate >>16)&0xff);
        tWF_Ctrl.adata[15] = (byte) ((tWF_Ctrl.DLog_OffDate >>8)&0xff);
        tWF_Ctrl.adata[16] = (byte) (tWF_Ctrl.DLog_OffDate&0xff);
        tWF_Ctrl.adata[17] = (byte) ((tWF_Ctrl.DLog_OffTime >>16)&0xff);
        tWF_Ctrl.adata[18] = (byte) ((tWF_Ctrl.DLog_OffTime >>8)&0xff);
        tWF_Ctrl.adata[19] = (byte) (tWF_Ctrl.DLog_OffTime&0xff);

        tWF_Ctrl.adata[20] =(byte) ((tWF_Ctrl.DLogTimeInterval >>16)&0xff);
        tWF_Ctrl.adata[21] =(byte) ((tWF_Ctrl.DLogTimeInterval >>8)&0xff);
        tWF_Ctrl.adata[22] =(byte) (tWF_Ctrl.DLogTimeInterval&0xff);

        // 23 bytes = 4 header + 1 command + 3 flags + 5 × 3-byte values; the reply updates DLogEna
        // and DLog_Run.
        Pack_ChartSendPackage((byte) 23, true);
    }

    /**
     * Sends command 0xD6 with the sensor and output types and the low/high limits of both digital
     * outputs, 25 bytes in all.
     */
    void WriteDORange() {
        ByteBuffer float2Byte;
        byte[] byteArray;
        ct_debug.append("DO Set_Range_Cfg");
        tWF_Ctrl.adata[4] = (byte) 0xD6;
        //Fill pack data..
        tWF_Ctrl.adata[5] = tWF_Ctrl.DL_DO0_SenType;
        tWF_Ctrl.adata[6] = tWF_Ctrl.DL_DO0_OutType;

        // ByteBuffer writes big-endian by default, so each limit goes out as its IEEE 754 bytes,
        // most significant first.
        float2Byte = ByteBuffer.allocate(4).putFloat(tWF_Ctrl.DL_DO0_Low);
        byteArray = float2Byte.array();
        tWF_Ctrl.adata[7] = byteArray[0];
        tWF_Ctrl.adata[8] = byteArray[1];
        tWF_Ctrl.adata[9] = byteArray[2];
        tWF_Ctrl.adata[10] = byteArray[3];

        float2Byte = ByteBuffer.allocate(4).putFloat(tWF_Ctrl.DL_DO0_Hi);
        byteArray = float2Byte.array();
        tWF_Ctrl.adata[11] = byteArray[0];
        tWF_Ctrl.adata[12] = byteArray[1];
        tWF_Ctrl.adata[13] = byteArray[2];
        tWF_Ctrl.adata[14] = byteArray[3];

        tWF_Ctrl.adata[15] = tWF_Ctrl.DL_DO1_SenType;
        tWF_Ctrl.adata[16] = tWF_Ctrl.DL_DO1_OutType;
        float2Byte = ByteBuffer.allocate(4).putFloat(tWF_Ctrl.DL_DO1_Low);
        byteArray = float2Byte.array();
        tWF_Ctrl.adata[17] = byteArray[0];
        tWF_Ctrl.adata[18] = byteArray[1];
        tWF_Ctrl.adata[19] = byteArray[2];
        tWF_Ctrl.adata[20] = byteArray[3];

        float2Byte = ByteBuffer.allocate(4).putFloat(tWF_Ctrl.DL_DO1_Hi);
        byteArray = float2Byte.array();
        tWF_Ctrl.adata[21] = byteArray[0];
        tWF_Ctrl.adata[22] = byteArray[1];
        tWF_Ctrl.adata[23] = byteArray[2];
        tWF_Ctrl.adata[24] = byteArray[3];
        Pack_ChartSendPackage((byte) 25, true);
    }

    void Write_SetLCDCtrl(){
        // LCD control is forced to 0 here and sent with the current LCD interval.
        tWF_Ctrl.DL_LCD_Ctrl = 0;
        tWF_Ctrl.adata[4] = 0x33;
        // 0x20 is a sub-command byte that the reply must echo in Rxbuf[6] for the success Toast.
        tWF_Ctrl.adata[5] = 0x20;
        tWF_Ctrl.adata[6] = tWF_Ctrl.DL_LCD_Ctrl;
        tWF_Ctrl.adata[7] = tWF_Ctrl.DL_LCD_Interval;
        Pack_ChartSendPackage((byte) 8, true);
    }

    // TCP Client Transfer, IP and Package
    void Pack_ChartSendPackage(byte TXD_End_idx, boolean Rx_Pack) {
        // Returns without sending unless Wi-Fi is ENABLED; the ack flags the caller cleared then
        // stay false.
        WifiManager wifimgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        switch (wifimgr.getWifiState()){
            case WifiManager.WIFI_STATE_ENABLED:
                break;
            default:
                return;
        }
        try {
            // Resolves the stored address bytes into ipaddr_array1; the socket itself connects by
            // the Remote_IP string.
            ipaddr_array1 = InetAddress.getByAddress(tWF_Ctrl.Remote_IP_Addr);
        } catch (UnknownHostException e1) {
            ct_debug.append("Err 1");
            e1.printStackTrace();
        }
        try {
            // Each call opens a new blocking connection on port 13577 from the calling thread and
            // closes it before returning.
            tWF_Ctrl.tcpsocket = new Socket(tWF_Ctrl.Remote_IP, 13577);
        } catch (IOException e) {
            ct_debug.append("Busy, Open  Socket Err\n");
            return;
        }

        try {
            // Reads wait at most Timerpoll ms; a timeout is caught below and leaves the reply
            // unparsed.
            tWF_Ctrl.tcpsocket.setSoTimeout(Timerpoll);  //timeout config
            OutputStream outputStreamWriter = tWF_Ctrl.tcpsocket.getOutputStream();

            // The header is written into the shared request just before sending, so callers fill
            // only bytes 4 onwards.
            tWF_Ctrl.adata[0]=tWF_Ctrl.ePD_Header[0];
            tWF_Ctrl.adata[1]=tWF_Ctrl.ePD_Header[1];
            tWF_Ctrl.adata[2]=tWF_Ctrl.ePD_Header[2];
            tWF_Ctrl.adata[3]=tWF_Ctrl.ePD_Header[3];
            // Sends only the first TXD_End_idx bytes of adata; callers pass the length of the
            // request they built.
            outputStreamWriter.write(tWF_Ctrl.adata, 0, TXD_End_idx);
            outputStreamWriter.flush();

        } catch (IOException e) {
            ct_debug.append("Out TCP package Err\n");
            e.printStackTrace();
            try {
                tWF_Ctrl.tcpsocket.close();
                return;
            } catch (IOException e1) {
                e1.printStackTrace();
                ct_debug.append("Close TCP Socket Err\n");
                return;
            }
        }

        // Without Rx_Pack the socket is closed right after sending.
        if (Rx_Pack) {
            try {
                // Server ack
                BufferedInputStream bufferedInputStream = new BufferedInputStream(tWF_Ctrl.tcpsocket.getInputStream());
                // Only one read is done, so a response split across TCP segments is handled only
                // as far as the first read returns it. Rxbuf is cleared first, so that a short or
                // missing reply cannot pass as the previous one.
                Arrays.fill(tWF_Ctrl.Rxbuf, (byte) 0);
                // One read of up to Rxbuf's length; the count ends up in rxacklen, or -1 at end of
                // stream.
                rxacklen = bufferedInputStream.read(tWF_Ctrl.Rxbuf);

                boolean notheader=false;
                // A reply that does not start with the request's header is dropped.
                for(int i=0;i<4;i++){
                    if(tWF_Ctrl.ePD_Header[i]!=tWF_Ctrl.Rxbuf[i]){
                        notheader=true;
                        break;
                    }
                }

                if(notheader){
                    ct_debug.append("TCP Header Error!!\n ");
                    return;
                }

                // Byte 4 echoes the command and byte 5 is 0x06 when the device accepted it; the
                // handling depends on the echoed command.
                switch (tWF_Ctrl.Rxbuf[4]) {
                    case (byte) 0xD7:  //Set_Function_Cfg
                        if(tWF_Ctrl.Rxbuf[5]==0x06) {
                            // A good 0xD7 reply carries the device's logging enable in byte 6 and
                            // the running state in byte 7.
                            tWF_Ctrl.DLog_Run = tWF_Ctrl.Rxbuf[7];
                            tWF_Ctrl.DLogEna  = tWF_Ctrl.Rxbuf[6];
                            Toast.makeText(this, "Write Device config Done!", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case (byte) 0xD6:  //Write_DevInAndOut
                        if(tWF_Ctrl.Rxbuf[5]==0x06) {
                            Toast.makeText(this, "Write Device DO config Done!", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 0x33:  //Write_DevLCDCtrl
                        if(tWF_Ctrl.Rxbuf[5]==0x06) {
                            if(tWF_Ctrl.Rxbuf[6]==0x20)
                                Toast.makeText(this, "Write LCD Display  config Done!", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case (byte) 0x60: //Get_FRAM_LogRec
                        if(tWF_Ctrl.Rxbuf[5]==0x06) {
                            ct_debug.append("GetDevRecord Respound!\n");
                            // The table starts after the 6-byte reply prefix and fills all of
                            // FRAMBuf.
                            System.arraycopy(tWF_Ctrl.Rxbuf, 6, FRAMBuf, 0, 1024);
                            log_rec_load=true;
                            Toast.makeText(this, "Get Log Record Done!", Toast.LENGTH_LONG).show();
                        }else{
                            log_rec_load=false;
                            Toast.makeText(this, "Get Log Record fail!!", Toast.LENGTH_LONG).show();
                        }
                        break;
                    // Reply to the block read request; only the flag is set here and
                    // ReadSPI2Buffer then fetches the data on a second connection.
                    case (byte) 0x58: // read spi buffer
                        if(tWF_Ctrl.Rxbuf[5]==0x06) {
                            ReadFromSPI_ACK=true;
                        }else {
                            ReadFromSPI_ACK=false;
                        }
                        break;

                    case (byte) 0xd8://Get DI/DO status
                        if(tWF_Ctrl.Rxbuf[5]==0x06) {
                            // Signed big-endian tenths: 0x01,0x0A → 266 → 26.6.
                            tWF_Ctrl.TempC_Val = (short)((tWF_Ctrl.Rxbuf[10])*256 +(tWF_Ctrl.Rxbuf[11]&0xff));
                            tWF_Ctrl.TempF_Val = (short)((tWF_Ctrl.Rxbuf[12])*256 +(tWF_Ctrl.Rxbuf[13]&0xff));
                            tWF_Ctrl.Humi_Val = (short)((tWF_Ctrl.Rxbuf[14])*256 +(tWF_Ctrl.Rxbuf[15]&0xff));
                            Double db_val = tWF_Ctrl.TempC_Val*0.1;
                            tWF_Ctrl.db_TempC = db_val .doubleValue();
                            ct_debug.append("TempC_Val: " + String.format("%04X, %.1f", tWF_Ctrl.TempC_Val, tWF_Ctrl.db_TempC) +"\n");

                            db_val = tWF_Ctrl.TempF_Val*0.1;
                            tWF_Ctrl.db_TempF=db_val.doubleValue();

                            db_val = tWF_Ctrl.Humi_Val*0.1;
                            tWF_Ctrl.db_Humi=db_val.doubleValue();

                            tWF_Ctrl.DL_LCD_Ctrl=tWF_Ctrl.Rxbuf[22];
                            tWF_Ctrl.DL_LCD_Interval=tWF_Ctrl.Rxbuf[23];
                            // Lux is a 4-byte big-endian count of tenths: 0,0,0x27,0x10 → 10000 →
                            // 1000.0.
                            tWF_Ctrl.Lux_Val= (tWF_Ctrl.Rxbuf[24]&0xff)<<24 ;
                            tWF_Ctrl.Lux_Val+= (tWF_Ctrl.Rxbuf[25]&0xff)<<16 ;
                            tWF_Ctrl.Lux_Val+= (tWF_Ctrl.Rxbuf[26]&0xff)<<8 ;
                            tWF_Ctrl.Lux_Val+= tWF_Ctrl.Rxbuf[27]&0xff ;
                            db_val = tWF_Ctrl.Lux_Val*0.1;
                            tWF_Ctrl.db_Lux = db_val.doubleValue();

                            // Logging state sits at fixed offsets 64 and 65 of the status reply.
                            tWF_Ctrl.DLog_Run=tWF_Ctrl.Rxbuf[64];
                            tWF_Ctrl.DLogEna=tWF_Ctrl.Rxbuf[65];
                            // Set last, after all values are stored, so a caller that sees the
                            // flag reads a complete sample.
                            DIO_Status_ACK=true;
                        }
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (SocketTimeoutException e){
            }catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the socket whatever the reply held or whichever exception was caught.
                try { tWF_Ctrl.tcpsocket.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        } else {
            try {
                tWF_Ctrl.tcpsocket.close();
            } catch (IOException e) {
                e.printStackTrace();
                ct_debug.append("Close TCP Socket Err\n");
                return;
            }
        }
    }

    // --------------------------------------------------------------
    // show 64K bytes at chart
    // --------------------------------------------------------------
    void load_SPI2Buffer_ShowChart(){
        String log_main,log_sub0x,log_sub;
        int log_chart_segment,log_sub_segment;

        // The segment number comes from the "[n]" label in csp1 and the sub number from the "(nn)"
        // label in csp2.
        log_main = csp1.getSelectedItem().toString();
        log_main = !(log_main.equals("--")) ? log_main.substring(1,2) : "";
        log_chart_segment = Integer.parseInt(log_main);   //convert
        // 1 MB per segment and 64 KB per sub entry: segment 2, sub 5 gives 0x200000 + 0x50000 =
        // 0x250000.
        log_chart_segment = log_chart_segment*0x100000;  // 1 MB per segment

        log_sub0x = csp2.getSelectedItem().toString();
        log_sub = !(log_sub0x.equals("--")) ? log_sub0x.substring(1,3) : log_sub0x;
        log_sub_segment = Integer.parseInt(log_sub);   //convert

        // -- get start addr, length (64K per sub segment)
        int sp1Addr=log_chart_segment+log_sub_segment*0x10000;
        int sp1Len=0x10000;
        ct_debug.append("Start Addr: " +String.format("0x%06X", sp1Addr) + ", Len: "  + String.format("%d", sp1Len) + "\n");
        // A non-zero result means data was received, or a timeout ended the read early; DlogBuf is
        // decoded and charted either way.
        long rlens = ReadSPI2Buffer(sp1Addr,sp1Len );
        if(rlens >0) {
            Decode_DLog_Chart(0x10000,false );
            LogLoadBuffer = true;
        }
        // Hidden on success and on failure.
        cpb2.setVisibility(View.GONE);
        // -- Set Text

        if (tWF_Ctrl.DLog_Run > 0) {
            ctv3.setText("Data Log: Recording");
        }else{
            ctv3.setText("Data Log: Stop");
        }
    }

    /**
     * Asks the device for RxLen bytes from StartAddr, then collects the raw stream into DlogBuf on
     * a second connection; returns RxLen, or 0 on failure.
     */
    long ReadSPI2Buffer( long  StartAddr, long RxLen ) {
        // Clears the whole request so bytes after the length go out as 0; the header is refilled
        // by Pack_ChartSendPackage.
        Arrays.fill(tWF_Ctrl.adata, (byte) 0);
        // Address and length go out big-endian: 0x250000 → 00 25 00 00, 0x10000 → 00 01 00 00.
        tWF_Ctrl.adata[5] = (byte) (StartAddr >> 24);
        tWF_Ctrl.adata[6] = (byte) (StartAddr >> 16);
        tWF_Ctrl.adata[7] = (byte) (StartAddr >> 8);
        tWF_Ctrl.adata[8] = (byte) (StartAddr);
        tWF_Ctrl.adata[9] = (byte) (RxLen >> 24);
        tWF_Ctrl.adata[10] = (byte) (RxLen >> 16);
        tWF_Ctrl.adata[11] = (byte) (RxLen >> 8);
        tWF_Ctrl.adata[12] = (byte) (RxLen);

        ReadFromSPI_ACK=false;
        tWF_Ctrl.adata[4] = 0x58;
        // 0x20 = 32 request bytes; the reply's 0x58 case sets ReadFromSPI_ACK.
        Pack_ChartSendPackage((byte) 0x20, true);  //Send Command!
        // Without an accepted request nothing is read and 0 is returned.
        if (ReadFromSPI_ACK) {
          ct_debug.append("Read SPI to Buffer Len:" +String.format("%d", RxLen) + "\n");

            cpb1.setProgress(0);  //init
            cpb1.setMax((int)RxLen);
            // Waits before reconnecting, then the block data is read from a new connection to the
            // same port.
            setup.DelaymS(800);
            try {
                ct_debug.append("Open TCP Socket...\n");
                tWF_Ctrl.tcpsocket = new Socket(tWF_Ctrl.Remote_IP, 13577);
            } catch (IOException e) {
                ct_debug.append("Open TCP Socket Err\n");
                e.printStackTrace();
                try {
                    // Whatever happens here, the method returns 0.
                    tWF_Ctrl.tcpsocket.shutdownOutput();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    ct_debug.append("Close TCP Socket Err\n");
                    return 0;
                }
                return 0;
            }
            try {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(tWF_Ctrl.tcpsocket.getInputStream());

                ct_debug.append("Open TCP Socket InputStream\n");
                rxalllen = 0;
                // Each read waits at most 2 s. A timeout leaves the bytes received so far in
                // DlogBuf and still returns RxLen; the rest of DlogBuf reads as erased records.
                Arrays.fill(DlogBuf, (byte) 0xff);
                tWF_Ctrl.tcpsocket.setSoTimeout(2000);
                // Stops when RxLen bytes have arrived, the stream ends, the buffer is full, or a
                // read times out.
                while (RxLen  > rxalllen) {
                    rxpacklen = bufferedInputStream.read(tWF_Ctrl.Rxbuf);
                    if (rxpacklen < 0) {
                        break;
                    }
                    // Example: RxLen 0x10000, 65000 bytes stored and a 1024-byte read → room 536,
                    // so 536 bytes are copied and the total reaches 65536.
                    int room = (int) Math.min(RxLen, DlogBuf.length) - rxalllen;
                    if (room <= 0) {
                        break;
                    }
                    if (rxpacklen > room) {
                        rxpacklen = room;
                    }
                    // Data goes straight into DlogBuf in arrival order, starting at offset 0 for
                    // the first byte of StartAddr.
                    System.arraycopy(tWF_Ctrl.Rxbuf, 0, DlogBuf, rxalllen, rxpacklen);
                    rxalllen += rxpacklen;
                    cpb1.setProgress(rxalllen);
                }
                ct_debug.append("Get RX Done: " + Integer.toString(rxpacklen) + "  all:" + Integer.toString(rxalllen) + "\n");
            } catch (UnknownHostException e1) {
                ct_debug.append("TCP UnknownHost Exception\n ");
                e1.printStackTrace();
                return 0;
            } catch (SocketTimeoutException ex){
               ct_debug.append("Server RXD Timeout reached!!! "+ ex + "\n");
            }catch (IOException e1) {
                ct_debug.append("TCP IO Exception-RX\n ");
                e1.printStackTrace();
                return 0;
            } finally {
                try { tWF_Ctrl.tcpsocket.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }else{
            return 0;
        }
        // Reached after a full read or a timeout, so the caller decodes whatever DlogBuf now
        // holds.
        return RxLen ;
    }

    /**
     * Loads a .dlb file into DlogBuf and takes the device type from it; only a file of exactly
     * 65536 bytes is accepted.
     */
    static boolean ReadOpenFile( String FileName){
        File binfile = new File(FileName);
        ReadFile_Len = binfile.length();
        if (ReadFile_Len == 65536) {
            DataInputStream ShowDataStream = null;
            try {
                ShowDataStream = new DataInputStream(new FileInputStream(binfile));
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                return false;
            }
            try {
                // readFully fills all 65536 bytes of DlogBuf; a read error is only logged and the
                // method still returns true.
                ShowDataStream.readFully(DlogBuf);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                ShowDataStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } else {
            // A file of the wrong size is not loaded, and DlogBuf and the device type stay as
            // they were.
            return false;
        }
        // The device type is taken from byte 0xFF of the loaded file.
        tWF_Ctrl.Sub_ID=DlogBuf[0xff];
        return true;
    }

    /**
     * Writes all 64 KB of DlogBuf to FileName, overwriting any existing file, after storing the
     * device type in it.
     */
    static void WriteToFile( String FileName){
        DataOutputStream dataOutputStream = null;
        File binfileout;
        int binlens = 0x10000;

        binfileout = new File(FileName);
        try {
            dataOutputStream = new DataOutputStream(new FileOutputStream(binfileout));
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return;
        }
        try {
            // Offset 0xFF lies in the 4 unused bytes at the end of page 0 (records fill 0–251), so
            // storing Sub_ID there changes no record; ReadOpenFile reads it back.
            DlogBuf[0xff]=(byte) tWF_Ctrl.Sub_ID;
            dataOutputStream.write(DlogBuf, 0, binlens);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            dataOutputStream.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Shows the file chooser for loading or saving; the chosen name is handled through
     * chart_handle.
     */
    void COpenDilog( String OpenReason){

        SimpleFileDialog FileOpenDialog = new SimpleFileDialog(chart.this,
                OpenReason, 	// OpenReason Load or Save
                "chart",   //m_WorkPathLod
                new SimpleFileDialog.SimpleFileDialogListener()
                {
                    @Override
                    public void onChosenDir(String chosenDir)
                    {
                        // The code in this function will be executed when the dialog OK button is pushed
                        cm_chosen = chosenDir;
                    }
                });

        // Cleared so the chooser opens without a suggested file name.
        FileOpenDialog.Default_File_Name = "";
        FileOpenDialog.chooseFile_or_Dir();
    }

    /**
     * cm_chosen holds the folder passed to onChosenDir.
     */
    String cm_chosen, fName;

    //-------------------------------------
    //  progerssbar thread
    //-------------------------------------
    class dialog extends Thread{
        /**
         * The dialog and handler are created when the thread object is built, so the handler posts
         * to the constructing thread's looper.
         */
        ProgressDialog progressDialog = new ProgressDialog(chart.this);
        Handler handler = new Handler();

        /**
         * Shows the spinner dialog at once; run() updates and closes it.
         */
        dialog(){
            progressDialog.setMessage("Loading....");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        /**
         * Posts a progress value about once a second until it reaches 100, then dismisses the
         * dialog on the handler's thread.
         */
        public void run (){
            int i = (int) (Math.random()*10);
            while(i<100){
                final int progress= i;
                handler.post(new Runnable(){
                    @Override
                    public void run () {
                        progressDialog.setProgress(progress);
                    }
                });
                // Steps are random from 0 to 14, so the run takes an unpredictable number of
                // seconds.
                i+=(int)(Math.random()*15);
                try{
                    Thread.sleep(1000);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            handler.post(new Runnable(){
                @Override
                public void run(){
                    progressDialog.dismiss();
                }
            });
        }
      }
}//end class chart.
