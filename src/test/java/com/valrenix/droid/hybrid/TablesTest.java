package com.valrenix.droid.hybrid;

import android.app.Activity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.LinkedHashMap;
import java.util.Map;

import obdadapter.ObdAdapter;

import static obdadapter.StartApp.run;
import static obdadapter.StartApp.startRunning;
import static obdadapter.StartApp.stopApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens each data table from the dashboard menu while the app polls ObdAdapter, then checks the
 * rows the table fills: the ECU table, the hybrid ECU table and the hybrid battery table. table()
 * collects rows as name to value in screen order. The millisecond count passed to it is the time
 * the polling runs before the rows are read.
 */
@RunWith(RobolectricTestRunner.class)
public class TablesTest {
	@After
	public void stop() throws InterruptedException {
		stopApp();
		// fuelSystem is static on ObdAdapter and one test sets it to 0x08, so it goes back to 0x02
		// for the next test.
		ObdAdapter.fuelSystem = 0x02;
	}

	/** Opens a table from the dashboard's menu while polling, and returns its rows: name to value. */
	static Map<String, String> table(int menuItem, Class<? extends Activity> screen, long millis) throws Exception {
		MainActivity main = startRunning(0);
		main.onOptionsItemSelected(new RoboMenuItem(menuItem));
		Activity table = Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
		run(millis);
		TableLayout layout = (TableLayout) table.findViewById(R.id.tableView1);
		// Keeps the rows in screen order; if a name appeared twice, the later row's value would
		// win.
		Map<String, String> rows = new LinkedHashMap<>();
		// Row 0 is skipped as a header; each later row has its name in the first cell and its
		// value in the second.
		for (int i = 1; i < layout.getChildCount(); i++) {
			TableRow row = (TableRow) layout.getChildAt(i);
			rows.put(((TextView) row.getChildAt(0)).getText().toString(), ((TextView) row.getChildAt(1)).getText().toString());
		}
		return rows;
	}

	@Test
	public void ecuTableFillsEachSupportedPidInItsRow() throws Exception {
		Map<String, String> rows = table(R.id.action_ECUtble, Ecu_Table_Activity.class, 7000);

		// Values are compared as the table prints them: whole numbers for the status and
		// temperatures, one decimal for trim and timing.
		assertEquals("3", rows.get("DTC Status"));
		assertEquals("88", rows.get("Engine coolant temperature (C)"));
		assertEquals("2.3", rows.get("Long term fuel trim Bank 1 (%)"));
		assertEquals("12.0", rows.get("Timing advance"));
		assertEquals("30", rows.get("Intake air temperature (C)"));
		assertTrue(Integer.parseInt(rows.get("Engine RPM")) > 1000);
		assertTrue(Float.parseFloat(rows.get("Trip Distance (km)")) > 0);
		assertTrue(Float.parseFloat(rows.get("Throttle position (%)")) > 10);
	}

	@Test
	public void ecuTableKeepsPollingWhenTheFuelSystemReportsAFault() throws Exception {
		// The test treats status 0x08 as a fault; polling must still reach the PIDs after it.
		ObdAdapter.fuelSystem = 0x08;
		Map<String, String> rows = table(R.id.action_ECUtble, Ecu_Table_Activity.class, 4000);

		// timing advance is not on the dashboard: only the table's polling, after PID 03, fills it
		assertEquals("12.0", rows.get("Timing advance"));
	}

	@Test
	public void hybridEcuTableFillsTheValuesOf2101() throws Exception {
		Map<String, String> rows = table(R.id.action_HybridEcuTble, hybrid_ecu_activity.class, 3000);

		// Every value in this table is printed with one decimal, and the cleared-since value also
		// carries a "min" suffix.
		assertEquals("30.0", rows.get("Intake Air Temperature"));
		assertEquals("25.0", rows.get("Ambient temperature"));
		assertEquals("101.0", rows.get("Atmosphere Pressure"));
		assertEquals("88.0", rows.get("Engine Coolant Temperature"));
		assertEquals("12.0", rows.get("DTC Clear Warm Up"));
		assertEquals("345.0", rows.get("DTC Clear Run Distance"));
		assertEquals("1234.0min", rows.get("DTC Cleared Since"));
		float volts = Float.parseFloat(rows.get("Battery Voltage"));
		assertTrue(volts > 13.4 && volts < 14.2);
		assertTrue(Float.parseFloat(rows.get("Engine Speed")) > 1000);
	}

	@Test
	public void batteryTableFillsEachBlockVoltage() throws Exception {
		Map<String, String> rows = table(R.id.action_HybridBattTble, hybrid_Bttery_Activity.class, 3000);

		// Sixteen rows: fourteen block voltages, then the auxiliary battery and the power resource
		// voltage.
		assertEquals(16, rows.size());
		for (int i = 1; i <= 14; i++)
			assertEquals(String.format("%.2f", ObdAdapter.BLOCK_VOLTS[i - 1]), rows.get(String.format("Battery Block Vol -V%02d", i)));
		assertEquals("12.60", rows.get("Auxiliary Battery Vol"));
		assertEquals("14.10", rows.get("Power Resource VB"));
	}
}
