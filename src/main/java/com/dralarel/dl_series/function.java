/*
 * Edits a device's data-logger schedule, its two digital-output triggers and, when tWF_Ctrl.Sub_ID
 * is 1, its LCD display options, using the static fields of tWF_Ctrl as the shared store. onCreate
 * binds the widgets to static fields, gives the spinners their lists and calls FillFunction, which
 * copies the stored values into the widgets. Each image button runs a write method that reads the
 * widgets back into tWF_Ctrl, fills tWF_Ctrl.adata from index 4 with a command byte and its data,
 * and calls Pack_FuncSendPackage. That method puts the header into bytes 0 to 3, sends the packet
 * over TCP, reads one reply and shows a toast when the reply acknowledges the command.
 */
package com.dralarel.dl_series;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

public class function extends AppCompatActivity {
    public static EditText et_debug;
    /**
     * WriteFunction takes the number before the space and the first letter after it (S, M or H),
     * so "30 Min" becomes 1800 seconds. FillFunction builds text in the same "N Sec/Min/Hr" form
     * and looks it up here, so a stored interval shows only if its label is in this list.
     */
    String[] sel_SamplingInterval = {"5 Sec","10 Sec","15 Sec","30 Sec","1 Min","5 Min","10 Min","15 Min","30 Min","1 Hr","12 Hr","24 Hr"};
    /**
     * WriteDORange reads the leading digit as the sensor type, and FillFunction selects by
     * position, so each entry's digit must equal its index.
     */
    final String[] sel_TriggerSource = {"0: Disable","1: Temperature ℃","2: Temperature ℉","3: Humidity %RH","4: Dew Point ℃","5: Luminance lux"};
    /**
     * Same list without the luminance entry, used when Sub_ID is 1; indices still match the
     * leading digits.
     */
    final String[] sel_TriggerSource1 = {"0: Disable","1: Temperature ℃","2: Temperature ℉","3: Humidity %RH","4: Dew Point ℃"};
    /**
     * WriteDORange stores the leading digit, turning 1 into 5, and FillFunction shows any non-zero
     * stored type as index 1.
     */
    final String[] sel_OutputMode = {"0: Latch","1: Momentary"};

    /**
     * Write_SetLCDCtrl parses only the first character of the chosen label, so every label here
     * must start with a one-digit number; FillFunction finds the entry by building "%d Sec".
     */
    final String[] sel_SlideInterval = {"1 Sec","2 Sec","3 Sec","5 Sec"};
    /**
     * One adapter is shared by both trigger-source spinners, so DO0 and DO1 always offer the same
     * list.
     */
    public static  ArrayAdapter<String> itemList2;
    // Write Function Page
    public static CheckBox fcb1,fcb2,fcb3,fcb4,fcb5,fcb6,fcb7;
    public static RadioButton frb1,frb2,frb3,frb4;
    public static ImageButton fib1,fib2,fib3;
    public static TextView ftv1,ftv2,ftv3,ftv4,ftv5,ftv6;
    public static EditText fet1,fet2,fet3,fet4;
    public static Spinner fsp1,fsp2,fsp3,fsp4,fsp5,fsp6;
    public static Context context1;
    public static String Date_Str,Time_Str;
    public static InetAddress      ipaddr_array1;
    public static String  HTML_CFG_Header_str = "3577";
    /**
     * Count returned by the last read in Pack_FuncSendPackage; -1 if the stream ended before any
     * byte came.
     */
    public int rxacklen;
    public static final byte [] HTML_CFG_Header = {0x33, 0x35, 0x37, 0x37};

    Toolbar ActionBarToolbar2;

    private static final int READ_REQUEST_CODE = 42;
    private static final int WRITE_REQUEST_CODE = 43;
    String fName;

    public static final byte   Func_TrigENA_Offset = 0;
    public static final byte   Func_TrigDOEna_Offset = 8;
    public static final byte   Func_TrigDACEna_Offset = 16;

    public static String txtcfg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function);

        // The widgets go into static fields that FillFunction and the write methods read, so they
        // must be bound before any of those run.
        et_debug = (EditText) findViewById(R.id.editText11);
        fcb1 = (CheckBox) findViewById(R.id.fcheckBox1);
        fcb2 = (CheckBox) findViewById(R.id.fcheckBox2);
        fcb3 = (CheckBox) findViewById(R.id.fcheckBox3);
        fcb4 = (CheckBox) findViewById(R.id.fcheckBox4);
        fcb5 = (CheckBox) findViewById(R.id.fcheckBox5);
        fcb6 = (CheckBox) findViewById(R.id.fcheckBox6);
        fcb7 = (CheckBox) findViewById(R.id.fcheckBox7);

        fib1 = (ImageButton)findViewById(R.id.fimageButton1);
        fib2 = (ImageButton)findViewById(R.id.fimageButton2);
        fib3 = (ImageButton)findViewById(R.id.fimageButton3);

        frb1 = (RadioButton)findViewById(R.id.fradioButton1);
        frb2 = (RadioButton)findViewById(R.id.fradioButton2);
        frb3 = (RadioButton)findViewById(R.id.fradioButton3);
        frb4 = (RadioButton)findViewById(R.id.fradioButton4);

        ftv1 = (TextView)findViewById(R.id.ftextView21);
        ftv2 = (TextView)findViewById(R.id.ftextView22);
        ftv3 = (TextView)findViewById(R.id.ftextView23);
        ftv4 = (TextView)findViewById(R.id.ftextView24);

        ftv5 = (TextView)findViewById(R.id.ftextView15);
        ftv6 = (TextView)findViewById(R.id.ftextView16);

        fet1 = (EditText) findViewById(R.id.editText12);
        fet2 = (EditText) findViewById(R.id.editText13);
        fet3 = (EditText) findViewById(R.id.editText14);
        fet4 = (EditText) findViewById(R.id.editText15);
        fsp1 = (Spinner) findViewById(R.id.fspinner1);
        fsp2 = (Spinner) findViewById(R.id.fspinner2);
        fsp3 = (Spinner) findViewById(R.id.fspinner3);
        fsp4 = (Spinner) findViewById(R.id.fspinner4);
        fsp5 = (Spinner) findViewById(R.id.fspinner5);
        fsp6 = (Spinner) findViewById(R.id.fspinner6);


        //Action bar
        ActionBarToolbar2 = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(ActionBarToolbar2);
        // getSupportActionBar returns the toolbar set on the line above, so it is not null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBarToolbar2.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up navigation starts tWF_Ctrl with a new Intent instead of finishing this
                // activity.
                startActivity(new Intent(getApplicationContext(), tWF_Ctrl.class));
            }
        });

        ArrayAdapter<String> itemList = new ArrayAdapter<String>(this, R.layout.spinner_item, sel_SamplingInterval);
        fsp1.setAdapter(itemList);

        // Sub_ID 1 gets the list without luminance (type 5) for both DO trigger spinners.
        if(tWF_Ctrl.Sub_ID ==1 ){
            itemList2 = new ArrayAdapter<String>(this, R.layout.spinner_item,sel_TriggerSource1);
        }else{
            itemList2 = new ArrayAdapter<String>(this, R.layout.spinner_item,sel_TriggerSource);
        }
        fsp2.setAdapter(itemList2);
        fsp4.setAdapter(itemList2);

        ArrayAdapter<String> itemList3 = new ArrayAdapter<String>(this, R.layout.spinner_item,sel_OutputMode);
        fsp3.setAdapter(itemList3);
        fsp5.setAdapter(itemList3);

        ArrayAdapter<String> itemList4 = new ArrayAdapter<String>(this, R.layout.spinner_item,sel_SlideInterval);
        fsp6.setAdapter(itemList4);

        ftv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item 1 sends the picked date to ftv1 (logging start); item 2 below sends it to
                // ftv3 (logging stop).
                GetDate(1);   //Item = 1
            }
        });
        ftv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item 1 sends the picked time to ftv2; item 2 below sends it to ftv4.
                GetTime(1);   //Item = 1
            }
        });

        ftv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetDate(2);   //Item = 2
            }
        });
        ftv4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetTime(2);   //Item = 2
            }
        });

        fib1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox state is passed in as 1 or 0; WriteFunction reads every other
                // setting from the widgets itself.
                if (fcb1.isChecked()){
                    WriteFunction((byte)1);
                }else {
                    WriteFunction((byte)0);
                }
            }
        });

        fib2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WriteDORange();
            }
        });

        fib3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The LCD packet is built only for Sub_ID 1; for other devices FillFunction also
                // hides this button.
                if(tWF_Ctrl.Sub_ID ==1 ) {
                    Write_SetLCDCtrl();
                }
            }
        });

        // Runs after every adapter is set, because setSelection and Spinner_GetIndex need the
        // spinner items.
        FillFunction();

        context1 = getApplication().getApplicationContext();
    } //protected void onCreate

    /**
     * Returns the position of the first item whose text equals myString, ignoring case, so "5 min"
     * finds "5 Min" at index 4. No match and a null myString both give 0, the first item.
     */
    private int Spinner_GetIndex(Spinner spinner, String myString){
        int index = 0;
        for (int i=0;i<spinner.getCount();i++){
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)){
                index = i;
                break;
            }
        }

        return index;
    }
    /**
     * Copies tWF_Ctrl's stored data-logger, DO-range and LCD settings into the widgets;
     * WriteFunction, WriteDORange and Write_SetLCDCtrl read them back with matching formats.
     */
    void FillFunction(){

        //checkBox1: DataLogger Enable
        if (tWF_Ctrl.DLogEna == 1 ) {
            fcb1.setChecked(true);
        }else{
            fcb1.setChecked(false);
        }

        //Scheduler
        if (tWF_Ctrl.DLog_Booking == 1 ) {
            // Setting one radio button of a pair implies the other is cleared only if both share a
            // RadioGroup in the layout; the code itself sets just one.
            frb2.setChecked(true);
        }else{
            frb1.setChecked(true);
        }

        //Overwrite option
        if (tWF_Ctrl.DLog_OverWrite == 1 ) {
            frb3.setChecked(true);
        }else{
            frb4.setChecked(true);
        }

        //Set the Date label
        ftv1.setText(  String.format("20%02X/%02X/%02X", (byte) (tWF_Ctrl.DLog_OnDate >> 16 & 0xff),(byte) (tWF_Ctrl.DLog_OnDate >> 8 & 0xff) ,(byte) (tWF_Ctrl.DLog_OnDate  & 0xff) ) );
        ftv2.setText(  String.format("%02X:%02X:%02X", (byte) (tWF_Ctrl.DLog_OnTime >> 16 & 0xff),(byte) (tWF_Ctrl.DLog_OnTime >> 8 & 0xff) ,(byte) (tWF_Ctrl.DLog_OnTime  & 0xff) ) );
        ftv3.setText(  String.format("20%02X/%02X/%02X", (byte) (tWF_Ctrl.DLog_OffDate >> 16 & 0xff),(byte) (tWF_Ctrl.DLog_OffDate >> 8 & 0xff) ,(byte) (tWF_Ctrl.DLog_OffDate  & 0xff) ) );
        ftv4.setText(  String.format("%02X:%02X:%02X", (byte) (tWF_Ctrl.DLog_OffTime >> 16 & 0xff),(byte) (tWF_Ctrl.DLog_OffTime >> 8 & 0xff) ,(byte) (tWF_Ctrl.DLog_OffTime  & 0xff) ) );

        // Stays null when the interval is 1 second or less, and Spinner_GetIndex then selects
        // index 0, "5 Sec".
        String  tempLogInterval = null;
        // Picks the largest whole unit by integer division, so 7200 gives "2 Hr", 300 gives "5
        // Min" and 90 gives "1 Min", which selects the 60-second entry instead of 90.
        if ( tWF_Ctrl.DLogTimeInterval >= 3600)
        {
            tempLogInterval = Integer.toString(tWF_Ctrl.DLogTimeInterval / 3600) + " Hr";
        }else if (tWF_Ctrl.DLogTimeInterval >= 60) {
            tempLogInterval = Integer.toString(tWF_Ctrl.DLogTimeInterval / 60) + " Min";
        }else if (tWF_Ctrl.DLogTimeInterval > 1){
            tempLogInterval = Integer.toString(tWF_Ctrl.DLogTimeInterval) + " Sec";
        }

        //DataLogger Interval
        fsp1.setSelection(Spinner_GetIndex(fsp1, tempLogInterval));

        //DO0
        fsp2.setSelection(tWF_Ctrl.DL_DO0_SenType);
        // WriteDORange stores momentary as 5, so any non-zero type maps back to index 1,
        // "Momentary".
        fsp3.setSelection((tWF_Ctrl.DL_DO0_OutType > 0) ? 1 : 0);

        //DO1
        fsp4.setSelection(tWF_Ctrl.DL_DO1_SenType);
        fsp5.setSelection((tWF_Ctrl.DL_DO1_OutType > 0) ? 1 : 0);

        //DO0 Range
        fet1.setText(String.format(Locale.US, "%.1f", tWF_Ctrl.DL_DO0_Low));
        fet2.setText(String.format(Locale.US, "%.1f", tWF_Ctrl.DL_DO0_Hi));

        //DO1 Range
        fet3.setText(String.format(Locale.US, "%.1f", tWF_Ctrl.DL_DO1_Low));
        fet4.setText(String.format(Locale.US, "%.1f", tWF_Ctrl.DL_DO1_Hi));


        if( tWF_Ctrl.Sub_ID == 1){
            ftv5.setVisibility(View.VISIBLE);
            ftv6.setVisibility(View.VISIBLE);

            fcb2.setVisibility(View.VISIBLE);
            fcb3.setVisibility(View.VISIBLE);
            fcb4.setVisibility(View.VISIBLE);
            fcb5.setVisibility(View.VISIBLE);
            fcb6.setVisibility(View.VISIBLE);
            fcb7.setVisibility(View.VISIBLE);
            fsp6.setVisibility(View.VISIBLE);

            fib3.setVisibility(View.VISIBLE);

            //fsp6
            if (tWF_Ctrl.DL_LCD_Interval==0){
                tWF_Ctrl.DL_LCD_Interval=2;  //2 Sec
            }
            fsp6.setSelection(Spinner_GetIndex(fsp6, String.format("%d Sec",tWF_Ctrl.DL_LCD_Interval)));

            // Each bit of DL_LCD_Ctrl maps to one checkbox: 0x01 fcb6, 0x02 fcb7, 0x04 fcb2, 0x08
            // fcb4, 0x10 fcb3, 0x20 fcb5. Write_SetLCDCtrl uses the same mapping, so reading and
            // writing agree.
            if ((tWF_Ctrl.DL_LCD_Ctrl & 0x01) != 0 ) {
                fcb6.setChecked(true);
            }else{
                fcb6.setChecked(false);
            }
            if ((tWF_Ctrl.DL_LCD_Ctrl & 0x02) != 0 ) {
                fcb7.setChecked(true);
            }else{
                fcb7.setChecked(false);
            }
            if ((tWF_Ctrl.DL_LCD_Ctrl & 0x04) != 0 ) {
                fcb2.setChecked(true);
            }else{
                fcb2.setChecked(false);
            }
            if ((tWF_Ctrl.DL_LCD_Ctrl & 0x08) != 0 ) {
                fcb4.setChecked(true);
            }else{
                fcb4.setChecked(false);
            }
            if ((tWF_Ctrl.DL_LCD_Ctrl & 0x10) != 0 ) {
                fcb3.setChecked(true);
            }else{
                fcb3.setChecked(false);
            }
            if ((tWF_Ctrl.DL_LCD_Ctrl & 0x20) != 0 ) {
                fcb5.setChecked(true);
            }else{
                fcb5.setChecked(false);
            }
        }else{
            // INVISIBLE hides the LCD controls but keeps their space in the layout.
            ftv5.setVisibility(View.INVISIBLE);
            ftv6.setVisibility(View.INVISIBLE);

            fcb2.setVisibility(View.INVISIBLE);
            fcb3.setVisibility(View.INVISIBLE);
            fcb4.setVisibility(View.INVISIBLE);
            fcb5.setVisibility(View.INVISIBLE);
            fcb6.setVisibility(View.INVISIBLE);
            fcb7.setVisibility(View.INVISIBLE);
            fsp6.setVisibility(View.INVISIBLE);

            fib3.setVisibility(View.INVISIBLE);
        }
    }



    /**
     * Shows a date-picker dialog; its Set button writes "YYYY/MM/DD" to ftv1 for item 1 or ftv3
     * for item 2, and any other item only logs. That layout matches FillFunction's "20YY/MM/DD",
     * so WriteFunction can cut both at the same offsets.
     */
    public void GetDate(int item)
    {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.date_picker, null);

        Button dateSet = (Button) dialogView.findViewById(R.id.date_set);
        dateSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
                // DatePicker months run from 0, hence the +1; the year keeps all four digits, and
                // WriteFunction later keeps only its last two.
                Date_Str =  String.format("%02d", datePicker.getYear())+ "/" +
                        String.format("%02d", datePicker.getMonth()+1)+ "/" +
                        String.format("%02d", datePicker.getDayOfMonth());

                // item is read inside the listener, so it must stay effectively final.
                et_debug.append( "Item:"+Integer.toString(item)  + "Date=> " + Date_Str + "\n");

                switch (item){
                    case 1:
                        ftv1.setText(Date_Str);
                        break;
                    case 2:
                        ftv3.setText(Date_Str);
                }

                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * Shows a time-picker dialog; its Set button writes "HH:MM:00" to ftv2 for item 1 or ftv4 for
     * item 2. Seconds are always "00" because only hour and minute are picked.
     */
    public void GetTime(int item)
    {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.time_picker, null);

        Button timeSet = (Button) dialogView.findViewById(R.id.time_set);
        timeSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                TimePicker timePicker = (TimePicker)dialogView.findViewById(R.id.time_picker);
                // getCurrentHour gives 0 to 23, so the label always holds a 24-hour time.
                Time_Str = String.format("%02d", timePicker.getCurrentHour()) + ":" +
                        String.format("%02d", timePicker.getCurrentMinute()) + ":" + "00";

                et_debug.append( "Item:"+Integer.toString(item)  + "Time=> " + Time_Str + "\n");

                switch (item){
                    case 1:
                        ftv2.setText(Time_Str);
                        break;
                    case 2:
                        ftv4.setText(Time_Str);
                        break;
                }
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * Builds the 0xD7 data-logger packet from dlg, the radio buttons, the interval spinner and the
     * four date and time labels, stores each value in tWF_Ctrl, then sends 23 bytes and waits for
     * the reply.
     */
    void WriteFunction(byte dlg) {
            //DataLogger enable, disable
            if (dlg ==1 ){
                tWF_Ctrl.DLogEna  = 1;
            }else{
                tWF_Ctrl.DLogEna  = 0;
            }

            //DataBooking option
            if (frb2.isChecked()){
                tWF_Ctrl.DLog_Booking = 1;     //Booking on
            }else{
                tWF_Ctrl.DLog_Booking = 0;     //Free Run
            }

            //Overwrite option
            if (frb3.isChecked()){
                tWF_Ctrl.DLog_OverWrite = 1;
            }else{
                tWF_Ctrl.DLog_OverWrite = 0;
            }

            // The label is scanned up to the first space: the text before it is the number and the
            // first letter after it the unit. For "15 Min" the space is at index 2, the number is
            // "15", the unit 'M', so the interval becomes 900 seconds.
            String  tempLogInterval = fsp1.getSelectedItem().toString();  //Interval Time:
            byte    tempLogIntervalLength = (byte)tempLogInterval.length();
            String  tempLogIntervalData;
            byte    tempLogIntervalByteData = 0;

            et_debug.append("fsp1:" + tempLogInterval + ", len:"+Integer.toString(tempLogIntervalLength) + "\n");

            //parse the Interval Time:
            while(tempLogIntervalByteData < tempLogIntervalLength) //#bytes
            {
                int tmpIndex = tempLogIntervalByteData + 1;    // like Byte MID
                tempLogIntervalData = tempLogInterval.substring(tempLogIntervalByteData, tmpIndex);
                char c1 = tempLogIntervalData.charAt(0);

                et_debug.append("Byte["+Integer.toString(tempLogIntervalByteData) +"]: "+ tempLogIntervalData  + Integer.toString(c1) + "\n");
                if(c1 != ' ')    //Interval Time includes space ?
                {
                    tempLogIntervalByteData++;

                }else {
                    tempLogIntervalData = tempLogInterval.substring(0, tempLogIntervalByteData);

                    // tmpIndex is one past the space, so this takes exactly one character, the
                    // first letter of the unit.
                    char TimeType = tempLogInterval.substring(tmpIndex,tempLogIntervalByteData+2 ).charAt(0);
                    if (TimeType  == 'M'){ //M : Min
                        tWF_Ctrl.DLogTimeInterval = Integer.parseInt(tempLogIntervalData) * 60;
                    }else if (TimeType == 'H'){ //H : Hour
                        tWF_Ctrl.DLogTimeInterval = Integer.parseInt(tempLogIntervalData) * 3600;
                    }else{ //S : Sec
                        tWF_Ctrl.DLogTimeInterval = Integer.parseInt(tempLogIntervalData);
                    }
                    break;
                }
            }//while end

        String  tempDateTime =  ftv1.getText().toString();
        // Keeps the digit pairs at fixed offsets, "YY" from 2, "MM" from 5, "DD" from 8, and reads
        // them as hex, so each two-digit number lands in its own byte as BCD. A label that does
        // not match the layout throws here.
        tempDateTime = tempDateTime.substring(2,4) + tempDateTime.substring(5,7) + tempDateTime.substring(8,10);
        // Date labels come either from FillFunction or GetDate, both in the "....YY/MM/DD" layout
        // these offsets assume.
        tWF_Ctrl.DLog_OnDate = Integer.parseInt(tempDateTime, 16);
        et_debug.append("DLog_OnDate=> " + Integer.toString(tWF_Ctrl.DLog_OnDate) + "\n");

        tempDateTime =  ftv2.getText().toString();
        // "08:30:00" becomes "083000", parsed as hex to 0x083000, which the debug line prints as
        // 536576.
        tempDateTime = tempDateTime.substring(0,2) + tempDateTime.substring(3,5) + tempDateTime.substring(6,8);
        tWF_Ctrl.DLog_OnTime = Integer.parseInt(tempDateTime, 16);
        et_debug.append("DLog_OnTime=> " + Integer.toString(tWF_Ctrl.DLog_OnTime) + "\n");

        tempDateTime =  ftv3.getText().toString();
        tempDateTime = tempDateTime.substring(2,4) + tempDateTime.substring(5,7) + tempDateTime.substring(8,10);
        tWF_Ctrl.DLog_OffDate = Integer.parseInt(tempDateTime, 16);
        et_debug.append("DLog_OffDate=> " + Integer.toString(tWF_Ctrl.DLog_OffDate) + "\n");

        tempDateTime =  ftv4.getText().toString();
        tempDateTime = tempDateTime.substring(0,2) + tempDateTime.substring(3,5) + tempDateTime.substring(6,8);
        tWF_Ctrl.DLog_OffTime = Integer.parseInt(tempDateTime, 16);
        et_debug.append("DLog_OffTime=> " + Integer.toString(tWF_Ctrl.DLog_OffTime) + "\n");

        et_debug.append("Set_Func_Cfg");
        // Packet layout: [4] command 0xD7, [5] enable, [6] booking, [7] overwrite, [8..10] start
        // date, [11..13] start time, [14..16] stop date, [17..19] stop time, [20..22] interval.
        // Bytes 0 to 3 are filled with the header by Pack_FuncSendPackage.
        tWF_Ctrl.adata[4] = (byte)0xD7;
        tWF_Ctrl.adata[5] = tWF_Ctrl.DLogEna;
        tWF_Ctrl.adata[6] = tWF_Ctrl.DLog_Booking;
        tWF_Ctrl.adata[7] = tWF_Ctrl.DLog_OverWrite;

        //Date: YY MM DD
        tWF_Ctrl.adata[8] = (byte) (tWF_Ctrl.DLog_OnDate >> 16 & 0xff);
        tWF_Ctrl.adata[9] = (byte) (tWF_Ctrl.DLog_OnDate >> 8 & 0xff);
        tWF_Ctrl.adata[10] = (byte) (tWF_Ctrl.DLog_OnDate & 0xff);
        //Time: HH MM SS
        tWF_Ctrl.adata[11] = (byte) (tWF_Ctrl.DLog_OnTime >> 16 & 0xff);
        tWF_Ctrl.adata[12] = (byte) (tWF_Ctrl.DLog_OnTime >> 8 & 0xff);
        tWF_Ctrl.adata[13] = (byte) (tWF_Ctrl.DLog_OnTime & 0xff);
        //Date: YY MM DD
        tWF_Ctrl.adata[14] = (byte) (tWF_Ctrl.DLog_OffDate >> 16 & 0xff);
        tWF_Ctrl.adata[15] = (byte) (tWF_Ctrl.DLog_OffDate >> 8 & 0xff);
        tWF_Ctrl.adata[16] = (byte) (tWF_Ctrl.DLog_OffDate & 0xff);
        //Time: HH MM SS
        tWF_Ctrl.adata[17] = (byte) (tWF_Ctrl.DLog_OffTime >> 16 & 0xff);
        tWF_Ctrl.adata[18] = (byte) (tWF_Ctrl.DLog_OffTime >> 8 & 0xff);
        tWF_Ctrl.adata[19] = (byte) (tWF_Ctrl.DLog_OffTime & 0xff);

        // The interval goes high byte first in 24 bits, so values up to 0xFFFFFF fit; the largest
        // label, 24 Hr, is 86400 seconds (0x015180).
        tWF_Ctrl.adata[20] = (byte) (tWF_Ctrl.DLogTimeInterval >> 16 & 0xff);
        tWF_Ctrl.adata[21] = (byte) (tWF_Ctrl.DLogTimeInterval >> 8 & 0xff);
        tWF_Ctrl.adata[22] = (byte) (tWF_Ctrl.DLogTimeInterval & 0xff);


        // 23 counts the 4 header bytes plus the 19 bytes set above.
        Pack_FuncSendPackage( (byte)(23),true );

    }//WriteFunction

    /**
     * Builds the 0xD6 packet for both digital outputs: sensor type, output type and low and high
     * trigger limits each. The limits are checked against the sensor's range first, and the first
     * failed check shows a toast and returns before anything is sent.
     */
    void WriteDORange(){
        float DL_DO_Low,DL_DO_Hi;

        //DO0 SenType ID
        tWF_Ctrl.DL_DO0_SenType = (byte)Integer.parseInt(fsp2.getSelectedItem().toString().substring(0,1));
        tWF_Ctrl.DL_DO0_OutType = (byte)Integer.parseInt(fsp3.getSelectedItem().toString().substring(0,1));
        // A selected output mode of 1 (Momentary) is stored as 5; 0 (Latch) stays 0.
        tWF_Ctrl.DL_DO0_OutType = (byte) ((tWF_Ctrl.DL_DO0_OutType > 0)?5:tWF_Ctrl.DL_DO0_OutType);

        //Valid range for the selected sensor type

        switch (tWF_Ctrl.DL_DO0_SenType){
            case 1: //Temperature ℃
                DL_DO_Low = -20.0F;
                DL_DO_Hi  =  60.0F;
                break;
            case 2: //Temperature ℉
                DL_DO_Low =  -4.0F;
                DL_DO_Hi  = 140.0F;
                break;
            case 3: //Humidity %RH
                DL_DO_Low = 0;
                DL_DO_Hi  =  100;
                break;
            case 4: //Dew Point ℃
                DL_DO_Low = -63.0F;
                DL_DO_Hi  =  60;
                break;
            case 5: //Luminance lux
                DL_DO_Low = 0;
                DL_DO_Hi  =  1000000;
                break;
            default: //Disable = 0
                DL_DO_Low = 0;
                DL_DO_Hi  =  0;
                tWF_Ctrl.DL_DO0_SenType   = 0;
                break;
        }

        // A field that fails to parse shows a toast and keeps 0.0, and that 0.0 still goes through
        // the range checks.
        float temp0 = 0.0F;
        float temp1 = 0.0F;

        // When DO0 is disabled its limits are not read, and the earlier values in tWF_Ctrl are
        // sent unchanged.
        if (tWF_Ctrl.DL_DO0_SenType > 0){

            try {
                temp0 =  Float.parseFloat(fet1.getText().toString());
            } catch (NumberFormatException ne) {
                Toast.makeText(this, "DO0 Lower to Float Exception error", Toast.LENGTH_LONG).show();
            }

            try {
                temp1 =  Float.parseFloat(fet2.getText().toString());
            } catch (NumberFormatException ne) {
                Toast.makeText(this, "DO0 Upper to Float Exception error", Toast.LENGTH_LONG).show();
            }
            //Limit the Float to 1 decimal digit
            float temp00 = Float.parseFloat(String.format(Locale.US, "%.1f", temp0));
            float temp11 = Float.parseFloat(String.format(Locale.US, "%.1f", temp1));

            // The low limit must lie inside the sensor range and the high limit between the low
            // limit and the range top; with Celsius temperature, low 30 and high 25 fails the
            // second check.
            boolean range0 = (temp00 >= DL_DO_Low) & (temp00 <=  DL_DO_Hi);
            boolean range1 = (temp11 >= temp00) & (temp11 <=  DL_DO_Hi);
            if (!range0) {
                Toast.makeText(this, "DO0 Lower Range Error!!", Toast.LENGTH_LONG).show();
                // The sensor and output types set above are already stored in tWF_Ctrl when this
                // returns.
                return;
            }

            if (!range1) {
                Toast.makeText(this, "DO0 Upper Range Error!!", Toast.LENGTH_LONG).show();
                return;
            }
            tWF_Ctrl.DL_DO0_Low = temp00;
            tWF_Ctrl.DL_DO0_Hi  = temp11;
        }



        // DO1 is parsed and checked the same way as DO0; if DO1 fails, DO0's new limits are
        // already stored but nothing is sent.
        tWF_Ctrl.DL_DO1_SenType = (byte)Integer.parseInt(fsp4.getSelectedItem().toString().substring(0,1));
        tWF_Ctrl.DL_DO1_OutType = (byte)Integer.parseInt(fsp5.getSelectedItem().toString().substring(0,1));
        tWF_Ctrl.DL_DO1_OutType = (byte) ((tWF_Ctrl.DL_DO1_OutType > 0)?5:tWF_Ctrl.DL_DO1_OutType);

        switch (tWF_Ctrl.DL_DO1_SenType){
            case 1: //Temperature ℃
                DL_DO_Low = -20.0F;
                DL_DO_Hi  =  60.0F;
                break;
            case 2: //Temperature ℉
                DL_DO_Low =  -4.0F;
                DL_DO_Hi  = 140.0F;
                break;
            case 3: //Humidity %RH
                DL_DO_Low = 0;
                DL_DO_Hi  =  100;
                break;
            case 4: //Dew Point ℃
                DL_DO_Low = -63.0F;
                DL_DO_Hi  =  60  ;
                break;
            case 5: //Luminance lux
                DL_DO_Low = 0;
                DL_DO_Hi  =  1000000;
                break;
            default: //Disable:0
                DL_DO_Low = 0;
                DL_DO_Hi  =  0;
                tWF_Ctrl.DL_DO1_SenType   = 0;
                break;
        }

        if (tWF_Ctrl.DL_DO1_SenType > 0){
            temp0 = 0.0F;
            temp1 = 0.0F;
            try {
                temp0 =  Float.parseFloat(fet3.getText().toString());
            } catch (NumberFormatException ne) {
                Toast.makeText(this, "DO1 Lower to Float Exception error", Toast.LENGTH_LONG).show();
            }

            try {
                temp1 =  Float.parseFloat(fet4.getText().toString());
            } catch (NumberFormatException ne) {
                Toast.makeText(this, "DO1 Upper to Float Exception error", Toast.LENGTH_LONG).show();
            }
            //Limit the Float to 1 decimal digit
            float temp00 = Float.parseFloat(String.format(Locale.US, "%.1f", temp0));
            float temp11 = Float.parseFloat(String.format(Locale.US, "%.1f", temp1));

            boolean range0 = (temp00 >= DL_DO_Low) & (temp00 <=  DL_DO_Hi);
            boolean range1 = (temp11 >= temp00) & (temp11 <=  DL_DO_Hi);
            if (!range0) {
                Toast.makeText(this, "DO1 Lower Range Error!!", Toast.LENGTH_LONG).show();
                return;
            }

            if (!range1) {
                Toast.makeText(this, "DO1 Upper Range Error!!", Toast.LENGTH_LONG).show();
                return;
            }
            tWF_Ctrl.DL_DO1_Low = temp00;
            tWF_Ctrl.DL_DO1_Hi  = temp11;
        }

        et_debug.append("DO Set_Range_Cfg");
        // Packet layout: [4] command 0xD6, [5] DO0 sensor, [6] DO0 output, [7..10] DO0 low,
        // [11..14] DO0 high, [15] DO1 sensor, [16] DO1 output, [17..20] DO1 low, [21..24] DO1
        // high.
        tWF_Ctrl.adata[4] = (byte)0xD6;

        tWF_Ctrl.adata[5] = tWF_Ctrl.DL_DO0_SenType;
        tWF_Ctrl.adata[6] = tWF_Ctrl.DL_DO0_OutType;

        // A new ByteBuffer is big-endian, so each float goes out as its IEEE 754 bits, most
        // significant byte first.
        byte [] bytesDO0_Low = ByteBuffer.allocate(4).putFloat( tWF_Ctrl.DL_DO0_Low).array();
        tWF_Ctrl.adata[7] = bytesDO0_Low[0];
        tWF_Ctrl.adata[8] = bytesDO0_Low[1];
        tWF_Ctrl.adata[9] = bytesDO0_Low[2];
        tWF_Ctrl.adata[10] = bytesDO0_Low[3];

        byte [] bytesDO0_Hi  = ByteBuffer.allocate(4).putFloat( tWF_Ctrl.DL_DO0_Hi).array();
        tWF_Ctrl.adata[11] = bytesDO0_Hi[0];
        tWF_Ctrl.adata[12] = bytesDO0_Hi[1];
        tWF_Ctrl.adata[13] = bytesDO0_Hi[2];
        tWF_Ctrl.adata[14] = bytesDO0_Hi[3];

        tWF_Ctrl.adata[15] = tWF_Ctrl.DL_DO1_SenType;
        tWF_Ctrl.adata[16] = tWF_Ctrl.DL_DO1_OutType;
        byte [] bytesDO1_Low = ByteBuffer.allocate(4).putFloat( tWF_Ctrl.DL_DO1_Low).array();
        tWF_Ctrl.adata[17] = bytesDO1_Low[0];
        tWF_Ctrl.adata[18] = bytesDO1_Low[1];
        tWF_Ctrl.adata[19] = bytesDO1_Low[2];
        tWF_Ctrl.adata[20] = bytesDO1_Low[3];

        byte [] bytesDO1_Hi  = ByteBuffer.allocate(4).putFloat( tWF_Ctrl.DL_DO1_Hi).array();
        tWF_Ctrl.adata[21] = bytesDO1_Hi[0];
        tWF_Ctrl.adata[22] = bytesDO1_Hi[1];
        tWF_Ctrl.adata[23] = bytesDO1_Hi[2];
        tWF_Ctrl.adata[24] = bytesDO1_Hi[3];

        // 25 counts the 4 header bytes plus bytes 4 to 24.
        Pack_FuncSendPackage( (byte)(25), true);
    }

    /**
     * Builds the 8-byte LCD packet from the slide-interval spinner and the six checkboxes, using
     * the bit mapping that FillFunction reads.
     */
    void Write_SetLCDCtrl(){
        // Only the first character is parsed, so "3 Sec" becomes 3; this relies on every label
        // starting with a one-digit number.
        tWF_Ctrl.DL_LCD_Interval = (byte)Integer.parseInt(fsp6.getSelectedItem().toString().substring(0,1));

        // Cleared first so that an unchecked box leaves its bit at 0 instead of keeping an old
        // value.
        tWF_Ctrl.DL_LCD_Ctrl = 0;
        if (fcb6.isChecked()) {
            tWF_Ctrl.DL_LCD_Ctrl |= 0x01;
        }
        if (fcb7.isChecked()) {
            tWF_Ctrl.DL_LCD_Ctrl |= 0x02;
        }
        if (fcb2.isChecked()) {
            tWF_Ctrl.DL_LCD_Ctrl |= 0x04;
        }
        if (fcb4.isChecked()) {
            tWF_Ctrl.DL_LCD_Ctrl |= 0x08;
        }
        if (fcb3.isChecked()) {
            tWF_Ctrl.DL_LCD_Ctrl |= 0x10;
        }
        if (fcb5.isChecked()) {
            tWF_Ctrl.DL_LCD_Ctrl |= 0x20;
        }

        tWF_Ctrl.adata[4] = 0x33; //Write LCD Display Control
        // The reply check in Pack_FuncSendPackage expects this sub-code back in Rxbuf[6].
        tWF_Ctrl.adata[5] = 0x20;
        tWF_Ctrl.adata[6] = tWF_Ctrl.DL_LCD_Ctrl;
        tWF_Ctrl.adata[7] = tWF_Ctrl.DL_LCD_Interval;  //unit sec
        Pack_FuncSendPackage( (byte)(8), true);

    }
    /**
     * Sends the first slen bytes of tWF_Ctrl.adata to tWF_Ctrl.Remote_IP on TCP port 13577 and,
     * when rxfg is true, reads one reply and shows a toast if it acknowledges the command. Callers
     * fill adata from index 4 and count the 4 header bytes in slen. Every failure path returns
     * without telling the caller.
     */
    void Pack_FuncSendPackage( byte slen, boolean rxfg ) {

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // In any state other than enabled, nothing is sent.
        if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            return ;    //wifi not enabled, return
        }

        try {
            // A failure here only logs "Err 1" and goes on, since the connection below is made
            // from Remote_IP.
            ipaddr_array1 = InetAddress.getByAddress(tWF_Ctrl.Remote_IP_Addr);
        } catch (UnknownHostException e) {
            et_debug.append("Err 1");
            e.printStackTrace();
        }

        try {
            // The constructor blocks until it connects; if it fails, nothing is sent and the
            // socket field is not replaced.
            tWF_Ctrl.tcpsocket = new Socket(tWF_Ctrl.Remote_IP , 13577 );
        } catch (IOException e) {
            et_debug.append("Busy, Open  Socket Err\n");
            return ;
        }

        try {
            // Later reads wait at most 5 seconds; a timeout is caught below and ends the call
            // without a message.
            tWF_Ctrl.tcpsocket.setSoTimeout(5000);
            OutputStream out = tWF_Ctrl.tcpsocket.getOutputStream();    //開啟輸出管道

            // The header is written last, just before sending, so callers only set bytes from
            // index 4 on.
            tWF_Ctrl.adata[0] = tWF_Ctrl.ePD_Header[0];
            tWF_Ctrl.adata[1] = tWF_Ctrl.ePD_Header[1];
            tWF_Ctrl.adata[2] = tWF_Ctrl.ePD_Header[2];
            tWF_Ctrl.adata[3] = tWF_Ctrl.ePD_Header[3];
            out.write(tWF_Ctrl.adata, 0, slen);
            out.flush();

        } catch (IOException e) {
            et_debug.append("Out TCP package Err\n");
            e.printStackTrace();
            try {
                // After a write error the socket is closed here, because the finally block below
                // covers only the reply path.
                tWF_Ctrl.tcpsocket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
                et_debug.append("Close TCP Socket Err\n");
                return ;
            }
            return ;
        }

        if (rxfg){
            try {

                BufferedInputStream buffer = new BufferedInputStream(tWF_Ctrl.tcpsocket.getInputStream());

                // A single read; a reply split across several TCP segments is only partly read.
                // The socket is closed in the finally below, whatever was received. Rxbuf is
                // cleared first, so that a short or missing reply cannot pass as the previous one.
                Arrays.fill(tWF_Ctrl.Rxbuf, (byte) 0);
                rxacklen = buffer.read(tWF_Ctrl.Rxbuf);

                boolean notheader = false;
                for (int i = 0 ; i<4 ; i++) {
                    // Each of the first four reply bytes must equal ePD_Header; on a mismatch the
                    // method returns and the finally block still closes the socket.
                    if ( (tWF_Ctrl.ePD_Header[i] != tWF_Ctrl.Rxbuf[i])){
                        notheader = true;
                        break;
                    }
                }

                if (notheader) {
                    et_debug.append("TCP Header Error!!\n ");
                    return ;
                }

                // Rxbuf[4] echoes the command byte, and a 6 in Rxbuf[5] is taken as the
                // acknowledgement; any other reply shows nothing.
                switch (tWF_Ctrl.Rxbuf[4]) {
                    case (byte)0xd6://DO range config reply
                        if (tWF_Ctrl.Rxbuf[5] == 6) {
                            Toast.makeText(this, "Write Device DO config Done!", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case (byte)0xd7://data logger config reply
                        if ( tWF_Ctrl.Rxbuf[5] == 6) {
                            Toast.makeText(this, "Write Device config Done!", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 0x33://LCD Control
                        // The LCD reply must also echo the 0x20 sub-code sent in adata[5].
                        if ( tWF_Ctrl.Rxbuf[5] == 6 && tWF_Ctrl.Rxbuf[6] == 0x20 ) {
                            Toast.makeText(this, "Write LCD Display  config Done!", Toast.LENGTH_LONG).show();
                        }
                        break;
                    default:
                        break;
                }

            } catch (UnknownHostException e) {
                e.printStackTrace();
                return ;
            } catch (SocketTimeoutException io) {
                return ;
            } catch (IOException e) {
                e.printStackTrace();
                return ;
            } finally {
                try { tWF_Ctrl.tcpsocket.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }else{
            // Without a reply to wait for, the socket is closed right after sending; every write
            // method in this class passes true instead.
            try {
                tWF_Ctrl.tcpsocket.close();
            } catch (IOException e) {
                e.printStackTrace();
                et_debug.append("Close TCP Socket Err\n");
                return ;
            }
        }
    }    //Pack_FuncSendPackage
}
