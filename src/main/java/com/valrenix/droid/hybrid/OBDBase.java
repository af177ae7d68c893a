/*
 * Talks to an OBD-II adapter over a Bluetooth socket. It frames each request as a 10-byte packet,
 * waits a fixed delay, reads one chunk of reply bytes, and decodes engine PIDs, hybrid battery and
 * motor-generator data and trouble codes. Results go to an Android Handler as Messages: what is
 * the PID or a composite key, arg1 is the raw value and obj is usually display text. Callers run
 * InitBt to bind the streams, then InitHardware to pick the adapter protocol and service byte,
 * then start() to spawn the polling thread, which runs until obdConnect is cleared. Speed readings
 * drive distance, fuel, power and torque estimates, held in static trip totals that are saved to a
 * TripStore and written to the adapter as address/value pairs when a trip ends.
 */
package com.valrenix.droid.hybrid;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Nearly every field is static. The instance setters below (protocol, mass, delay, mode byte,
 * connect flag) therefore change state seen by all instances and by static helpers such as BtRead,
 * StoreTripData and RefeshData.
 */
public class OBDBase {

	/**
	 * Supplies the Bluetooth socket whose streams InitBt binds; getDeviceState and InitBt treat a
	 * null manager or device as not ready.
	 */
	public static BtSocket btManager = null;
	private static boolean obdConnect = false;

	/**
	 * Bound by InitBt. BtRead and BtWrite use these streams without a null check, so InitBt must
	 * succeed before any request is sent.
	 */
	public static InputStream BtInStream;
	public static OutputStream BtOutStream;
	static Context context;
	/**
	 * Receives decoded values as Messages with what = PID or composite key, arg1 = raw value and
	 * obj = text. Status messages use what 0xFFDD, 0xFFFF and 0xFF00.
	 */
	public static Handler obdHandler;
	/**
	 * Created by InitBt and again by InitHardware. BtRead and BtWrite log each frame through it,
	 * so one of those two must run before any traffic.
	 */
	public static DebugLogData debugLog;

	private static int eCoolentTemp;
	private float eMaf = 0.0f;
	private static float eLoad;
	private float eStFuelTrimp = 0.0f;
	private float eLtFuelTrimp = 0.0f;
	private float eStFuelTrimpB2;
	private float eLtFuelTrimpB2;
	private int eFuelPressure;
	private int eIntakePressure;
	private int eIntakeTemp;
	/**
	 * Last decoded RPM. readSpeed uses it for torque, CalculateFuelEco uses it in the A9 formula,
	 * and the polling loop starts a trip once it is above zero; StoreTripData resets it to 0.
	 */
	private static int eRpm = 0;
	private float eTimingAdvance;
	private float eThrottPos;
	private float eFuelEco = 0.0f;

	/**
	 * Volumetric efficiency in percent. CalculateFuelEco divides by volEfficiency/100, so the
	 * default 53 means a factor of 0.53; StoreTripData uses it again when scaling consumption for
	 * the device.
	 */
	public static float volEfficiency=53.0f;
	/**
	 * Holds the latest instantaneous economy value from CalculateFuelEco, which RefeshData resends
	 * as arg1 = value x 100.
	 */
	static float vFuelRate = 0.0f;

	/**
	 * Vehicle mass used by CalculatePower. With acceleration in m/s² and speed in m/s the formula
	 * gives watts over 745.7, so the value is taken in kilograms.
	 */
	private static int mass = 1250;
	/**
	 * When set, writeCommand XORs every byte of each request and reply with encryptKey, and
	 * InitHardware derives that key from the formatted current time.
	 */
	static boolean encryption = false;

	/**
	 * Trip totals: vDistance accumulates in CalculateTvlDis, fuelConsuption accumulates in
	 * CalculateFuelEco, and aveFuelEco is their ratio. stop() zeroes all three.
	 */
	private static float aveFuelEco = 0;
	private static float fuelConsuption = 0.001f; // for divide by zero protection
	private static float vDistance = 0;

	/**
	 * fuelEcoGeneric gates readMAF and picks the MAF-based economy formula; fuelEcoA9 gates readA9
	 * and switches CalculateFuelEco to the A9-based formula instead.
	 */
	public static boolean fuelEcoGeneric = true;
	public static boolean fuelEcoA9 = false;
	/**
	 * Last 16-bit value from readA9. CalculateFuelEco reads it only when fuelEcoA9 is set and the
	 * value is above zero.
	 */
	private int eA9Val;
	public static boolean fuelEcoF3 = false;
	private int FuelEcosupportProtocol = 0;

	private boolean newDebugFile = false;

	/**
	 * Counts successful speed replies. readSpeed computes power and torque only from the second
	 * reply on, so acceleration is never taken from the first sample against the initial vSpeed0
	 * of zero.
	 */
	private int speedCnt = 0;
	/**
	 * Latest speed after unit conversion: km/h when unitType is 0, mph when unitType is 1.
	 */
	private static int vSpeed = 0;
	/**
	 * accelaration and aveSpeed are written by CalculateTvlDis and read by CalculatePower, so
	 * CalculateTvlDis must run first in each speed cycle.
	 */
	private static float accelaration = 0.0f;
	private static float aveSpeed = 0.0f;
	/**
	 * Power and torque maxima only grow; no method in this class resets them.
	 */
	private static float horsePW = 0.0f;
	private static float maxHorsePW = 0.0f;

	private static float maxTorque = 0.0f;

	/**
	 * 0 keeps values metric. 1 converts temperatures to Fahrenheit, speed to mph and scales
	 * economy by 3.785. Any other value converts nothing and adds no fuel to fuelConsuption.
	 */
	private static int unitType = 0;

	/*
	 * 0 - polled PIDs, 1 - supported PIDs, 2 - hybrid battery info,
	 * 3 - hybrid battery block voltages
	 */
	public static int cuttentView = 0;

	public static int getUnitType() {
		return unitType;
	}

	public static void setUnitType(int unitType) {
		OBDBase.unitType = unitType;
	}

	/**
	 * Adapter protocol number 0 to 5, chosen in InitHardware; it is stored statically although set
	 * through instance methods.
	 */
	private static int protocol;
	/**
	 * Pause in ms after each polled PID in the comm loop; views 2 and 3 wait twice this after each
	 * battery read.
	 */
	private int interComGap = 0;
	/**
	 * GetSupportingPIDs fills this with standard PIDs 1 to 31, then read2180 appends hybrid keys
	 * 0x218001 to 0x218016. View 1 polls only its entries below 0xFF.
	 */
	public static ArrayList<Integer> supportPIDs = new ArrayList<Integer>();
	/**
	 * Default poll list for view 0: RPM (0x0C), speed (0x0D) and MAF (0x10), as routed by
	 * PollPIDs. It is built with an anonymous ArrayList subclass initializer.
	 */
	private static ArrayList<Integer> pollPIDlist = new ArrayList<Integer>() {
		{
			add(0x0C);
			add(0x0D);
			add(0x10);
		}
	};

	/**
	 * Returns the live list the comm thread iterates. Changing its size while the loop walks it
	 * can make the iterator throw ConcurrentModificationException.
	 */
	public static ArrayList<Integer> getPollPIDlist() {
		return pollPIDlist;
	}

	public static int getCuttentView() {
		return cuttentView;
	}

	public static void setCuttentView(int cuttentView) {
		OBDBase.cuttentView = cuttentView;
	}

	/**
	 * Swaps the list reference only. The comm loop takes a fresh iterator on its next pass, so the
	 * new list applies from the next cycle.
	 */
	public static void setPollPIDlist(ArrayList<Integer> pollPIDlist) {
		OBDBase.pollPIDlist = pollPIDlist;
	}

	/**
	 * Writes the static field through this, so the change affects every instance and also
	 * StoreTripData.
	 */
	public void setVolEfficiency(float volEfficiency) {
		this.volEfficiency = volEfficiency;
	}

	public void setNewDebugFile(boolean newDebugFile) {
		this.newDebugFile = newDebugFile;
	}

	public void setContext(Context context) {
		OBDBase.context = context;
	}

	public int getResponceDelay() {
		return responceDelay;
	}

	public void setResponceDelay(int responceDelay) {
		this.responceDelay = responceDelay;
	}

	/**
	 * Delay in ms between sending a request and reading its reply. writeCommand(ecuID, command)
	 * waits 2.5 times this, which is 625 ms at the default 250.
	 */
	protected static int responceDelay = 250;

	/**
	 * ErrorCount counts empty reads in BtRead. MsgErrorCnt counts text replies starting with OBD
	 * or CAN in writeCommand. NoDataError counts replies whose first byte is zero, plus mismatched
	 * echoes in some readers. Each counter raises handler messages once it passes 5.
	 */
	static int ErrorCount = 0;
	static int MsgErrorCnt = 0;
	private int readingTick = 0;
	static int NoDataError = 0;

	/**
	 * timeStart holds System.nanoTime of the last speed sample. The comm thread sets it before
	 * polling and CalculateTvlDis advances it, so timeDiff is the gap between speed samples.
	 */
	long timeStart = 0;
	long timeZero = 0;

	/**
	 * Speed from the previous sample; it is averaged with the current one for distance and
	 * subtracted from it for acceleration.
	 */
	int vSpeed0 = 0;
	private long timeDiff = 0;

	private float fuelLevel = 0.0f;

	public void setVehicleMass(int vehicleMass) {
		this.mass = vehicleMass;
	}

	/**
	 * Ten slots by default. SetMethods replaces it with a three-slot array, so SetMethod indexes
	 * must stay inside whichever array is current.
	 */
	OBDMethod obdMethodArray[] = new OBDMethod[10];
	/**
	 * Created only when InitHardware connects. CalculateFuelEco writes to it on every call, so
	 * speed polling needs a successful InitHardware first.
	 */
	LogData logData;

	/**
	 * 0 means no trip is running. The comm loop sets the start time when RPM turns positive, and
	 * StoreTripData clears it.
	 */
	static long tripStartTime = 0;
	static long tripStopTime = 0;

	public byte getNormalModeId() {
		return normalModeId;
	}

	public void setNormalModeId(byte normalModeId) {
		this.normalModeId = normalModeId;
	}

	/**
	 * XOR key for the encryption mode; InitHardware sets it to 0 or to a time-derived value before
	 * the first request.
	 */
	static byte encryptKey = (byte) 0xFF;
	/**
	 * Service byte sent before each standard PID request: 0x01 normally, or 0x21 when protocol 4
	 * is chosen and the probe reply allows it.
	 */
	public static byte normalModeId = 0x01;

	public OBDBase() {
	}

	public void setBtManager(BtSocket bt) {
		btManager = bt;
	}

	public void setHandler(Handler hd) {
		obdHandler = hd;
	}

	public void setInterComGap(int interval) {
		this.interComGap = interval;
	}

	public void setProtocol(int Protocol) {
		this.protocol = Protocol;
	}

	public boolean isObdConnect() {
		return obdConnect;
	}

	public void setObdConnect(boolean obdConnect) {
		this.obdConnect = obdConnect;
	}

	/**
	 * True only when both the manager and its device are present; it does not check the streams.
	 */
	public static boolean getDeviceState() {
		if (btManager != null && btManager.getDevice() != null) {
			return true;
		} else
			return false;
	}

	/**
	 * Requires InitBt first. It creates a new DebugLogData and sends an 8-byte setup frame whose
	 * first two ASCII bytes select the protocol. After waiting it treats a non-zero reply byte as
	 * a connection. On success it posts 0xFFDD "Connected", probes MAF support and opens the
	 * LogData file. It returns the shared obdConnect flag, which stays true from any earlier
	 * connection.
	 */
	public boolean InitHardware(int Protocol) {
		this.protocol = Protocol;
		final SimpleDateFormat s = new SimpleDateFormat("");
		final String timeNow = s.format(new Date());
		byte[] timeArray = timeNow.getBytes();
		byte[] txArray = new byte[8];
		byte[] resp;
		// The key is cleared first, so without encryption the setup frame carries only the
		// selector bytes and zeros. With encryption, bytes 2 to 7 are copied from the formatted
		// time and the key is the XOR of two of those bytes.
		encryptKey = 0;
		if (encryption) {
			encryptKey = (byte) (timeArray[3] ^ timeArray[5]);
			System.arraycopy(timeArray, 0, txArray, 2, 6);
		}
		debugLog = new DebugLogData(this.newDebugFile);
		// Protocols 1 to 3 add '1' at bytes 5 and 7 and force the key to 0. Cases 1 and 2 wait
		// 2500 ms instead of responceDelay. An unknown protocol sends nothing and leaves
		// obdConnect as it was.
		switch (Protocol) {
		case 0:
			normalModeId = 0x01;
			txArray[0] = '1';
			txArray[1] = '1';
			BtWrite(txArray);
			Sleep(responceDelay);
			resp = BtRead();
			// An empty read returns a zero-filled 32-byte buffer, so byte 3 stays 0 and the
			// connection is not flagged.
			if (resp[3] != 0x00)
				obdConnect = true;
			break;

		case 1:
			normalModeId = 0x01;
			txArray[0] = '4';
			txArray[1] = '0';
			txArray[5] = '1';
			txArray[7] = '1';
			encryptKey = 0;
			BtWrite(txArray);
			Sleep(2500);
			resp = BtRead();
			if (resp[3] != 0x00)
				obdConnect = true;
			break;
		case 2:
			normalModeId = 0x01;
			txArray[0] = '4';
			txArray[1] = '1';
			txArray[5] = '1';
			txArray[7] = '1';
			encryptKey = 0;
			BtWrite(txArray);
			Sleep(2500);
			resp = BtRead();
			if (resp[3] != 0x00)
				obdConnect = true;
			break;
		case 3:
			normalModeId = 0x01;
			txArray[0] = '4';
			txArray[1] = '2';
			txArray[5] = '1';
			txArray[7] = '1';
			encryptKey = 0;
			BtWrite(txArray);
			Sleep(responceDelay);
			resp = BtRead();
			if (resp[3] != 0x00)
				obdConnect = true;
			break;
		// Protocol 4 starts with service 0x21 and checks byte 0 instead of byte 3. It then probes
		// whether 0x21 is answered and may fall back to 0x01.
		case 4:
			normalModeId = 0x21;
			txArray[0] = '5';
			txArray[1] = '1';
			BtWrite(txArray);
			Sleep(responceDelay);
			resp = BtRead();
			if (resp[0] != 0x00) {
				obdConnect = true;
				SelectToyotaCANMode();
			}
			break;
		case 5:
			normalModeId = 0x01;
			txArray[0] = '5';
			txArray[1] = '1';
			BtWrite(txArray);
			Sleep(responceDelay);
			resp = BtRead();
			if (resp[0] != 0x00)
				obdConnect = true;
			break;
		default:
			break;
		}
		// GetFuelEcoSupportParams and LogData run only after a connection, and later polling
		// depends on logData being set here.
		if (obdConnect) {
			obdHandler.obtainMessage(0xFFDD, "Connected")
					.sendToTarget();
			GetFuelEcoSupportParams();
			logData = new LogData();
		}
		return obdConnect;
	}

	/**
	 * Spawns the polling thread. Call it after InitHardware: the thread's loop does not run when
	 * obdConnect is false, and its speed path needs logData.
	 */
	public void start() {

		OBDCommTheread commTread = new OBDCommTheread();
		commTread.setName("OBD Comm Thread");
		commTread.start();
	}

	public static void stop() {
		obdConnect = false;
		aveFuelEco = 0;
		vDistance = 0;
		fuelConsuption = 0;
		Sleep(responceDelay * 3); // lets a poll in flight, up to 2.5 response delays, end first
	}

	/**
	 * Forces obdConnect on and runs TestTheread, which feeds synthetic speed values to the handler
	 * without touching the socket.
	 */
	public void testStart() {
		obdConnect = true;
		TestTheread tTread = new TestTheread();
		tTread.setName("Test Thread");
		tTread.start();
	}

	/**
	 * Sends PID 0x00 with the current service byte and turns the four-byte bitmask in reply bytes
	 * 5 to 8 into PID numbers. The list is cleared first, so each call rebuilds it. Example:
	 * resp[5] = 0x98 sets the bits for PIDs 1, 4 and 5. The hybrid battery keys are then appended
	 * through read2180.
	 */
	public void GetSupportingPIDs() {
		byte resp[];
		byte PID;
		if (obdConnect) {
			int j, supPIDs;
			int mask = 0x80000000;
			PID = 0x00;
			resp = writeCommand(new byte[] { normalModeId, PID });
			Log.d("PID 0x00 -", "00");
			supportPIDs.clear();
			if (resp[4] == PID) {
				supPIDs = (resp[5] << 24);
				supPIDs |= ((resp[6] & 0xff) << 16);
				supPIDs |= ((resp[7] & 0xff) << 8);
				supPIDs |= (resp[8] & 0xff);
				mask = 0x80000000;
				// Bit 31 maps to PID 1, and each one-bit shift right maps to the next PID, up to
				// PID 31.
				for (j = 1; j < 32; j++) {
					if ((supPIDs & mask) != 0) {
						supportPIDs.add(j);
					}
					mask = (mask >>> 1);
				}
			}
			// A 250 ms gap separates the mask request from the battery-block probe.
			Sleep(250);
			read2180();
		}

	}

	/**
	 * Probes whether the ECU answers service 0x21. If PID 0x00 is echoed and reply byte 6 has both
	 * bits of 0x18 set, 0x21 is kept; otherwise it falls back to 0x01. A matching reply also
	 * clears NoDataError.
	 */
	public void SelectToyotaCANMode() {
		byte resp[];
		byte PID;
		if (obdConnect) {
			normalModeId = 0x21;
			PID = 0x00;
			resp = writeCommand(new byte[] { normalModeId, PID });
			if (resp[4] == PID) {
				if ((resp[6] & 0x18) == 0x18)
					normalModeId = 0x21;
				else
					normalModeId = 0x01;
				NoDataError = 0;
			} else
				normalModeId =  0x01;
		}
	}

	/**
	 * Routes a standard PID to its reader. PIDs without a case, such as 0x02 or 0x12, are ignored,
	 * so view 1 can pass every supported PID through it.
	 */
	void PollPIDs(int PID) {
		switch (PID) {
		case 0x01:
			readDTCStatus();
			break;
		case 0x03:
			readFuelSysState();
			break;
		case 0x04:
			readLoadVal();
			break;
		case 0x05:
			readCoolentTemp();
			break;
		case 0x06:
			readStFuelTrimp();
			break;
		case 0x07:
			readLtFuelTrimp();
			break;
		case 0x08:
			readStFuelTrimpB2();
			break;
		case 0x09:
			readLtFuelTrimpB2();
			break;
		case 0x0A:
			readFuelPressure();
			break;
		case 0x0B:
			readIntakePressure();
			break;

		case 0x0C:
			readRPM();
			break;

		case 0x0D:
			readSpeed();
			break;

		case 0x0E:
			readTimingAdvance();
			break;

		case 0x0F:
			readIntakeTemp();
			break;

		case 0x10:
			readMAF();
			break;

		case 0x11:
			readThrottlePosition();
			break;
		case 0x2F:
			readFuelLevel();
			break;
		}

	}

	/**
	 * Fills a fresh three-slot array with callbacks for RPM, speed and coolant temperature; slot i
	 * follows the order of methodPID.
	 */
	void SetMethods() {
		int methodPID[] = { 0x0C, 0x0D, 0x05 };
		int i = 0;
		obdMethodArray = new OBDMethod[methodPID.length];

		for (int pid : methodPID) {
			switch (pid) {
			case 0x0C:
				obdMethodArray[i] = new OBDMethod() {
					@Override
					public void OBDCall() {
						readRPM();
					}
				};
				break;
			case 0x0D:
				obdMethodArray[i] = new OBDMethod() {
					@Override
					public void OBDCall() {
						readSpeed();
					}
				};
				break;
			case 0x04:
				obdMethodArray[i] = new OBDMethod() {
					@Override
					public void OBDCall() {
						readLoadVal();
					}
				};
				break;
			case 0x05:
				obdMethodArray[i] = new OBDMethod() {
					@Override
					public void OBDCall() {
						readCoolentTemp();
					}
				};
				break;
			case 0x06:
				obdMethodArray[i] = new OBDMethod() {
					@Override
					public void OBDCall() {
						readStFuelTrimp();
					}
				};
				break;
			case 0x07:
				obdMethodArray[i] = new OBDMethod() {
					@Override
					public void OBDCall() {
						readLtFuelTrimp();
					}
				};
				break;
			}
			i++;
		}
	}

	/**
	 * Wraps any Runnable as the OBDMethod in slot i; i must be below the current array length.
	 */
	void SetMethod(int i, final Runnable method) {
		obdMethodArray[i] = new OBDMethod() {
			@Override
			public void OBDCall() {
				method.run();
			}
		};
	}

	/**
	 * Reads PID 0x01 and reports bits 0 to 6 of the first data byte. Under the standard OBD-II
	 * layout these count stored codes, with bit 7, the MIL flag, masked off. Example: 0x83 gives
	 * 3.
	 */
	public void readDTCStatus() {
		byte resp[];
		byte PID;
		int tempVal;
		String st;

		if (obdConnect) {
			PID = 0x01;
			resp = writeCommand(new byte[] { normalModeId, PID });
			// Like the other standard readers, the reply counts only when byte 4 echoes the
			// requested PID; bytes 5 and 6 carry the data.
			if (resp[4] == PID) {
				tempVal = resp[5] & 0x7f;
				st = Integer.toString(tempVal);
				obdHandler.obtainMessage(PID, tempVal, -1, st).sendToTarget();
			}
		}
	}

	static int FuelSysStatus = 0;

	/**
	 * Uses the low four bits of the first data byte as an index into the label table and keeps the
	 * raw index in FuelSysStatus. Values 5 to 15 fall outside the table and give an empty label.
	 */
	public void readFuelSysState() {
		byte resp[];
		byte PID;
		int tempVal;
		String st;
		if (obdConnect) {
			PID = 0x03;
			resp = writeCommand(new byte[] { normalModeId, PID });
			if (resp[4] == PID) {
				tempVal = resp[5] & 0x0f;
				String fuelSysStat[] = { "", "C/L O2 sensor", "",
						"O/L system failure", "C/L Fault" };
				FuelSysStatus = tempVal;
				st = FuelSysStatus < fuelSysStat.length ? fuelSysStat[FuelSysStatus] : "";
				obdHandler.obtainMessage(PID, FuelSysStatus, -1, st)
						.sendToTarget();
			}
		}
	}

	/**
	 * Load as 0 to 100 percent: raw 128 gives 128/255 x 100 = 50.2. Like the other readers it
	 * returns null; the Runnable return type carries no value.
	 */
	public Runnable readLoadVal() {
		byte resp[];
		byte PID;
		int tempVal;
		String st;
		if (obdConnect) {
			PID = 0x04;
			resp = writeCommand(new byte[] { normalModeId, PID });
			if (resp[4] == PID) {
				tempVal = resp[5] & 0xff;
				eLoad = ((float) tempVal / 255.0f) * 100.0f;
				st = String.format("%.1f", eLoad);
				obdHandler.obtainMessage(PID, tempVal, -1, st).sendToTarget();
			}
		}
		return null;
	}

	/**
	 * Raw byte minus 40 gives Celsius, so 130 gives 90. unitType 1 turns that into 90*18/10+32 =
	 * 194 using integer arithmetic. Unlike most readers it also clears NoDataError on a match and
	 * bumps it on a mismatch; arg1 stays the raw byte.
	 */
	public Runnable readCoolentTemp() {
		byte resp[];
		byte PID;
		int tempVal;
		String st;
		if (obdConnect) {
			PID = 0x05;
			resp = writeCommand(new byte[] { normalModeId, PID });
			if (resp[4] == PID) {
				tempVal = resp[5] & 0xff;
				eCoolentTemp = tempVal - 40;
				if(unitType==1)
					eCoolentTemp = eCoolentTemp * 18 / 10 + 32;
				st = Integer.toString(eCoolentTemp);
				obdHandler.obtainMessage(PID, tempVal, -1, st).sendToTarget();
				NoDataError = 0;
			} else
				NoDataError++;
		}
		return null;
	}

	/**
	 * Trim as a signed fraction around raw 128: raw 140 gives 12/128 = 0.09375, shown as 9.4.
	 * CalculateFuelEco logs eStFuelTrimp in its CSV line.
	 */
	public Runnable readStFuelTrimp() {
		byte resp[];
		byte PID;
		int tempVal;
		String st;
		if (obdConnect) {
			PID = 0x06;
			resp = writeCommand(new byte[] { normalModeId, PID });
			if (resp[4] == PID) {
				NoDataError = 0;
				tempVal = resp[5] & 0xff;
				eStFuelTrimp = ((float) (tempVal - 128) / 128.0f);
				st = String.format("%.1f", eStFuelTrimp * 100.0f);
				obdHandler.obtainMessage(PID, tempVal, -1, st).sendToTarget();
			} else
				NoDataError++;
		}
		return null;
	}

	/**
	 * Same scaling as the short-term trim. The long-term value also feeds CalculateFuelEco, which
	 * multiplies MAF by 1 plus this fraction.
	 */
	public Runnable readLtFuelTrimp() {
		byte resp[];
		byte PID;
		int tempVal;
		String st;
		if (obdConnect) {
			PID = 0x07;
			resp = writeCommand(new byte[] { normalModeId, PID });
			if (resp[4] == PID) {
				tempVal = resp[5] & 0xff;
				eLtFuelTrimp = ((float) (tempVal - 128) / 128.0f);
				st = String.format("%.1f", eLtFuelTrimp * 100.0f);
				obdHandler.obtainMessage(PID, tempVal, -1, st).sendToTarget();
			}
		}
		return null;
	}

	/**
	 * Bank 2 short-term trim, with the same scaling as bank 1; the value is only displayed.
	 */
	public Runnable readStFuelTrimpB2() {
		byte resp[];
		byte PID;
		int tempVal;
		String st;
		if (obdConnect) {
			PID = 0x08;
			resp = writeCommand(new byte[] { normalModeId, PID });
			if (resp[4] == PID) {
				tempVal = resp[5] & 0xff;
				eStFuelTrimpB2 = ((float) (tempVal - 128) / 128.0f);
				st = String.format("%.1f", eStFuelTrimpB2 * 100.0f);
				obdHandler.obtainMessage(PID, tempVal, -1, st).sendToTarget();
			}
		}
		return null;
	}

	/**
	 * Bank 2 long-term trim, with the same scaling; it does not enter the economy formula.
	 */
	public Runnable readLtFuelTrimpB2() {
		byte resp[];
		byte PID;
		int tempVal;
		String st;
		if (obdConnect) {
			PID = 0x09;
			resp = writeCommand(new byte[] { normalModeId, PID });
			if (resp[4] == PID) {
				tempVal = resp[5] & 0xff;
				eLtFuelTrimpB2 = ((float) (tempVal - 128) / 128.0f);
				st = String.format("%.1f", eLtFuelTrimpB2 * 100.0f);
				obdHandler.obtainMessage(PID, tempVal, -1, st).sendToTarget();
			}
		}
		return null;
	}

	/**
	 * Raw byte times 3, so 100 gives 300; arg1 carries the scaled value rather than the raw byte.
	 */
	public Runnable readFuelPressure() {
		byte resp[];
		byte PID;
		String st;
		if (obdConnect) {
			PID = 0x0A;
			resp = writeCommand(new byte[] { normalModeId, PID });
			if (resp[4] == PID) {
				eFuelPressure = (resp[5] & 0xff) * 3;
				st = Integer.toString(eFuelPressure);
				obdHandler.obtainMessage(PID, eFuelPressure, -1, st)
						.sendToTarget();
			}
		}
		return null;
	}

	/**
	 * The raw byte is reported unchanged as both arg1 and text.
	 */
	public Runnable readIntakePressure() {
		byte resp[];
		byte PID;
		int tempVal;
		String st;
		if (obdConnect) {
			PID = 0x0B;
			resp = writeCommand(new byte[] { normalModeId, PID });
			if (resp[4] == PID) {
				tempVal = resp[5] & 0xff;
				eIntakePressure = tempVal;
				st = Integer.toString(eIntakePressure);
				obdHandler.obtainMessage(PID, eIntakePressure, -1, st)
						.sendToTarget();
			}
		}
		return null;
	}

	/**
	 * Combines bytes 5 and 6 as an unsigned 16-bit value and divides by 4. Example: 0x1A, 0xF8
	 * gives (0x1A00 + 0xF8) / 4 = 6904 / 4 = 1726 rpm. A match clears NoDataError.
	 */
	public Runnable readRPM() {
		byte resp[];
		byte PID;
		String st;
		if (obdConnect) {
			PID = 0x0C;
			resp = writeCommand(new byte[] { normalModeId, PID });
			if (resp[4] == PID) {
				eRpm = (((resp[5] * 256) & 0xff00) + (resp[6] & 0xff)) / 4;
				eRpm &= 0xffff;
				st = Integer.toString(eRpm);
				obdHandler.obtainMessage(PID, eRpm, -1, st).sendToTarget();
				NoDataError = 0;
			} else
				NoDataError++;

		}
		return null;
	}

	/**
	 * Drives all trip maths. After posting speed it calls CalculateTvlDis, which sets timeDiff,
	 * accelaration and aveSpeed. It then calls CalculateFuelEco, which uses timeDiff, and then
	 * power and torque. Each later step reads values the earlier step has just set.
	 */
	public Runnable readSpeed() {
		byte resp[];
		byte PID;
		String st;
		int tempVal;
		if (obdConnect) {
			PID = 0x0D;
			resp = writeCommand(new byte[] { normalModeId, PID });
			if (resp[4] == PID) {
				tempVal = resp[5] & 0xff;
				vSpeed = tempVal;
				speedCnt++;

				// Integer conversion: 100 km/h gives 100*100/161 = 62. The converted value then
				// feeds distance and acceleration, so those follow the chosen unit.
				if(unitType==1)
					vSpeed = tempVal * 100 / 161; // Convert km/h in to mile/hr
				st = Integer.toString(vSpeed);
				obdHandler.obtainMessage(PID, vSpeed, -1, st).sendToTarget();
				CalculateTvlDis();
				CalculateFuelEco();
				// Power needs a previous speed sample; torque uses the last RPM, which may come
				// from an earlier poll.
				if (speedCnt > 1) {
					float powerHp = CalculatePower(mass);
					CalculateTorque(eRpm, powerHp);
				}
				NoDataError = 0;
			} else
				NoDataError++;
		}
		return null;
	}

	/**
	 * Half a degree per count, offset by 64: raw 140 gives 70 - 64 = 6.0.
	 */
	public Runnable readTimingAdvance() {
		byte resp[];
		byte PID;
		int tempVal;
		String st;
		if (obdConnect) {
			PID = 0x0E;
			resp = writeCommand(new byte[] { normalModeId, PID });
			if (resp[4] == PID) {
				tempVal = resp[5] & 0xff;
				eTimingAdvance = (tempVal / 2.0f) - 64;
				st = String.format("%.1f", eTimingAdvance);
				obdHandler.obtainMessage(PID, tempVal, -1, st).sendToTarget();
			}
		}
		return null;
	}

	/**
	 * Same offset and integer conversion as coolant temperature: raw 65 gives 25 C, or 77 F.
	 */
	public Runnable readIntakeTemp() {
		byte resp[];
		byte PID;
		int tempVal;
		String st;
		if (obdConnect) {
			PID = 0x0F;
			resp = writeCommand(new byte[] { normalModeId, PID });
			if (resp[4] == PID) {
				tempVal = resp[5] & 0xff;
				eIntakeTemp = tempVal - 40;
				if (unitType == 1)
					eIntakeTemp = eIntakeTemp * 18 / 10 + 32;
				st = Integer.toString(eIntakeTemp);
				obdHandler.obtainMessage(PID, tempVal, -1, st).sendToTarget();
			}
		}
		return null;
	}

	/**
	 * Skipped entirely unless fuelEcoGeneric is set. Bytes 5 and 6 form a 16-bit value in
	 * hundredths, so 0x01, 0x2C gives 300, shown as 3.00. eMaf is the input of the generic economy
	 * formula.
	 */
	public Runnable readMAF() {
		byte resp[];
		byte PID;
		String st;
		int tempVal;
		if (obdConnect == true && fuelEcoGeneric == true) {
			PID = 0x10;
			resp = writeCommand(new byte[] { normalModeId, PID });
			if (resp[4] == PID) {
				tempVal = (((resp[5] * 256) & 0xff00) + (resp[6] & 0xff));
				tempVal &= 0xffff;
				eMaf = tempVal / 100.0f;
				st = String.format("%.2f", eMaf);
				obdHandler.obtainMessage(PID, tempVal, -1, st).sendToTarget();
			}
		}
		return null;
	}

	/**
	 * Stored as a 0 to 1 fraction and shown as a percent: raw 255 gives 100.0.
	 */
	public Runnable readThrottlePosition() {
		byte resp[];
		byte PID;
		int tempVal;
		String st;
		if (obdConnect) {
			PID = 0x11;
			resp = writeCommand(new byte[] { normalModeId, PID });
			if (resp[4] == PID) {
				tempVal = resp[5] & 0xff;
				eThrottPos = tempVal / 255.0f;
				st = String.format("%.1f", eThrottPos * 100.0f);
				obdHandler.obtainMessage(PID, tempVal, -1, st).sendToTarget();
			}
		}
		return null;
	}

	/**
	 * Same fraction scaling as throttle; the level is only displayed.
	 */
	public Runnable readFuelLevel() {
		byte resp[];
		byte PID;
		int tempVal;
		String st;
		if (obdConnect) {
			PID = 0x2F;
			resp = writeCommand(new byte[] { normalModeId, PID });
			if (resp[4] == PID) {
				tempVal = resp[5] & 0xff;
				fuelLevel = tempVal / 255.0f;
				st = String.format("%.1f", fuelLevel * 100.0f);
				obdHandler.obtainMessage(PID, tempVal, -1, st).sendToTarget();
			}
		}
		return null;
	}

	/**
	 * Combines bytes 5 and 6 of PID 0x21 and keeps the low 16 bits as arg1.
	 */
	public Runnable ReadDistanceTravelWithMILOn() {
		byte resp[];
		byte PID;
		int tempVal;
		String st;
		if (obdConnect) {
			PID = 0x21;
			resp = writeCommand(new byte[] { normalModeId, PID });
			if (resp[4] == PID) {
				tempVal = (resp[5] * 256) + resp[6];
				tempVal &= 0xffff;
				st = String.format("", tempVal) + "";
				obdHandler.obtainMessage(PID, tempVal, -1, st).sendToTarget();
			}
		}
		return null;
	}

	
	/**
	 * Sends service 0x21 PID 0x5B to ECU 0x07E2 and scales the first data byte by 21/51, so raw
	 * 153 gives 63.0. The result is posted under key 0xE22121.
	 */
	public void ReadStateOfCharge() //Battery pack state of charge
	{
		byte resp[];
		byte PID[] = {0x21, 0x5B};
		int tempVal;
		String st;
		if (obdConnect) {
			resp = writeCommand(new byte[] { 0x07, (byte) 0xE2 }, PID);
			if (resp[4] == PID[1]) {
				tempVal = (resp[5] & 0xff);
				float ftempVal = tempVal*21.0f/51.0f;
				st = String.format("", ftempVal)+"%";
				obdHandler.obtainMessage(0xE22121, tempVal, -1, st).sendToTarget();
			}
		}
	}
	
	/**
	 * Reads PID 0x61 from ECU 0x07E2: three bytes minus 40 each, and a 16-bit value minus 32768
	 * (0x80, 0x10 gives 16). They are posted under keys 0xE2216101 to 0xE2216104.
	 */
	public void ReadMG1Temperatures() //Motor generator 1
	{
		byte resp[];
		byte PID[] = { 0x21, 0x61 };
		int tempVal;
		String st;
		if (obdConnect) {
			resp = writeCommand(new byte[] { 0x07, (byte) 0xE2 }, PID);
			if (resp[4] == PID[1]) {
				tempVal = (resp[5] & 0xff);
				float ftempVal = tempVal - 40.0f;
				st = String.format("", ftempVal) + "";
				obdHandler.obtainMessage(0xE2216101, tempVal, -1, st)
						.sendToTarget();

				tempVal = (resp[6] & 0xff);
				ftempVal = tempVal - 40.0f;
				st = String.format("", ftempVal) + "";
				obdHandler.obtainMessage(0xE2216102, tempVal, -1, st)
						.sendToTarget();

				tempVal = (resp[7] & 0xff);
				ftempVal = tempVal - 40.0f;
				st = String.format("", ftempVal) + "";
				obdHandler.obtainMessage(0xE2216103, tempVal, -1, st)
						.sendToTarget();

				tempVal = ((resp[8] * 256) + resp[9]) & 0xffff;
				ftempVal = tempVal - 32768.0f;
				st = String.format("", ftempVal) + "";
				obdHandler.obtainMessage(0xE2216104, tempVal, -1, st)
						.sendToTarget();
			}
		}
	}
	
	/**
	 * Same layout as ReadMG1Temperatures, for PID 0x62, posted under keys 0xE2216201 to
	 * 0xE2216204.
	 */
	public void ReadMG2Temperatures() //Motor generator 2
	{
		byte resp[];
		byte PID[] = { 0x21, 0x62 };
		int tempVal;
		String st;
		if (obdConnect) {
			resp = writeCommand(new byte[] { 0x07, (byte) 0xE2 }, PID);
			if (resp[4] == PID[1]) {
				tempVal = (resp[5] & 0xff);
				float ftempVal = tempVal - 40.0f;
				st = String.format("", ftempVal) + "";
				obdHandler.obtainMessage(0xE2216201, tempVal, -1, st)
						.sendToTarget();

				tempVal = (resp[6] & 0xff);
				ftempVal = tempVal - 40.0f;
				st = String.format("", ftempVal) + "";
				obdHandler.obtainMessage(0xE2216202, tempVal, -1, st)
						.sendToTarget();

				tempVal = (resp[7] & 0xff);
				ftempVal = tempVal - 40.0f;
				st = String.format("", ftempVal) + "";
				obdHandler.obtainMessage(0xE2216203, tempVal, -1, st)
						.sendToTarget();

				tempVal = ((resp[8] * 256) + resp[9]) & 0xffff;
				ftempVal = tempVal - 32768.0f;
				st = String.format("", ftempVal) + "";
				obdHandler.obtainMessage(0xE2216204, tempVal, -1, st)
						.sendToTarget();
			}
		}
	}

	/**
	 * Reads PID 0x67: two 16-bit values offset by 4096 (0x1064 gives 100) and a mode byte minus
	 * 40. Mode 1 and 2 map to the PWM and rectangular-wave labels. Keys are 0xE2216701 to
	 * 0xE2216703.
	 */
	public void ReadMG1Torque() //Motor generator 1
	{
		byte resp[];
		byte PID[] = { 0x21, 0x67 };
		int tempVal;
		String st;
		if (obdConnect) {
			resp = writeCommand(new byte[] { 0x07, (byte) 0xE2 }, PID);
			if (resp[4] == PID[1]) {
				// Request MG1 Torque
				tempVal = ((resp[5] * 256) + resp[6]) & 0xffff;
				float ftempVal = tempVal - 4096.0f;
				st = String.format("", ftempVal) + "";
				obdHandler.obtainMessage(0xE2216701, tempVal, -1, st)
						.sendToTarget();

				// CMD Torque
				tempVal = ((resp[7] * 256) + resp[8]) & 0xffff;
				ftempVal = tempVal - 4096.0f;
				st = String.format("", ftempVal) + "";
				obdHandler.obtainMessage(0xE2216702, tempVal, -1, st)
						.sendToTarget();

				// Drive mode
				tempVal = (resp[9] & 0xff) - 40;
				switch (tempVal) {
				case 0:
					st = "";
					break;
				case 1:
					st = "Variable PWM";
					break;
				case 2:
					st = "Rectangular wave";
					break;
				}
				obdHandler.obtainMessage(0xE2216703, tempVal, -1, st)
						.sendToTarget();
			}
		}
	}

	/**
	 * Same layout as ReadMG1Torque, for PID 0x68, under keys 0xE2216801 to 0xE2216803.
	 */
	public void ReadMG2Torque() //Motor generator 2
	{
		byte resp[];
		byte PID[] = { 0x21, 0x68 };
		int tempVal;
		String st;
		if (obdConnect) {
			resp = writeCommand(new byte[] { 0x07, (byte) 0xE2 }, PID);
			if (resp[4] == PID[1]) {
				// Request MG2 Torque
				tempVal = ((resp[5] * 256) + resp[6]) & 0xffff;
				float ftempVal = tempVal - 4096.0f;
				st = String.format("", ftempVal) + "";
				obdHandler.obtainMessage(0xE2216801, tempVal, -1, st)
						.sendToTarget();

				// CMD Torque
				tempVal = ((resp[7] * 256) + resp[8]) & 0xffff;
				ftempVal = tempVal - 4096.0f;
				st = String.format("", ftempVal) + "";
				obdHandler.obtainMessage(0xE2216802, tempVal, -1, st)
						.sendToTarget();

				// Drive mode
				tempVal = (resp[9] & 0xff) - 40;
				switch (tempVal) {
				case 0:
					st = "";
					break;
				case 1:
					st = "Variable PWM";
					break;
				case 2:
					st = "Rectangular wave";
					break;
				}
				obdHandler.obtainMessage(0xE2216803, tempVal, -1, st)
						.sendToTarget();
			}
		}
	}

	/**
	 * Reads PID 0x70: three temperatures minus 40, and a status byte where a clear bit 0 gives the
	 * text OFF. Keys are 0xE2217001 to 0xE2217004.
	 */
	public void ReadMG1InverterTemperatures() //Motor generator 1 inverter
	{
		byte resp[];
		byte PID[] = { 0x21, 0x70 };
		int tempVal;
		String st;
		if (obdConnect) {
			resp = writeCommand(new byte[] { 0x07, (byte) 0xE2 }, PID);
			if (resp[4] == PID[1]) {
				// Motor Coil Temp
				tempVal = (resp[5] & 0xff);
				float ftempVal = tempVal - 40.0f;
				st = String.format("", ftempVal) + "";
				obdHandler.obtainMessage(0xE2217001, tempVal, -1, st)
						.sendToTarget();

				// Motor Temp
				tempVal = (resp[6] & 0xff);
				ftempVal = tempVal - 40.0f;
				st = String.format("", ftempVal) + "";
				obdHandler.obtainMessage(0xE2217002, tempVal, -1, st)
						.sendToTarget();

				// W-Phase Coil Temp
				tempVal = (resp[7] & 0xff);
				ftempVal = tempVal - 40.0f;
				st = String.format("", ftempVal) + "";
				obdHandler.obtainMessage(0xE2217003, tempVal, -1, st)
						.sendToTarget();

				// ON / OFF
				tempVal = (resp[8] & 0xff);
				st = (tempVal & 1) == 1 ? "" : "OFF";
				obdHandler.obtainMessage(0xE2217004, tempVal, -1, st)
						.sendToTarget();
			}
		}
	}

	/**
	 * Same layout as the MG1 inverter read, for PID 0x71, under keys 0xE2217101 to 0xE2217104.
	 */
	public void ReadMG2InverterTemperatures() //Motor generator 2 inverter
	{
		byte resp[];
		byte PID[] = { 0x21, 0x71 };
		int tempVal;
		String st;
		if (obdConnect) {
			resp = writeCommand(new byte[] { 0x07, (byte) 0xE2 }, PID);
			if (resp[4] == PID[1]) {
				// Motor Coil Temp
				tempVal = (resp[5] & 0xff);
				float ftempVal = tempVal - 40.0f;
				st = String.format("", ftempVal) + "";
				obdHandler.obtainMessage(0xE2217101, tempVal, -1, st)
						.sendToTarget();

				// Motor Temp
				tempVal = (resp[6] & 0xff);
				ftempVal = tempVal - 40.0f;
				st = String.format("", ftempVal) + "";
				obdHandler.obtainMessage(0xE2217102, tempVal, -1, st)
						.sendToTarget();

				// W-Phase Coil Temp
				tempVal = (resp[7] & 0xff);
				ftempVal = tempVal - 40.0f;
				st = String.format("", ftempVal) + "";
				obdHandler.obtainMessage(0xE2217103, tempVal, -1, st)
						.sendToTarget();

				// ON / OFF
				tempVal = (resp[8] & 0xff);
				st = (tempVal & 1) == 1 ? "" : "OFF";
				obdHandler.obtainMessage(0xE2217104, tempVal, -1, st)
						.sendToTarget();
			}
		}
	}

	/**
	 * Reads service 0x21 PID 0x01 from ECU 0x07E2 and posts 17 values under keys 0x210101 to
	 * 0x210111. The reply spans several 10-byte frames read into one buffer. The indices used skip
	 * 10 to 12, 20 to 22 and 30 to 32, matching a three-byte header at the start of each frame,
	 * and the echo is checked at byte 5 rather than 4.
	 */
	public Runnable read07E2_2101() //Battery pose 0
	{
		byte resp[];
		byte ecu_ID[] = { 0x07, (byte) 0xE2 };
		byte PID[] = { 0x21, 0x01 };
		int tempVal;
		float fTemp;
		String st;

		if (obdConnect) {
			resp = writeCommand(ecu_ID, PID);
			if (resp[5] == PID[1]) {
				try {
					tempVal = resp[6] & 0xff;
					// Percent scaling: raw 204 gives 204*100/255 = 80.0%.
					fTemp = (float) tempVal * 100 / 255;
					st = String.format("%.1f", fTemp) + "%";
					obdHandler.obtainMessage(0x210101, tempVal, -1, st)
							.sendToTarget();

					tempVal = resp[7] & 0xff;
					fTemp = (float) tempVal;
					st = String.format("%.1f", fTemp) + "";
					obdHandler.obtainMessage(0x210102, tempVal, -1, st)
							.sendToTarget();

					tempVal = resp[8] & 0xff;
					fTemp = (float) tempVal - 40;
					st = String.format("%.1f", fTemp) + "";
					obdHandler.obtainMessage(0x210103, tempVal, -1, st)
							.sendToTarget();

					tempVal = resp[9] & 0xff;
					fTemp = (float) tempVal - 40;
					st = String.format("%.1f", fTemp) + "";
					obdHandler.obtainMessage(0x210104, tempVal, -1, st)
							.sendToTarget();

					tempVal = resp[13] & 0xff;
					fTemp = (float) tempVal;
					st = String.format("%.1f", fTemp) + "";
					obdHandler.obtainMessage(0x210105, tempVal, -1, st)
							.sendToTarget();

					tempVal = resp[14] & 0xff;
					fTemp = (float) tempVal - 40;
					st = String.format("%.1f", fTemp) + "";
					obdHandler.obtainMessage(0x210106, tempVal, -1, st)
							.sendToTarget();

					// The integer division runs before the float assignment, so 258 gives 64 and
					// is shown as 64.0.
					tempVal = (resp[15] * 256) + (resp[16] & 0xff);
					tempVal &= 0xffff;
					fTemp = tempVal / 4;
					st = String.format("%.1f", fTemp) + "";
					obdHandler.obtainMessage(0x210107, tempVal, -1, st)
							.sendToTarget();

					tempVal = resp[17] & 0xff;
					fTemp = (float) tempVal;
					st = String.format("%.1f", fTemp) + "";
					obdHandler.obtainMessage(0x210108, tempVal, -1, st)
							.sendToTarget();

					tempVal = (resp[18] * 256) + (resp[19] & 0xff);
					tempVal &= 0xffff;
					fTemp = (float) tempVal;
					st = String.format("%.1f", fTemp) + "";
					obdHandler.obtainMessage(0x210109, tempVal, -1, st)
							.sendToTarget();

					tempVal = resp[23] & 0xff;
					fTemp = (float) tempVal * 100 / 255;
					st = String.format("%.1f", fTemp) + "%";
					obdHandler.obtainMessage(0x21010a, tempVal, -1, st)
							.sendToTarget();

					tempVal = resp[24] & 0xff;
					fTemp = (float) tempVal * 100 / 255;
					st = String.format("%.1f", fTemp) + "%";
					obdHandler.obtainMessage(0x21010b, tempVal, -1, st)
							.sendToTarget();

					tempVal = resp[25] & 0xff;
					fTemp = (float) tempVal * 100 / 255;
					st = String.format("%.1f", fTemp) + "%";
					obdHandler.obtainMessage(0x21010c, tempVal, -1, st)
							.sendToTarget();

					tempVal = resp[26] & 0xff;
					fTemp = (float) tempVal;
					st = String.format("%.1f", fTemp) + "";
					obdHandler.obtainMessage(0x21010d, tempVal, -1, st)
							.sendToTarget();

					tempVal = (resp[27] * 256) + (resp[28] & 0xff);
					tempVal &= 0xffff;
					fTemp = (float) tempVal;
					st = String.format("%.1f", fTemp) + "";
					obdHandler.obtainMessage(0x21010e, tempVal, -1, st)
							.sendToTarget();

					// This value pairs byte 29, the last data byte of one frame, with byte 33, the
					// first data byte of the next.
					tempVal = (resp[29] * 256) + (resp[33] & 0xff);
					tempVal &= 0xffff;
					fTemp = (float) tempVal;
					st = String.format("%.1f", fTemp) + "min";
					obdHandler.obtainMessage(0x21010f, tempVal, -1, st)
							.sendToTarget();

					tempVal = (resp[34] * 256) + (resp[35] & 0xff);
					tempVal &= 0xffff;
					fTemp = (float) tempVal / 1000;
					st = String.format("%.1f", fTemp);
					obdHandler.obtainMessage(0x210110, tempVal, -1, st)
							.sendToTarget();

					tempVal = resp[36] & 0xff;
					fTemp = (float) tempVal * 100 / 255;
					st = String.format("%.1f", fTemp);
					obdHandler.obtainMessage(0x210111, tempVal, -1, st)
							.sendToTarget();

				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * Asks ECU 0x07E2 for PID 0x80. If the echo matches and bit 7 of the first data byte is set,
	 * it requests PID 0x81 and uses that reply's length to decide how many block voltages exist.
	 * Keys 0x218001 to 0x21800A are always added, more are added as the reply grows, and the two
	 * auxiliary keys come last. For each block it also obtains a handler message under what 0x2180
	 * holding the key and a label.
	 */
	public Runnable read2180() //Battery block voltage
	{
		byte resp[];
		byte ecu_ID[] = { 0x07, (byte) 0xE2 };
		byte PID[] = { 0x21, (byte) 0x80 };

		if (obdConnect) {
			resp = writeCommand(ecu_ID, PID);
			if ((resp[4] == PID[1]) && ((resp[5] & 0x80) == 0x80)) {
				PID[1] = (byte) 0x81;
				resp = writeCommand(ecu_ID, PID);

				for (int i = 1; i < 0xb; i++) {
					supportPIDs.add(0x218000 + i);
				} // low block V01-V10
				obdHandler.obtainMessage(0x2180, 0x218001, -1,
						"Battery Block Voltage -V01");
				obdHandler.obtainMessage(0x2180, 0x218002, -1,
						"Battery Block Voltage -V02");
				obdHandler.obtainMessage(0x2180, 0x218003, -1,
						"Battery Block Voltage -V03");
				obdHandler.obtainMessage(0x2180, 0x218004, -1,
						"Battery Block Voltage -V04");
				obdHandler.obtainMessage(0x2180, 0x218005, -1,
						"Battery Block Voltage -V05");
				obdHandler.obtainMessage(0x2180, 0x218006, -1,
						"Battery Block Voltage -V06");
				obdHandler.obtainMessage(0x2180, 0x218007, -1,
						"Battery Block Voltage -V07");
				obdHandler.obtainMessage(0x2180, 0x218008, -1,
						"Battery Block Voltage -V08");
				obdHandler.obtainMessage(0x2180, 0x218009, -1,
						"Battery Block Voltage -V09");
				obdHandler.obtainMessage(0x2180, 0x21800A, -1,
						"Battery Block Voltage -V10");
				// Reply length selects pack size: over 40 bytes adds V11 to V14, over 50 adds V15
				// to V17, and over 60 adds V18 to V20. read07E2_2181 uses the same thresholds.
				if (resp.length > 40) { // if high block voltages exist
					obdHandler.obtainMessage(0x2180, 0x21800B, -1,
							"Battery Block Voltage -V11");
					obdHandler.obtainMessage(0x2180, 0x21800C, -1,
							"Battery Block Voltage -V12");
					obdHandler.obtainMessage(0x2180, 0x21800D, -1,
							"Battery Block Voltage -V13");
					obdHandler.obtainMessage(0x2180, 0x21800E, -1,
							"Battery Block Voltage -V14");
					supportPIDs.add(0x21800B); // high block voltages exist
					supportPIDs.add(0x21800C);
					supportPIDs.add(0x21800D);
					supportPIDs.add(0x21800E);
				}
				if (resp.length > 50) {
					obdHandler.obtainMessage(0x2180, 0x21800F, -1,
							"Battery Block Voltage -V15");
					obdHandler.obtainMessage(0x2180, 0x218010, -1,
							"Battery Block Voltage -V16");
					obdHandler.obtainMessage(0x2180, 0x218011, -1,
							"Battery Block Voltage -V17");
					supportPIDs.add(0x21800F);
					supportPIDs.add(0x218010);
					supportPIDs.add(0x218011);
				}
				if (resp.length > 60) {
					obdHandler.obtainMessage(0x2180, 0x218012, -1,
							"Battery Block Voltage -V18");
					obdHandler.obtainMessage(0x2180, 0x218013, -1,
							"Battery Block Voltage -V19");
					obdHandler.obtainMessage(0x2180, 0x218014, -1,
							"Battery Block Voltage -V20");
					supportPIDs.add(0x218012);
					supportPIDs.add(0x218013);
					supportPIDs.add(0x218014);
				}
				obdHandler.obtainMessage(0x2180, 0x218015, -1,
						"Auxiliary Battery Voltage");
				obdHandler.obtainMessage(0x2180, 0x218016, -1,
						"Power Resource VB");

				supportPIDs.add(0x218015);
				supportPIDs.add(0x218016);

			}
		}
		return null;
	}

	/**
	 * Decodes the block voltages from PID 0x81. Each 16-bit value scales as value x 79.99 / 65535,
	 * so 0x3000 = 12288 gives 15.00. Values that cross frames pair byte 19 with 23, 39 with 43,
	 * and 59 with 63.
	 */
	public Runnable read07E2_2181() 
	{
		byte resp[];
		byte ecu_ID[] = { 0x07, (byte) 0xE2 };
		byte PID[] = { 0x21, (byte) 0x81 };

		int tempVal;
		float fTemp;

		String st;
		if (obdConnect) {
			resp = writeCommand(ecu_ID, PID);
			if (resp[5] == PID[1]) {
				try {
					tempVal = (resp[6] * 256) + (resp[7] & 0xff); // V01
					tempVal &= 0xffff;
					fTemp = (float) tempVal * 79.99f / 65535;
					st = String.format("%.2f", fTemp) + "";
					obdHandler.obtainMessage(0x218001, tempVal, -1, st)
							.sendToTarget();

					tempVal = (resp[8] * 256) + (resp[9] & 0xff); // V02
					tempVal &= 0xffff;
					fTemp = (float) tempVal * 79.99f / 65535;
					st = String.format("%.2f", fTemp) + "";
					obdHandler.obtainMessage(0x218002, tempVal, -1, st)
							.sendToTarget();

					tempVal = (resp[13] * 256) + (resp[14] & 0xff); // V03
					fTemp = (float) tempVal * 79.99f / 65535;
					tempVal &= 0xffff;
					st = String.format("%.2f", fTemp) + "";
					obdHandler.obtainMessage(0x218003, tempVal, -1, st)
							.sendToTarget();

					tempVal = (resp[15] * 256) + (resp[16] & 0xff); // V04
					fTemp = (float) tempVal * 79.99f / 65535;
					tempVal &= 0xffff;
					st = String.format("%.2f", fTemp) + "";
					obdHandler.obtainMessage(0x218004, tempVal, -1, st)
							.sendToTarget();

					tempVal = (resp[17] * 256) + (resp[18] & 0xff); // V05
					tempVal &= 0xffff;
					fTemp = (float) tempVal * 79.99f / 65535;
					st = String.format("%.2f", fTemp) + "";
					obdHandler.obtainMessage(0x218005, tempVal, -1, st)
							.sendToTarget();

					tempVal = (resp[19] * 256) + (resp[23] & 0xff); // V06
					tempVal &= 0xffff;
					fTemp = (float) tempVal * 79.99f / 65535;
					st = String.format("%.2f", fTemp) + "";
					obdHandler.obtainMessage(0x218006, tempVal, -1, st)
							.sendToTarget();

					tempVal = (resp[24] * 256) + (resp[25] & 0xff); // V07
					tempVal &= 0xffff;
					fTemp = (float) tempVal * 79.99f / 65535;
					st = String.format("%.2f", fTemp) + "";
					obdHandler.obtainMessage(0x218007, tempVal, -1, st)
							.sendToTarget();

					tempVal = (resp[26] * 256) + (resp[27] & 0xff); // V08
					tempVal &= 0xffff;
					fTemp = (float) tempVal * 79.99f / 65535;
					st = String.format("%.2f", fTemp) + "";
					obdHandler.obtainMessage(0x218008, tempVal, -1, st)
							.sendToTarget();

					tempVal = (resp[28] * 256) + (resp[29] & 0xff); // V09
					tempVal &= 0xffff;
					fTemp = (float) tempVal * 79.99f / 65535;
					st = String.format("%.2f", fTemp) + "";
					obdHandler.obtainMessage(0x218009, tempVal, -1, st)
							.sendToTarget();

					tempVal = (resp[33] * 256) + (resp[34] & 0xff); // V10
					tempVal &= 0xffff;
					fTemp = (float) tempVal * 79.99f / 65535;
					st = String.format("%.2f", fTemp) + "";
					obdHandler.obtainMessage(0x21800A, tempVal, -1, st)
							.sendToTarget();

					// Index of the auxiliary and VB values, which follow the last block read: 46
					// after V14, 55 after V17 and 64 after V20.
					int otherStartIndex = 33;

					if (resp.length > 40) { // V11-_14 for high pack
						tempVal = (resp[35] * 256) + (resp[36] & 0xff); // V11
						tempVal &= 0xffff;
						fTemp = (float) tempVal * 79.99f / 65535;
						st = String.format("%.2f", fTemp) + "";
						obdHandler.obtainMessage(0x21800B, tempVal, -1, st)
								.sendToTarget();

						tempVal = (resp[37] * 256) + (resp[38] & 0xff); // V12
						tempVal &= 0xffff;
						fTemp = (float) tempVal * 79.99f / 65535;
						st = String.format("%.2f", fTemp) + "";
						obdHandler.obtainMessage(0x21800C, tempVal, -1, st)
								.sendToTarget();

						tempVal = (resp[39] * 256) + (resp[43] & 0xff); // V13
						tempVal &= 0xffff;
						fTemp = (float) tempVal * 79.99f / 65535;
						st = String.format("%.2f", fTemp) + "";
						obdHandler.obtainMessage(0x21800D, tempVal, -1, st)
								.sendToTarget();

						tempVal = (resp[44] * 256) + (resp[45] & 0xff); // V14
						tempVal &= 0xffff;
						fTemp = (float) tempVal * 79.99f / 65535;
						st = String.format("%.2f", fTemp) + "";
						obdHandler.obtainMessage(0x21800E, tempVal, -1, st)
								.sendToTarget();

						otherStartIndex = 46;
					}
					if (resp.length > 50) { // V15-_17 for high pack
						tempVal = (resp[46] * 256) + (resp[47] & 0xff); // V15
						tempVal &= 0xffff;
						fTemp = (float) tempVal * 79.99f / 65535;
						st = String.format("%.2f", fTemp) + "";
						obdHandler.obtainMessage(0x21800F, tempVal, -1, st)
								.sendToTarget();

						tempVal = (resp[48] * 256) + (resp[49] & 0xff); // V16
						tempVal &= 0xffff;
						fTemp = (float) tempVal * 79.99f / 65535;
						st = String.format("%.2f", fTemp) + "";
						obdHandler.obtainMessage(0x218010, tempVal, -1, st)
								.sendToTarget();

						tempVal = (resp[53] * 256) + (resp[54] & 0xff); // V17
						tempVal &= 0xffff;
						fTemp = (float) tempVal * 79.99f / 65535;
						st = String.format("%.2f", fTemp) + "";
						obdHandler.obtainMessage(0x218011, tempVal, -1, st)
								.sendToTarget();

						otherStartIndex = 55;
					}
					if (resp.length > 60) { // V18-_20 for high pack
						tempVal = (resp[55] * 256) + (resp[56] & 0xff); // V18
						tempVal &= 0xffff;
						fTemp = (float) tempVal * 79.99f / 65535;
						st = String.format("%.2f", fTemp) + "";
						obdHandler.obtainMessage(0x218012, tempVal, -1, st)
								.sendToTarget();

						tempVal = (resp[57] * 256) + (resp[58] & 0xff); // V19
						tempVal &= 0xffff;
						fTemp = (float) tempVal * 79.99f / 65535;
						st = String.format("%.2f", fTemp) + "";
						obdHandler.obtainMessage(0x218013, tempVal, -1, st)
								.sendToTarget();

						tempVal = (resp[59] * 256) + (resp[63] & 0xff); // V20
						tempVal &= 0xffff;
						fTemp = (float) tempVal * 79.99f / 65535;
						st = String.format("%.2f", fTemp) + "";
						obdHandler.obtainMessage(0x218014, tempVal, -1, st)
								.sendToTarget();

						otherStartIndex = 64;
					}

					// Both trailing values use the same 79.99/65535 scale and are posted under
					// 0x218015 and 0x218016.
					tempVal = (resp[otherStartIndex] * 256)
							+ (resp[otherStartIndex + 1] & 0xff); // auxiliary battery voltage
					tempVal &= 0xffff;
					fTemp = (float) tempVal * 79.99f / 65535;
					st = String.format("%.2f", fTemp) + "";
					obdHandler.obtainMessage(0x218015, tempVal, -1, st)
							.sendToTarget();

					tempVal = (resp[otherStartIndex + 2] * 256)
							+ (resp[otherStartIndex + 3] & 0xff); // power resource VB
					tempVal &= 0xffff;
					fTemp = (float) tempVal * 79.99f / 65535;
					st = String.format("%.2f", fTemp) + "";
					obdHandler.obtainMessage(0x218016, tempVal, -1, st)
							.sendToTarget();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * Runs only when fuelEcoA9 is set. It stores the 16-bit value from PID 0xA9 for the A9 economy
	 * formula without posting it.
	 */
	public Runnable readA9() {
		byte resp[];
		byte PID;
		int tempVal;
		if (obdConnect && fuelEcoA9) {
			PID = (byte) 0xA9;
			resp = writeCommand(new byte[] { normalModeId, PID });
			if (resp[4] == PID) {
				tempVal = ((resp[5] * 256) & 0xff00) + (resp[6] & 0xff);
				tempVal &= 0xffff;
				eA9Val = tempVal;
			}
		}
		return null;
	}

	/**
	 * Computes instantaneous economy from the latest speed, adds the fuel used over timeDiff, and
	 * updates the average. All three are posted as arg1 = value x 100 under 0x0100, 0x0101 and
	 * 0x0103, and a CSV line goes to logData. fuelRate starts at 0.1 and is recomputed only on the
	 * generic path, so the A9 path integrates that constant.
	 */
	public Runnable CalculateFuelEco() {
		int PID;
		float fuelRate = 0.1f;
		float tempVal;
		float fuelEco = 0.1f;
		if (obdConnect) {
			PID = 0x0100;
			if (fuelEcoA9) {
				if (eA9Val > 0) {
					// A9 formula: 60 km/h with A9 value 1000 and 2000 rpm gives 60*1780000 /
					// (1000*2000) = 53.4.
					tempVal = vSpeed * 1780000;
					fuelEco = tempVal / (eA9Val * eRpm);
				}
			} else {
				{
				// Generic formula: eMaf 10 with zero long-term trim and volEfficiency 53 gives
				// fuelRate 10*0.3328/0.53 = 6.28. At 60 km/h the economy is 60/6.28 = 9.56. At
				// zero speed economy keeps its starting value of 0.1.
				tempVal = (float) (eMaf * 0.3328*(1+eLtFuelTrimp));
				fuelRate = tempVal / (volEfficiency/100.0f);
				if (vSpeed > 0) {
					fuelEco = (float) vSpeed / fuelRate;
				}
				}
			}
			vFuelRate = fuelEco;
			this.readingTick++;
			// The added fuel is fuelRate per hour times timeDiff in seconds: 6.28/3600 x 1000 ms /
			// 1000 = 0.00174 for a one-second sample. unitType 1 divides this addition by 3.785
			// and multiplies the shown economy by 3.785.
			if (unitType == 0) {
				fuelConsuption = fuelConsuption + (fuelRate / 3600.0f)
						* (float) timeDiff / 1000.0f;
			} else if (unitType == 1) {
				fuelEco = fuelEco * 3.785f;
				fuelConsuption = fuelConsuption + (fuelRate / 3600.0f)
						* (float) timeDiff / 1000.0f/3.785f;
			}
			// The guard keeps the average at 0 after stop() zeroes fuelConsuption.
			aveFuelEco = fuelConsuption > 0 ? vDistance / fuelConsuption : 0;
			String st = String.format("%.1f", fuelEco);
			obdHandler.obtainMessage(PID, (int) (fuelEco * 100), -1, st)
					.sendToTarget();
			st = String.format("%.1f", aveFuelEco);
			obdHandler.obtainMessage(0x0101, (int) (aveFuelEco * 100), -1, st)
					.sendToTarget();
			st = String.format("%.2f", fuelConsuption);
			obdHandler.obtainMessage(0x0103, (int) (fuelConsuption * 100), -1,
					st).sendToTarget();
			// CSV order: MAF, short trim, long trim, A9 value, speed, RPM, instantaneous economy,
			// average economy.
			logData.LogWrite(Float.toString(this.eMaf) + ","
					+ Float.toString(this.eStFuelTrimp) + ","
					+ Float.toString(this.eLtFuelTrimp) + ","
					+ Integer.toString(this.eA9Val) + ","
					+ Integer.toString(this.vSpeed) + ","
					+ Integer.toString(this.eRpm) + ","
					+ Float.toString(fuelEco) + ","
					+ Float.toString(aveFuelEco));
		}
		return null;
	}

	/**
	 * Requests the supported-PID mask and sets fuelEcoGeneric when bit 0 of reply byte 6 is set.
	 * By the bit mapping in GetSupportingPIDs, that byte covers PIDs 9 to 16 and its lowest bit is
	 * PID 0x10, the MAF PID. It never clears the flag. Any exception, such as an index past the
	 * reply end, posts 0xFFDD "No Data" and 0xFFFF and resets NoDataError.
	 */
	public void GetFuelEcoSupportParams() {
		byte resp[];
		byte PID;
		if (obdConnect) {
			PID = 0;
			try {
				resp = writeCommand(new byte[] { normalModeId, PID });
				if (resp[4] == PID)
					if ((resp[6] & 0x01) == 1)
						fuelEcoGeneric = true;
			} catch (Exception e) {
				obdHandler
						.obtainMessage(0xFFDD, -1, -1, "No Data")
						.sendToTarget();
				obdHandler.obtainMessage(0xFFFF, -1, -1)
						.sendToTarget();
				NoDataError = 0;

			}

		}

	}

	/**
	 * Re-posts cached values without text, using the same what codes and x100 scaling as the live
	 * readers. It does nothing until a handler is set.
	 */
	public static void RefeshData() {
		if (obdHandler != null) {
			obdHandler.obtainMessage(5, eCoolentTemp, -1).sendToTarget();
			obdHandler.obtainMessage(12, eRpm, -1).sendToTarget();
			obdHandler.obtainMessage(13, vSpeed, -1).sendToTarget();
			obdHandler.obtainMessage(12, eRpm, -1).sendToTarget();
			obdHandler.obtainMessage(0x0100, (int) (vFuelRate * 100), -1)
					.sendToTarget();
			obdHandler.obtainMessage(0x0101, (int) (aveFuelEco * 100), -1)
					.sendToTarget();
			obdHandler.obtainMessage(0x0102, (int) (vDistance * 100), -1)
					.sendToTarget();
			obdHandler.obtainMessage(0x0103, (int) (fuelConsuption * 100), -1)
					.sendToTarget();
		}
	}

	// no tacho
	private void CalculateTvlDis() {

		// Calculate time difference
		long timeNow = System.nanoTime();
		// Converts nanoseconds to milliseconds since the last speed sample. Example: speeds 40
		// then 60 km/h one second apart give aveSpeed 50. Distance grows by 50*1000/3600000 =
		// 0.0139 km, and accelaration is (20/3.6)/1 = 5.56 m/s².
		timeDiff = (timeNow - timeStart) / 1000000;

		// Calculate average speed
		aveSpeed = (float) (vSpeed + vSpeed0) / 2;

		// Calculate distance
		vDistance = vDistance + aveSpeed * (timeDiff) / 3600000f;

		// Acc = dv / dt
		accelaration = ((vSpeed - vSpeed0) / 3.6f) / (timeDiff / 1000f);

		// send distance
		String st = String.format("%.2f", vDistance);
		obdHandler.obtainMessage(0x0102, (int) (vDistance * 100), -1, st)
				.sendToTarget();
		// Advancing both references here makes the next call measure only the following interval.
		timeStart = timeNow;
		vSpeed0 = vSpeed;
	}

	// no tacho
	private float CalculatePower(int mass) {
		// hp = (m*acc*v) / 746 watt
		float hP = 0;
		// Only positive acceleration yields power, so braking or steady speed posts 0 hp. Example:
		// 1250 kg at 5.56 m/s² and 50/3.6 = 13.9 m/s gives about 129 hp. The running maximum is
		// posted after it.
		if (accelaration > 0) {
			hP = mass * accelaration * (aveSpeed / 3.6f) / 745.7f;
			if (hP > maxHorsePW)
				maxHorsePW = hP;
		}
		String st = String.format("%.1f", hP);
		obdHandler.obtainMessage(0x0104, (int) (hP * 100), -1, st)
				.sendToTarget();
		st = "Max " + String.format("%.1f", maxHorsePW);
		obdHandler.obtainMessage(0x0105, (int) (maxHorsePW * 100), -1, st)
				.sendToTarget();
		return hP;
	}

	/**
	 * Converts hp at the last RPM using the constant 7120.5405, so 129 hp at 3000 rpm gives about
	 * 306. Nothing is posted when rpm is 0, which also avoids dividing by zero.
	 */
	private float CalculateTorque(int rpm, float hp) {
		float torque = 0;
		if (rpm > 0) {
			torque = 7120.5405f * hp / rpm;
			String st = String.format("%.1f", torque);
			obdHandler.obtainMessage(0x0106, (int) (torque * 100), -1, st)
					.sendToTarget();
			if (torque > maxTorque)
				maxTorque = torque;
			st = "Max " + String.format("%.1f", maxTorque);
			obdHandler
					.obtainMessage(0x0107, (int) (maxTorque * 100), -1, st)
					.sendToTarget();
		}
		return torque;
	}

	/**
	 * Sends TRIPS, waits 3 s and takes a single read. The reply is decoded as UTF-8 and split on a
	 * newline followed by a carriage return, one string per record. An empty read gives the
	 * zero-filled buffer as one entry.
	 */
	public List<String> GetStoredTripData() {

		BtWrite("TRIPS\r".getBytes());
		Sleep(3000);
		byte[] response = BtRead();
		String TripDataString = "";
		try {
			TripDataString = new String(response, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String[] TripDataArray = TripDataString.split("\n\r");
		List<String> TripDataList = new ArrayList<String>();
		for (String trip : TripDataArray) {
			TripDataList.add(trip);
		}
		return TripDataList;

	}

	/**
	 * Sends DEL, then reads once after 500 ms to drain the reply, which is discarded.
	 */
	public void DeleteStoredTripData() {
		byte[] respBytes = "DEL\r".getBytes();
		BtWrite(respBytes);
		Sleep(500);
		BtRead();
	}

	/**
	 * Stops polling by clearing obdConnect and waiting 300 ms, then sends PTR to get a
	 * two-hex-digit location in reply bytes 5 and 6. It writes six data bytes starting at that
	 * location plus 8, then writes the location itself to address 00. It returns 1 once the
	 * location parses and 0 when parsing fails. If byte 6 is below '0', nothing is written and it
	 * returns 0.
	 */
	public static int StoreTripDataInDevice(int time, float distance,
			float fuelConsumption) {

		int returnVal = 0;
		obdConnect = false;
		Sleep(300);
		int eDistance = 0;
		int eFuelConsumption = 0;
		int EEromLocation = 0;

		eDistance = (int) (distance * 100);
		// Fixed-point encoding: distance in hundredths and fuel in thousandths, each split into
		// two bytes below. Example: 12.34 gives 1234, sent as 04 and D2.
		eFuelConsumption = (int) (fuelConsumption * 1000);

		String s;

		byte[] respBytes = "PTR\r".getBytes();
		byte[] rxData;

		BtWrite(respBytes);
		Sleep(200);
		rxData = BtRead();

		if (rxData[6] >= '0') {
			try {
				s = String.valueOf((char) rxData[5])
						+ String.valueOf((char) rxData[6]);
				try {
					// Example: reply bytes '1','A' parse to 26, so writing starts at 34. A
					// location above 200 wraps back to 8.
					EEromLocation = Integer.parseInt(s, 16);
					if (EEromLocation > 200)
						EEromLocation = 8;
					else
						EEromLocation += 8;
					returnVal = 1;
				} catch (NumberFormatException e) {
					e.printStackTrace();
					return 0;
				}
			} catch (Exception e) {
				return 0;
			}

			String respStr = String.format("%02X", EEromLocation);
			Sleep(200);
			respStr = "";
			// Each write is "LL,VV" in hex plus a carriage return. Example: time 3725 s is sent as
			// 0E at LL, then 8D at LL+1.
			respStr += String.format("%02X", EEromLocation) + ",";
			respStr += String.format("%02X", (time >> 8) & 0xFF) + "\r";
			respBytes = respStr.getBytes();
			BtWrite(respBytes);
			Sleep(200);
			respBytes = BtRead();

			respStr = "";
			respStr += String.format("%02X", EEromLocation + 1) + ",";
			respStr += String.format("%02X", (time) & 0xFF) + "\r";
			respBytes = respStr.getBytes();
			BtWrite(respBytes);
			Sleep(200);
			respBytes = BtRead();

			respStr = "";
			respStr += String.format("%02X", EEromLocation + 2) + ",";
			respStr += String.format("%02X", (eDistance & 0xff00) >> 8) + "\r";
			respBytes = respStr.getBytes();
			BtWrite(respBytes);
			Sleep(200);
			respBytes = BtRead();

			respStr = "";
			respStr += String.format("%02X", EEromLocation + 3) + ",";
			respStr += String.format("%02X", (eDistance & 0xff)) + "\r";
			respBytes = respStr.getBytes();
			BtWrite(respBytes);
			Sleep(200);
			respBytes = BtRead();

			respStr = "";
			respStr += String.format("%02X", EEromLocation + 4) + ",";
			respStr += String.format("%02X", ((eFuelConsumption >> 8) & 0xff)) + "\r";
			respBytes = respStr.getBytes();
			BtWrite(respBytes);
			Sleep(200);
			respBytes = BtRead();

			respStr = "";
			respStr += String.format("%02X", EEromLocation + 5) + ",";
			respStr += String.format("%02X", (eFuelConsumption & 255)) + "\r";
			respBytes = respStr.getBytes();
			BtWrite(respBytes);
			Sleep(200);
			respBytes = BtRead();

			// The last write stores the start location at address 00, followed by two extra
			// carriage returns.
			respStr = "";
			respStr += String.format("%02X", 0) + ",";
			respStr += String.format("%02X", (EEromLocation & 255)) + "\r";
			respStr += "\r" + "\r";
			respBytes = respStr.getBytes();
			BtWrite(respBytes);
			Sleep(200);
			respBytes = BtRead();
		}
		return returnVal;
	}

	/**
	 * Acts only while a trip is running. It saves start and stop times, distance, average economy
	 * and total fuel to TripStore, then sends the trip to the device, which also stops polling.
	 * Both paths leave tripStartTime and eRpm at 0, so a new trip needs a fresh positive RPM.
	 */
	public static void StoreTripData() {

		float eDistance = 0;
		float eFuelConsumption = 0;
		if (tripStartTime > 0) {

			tripStopTime = System.currentTimeMillis();
			final SimpleDateFormat sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			final String startTime = sDate.format(tripStartTime);
			final String stopTime = sDate.format(tripStopTime);

			eDistance = vDistance;
			// The device gets fuelConsuption divided by volEfficiency and times 100, while
			// TripStore gets the unscaled total. Example: 2.65 with volEfficiency 53 becomes 5.0.
			eFuelConsumption = fuelConsuption / volEfficiency*100 ;

			TripStore tStore = new TripStore(context);
			tStore.StoreReord(startTime, stopTime, eDistance, aveFuelEco,
					fuelConsuption);

			// Trip length in whole seconds; the device write keeps only its low 16 bits.
			int TimeDiff = (int) (tripStopTime - tripStartTime) / 1000;
			StoreTripDataInDevice(TimeDiff, eDistance, eFuelConsumption);
			tripStartTime = 0;

			String st = "Trip Data Saved";
			obdHandler.obtainMessage(0xFFDD, st).sendToTarget();
		}
		tripStartTime = 0;
		eRpm = 0;
	}

	public ArrayList<String> ReadCurrentDiagnosticTroubleCodes() {
		return null;
	}
	/**
	 * Sends service 0x07 in a one-byte frame and decodes two bytes per code. A single-frame reply
	 * has byte 3 = 0x47 (0x07 + 0x40), with the count at byte 4 and codes from byte 5. Otherwise
	 * the count is at byte 5 and codes start at byte 6, skipping frame headers. Any index error
	 * ends decoding and returns the codes found so far.
	 */
	public ArrayList<String> ReadPendingDiagnosticTroubleCodes() {

		byte[] response;
		byte[] PID = { 0x07 };
		String code = "";
		int dtcCount;
		ArrayList<String> dtcList = new ArrayList<String>();

		response = writeCommand(PID);
		try {
			// Byte 0 must be 0x07 and byte 3 must not be 0x7E, or an empty list is returned.
			if (response[0] == 0x07 && response[3] != 0x7e) {
				if (response[0] != 0x10 && response[3] == 0x47) {
					dtcCount = (response[4] & 0xff);
					int startIndex = 5;
					for (int i = 0; i < dtcCount; i++) {
						code = FindErrorCode(response[startIndex],
								response[startIndex + 1]);
						dtcList.add(code);
						startIndex += 2;
					}
				} else { // if multi frame - Get all frames
					// Multi-frame walk: codes sit at 6, 8, 13, 15, 17, then 19 paired with 23,
					// then 24, 26, 28, 33, 35, 37, then 39 paired with 43, then 44. Each jump
					// passes over a three-byte frame header.
					dtcCount = (response[5] & 0xff);
					int startIndex = 6;
					for (int i = 0; i < dtcCount; i++) {
						code = "";
						if (startIndex == 19 || startIndex == 39) { // if
																	// possible
																	// errors
																	// split to
																	// different
																	// frames
							code = FindErrorCode(response[startIndex],
									response[startIndex + 4]);
						} else {
							if (response.length >= (startIndex + 1)) {
								code = FindErrorCode(response[startIndex],
										response[startIndex + 1]);
							}
						}
						dtcList.add(code);
						if(startIndex==8)
							startIndex=13;
						else if ( startIndex == 19|| startIndex == 39|| startIndex == 28) {
								startIndex = startIndex + 5;
						} else
							startIndex += 2;
					}
				}
			}
		} catch (Exception e) {
		}
		return dtcList;
	}

	public ArrayList<String> ReadHistoryDiagnosticTroubleCodes() {
		return null;
	}
	/**
	 * Same decoding as the pending read, for service 0x03, whose single-frame reply has 0x43 at
	 * byte 3.
	 */
	public ArrayList<String> ReadStoredDiagnosticTroubleCodes() {

		byte[] response;
		byte[] PID = { 0x03 };
		String code = "";
		int dtcCount;
		ArrayList<String> dtcList = new ArrayList<String>();

		response = writeCommand(PID);
		try {
			if (response[0] == 0x07 && response[3] != 0x7e) {
				if (response[0] != 0x10 && response[3] == 0x43) {
					dtcCount = (response[4] & 0xff);
					int startIndex = 5;
					for (int i = 0; i < dtcCount; i++) {
						code = FindErrorCode(response[startIndex],
								response[startIndex + 1]);
						dtcList.add(code);
						startIndex += 2;
					}
				} else { // if multi frame - Get all frames
					dtcCount = (response[5] & 0xff);
					int startIndex = 6;
					for (int i = 0; i < dtcCount; i++) {
						code = "";
						if (startIndex == 19 || startIndex == 39) { // if
																	// possible
																	// errors
																	// split to
																	// different
																	// frames
							code = FindErrorCode(response[startIndex],
									response[startIndex + 4]);
						} else {
							if (response.length >= (startIndex + 1)) {
								code = FindErrorCode(response[startIndex],
										response[startIndex + 1]);
							}
						}
						dtcList.add(code);
						if(startIndex==8)
							startIndex=13;
						else if ( startIndex == 19|| startIndex == 39|| startIndex == 28) {
								startIndex = startIndex + 5;
						} else
							startIndex += 2;
					}
				}
			}
		} catch (Exception e) {
		}
		return dtcList;
	}

	/**
	 * Same decoding for service 0x0A, with 0x4A at byte 3.
	 */
	public ArrayList<String> ReadPermanantDiagnosticTroubleCodes() {

		byte[] response;
		byte[] PID = { 0x0A };
		String code = "";
		int dtcCount;
		ArrayList<String> dtcList = new ArrayList<String>();

		response = writeCommand(PID);
		try {
			if (response[0] == 0x07 && response[3] != 0x7e) {
				if (response[0] != 0x10 && response[3] == 0x4A) {
					dtcCount = (response[4] & 0xff);
					int startIndex = 5;
					for (int i = 0; i < dtcCount; i++) {
						code = FindErrorCode(response[startIndex],
								response[startIndex + 1]);
						dtcList.add(code);
						startIndex += 2;
					}
				} else { // if multi frame - Get all frames
					dtcCount = (response[5] & 0xff);
					int startIndex = 6;
					for (int i = 0; i < dtcCount; i++) {
						code = "";
						if (startIndex == 19 || startIndex == 39) { // if
																	// possible
																	// errors
																	// split to
																	// different
																	// frames
							code = FindErrorCode(response[startIndex],
									response[startIndex + 4]);
						} else {
							if (response.length >= (startIndex + 1)) {
								code = FindErrorCode(response[startIndex],
										response[startIndex + 1]);
							}
						}
						dtcList.add(code);
						if(startIndex==8)
							startIndex=13;
						else if ( startIndex == 19|| startIndex == 39|| startIndex == 28) {
								startIndex = startIndex + 5;
						} else
							startIndex += 2;

					}
				}
			}
		} catch (Exception e) {
		}
		return dtcList;
	}

	/**
	 * The high nibble of the first byte picks the prefix: 0 to 3 give P0 to P3, 4 to 7 give C0 to
	 * C3, 8 to 11 give B0 to B3, and 12 to 15 give U0 to U3. The low nibble and the second byte
	 * print as three hex digits. Examples: 0x01, 0x33 gives P0133; 0x43, 0x21 gives C0321; 0xC1,
	 * 0x00 gives U0100.
	 */
	protected String FindErrorCode(byte firstByte, byte secoundByte) {
		String errorCode = "";
		int value = 0;
		int secound4Bits;

		value = firstByte & 0xf0;
		value = (value >> 4) & 0xf;
		secound4Bits = firstByte & 0xf;

		switch (value) {
		case 0:
			errorCode = "P" + String.format("%d", 0)
					+ String.format("%03X", ((secound4Bits * 256) + (secoundByte & 0xff)) & 0xffff);
			break;
		case 4:
			errorCode = "C0" + String.format("%03X", ((secound4Bits * 256) + (secoundByte & 0xff)) & 0xffff);
			break;
		case 5:
			errorCode = "C1" + String.format("%03X", ((secound4Bits * 256) + (secoundByte & 0xff)) & 0xffff);
			break;
		case 6:
			errorCode = "C2" + String.format("%03X", ((secound4Bits * 256) + (secoundByte & 0xff)) & 0xffff);
			break;
		case 7:
			errorCode = "C3" + String.format("%03X", ((secound4Bits * 256) + (secoundByte & 0xff)) & 0xffff);
			break;
		case 8:
			errorCode = "B0" + String.format("%03X", ((secound4Bits * 256) + (secoundByte & 0xff)) & 0xffff);
			break;
		case 9:
			errorCode = "B1" + String.format("%03X", ((secound4Bits * 256) + (secoundByte & 0xff)) & 0xffff);
			break;
		case 10:
			errorCode = "B2" + String.format("%03X", ((secound4Bits * 256) + (secoundByte & 0xff)) & 0xffff);
			break;
		case 11:
			errorCode = "B3" + String.format("%03X", ((secound4Bits * 256) + (secoundByte & 0xff)) & 0xffff);
			break;
		case 12:
			errorCode = "U0" + String.format("%03X", ((secound4Bits * 256) + (secoundByte & 0xff)) & 0xffff);
			break;
		case 13:
			errorCode = "U1" + String.format("%03X", ((secound4Bits * 256) + (secoundByte & 0xff)) & 0xffff);
			break;
		case 14:
			errorCode = "U2" + String.format("%03X", ((secound4Bits * 256) + (secoundByte & 0xff)) & 0xffff);
			break;
		case 15:
			errorCode = "U3" + String.format("%03X", ((secound4Bits * 256) + (secoundByte & 0xff)) & 0xffff);
			break;
		case 1:
		case 2:
		case 3:
			errorCode = "P" + String.format("%d", value)
					+ String.format("%03X", ((secound4Bits * 256) + (secoundByte & 0xff)) & 0xffff);
			break;
		}
		return errorCode;
	}

	/**
	 * Sends service 0x04 and then 0x14 to the default ECU 0x07E0; the replies are ignored.
	 */
	public void ClearDiagnosticTroubleCodes() {
		writeCommand(new byte[] { 0x04 });
		writeCommand(new byte[] { 0x14 });
	}

	/**
	 * Sends the same pair of services to ECU 0x07B0; the BMS and airbag versions below target
	 * 0x07E2 and 0x0780.
	 */
	public void ClearDiagnosticTroubleCodesABS() {
		writeCommand(new byte[] { 0x07, (byte) 0xB0 }, new byte[] { 0x04 });
		writeCommand(new byte[] { 0x07, (byte) 0xB0 }, new byte[] { 0x14 });
	}

	public void ClearDiagnosticTroubleCodesBMS() {
		writeCommand(new byte[] { 0x07, (byte) 0xE2 }, new byte[] { 0x04 });
		writeCommand(new byte[] { 0x07, (byte) 0xE2 }, new byte[] { 0x14 });
	}

	public void ClearDiagnosticTroubleCodesAirBags() {
		writeCommand(new byte[] { 0x07, (byte) 0x80 }, new byte[] { 0x04 });
		writeCommand(new byte[] { 0x07, (byte) 0x80 }, new byte[] { 0x14 });
	}

	public static int getProtocol() {
		return protocol;
	}

	
	/**
	 * Builds a 10-byte frame: 07 E0, the length, the command bytes and zero padding, so {0x01,
	 * 0x0C} becomes 07 E0 02 01 0C 00 00 00 00 00. The command must be at most seven bytes. It
	 * waits responceDelay after sending, reads once, and updates the no-data and text-reply
	 * counters. The returned reply is never null.
	 */
	public byte[] writeCommand(byte[] command) {
		byte temp[] = { 0x07, (byte) 0xE0, 0, 0, 0, 0, 0, 0, 0, 0 };
		byte resp[];
		int i;
		String s;
		for (i = 0; i < command.length; i++) {
			temp[i + 3] = command[i];
		}
		temp[2] = (byte) command.length;
		// The XOR covers the whole frame including the header, and the reply is XORed back with
		// the same key, so both ends must share encryptKey.
		if (encryption) {
			for (i = 0; i < temp.length; i++) {
				temp[i] = (byte) (temp[i] ^ encryptKey); // encrypt TX
			}
		}
		BtWrite(temp);
		Sleep(responceDelay);
		resp = BtRead();
		s = "";
		if (encryption) {
			for (i = 0; i < resp.length; i++) {
				resp[i] = (byte) (resp[i] ^ encryptKey); // decrypt RX
				s = s + String.format("", resp[i]);
			}
		}
		Log.d("", s);
		// A zero first byte is what BtRead returns for an empty read. More than five such replies
		// post "No Data" and 0xFFFF and reset the count, but only when a handler is set.
		if (resp[0] == 0x00) {
			NoDataError++;
		}
		if (NoDataError > 0)
			Log.d("", "NoDataError" + String.valueOf(NoDataError));
		if (NoDataError > 5) {
			if (obdHandler != null) {
				obdHandler.obtainMessage(0xFFDD, -1, -1,
						"No Data").sendToTarget();
				obdHandler.obtainMessage(0xFFFF, -1, -1)
						.sendToTarget();
				NoDataError = 0;
			}
		}

		// A reply starting with the ASCII text OBD or CAN counts as an adapter message. More than
		// five in a row post "OBD Timeout" and 0xFFFF, and any other reply resets the run.
		if (resp[0] == 'O' && resp[1] == 'B' && resp[2] == 'D' ||
				resp[0] == 'C' && resp[1] == 'A' && resp[2] == 'N') {
			MsgErrorCnt++;
			Log.d("", "MsgErrorCnt" + String.valueOf(MsgErrorCnt));
			if (MsgErrorCnt > 5) {
				if (obdHandler != null) {
					obdHandler.obtainMessage(0xFFDD, -1, -1,
							"OBD Timeout").sendToTarget();
					obdHandler.obtainMessage(0xFFFF, -1, -1)
							.sendToTarget();
					MsgErrorCnt = 0;
				}
			}
		} else {
			MsgErrorCnt = 0;
		}
		return resp;
	}
	
	/**
	 * Same framing, but with a caller-chosen two-byte ECU header in place of 07 E0 and a longer
	 * wait of 2.5 x responceDelay. It returns null when ecuID is not exactly two bytes.
	 */
	public byte[] writeCommand(byte[] ecuID,byte[] command) {
		byte temp[] = {};
		byte resp[] = null;
		int i;
		String s;
		if(ecuID.length==2)
		{
			temp = new byte[10];
			temp[0]=ecuID[0];
			temp[1]=ecuID[1];
			for (i = 0; i < command.length; i++) {
				temp[i + 3] = command[i];
			}
			temp[2] = (byte) command.length;
			if (encryption) {
				for (i = 0; i < temp.length; i++) {
					temp[i] = (byte) (temp[i] ^ encryptKey); // encrypt TX
				}
			}
			BtWrite(temp);
			Sleep((responceDelay*5)/2);
			resp = BtRead();
			s = "";
			if (encryption) {
				for (i = 0; i < resp.length; i++) {
					resp[i] = (byte) (resp[i] ^ encryptKey); // decrypt RX
					s = s + String.format("", resp[i]);
				}
			}
			Log.d("", s);
			if (resp[0] == 0x00) {
				NoDataError++;
			}
			if (NoDataError > 0)
				Log.d("", "NoDataError" + String.valueOf(NoDataError));
			if (NoDataError > 5) {
				if (obdHandler != null) {
					obdHandler.obtainMessage(0xFFDD, -1, -1,
							"No Data").sendToTarget();
					obdHandler.obtainMessage(0xFFFF, -1, -1)
							.sendToTarget();
					NoDataError = 0;
				}
			}

			if (resp[0] == 'O' && resp[1] == 'B' && resp[2] == 'D' ||
					resp[0] == 'C' && resp[1] == 'A' && resp[2] == 'N') {
				MsgErrorCnt++;
				Log.d("", "MsgErrorCnt" + String.valueOf(MsgErrorCnt));
				if (MsgErrorCnt > 5) {
					if (obdHandler != null) {
						obdHandler.obtainMessage(0xFFDD, -1, -1,
								"OBD Timeout").sendToTarget();
						obdHandler.obtainMessage(0xFFFF, -1, -1)
								.sendToTarget();
						MsgErrorCnt = 0;
					}
				}
			} else {
				MsgErrorCnt = 0;
			}
		}
		return resp;
	}

	/**
	 * Binds the socket's streams and creates the debug log. It returns false without touching the
	 * old streams when the device is missing or either stream getter throws.
	 */
	public boolean InitBt() {
		boolean result = false;
		if (btManager != null && btManager.getDevice() != null) {

			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the input and output streams, using temp objects
			try {
				tmpIn = btManager.getSocket().getInputStream();
				tmpOut = btManager.getSocket().getOutputStream();
			} catch (IOException e) {
				return result;
			}

			BtInStream = tmpIn;
			BtOutStream = tmpOut;
			debugLog = new DebugLogData(newDebugFile);
			result = true;
		}

		return result;
	}

	/**
	 * Does at most one read. If bytes are available it reads up to 1024 of them and posts 0xFF00;
	 * bytes arriving later stay for the next call. A reply with a non-zero first byte is returned
	 * trimmed to its length. Otherwise a zero-filled 32-byte buffer is returned and ErrorCount
	 * rises, posting 0xFFFF once it passes five.
	 */
	public static byte[] BtRead() {
		int bytes = 0;
		byte[] buffer = new byte[1024];
		byte[] RetBuffer = new byte[32];
		try {
			if (BtInStream.available() > 0) {
				try {
					bytes = BtInStream.read(buffer);
					if (obdHandler != null) {
						obdHandler.obtainMessage(0xFF00, -1, -1)
								.sendToTarget();
					}
					ErrorCount = 0;
					Sleep(10);
				} catch (IOException e) {
					ErrorCount++;
					obdHandler.obtainMessage(0xFFDD, -1, -1,
							e.getMessage()).sendToTarget();
				}
			}
		} catch (IOException e) {
			ErrorCount++;
			e.printStackTrace();
			obdHandler.obtainMessage(0xFFDD, -1, -1,
					e.getMessage()).sendToTarget();
		}
		if (bytes != 0 && buffer[0] != 0) {
			RetBuffer = new byte[bytes];
			System.arraycopy(buffer, 0, RetBuffer, 0, bytes);
			debugLog.LogWrite(RetBuffer);
		} else {
			debugLog.LogWrite(buffer);
			ErrorCount++;
			Log.d("", "ErrorCount" + String.valueOf(ErrorCount));
			if (ErrorCount > 5) {
				if (obdHandler != null) {
					obdHandler.obtainMessage(0xFFFF, -1, -1)
							.sendToTarget();
					ErrorCount = 0;
				}
			}
		}
		return RetBuffer;
	}

	/**
	 * Writes the whole array, logs it and sleeps 10 ms. A write error is only logged, so callers
	 * still wait for and read a reply.
	 */
	public static void BtWrite(byte[] bytes) {
		try {
			BtOutStream.write(bytes);
			debugLog.LogWrite(bytes);
		} catch (IOException e) {
			Log.println(1, "exp", e.toString());
		}
		Sleep(10);
	}

	/**
	 * An interrupt is printed and swallowed, so Thread.interrupt cannot end the polling thread;
	 * clearing obdConnect is what stops it.
	 */
	public static void Sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads pending codes from ECU 0x07E2 with service 0x07 and decodes them through
	 * processDTCResponce.
	 */
	public ArrayList<String> ReadBMSTrubleCodesPending() {
		byte[] response;
		byte ecu_ID[] = { 0x07, (byte) 0xE2 };
		byte PID[] = { 0x07 };
		ArrayList<String> dtcList = new ArrayList<String>();

		response = writeCommand(ecu_ID, PID);
		// Accepts the reply only if all of these hold: byte 1 is the request ID's low byte plus 8
		// (0xE2 gives 0xEA), byte 3 is not 0x7F, and the service plus 0x40 sits at byte 3 of a
		// frame whose byte 2 is not 0x10, or at byte 4.
		if (response[1] == ecu_ID[1] + 8 && response[3] != 0x7f
				&& (response[2] != 0x10 && (PID[0] | 0x40) == response[3] || (PID[0] | 0x40) == response[4])) {
			dtcList = processDTCResponce(response);
		}
		return dtcList;
	}

	/**
	 * Service 0x13 with sub-byte 0x81 to the same ECU; the positive-response byte checked is 0x53.
	 */
	public ArrayList<String> ReadBMSTrubleCodesHistorical() {
		byte[] response;
		byte ecu_ID[] = { 0x07, (byte) 0xE2 };
		byte PID[] = { 0x13, (byte) 0x81 };
		ArrayList<String> dtcList = new ArrayList<String>();

		response = writeCommand(ecu_ID, PID);
		if (response[1] == ecu_ID[1] + 8 && response[3] != 0x7f
				&& (response[2] != 0x10 && (PID[0] | 0x40) == response[3] || (PID[0] | 0x40) == response[4])) {
			dtcList = processDTCResponce(response);
		}
		return dtcList;
	}

	/**
	 * Same request with sub-byte 0x82 instead of 0x81.
	 */
	public ArrayList<String> ReadBMSTrubleCodesCurrent() {
		byte[] response;
		byte ecu_ID[] = { 0x07, (byte) 0xE2 };
		byte PID[] = { 0x13, (byte) 0x82 };
		ArrayList<String> dtcList = new ArrayList<String>();

		response = writeCommand(ecu_ID, PID);
		if (response[1] == ecu_ID[1] + 8 && response[3] != 0x7f
				&& (response[2] != 0x10 && (PID[0] | 0x40) == response[3] || (PID[0] | 0x40) == response[4])) {
			dtcList = processDTCResponce(response);
		}
		return dtcList;
	}

	/**
	 * ABS ECU 0x07B0, whose reply ID byte is 0xB8, queried with sub-byte 0xB0.
	 */
	public ArrayList<String> ReadABSTrubleCodesCurrent2() {
		byte[] response;
		byte ecu_ID[] = { 0x07, (byte) 0xB0 };
		byte PID[] = { 0x13, (byte) 0xB0 };
		ArrayList<String> dtcList = new ArrayList<String>();

		response = writeCommand(ecu_ID, PID);
		if (response[1] == ecu_ID[1] + 8 && response[3] != 0x7f
				&& (response[2] != 0x10 && (PID[0] | 0x40) == response[3] || (PID[0] | 0x40) == response[4])) {
			dtcList = processDTCResponce(response);
		}
		return dtcList;
	}

	public ArrayList<String> ReadABSTrubleCodesPending() {
		byte[] response;
		byte ecu_ID[] = { 0x07, (byte) 0xB0 };
		byte PID[] = { 0x13, (byte) 0x80 };
		ArrayList<String> dtcList = new ArrayList<String>();

		response = writeCommand(ecu_ID, PID);
		if (response[1] == ecu_ID[1] + 8 && response[3] != 0x7f
				&& (response[2] != 0x10 && (PID[0] | 0x40) == response[3] || (PID[0] | 0x40) == response[4])) {
			dtcList = processDTCResponce(response);
		}
		return dtcList;
	}

	public ArrayList<String> ReadABSTrubleCodesHistory() {
		byte[] response;
		byte ecu_ID[] = { 0x07, (byte) 0xB0 };
		byte PID[] = { 0x13, (byte) 0x81 };
		ArrayList<String> dtcList = new ArrayList<String>();

		response = writeCommand(ecu_ID, PID);
		if (response[1] == ecu_ID[1] + 8 && response[3] != 0x7f
				&& (response[2] != 0x10 && (PID[0] | 0x40) == response[3] || (PID[0] | 0x40) == response[4])) {
			dtcList = processDTCResponce(response);
		}
		return dtcList;
	}

	/**
	 * Airbag ECU 0x0780, whose reply ID byte is 0x88.
	 */
	public ArrayList<String> ReadAirBagsTroubleCodesHistory() {
		byte[] response;
		byte ecu_ID[] = { 0x07, (byte) 0x80 };
		byte PID[] = { 0x13, (byte) 0x81 };
		ArrayList<String> dtcList = new ArrayList<String>();

		response = writeCommand(ecu_ID, PID);
		if (response[1] == ecu_ID[1] + 8 && response[3] != 0x7f
				&& (response[2] != 0x10 && (PID[0] | 0x40) == response[3] || (PID[0] | 0x40) == response[4])) {
			dtcList = processDTCResponce(response);
		}
		return dtcList;
	}

	public ArrayList<String> ReadAirBagsTroubleCodesCurrent() {
		byte[] response;
		byte ecu_ID[] = { 0x07, (byte) 0x80 };
		byte PID[] = { 0x13, (byte) 0x82 };
		ArrayList<String> dtcList = new ArrayList<String>();

		response = writeCommand(ecu_ID, PID);
		if (response[1] == ecu_ID[1] + 8 && response[3] != 0x7f
				&& (response[2] != 0x10 && (PID[0] | 0x40) == response[3] || (PID[0] | 0x40) == response[4])) {
			dtcList = processDTCResponce(response);
		}
		return dtcList;
	}

	public ArrayList<String> ReadABSTrubleCodesCurrent() {
		byte[] response;
		byte ecu_ID[] = { 0x07, (byte) 0xB0 };
		byte PID[] = { 0x13, (byte) 0x82 };
		ArrayList<String> dtcList = new ArrayList<String>();

		response = writeCommand(ecu_ID, PID);
		if (response[1] == ecu_ID[1] + 8 && response[3] != 0x7f
				&& (response[2] != 0x10 && (PID[0] | 0x40) == response[3] || (PID[0] | 0x40) == response[4])) {
			dtcList = processDTCResponce(response);
		}
		return dtcList;
	}

	/**
	 * Decodes a reply accepted by the ECU readers. A single frame is one where byte 2 is not 0x10
	 * and byte 3 has bit 0x40, with the count at byte 4. Otherwise the count is at byte 5 and
	 * codes start at byte 6. Empty codes are dropped, and an index past the reply end stops
	 * decoding with the codes found so far.
	 */
	private ArrayList<String> processDTCResponce(byte[] response) {
		String code = "";
		int dtcCount;
		ArrayList<String> dtcList = new ArrayList<String>();

		try {
			if (response[0] == 0x07) {
				if (response[2] != 0x10 && (response[3] & 0x40) == 0x40) { // single frame
					dtcCount = (response[4] & 0xff);
					int startIndex = 5;
					for (int i = 0; i < dtcCount; i++) {
						code = FindErrorCode(response[startIndex],
								response[startIndex + 1]);
						if (!code.equalsIgnoreCase(""))
							dtcList.add(code);
						startIndex += 2;
					}
				} else { // if multi frame - Get all frames
					dtcCount = (response[5] & 0xff);
					int startIndex = 6;
					for (int i = 0; i < dtcCount; i++) {
						code = "";
						// In this walk the codes split across frames are at 19, paired with 23,
						// and at 29, paired with 33; each is followed by a jump of 5, and 8 still
						// jumps to 13.
						if (startIndex == 19 || startIndex == 29) { // code split across frames
							code = FindErrorCode(response[startIndex],
									response[startIndex + 4]);
						} else {
							if (response.length >= (startIndex + 1)) {
								code = FindErrorCode(response[startIndex],
										response[startIndex + 1]);
							}
						}
						if (!code.equalsIgnoreCase(""))
							dtcList.add(code);
						if(startIndex==8)
							startIndex=13;
						else if ( startIndex == 19|| startIndex == 29) {
								startIndex = startIndex + 5;
						} else
							startIndex += 2;
					}
				}
			}
		} catch (Exception e) {
		}
		return dtcList;
	}

	private ArrayList<String> processDTCResponceOld(byte[] response) {
		String code = "";
		int dtcCount;
		ArrayList<String> dtcList = new ArrayList<String>();

		try {
			if (response[0] == 0x07 && response[3] != 184) {
				if (response[0] != 0x10 && response[3] == 0x4A) {
					dtcCount = (response[4] & 0xff);
					int startIndex = 5;
					for (int i = 0; i < dtcCount; i++) {
						code = FindErrorCode(response[startIndex],
								response[startIndex + 1]);
						dtcList.add(code);
						startIndex += 2;
					}
				} else { // if multi frame - Get all frames
					dtcCount = (response[5] & 0xff);
					int startIndex = 6;
					for (int i = 0; i < dtcCount; i++) {
						code = "";
						if (startIndex == 19 || startIndex == 39) { // code split across frames
							code = FindErrorCode(response[startIndex],
									response[startIndex + 4]);
						} else {
							if (response.length >= (startIndex + 1)) {
								code = FindErrorCode(response[startIndex],
										response[startIndex + 1]);
							}
						}
						dtcList.add(code);
						if(startIndex==8)
							startIndex=13;
						else if ( startIndex == 19|| startIndex == 39|| startIndex == 28) {
								startIndex = startIndex + 5;
						} else
							startIndex += 2;
					}
				}
			}
		} catch (Exception e) {
		}
		return dtcList;
	}

	/**
	 * Polling thread; the constructor zeroes all three error counters, so each new thread starts
	 * with clean counts.
	 */
	public class OBDCommTheread extends Thread {

		public OBDCommTheread() {
			NoDataError = 0;
			ErrorCount = 0;
			MsgErrorCnt = 0;
		}

		/**
		 * Confirms MAF support and tries up to three times to fill supportPIDs. It then loops
		 * while obdConnect is set, choosing readers by cuttentView on every pass.
		 */
		@Override
		public void run() {
			GetFuelEcoSupportParams();
			if (obdConnect) {
				GetSupportingPIDs();
				if (supportPIDs.size() == 0)
					GetSupportingPIDs();
				if (supportPIDs.size() == 0)
					GetSupportingPIDs();
			}

			timeStart = System.nanoTime();
			timeZero = timeStart;
			while (obdConnect) {

				if (cuttentView == 0) {

					for (int pid : pollPIDlist) {
						// Entries below 0xFF go through PollPIDs, followed by the gap. Each key
						// from 0x210101 to 0x210111 triggers one full read07E2_2101, so listing
						// several of them repeats that read. Other keys are skipped.
						if (pid < 0xFF) {
							PollPIDs(pid);
							Sleep(interComGap);
							if (!obdConnect)
								return;
						} else if (pid > 0x210100 && pid < 0x210112) {
							read07E2_2101();
						}
					}
				}

				
				else if (cuttentView == 1) // Support PIDs
				{
					for (int pid : supportPIDs) {
						if (pid < 0xFF) { // Conventional PIDs
							PollPIDs(pid);
							Sleep(interComGap);
							if (!obdConnect)
								return;
						}
					}
				}
				
				
				else if (cuttentView == 2) // Hybrid Battery Info PIDs
				{
					// Views 2 and 3 read one multi-frame block per pass, then wait twice the gap.
					read07E2_2101(); //Battery pose 0
					Sleep(interComGap * 2);
					if (!obdConnect)
						return;
				}
				
				
				
				else if (cuttentView == 3) // Hybrid Battery Voltages and Power Resource Info PIDs
				{
					read07E2_2181(); //Battery block voltage
					Sleep(interComGap * 2);
					if (!obdConnect)
						return;
				}
				
				// A trip starts on the first pass with RPM above zero after the last trip ended.
				if (tripStartTime == 0 && eRpm > 0) {
					tripStartTime = System.currentTimeMillis();
				}
				// The trip ends when ErrorCount equals 4 at the end of a pass, which BtRead
				// reaches after four empty reads with no good read between them.
				if (tripStartTime != 0 && ErrorCount == 4) {
					StoreTripData(); // ends polling: StoreTripDataInDevice clears obdConnect
					vSpeed = 0;
					tripStartTime = 0;
					obdHandler.obtainMessage(0xFFFF, -1, -1).sendToTarget();
				}
			}
		}
	}

	public class DTCReadThread extends Thread {
		@Override
		public void run() {
		}
	}

	/**
	 * Test feed: up to 250 steps 500 ms apart, each raising vSpeed by 10 and posting it under what
	 * 12 along with an 0xFF00 message. It stops early if obdConnect is cleared.
	 */
	public class TestTheread extends Thread {
		int count = 0;

		@Override
		public void run() {
			while (count < 250 && obdConnect) {
				count++;
				vSpeed = vSpeed + 10;
				obdHandler.obtainMessage(12, vSpeed, -1).sendToTarget();
				obdHandler.obtainMessage(0xFF00, -1, -1)
						.sendToTarget();
				Sleep(500);
			}
		}
	}
}
