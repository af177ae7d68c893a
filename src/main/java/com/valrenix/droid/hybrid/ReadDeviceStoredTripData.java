/*
 * Shows trip records stored on the connected device as a list. Loading and refreshing both go
 * through ReadDeviceStoredTripInfo. It calls the static OBDBase.stop(), reconnects via InitBt on
 * this activity's own OBDBase instance and fetches the trip lines. It then turns each seven-field
 * line into a row, adds a closing summary row and binds them with a SimpleAdapter. The delete menu
 * item removes the device's stored trips over a fresh connection and then reloads.
 */
package com.valrenix.droid.hybrid;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadDeviceStoredTripData extends Activity {

	public OBDBase obdManager = new OBDBase();
	
	String TRIPINFO = "TripInfo";
	String TRIPDIST = "TripDist";
	String TRIPDISTVAL = "TripDistVal";
	String TRIPECO = "";  
	String TRIPECOVAL = "TripEcoVal";
	String TRIPFUEL= "TripFuel";
	String TRIPFUELVAL= "TripFuelVal";
	
	ListView tripListView;
	
	List<Map<String, String>> TripList = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trip_view);

		ReadDeviceStoredTripInfo();
				
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.trip_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	      case R.id.action_delete:
	      
	    	// When the reconnect fails the method returns true at once; the success path and the
	    	// No Device toast both break and fall through to super.
	    	if (OBDBase.getDeviceState())
	    	{
	    		OBDBase.stop();
	    		boolean intState = obdManager.InitBt();
	    		if (intState)
	    		{	    				    			
	    			obdManager.DeleteStoredTripData();
	    			ReadDeviceStoredTripInfo();
	    		} else	return true;
	    	} 
	    	else 
	    	{
	    		Toast.makeText(getApplicationContext(), "No Device", Toast.LENGTH_LONG).show();	    	    
	    	}
	    	
	        break;	      
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	public void ReadDeviceStoredTripInfo()
	{

		TextView tV = (TextView) findViewById(R.id.tripViewText);
		tV.setText("Tachyon Droid: Trip Data");
		
		tripListView = (ListView) findViewById(R.id.listViewTrips);
		
		// The list is rebuilt on each call, so a reload after deletion doesn't keep old rows.
		TripList = new ArrayList<Map<String, String>>();
		
		if (OBDBase.getDeviceState())
    	{
			OBDBase.stop();			
			boolean intState = this.obdManager.InitBt();
			
			if (intState)
			{
    		
				List<String> TripDataList = this.obdManager.GetStoredTripData();

				if (TripDataList.size()==0)
				{
					Toast.makeText(getApplicationContext(), "No Data From The Device", Toast.LENGTH_LONG).show();
				}
		 	
				float TotalDist=0;
				float TotalTime=0; 
				float TotalFuel=0;
				
		 	for(String s:TripDataList)
			{			
				String[] Data = s.split(" ");
			
				// Lines that don't split into exactly 7 space-separated fields are skipped; only
				// fields 0, 2, 4 and 6 are read.
				if (Data.length==7)
				{
				Map<String, String> m_li;
				m_li = new HashMap<String, String>();
				
				try	{
					// Worked row: "3 x 600 x 1250 x 5000" with volEfficiency 65 gives 10.00 mins,
					// distance 12.50, fuel 5.0*0.65 = 3.25 and economy 12.50/3.25 = 3.85.
					float val = Integer.parseInt(Data[2])/60f;
					TotalTime += val;			
					m_li.put(TRIPINFO,"Trip " + Data[0] + "     Time " + String.format("%.2f",val) + " mins");
					m_li.put(TRIPDIST,"Distance:");
					float val1 = Integer.parseInt(Data[4])/100F;
					float val2 = Integer.parseInt(Data[6])/1000f;
					val2 = val2*(OBDBase.volEfficiency/100F);
					
					// This is float division, so zero fuel gives Infinity or NaN, which is
					// formatted rather than thrown.
					float eco = val1/val2;
					TotalDist += val1;
					m_li.put(TRIPDISTVAL,String.format("%.2f",val1) + "");
					m_li.put(TRIPECO,"Fuel Economy:");
					m_li.put(TRIPECOVAL,String.format("%.2f",eco) + "");
					m_li.put(TRIPFUEL,"Fuel Consumption:");
					TotalFuel += val2;
					m_li.put(TRIPFUELVAL,String.format("%.2f",val2) + "");									
					TripList.add(m_li);
				}catch(Exception e){
					e.printStackTrace();
				}			
			}						
		 	}
		 				 	
			// The summary row is appended even when no line parsed. Its economy is total distance
			// over total fuel, not an average of the row values.
			try	{
					Map<String, String> m_li;
					m_li = new HashMap<String, String>();
					m_li.put(TRIPINFO,"Trip Summary\t\tTotal Time " + String.format("%.2f",TotalTime) + " mins");
					m_li.put(TRIPDIST,"Distance:");
					m_li.put(TRIPDISTVAL,String.format("%.2f",TotalDist) + "");
					m_li.put(TRIPECO,"Fuel Economy:");
					float eco = TotalDist/TotalFuel;
					m_li.put(TRIPECOVAL,String.format("%.2f",eco) + "");
					m_li.put(TRIPFUEL,"Fuel Consumption:");
					m_li.put(TRIPFUELVAL,String.format("%.2f",TotalFuel) + "");									
					TripList.add(m_li);
				}catch(Exception e){
					e.printStackTrace();
				}			
				
			
			// Keys and view ids pair by position, so both arrays must keep the same order and
			// length.
			SimpleAdapter adapter = new SimpleAdapter(this.getApplicationContext(), TripList,
			           R.layout.trip_view_row,
			             new String[] {TRIPINFO,TRIPDIST,TRIPDISTVAL,TRIPECO,TRIPECOVAL,TRIPFUEL,TRIPFUELVAL }, new int[] {R.id.textView1,
					                R.id.textView2,R.id.textView3,R.id.textView4,R.id.textView5,R.id.textView6,R.id.textView7 });
				 	
			tripListView.setAdapter(adapter);
			
			}
			else return;
											
    	} 
    	else 
    	{
    		Toast.makeText(getApplicationContext(), "No Device", Toast.LENGTH_LONG).show();	    	    
    	}
		
		
	}
	
	public void ShowProgressDialog()
	{
		// The indeterminate dialog is dismissed after a fixed 5000 ms sleep on a background
		// thread, whatever the state of any work.
		final Dialog progDailog = ProgressDialog.show(this, "In Progress", "please wait....", true);
		new Thread() {
		      public void run() {
		          try{
		        	  sleep(5000);
		          		}catch (Exception e) {	}
		          		progDailog.dismiss();
		        }
		  }.start();
	}
}
