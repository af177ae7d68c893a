/*
 * Shows vehicle-interface settings as a two-line list backed by a Settings object, and lets the
 * user connect to a paired Bluetooth device. onCreate fills SettingsList with one map per row in a
 * fixed order that onItemClick's positions depend on; each editor dialog updates its row's map,
 * refreshes listAdapter and saves through appSettings. Connecting runs on a ConnectThread, which
 * posts results to mHandler; the UI thread then hands the connected socket to the BtSocket
 * application object unless btSock was cleared by leaving the page. The parameter screen swaps the
 * layout and edits MainActivity.ShowList in slot pairs, and its OK button rebuilds the polling
 * list passed to OBDBase.
 */
package com.valrenix.droid.hybrid;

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
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SettingsActivity2 extends Activity implements AdapterView.OnItemClickListener
{
	/**
	 * UUID of the RFCOMM service record that ConnectThread asks each device for.
	 */
	final public static UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/*
	 * Bluetooth variables
	 */
	BluetoothAdapter btAdapter;
	/**
	 * Bonded devices, refreshed by getPaireddevices; the positions in showBtDevice's dialog index
	 * into this set's iteration order.
	 */
	Set<BluetoothDevice> devicesArray;
	IntentFilter filter;
	ListView listView;
	SimpleAdapter listAdapter;
	BroadcastReceiver receiver;
	private BluetoothDevice mmDevice;
	private BluetoothSocket mmSocket;
	/**
	 * Latest connection attempt; replacing it does not stop an earlier thread, which keeps its own
	 * socket.
	 */
	ConnectThread connect;
	/**
	 * Protocol value as stored in settings, not a list index; MainActivity.ProtocolReMap turns it
	 * into a position in protocolItems, and ProtocolMap turns a position back into a stored value.
	 */
	int protocol = 0;
	String FILENAME = "Settings.txt";

	/**
	 * Each map is one list row with keys "Item" and "Value", matching the SimpleAdapter's from
	 * array; editors change "Value" in place and then call notifyDataSetChanged.
	 */
	HashMap<String, String> deviceMap = new HashMap<String, String>();
	HashMap<String, String> protocolMap = new HashMap<String, String>();
	HashMap<String, String> respDelayMap = new HashMap<String, String>();
	HashMap<String, String> volEffiMap = new HashMap<String, String>();
	HashMap<String, String> pidMap = new HashMap<String, String>();
	HashMap<String, String> unitTypeMap = new HashMap<String, String>();
	HashMap<String, String> vehicleWeight = new HashMap<String, String>();
	HashMap<String, String> supportingDevices = new HashMap<String, String>();

	
	
	List<Map<String, String>> SettingsList;

	Settings appSettings = new Settings(this);
	/**
	 * Replaced in onCreate by MainActivity.ProtocolList before any row or dialog reads it.
	 */
	String[] protocolItems = {""};
	/**
	 * Indexed by the stored unit type, so 0 means Metric and 1 means Us.
	 */
	String[] unitItems =
	{ "Metric", "Us" };
	int unitType = 0;
	
	/**
	 * View id recorded by SelectPid so its dialog knows which ShowList slot pair to write.
	 */
	int displayParamLoaction;
	int[] keySet;
	/**
	 * Parameter ids offered by SelectPid, in dialog order; 256, 259, 260 and 262 are expanded into
	 * their input ids when the polling list is built.
	 */
	int[] showList =
	{ 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 256, 259, 260, 262, 0x2F, 0x210110, 0x210111 };

	/**
	 * Number editor dialog
	 */
	EditText numIPEdiText;

	public Button bttn;
	/**
	 * Application instance used to read and publish the shared socket and device.
	 */
	public BtSocket btSock;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_page);
		// Must come before the rows are built, because the protocol row indexes protocolItems.
		protocolItems = MainActivity.ProtocolList;

		listView = (ListView) findViewById(R.id.btListView1);
		listView.setOnItemClickListener(this);

		/*
		 * Set up the list view
		 */
		SettingsList = new ArrayList<Map<String, String>>();
		// Two-line rows: "Item" goes to text1 and "Value" to text2.
		listAdapter = new SimpleAdapter(this, SettingsList,
				android.R.layout.simple_list_item_2, new String[]
				{ "Item", "Value" }, new int[]
				{ android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(listAdapter);

		// Settings are read before the rows are filled, since every row value comes from
		// appSettings.
		appSettings.ReadSettings();

		supportingDevices.put("Item", "Supporting Tachyon OBDII Devices");
		supportingDevices.put("Value", "");
		// Row order fixes onItemClick positions 0 to 7; adding or moving a row means updating that
		// switch.
		SettingsList.add(supportingDevices);

		deviceMap.put("Item", "Bluetooth Device");
		deviceMap.put("Value", appSettings.getDevice());
		SettingsList.add(deviceMap);

		protocol = appSettings.getProtcol();
		protocolMap.put("Item", "Protocol");
		// A stored protocol p shows as protocolItems[ProtocolReMap[p]]; a stored value outside
		// ProtocolReMap's range throws here.
		protocolMap.put("Value",protocolItems[MainActivity.ProtocolReMap[protocol]]);
		SettingsList.add(protocolMap);

		respDelayMap.put("Item", "Responce Delay");
		respDelayMap.put("Value", Integer.toString(appSettings.getResponceDelay()));
		SettingsList.add(respDelayMap);

		volEffiMap.put("Item", "VE");
		volEffiMap.put("Value", Float.toString(appSettings.VolEfficiency));
		SettingsList.add(volEffiMap);

		
		// Shows only the primary parameter of each of the six display slots (even indices 0 to
		// 10), formatted with %#x, so 13 appears as 0xd.
		String PIDlist = String.format("%#x", MainActivity.ShowList.get(0))+", "+String.format("%#x", MainActivity.ShowList.get(2))+", "+
				String.format("%#x", MainActivity.ShowList.get(4))+", "+String.format("%#x", MainActivity.ShowList.get(6))+
					", "+String.format("%#x", MainActivity.ShowList.get(8))+", "+String.format("%#x", MainActivity.ShowList.get(10));
		pidMap.put("Item", "Parameters");
		pidMap.put("Value", PIDlist);
		SettingsList.add(pidMap);
		
		
		unitTypeMap.put("Item", "Units");
		// A stored unit type other than 0 or 1 would throw here.
		unitTypeMap.put("Value", unitItems[appSettings.getUnitType()]);
		SettingsList.add(unitTypeMap);

		vehicleWeight.put("Item", "Vehicle Weight");
		vehicleWeight.put("Value",
				Integer.toString(appSettings.VehicleWeight));
		SettingsList.add(vehicleWeight);
		
		
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btSock = ((BtSocket) getApplication());
		// Starts from the connection the application already holds, so ConnectDevice can close it
		// before reconnecting.
		mmSocket = btSock.getSocket();
		mmDevice = btSock.getDevice();

		btnBack.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				// With btSock cleared, a late SUCCESS_CONNECT closes its socket.
				btSock = null;
				finish();
			}
		});

		// init must run first because it sets btAdapter, which is null when the device has no
		// Bluetooth adapter.
		init();

		if (btAdapter != null)
		{
			// Paired devices are loaded here only when enable() reports success; showBtDevice
			// loads them again anyway.
			if (btAdapter.enable())
			{
				getPaireddevices();
			}

		}

	}

	private void init()
	{
		btAdapter = BluetoothAdapter.getDefaultAdapter();

		// One receiver is registered under four separate filters, one per action.
		filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		receiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if (BluetoothDevice.ACTION_FOUND.equals(action))
				{
					BluetoothDevice dev = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
						.equals(action))
				{

				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
						.equals(action))
				{

				} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
				{
					// Reads the adapter's current state rather than an intent extra; only the off
					// state produces a message.
					int state = btAdapter.getState();
					if (state == BluetoothAdapter.STATE_OFF) // bluetooth is off
					{
						Toast.makeText(getApplicationContext(),
								"Turn on Bluetooth", Toast.LENGTH_LONG).show();
					}
				}
			}

		};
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
		// Returns bonded devices only; no discovery is involved.
		devicesArray = btAdapter.getBondedDevices();
	}
	
	
	 


	private void turnOnBt()
	{
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(intent, 1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{


		// Positions follow the order in which onCreate added the rows.
		switch (position)
		{
		case 0:
			showTachyonDevices();
			break;
		case 1:
			showBtDevice();
			break;
		case 2:
			selectProtocol();
			break;
		case 3:
			showRespDelay();
			break;
		case 4:
			showVolEfficiency();
			break;
		case 5:
			ShowPidSelection();
			break;
		case 6:
			selectUnitType();
			break;
		case 7:
			setVehicleWeight();
			break;
		}

	}

	private void selectProtocol()
	{

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Select Protocol");

		// Preselects the list position of the current stored protocol.
		dialog.setSingleChoiceItems(protocolItems, MainActivity.ProtocolReMap[protocol], new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// For example, choosing position 2 stores ProtocolMap[2] while the row shows
				// protocolItems[2]; each tap is saved at once, before OK.
				protocol = MainActivity.ProtocolMap[which];
				appSettings.Protcol = protocol;
				protocolMap.put("Value", protocolItems[which]);
				listAdapter.notifyDataSetChanged();
				appSettings.SaveSettings();

			}
		});

		// Not cancelable, so the dialog closes only through OK, by which time every tap has
		// already been saved.
		dialog.setCancelable(false);
		dialog.setPositiveButton("OK", null);

		dialog.create();
		dialog.show();
	}

	private void ConnectDevice(BluetoothDevice device)
	{
		// The previous connection is closed first, then MainActivity.Sleep(1000) runs on the
		// calling thread, which is the UI thread when called from showBtDevice's dialog.
		if (mmSocket != null)
		{
			try
			{
				mmSocket.close();
				mmSocket = null;
				mmDevice = null;

			} catch (IOException e)
			{
				e.printStackTrace();
			}
			MainActivity.Sleep(1000);

		}

		// Discovery is cancelled both here and again in ConnectThread.run.
		if (btAdapter.isDiscovering())
		{
			btAdapter.cancelDiscovery();
		}
		mmDevice = device;
		// The previous thread is dropped, not cancelled; if it connects later, its socket still
		// reaches mHandler.
		if (connect != null)
		{
			connect = null;
		}
		connect = new ConnectThread(mmDevice);
		connect.setName("connectThread");
		connect.start();

	}

	private class ConnectThread extends Thread
	{
		// This thread's own socket: mmSocket may already hold a later thread's one.
		private final BluetoothSocket socket;

		/**
		 * Runs on the calling thread; if socket creation fails, socket stays null and run exits
		 * without connecting.
		 */
		public ConnectThread(BluetoothDevice device)
		{
			// Use a temporary object that is later assigned to mmSocket
			BluetoothSocket tmp = null;
			mmDevice = device;

			// Get a BluetoothSocket to connect with the given BluetoothDevice
			try
			{
				tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e)
			{
				mHandler.obtainMessage(SHOW_TOAST, "Connect Error: " + e.toString()).sendToTarget();
			}
			// The constructor writes the outer mmDevice and mmSocket fields; the socket handed
			// over in SUCCESS_CONNECT is this thread's own.
			mmSocket = tmp;
			socket = tmp;
		}

		public void run()
		{
			// Null when createRfcommSocketToServiceRecord threw in the constructor, which already
			// posted the error toast.
			if (socket == null)
				return;
			// Cancel discovery because it will slow down the connection
			btAdapter.cancelDiscovery();

			try
			{
				// Connect the device through the socket. This will block
				// until it succeeds or throws an exception
				socket.connect();
			} catch (IOException connectException)
			{
				// Unable to connect; close the socket and get out
				try
				{
					mHandler.obtainMessage(SHOW_TOAST,
							"Connect Error: " + connectException.toString())
							.sendToTarget();
					socket.close();
				} catch (IOException closeException)
				{
				}
				return;
			}

			// Two messages are posted in order, the toast and then the socket handover, and the
			// handler processes them in that order.
			mHandler.obtainMessage(SHOW_TOAST, "Connected").sendToTarget();
			// Hand the connected socket over to the UI thread
			mHandler.obtainMessage(SUCCESS_CONNECT, socket).sendToTarget();
		}

		/** Will cancel an in-progress connection, and close the socket */
		public void cancel()
		{
			try
			{
				// Closing the socket makes a connect() blocked in run throw, which ends the thread
				// through its failure path.
				socket.close();
			} catch (IOException e)
			{
			}
		}
	}

	/**
	 * Message codes for mHandler; msg.obj is a BluetoothSocket, a byte array or a String
	 * respectively.
	 */
	protected final static int SUCCESS_CONNECT = 0;
	protected final static int MESSAGE_READ = 1;
	protected final static int SHOW_TOAST = 2;

	/**
	 * Created while the activity is constructed, so its messages run on the UI thread, where the
	 * toasts and btSock are used.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case SUCCESS_CONNECT:
				// btSock is nulled when the page is left, so a connection that finishes later is
				// closed instead of published to the application.
				if (btSock != null)
				{
					btSock.setSocket((BluetoothSocket) msg.obj);
					// Publishes mmDevice, the device of the most recently constructed
					// ConnectThread.
					btSock.setDevice(mmDevice);

					Toast.makeText(getBaseContext(), "Connected",
							Toast.LENGTH_LONG).show();
				} else
				{
					try
					{
						((BluetoothSocket) msg.obj).close();
					} catch (IOException e)
					{
					}
				}

				break;
			case MESSAGE_READ:
				byte[] readBuff = (byte[]) msg.obj;
				// Bytes are decoded with the platform default charset.
				String string = new String(readBuff);
				Toast.makeText(getApplicationContext(), string,
						Toast.LENGTH_SHORT).show();
				break;

			case SHOW_TOAST:
				String st = (String) msg.obj;
				Toast.makeText(getApplicationContext(), st, Toast.LENGTH_SHORT)
						.show();
				break;
			}

		}

	};

	
	private void showRespDelay()
	{

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		// numIPEdiText is shared by all three number dialogs and points at the most recently
		// opened editor, which is the one the OK handler reads.
		numIPEdiText = new EditText(this);
		numIPEdiText.setText(Integer.toString(appSettings.ResponceDelay));
		numIPEdiText.setSelected(true);
		numIPEdiText.setInputType(InputType.TYPE_CLASS_NUMBER);
		dialog.setView(numIPEdiText);

		dialog.setTitle("Responce Delay (ms)");

		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					// Text too large for an int, such as "99999999999", also fails to parse, so no
					// row update or save happens.
					appSettings.ResponceDelay = Integer.parseInt(numIPEdiText
							.getText().toString());
				} catch (NumberFormatException e)
				{
					return; // an empty field keeps the saved value
				}
				respDelayMap.put("Value", Integer.toString(appSettings.ResponceDelay));
				listAdapter.notifyDataSetChanged();
				appSettings.SaveSettings();
				
			}
		});

		dialog.create();
		dialog.show();
	}

	private void showVolEfficiency()
	{

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		numIPEdiText = new EditText(this);
		// Prefilled with Float.toString, so a stored 85 shows as 85.0.
		numIPEdiText.setText(Float.toString(appSettings.VolEfficiency));
		numIPEdiText.setSelected(true);
		numIPEdiText.setInputType(InputType.TYPE_CLASS_NUMBER);
		dialog.setView(numIPEdiText);

		dialog.setTitle("VE (%)");

		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					// parseFloat accepts input such as "85" or "85.5"; anything else leaves
					// VolEfficiency unchanged.
					appSettings.VolEfficiency = Float.parseFloat(numIPEdiText
							.getText().toString());
				} catch (NumberFormatException e)
				{
					return; // an empty field keeps the saved value
				}
				volEffiMap.put("Value",
						Float.toString(appSettings.VolEfficiency));
				listAdapter.notifyDataSetChanged();
				appSettings.SaveSettings();

			}
		});

		dialog.create();
		dialog.show();
	}

	private void showBtDevice()
	{
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null)
		{
			getPaireddevices();
		

			// Names are collected in the set's iteration order; the click handler maps a position
			// back through toArray on the same unchanged set, so both orders agree.
			String[] items = new String[devicesArray.size()];
			int count = 0;
			for (BluetoothDevice device : devicesArray)
			{
				items[count] = device.getName();
				count++;

			}

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);

			// -1 leaves no row preselected.
			dialog.setSingleChoiceItems(items, -1,
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Connecting starts before the name is saved, and the setting records
							// only the device name.
							ConnectDevice((BluetoothDevice) devicesArray
									.toArray()[which]);
							String deviceName = ((BluetoothDevice) devicesArray
									.toArray()[which]).getName();
							deviceMap.put("Value", deviceName);
							appSettings.Device = deviceName;
							listAdapter.notifyDataSetChanged();
							appSettings.SaveSettings();
						}
					});

			dialog.setCancelable(false);
			dialog.setPositiveButton("OK", null);

			dialog.create();
			dialog.show();
		}
		else
		{
			// Shown only when there is no Bluetooth adapter, not when the adapter has no paired
			// devices.
			Toast.makeText(getApplicationContext(), "No BT Devices",
					Toast.LENGTH_LONG).show();
		}
		
	}

	public void ShowPidSelection()
	{
		// Replaces the list layout within this same activity, so the settings list is no longer
		// shown.
		setContentView(R.layout.pid_select_ui);

		TextView Tv = (TextView) findViewById(R.id.txVw1);
		// Each TextView shows the name for one display slot's primary parameter, read from the
		// even ShowList indices.
		Tv.setText(MainActivity.PIDList.get((MainActivity.ShowList.get(0))));

		TextView Tv1 = (TextView) findViewById(R.id.txVw2);
		Tv1.setText(MainActivity.PIDList.get((MainActivity.ShowList.get(2))));

		TextView Tv2 = (TextView) findViewById(R.id.txVw3);
		Tv2.setText(MainActivity.PIDList.get((MainActivity.ShowList.get(4))));

		TextView Tv3 = (TextView) findViewById(R.id.txVw4);
		Tv3.setText(MainActivity.PIDList.get((MainActivity.ShowList.get(6))));

		TextView Tv4 = (TextView) findViewById(R.id.txVw5);
		Tv4.setText(MainActivity.PIDList.get((MainActivity.ShowList.get(8))));

		TextView Tv5 = (TextView) findViewById(R.id.txVw6);
		Tv5.setText(MainActivity.PIDList.get((MainActivity.ShowList.get(10))));

		Toast.makeText(getApplicationContext(),
				"Tap the dial you wish to change", Toast.LENGTH_LONG).show();
	}

	

	public void SelectPid(View view)
	{
		// The tapped view's id selects which slot pair the dialog writes.
		displayParamLoaction = view.getId();
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		String[] items = new String[showList.length];

		
		// Entry i holds the parameter id shown at dialog position i.
		keySet = new int[MainActivity.PIDList.size()];
		
		for (int i = 0; i < showList.length; i++)
		{
			items[i] = MainActivity.PIDList.get(showList[i]);
			keySet[i] = showList[i];
		}


		dialog.setSingleChoiceItems(items, -1,
				new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// For example, picking 256 writes 256 and its companion 257 into the slot
						// pair; 13 pairs with 258, 260 with 261 and 262 with 263, and any other
						// choice stores 0 as the companion.
						int pid1 = keySet[which];
						int pid2 = 0;
						switch (pid1)
						{
						case 256:
							pid2 = 257;
							break;
						case 13:
							pid2 = 258;
							break;
						case 260:
							pid2 = 261;
							break;
						case 262:
							pid2 = 263;
							break;
						}

						// Display k (1 to 6) owns ShowList indices 2k-2 and 2k-1; an id matching
						// none of llView1 to llView6 changes nothing but still saves.
						switch (displayParamLoaction)
						{
						case R.id.llView1:
							MainActivity.ShowList.set(0, pid1);
							MainActivity.ShowList.set(1, pid2);

							TextView tV = (TextView) findViewById(R.id.txVw1);
							tV.setText(MainActivity.PIDList.get(pid1));

							break;
						case R.id.llView2:

							MainActivity.ShowList.set(2, pid1);
							MainActivity.ShowList.set(3, pid2);

							tV = (TextView) findViewById(R.id.txVw2);
							tV.setText(MainActivity.PIDList.get(pid1));

							break;
						case R.id.llView3:

							MainActivity.ShowList.set(4, pid1);
							MainActivity.ShowList.set(5, pid2);

							tV = (TextView) findViewById(R.id.txVw3);
							tV.setText(MainActivity.PIDList.get(pid1));

							break;
						case R.id.llView4:

							MainActivity.ShowList.set(6, pid1);
							MainActivity.ShowList.set(7, pid2);

							tV = (TextView) findViewById(R.id.txVw4);
							tV.setText(MainActivity.PIDList.get(pid1));

							break;
						case R.id.llView5:

							MainActivity.ShowList.set(8, pid1);
							MainActivity.ShowList.set(9, pid2);

							tV = (TextView) findViewById(R.id.txVw5);
							tV.setText(MainActivity.PIDList.get(pid1));

							break;
						case R.id.llView6:

							MainActivity.ShowList.set(10, pid1);
							MainActivity.ShowList.set(11, pid2);

							tV = (TextView) findViewById(R.id.txVw6);
							tV.setText(MainActivity.PIDList.get(pid1));

							break;
						}
						// Assigns a reference to the same list, so ShowPidList also reflects later
						// edits to ShowList.
						appSettings.ShowPidList = MainActivity.ShowList;
						appSettings.SaveSettings();

					}
				});

		dialog.setCancelable(true);

		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Builds the list that OBDBase polls: each primary parameter is added once, and
				// calculated ones are replaced by their input ids.
				List<Integer> pidList = MainActivity.ShowList;
				
				ArrayList<Integer> pollingPidList = new ArrayList<Integer>();
				

				// Slot 1's parameter is added as it is, even when it is 0 or a calculated id.
				pollingPidList.add(pidList.get(0));

				// Calculated parameters (fuel economy, temperature based) are
				// replaced by the common pids needed to calculate them.
				for (int i = 1; i < 6; i++)
				{

					// Reads slots 2 to 6 at indices 2, 4, 6, 8 and 10.
					int pid = pidList.get(i * 2);

					if(pollingPidList.contains(pid) && pollingPidList != null) continue;

					// For example, primaries 0x0c, 256, 260, 0x2F, 0x210110 and 0 give [0x0c,
					// 0x10, 0x07, 0x0d, 0x2F, 0x210110]: 256 adds 0x10 and 0x07, 260 adds only
					// 0x0d, and 0 adds nothing.
					switch (pid)
					{
						case 0:
							{
								break;
							}	
						case 256:
						case 259:
							{
								int[] fueclEcoPids =
								{ 0x0c, 0x10, 0x07 };
								for (int fecoPid : fueclEcoPids)
								{
									if (!pollingPidList.contains(fecoPid))
									{
										pollingPidList.add(fecoPid);
									}

								}
							}
							break;

						case 260:
						case 262:
							{
								int[] tempPids =
									{ 0x0c, 0x0d };
				
								for (int tPid : tempPids)
								{
									if (!pollingPidList.contains(tPid))
									{
										pollingPidList.add(tPid);
									}

								}
							}
							break;
						// Ids from 0x30 through 0x210100, and ids above 0x210111, fail both tests
						// and are not polled.
						default:					
							{
								// Standard PIDs and the supported extended
								// range are polled directly
								if (pid < 0x30)
								{
									pollingPidList.add(pid);
								} 
								
								else if (pid > 0x210100 && pid < 0x210112)
								{
									pollingPidList.add(pid);
								}
							}
							break;

					}	
				}
				
				// Only OK updates the polling list; the slot edits themselves were already saved
				// on each tap.
				OBDBase.setPollPIDlist(pollingPidList);
			}
		});


		dialog.create();
		dialog.show();
	}

	
	private void selectUnitType()
	{

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Select Units");

		// Preselects the stored unit type.
		dialog.setSingleChoiceItems(unitItems, appSettings.getUnitType(), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The list position doubles as the stored unit type, so 1 means Us.
				unitType = which;
				appSettings.UnitType = which;
				unitTypeMap.put("Value", unitItems[which]);
				listAdapter.notifyDataSetChanged();
				appSettings.SaveSettings();

			}
		});

		dialog.setCancelable(false);
		dialog.setPositiveButton("OK", null);

		dialog.create();
		dialog.show();
	}
	
	
	private void setVehicleWeight()
	{

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		numIPEdiText = new EditText(this);
		numIPEdiText.setText(Integer.toString(appSettings.VehicleWeight));
		numIPEdiText.setSelected(true);
		numIPEdiText.setInputType(InputType.TYPE_CLASS_NUMBER);
		dialog.setView(numIPEdiText);

		dialog.setTitle("Vehicle Weight (Kg)");

		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					// Values too large for an int also fail to parse and keep the old weight.
					appSettings.VehicleWeight = Integer.parseInt(numIPEdiText
							.getText().toString());
				} catch (NumberFormatException e)
				{
					return; // an empty field keeps the saved value
				}
				vehicleWeight.put("Value", Integer.toString(appSettings.VehicleWeight));
				listAdapter.notifyDataSetChanged();
				appSettings.SaveSettings();

			}
		});

		dialog.create();
		dialog.show();
	}
	
	
	
	void showTachyonDevices()
	{
		// Opens the supported-device list with request code 1, the same code turnOnBt uses.
		Intent intent = new Intent(this, show_sup_obds.class);
		
		startActivityForResult(intent, 1);
	
	}
	
	
	void ReadSettings()
	{
        FileInputStream settingsFile;

        try
        {
                settingsFile = openFileInput(FILENAME);
        }
        catch (Exception e1)
        {	
        	// Create a default file
        	try
			{

                // Written only when opening fails: "-" is the device line and 3 is the protocol
                // line.
                FileOutputStream ou_f = new FileOutputStream(this.getFilesDir() + "/" + FILENAME, true);

				ou_f.write(("-\r\n3").getBytes());
				ou_f.flush();
				ou_f.close();
				
				settingsFile = openFileInput(FILENAME);

			} catch (Exception e)
			{
				return;

			}
        }
        
        try
        {

                BufferedReader tripData = new BufferedReader(new InputStreamReader(
                                settingsFile));
                String line = tripData.readLine();
                
                deviceMap.put("Value", line);
                
                
                //Protocol
                
                line = tripData.readLine();
                protocolMap.put("Value", protocolItems[Integer.parseInt(line)]);
                

        } catch (Exception e)
        {
                // Unreadable settings are ignored
        }

	}
	
	
	
   void Savesettings()
   {
		 try
         {

         	FileOutputStream ou_f = new FileOutputStream(this.getFilesDir() + "/" + FILENAME, false);

         	 ou_f.write((deviceMap.get("Value") + "\r\n").getBytes());
         	 ou_f.write((Integer.toString(protocol) + "\r\n").getBytes());
                 ou_f.flush();
                 ou_f.close();
         }
         catch (Exception e)
         {
         	e.printStackTrace();
         }
		
	}
   
   
   @Override
 protected void onPause()
 {
	 // Leaving the page by any route finishes it and clears btSock, just as the back button does.
	 super.onPause();
	 
	 Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		btSock = null;
		finish();
 }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A single unregister call removes all four registrations made in init.
		unregisterReceiver(receiver);
	}
}
