/*
 * Runs the main dashboard screen: it connects to a Bluetooth device on a background thread, builds
 * an OBD manager for the chosen protocol when Run is pressed, and shows live values in six tiles.
 * Tile titles come from PIDList, which onCreate fills according to the unit setting, and ShowList
 * picks the keys for the six tiles and their second slots. Values arrive as Handler messages whose
 * what is a key. mainHandler forwards each message to two static handlers that other screens may
 * set, then writes it to the slot whose ShowList index matches or acts on a status code. Settings
 * and sub-screens return through onActivityResult, which reloads the protocol and stops any
 * running manager, so Run must be pressed again.
 */
package com.valrenix.droid.hybrid;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends ActionBarActivity
{

	/**
	 * Static, so other classes can enable or disable these buttons directly; onCreate assigns
	 * them, and until then they are null.
	 */
	public static Button btnRun;
	/**
	 * Static, so it outlives this activity instance. onPause writes it from the connection state,
	 * the DTC button sets it, and ConnectDevice and onResume read it to choose between reusing and
	 * rebuilding the manager.
	 */
	static boolean pauseState = false;
	public static Button btnDtcRead;
	public static Button btnSettings;
	public static Handler tempHandler;
	public static Handler trackViewHandler;

	private static final int BLUE = 0xFF8080FF;
	private static final int RED = 0xFFFF8080;
	protected static final int MESSAGE_REQUEST = 1;
	static final int SUB_ACTIVITY = 2;
	static final int MAIN_ACTIVITY = 1;
	static final int KOREAN = 6;
	static final int HONDA = 3;
	static final int TOYOTA = 1;
	static final int US = 5;
	static final int EURO = 4;
	static final int TOYOTA_HYBRID = 7;
	static final int NISSAN = 2;
	/**
	 * Chooses the background and the protocol tables that onCreate installs; only some values have
	 * a case there that replaces the three protocol arrays.
	 */
	public static int ToolType = TOYOTA_HYBRID; // Current Tool Type

	public static String[] ProtocolList =
		{ "CAN JDM", "CAN Generic" };
	public static int[] ProtocolMap =
		{ 4, 5 };
	public static int[] ProtocolReMap =
		{ 4, 5 };

	/**
	 * The index of each name is also its PIDList key, so position 12 is the RPM title and position
	 * 13 the Speed title. PIDNamesUS must keep the same order and length.
	 */
	public static String[] PIDNames =
		{ "PIDs supported", "MIL & DTC", "Freeze Frame", "Fuel System Status", "Load\r\n(%)", "Coolant Temperature\n(C)", "Short Term Fuel Trim\r\nBank 1(%)", "Long Term Fuel Trim\r\nBank 1(%)",
				"Short Term Fuel Trim\r\nBank 2(%)", "Long Term Fuel Trim\r\nBank 2(%)", "Fuel pressure\r\n(kPa)", "Intake Manifold\r\nAbsolute Pressure(kPa)", "RPM\r\n(revs/min)", "Speed\r\n(km/h)",
				"Timing Advance\r\n(degs)", "Intake Air Temp\r\n(C)", "MAF Air Flow Rate\r\n(grams/sec)", "Throttle Position\r\n(%)" };
	public static String[] PIDNamesUS =
		{ "PIDs supported", "MIL & DTC", "Freeze Frame", "Fuel System Status", "Load\r\n(%)", "Coolant Temperature\n(F)", "Short Term Fuel Trim\r\nBank 1(%)", "Long Term Fuel Trim\r\nBank 1(%)",
				"Short Term Fuel Trim\r\nBank 2(%)", "Long Term Fuel Trim\r\nBank 2(%)", "Fuel pressure\r\n(kPa)", "Intake Manifold\r\nAbsolute Pressure(kPa)", "RPM\r\n(revs/min)", "Speed\r\n(miles/h)",
				"Timing Advance\r\n(degs)", "Intake Air Temp\r\n(F)", "MAF Air Flow Rate\r\n(grams/sec)", "Throttle Position\r\n(%)" };
	/**
	 * Holds twelve entries as six pairs: each even index is a tile's title key and its first value
	 * slot, and each odd index is that tile's second value slot. ShowPrameterDisplay restores this
	 * default whenever the size is not 12.
	 */
	public static List<Integer> ShowList = Arrays.asList(4, 0, 13, 0x102, 12, 0, 0x100, 0x101, 5, 0, 0x103, 0);

	/**
	 * Maps a message or PID key to its display title. It is static and only ever added to, so a
	 * later onCreate overwrites the same keys.
	 */
	public static HashMap<Integer, String> PIDList = new HashMap<Integer, String>();

	public BtSocket btSocket;
	public Settings appSettings;

	Button btnApp;

	public ArrayAdapter<String> dataAdapter;

	int[] comSettings;
	private InputStream BtInStream;
	private OutputStream BtOutStream;

	int currentActivity = 0;
	/**
	 * The protocol number from settings. It selects the manager class in RunApp and is passed to
	 * InitHardware.
	 */
	int protocol = 0;

	/**
	 * Replaced in RunApp and nulled in several places, so every use in this class first checks it
	 * for null.
	 */
	public OBDBase obdManager = new OBDBase();

	boolean deviceConnectStatus = false;

	public void setAppSettings(Settings appSettings)
	{
		this.appSettings = appSettings;
	}

	Context curCOntext;

	private NotificationManager notificationManager;

	private int NOTIFICATION = 85;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setContentView(R.layout.main_ui_toyota_hybrid);
		final LinearLayout MainLayout = (LinearLayout) findViewById(R.id.rootLayout);

		try
		{
			if(getSupportActionBar() != null)
			if (getSupportActionBar().isShowing())
			{
				getSupportActionBar().hide();
			}
		} catch (Exception ex)
		{
			// ignore
		}

		// For the default ToolType (7), protocol 5 remaps to label index 1 and protocol 4 to index
		// 0; every other protocol number remaps to index 0.
		switch (ToolType)
		{
		case TOYOTA:
			MainLayout.setBackgroundResource(R.drawable.toyota2);
			ProtocolList = new String[]
				{ "KWP Toyota JDM", "KWP ISO 9141-2", "KWP ISO 14230-4 (Slow)", "KWP ISO 14230-4 (Fast)", "CAN JDM", "CAN  ISO 15765-4" };
			ProtocolMap = new int[]
				{ 0, 1, 2, 3, 4, 5 };
			ProtocolReMap = new int[]
				{ 0, 1, 2, 3, 4, 5 };
			break;
		case NISSAN:
			break;
		case HONDA:
			MainLayout.setBackgroundResource(R.drawable.us2);
			ProtocolList = new String[]
				{ "KWP ISO 9141-2", "KWP ISO 14230-4 (Slow)", "KWP ISO 14230-4 (Fast)", "CAN  ISO 15765-4" };
			ProtocolMap = new int[]
				{ 1, 2, 3, 5 };
			ProtocolReMap = new int[]
				{ 0, 0, 1, 2, 0, 3 };
			break;
		case EURO:
			break;
		case US:
			MainLayout.setBackgroundResource(R.drawable.honda2);
			ProtocolList = new String[]
				{ "KWP ISO 9141-2", "KWP ISO 14230-4 (Slow)", "KWP ISO 14230-4 (Fast)", "CAN  ISO 15765-4" };
			ProtocolMap = new int[]
				{ 1, 2, 3, 5 };
			ProtocolReMap = new int[]
				{ 0, 0, 1, 2, 0, 3 };
			break;
		case KOREAN:
			break;
		case TOYOTA_HYBRID:
			MainLayout.setBackgroundResource(R.drawable.toyota_hybrid);
			ProtocolList = new String[]
				{ "CAN JDM", "CAN  ISO 15765-4" };
			ProtocolMap = new int[]
				{ 4, 5 };
			ProtocolReMap = new int[]
				{ 0, 0, 0, 0, 0, 1 };
			break;
		default:

		}

		currentActivity = MAIN_ACTIVITY;

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		btnSettings = (Button) this.findViewById(R.id.btnSettings1);
		btnSettings.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				openOptionsMenu();
			}
		});

		curCOntext = getApplicationContext();
		btnDtcRead = (Button) this.findViewById(R.id.dtcButton);
		btnDtcRead.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				currentActivity = MAIN_ACTIVITY;
				pauseState = true;
				selectControlUnit();
			}
		});
		btnRun = (Button) this.findViewById(R.id.runButton);
		btnRun.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				RunApp();
			}
		});
		// The Application object itself is the Bluetooth holder, so the socket stays shared across
		// activities and outlives this one.
		btSocket = (BtSocket) getApplication();
		btSocket.setData(500);
		appSettings = new Settings(this);
		// Settings must be read before PIDList is built and before the device and ShowList are
		// taken from them below.
		appSettings.ReadSettings();

		// The unit choice picks the names that PIDList is filled from below; PIDNames keeps the metric ones.
		String[] names = PIDNames;
		if (appSettings.getUnitType() == 1)
			names = PIDNamesUS;

		for (int i = 0; i < names.length; i++)
		{
			PIDList.put(i, names[i]);
		}

		// Any unit type other than 0 gets the imperial labels here, while the loop above switches
		// to PIDNamesUS only for exactly 1.
		if (appSettings.getUnitType() == 0)
		{
			PIDList.put(0x100, "Fuel Economy\r\n(km/l)");
			PIDList.put(0x103, "Fuel Consumption\r\n(liters)");
		} else
		{
			PIDList.put(0x100, "Fuel Economy\r\n(miles/gal)");
			PIDList.put(0x103, "Fuel Consumption\r\n(gals)");
		}
		PIDList.put(0x104, "Horse Power\r\n(HP)");
		PIDList.put(0x106, "Torque\r\n(Nm)");
		PIDList.put(0x2F, "Fuel Level\r\n(%)");

		// These keys fall inside the open range 0x210100 to 0x210112 that GetPIDPollingList passes
		// straight to the poll list.
		PIDList.put(0x210110, "Battery Voltage\r\n(V)");
		PIDList.put(0x210111, "State of Charge\r\n(%)");

		// Run stays disabled until ConnectThread posts 0xFF11, whose handler case enables it.
		btnRun.setEnabled(false);

		if (btSocket.setDevice(appSettings.getDevice()) == true)
		{
			ConnectDevice();
		} else
		{
			Toast.makeText(getApplicationContext(), "No BT Device", Toast.LENGTH_LONG).show();
		}
		// ShowList is replaced from settings before the display and polling list are built, and
		// ShowPrameterDisplay may reset it to the default before GetPIDPollingList reads it.
		ShowList = appSettings.ShowPidList;
		ShowPrameterDisplay();
		GetPIDPollingList();
	}

	/**
	 * Each tap starts DTCRead with the tapped index, 0 to 3, as the int extra UnitName.
	 */
	public void selectControlUnit()
	{
		AlertDialog.Builder dialogEcu = new AlertDialog.Builder(this);
		dialogEcu.setTitle("Select Control Unit");
		String[] controlUnits =
			{ "Main ECU", "ABS", "Air Bags", "Hybrid Battery - BMS" };
		dialogEcu.setSingleChoiceItems(controlUnits, -1, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialogInterface, int which)
			{
				Intent intent = new Intent(MainActivity.this, DTCRead.class);
				intent.putExtra("UnitName", which);
				startActivity(intent);
			}
		});
		dialogEcu.setCancelable(true);
		dialogEcu.create();
		dialogEcu.show();
	}

	public void ConnectDevice()
	{
		// A manager that survived a pause keeps running: it only gets this activity's handler and
		// is reconnected only if it has lost its link. In any other case the manager is dropped
		// and a fresh connect thread starts.
		if (obdManager != null && pauseState)
		{
			obdManager.setHandler(mainHandler);
			if (!obdManager.isObdConnect())
			{
				Toast.makeText(getApplicationContext(), "Connecting..", Toast.LENGTH_LONG).show();
				ConnectThread ConThread = new ConnectThread();
				ConThread.start();
			}
		} else
		{
			pauseState = false;
			obdManager = null;
			Toast.makeText(getApplicationContext(), "Connecting..", Toast.LENGTH_LONG).show();
			ConnectThread ConThread = new ConnectThread();
			ConThread.start();
		}
	}

	/**
	 * Protocols 0 to 4 each get their own manager class; any other value, including 5, falls back
	 * to OBDBase.
	 */
	public void RunApp()
	{
		switch (protocol)
		{
		case 0:
			obdManager = new OBDKWPJdm();
			break;
		case 1:
			obdManager = new OBDKWPGeneric();
			break;
		case 2:
			obdManager = new OBDKWPSlowInit();
			break;
		case 3:
			obdManager = new OBDKWPFastInit();
			break;
		case 4:
			obdManager = new OBDCANJdm();
			break;
		default:
			obdManager = new OBDBase();
		}
		
		// Every setter here runs before InitBt and InitHardware, so the manager is fully
		// configured before it touches the device.
		obdManager.setContext(getApplicationContext());

		obdManager.setVolEfficiency(appSettings.VolEfficiency);
		obdManager.setHandler(mainHandler);
		obdManager.setBtManager(btSocket);

		obdManager.setResponceDelay(appSettings.getResponceDelay());
		OBDBase.setUnitType(appSettings.getUnitType());
		obdManager.setVehicleMass(appSettings.VehicleWeight);
		obdManager.setNewDebugFile(appSettings.newDebugFile);

		if (obdManager.InitBt())
		{
			deviceConnectStatus = obdManager.InitHardware(protocol);
			if (deviceConnectStatus)
			{
				// The wake lock is taken only after hardware init succeeds. An earlier run's lock
				// that is still held is released first, as in the failure branches.
				pm = (PowerManager) getSystemService(POWER_SERVICE);
				if (wakeLock != null && wakeLock.isHeld())
				{
					wakeLock.release();
				}
				wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
				wakeLock.acquire();

				// start runs only after InitHardware succeeds. From then on, values reach
				// mainHandler, and Run stays disabled until an error or a return from a sub-screen
				// enables it again.
				obdManager.start();

				obdManager.setVolEfficiency(appSettings.VolEfficiency);
				btnRun.setEnabled(false);
				btnDtcRead.setEnabled(true);
			} else
			{
				if (wakeLock != null && wakeLock.isHeld())
				{
					wakeLock.release();
				}
				Toast.makeText(getApplicationContext(), "Devie Connection Failure", Toast.LENGTH_LONG).show();
			}
		} else
		{
			if (wakeLock != null && wakeLock.isHeld())
			{
				wakeLock.release();
			}
			Toast.makeText(getApplicationContext(), "Hardware Init Failure", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the tapped tile to the even ShowList index that holds its title key. For example, with
	 * the default list, llView2 sends key 13. An unlisted view id sends no Parameter extra.
	 */
	public void ShowSingleParam(View view)
	{
		currentActivity = MAIN_ACTIVITY;
		Intent intent = new Intent(this, fuel_eco_activity.class);
		int displayParam = view.getId();

		switch (displayParam)
		{
		case R.id.llView1:
			intent.putExtra("Parameter", MainActivity.ShowList.get(0));
			break;
		case R.id.llView2:
			intent.putExtra("Parameter", MainActivity.ShowList.get(2));
			break;
		case R.id.llView3:
			intent.putExtra("Parameter", MainActivity.ShowList.get(4));
			break;
		case R.id.llColTemp:
			intent.putExtra("Parameter", MainActivity.ShowList.get(6));
			break;
		case R.id.llFuel:
			intent.putExtra("Parameter", MainActivity.ShowList.get(8));
			break;
		case R.id.llFuelEco:
			intent.putExtra("Parameter", MainActivity.ShowList.get(10));
			break;
		}

		this.startActivityForResult(intent, 1);

		// This runs after the sub-screen is started, and the Sleep holds the calling thread for a
		// full second.
		OBDBase.RefeshData();
		Sleep(1000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// This runs for every request code; only the OK result matters. The protocol is reread,
		// any manager is stopped with a 250 ms pause, and Run is enabled again.
		if (resultCode == RESULT_OK)
		{
			if (btSocket.getDevice() != null)
			{
				appSettings.ReadSettings();
				protocol = appSettings.Protcol;

				if (obdManager != null)
				{
					obdManager.stop();
					Sleep(250);
					obdManager = null;
				}

				btnRun.setEnabled(true);
				btnDtcRead.setEnabled(false);

				// Example: with the default ToolType and protocol 4, ProtocolReMap[4] is 0, so the
				// toast shows "CAN JDM".
				Toast.makeText(this, btSocket.getDevice().getName() + " Connected\r\nProtocol-" + ProtocolList[ProtocolReMap[protocol]], Toast.LENGTH_LONG).show();
			} else
			{
				// No devices selected
				Toast.makeText(this, "Not Connected", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Every message reaches tempHandler and trackViewHandler first, with arg2 replaced by -1,
	 * whether or not this screen uses it.
	 */
	Handler mainHandler = new Handler()
	{

		public void handleMessage(Message msg)
		{

			super.handleMessage(msg);

			if (tempHandler != null)
				tempHandler.obtainMessage(msg.what, msg.arg1, -1, msg.obj).sendToTarget();

			if (trackViewHandler != null)
				trackViewHandler.obtainMessage(msg.what, msg.arg1, -1, msg.obj).sendToTarget();

			if (ShowList.contains(msg.what))
			{
				// indexOf returns the first match, so a key listed twice only updates its first
				// slot. With the default list, a message with what 0 always lands in slot 1
				// (txVw1Val2).
				int dispLocationID = ShowList.indexOf(msg.what);
				TextView tV;
				// The cast expects obj to be a String or null for any key that is in ShowList.
				String st = (String) msg.obj;

				switch (dispLocationID)
				{
				case 0:
					tV = (TextView) findViewById(R.id.txVw1Val1);
					tV.setText(st);
					break;
				case 1:
					tV = (TextView) findViewById(R.id.txVw1Val2);
					tV.setText(st);
					break;
				case 2:
					tV = (TextView) findViewById(R.id.txVw2Val1);
					tV.setText(st);
					break;
				case 3:
					tV = (TextView) findViewById(R.id.txVw2Val2);
					tV.setText(st);
					break;
				case 4:
					tV = (TextView) findViewById(R.id.txVw3Val1);
					tV.setText(st);
					break;
				case 5:
					tV = (TextView) findViewById(R.id.txVw3Val2);
					tV.setText(st);
					break;
				case 6:
					tV = (TextView) findViewById(R.id.txVw4Val1);
					tV.setText(st);
					break;
				case 7:
					tV = (TextView) findViewById(R.id.txVw4Val2);
					tV.setText(st);
					break;
				case 8:
					tV = (TextView) findViewById(R.id.txVw5Val1);
					tV.setText(st);
					break;
				case 9:
					tV = (TextView) findViewById(R.id.txVw5Val2);
					tV.setText(st);
					break;
				case 10:
					tV = (TextView) findViewById(R.id.txVw6Val1);
					tV.setText(st);
					break;
				case 11:
					tV = (TextView) findViewById(R.id.txVw6Val2);
					tV.setText(st);
					break;
				}
			} else
			{
				switch (msg.what)
				{
				// These status codes are handled only when they are not in ShowList. 0xFF00 fades
				// the receive marker once over 50 ms.
				case 0xFF00:
					TextView tV = (TextView) findViewById(R.id.txRxBlink);
					Animation anim = new AlphaAnimation(1.0f, 0.0f);
					anim.setDuration(50);
					anim.setStartOffset(0);
					anim.setRepeatMode(0);
					anim.setRepeatCount(0);
					tV.startAnimation(anim);
					break;
				// On a connection error, trip data is stored and the manager is stopped, then Run
				// is enabled again so the user can restart.
				case 0xFFFF:
					String st = "Connection Error";
					Toast.makeText(getApplicationContext(), st, Toast.LENGTH_LONG).show();
					OBDBase.StoreTripData();
					OBDBase.stop();
					btnRun.setEnabled(true);
					btnDtcRead.setEnabled(false);
					break;
				case 0xFFDD:
					st = (String) msg.obj;
					Toast.makeText(getApplicationContext(), st, Toast.LENGTH_SHORT).show();
					break;
				case 0xFF11:
					st = appSettings.getDevice() + " Connected";
					Toast.makeText(getApplicationContext(), st, Toast.LENGTH_SHORT).show();
					btnRun.setEnabled(true);
					break;
				}
			}
		}
	};

	/**
	 * Connects off the main thread and reports back only through mainHandler. 0xFF11 enables Run,
	 * while 0xFFDD carries the exception message for a toast.
	 */
	private class ConnectThread extends Thread
	{
		public ConnectThread()
		{
		}

		public void run()
		{
			try
			{
				btSocket.ConnectBt();
				// The protocol is read only after a successful connect, so a failed connect leaves
				// the earlier value in place.
				protocol = appSettings.getProtcol();
				mainHandler.obtainMessage(0xFF11, 1, -1).sendToTarget();
			} catch (Exception e)
			{
				e.printStackTrace();
				mainHandler.obtainMessage(0xFFDD, e.getMessage()).sendToTarget();
			}
		}
	}

	public Handler getTempHandler()
	{
		return tempHandler;
	}

	/**
	 * Writes the static field, so the handler set here is shared by every instance and stays until
	 * it is replaced.
	 */
	public void setTempHandler(Handler tempHandler)
	{
		MainActivity.tempHandler = tempHandler;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);

		return true;
	}

	public void openOptionsMenu()
	{
		super.openOptionsMenu();
	}

	public void closeOptionsMenu()
	{
		super.closeOptionsMenu();
	}

	public void onOptionsMenuClosed(Menu menu)
	{
		super.onOptionsMenuClosed(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
		case R.id.action_ECUtble:
			Intent intent = new Intent(MainActivity.this, Ecu_Table_Activity.class);
			startActivity(intent);
			// 256 equals the 0x100 key. This message is therefore forwarded to the static
			// handlers, and if 0x100 is in ShowList it also reaches that tile with a null obj.
			mainHandler.obtainMessage(256, 105, -1).sendToTarget();
			break;
		case R.id.action_HybridEcuTble:
			Intent intent1 = new Intent(MainActivity.this, hybrid_ecu_activity.class);
			startActivity(intent1);
			break;
		case R.id.action_HybridBattTble:
			Intent intent2 = new Intent(MainActivity.this, hybrid_Bttery_Activity.class);
			startActivity(intent2);
			break;

		case R.id.action_track:
			Intent intent3 = new Intent(MainActivity.this, TrackView.class);
			startActivity(intent3);
			overridePendingTransition(0, 0);
			mainHandler.obtainMessage(256, 105, -1).sendToTarget();
			break;
		case R.id.action_trips:

			// The trips screens may use the manager and Bluetooth holder, so a plain OBDBase is
			// created and configured if none exists.
			if (obdManager == null)
			{
				obdManager = new OBDBase();
			}
			obdManager.setBtManager(btSocket);
			obdManager.setVolEfficiency(appSettings.VolEfficiency);

			String[] Items =
				{ "Tachyon Device", "Local Data" };

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);

			dialog.setSingleChoiceItems(Items, -1, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case 0:
						// Reading trips stored on the device needs a connected socket; otherwise
						// only a toast is shown.
						if (btSocket.isBtSocketConnected())
						{
							Intent intent = new Intent(MainActivity.this, ReadDeviceStoredTripData.class);
							MainActivity.this.startActivityForResult(intent, 1);
						} else
						{
							Toast.makeText(getApplicationContext(), "No Device", Toast.LENGTH_LONG).show();
						}
						break;
					case 1:

						Intent intent = new Intent(MainActivity.this, TripRecordActivity.class);
						MainActivity.this.startActivityForResult(intent, 1);

						break;
					}
					dialog.cancel();
				}
			});
			// Not cancelable, so the dialog closes only through the cancel call after the user
			// makes a choice.
			dialog.setCancelable(false);
			dialog.setTitle("Select Device");
			dialog.create();
			dialog.show();

			break;
		case R.id.action_settings:
			Intent intent4 = new Intent(this, SettingsActivity2.class);
			startActivityForResult(intent4, 1);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (obdManager != null)
		{
			// This records whether a link was live, and ConnectDevice and onResume use it after
			// the pause.
			pauseState = obdManager.isObdConnect();
			// The manager keeps running while a sub-screen started from here is shown; it is
			// stopped only when currentActivity differs from MAIN_ACTIVITY.
			if (currentActivity != MAIN_ACTIVITY)
			{
				OBDBase.StoreTripData();
				obdManager.stop();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		ExitApp();
	}

	public void ExitApp()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Exit Application?");
		dialog.setCancelable(true);
		dialog.setPositiveButton("OK", BackButtonListener);
		dialog.setNegativeButton("Cancel", null);

		dialog.create();
		dialog.show();
	}

	DialogInterface.OnClickListener BackButtonListener = new DialogInterface.OnClickListener()
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
			// Trip data is stored and polling stopped before the one-second wait, and the wake
			// lock is released before the activity finishes.
			case DialogInterface.BUTTON_POSITIVE:
				if (obdManager != null)
				{
					OBDBase.StoreTripData();
					OBDBase.stop();
					Sleep(1000);
				}
				if (wakeLock != null && wakeLock.isHeld())
				{
					wakeLock.release();
				}
				obdManager = null;
				CloseApp();
				break;
			}
		}
	};

	PowerManager pm;
	PowerManager.WakeLock wakeLock;

	/**
	 * Resets the current view to 0 and marks the main screen active again after any sub-screen
	 * returns.
	 * The six titles are shown again from ShowList, whatever result the sub-screen gave.
	 */
	protected void onResume()
	{
		super.onResume();
		OBDBase.setCuttentView(0);
		ShowPrameterDisplay();
		if (obdManager != null && pauseState)
		{
			if (!obdManager.isObdConnect())
			{
			}

			// Tears down a manager left from a pause and enables Run, so the user must start
			// polling again.
			if (obdManager != null && currentActivity != MAIN_ACTIVITY)
			{
				OBDBase.stop();
				Sleep(250);
				obdManager = null;
				btnRun.setEnabled(true);
				btnDtcRead.setEnabled(false);
			}
		}
		currentActivity = MAIN_ACTIVITY;
	}

	public void CloseApp()
	{
		this.finish();
	}

	/**
	 * An interrupt ends the wait early and is only logged.
	 */
	public static void Sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	private void ShowPrameterDisplay()
	{
		// Restores the default and saves it, so later reads of indexes 0 to 11 here and in
		// GetPIDPollingList stay in range.
		if (ShowList.size() != 12)
		{
			ShowList = Arrays.asList(4, 0, 13, 0x102, 12, 0, 0x100, 0x101, 5, 0, 0x103, 0);
			appSettings.setShowPidList(ShowList);
			appSettings.SaveSettings();
		}

		TextView Tv = (TextView) findViewById(R.id.txVw1);
		// A key with no PIDList entry yields a null title.
		Tv.setText(PIDList.get(ShowList.get(0)));
		TextView Tv1 = (TextView) findViewById(R.id.txVw2);
		Tv1.setText(PIDList.get(ShowList.get(2)));
		TextView Tv2 = (TextView) findViewById(R.id.txVw3);
		Tv2.setText(PIDList.get(ShowList.get(4)));
		TextView Tv3 = (TextView) findViewById(R.id.txVw4);
		Tv3.setText(PIDList.get(ShowList.get(6)));
		TextView Tv4 = (TextView) findViewById(R.id.txVw5);
		Tv4.setText(PIDList.get(ShowList.get(8)));
		TextView Tv5 = (TextView) findViewById(R.id.txVw6);
		Tv5.setText(PIDList.get(ShowList.get(10)));
	}

	/**
	 * Builds the poll list from the six title keys. Key 0 is skipped, computed keys are expanded
	 * into the raw keys they need, and other keys are kept only if they are below 0x30 or inside
	 * the range given above. Example with the default list and the generic fuel-economy flags: 4,
	 * 13 and 12 are added, 0x100 adds 16 and 7, 5 is added, and 0x103 adds nothing new, giving [4,
	 * 13, 12, 16, 7, 5].
	 */
	private void GetPIDPollingList()
	{
		List<Integer> pidList = ShowList;
		ArrayList<Integer> pollingPidList = new ArrayList<>();
		int[] tmpPids;
		for (int i = 0; i < 6; i++)
		{
			int pid = pidList.get(i * 2);
			if (pollingPidList.contains(pid) == false || pollingPidList == null)
			{
				switch (pid)
				{
				case 0x0:
					break;
				case 0x100:
				case 0x103:
					int[] fueclEcoPids =
						{ 0x0d, 0x10, 0x7 };
					// The three flags are checked in order. If none of them is set, the first
					// triple is kept.
					if (OBDBase.fuelEcoGeneric)
					{
						fueclEcoPids = new int[]
							{ 0x0d, 0x10, 0x7 };
					} else if (OBDBase.fuelEcoA9)
					{
						fueclEcoPids = new int[]
							{ 0x0d, 0x0c, 0xA9 };
					} else if (OBDBase.fuelEcoF3)
					{
						fueclEcoPids = new int[]
							{ 0x0d, 0x0c, 0xF3 };
					}
					for (int fecoPid : fueclEcoPids)
					{
						if (pollingPidList.contains(fecoPid) == false)
						{
							pollingPidList.add(fecoPid);
						}
					}
					break;
				case 0x104:
				// Both keys need only keys 13 and 12, which PIDList titles Speed and RPM.
				case 0x106:
					tmpPids = new int[]
						{ 0x0d, 0x0c };
					for (int fecoPid : tmpPids)
					{
						if (pollingPidList.contains(fecoPid) == false)
						{
							pollingPidList.add(fecoPid);
						}
					}
					break;
				default:
					if (pid < 0x30)
					{
						pollingPidList.add(pid);
					} else if (pid > 0x210100 && pid < 0x210112)
					{
						pollingPidList.add(pid);
					}
					break;
				}
			}
		}
		// The poll list is handed to OBDBase statically, so it applies to whichever manager runs
		// next.
		OBDBase.setPollPIDlist(pollingPidList);
	}
}
