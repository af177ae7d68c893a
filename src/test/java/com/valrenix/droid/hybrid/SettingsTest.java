package com.valrenix.droid.hybrid;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static obdadapter.StartApp.host;
import static obdadapter.StartApp.run;
import static obdadapter.StartApp.toasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checks the settings flow from MainActivity. Choices picked on SettingsActivity2 are saved,
 * applied through onActivityResult and read back by a fresh MainActivity. Number fields left blank
 * keep their stored values. Settings gives the defaults when its file is missing or cannot be
 * read. One choice changes the static MainActivity.PIDNames, so it is put back after each test.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Taken when each test's instance is created, before the test can switch units, and restored
	 * in restoreUnits.
	 */
	private final String[] metricNames = MainActivity.PIDNames;

	@After
	public void restoreUnits() {
		MainActivity.PIDNames = metricNames;
	}

	static String title(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the choice dialog of one settings row, clicks one item in it and dismisses it.
	 */
	static void pick(ListView rows, int row, int item) {
		rows.performItemClick(null, row, row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		dialog.dismiss();
	}

	@Test
	public void choicesAreSavedAndTakeEffectOnTheDashboard() throws Exception {
		host();
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();

		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		ActivityController<SettingsActivity2> settings = Robolectric.buildActivity(SettingsActivity2.class, started.intent).setup();
		ListView rows = (ListView) settings.get().findViewById(R.id.btListView1);
		pick(rows, 1, 0);
		run(300);
		pick(rows, 2, 1);
		pick(rows, 6, 1);
		settings.get().findViewById(R.id.btnBack).performClick();
		// The settings result code is handed to onActivityResult by hand, with request code 1, as
		// the platform would do on return.
		main.onActivityResult(1, shadowOf(settings.get()).getResultCode(), null);
		run(100);
		// The connected toast names the chosen protocol on a second line after \r\n.
		assertTrue(toasts().contains("OBDII Connected\r\nProtocol-CAN  ISO 15765-4"));
		assertTrue(main.findViewById(R.id.runButton).isEnabled());

		// the parameters page: the first slot becomes horse power; the Back key hands back the result set when finish() ran
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		// Main is paused while settings is in front, so resuming it afterwards follows the order
		// on a device.
		screen.pause();
		settings = Robolectric.buildActivity(SettingsActivity2.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
		((ListView) settings.get().findViewById(R.id.btListView1)).performItemClick(null, 5, 5);
		settings.get().findViewById(R.id.llView1).performClick();
		AlertDialog parameters = ShadowAlertDialog.getLatestAlertDialog();
		// Item 16 of the parameter list is the one expected to put 0x104, horse power, into slot
		// 1.
		shadowOf(parameters).clickOnItem(16);
		parameters.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settings.get().onBackPressed();
		assertTrue(settings.get().isFinishing());
		int result = shadowOf(settings.get()).getResultCode();
		settings.pause();
		main.onActivityResult(1, result, null);
		// onActivityResult runs before resume, the order the platform uses, so the slot title is
		// already updated when main comes back.
		screen.resume();
		assertEquals(MainActivity.PIDList.get(0x104), title(main, R.id.txVw1));

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		run(1500);
		// A new MainActivity reads the saved file, so the protocol, slot list and unit titles
		// prove that the choices were stored and not only held in memory.
		assertEquals(5, again.protocol);
		// Slot 1's pair became 0x104 and 0x105; the other five pairs keep their first-start
		// values.
		assertEquals(Arrays.asList(0x104, 0x105, 13, 0x102, 12, 0, 0x100, 0x101, 5, 0, 0x103, 0), MainActivity.ShowList);
		assertEquals("Horse Power\r\n(HP)", title(again, R.id.txVw1));
		assertEquals("Speed\r\n(miles/h)", title(again, R.id.txVw2));
		// On this start the latest toast is the plain connected text, without the protocol line.
		assertEquals("OBDII Connected", toasts().get(toasts().size() - 1));
		assertTrue(again.findViewById(R.id.runButton).isEnabled());
	}

	@Test
	public void anEmptiedNumberFieldKeepsTheSavedValue() throws Exception {
		host();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		SettingsActivity2 settings = Robolectric.buildActivity(SettingsActivity2.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		ListView rows = (ListView) settings.findViewById(R.id.btListView1);
		for (int row : new int[] { 3, 4, 7 }) {
			rows.performItemClick(null, row, row);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText("");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			run(50);
		}

		// A blank field is not saved as zero: the delay, VE and weight stay at 250, 65 and 1250.
		assertEquals(250, settings.appSettings.getResponceDelay());
		assertEquals(65.0f, settings.appSettings.getVE(), 0);
		assertEquals(1250, settings.appSettings.VehicleWeight);
	}

	@Test
	public void aMissingOrUnreadableSettingsFileGivesTheDefaults() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		for (int unreadable = 0; unreadable < 2; unreadable++) {
			File file = new File(context.getFilesDir(), "Settings.txt");
			// On the second pass, if the delete succeeds, the settings file is replaced by a
			// directory of the same name, so reading it fails instead of finding nothing.
			if (unreadable == 1 && file.delete())
				file.mkdirs();
			Settings settings = new Settings(context);
			settings.ReadSettings();
			assertEquals(0, settings.getProtcol());
			assertEquals(250, settings.getResponceDelay());
			assertEquals(65.0f, settings.getVE(), 0);
			assertEquals(0, settings.getUnitType());
			assertEquals(1250, settings.VehicleWeight);
			assertEquals(List.of(), settings.getShowPidList());
		}
	}
}
