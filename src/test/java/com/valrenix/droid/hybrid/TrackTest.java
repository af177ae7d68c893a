package com.valrenix.droid.hybrid;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static obdadapter.StartApp.run;
import static obdadapter.StartApp.startRunning;
import static obdadapter.StartApp.stopApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checks the track screen, opened from the dashboard menu while running with GPS on. It covers
 * logging a drive from fixes given to the location manager and the distance, fuel economy and
 * duration shown. It also covers saving the trip by name in the Tachyon folder, loading it back
 * onto the map and deleting it. Finally, it checks what a cancelled save and an exit while logging
 * leave in temp.trip. The log button toggles between START and STOP, and STOP opens the naming
 * dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {
	@After
	public void stop() throws InterruptedException {
		stopApp();
	}

	static String text(TrackView track, int id) {
		return ((TextView) track.findViewById(id)).getText().toString();
	}

	/** Menu -> Load, then the saved trip of that name. */
	static AlertDialog load(TrackView track, String name) {
		track.onOptionsItemSelected(new RoboMenuItem(R.id.action_LoadData));
		AlertDialog trips = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> names = List.of(shadowOf(trips).getItems());
		// Picks the trip by the position of its name in the list, so the order of saved trips does
		// not matter. The dialog this click opens is returned; the tests use its positive button
		// to load and its negative button to delete.
		shadowOf(trips).clickOnItem(names.indexOf(name));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static ShadowLocationManager gps() {
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	/** Running, with GPS on: Menu -> Track. */
	static ActivityController<TrackView> openTrack() throws Exception {
		MainActivity main = startRunning(0);
		// The GPS provider is enabled before TrackView is set up, so the screen starts with it on.
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_track));
		return Robolectric.buildActivity(TrackView.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	@Test
	public void aDriveLoggedAndSavedIsViewedAgainAndDeleted() throws Exception {
		TrackView track = openTrack().get();
		ShadowLocationManager gps = gps();

		track.findViewById(R.id.buttonLog).performClick();
		assertEquals("STOP", text(track, R.id.buttonLog));
		// Five fixes 400 ms apart, each 0.001 degree further north and west, give a short positive
		// distance.
		for (int i = 0; i < 5; i++) {
			run(400);
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(6.8460 + i * 0.001);
			fix.setLongitude(79.9360 - i * 0.001);
			gps.simulateLocation(fix);
		}
		run(1500);
		// Distance is shown in km with two decimals, fuel economy in km/l with one.
		assertTrue(text(track, R.id.textViewDistance).matches("Distance:  \\d+\\.\\d\\d km"));
		assertTrue(text(track, R.id.textViewFuelEco).matches("Fuel Eco:  \\d+\\.\\d km/l"));
		String distance = text(track, R.id.textViewDistance);

		track.findViewById(R.id.buttonLog).performClick();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("commute");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(100);
		File folder = new File(Environment.getExternalStorageDirectory(), "Tachyon");
		File saved = new File(folder, "commute.trip");
		List<String> lines = Files.readAllLines(saved.toPath());
		assertFalse(new File(folder, "temp.trip").exists());
		// Seven lines: a first line, one line per fix and a summary. The first fix is written as
		// 6.846,79.936, and the summary starts with the digits of the distance shown.
		assertEquals(7, lines.size());
		assertTrue(lines.get(1).startsWith("6.846,79.936,"));
		assertTrue(lines.get(6).startsWith("<Summary><" + distance.replaceAll("[^0-9.]", "") + "><"));

		((TextView) track.findViewById(R.id.textViewDistance)).setText("");
		SupportMapFragment map = (SupportMapFragment) track.getSupportFragmentManager().findFragmentById(R.id.map);
		load(track, "commute").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(100);
		// After loading, the map must hold five polylines.
		assertEquals(5, map.getMap().polylines.size());
		assertEquals(distance, text(track, R.id.textViewDistance));

		// The negative button of the trip dialog asks for deletion, with the trip name in the
		// confirm title.
		load(track, "commute").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		run(100);
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete commute?", shadowOf(sure).getTitle());
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(100);
		assertFalse(saved.exists());
	}

	@Test
	public void aTripAfterACancelledSaveStandsAloneAndExitWhileLoggingClosesItAndStopsGps() throws Exception {
		ActivityController<TrackView> screen = openTrack();
		TrackView track = screen.get();
		ShadowLocationManager gps = gps();
		run(3000);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(6.8460);
		fix.setLongitude(79.9360);

		track.findViewById(R.id.buttonLog).performClick();
		gps.simulateLocation(fix);
		track.findViewById(R.id.buttonLog).performClick();
		// The negative button of the name dialog cancels the save; the next START must begin a
		// trip of its own.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		run(100);
		track.findViewById(R.id.buttonLog).performClick();
		gps.simulateLocation(fix);
		run(2500);
		// the duration counts from the second START
		assertTrue(text(track, R.id.textViewDuration).matches("Duration:  0m: 0[0-3]s"));

		track.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(100);
		// Exit is confirmed first, then the screen goes through pause, stop and destroy before the
		// file is read.
		screen.pause().stop().destroy();
		List<String> lines = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "Tachyon/temp.trip").toPath());
		// temp.trip then holds only the second trip: its name line, its single fix and a summary,
		// with no line from the cancelled trip.
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).startsWith("<Name>"));
		assertTrue(lines.get(2).startsWith("<Summary><"));
		// No location listener may remain once the screen is destroyed.
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
	}
}
