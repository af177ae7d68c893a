/*
 * Checks the trouble-code screen. Each test starts the app through StartApp, opens DTCRead for one
 * unit the way the DTC button does, and reads the rows back as "title | description" strings. The
 * expected rows depend on the startRunning argument. Clearing is checked through the menu item and
 * through clearDTC called directly. The last test checks OBDBase.FindErrorCode on its own, without
 * starting the app.
 */
package com.valrenix.droid.hybrid;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static obdadapter.StartApp.startRunning;
import static obdadapter.StartApp.stopApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DtcTest {
	@After
	public void stop() throws InterruptedException {
		stopApp();
	}

	/** Opens DTCRead as the DTC button does, for the unit at the given position. */
	static DTCRead openUnit(MainActivity main, int unit) {
		main.findViewById(R.id.dtcButton).performClick();
		// The position picked in the unit dialog decides which unit DTCRead reads: the tests use 0
		// for the ECU, 1 for a unit that lists C codes and 3 for one that lists P0A codes.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(unit);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The intent captured from the main screen is replayed into a fully set-up DTCRead, so the
		// screen reads codes as if the user had opened it.
		return Robolectric.buildActivity(DTCRead.class, intent).setup().get();
	}

	/** Each row as shown: "title | description". */
	static List<String> rows(DTCRead dtc) {
		ListView list = (ListView) dtc.findViewById(R.id.listViewDTC);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// getView with a null convertView builds a fresh row for each position, so the texts
			// come from the adapter's data rather than from rows already on screen.
			View row = adapter.getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.textView1)).getText() + " | " + ((TextView) row.findViewById(R.id.textView2)).getText());
		}
		return rows;
	}

	@Test
	public void mainEcuCodesAreListedTypedAndDescribedThenCleared() throws Exception {
		MainActivity main = startRunning(0);
		DTCRead dtc = openUnit(main, 0);

		assertEquals("Trouble Codes - ECU", ((TextView) dtc.findViewById(R.id.tvPD)).getText().toString());
		// Each title is the code, three spaces and its status in brackets; the rows keep the order
		// in which the unit answers.
		assertEquals(List.of("P0171   (Current) | System Too Lean (Bank 1)", "P0300   (History) | Random/Multiple Cylinder Misfire Detected",
				"P0301   (Pending) | Cylinder 1 Misfire Detected"), rows(dtc));

		dtc.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.clear_dtc));
		// After clearing, the list holds one placeholder row with an empty description rather than
		// being empty.
		assertEquals(List.of("No Reported DTCs | "), rows(dtc));
		assertEquals(1, ((ListView) dtc.findViewById(R.id.listViewDTC)).getCount());
	}

	@Test
	public void storedCodesInSeveralFramesAndPermanentCodesOnCanIso() throws Exception {
		MainActivity main = startRunning(1);
		DTCRead dtc = openUnit(main, 0);

		// With argument 1 the stored codes, which the test name says arrive in several frames, are
		// listed before the pending and permanent ones.
		assertEquals(List.of("P0420   (Stored) | Catalyst System Efficiency Below Threshold (Bank 1)", "P0171   (Stored) | System Too Lean (Bank 1)",
				"P0300   (Stored) | Random/Multiple Cylinder Misfire Detected", "P0301   (Pending) | Cylinder 1 Misfire Detected",
				"P0420   (Permenent) | Catalyst System Efficiency Below Threshold (Bank 1)"), rows(dtc));
	}

	@Test
	public void otherUnitsAreReadFromAndClearedAtTheirOwnEcu() throws Exception {
		MainActivity main = startRunning(0);
		DTCRead abs = openUnit(main, 1);
		assertEquals(List.of("C0040   (Current) | Right Front Wheel Speed Sensor Circuit", "C0035   (History) | Left Front Wheel Speed Sensor Circuit"), rows(abs));
		abs.clearDTC(null);
		// For this unit, clearing leaves the list with no rows, while the unit at position 3 shows
		// the placeholder row instead; each unit is checked as it behaves.
		assertEquals(List.of(), rows(abs));

		DTCRead bms = openUnit(main, 3);
		assertEquals(List.of("P0A80   (Current) | Replace Hybrid Battery Pack", "P0A7F   (History) | Hybrid Battery Pack Deterioration",
				"P0A1F   (Pending) | Battery Energy Control Module"), rows(bms));
		bms.clearDTC(null);
		assertEquals(List.of("No Reported DTCs | "), rows(bms));
	}

	@Test
	public void findErrorCodeGivesTheLetterAndDigitsOfEachRange() {
		OBDBase obd = new OBDBase();
		// The top two bits of the first byte pick the letter (00 P, 01 C, 10 B, 11 U), the next
		// two bits give the first digit and the remaining twelve bits print as three hex digits:
		// 0x7A is 0111 1010, giving C, 3 and A, then 0xBC gives C3ABC.
		byte[][] codes = { { 0x04, 0x20 }, { 0x31, (byte) 0x8F }, { 0x40, 0x35 }, { 0x7A, (byte) 0xBC }, { (byte) 0x80, 0x01 },
				{ (byte) 0xB2, (byte) 0x80 }, { (byte) 0xC1, 0x00 }, { (byte) 0xFF, (byte) 0xFF } };
		String[] expected = { "P0420", "P318F", "C0035", "C3ABC", "B0001", "B3280", "U0100", "U3FFF" };
		for (int i = 0; i < codes.length; i++)
			assertEquals(expected[i], obd.FindErrorCode(codes[i][0], codes[i][1]));
	}
}
