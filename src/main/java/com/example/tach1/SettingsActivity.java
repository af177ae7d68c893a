/*
 * Lets the user pick a bonded Bluetooth device, connects to it on a background thread, and stores
 * the connected socket and device in the shared BtSocket application object. onCreate copies any
 * socket already stored there, lists the bonded device names, and asks for Bluetooth to be enabled
 * when needed. A tap on a row closes the old socket and starts a ConnectThread, which reports back
 * only through mHandler. On success the handler stores the socket, locks the list and opens a
 * protocol choice dialog. The Back button clears btSock, so a connection that completes after that
 * is dropped.
 */
package com.example.tach1;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.valrenix.droid.hybrid.BtSocket;
import com.valrenix.droid.hybrid.MainActivity;
import com.valrenix.droid.hybrid.R;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

public class SettingsActivity extends Activity implements  AdapterView.OnItemClickListener {
        
    /**
     * Message codes for mHandler. ConnectThread sends SUCCESS_CONNECT with the socket as obj and
     * SHOW_TOAST with a String; MESSAGE_READ expects a byte array as obj.
     */
    protected static final int SUCCESS_CONNECT = 0; 
    protected static final int MESSAGE_READ = 1;
    protected static final int SHOW_TOAST = 2;
    /**
     * RFCOMM service record UUID that ConnectThread passes to createRfcommSocketToServiceRecord.
     */
    public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    
    /**
     * Filled by getPaireddevices; onItemClick maps a list row back to a device through this set's
     * array order, so the set must not be replaced between listing and tapping.
     */
    Set<BluetoothDevice> devicesArray;
    ListView listView;
    ArrayAdapter <String> listAdapter;
    BluetoothAdapter btAdapter;
    IntentFilter filter;
    BroadcastReceiver receiver;
    /**
     * Last socket seen by this screen: copied from btSock in onCreate, replaced by each
     * ConnectThread constructor, and closed by onItemClick before a new attempt.
     */
    private BluetoothSocket mmSocket;
    private BluetoothDevice mmDevice;
    ConnectThread connect;
    /**
     * Index chosen in the protocol dialog; it stays 0 until the user picks a row.
     */
    int protocol = 0;
    public BtSocket btSock;
    
    public Button bttn;      
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_page);
        
        Button btnBack = (Button)findViewById(R.id.btnBack);
        
        // The application object is cast to BtSocket, so the app must run with BtSocket as its
        // Application class, or this cast throws ClassCastException.
        btSock = (BtSocket)getApplication();
        mmSocket = btSock.getSocket();
        mmDevice = btSock.getDevice();
        
        btnBack.setOnClickListener(new View.OnClickListener() 
        {			
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                btSock = null;
                finish();				
			}
		});

        // init runs before the null check because it sets btAdapter. It also registers the
        // receiver, which onDestroy unregisters even when the activity finishes right away.
        init();
        if(btAdapter==null)
        {
        	Toast.makeText(getApplicationContext(), "No BT detected", 10).show();
        	finish();
        }
        else
        {	
        	// enable() returns true once turn-on has begun or when the adapter is already on; only
        	// an immediate failure leads to the system enable dialog.
        	if(!btAdapter.enable())
        	{
        		turnOnBt();
        	}
        	getPaireddevices();
        }
    }
    
    
    /**
     * Created on the main thread, so every case runs on the UI thread and may touch views and show
     * dialogs. ConnectThread only posts messages here.
     */
    Handler mHandler = new Handler() { //The Handler that gets information back from the other threads and updates the main event.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SUCCESS_CONNECT:
                    // btSock is cleared by Back; a connection that finishes after that is not published.
                    if (btSock == null) break;
                    // Disabling the list stops further taps from starting a second connection.
                    listView.setEnabled(false);
                    btSock.setSocket((BluetoothSocket) msg.obj); btSock.setDevice(mmDevice);
                    Toast.makeText(getBaseContext(), "Connected", Toast.LENGTH_LONG).show();
                    selectProtocol();
                    break;
                case MESSAGE_READ:
                    // The bytes are decoded with the platform default charset.
                    byte[] readBuff = (byte[]) msg.obj; String string = new String(readBuff);
                    Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT).show();
                    break;
                case SHOW_TOAST:
                	String st = (String) msg.obj;
                	Toast.makeText(getApplicationContext(), st, Toast.LENGTH_SHORT).show();
                	break;
            }
        }
    };

    
    
    private void init()
    {
    	listView = (ListView)findViewById(R.id.btListView1);
    	listView.setOnItemClickListener(this);
    	listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,0);
    	listView.setAdapter(listAdapter);
    	
    	btAdapter =BluetoothAdapter.getDefaultAdapter();
    	filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    	receiver = new BroadcastReceiver() 
    	{       		
    		@Override
    		public void onReceive(Context context, Intent intent) 
    		{
    			 String action = intent.getAction();
    			 if (BluetoothDevice.ACTION_FOUND.equals(action)) 
    			 {
                     // Get the BluetoothDevice object from the Intent
                     BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                 }
    			 else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
    			 {
    				 
    			 }
    			 else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
    			 {
    				 
    			 }
    			 else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
    			 {
    				 // If the adapter is switched off while this screen is open, the user is asked
    				 // to turn it back on.
    				 if(btAdapter.getState()==BluetoothAdapter.STATE_OFF)
    				 {
    					 turnOnBt();
    				 }
    			 }
    		}
    	};
    	// The same receiver is registered once for each of four actions; the single
    	// unregisterReceiver call in onDestroy removes all four registrations.
    	registerReceiver(receiver, filter);
    	filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    	registerReceiver(receiver, filter);
    	filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    	registerReceiver(receiver, filter);
    	filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    	registerReceiver(receiver, filter);
    }
    private void getPaireddevices()
	{
		devicesArray = btAdapter.getBondedDevices();
		if(devicesArray.size()>0)
		{
			// Names are added in the set's iteration order, which onItemClick relies on when it
			// turns the tapped position back into a device; an empty set leaves the list empty.
			for(BluetoothDevice device : devicesArray)
        	{
        		listAdapter.add(device.getName());
        	}
		}
	}
	private void turnOnBt()
	{
		// Opens the system dialog that asks the user to enable Bluetooth, using request code 1.
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(intent, 1);
	}
	    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// A socket from an earlier connection, or the one copied from btSock, is closed first and
		// MainActivity.Sleep(1000) is called before the new attempt. A failure to close is only
		// printed.
		if(mmSocket!=null)
        {
            try
            {
            	mmSocket.close();
                mmSocket=null;
                mmDevice = null;
            }catch(IOException e){e.printStackTrace();}	
            MainActivity.Sleep(1000);
        }
		// Discovery is cancelled because an ongoing scan slows down RFCOMM connects.
		if(btAdapter.isDiscovering())
		{
			btAdapter.cancelDiscovery();
		}
		
		// The tapped row's position indexes the same bonded set.
		mmDevice = (BluetoothDevice) devicesArray.toArray()[position];
		// Dropping the reference does not stop an earlier ConnectThread; it keeps running and
		// posts its own result.
		if(connect!=null)
		{
			connect=null;
		}
		connect = new ConnectThread(mmDevice);
		connect.setName("connectThread");
		connect.start();
	}
	private void selectProtocol()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Select Protocol");
		// The value -1 opens the dialog with no row checked; each click only records the index in
		// protocol.
		dialog.setSingleChoiceItems(MainActivity.ProtocolList, -1, new DialogInterface.OnClickListener() 
		{			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				protocol = which;				
			}
		});
		dialog.setCancelable(false);
		// The dialog cannot be cancelled, so OK is the only way to close it. Its null listener
		// just dismisses, because the choice is already in protocol.
		dialog.setPositiveButton("OK",null);
		dialog.create();
		dialog.show();
	}
	
	/**
	 * Creates the RFCOMM socket on the thread that builds it and connects in run. It posts
	 * SHOW_TOAST on failure, and SUCCESS_CONNECT with the socket on success.
	 */
	private class ConnectThread extends Thread 
	{
	    // This thread's own socket: mmSocket may already hold a later thread's one.
	    private final BluetoothSocket socket;
	    
	    public ConnectThread(BluetoothDevice device) 
	    {
	        // Use a temporary object that is later assigned to mmSocket
	        BluetoothSocket tmp = null;
	        // Side effects: mmDevice and mmSocket are set here on the creating thread (the UI
	        // thread in onItemClick), not in run.
	        mmDevice = device;

	        // Get a BluetoothSocket to connect with the given BluetoothDevice
	        try 
	        {
	            tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
	            
	        } catch (IOException e) { mHandler.obtainMessage(SHOW_TOAST, "Connect Error: " + e.toString()).sendToTarget(); }
	        // If socket creation failed, mmSocket is set to null and run() ends at once.
	        mmSocket = tmp;
	        socket = tmp;
	    }
	 
	    @Override
	    public void run() 
	    {
	        if (socket == null) return;
	        // Discovery is cancelled again just before connecting, since a scan may have started
	        // after the tap.
	        btAdapter.cancelDiscovery();

	        try 
	        {
	            // Connect the device through the socket. This will block until it succeeds or throws an exception
	            socket.connect();
	        } catch (IOException connectException) 
	        {
	            // Unable to connect; close the socket and get out
	        	 try {
		        	// The error toast is posted before close, so it is still shown if close
		        	// throws.
		        	mHandler.obtainMessage(SHOW_TOAST, "Connect Error: " + connectException.toString()).sendToTarget();
	            	socket.close();} catch (IOException closeException) { }
	            return;
	        }
	 
	        // Both messages reach the UI thread in this order, and the SUCCESS_CONNECT case shows
	        // a second "Connected" toast of its own.
	        mHandler.obtainMessage(SHOW_TOAST, "Connected").sendToTarget();
	        mHandler.obtainMessage(SUCCESS_CONNECT, socket).sendToTarget();
	    }
	 
	    /** Will cancel an in-progress connection, and close the socket */
	    public void cancel() {
	        try {
	            // Closing the socket from another thread makes a connect() blocked in run throw,
	            // which ends the thread through its catch block.
	            socket.close();
	        } catch (IOException e) { }
	    }
	}
	@Override
	protected void onPause() 
	{
			super.onPause();
			if(mmSocket!=null)
			{
				
			}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removes the receiver for all four actions registered in init.
		unregisterReceiver(receiver);
	}
}
