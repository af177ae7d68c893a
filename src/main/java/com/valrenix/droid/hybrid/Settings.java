/*
 * Persists app settings as a seven-line text file in the app's files directory. ReadSettings
 * parses the lines in a fixed order into the fields, falling back to WriteDefaultSettings on any
 * open or parse failure. SaveSettings writes the fields back in that same order, so the two must
 * change together. The fields hold their initializer values until ReadSettings assigns them.
 */
package com.valrenix.droid.hybrid;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Settings {

	Context context;
	
	String Device="" ;
	int Protcol=0;
	int ResponceDelay =250;
	int UnitType=0;
	float VolEfficiency=65.0f;
	int VehicleWeight=1250;
	boolean newDebugFile=false;
	
	List<Integer> ShowPidList =new ArrayList<Integer>();
	
	String FILENAME="Settings.txt";
	
	public List<Integer> getShowPidList() {
		return ShowPidList;
	}

	public void setShowPidList(List<Integer> showPidList) {
		ShowPidList = showPidList;
	}

	public Settings(Context c)
	{
		context = c;
	}
	
	public void ReadSettings()
	{		
		int intVal;
		FileInputStream is;
		// If the file can't be opened, defaults are written and the open is retried once. A second
		// failure rewrites the defaults and returns with the fields unchanged.
		try {
			is = context.openFileInput(FILENAME);
		} catch (Exception e) {
			
			try {
				WriteDefaultSettings();
				is = context.openFileInput(FILENAME);
			} catch (Exception e1) {
				WriteDefaultSettings();
				return;
			}
			
		}

		try	{
				BufferedReader tripData;
			
				tripData = new BufferedReader(new InputStreamReader(is));

				String line;
				// readLine returns null past the end of the file, so a short file fails a later
				// parse and lands in the catch.
				line = tripData.readLine();
				Device = line;

				line = tripData.readLine();
				Protcol = Integer.parseInt(line);
				
				line = tripData.readLine();
				ResponceDelay = Integer.parseInt(line);
							
				line = tripData.readLine();
				VolEfficiency = Float.parseFloat(line);
				
				line = tripData.readLine();
				
				// PID values are hex split on commas. The trailing comma from SaveSettings leaves
				// no empty piece because split drops trailing empties, so "c,d," gives 12 and 13.
				String[] stArray = line.split(",");
				
				ShowPidList = new ArrayList<Integer>();

				for (String st :stArray)
				{	
				 intVal = Integer.parseInt(st, 16);
				 ShowPidList.add(intVal);
				}
				
				line = tripData.readLine();
				UnitType = Integer.parseInt(line);
				
				line = tripData.readLine();
				VehicleWeight = Integer.parseInt(line);
				
				if (VehicleWeight==1234) newDebugFile=true;
				else newDebugFile=false;
						
	    }catch (Exception e) {
	    	// Fields parsed before the failure keep their new values; only the file is reset.
	    	WriteDefaultSettings();
	    	return;
	    }finally {
	    	try { is.close(); } catch (Exception e) { }
	    }
	}
	
	private void WriteDefaultSettings()
	{
		try{
	    	FileOutputStream ou_f;

	    	// This is the same path openFileInput reads, and false truncates rather than appends.
	    	ou_f = new FileOutputStream(context.getFilesDir()+"/"+FILENAME , false);
	    
	    	ou_f.write("".getBytes());
	    	ou_f.write("".getBytes());
	    	ou_f.write("".getBytes());
	    	ou_f.write("".getBytes());
	    	ou_f.flush();
	    	ou_f.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void SaveSettings()
	{
		FileOutputStream ou_f = null;
		try{
	    	ou_f = new FileOutputStream(context.getFilesDir()+"/"+FILENAME , false);
	    
	    	// The CRLF endings are removed by readLine when the file is read back.
	    	ou_f.write((Device + "\r\n").getBytes());
	    	ou_f.write((Integer.toString(Protcol) + "\r\n").getBytes());
	    	ou_f.write((Integer.toString(ResponceDelay) + "\r\n").getBytes());	    
	    	ou_f.write((Float.toString(VolEfficiency) + "\r\n").getBytes());
	    	
	    	String st = "";
	    	
	    	// An empty list saves a blank line, which parseInt rejects on the next read, and that
	    	// resets the file.
	    	for (int val : ShowPidList)	st = st + Integer.toString(val, 16) + ","; 
			    			    	    	
	    	ou_f.write((st + "\r\n").getBytes());
	    	
	    	ou_f.write((Integer.toString(UnitType) + "\r\n").getBytes());
	    	
	    	ou_f.write((Integer.toString(VehicleWeight) + "\r\n").getBytes());
	    	
	    	ou_f.flush();
	    	ou_f.close();
		}catch(Exception e){
			e.printStackTrace();
			try { if (ou_f != null) ou_f.close(); } catch (Exception e1) { }
		}
	}
	
	public String getDevice() {
		return Device;
	}

	public int getProtcol() {
		return Protcol;
	}

	public int getResponceDelay() {
		return ResponceDelay;
	}

	public float getVE() {
		return VolEfficiency;
	}

	public int getUnitType() {
		return UnitType;
	}
		
}
