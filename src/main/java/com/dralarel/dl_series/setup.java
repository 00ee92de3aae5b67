/*
 * Runs an Android settings screen that edits a device's Wi-Fi access-point and station settings,
 * web key, location text, Modbus port and timeout, and station static IP, and sends them over TCP
 * to tWF_Ctrl.Remote_IP on port 13577. Most buttons follow the same flow: read and check the
 * fields, show a confirm dialog, and do the network work in its YES handler. Short requests go
 * through Pack_SetupSendPackage, which sends the first bytes of the shared tWF_Ctrl.adata frame
 * after stamping tWF_Ctrl.ePD_Header into bytes 0 to 3. TCP_SendFile2Flash first sends such a
 * frame naming a flash path, a length and a byte-sum checksum, then streams the bytes of the
 * static fileData buffer over a second connection, and DelFlashFile sends a frame naming a path.
 * Because adata, fileData and covbuff are shared, each caller has to stage its bytes right before
 * the send that reads them.
 */
package com.dralarel.dl_series;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("ALL")
public class setup extends AppCompatActivity{

    /**
     * Value of Message.what that makes setup_handle start the firmware image upload.
     */
    public static final byte Select_File_Done = 16;
    /**
     * The paths in this group are copied into request frames from adata[17] on, after a length
     * byte at adata[16]. TCP_SendFile2Flash sends 40 bytes, so a name there fits in the sent frame
     * only up to 23 characters. "/sys/mcuimg.bin" has 15, ending at index 31.
     */
    private static final String STA_SSID_FILE = "/local/sta_ssid.cfg";
    private static final String AP_SSID_FILE = "/local/ap_ssid.cfg";
    private static final String STA_KEY_FILE = "/local/sta_key.cfg";
    private static final String AP_KEY_FILE = "/local/ap_key.cfg";
    private static final String STA_KEY_TYPE_FILE = "/local/sta_keyT.cfg";
    private static final String STA_FixedIP_FILE = "/local/sta_ip.cfg";
    private static final String LOCATE_FILE = "/local/locate.cfg";
    private static final String MODBUS_PORT_FILE = "/local/mbport.cfg";
    private static final String MCU_IMG_File = "/sys/mcuimg.bin";

    /**
     * Compared with the AP_KEY_TYPE and STA_KEY_TYPE values that the radio buttons produce: 0 for
     * open, 1 for WEP (station only) and 2 for WPA/WPA2.
     */
    private static final byte SL_SEC_TYPE_OPEN = 0;
    private static final byte SL_SEC_TYPE_WEP = 1;
    private static final byte SL_SEC_TYPE_WPA_WPA2 = 2;

    /**
     * Static so that the static send methods can write status text. It points at the view of
     * whichever instance ran onCreate last.
     */
    public static TextView tvdebug;
    Toolbar ActionBarToolbar1;
    public EditText sed1,sed2,sed3,sed4,sed5,sed6,sed7,sed8,sed9,sed10,
            sed11;
    /**
     * covbuff is refilled by every Get_Str_Len call. covbuff1 keeps the SSID characters, because
     * the key is measured after the SSID and its Get_Str_Len call overwrites both covbuff and
     * fileData.
     */
    private char[] covbuff;
    private char[] covbuff1;
    /**
     * Character counts from Get_Str_Len. They are kept in fields because the YES handlers, which
     * run later, use them as the send lengths.
     */
    private int issid,ikey;
    boolean ssidgood,keygood;
    public ImageButton sib1,sib2,sib3,sib4,sib5,sib6,sib7,sib8,sib9,sib10;
    public RadioButton srb1,srb2,srb3,srb4,srb5,srb6,srb7;
    /**
     * Static for the same reason as tvdebug. TCP_SendFile2Flash resets its maximum to the size of
     * each transfer.
     */
    public static ProgressBar pb1;
    private static Timer myTimer;
    public CheckBox cb1;
    /**
     * Size of the last file that ReadOpenFile looked at. Start_Update_MCUIMG uses it as the upload
     * length.
     */
    private static long Open_file_len;
    /**
     * Byte-sum checksum of the last TCP_SendFile2Flash payload. Get_SFS_CheckSum sends it back
     * out.
     */
    private static long MCUIMG_CS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        cb1 = (CheckBox) findViewById(R.id.checkBox1);

        sib1 = (ImageButton) findViewById(R.id.imageButton1);
        sib2 = (ImageButton) findViewById(R.id.imageButton2);
        sib3 = (ImageButton) findViewById(R.id.imageButton3);
        sib4 = (ImageButton) findViewById(R.id.imageButton4);
        sib5 = (ImageButton) findViewById(R.id.imageButton5);
        sib6 = (ImageButton) findViewById(R.id.imageButton6);
        sib7 = (ImageButton) findViewById(R.id.imageButton7);
        sib8 = (ImageButton) findViewById(R.id.imageButton8);
        sib9 = (ImageButton) findViewById(R.id.imageButton9);
        sib10 = (ImageButton) findViewById(R.id.imageButton10);

        sed1 = (EditText) findViewById(R.id.editText1);
        sed2 = (EditText) findViewById(R.id.editText2);
        sed3 = (EditText) findViewById(R.id.editText3);
        sed4 = (EditText) findViewById(R.id.editText4);
        sed5 = (EditText) findViewById(R.id.editText5);
        sed6 = (EditText) findViewById(R.id.editText6);
        sed7 = (EditText) findViewById(R.id.editText7);
        sed8 = (EditText) findViewById(R.id.editText8);
        sed9 = (EditText) findViewById(R.id.editText9);
        sed10 = (EditText) findViewById(R.id.editText10);
        sed11 = (EditText) findViewById(R.id.editText11);

        srb1 = (RadioButton) findViewById(R.id.radioButton1);
        srb2 = (RadioButton) findViewById(R.id.radioButton2);
        srb3 = (RadioButton) findViewById(R.id.radioButton3);
        srb4 = (RadioButton) findViewById(R.id.radioButton4);
        srb5 = (RadioButton) findViewById(R.id.radioButton5);
        srb6 = (RadioButton) findViewById(R.id.radioButton6);
        srb7 = (RadioButton) findViewById(R.id.radioButton7);

        pb1 = (ProgressBar) findViewById(R.id.progressBar);
        tvdebug = (TextView) findViewById(R.id.textView28);

        ActionBarToolbar1 = (Toolbar) findViewById(R.id.toolbar1);
        setSupportActionBar(ActionBarToolbar1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow starts tWF_Ctrl as a new activity through an Intent instead of finishing
        // this one.
        ActionBarToolbar1.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setup.this.startActivity(new Intent(getApplicationContext(),tWF_Ctrl.class));
            }
        });
        // Starts at 0 of 100. An upload later changes the maximum to a byte count.
        pb1.setMax(100);
        pb1.setProgress(0);
        // Fills the fields before any listener is attached, so no button acts on empty widgets.
        Fillsetup();

        sib1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Write_AP_SSID_CFG();
            }
        });
        sib2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Write_STA_SSID_CFG();
            }
        });
        sib3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Send_WIFI_Mode();
            }
        });
        sib4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Write_HTML_KEY();
            }
        });
        sib5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Write_Location_String();
            }
        });
        sib6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 1 becomes adata[5] in the reset frame.
                Reset2D4((byte)1);
            }
        });
        sib7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenDilog();
            }
        });
        sib8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Reboot();
            }
        });
        sib9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Send_Modbus_Port();
            }
        });
        sib10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Send_STA_Static_IP();
            }
        });

        // Application context used by the static methods, which have no activity reference. It is
        // set last in onCreate, so static code that shows a Toast needs an instance created first.
        mContext=getApplication().getApplicationContext();
    }
    public static Context context1;

    private static Context mContext;

    public static String OpenFileName="";
    public static String OpenShortName="";
    /**
     * Shared 2 MB staging buffer. Every payload, whether a config value or a firmware image, is
     * placed here from index 0 and TCP_SendFile2Flash sends its first file_len bytes.
     */
    public static byte fileData[] = new byte[2 * 1024 * 1024];


    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Schedules an empty task every 10 ms on a fresh Timer stored in the static myTimer field.
     * TimerStop cancels whatever Timer was stored last.
     */
    static void startTimer() {

        myTimer = new Timer();
        myTimer.schedule( new TimerTask(){
            public void run() {

            }}, 0, 10);
    }
    public static void TimerStop(){
        myTimer.cancel();
    }

    /**
     * Static handler. A message whose what equals Select_File_Done starts the firmware upload, and
     * what values 1, 2 and 3 are accepted but do nothing.
     */
    public static Handler setup_handle = new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch(msg.what){
                case 1:
                    break;

                case 2:

                    break;
                case 3:
                    break;
                case Select_File_Done:
                    Start_Update_MCUIMG();
                    break;
            }
        }
    };

    /**
     * Reads the chosen file into fileData, sends it to the device's MCU image path, waits 500 ms
     * and then reports the result through a Toast on mContext.
     */
    static void Start_Update_MCUIMG(){
        pb1.setProgress(0);	//進度條歸零
        // The && means nothing is sent when ReadOpenFile returns false, and done stays false.
        boolean done = ReadOpenFile() && TCP_SendFile2Flash(MCU_IMG_File,Open_file_len);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Toast.makeText(mContext,done ? "Update complete, Manual Reboot to take effect!" : "Update fail!!", Toast.LENGTH_LONG).show();
    }

    /**
     * Copies the values read back from the device (tWF_Ctrl.*_RB) into the widgets. Key fields are
     * always left empty, so a key is never shown or resent unless it is typed again.
     */
    void Fillsetup(){
        sed1.setText(tWF_Ctrl.AP_SSID_RB);
        sed2.setText("");
        if(tWF_Ctrl.AP_KEY_TYPE_RB == 0){
            srb1.setChecked(true);
        }else{
            srb2.setChecked(true);
        }
        sed2.setText("");

        sed3.setText(tWF_Ctrl.STA_SSID_RB);
        // Station key type 0 selects OPEN, 1 selects WEP, and any other value selects WPA/WPA2.
        if(tWF_Ctrl.STA_KEY_TYPE_RB == 0){
            srb3.setChecked(true);
        }else if(tWF_Ctrl.STA_KEY_TYPE_RB == 1){
            srb4.setChecked(true);
        }else{
            srb5.setChecked(true);
        }
        sed4.setText("");

        // Mode 0 checks srb7 and anything else checks srb6. Send_WIFI_Mode turns srb6 back into
        // mode 2 and srb7 into mode 0.
        if(tWF_Ctrl.WIFI_MODE_RB == 0){
            srb7.setChecked(true);
        }else{
            srb6.setChecked(true);
        }
        sed5.setText("");
        sed6.setText(tWF_Ctrl.Locate_Str_RB);
        sed7.setText(Integer.toString(tWF_Ctrl.Modbus_Port_RB));
        sed11.setText(Integer.toString(tWF_Ctrl.Modbus_TOut_RB));

        if(tWF_Ctrl.STA_Static_IP_ENA_RB){
            cb1.setChecked(true);
            sed8.setText(tWF_Ctrl.STA_Static_IP_RB);

            sed9.setText(tWF_Ctrl.STA_Static_Mask_RB);

            sed10.setText(tWF_Ctrl.STA_Static_Gateway_RB);
        }else{
            cb1.setChecked(false);
            sed8.setText("");
            sed9.setText("255.255.255.0");
            sed10.setText("");
        }
    }

    /**
     * Blocks the calling thread for mS milliseconds. An interrupt only prints the stack trace and
     * returns early.
     */
    static void DelaymS(int mS){
        try {
            Thread.sleep(mS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds and shows an info dialog on the application context mContext, with msglabel as the
     * message and msgbody in a TextView below it.
     */
    private static void ShowAlertDialog(String title,String msglabel,String msgbody){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        final TextView megText = new TextView(mContext);
        megText.setText(msgbody);
        alertDialogBuilder.setView(megText);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(msglabel);
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    int Get_Str_Len(String str1){
        int i=0;
        char[] string = str1.toCharArray();
        // covbuff is at least 40 chars, and longer text gets room for all of it so that the
        // callers' length checks see its length. Callers then build a String from the whole array,
        // so the result carries trailing NUL padding up to 40 characters.
        covbuff = new char[Math.max(40, string.length)];
        for (char c : string) {
            if ((byte) c != 0x00) {
                covbuff[i] = c;
                fileData[i++]= (byte) c;
            }
        }
        return i;
    }
    /**
     * Checks the AP SSID and key, asks for confirmation, then writes the key file (or deletes it
     * for OPEN) and the SSID file to device flash.
     */
    void Write_AP_SSID_CFG(){

        if(sed1.getText().toString().equals("") == false){
            tWF_Ctrl.AP_SSID = sed1.getText().toString();
            issid = Get_Str_Len(tWF_Ctrl.AP_SSID);
            tWF_Ctrl.AP_SSID = new String(covbuff);
            // Sized like covbuff. Only the first issid characters are meaningful, and the YES
            // handler restores them into fileData after the key has used that buffer.
            covbuff1 = new char[covbuff.length];
            for(int i=0;i<issid ;i++){
                covbuff1[i] = covbuff[i];
            }

            // An SSID of 1 to 31 characters is accepted. An empty field never gets here, and 32
            // characters or more sets ssidgood to false.
            if(issid > 31){
                ssidgood = false;
            }else{
                ssidgood = true;
            }
        }else{
            ssidgood = false;
        }

        if(sed2.getText().toString().equals("") == false){
            tWF_Ctrl.AP_KEY = sed2.getText().toString();
            ikey = Get_Str_Len(tWF_Ctrl.AP_KEY);
            tWF_Ctrl.AP_KEY = new String(covbuff);
            // The key must be 8 to 15 characters. For example, "abc" (3) or a 16-character key
            // makes keygood false, which only matters for WPA/WPA2.
            if(ikey<8 | ikey>15){
                keygood = false;
            }else{
                keygood = true;
            }
        }else{
            keygood = false;
            tWF_Ctrl.AP_KEY = "";
        }
        String keyT = "OPEN";
        // Only two AP choices exist. Anything other than srb1 is forced to srb2 and type 2, so the
        // stored type is always 0 or 2.
        if(srb1.isChecked() == false){
            srb2.setChecked(true);
            keyT = "WPA/WPA2";
            tWF_Ctrl.AP_KEY_TYPE = 2;
        }else{
            srb1.setChecked(true);
            keyT = "OPEN";
            tWF_Ctrl.AP_KEY_TYPE = 0;
        }

        // & binds tighter than |, so this reads (key, SSID and WPA) or (SSID and OPEN). With OPEN,
        // an empty or short key still passes.
        if(keygood &  ssidgood & (tWF_Ctrl.AP_KEY_TYPE == SL_SEC_TYPE_WPA_WPA2) |
                ssidgood & (tWF_Ctrl.AP_KEY_TYPE == SL_SEC_TYPE_OPEN)){

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            final TextView megtext = new TextView(this);
            alertDialogBuilder.setTitle("Confirm");
            alertDialogBuilder.setMessage("Modify AP configure, execute?");
            megtext.setText(
                    "       . AP SSID: " + tWF_Ctrl.AP_SSID + "\n" +
                            "       . Type: ["+tWF_Ctrl.AP_KEY_TYPE+"] " + keyT + "\n" +
                            "       . Key: " + tWF_Ctrl.AP_KEY);

            alertDialogBuilder.setView(megtext);
            alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which){
                    boolean done;
                    // The key goes first because it is still sitting in fileData[0..ikey-1] from
                    // Get_Str_Len. For OPEN, the stale key file is deleted instead.
                    if(tWF_Ctrl.AP_KEY_TYPE == 0){
                        done = DelFlashFile(AP_KEY_FILE);
                    }else{
                        done = TCP_SendFile2Flash(AP_KEY_FILE,ikey);
                    }

                    // Puts the SSID back over the key bytes, so the next send writes the SSID
                    // file.
                    for(int i=0;i<issid;i++){
                        fileData[i] = (byte)covbuff1[i];
                    }
                    // Pause between the two requests to the device.
                    DelaymS(300);
                    // && skips the SSID write when the key step has already failed.
                    done = done && TCP_SendFile2Flash(AP_SSID_FILE,issid);
                    dialog.dismiss();
                    Toast.makeText(setup.this,done ? "AP SSID write complete,\nManual Reboot to take effect!" : "AP SSID write fail!!",Toast.LENGTH_LONG).show();
                }
            });

            alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }else{
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            final TextView megtext = new TextView(this);
            alertDialogBuilder.setTitle("Error!");
            alertDialogBuilder.setMessage("Error found! need modify.");
            megtext.setText(
                            "       . SSID must less then 31 chars" + "\n"+
                            "       . Key must around chars  8~15"+"\n"+
                            "       . If Open type selected, Key can be ignore"
            );

            alertDialogBuilder.setView(megtext);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which){
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }
    /**
     * Station version of the AP flow. It adds WEP as a third key type and writes a one-byte
     * key-type file between the key file and the SSID file.
     */
    void Write_STA_SSID_CFG(){
        if(sed3.getText().toString().equals("") == false){
            tWF_Ctrl.STA_SSID = sed3.getText().toString();
            issid = Get_Str_Len(tWF_Ctrl.STA_SSID);
            tWF_Ctrl.STA_SSID = new String(covbuff);
            covbuff1 = new char[covbuff.length];
            for(int i=0;i<issid ;i++){
                covbuff1[i] = covbuff[i];
            }
            if(issid > 31){
                ssidgood = false;
            }else{
                ssidgood = true;
            }
        }else{
            ssidgood = false;
        }
        if(sed4.getText().toString().equals("") == false){
            tWF_Ctrl.STA_KEY = sed4.getText().toString();
            ikey = Get_Str_Len(tWF_Ctrl.STA_KEY);
            tWF_Ctrl.STA_KEY = new String(covbuff);
            if(ikey<8 | ikey>15){
                keygood = false;
            }else{
                keygood = true;
            }
        }else{
            keygood = false;
            tWF_Ctrl.STA_KEY = "";
        }

        String keyT = "OPEN";
        // srb3 gives type 0, srb4 gives WEP type 1, and any other state is forced to srb5 with
        // WPA/WPA2 type 2.
        if(srb3.isChecked() == false){
            if(srb4.isChecked() == true) {
                keyT = "WEP";
                tWF_Ctrl.STA_KEY_TYPE = 1;
                srb4.setChecked(true);
            }else{
                srb5.setChecked(true);
                keyT = "WPA/WPA2";
                tWF_Ctrl.STA_KEY_TYPE = 2;
            }
        }else{
            srb3.setChecked(true);
            tWF_Ctrl.STA_KEY_TYPE = 0;
        }
        // WEP and WPA/WPA2 both need a valid key and SSID, while OPEN needs only the SSID. & and |
        // do not short-circuit, so every term is evaluated.
        if(keygood &  ssidgood & (tWF_Ctrl.STA_KEY_TYPE == SL_SEC_TYPE_WEP) |
                keygood &  ssidgood & (tWF_Ctrl.STA_KEY_TYPE == SL_SEC_TYPE_WPA_WPA2) |
                ssidgood & (tWF_Ctrl.STA_KEY_TYPE == SL_SEC_TYPE_OPEN)){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            final TextView megtext = new TextView(this);
            alertDialogBuilder.setTitle("Confirm");
            alertDialogBuilder.setMessage("Modify STA configure, execute?");
            megtext.setText(
                    "       . STA SSID: " + tWF_Ctrl.STA_SSID + "\n" +
                    "       . Type: ["+tWF_Ctrl.STA_KEY_TYPE+"] " + keyT + "\n" +
                    "       . Key: " + tWF_Ctrl.STA_KEY);
            alertDialogBuilder.setView(megtext);
            alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which){
                    boolean done;
                    // The key must be sent before fileData[0] is overwritten with the type byte,
                    // and the SSID is restored from covbuff1 only after that.
                    if(tWF_Ctrl.STA_KEY_TYPE == 0){
                        done = DelFlashFile(STA_KEY_FILE);
                    }else{
                        done = TCP_SendFile2Flash(STA_KEY_FILE,ikey);
                    }

                    DelaymS(300);
                    fileData[0] = tWF_Ctrl.STA_KEY_TYPE;
                    done = done && TCP_SendFile2Flash(STA_KEY_TYPE_FILE,1);
                    for(int i=0;i<issid;i++){
                        fileData[i] = (byte)covbuff1[i];
                    }
                    DelaymS(300);
                    done = done && TCP_SendFile2Flash(STA_SSID_FILE,issid);
                    dialog.dismiss();
                    Toast.makeText(setup.this,done ? "STA SSID write complete,\nManual Reboot to take effect!" : "STA SSID write fail!!",Toast.LENGTH_LONG).show();
                }
            });

            alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }else{
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            final TextView megtext = new TextView(this);
            alertDialogBuilder.setTitle("Error!");
            alertDialogBuilder.setMessage("Error found! need modify.");
            megtext.setText(
                            "       . SSID must less then 31 chars." + "\n"+
                            "       . Key must around chars  8~15."+"\n"+
                            "       . If Open type selected, Key can be ignore."
            );
            alertDialogBuilder.setView(megtext);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which){
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }
    /**
     * srb6 maps to mode 2 and anything else to mode 0. The mode goes out in a 6-byte frame, and
     * then the app exits.
     */
    void Send_WIFI_Mode(){
        String Mods="AP";
        if (srb6.isChecked()){
            Mods = "AP";
            tWF_Ctrl.WIFI_MODE = 2;
        }else{
            Mods = "Station";
            tWF_Ctrl.WIFI_MODE = 0;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final TextView megtext = new TextView(this);
        alertDialogBuilder.setTitle("Confirm");
        alertDialogBuilder.setMessage("Modify Wi-Fi mode, execute?");
        megtext.setText(
                "       . Mode:["+tWF_Ctrl.WIFI_MODE+"] " + Mods + "\n"+
                "       . This program will close immediately");
        alertDialogBuilder.setView(megtext);
        alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which){
                // adata[4] differs for each request, and adata[5] carries the mode. Bytes 0 to 3
                // are filled by Pack_SetupSendPackage.
                tWF_Ctrl.adata[4] = 0x30;
                tWF_Ctrl.adata[5] = tWF_Ctrl.WIFI_MODE;
                // Length 6 means the 4 header bytes plus adata[4] and adata[5]. The return value
                // is ignored and the app exits either way.
                Pack_SetupSendPackage((byte) 6);
                Forced_SystemDown();
                dialog.dismiss();
            }
        });

        alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Sends the web key directly in the frame instead of through a flash file. The code accepts 1
     * to 5 characters.
     */
    void Write_HTML_KEY(){
        tWF_Ctrl.HTML_KEY = sed5.getText().toString();
        final int li = Get_Str_Len(tWF_Ctrl.HTML_KEY);
        tWF_Ctrl.HTML_KEY = new String(covbuff);
        // & does not short-circuit, so li is checked even for empty text. Empty text makes li 0,
        // and this test rejects it.
        if((sed5.getText().toString().equals("")==false) & (li <= 5)){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            final TextView megtext = new TextView(this);
            alertDialogBuilder.setTitle("Confirm");
            alertDialogBuilder.setMessage("Modify WEB Key, execute?");
            megtext.setText(
                            "       . WEB Key: " + tWF_Ctrl.HTML_KEY
            );
            alertDialogBuilder.setView(megtext);
            alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which){
                    // The frame is a length byte in adata[5] followed by the key characters from
                    // adata[6] on. covbuff is read when YES is pressed, so it still has to hold
                    // this key then.
                    tWF_Ctrl.adata[4] = 0x32;
                    tWF_Ctrl.adata[5] = (byte)li;
                    for(int i=1;i<=li;i++){
                        tWF_Ctrl.adata[i+5] = (byte)covbuff[i-1];
                    }
                    // Frame length is li + 6. For example, "abc12" gives li 5 and an 11-byte
                    // frame.
                    boolean done = Pack_SetupSendPackage((byte)(li+6));
                    Toast.makeText(setup.this,done ? "WEB Key write complete,\nTake effect immediately." : "WEB Key write fail!!",Toast.LENGTH_LONG).show();
                }
            });
            alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }else{
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            final TextView megtext = new TextView(this);
            alertDialogBuilder.setTitle("Error!");
            alertDialogBuilder.setMessage("Error found! need modify.");
            megtext.setText(
                            "       . Key must be 5 chars."
            );
            alertDialogBuilder.setView(megtext);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which){
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }
    /**
     * Sends the location text as a flash file. The bytes that Get_Str_Len left in
     * fileData[0..li-1] are the payload.
     */
    void Write_Location_String(){
        tWF_Ctrl.Locate_Str = sed6.getText().toString();
        final int li = Get_Str_Len(tWF_Ctrl.Locate_Str);
        tWF_Ctrl.Locate_Str = new String(covbuff);

        // 1 to 31 characters are accepted. The YES handler uses fileData as it is at that moment,
        // so nothing may restage it in between.
        if    ((sed6.getText().toString().equals("")==false)& (li <= 31)){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            final TextView megtext = new TextView(this);
            alertDialogBuilder.setTitle("Confirm");
            alertDialogBuilder.setMessage("Modify Location string, execute?");
            megtext.setText(
                    "       . Location: " + tWF_Ctrl.Locate_Str + ""
            );
            alertDialogBuilder.setView(megtext);
            alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which){
                    boolean done = TCP_SendFile2Flash(LOCATE_FILE,li);
                    dialog.dismiss();
                    Toast.makeText(setup.this,done ? "Location string write complete,\nManual Reboot to take effect!" : "Location string write fail!!",Toast.LENGTH_LONG).show();
                }
            });
            alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }else{
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            final TextView megtext = new TextView(this);
            alertDialogBuilder.setTitle("Error!");
            alertDialogBuilder.setMessage("Error found! need modify.");
            megtext.setText(
                            "       . Location string must less then 31 chars."
            );
            alertDialogBuilder.setView(megtext);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which){
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }
    /**
     * With the checkbox on, it packs IP, mask and gateway into 12 bytes of fileData and writes the
     * static-IP file. With it off, it offers to delete that file.
     */
    void Send_STA_Static_IP(){
        int [] ipvla = new int[4];
        if (cb1.isChecked()) {
            try {
                // Only the first four dot-separated parts are read. Fewer than four parts, or a
                // part that is not a number, throws, and the catch shows a Toast and stops.
                String[] IPs = sed8.getText().toString().split("\\.");
                for (int i = 0; i < 4; i++) {
                    ipvla[i] = Integer.parseInt(IPs[i]);
                }
            } catch (Exception e) {
                Toast.makeText(setup.this,"Static IP error!!",Toast.LENGTH_LONG).show();
                return;
            }
            fileData[0] = (byte)ipvla[0];fileData[1] = (byte)ipvla[1];fileData[2] = (byte)ipvla[2];fileData[3] = (byte)ipvla[3];

            try {
                String[] IPs = sed9.getText().toString().split("\\.");
                for (int i = 0; i < 4; i++) {
                    ipvla[i] = Integer.parseInt(IPs[i]);
                }
            } catch (Exception e) {
                Toast.makeText(setup.this,"Subnet Mask  error!!",Toast.LENGTH_LONG).show();
                return;
            }
            fileData[4] = (byte)ipvla[0];fileData[5] = (byte)ipvla[1];fileData[6] = (byte)ipvla[2];fileData[7] = (byte)ipvla[3];

            try {
                String[] IPs = sed10.getText().toString().split("\\.");
                for (int i = 0; i < 4; i++) {
                    ipvla[i] = Integer.parseInt(IPs[i]);
                }
            } catch (Exception e) {
                Toast.makeText(setup.this,"Gateway error!!",Toast.LENGTH_LONG).show();
                return;
            }
            fileData[8] = (byte)ipvla[0];fileData[9] = (byte)ipvla[1];fileData[10] = (byte)ipvla[2];fileData[11] = (byte)ipvla[3];

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            final TextView megtext = new TextView(this);
            alertDialogBuilder.setTitle("Confirm");
            alertDialogBuilder.setMessage("Create/Modify Station Static IP, Mask, Gateway config, execute?");

            megtext.setText(
                    "       . Static IP: " + sed8.getText().toString()+"\n"+
                    "       . Subnet Mask: " + sed9.getText().toString() + "\n"+
                    "       . Gateway: " + sed10.getText().toString() + "\n"
            );
            alertDialogBuilder.setView(megtext);
            // Sends fileData[0..11] (IP, mask, gateway, 4 bytes each), which was filled before the
            // dialog opened.
            alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which){
                    boolean done = TCP_SendFile2Flash(STA_FixedIP_FILE,12);
                    dialog.dismiss();
                    Toast.makeText(setup.this,done ? "Station Static config write complete,\nManual Reboot to take effect!" : "Station Static config write fail!!",Toast.LENGTH_LONG).show();
                }
            });
            alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }else{
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            final TextView megtext = new TextView(this);
            alertDialogBuilder.setTitle("Confirm");
            alertDialogBuilder.setMessage("Delete Station Static config, execute?");

            megtext.setText(
                    "       . Static IP, Subnet Mask, Gateway will be\n"+
                            "          delete."
            );
            alertDialogBuilder.setView(megtext);
            alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which){
                    boolean done = DelFlashFile(STA_FixedIP_FILE);
                    dialog.dismiss();
                    Toast.makeText(setup.this,done ? "Station Static IP config deleted complete,\nManual Reboot to take effect!" : "Station Static IP config delete fail!!",Toast.LENGTH_LONG).show();
                }
            });
            alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }
    /**
     * Parses the port and idle timeout, range-checks them, then writes a 10-byte config file and
     * sends one more short request.
     */
    void Send_Modbus_Port(){
        try {
            tWF_Ctrl.Modbus_Port = Integer.parseInt(sed7.getText().toString());
        } catch (Exception e) {
            Toast.makeText(setup.this,"Port number Error. ",Toast.LENGTH_LONG).show();
            return;
        }
        try {
            tWF_Ctrl.Modbus_TOut = Integer.parseInt(sed11.getText().toString());
        } catch (Exception e) {
            Toast.makeText(setup.this,"Timeout value Error. ",Toast.LENGTH_LONG).show();
            return;
        }
        // Accepted ports are 2 to 65534 except 80 and 13577. 13577 is the port this class itself
        // connects to.
        if( (tWF_Ctrl.Modbus_Port > 1) & (tWF_Ctrl.Modbus_Port < 65535) &
              (tWF_Ctrl.Modbus_Port != 80) &
              (tWF_Ctrl.Modbus_Port != 13577)
        ){
            // The timeout is accepted from 2 to 64999.
            if( (tWF_Ctrl.Modbus_TOut > 1) & (tWF_Ctrl.Modbus_TOut < 65000)){
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                final TextView megtext = new TextView(this);
                alertDialogBuilder.setTitle("Confirm");
                alertDialogBuilder.setMessage("Modify Modbus Port & Idle Timeout, execute?");
                megtext.setText(
                "       . Port: "+tWF_Ctrl.Modbus_Port+", Idle Timeout: "+ tWF_Ctrl.Modbus_TOut
                );

                alertDialogBuilder.setView(megtext);
                alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which){
                        // The file is 10 bytes, with only the first 4 used. For example, port 502
                        // and timeout 30 give 01 F6 00 1E followed by six zeros.
                        for(int i=0;i<10;i++){
                            fileData[i] = 0;
                        }
                        fileData[0]=(byte)((tWF_Ctrl.Modbus_Port>>8)&0xff);
                        fileData[1]=(byte)((tWF_Ctrl.Modbus_Port)&0xff);
                        fileData[2]=(byte)((tWF_Ctrl.Modbus_TOut>>8)&0xff);
                        fileData[3]=(byte)((tWF_Ctrl.Modbus_TOut)&0xff);
                        boolean done = TCP_SendFile2Flash(MODBUS_PORT_FILE,10);
                        DelaymS(300);
                        // The 5-byte frame carries only its own adata[4] value after the header.
                        // It is sent only if the file write succeeded.
                        tWF_Ctrl.adata[4] = (byte) 0xdc;
                        done = done && Pack_SetupSendPackage((byte)5);
                        dialog.dismiss();
                        Toast.makeText(setup.this,done ? "Modbus Port, Idle Timeout write complete,\nManual Reboot to take effect!" : "Modbus Port, Idle Timeout write fail!!",Toast.LENGTH_LONG).show();
                    }
                });
                alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }else{
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                final TextView megtext = new TextView(this);
                alertDialogBuilder.setTitle("Error!");
                alertDialogBuilder.setMessage("Error found!");
                megtext.setText(
                        "       . Timeout range must be 1 ~ 65000 Sec.\n"+
                        "       . Recommend 30 Sec."+
                        "\n"
                );
                alertDialogBuilder.setView(megtext);
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which){
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }else{
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            final TextView megtext = new TextView(this);
            alertDialogBuilder.setTitle("Error!");
            alertDialogBuilder.setMessage("Error found!");
            megtext.setText(
                            "       . Port range must be 1 ~ 65535.\n" +
                            "       . Must not be 80 or 13577.\n"
            );
            alertDialogBuilder.setView(megtext);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which){
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }
    /**
     * Asks for confirmation, then sends a 6-byte frame with the reboot flag in adata[5] and ends
     * the app.
     */
    void Reset2D4(final byte reboot){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final TextView megtext = new TextView(this);
        megtext.setText("     . Device will reboot.\n     . This program will close immediately");
        alertDialogBuilder.setView(megtext);
        alertDialogBuilder.setTitle("Confirm");
        alertDialogBuilder.setMessage("Reset to Default, execute?");
        alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which){
                tWF_Ctrl.adata[4] = 0x5e;
                tWF_Ctrl.adata[5] = reboot;
                Pack_SetupSendPackage((byte) 6);
                Forced_SystemDown();
                dialog.dismiss();
            }
        });

        alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Sends a 5-byte frame (header plus adata[4]) and ends the app, whatever the send returned.
     */
    void Reboot(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final TextView megtext = new TextView(this);
        megtext.setText("     . Device will reboot.\n     . This program will close immediately");
        alertDialogBuilder.setView(megtext);
        alertDialogBuilder.setTitle("Confirm");
        alertDialogBuilder.setMessage("Reboot Device, execute?");
        alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which){
                tWF_Ctrl.adata[4] = 0x2d;
                Pack_SetupSendPackage((byte) 5);
                Forced_SystemDown();
                dialog.dismiss();
            }
        });

        alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    void Forced_SystemDown() {
        // short busy wait before leaving
        for (long i = 0; i < 4096; i++)
            ;

        // System.exit does not return, so any code after Forced_SystemDown in the YES handlers
        // never runs.
        moveTaskToBack(true);
        System.exit(0);
    }
    /**
     * Opens a fresh TCP connection, copies the 4-byte ePD_Header into adata[0..3], writes the
     * first dlen bytes of adata and closes the connection. dlen therefore counts the header.
     */
    static boolean Pack_SetupSendPackage(byte dlen){
        try {
            tWF_Ctrl.ipaddr_array = InetAddress.getByAddress(tWF_Ctrl.Remote_IP_Addr);
        } catch (UnknownHostException e) {
            tvdebug.append("Err 1");
            e.printStackTrace();
        }
        try {
            // Every request uses its own connection to port 13577, and TCP_NODELAY sends the short
            // frame without delay.
            tWF_Ctrl.tcpsocket = new Socket(tWF_Ctrl.Remote_IP, 13577);
            tWF_Ctrl.tcpsocket.setTcpNoDelay(true);
            tWF_Ctrl.tcpsocket.setReuseAddress(true);


        } catch (IOException e3) {
            tvdebug.append("Busy, Open  Socket Err\n");
            e3.printStackTrace();
            try {
                tWF_Ctrl.tcpsocket.shutdownOutput();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        try {
            // Sets a 3-second read timeout on the socket.
            tWF_Ctrl.tcpsocket.setSoTimeout(3000);
            OutputStream os = tWF_Ctrl.tcpsocket.getOutputStream();
            tWF_Ctrl.adata[0] = tWF_Ctrl.ePD_Header[0];
            tWF_Ctrl.adata[1] = tWF_Ctrl.ePD_Header[1];
            tWF_Ctrl.adata[2] = tWF_Ctrl.ePD_Header[2];
            tWF_Ctrl.adata[3] = tWF_Ctrl.ePD_Header[3];
            os.write(tWF_Ctrl.adata,0,dlen);
            os.flush();

        } catch (IOException e2) {
            tvdebug.append("Out TCP package Err\n");
            e2.printStackTrace();
            try {
                tWF_Ctrl.tcpsocket.close();
                return false;
            } catch (IOException e4) {
                e4.printStackTrace();
                tvdebug.append("Close TCP Socket Err\n");
                return false;
            }
        }
        // A failed close is only logged. The method still returns true, because the frame was
        // already written.
        try {
            tWF_Ctrl.tcpsocket.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            tvdebug.append("Close TCP Socket Err\n");
        }
        return true;
    }
    /**
     * Runs in two phases. First it sends a 40-byte header frame with the path, length and
     * checksum, then it opens a second connection and streams fileData[0..file_len-1] in chunks of
     * up to 1024 bytes.
     */
    static boolean TCP_SendFile2Flash(String filename, long file_len) {
        long filecs=0;
        // The checksum is the sum of the bytes taken as unsigned values. For example, bytes 41 42
        // FF give 0x182, and a file_len of 0 gives 0.
        for(int i=0;i<file_len;i++){
            filecs = filecs + (fileData[i] & 0xff);
        }
        tvdebug.setText("file_len: "+Integer.toHexString((int) file_len) +", FILE CS: " + Long.toHexString(filecs));
        MCUIMG_CS=filecs;
        // Length and checksum are stored big-endian in adata[5..8] and adata[9..12]. Only the low
        // 32 bits of each reach the device.
        tWF_Ctrl.adata[5] = (byte) (file_len >> 24);
        tWF_Ctrl.adata[6] = (byte) (file_len >> 16);
        tWF_Ctrl.adata[7] = (byte) (file_len >> 8);
        tWF_Ctrl.adata[8] = (byte) file_len;
        tWF_Ctrl.adata[9] = (byte) (filecs >> 24);
        tWF_Ctrl.adata[10] = (byte) (filecs >> 16);
        tWF_Ctrl.adata[11] = (byte) (filecs >> 8);
        tWF_Ctrl.adata[12] = (byte) filecs;
        byte len = (byte)filename.length();
        tWF_Ctrl.adata[16] = len;
        char[] string = filename.toCharArray();

        for (byte i = 1; i <= len; i++) {
            tWF_Ctrl.adata[i + 16] = (byte) string[i - 1];
        }

        tWF_Ctrl.RXD_Flow = 0;
        tWF_Ctrl.adata[4] = '_';
        // If the header frame fails, no data connection is opened.
        if (!Pack_SetupSendPackage((byte) 40)) {
            return false;
        }
        pb1.setProgress(0);
        // Progress is shown against file_len minus 1024 when the file is larger than 1024 bytes.
        // ProgressBar clamps values above its maximum, so the bar is full once the last chunk
        // starts.
        long max_len = file_len;
        if (file_len > 1024) {
            max_len = file_len - 1024;
        }
        pb1.setMax((int)max_len);

        // 800 ms pause between closing the header connection and opening the data connection.
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
                   setup.tvdebug.append("Open TCP Socket...\n");
                   tWF_Ctrl.tcpsocket = new Socket(tWF_Ctrl.Remote_IP, 13577);
               } catch (IOException e3) {
                   setup.tvdebug.append("Open TCP Socket Err\n");
                   e3.printStackTrace();
                   try {
                       tWF_Ctrl.tcpsocket.shutdownOutput();
                       return false;
                   } catch (IOException e) {
                       e.printStackTrace();
                       setup.tvdebug.append("Close TCP Socket Err\n");
                       return false;
                   }
               }

        tWF_Ctrl.stcpx=0;
        // send in 1024-byte chunks until the whole file is out
        for(int lx=1000;lx>0;) {
            if (tWF_Ctrl.stcpx < file_len){
                int slen = 1024;

                if ((file_len - tWF_Ctrl.stcpx) >= 1024) {
                    slen = 1024;
                }
                else {
                    slen = (int)(file_len - tWF_Ctrl.stcpx);
                }
                try {
                    tWF_Ctrl.tcpsocket.setSoTimeout(1000);
                    OutputStream os = tWF_Ctrl.tcpsocket.getOutputStream();
                    os.write(fileData,tWF_Ctrl.stcpx,slen);
                    os.flush();
                } catch (IOException e2) {
                    setup.tvdebug.append("Out TCP package Err\n");
                    e2.printStackTrace();
                    try {
                        tWF_Ctrl.tcpsocket.close();
                        return false;
                    } catch (IOException e4) {
                        e4.printStackTrace();
                        setup.tvdebug.append("Close TCP Socket Err\n");
                        return false;
                    }
                }
                // stcpx is the shared offset of the next unsent byte. It also drives the progress
                // bar.
                tWF_Ctrl.stcpx += slen;
                pb1.setProgress(tWF_Ctrl.stcpx);
            }else{
                try {
                    tWF_Ctrl.tcpsocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                lx=0;

            }


        }

        return true;
    }
    /**
     * Builds a delete request naming filename1 and sends a 60-byte frame. adata[5..15] is not set
     * here and still holds what the last request wrote.
     */
    boolean DelFlashFile(String filename1){
        byte len = (byte)filename1.length();
                    tvdebug.append("Del File: " + filename1 + '\n');
        // The name length goes in adata[16] and the characters from adata[17] on. In a 60-byte
        // frame, names up to 43 characters fit.
        tWF_Ctrl.adata[16] = len;
        char[] string = filename1.toCharArray();

        for (byte i = 1; i <= len; i++) {
            tWF_Ctrl.adata[i + 16] = (byte) string[i - 1];
        }
                    tvdebug.append("TCP Delect File from Flash\n");
        tWF_Ctrl.RXD_Flow = 0;
        tWF_Ctrl.adata[4] = ']';
        return Pack_SetupSendPackage((byte) 60);
    }
    /**
     * Path reported by the file dialog's callback.
     */
    String m_chosen;
    /**
     * Opens SimpleFileDialog in file-open mode with an empty default name. The chosen path arrives
     * in onChosenDir and is stored in m_chosen.
     */
    void OpenDilog(){
        SimpleFileDialog FileOpenDialog =  new SimpleFileDialog(setup.this, "FileOpen",
                "setup",
                new SimpleFileDialog.SimpleFileDialogListener()
                {
                    @Override
                    public void onChosenDir(String chosenDir)
                    {
                        m_chosen = chosenDir;
                    }
                });

        FileOpenDialog.Default_File_Name = "";
        FileOpenDialog.chooseFile_or_Dir();
    }
    /**
     * Loads OpenFileName into the shared 2 MB fileData buffer and records its length. readFully on
     * a file shorter than the buffer ends with an EOFException, which is caught here. The bytes
     * read up to that point stay in fileData. Returns false for a file that cannot be opened or
     * is larger than the buffer.
     */
    static boolean ReadOpenFile(){
        File file = new File(OpenFileName);
        long flen=file.length();
        Open_file_len = flen;
        if (flen > fileData.length) {
            return false;
        }
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        try {
            dis.readFully(fileData);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }
    /**
     * Sends the checksum from the last TCP_SendFile2Flash call (MCUIMG_CS) big-endian in
     * adata[5..8], as a 9-byte frame. The result of the send is not returned.
     */
    static void Get_SFS_CheckSum(){
        tWF_Ctrl.RXD_Flow = 0x25;
        tWF_Ctrl.adata[4] = '%';

        tWF_Ctrl.adata[5] = (byte) (MCUIMG_CS >> 24);
        tWF_Ctrl.adata[6] = (byte) (MCUIMG_CS >> 16);
        tWF_Ctrl.adata[7] = (byte) (MCUIMG_CS >> 8);
        tWF_Ctrl.adata[8] = (byte) MCUIMG_CS;
        Pack_SetupSendPackage((byte) 9);
    }
}
