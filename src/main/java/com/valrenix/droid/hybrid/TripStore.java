package com.valrenix.droid.hybrid;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/**
 * Writes the file that TripRecordActivity reads, so the tab-separated layout here must keep
 * matching its four-field split.
 */
public class TripStore {
	String FILENAME = "TripRecoder.txt";
	int triprecordCount = 1;
	Context context;
	public TripStore (Context context){
		this.context = context;
		FileInputStream tripFile;
		try {
			try{
				tripFile = context.openFileInput(FILENAME);
			}catch(Exception e){
				// Create an empty record file when none exists yet
				FileOutputStream ou_f = new FileOutputStream(context.getFilesDir() + "/" + FILENAME, true);
				ou_f.flush();
				ou_f.close();
				tripFile = context.openFileInput(FILENAME);
			}
			try {
				// Count the stored lines to number the next trip
				BufferedReader tripData = new BufferedReader(new InputStreamReader(tripFile));
				int i = 0;
				String line = null;
				while ((line = tripData.readLine())!= null) {
					if (line.length() > 0) i++;
					
				}
				tripData.close();
				// Counts the records, not the empty line before the first one, and stays 1 if the
				// file cannot be read.
				triprecordCount = i + 1;
			} catch (Exception e) {
	            e.printStackTrace();
	        }
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
	}
	
public void StoreReord(String start, String stop, float distance, float aveFuelEco, float fuelConsuption){
		
		 
        // Each record starts with a line break instead of ending with one. String.format uses the
        // default locale, so 12.5f becomes "12.50", or "12,50" where a comma is the decimal
        // separator.
        String string = "\r\nTrip " + Integer.toString(triprecordCount) +":  "+"Start:"+ start+"  Stop:"+stop+"\t"+String.format("%.2f", distance)+"\t"+String.format("%.2f", aveFuelEco)+"\t"+String.format("%.2f", fuelConsuption);
        try {
        	FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_APPEND);
			fos.write(string.getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public void DeleteRecords() {
		try {
			// Opening without append truncates the file
			FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
