/*
 * Builds a two-column table of live values, one row per polled parameter ID that has a known
 * label, and fills in the value cells as messages arrive. onCreate reads the supported ID list
 * from OBDBase, gives each known ID a label whose unit text depends on OBDBase.getUnitType(), and
 * numbers the rows from 1 because the header row is table child 0. pidLink maps an ID to its row,
 * and the Handler uses it to route each value to updateValue. The Handler is shared through
 * MainActivity.trackViewHandler until onDestroy clears it.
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
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Ecu_Table_Activity extends ActionBarActivity {
	TableLayout tble;
	TableRow tr;
	TextView pId,pIdValue;
	/**
	 * ID to label; 256 to 259 never come from the polled list and are only added as rows after ID
	 * 13.
	 */
	Map pidList=new HashMap();
	/**
	 * Row number to label, filled with contiguous keys from 1 so the array copy below can walk
	 * 1..size.
	 */
	Map pidMap=new HashMap();
	/**
	 * ID to row number; the message handler only updates IDs found here, and a repeated ID keeps
	 * its last row.
	 */
	Map pidLink=new HashMap();
	String[] pidArry;
	ArrayList<Integer> pollingPids;
	/**
	 * Static and replaced on every onCreate, so it always refers to the newest instance's handler.
	 */
	public static Handler mainHandler;
	
	 /**
	  * Must run before putRows so that the header is child 0 and data row n lands at child n,
	  * matching the numbers in pidLink.
	  */
	 public void addHeaders()
	 {
		 tr =new TableRow(this);
		 tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 40));
		 tr.setBackgroundColor(Color.GRAY); 
		 TextView pId=new TextView(this);
		 pId.setText("");
		 pId.setTextSize(20);
		 pId.setTextColor(Color.BLACK);
		 pId.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		 // Weight 2 against the value cell's weight 1 gives the label column two thirds of the row
		 // width.
		 pId.setLayoutParams(new LayoutParams(0,LayoutParams.MATCH_PARENT,2));
		 pId.setPadding(8, 8, 8, 8); 
		 GradientDrawable gd = new GradientDrawable();
		 gd.setColor(Color.GRAY); // Changes this drawable to use a single color instead of a gradient
		 gd.setCornerRadius(0);
		 gd.setStroke(2, Color.BLACK);
		 pId.setBackgroundDrawable(gd);
		 tr.addView(pId);
			
	    GradientDrawable gd1 = new GradientDrawable();
	     gd1.setColor(Color.GRAY); // Changes this drawable to use a single color instead of a gradient
	     gd1.setCornerRadius(0);
	     gd1.setStroke(2, Color.BLACK);
	     TextView pIdValue=new TextView(this);
		 pIdValue.setText("Value");
		 pIdValue.setTextSize(20);
		 pIdValue.setTextColor(Color.BLACK);
		 pIdValue.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		 pIdValue.setLayoutParams(new LayoutParams(0,LayoutParams.MATCH_PARENT,1));
		 pIdValue.setPadding(8, 8,8, 8);
		 pIdValue.setBackgroundDrawable(gd1);
		 tr.addView(pIdValue);
			
		 
		 
		 tble.addView(tr,new  TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
 }//addHeaders
	 
   /**
    * Adds one row per entry of pidArry, in row-number order, with "----" shown until the first
    * value arrives for that row.
    */
   public void putRows()
   {
	   for(int i=0;i<pidMap.size();i++)
	   {
		   tr =new TableRow(this);
		   tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 40));
		   tr.setBackgroundColor(Color.GRAY); 
		   TextView pId=new TextView(this);
		   pId.setText(pidArry[i]);
		   pId.setTextColor(Color.WHITE);
		   pId.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		   pId.setTextSize(20);
		   pId.setLayoutParams(new LayoutParams(0,LayoutParams.MATCH_PARENT,2));   
		   GradientDrawable gd = new GradientDrawable();
		   gd.setColor(Color.BLACK); // Changes this drawable to use a single color instead of a gradient
		   gd.setCornerRadius(0);
		   gd.setStroke(2, Color.GRAY);
		   pId.setBackgroundDrawable(gd);
		   pId.setPadding(8, 8, 8, 8); 
		   tr.addView(pId);
		   
		   GradientDrawable gd1 = new GradientDrawable();
		   gd1.setColor(Color.BLACK); // Changes this drawable to use a single color instead of a gradient
		   gd1.setCornerRadius(0);
		   gd1.setStroke(2, Color.GRAY);
		   TextView pIdValue=new TextView(this);
		   pIdValue.setText("----");
		   pIdValue.setTextColor(Color.WHITE);
		   pIdValue.setTextSize(20);
		   pIdValue.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		   pIdValue.setLayoutParams(new LayoutParams(0,LayoutParams.MATCH_PARENT,1));
		   pIdValue.setBackgroundDrawable(gd1);
		   pIdValue.setPadding(8, 8,8, 8);
		   tr.addView(pIdValue);

		  
		   tble.addView(tr,new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		   
		   }
   }
	
   /**
    * row is a child index of the table, and child 1 of a row is its value cell; row 0 would
    * overwrite the header's "Value" text.
    */
   public void updateValue(int row,String value)
   {
	   TableRow t = (TableRow)tble.getChildAt(row);
	   TextView tV= (TextView) t.getChildAt(1);
	   tV.setText(value);
   }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecu__table_);
		tble=(TableLayout)findViewById(R.id.tableView1);
		
		// Any exception while hiding the action bar is swallowed, so the screen still builds with
		// the bar left as it was.
		try 
		{
			if (getSupportActionBar() != null)
			{
				if (getSupportActionBar().isShowing())
				 {
					getSupportActionBar().hide();
				 }
			}
		} 
		catch (Exception e) 
		{	
			
		}
		
		pollingPids =OBDBase.supportPIDs;
	

		pidList.put(1, "DTC Status");
		pidList.put(3, "Fuel system status");
		pidList.put(4, "Engine load value (%)");
		pidList.put(5, "Engine coolant temperature (C)");
		pidList.put(6, "Short term fuel trim Bank 1 (%)");
		pidList.put(7, "Long term fuel trim Bank 1 (%)");
		pidList.put(8, "Short term fuel trim Bank 2 (%)");
		pidList.put(9, "Long term fuel trim Bank 2 (%)");
		pidList.put(10, "Fuel pressure (kPa)");
		pidList.put(11, "Intake manifold absolute pressure (kPa)");
		pidList.put(12, "Engine RPM");
		pidList.put(13, "Vehicle speed (km/h)");
		pidList.put(14, "Timing advance");
		pidList.put(15, "Intake air temperature (C)");
		// ID 16 has an empty label, so if it is polled its row shows blank text.
		pidList.put(16, "");
		pidList.put(17, "Throttle position (%)");
		// Unit type 0 gives metric labels for the derived rows; every other value gives imperial
		// ones.
		if(OBDBase.getUnitType() ==0)
		{
			pidList.put(256, "Fuel Economy (km/l)");
			pidList.put(257,"Average Fuel Economy (km/l)");
			pidList.put(258,"Trip Distance (km)");
			pidList.put(259,"Fuel Consumption (l)");
		}
		else
		{
			
			pidList.put(256,"Fuel Economy (miles/gal)");
			pidList.put(257,"Average Fuel Economy (miles/gal)");
			pidList.put(258,"Trip Distance (miles)");
			pidList.put(259,"Fuel Consumption (gals)");
			
		}//else
		// Only type 1 also relabels coolant temperature and speed, so another non-zero type shows
		// imperial fuel rows next to metric coolant and speed rows.
		if(OBDBase.getUnitType() ==1)
		{
			
			pidList.remove(5);
			pidList.put(5,"Engine coolant temperature (F)");
			pidList.remove(13);
			pidList.put(13,"Vehicle speed (miles/h)");
			
		}
		 // Next free row number, starting at 1 because the header is row 0.
		 int i=1;
		for (int p : pollingPids)
		{
			// IDs without a label get no row, and later messages for them are dropped by the
			// handler.
			if(pidList.containsKey(p))
			{
				pidMap.put(i,pidList.get(p));
				pidLink.put(p, i);
				i++;
				// vehicle speed is followed by the derived fuel and trip values
				if(p==13)
				{
					// Reassigning p only changes the loop's copy, not the polled list. For polled
					// IDs 5, 13, 12 the rows become 5→1, 13→2, 256→3, 257→4, 258→5, 259→6, 12→7.
					p=256;
					pidMap.put(i,pidList.get(p));
					pidLink.put(p, i);
					
					i++;
					p=257;
					pidMap.put(i,pidList.get(p));
					pidLink.put(p, i);
					
					i++;
					p=258;
					pidMap.put(i,pidList.get(p));
					pidLink.put(p, i);

					i++;
					p=259;
					pidMap.put(i,pidList.get(p));
					pidLink.put(p, i);

					i++;
				}//if 
			
			}//if
		
		}
		
		pidArry=new String[pidMap.size()];
		
		for(int j=1;j<=pidMap.size();j++)
		{
		// Index j-1 so that array slot 0 holds the label for row 1.
		pidArry[j-1]=(String) pidMap.get(j);
			
		}//for
		
		
		addHeaders();
		putRows();
		OBDBase.setCuttentView(1);
		// Created on the thread running onCreate, so updateValue touches the views on that thread;
		// msg.what is the ID and msg.obj the String value.
		mainHandler=new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				
				super.handleMessage(msg);
				int pID = msg.what;
				if(pidLink.containsKey(pID))
				{
					int row = (Integer) pidLink.get(pID);
					updateValue(row, (String)msg.obj);
				}
				
			}
			
		};
		// Makes this handler the target for values sent through MainActivity's field.
		MainActivity.trackViewHandler = mainHandler;
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_ecu__table_, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item is consumed here without any further action.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared field only when it still holds this instance's handler, so a newer
		// screen's handler is not removed.
		if (MainActivity.trackViewHandler == mainHandler)
			MainActivity.trackViewHandler = null;
	}
}
