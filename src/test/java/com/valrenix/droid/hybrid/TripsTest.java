package com.valrenix.droid.hybrid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import static obdadapter.StartApp.chooseAdapter;
import static obdadapter.StartApp.host;
import static obdadapter.StartApp.run;
import static obdadapter.StartApp.stopApp;
import static obdadapter.StartApp.toasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checks trip records kept on the phone and on the adapter. A trip ended by exiting the app must
 * be saved, appear in both lists after a restart and be deleted from each. openTrips opens one
 * list from the Trips menu: item 0 is the adapter's list, item 1 the phone's. rows() counts 0 when
 * the list has no adapter set yet.
 */
@RunWith(RobolectricTestRunner.class)
public class TripsTest {
	@After
	public void stop() throws InterruptedException {
		stopApp();
	}

	/** Menu -> Trips -> the given item, and the list it opens. */
	static <T extends Activity> T openTrips(MainActivity main, int item, Class<T> screen) {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_trips));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	static Map<String, String> row(Activity trips, int i) {
		// Each row is an adapter item of string map type, read by keys such as TripInfo and
		// TripDistVal.
		return (Map<String, String>) ((ListView) trips.findViewById(R.id.listViewTrips)).getAdapter().getItem(i);
	}

	static int rows(Activity trips) {
		ListAdapter adapter = ((ListView) trips.findViewById(R.id.listViewTrips)).getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	@Test
	public void aTripEndedByExitIsListedOnThePhoneAndInTheAdapterAndDeleted() throws Exception {
		host();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		run(200);
		chooseAdapter(main, 0);
		// first-time path: the adapter picked in Settings, no restart; it holds no trip yet
		ReadDeviceStoredTripData fresh = openTrips(main, 0, ReadDeviceStoredTripData.class);
		// An adapter holding no trip still gives one row, with distance 0.00.
		assertEquals(1, rows(fresh));
		assertEquals("0.00", row(fresh, 0).get("TripDistVal"));
		main.findViewById(R.id.runButton).performClick();
		run(5000);
		main.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit Application?", shadowOf(exit).getTitle());
		// Confirming exit while running must save the trip, shown by a toast, and finish the
		// screen.
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(100);
		assertTrue(toasts().contains("Trip Data Saved"));
		assertTrue(main.isFinishing());

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		run(1500);
		again.findViewById(R.id.runButton).performClick();
		run(2500);
		TripRecordActivity local = openTrips(again, 1, TripRecordActivity.class);
		assertEquals(1, rows(local));
		String info = row(local, 0).get("TripInfo");
		// Each phone row names the trip with its start and stop date-times, to the second.
		assertTrue(info, info.matches("Trip \\d+:  Start:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d  Stop:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		float distance = Float.parseFloat(row(local, 0).get("TripDistVal").replace(" km", ""));
		assertTrue(distance > 0);

		ReadDeviceStoredTripData device = openTrips(again, 0, ReadDeviceStoredTripData.class);
		assertEquals(2, rows(device));
		// The adapter's list shows the same trip first, then a Trip Summary row. The 0.011
		// tolerance allows about one hundredth of difference between the two lists' figures.
		assertEquals(distance, Float.parseFloat(row(device, 0).get("TripDistVal")), 0.011);
		assertTrue(row(device, 1).get("TripInfo").startsWith("Trip Summary"));

		local.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
		assertEquals(0, rows(local));
		device.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
		// Deleting on the phone empties its list; on the adapter, one 0.00 row remains, as on the
		// first start.
		assertEquals(1, rows(device));
		assertEquals("0.00", row(device, 0).get("TripDistVal"));
	}
}
