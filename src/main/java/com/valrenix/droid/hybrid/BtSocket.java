package com.valrenix.droid.hybrid;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/**
 * Application object holding the one Bluetooth socket and device shared by all activities.
 */
public class BtSocket extends Application 
{
	/**
	 * Same serial-port UUID as SettingsActivity.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private int data=200;
	private BluetoothSocket btSocket = null;
	private BluetoothDevice btDevice = null;
	/**
	 * Set by the connect code here, and by setSocket from the state of the socket handed over.
	 */
	private boolean btSocketConnected = false;
	public boolean isBtSocketConnected()
	{ return btSocketConnected;}
	public int getData() 
	{
		return data;
	}
	public void setData(int d) 
	{
		data = d;
	}
	public void setSocket(BluetoothSocket bt)
	{
		btSocket = bt;
		btSocketConnected = bt != null && bt.isConnected();
	}
	public BluetoothSocket getSocket()
	{	return btSocket;	}
	public void setDevice(BluetoothDevice bt)
	{
		btDevice = bt;
	}
	/**
	 * Picks the first bonded device whose name matches, ignoring case; returns false when there is
	 * no adapter or no match.
	 */
	public boolean setDevice(String name)
	{
		BluetoothAdapter btAdapter;
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		if(btAdapter!=null)
		{
			Set<BluetoothDevice> devicesArray = btAdapter.getBondedDevices();
			if(devicesArray.size()>0)
			{
				for(BluetoothDevice device : devicesArray)
	        	{
	        		
	        		String dvceName = device.getName();
	        		if(dvceName != null && dvceName.equalsIgnoreCase(name))
	        		{	
	        			setDevice(device);
	        			return true;
	        		}
	        	}	
			}
		}
		return false;
	}
	public BluetoothDevice getDevice()
	{	return btDevice;	}
	
	private class ConnectThread extends Thread 
	{
	    BluetoothSocket tmp = null;
	    public ConnectThread() 
	    {
	        try 
	        {
	            tmp = btDevice.createRfcommSocketToServiceRecord(MY_UUID);
	            
	        } catch (IOException e) { }
	        btSocket = tmp;
	    }
	 
	    @Override
	    public void run() 
	    {
	        try 
	        {
	            // Connect the device through the socket. This will block until it succeeds or throws an exception
	        	btSocketConnected = false;
	            btSocket.connect();
	            btSocketConnected = true;
	        } catch (IOException connectException) 
	        {
	            // Unable to connect; close the socket and get out
	        	 try {
	            	btSocket.close();} catch (IOException closeException) { }
	            return;
	        }
	    }
	}
	
 /**
  * Replaces any open socket with a fresh one to btDevice and blocks until connected; btDevice must
  * be set first.
  */
 public void ConnectBt() throws Exception
	{		
			if(btSocket!=null)
	        {
	            try
	            {
	                btSocket.close();
	                btSocket=null;
	            }catch(IOException e){e.printStackTrace();}
	            MainActivity.Sleep(1000);
			}
			BluetoothSocket tmp = null;
			    // Get a BluetoothSocket to connect with the given BluetoothDevice
			try {
			        tmp = btDevice.createRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) { throw e; }
			    btSocket = tmp;
			    
			try {
			        // Connect the device through the socket. This will block until it succeeds or throws an exception
				btSocketConnected = false;
			    btSocket.connect(); 
			    btSocketConnected = true;

			} catch (IOException connectException) {
			    // Unable to connect; close the socket and get out
				
			    try {
			        btSocket.close();
			    } catch (IOException closeException) { throw closeException; } 
			    throw connectException;
			}
	}
  
}
