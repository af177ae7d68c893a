/*
 * Shows a two-column table of hybrid ECU readings, with PID names on the left and live values on
 * the right, and refreshes the values as messages arrive. onCreate builds a PID-to-name table and
 * gives each polled PID a 1-based row number. It then draws a header row and one placeholder row
 * per PID, and publishes a Handler through MainActivity.trackViewHandler. Each message carries a
 * PID in what and a String value in obj; the handler maps the PID to its row, and updateValue
 * writes the text into that row's second cell. onDestroy withdraws the handler only if it is still
 * the published one.
 */
package com.valrenix.droid.hybrid;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class hybrid_ecu_activity extends ActionBarActivity {
    /**
     * Reused as the row currently being built by addHeaders and putRows; it holds nothing
     * meaningful between calls.
     */
    TableRow tr;
    TextView pId,pIdValue;
    /**
     * Static, and reassigned on every onCreate; other code reaches it through
     * MainActivity.trackViewHandler.
     */
    public static Handler mainHandler;
    /**
     * Row names in display order: pidArry[k] is the name shown in data row k+1.
     */
    String pidArry[];
    /**
     * Maps a PID code to its display name.
     */
    Map pidList = new HashMap();
    /**
     * Maps a 1-based row number to a display name.
     */
    Map pidMap = new HashMap();
    /**
     * Maps a PID code to its row number; the handler uses it to route incoming values.
     */
    Map pidLink = new HashMap();
    /**
     * The PIDs to look up, in the order they receive rows.
     */
    ArrayList<Integer> pollingPids;
    TableLayout tble;

    /**
     * Must run before putRows. The header then becomes child 0 and data row j lands at child j,
     * matching pidLink, when the table starts empty. Zero width with weights 2 and 1 gives the
     * name column two-thirds of the row.
     */
    public void addHeaders()
    {
        tr = new TableRow(this);
        tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
                40));
        tr.setBackgroundColor(Color.GRAY);
        TextView pId = new TextView(this);
        pId.setText("Hybrid ECU PID");
        pId.setTextSize(20);
        pId.setTextColor(Color.BLACK);
        pId.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        pId.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.FILL_PARENT, 2));
        pId.setPadding(8, 8, 8, 8);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.GRAY); // Changes this drawbale to use a single color instead of a gradient
        gd.setCornerRadius(0);
        gd.setStroke(2, Color.BLACK);
        pId.setBackgroundDrawable(gd);
        tr.addView(pId);
        GradientDrawable gd1 = new GradientDrawable();
        gd1.setColor(Color.GRAY); // Changes this drawbale to use a single color instead of a gradient
        gd1.setCornerRadius(0);
        gd1.setStroke(2, Color.BLACK);
        TextView pIdValue = new TextView(this);
        pIdValue.setText("Value");
        pIdValue.setTextSize(20);
        pIdValue.setTextColor(Color.BLACK);
        pIdValue.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        pIdValue.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.FILL_PARENT, 1));
        pIdValue.setPadding(8, 8, 8, 8);
        pIdValue.setBackgroundDrawable(gd1);
        tr.addView(pIdValue);

        tble.addView(tr, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.FILL_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Relies on pidArry already being filled. Each value cell shows "----" until updateValue
     * replaces it.
     */
    public void putRows()
    {
        for(int i=0;i<pidMap.size();i++)
        {
            tr = new TableRow(this);
            tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
                    40));
            tr.setBackgroundColor(Color.GRAY);


            TextView pId = new TextView(this);
            pId.setText(pidArry[i]);
            pId.setTextColor(Color.WHITE);
            pId.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            pId.setTextSize(20);
            pId.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.FILL_PARENT, 2));
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.BLACK); // Changes this drawbale to use a single color instead of a gradient
            gd.setCornerRadius(0);
            gd.setStroke(2, Color.GRAY);
            pId.setBackgroundDrawable(gd);
            pId.setPadding(8, 8, 8, 8);
            tr.addView(pId);
            GradientDrawable gd1 = new GradientDrawable();
            gd1.setColor(Color.BLACK); // Changes this drawbale to use a single color instead of a gradient
            gd1.setCornerRadius(0);
            gd1.setStroke(2, Color.GRAY);
            TextView pIdValue = new TextView(this);
            pIdValue.setText("----");
            pIdValue.setTextColor(Color.WHITE);
            pIdValue.setTextSize(20);
            pIdValue.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            pIdValue.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.FILL_PARENT, 1));
            pIdValue.setBackgroundDrawable(gd1);
            pIdValue.setPadding(8, 8, 8, 8);
            tr.addView(pIdValue);
            tble.addView(tr, new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.FILL_PARENT,
                    TableLayout.LayoutParams.FILL_PARENT));
        }
    }

    /**
     * row is a table child index, so row 0 is the header. Any failure is swallowed and the update
     * is dropped, for example an index past the last row, where getChildAt gives null and the next
     * call throws.
     */
    public void updateValue(int row,String value)
    {
        try
        {
            TableRow tableRow = (TableRow)tble.getChildAt(row);
            TextView tV = (TextView)tableRow.getChildAt(1);
            tV.setText(value);
        }catch (Exception e)
        {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hybrid__bttery_);
        tble = (TableLayout)findViewById(R.id.tableView1);
        try
        {
            // Hiding the action bar is best effort; an exception here is ignored so the screen
            // still builds.
            if (getSupportActionBar()!= null && getSupportActionBar().isShowing())
                getSupportActionBar().hide();
        }catch (Exception e)
        {

        }

        pidList.put(0x210101, "Calculated Load");
        pidList.put(0x210102, "Manifold Air Pressure");
        pidList.put(0x210103, "Intake Air Temperature");
        pidList.put(0x210104, "Ambient temperature");
        pidList.put(0x210105, "Atmosphere Pressure");
        pidList.put(0x210106, "Engine Coolant Temperature");
        pidList.put(0x210107, "Engine Speed");
        pidList.put(0x210108, "Vehicle Speed");
        pidList.put(0x210109, "Engine run time");
        pidList.put(0x21010A, "Throttle Position");
        pidList.put(0x21010B, "Accel Pedal Pos #1");
        pidList.put(0x21010C, "Accel Pedal Pos #2");
        pidList.put(0x21010D, "DTC Clear Warm Up");
        pidList.put(0x21010E, "DTC Clear Run Distance");
        pidList.put(0x21010F, "DTC Cleared Since");
        pidList.put(0x210110, "Battery Voltage");
        pidList.put(0x210111, "State of Charge");

        // For the 17 entries above this yields 0x210101 through 0x210111: i=0 gives 0x210101 and
        // i=16 gives 0x210111.
        pollingPids = new ArrayList<Integer>();
        for(int i=0;i<pidList.size();i++)
        {
            pollingPids.add(0x210100+i+1);
        }
        // Numbering starts at 1 because row 0 is the header. For example, 0x210101 gets row 1 and
        // 0x210110 gets row 16. A PID with no name is skipped without using up a number.
        int j = 1;
        for(int pid : pollingPids)
        {
            if(pidList.containsKey(pid))
            {
                pidMap.put(j,pidList.get(pid));
                pidLink.put(pid,j);
                j++;
            }
        }

        pidArry = new String[pidMap.size()];
        // Converts the 1-based row numbers into the 0-based array that putRows reads.
        for(int i =1;i<=pidMap.size();i++)
        {
            pidArry[i-1] = (String)pidMap.get(i);
        }
        addHeaders();
        putRows();

        OBDBase.setCuttentView(2);

        // The Handler is created on the thread running onCreate, so handleMessage runs on the main
        // looper and may touch views. Example: what=0x210111 and obj "87" map to row 17, putting
        // "87" in the State of Charge value cell. Unknown PIDs are ignored.
        mainHandler = new Handler(){
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int pID = msg.what;
                if (pidLink.containsKey(pID)) {
                    // The map is raw, so get returns Object and the cast unboxes the Integer.
                    int row = (int) pidLink.get(pID);
                    updateValue(row, (String) msg.obj);
                }
            }
        };
        MainActivity.trackViewHandler = mainHandler;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_hybrid__bttery_, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared reference only while it still points at this screen's handler, so a
        // handler published by a newer instance is left in place.
        if (MainActivity.trackViewHandler == mainHandler)
            MainActivity.trackViewHandler = null;
    }
}
