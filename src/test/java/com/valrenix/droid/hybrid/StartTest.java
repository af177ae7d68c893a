package com.valrenix.droid.hybrid;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static obdadapter.StartApp.host;
import static obdadapter.StartApp.toasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Checks a first start with no saved settings. The six dashboard titles must show the default
 * PIDs, and with no Bluetooth device chosen a toast must say so while both Run and DTC stay
 * disabled.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstStartShowsTheDefaultParametersAndNoDevice() {
		host();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		int[] titles = { R.id.txVw1, R.id.txVw2, R.id.txVw3, R.id.txVw4, R.id.txVw5, R.id.txVw6 };
		// These are the defaults for slots 1 to 6 in order; each title is the MainActivity.PIDList
		// entry for that PID.
		int[] defaults = { 4, 13, 12, 0x100, 5, 0x103 };
		for (int i = 0; i < 6; i++)
			assertEquals(MainActivity.PIDList.get(defaults[i]), ((TextView) main.findViewById(titles[i])).getText().toString());
		assertTrue(toasts().contains("No BT Device"));
		assertFalse(main.findViewById(R.id.runButton).isEnabled());
		assertFalse(main.findViewById(R.id.dtcButton).isEnabled());
	}
}
