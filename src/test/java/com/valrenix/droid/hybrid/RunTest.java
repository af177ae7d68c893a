package com.valrenix.droid.hybrid;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import obdadapter.ObdAdapter;

import static obdadapter.StartApp.host;
import static obdadapter.StartApp.run;
import static obdadapter.StartApp.startRunning;
import static obdadapter.StartApp.stopApp;
import static obdadapter.StartApp.toasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives MainActivity against ObdAdapter through StartApp and checks what the dashboard shows
 * while polling: live and computed values, the blinking Rx marker, both log files, slots chosen in
 * saved settings and a tapped slot's own screen. It also checks how a silent adapter and a second
 * Run handle the connection error and the wake lock. value() parses a TextView as a float, so a
 * slot showing text fails with a parse error.
 */
@RunWith(RobolectricTestRunner.class)
public class RunTest {
	@After
	public void stop() throws InterruptedException {
		stopApp();
	}

	static float value(android.app.Activity activity, int id) {
		return Float.parseFloat(((TextView) activity.findViewById(id)).getText().toString());
	}

	@Test
	public void runShowsLiveAndComputedValuesAndLogs() throws Exception {
		MainActivity main = startRunning(0);
		run(3000);

		// While polling, Run stays disabled and DTC becomes enabled once the adapter is connected.
		assertTrue(toasts().contains("Connected"));
		assertFalse(main.findViewById(R.id.runButton).isEnabled());
		assertTrue(main.findViewById(R.id.dtcButton).isEnabled());
		float speed = value(main, R.id.txVw2Val1);
		assertTrue(speed >= 20 && speed <= 80);
		assertTrue(value(main, R.id.txVw3Val1) > 1000);
		assertTrue(value(main, R.id.txVw1Val1) > 0);
		// By default the fifth slot shows PID 5, which ObdAdapter answers with 88.
		assertEquals(88, value(main, R.id.txVw5Val1), 0);
		// fuel economy is the speed over the fuel rate that the MAF gives, once both are read
		float economy = value(main, R.id.txVw4Val1);
		assertTrue(economy > 5 && economy < 25);
		assertTrue(value(main, R.id.txVw4Val2) > 0);
		assertTrue(value(main, R.id.txVw2Val2) > 0);
		// Slot 6 must show a number with exactly two decimals.
		assertTrue(((TextView) main.findViewById(R.id.txVw6Val1)).getText().toString().matches("\\d+\\.\\d\\d"));
		// the Rx marker blinks on each answer
		assertTrue(shadowOf(main.findViewById(R.id.txRxBlink)).getAnimations().size() > 5);

		File folder = new File(Environment.getExternalStorageDirectory(), "Tachyon");
		List<String> debug = Files.readAllLines(new File(folder, "DebugLog.txt").toPath());
		// DebugLogData writes each frame as space-separated uppercase hex bytes, one frame per
		// line, so a whole frame can be matched as a string; these two frames are checked only for
		// presence, not position.
		assertTrue(debug.contains("35 31 00 00 00 00 00 00"));
		assertTrue(debug.contains("07 E0 02 21 0D 00 00 00 00 00"));
		List<String> data = Files.readAllLines(new File(folder, "DataLog.csv").toPath());
		assertTrue(data.size() > 0);
		// Each DataLog.csv line must have eight comma-separated fields.
		assertEquals(8, data.get(0).split(",").length);
	}

	/** A start with the adapter, "CAN JDM" and the given dashboard slots saved, then Run. */
	static MainActivity runWithSlots(Integer... slots) throws Exception {
		// The settings are written before MainActivity is built, so it reads them at start. The
		// twelve numbers form six pairs: the first of each pair is a slot's main value and the
		// second is the value shown under it.
		host();
		Settings saved = new Settings(RuntimeEnvironment.getApplication());
		saved.Device = ObdAdapter.NAME;
		saved.Protcol = 4;
		saved.ShowPidList = Arrays.asList(slots);
		saved.SaveSettings();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		run(1500);
		// Run is clicked only after run(1500), as in the other starts.
		main.findViewById(R.id.runButton).performClick();
		return main;
	}

	@Test
	public void powerTorqueAndBatteryValuesChosenInSettingsAreShownLive() throws Exception {
		// Slot 1 holds 0x104 with 0x105 under it, and 0x105 must show as "Max" with one decimal.
		// Slots 5 and 6 hold 0x210111 and 0x210110, which are checked against the charge and
		// voltage ranges.
		MainActivity main = runWithSlots(0x104, 0x105, 0x106, 0x107, 12, 0, 0x100, 0x101, 0x210111, 0, 0x210110, 0);
		run(5000);

		assertTrue(value(main, R.id.txVw1Val1) >= 0);
		assertTrue(((TextView) main.findViewById(R.id.txVw1Val2)).getText().toString().matches("Max \\d+\\.\\d"));
		assertTrue(value(main, R.id.txVw2Val1) >= 0);
		float charge = value(main, R.id.txVw5Val1);
		assertTrue(charge > 54 && charge < 66);
		float volts = value(main, R.id.txVw6Val1);
		assertTrue(volts > 13.4 && volts < 14.2);
	}

	@Test
	public void aComputedValueInTheFirstSlotIsPolledAndShown() throws Exception {
		// Here 0x100, the fuel economy also checked in the first test, sits in slot 1. It must be
		// polled and shown even though, as the test name says, it is computed.
		MainActivity main = runWithSlots(0x100, 0x101, 12, 0, 5, 0, 4, 0, 0, 0, 0x2F, 0);
		run(6000);
		float economy = value(main, R.id.txVw1Val1);
		assertTrue(economy > 5 && economy < 25);
	}

	@Test
	public void aTappedSlotShowsItsValueAndCompanion() throws Exception {
		MainActivity main = startRunning(0);
		// Tapping slot 2 starts fuel_eco_activity for a result, passing that slot's PID, 13 by
		// default, in the "Parameter" extra.
		main.findViewById(R.id.llView2).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(13, intent.getIntExtra("Parameter", 0));
		fuel_eco_activity single = Robolectric.buildActivity(fuel_eco_activity.class, intent).setup().get();
		run(2500);

		assertEquals(MainActivity.PIDList.get(13), ((TextView) single.findViewById(R.id.txTitle)).getText().toString());
		float speed = value(single, R.id.txVal1);
		assertTrue(speed >= 20 && speed <= 80);
		assertTrue(value(single, R.id.txVal2) > 0);
	}

	@Test
	public void aSilentAdapterGivesConnectionErrorAndEnablesRun() throws Exception {
		MainActivity main = startRunning(0);
		ObdAdapter.setSilent(true);
		// Waits in 100 ms steps, at most 100 of them, until the error toast appears.
		for (int i = 0; i < 100 && !toasts().contains("Connection Error"); i++)
			run(100);
		assertTrue(toasts().contains("Connection Error"));
		assertTrue(main.findViewById(R.id.runButton).isEnabled());
		assertFalse(main.findViewById(R.id.dtcButton).isEnabled());
	}

	@Test
	public void aRunAfterAConnectionErrorHoldsOneWakeLockAndExitAfterAFailedRunReleasesIt() throws Exception {
		MainActivity main = startRunning(0);
		// The first lock comes from the first start. After the error, the second Run must take a
		// new lock while the first is no longer held, so only one lock is held at a time.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		ObdAdapter.setSilent(true);
		for (int i = 0; i < 100 && !main.findViewById(R.id.runButton).isEnabled(); i++)
			run(100);
		ObdAdapter.setSilent(false);
		main.findViewById(R.id.runButton).performClick();
		PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
		assertTrue(second.isHeld());
		assertFalse(first.isHeld());

		ObdAdapter.setSilent(true);
		for (int i = 0; i < 100 && !main.findViewById(R.id.runButton).isEnabled(); i++)
			run(100);
		main.findViewById(R.id.runButton).performClick();
		// A Run that cannot reach the silent adapter shows this failure toast, matched exactly as
		// the app spells it, and must release the lock it took.
		assertTrue(toasts().contains("Devie Connection Failure"));
		assertFalse(second.isHeld());
		main.onBackPressed();
		// Exit goes through a confirm dialog, and the activity finishes only after its positive
		// button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(100);
		assertTrue(main.isFinishing());
	}
}
