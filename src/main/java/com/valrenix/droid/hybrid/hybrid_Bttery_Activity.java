/*
 * Builds a two-column table of hybrid battery readings and fills its value cells from OBD
 * messages. Labels for a fixed set of PID codes are filtered against OBDBase.supportPIDs, and each
 * kept code gets one row. Three maps share a row numbering: pidList maps code to label, pidMap
 * maps row number to label, and pidLink maps code to row number. Row numbers start at 1 because
 * the header is table child 0, so a row number is also the row's child index. The handler,
 * published as MainActivity.trackViewHandler, writes values into linked rows and appends a row
 * when a 0x2180 message arrives.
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

public class hybrid_Bttery_Activity extends ActionBarActivity {
	TableRow tr;
	TextView pId, pIdValue;
	TableLayout tble;
	/**
	 * Code to label, filled once in onCreate; raw maps rely on autoboxed Integer keys.
	 */
	Map pidList = new HashMap();
	/**
	 * Row number to label, with contiguous keys from 1 to size.
	 */
	Map pidMap = new HashMap();
	/**
	 * Code to row number; handleMessage looks codes up here to find which cell to update.
	 */
	Map pidLink = new HashMap();
	ArrayList<Integer> pollingPids; 
	/**
	 * Static; onDestroy clears MainActivity's reference only if it still matches.
	 */
	public static Handler mainHandler;

	/**
	 * Adds the header row. It must be added before any data row so that table child indexes equal
	 * the pidMap row numbers. Weights 2 and 1 give the label column two thirds of the width.
	 */
	public void addHeaders() {

		tr = new TableRow(this);
		tr.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				40));
		tr.setBackgroundColor(Color.GRAY);

		TextView pid = new TextView(this);
		pid.setText("Hybrid Battery / BMS");
		pid.setTextSize(20);
		pid.setTextColor(Color.BLACK);
		pid.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		// Width 0 with a weight lets TableRow size the cell from the weight alone.
		pid.setLayoutParams(new LayoutParams(0, LayoutParams.FILL_PARENT, 2));
		pid.setPadding(8, 8, 8, 8);
		// Each cell gets its own drawable to draw a 2-pixel border around a flat fill.
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(Color.GRAY); // Changes this drawbale to use a single color
									// instead of a gradient
		gd.setCornerRadius(0);
		gd.setStroke(2, Color.BLACK);
		pid.setBackgroundDrawable(gd);
		tr.addView(pid);
		GradientDrawable gd1 = new GradientDrawable();
		gd1.setColor(Color.GRAY); // Changes this drawbale to use a single color
									// instead of a gradient
		gd1.setCornerRadius(0);
		gd1.setStroke(2, Color.BLACK);
		TextView pidVal = new TextView(this);
		pidVal.setText("Value");
		pidVal.setTextSize(20);
		pidVal.setTextColor(Color.BLACK);
		pidVal.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		pidVal.setLayoutParams(new LayoutParams(0, LayoutParams.FILL_PARENT, 1));
		pidVal.setPadding(8, 8, 8, 8);
		
		pidVal.setBackgroundDrawable(gd1); // Changes this drawbale to use a
											// single color instead of a gradient
		tr.addView(pidVal);

		tble.addView(tr, new TableLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}

	
	/**
	 * Labels in row order, built in onCreate from pidMap: pidArry[i] holds the label of row i+1.
	 */
	String pidArry[];
	/**
	 * Adds one data row per pidMap entry, each showing "----" until its first value arrives.
	 * pidArry must already be built from the same pidMap.
	 */
	public void putRows() {
		for (int i = 0; i < pidMap.size(); i++) {
			tr = new TableRow(this);
			tr.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 40));
			tr.setBackgroundColor(Color.GRAY);
			TextView pid = new TextView(this);
			pid.setText(pidArry[i]);
			pid.setTextColor(Color.WHITE);
			pid.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			pid.setTextSize(20);
			pid.setLayoutParams(new LayoutParams(0, LayoutParams.FILL_PARENT,
					2));
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(Color.BLACK); // Changes this drawbale to use a single color
										// instead of a gradient
			gd.setCornerRadius(0);
			gd.setStroke(2, Color.GRAY);
			pid.setBackgroundDrawable(gd);
			pid.setPadding(8, 8, 8, 8);
			tr.addView(pid);
			GradientDrawable gd1 = new GradientDrawable();
			gd1.setColor(Color.BLACK); // Changes this drawbale to use a
										// single color instead of a gradient
			gd1.setCornerRadius(0);
			gd1.setStroke(2, Color.GRAY);
			TextView pidVal = new TextView(this);
			pidVal.setText("----");
			pidVal.setTextColor(Color.WHITE);
			pidVal.setTextSize(20);
			pidVal.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			pidVal.setLayoutParams(new LayoutParams(0, LayoutParams.FILL_PARENT,
					1));
			pidVal.setBackgroundDrawable(gd1); // Changes this drawbale to use a
												// single color instead of a
												// gradient
			pidVal.setPadding(8, 8, 8, 8);
			tr.addView(pidVal);
			tble.addView(tr, new TableLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}
	}

	/**
	 * Appends a row at runtime and links code pidVale to it. For example, with three rows present,
	 * newLocation is 4 and the new row becomes table child 4, directly after the header and the
	 * three rows.
	 */
	public void putNewPID(String pidName, int pidVale) {
		// Rows are 1-based below the header row
		int newLocation = pidMap.size() + 1;
		pidMap.put(newLocation, pidName);
		pidLink.put(pidVale, newLocation);
		tr = new TableRow(this);
		tr.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 40));
		tr.setBackgroundColor(Color.GRAY);
		TextView pid = new TextView(this);
		pid.setText(pidName);
		pid.setTextColor(Color.WHITE);
		pid.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		pid.setTextSize(20);
		pid.setLayoutParams(new LayoutParams(0, LayoutParams.FILL_PARENT, 2));
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(Color.BLACK); // Changes this drawbale to use a single color
									// instead of a gradient
		gd.setCornerRadius(0);
		gd.setStroke(2, Color.GRAY);
		pid.setBackgroundDrawable(gd);
		pid.setPadding(8, 8, 8, 8);
		tr.addView(pid);
		GradientDrawable gd1 = new GradientDrawable();
		gd1.setColor(Color.BLACK); // Changes this drawbale to use a single color
									// instead of a gradient
		gd1.setCornerRadius(0);
		gd1.setStroke(2, Color.GRAY);
		TextView pidVal = new TextView(this);
		pidVal.setText("----");
		pidVal.setTextColor(Color.WHITE);
		pidVal.setTextSize(20);
		pidVal.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		pidVal.setLayoutParams(new LayoutParams(0, LayoutParams.FILL_PARENT, 1));
		pidVal.setBackgroundDrawable(gd1); // Changes this drawbale to use a
											// single color instead of a gradient
		pidVal.setPadding(8, 8, 8, 8);
		tr.addView(pidVal);
		tble.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
	}

	/**
	 * row is a table child index and child 1 of that row is the value cell. An out-of-range row
	 * makes getChildAt return null, and the exception is swallowed, so that update is dropped.
	 */
	public void updateValue(int row, String value) {
		try {
			TextView tV = (TextView) ((TableRow) tble.getChildAt(row))
					.getChildAt(1);
			tV.setText(value);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hybrid__bttery_);
		tble = (TableLayout) findViewById(R.id.tableView1);
		
		
		try {
			if(getSupportActionBar() != null && getSupportActionBar().isShowing()) {
				getSupportActionBar().hide();
			}
		} catch (Exception e) {}
		
		// Twenty-three labels keyed by the codes this screen can show; a code absent from
		// supportPIDs gets no row.
		pidList.put(0x218001,"Battery Block Vol -V01");
		pidList.put(0x218002,"Battery Block Vol -V02");
		pidList.put(0x218003,"Battery Block Vol -V03");
		pidList.put(0x218004,"Battery Block Vol -V04");		
		pidList.put(0x218005,"Battery Block Vol -V05");
		pidList.put(0x218006,"Battery Block Vol -V06");
		pidList.put(0x218007,"Battery Block Vol -V07");
		pidList.put(0x218008,"Battery Block Vol -V08");
		pidList.put(0x218009,"Battery Block Vol -V09");		
		pidList.put(0x21800A,"Battery Block Vol -V10");
		pidList.put(0x21800B,"Battery Block Vol -V11");
		pidList.put(0x21800C,"Battery Block Vol -V12");
		pidList.put(0x21800D,"Battery Block Vol -V13");
		pidList.put(0x21800E,"Battery Block Vol -V14");		
		pidList.put(0x21800F,"Battery Block Vol -V15");
		pidList.put(0x218010,"Battery Block Vol -V16");
		pidList.put(0x218011,"Battery Block Vol -V17");
		pidList.put(0x218012,"Battery Block Vol -V18");		
		pidList.put(0x218013,"Battery Block Vol -V19");
		pidList.put(0x218014,"Battery Block Vol -V20");
		pidList.put(0x218015,"Auxiliary Battery Vol");
		pidList.put(0x218016,"Power Resource VB");		
		pidList.put(0x218017,"VMF Fan Motor Voltage1");

		
	
		
		// Map each supported PID to its table row (row 0 is the header)
		pollingPids = OBDBase.supportPIDs;	
		int j = 1;
		// Rows follow the order of supportPIDs, not code order. For example, [0x000D, 0x218003,
		// 0x218001] yields row 1 "V03" and row 2 "V01", and 0x000D is skipped.
		for(int pid:pollingPids) {
			if(pidList.containsKey(pid)){
				pidMap.put(j, pidList.get(pid));
				pidLink.put(Integer.valueOf(pid), j);
				j++;
			}
				
		}
		// Copies the labels out of pidMap so that putRows can index them from 0.
		pidArry = new String[pidMap.size()];
		for (int i = 1; i <= pidMap.size(); i++) {
			pidArry[i-1] = (String)pidMap.get(i);
		}		
		// The header must come first so that data rows land at child indexes 1 to n.
		addHeaders();
		putRows();
		
		OBDBase.setCuttentView(3);
		 mainHandler = new Handler() {
			    public void handleMessage(Message msg)
			    {
			    	super.handleMessage(msg);
			    	int pID =  msg.what;
			    	// A linked code updates its own row. The else branch runs only while 0x2180
			    	// itself is unlinked; it reads the new code from arg1 and the label from obj.
			    	if(pidLink.containsKey(pID)){
			    		int row =  (Integer) pidLink.get(pID);
			    		String  pidName = (String) msg.obj;
			    		updateValue(row, pidName);
			    	}else if(pID == 0x2180){
			    		int pidVal =  msg.arg1;
			    		String  pidName = (String) msg.obj;
			    		putNewPID(pidName,pidVal);
			    	}
			    }
	};
	// Published so that incoming OBD data reaches this table.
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
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Compared first so that the handler of a newer instance stays in place.
		if (MainActivity.trackViewHandler == mainHandler)
			MainActivity.trackViewHandler = null;
	}
}
