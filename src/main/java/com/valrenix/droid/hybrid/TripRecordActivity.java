/*
 * Reads trip records from a private text file, turns each line into a map of labels and
 * unit-suffixed values, and binds the maps through a SimpleAdapter to a ListView. onCreate picks a
 * background from MainActivity.ToolType, then calls ReadRecords. The delete menu item empties the
 * file through TripStore and calls ReadRecords again to rebuild the list. The TRIP* keys are
 * shared between the row maps and the adapter, which pairs them by position with seven TextViews
 * in each row.
 */
package com.valrenix.droid.hybrid;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TripRecordActivity extends ActionBarActivity {
	
	/**
	 * Keys for each row map; the adapter's key array in ReadRecords matches them in order to
	 * textView1 through textView7.
	 */
	String TRIPINFO = "TripInfo";
	String TRIPDIST = "TripDist";
	String TRIPDISTVAL = "TripDistVal";
	String TRIPECO = "TripEco";
	String TRIPECOVAL = "TripEcoVal";
	String TRIPFUEL = "TripFuel";
	String TRIPFUELVAL = "TripFuelVal";
	/**
	 * Same name as TripStore uses, so this screen reads the file that TripStore appends to and
	 * truncates.
	 */
	String FILENAME = "TripRecoder.txt";
	/**
	 * Replaced with a new list on every ReadRecords call, so a rebuild never shows stale rows.
	 */
	List<Map<String, String>> TripList = new ArrayList<Map<String, String>>();
	ListView tripListView;
	SimpleAdapter adapter;
	String filePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trip_view);
		RelativeLayout MainLayout = (RelativeLayout) findViewById(R.id.TripViewLayout);
		try {
			if(getSupportActionBar() != null && getSupportActionBar().isShowing()) {
				getSupportActionBar().hide();
			}
		} catch (Exception e) {}

		// Other tool types keep the layout's own background.
		switch (MainActivity.ToolType) {
		case MainActivity.TOYOTA:
			MainLayout.setBackgroundResource(R.drawable.toyota2);
			break;
		case MainActivity.HONDA:
			MainLayout.setBackgroundResource(R.drawable.honda2);
			break;
		case MainActivity.US:
			MainLayout.setBackgroundResource(R.drawable.us2);
			break;

		default:
			break;
		}
		
		tripListView = (ListView) findViewById(R.id.listViewTrips);
		

		// Builds the list; the returned field arrays are not used here.
		ReadRecords();
		
	}
	
	/**
	 * Rebuilds TripList and the adapter from the file and returns the raw fields of each accepted
	 * line. For example, the line "Trip 2:  Start:a  Stop:b\t12.30\t15.10\t0.81" becomes info
	 * "Trip 2:  Start:a  Stop:b" with values "12.30 km", "15.10 km/l" and "0.81 l".
	 */
	public ArrayList<String[]> ReadRecords() {
		ArrayList<String[]> resutArray = new ArrayList<String[]>();
		TripList = new ArrayList<Map<String, String>>();
		try {
			FileInputStream tripFile; 
			try {
				// openFileInput throws when the file is missing; the fallback creates it empty in
				// append mode, so existing content is never overwritten.
				tripFile = openFileInput(FILENAME);
			} catch (Exception e1) {
				// Create an empty record file when none exists yet
				FileOutputStream ou_f = new FileOutputStream(getFilesDir() + "/" + FILENAME, true);
				ou_f.flush();
				ou_f.close();
				tripFile = openFileInput(FILENAME);
			}
			
			BufferedReader tripData = new BufferedReader(new InputStreamReader(tripFile));
			
			String line;
			while ((line = tripData.readLine())!= null) {
				// Each record: info, distance, fuel economy, fuel consumption (tab separated)
				String[] tempSt = line.split("\t", 4);
				Map<String, String> tripDataMap = new HashMap<String, String>();
				// Lines without four fields are skipped, such as the empty first line left by the
				// "\r\n" that TripStore writes before each record.
				if(tempSt.length == 4) {
					try{
						tripDataMap.put(TRIPINFO, tempSt[0]);
						tripDataMap.put(TRIPDIST, "Distance:");
						tripDataMap.put(TRIPDISTVAL, tempSt[1]+" km");
						tripDataMap.put(TRIPECO, "Fuel Economy:");
						tripDataMap.put(TRIPECOVAL, tempSt[2]+" km/l");
						tripDataMap.put(TRIPFUEL, "Fuel Consumption:");
						tripDataMap.put(TRIPFUELVAL,tempSt[3]+" l");
						TripList.add(tripDataMap);
						resutArray.add(tempSt);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			tripData.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		
		// Built even when reading failed, so an unreadable file shows an empty list rather than
		// the old one.
		adapter = new SimpleAdapter(this, TripList, R.layout.trip_view_row, new String[]{TRIPINFO, TRIPDIST, TRIPDISTVAL, TRIPECO, TRIPECOVAL, TRIPFUEL, TRIPFUELVAL}, new int[]{R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5, R.id.textView6, R.id.textView7});
		tripListView.setAdapter(adapter);
		
		return resutArray;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.trip_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_delete:
			TripStore tStore = new TripStore(this);
			tStore.DeleteRecords();
			// Detaches the old adapter before ReadRecords installs a new one over the emptied
			// file.
			tripListView.setAdapter(null);
			ReadRecords();
			break;
		default:
			break;
		}
		return true;
	}
}
