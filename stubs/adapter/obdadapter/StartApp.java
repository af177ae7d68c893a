/*
 * Starts the app under Robolectric, its host here (run: mvn -B -q test -Dtest=StartApp). It does
 * the host's part (bonds the stand-in adapter, makes the phone's DCIM folder) and a first-time
 * user's taps: start, Menu -> Settings, pick the adapter and "CAN JDM", Back, Run; then lets the
 * app poll for a few seconds, prints the toasts and the dashboard, and saves target/start-screen.png.
 */
package obdadapter;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrenix.droid.hybrid.MainActivity;
import com.valrenix.droid.hybrid.OBDBase;
import com.valrenix.droid.hybrid.R;
import com.valrenix.droid.hybrid.SettingsActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/** Lets the app's threads and the main looper run for the given time. */
	public static void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/** Host's part: the stand-in adapter bonded, and the folders a phone has. */
	public static void host() {
		ObdAdapter.install();
		new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
	}

	/** Menu -> Settings: picks the bonded adapter and the protocol at the given list position, then Back. */
	public static void chooseAdapter(MainActivity main, int protocolItem) throws InterruptedException {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		ActivityController<SettingsActivity2> settings = Robolectric.buildActivity(SettingsActivity2.class, started.intent).setup();
		ListView rows = settings.get().findViewById(R.id.btListView1);
		rows.performItemClick(null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		run(300);
		rows.performItemClick(null, 2, 2);
		AlertDialog protocols = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(protocols).clickOnItem(protocolItem);
		protocols.dismiss();
		settings.get().findViewById(R.id.btnBack).performClick();
		shadowOf(main).receiveResult(started.intent, shadowOf(settings.get()).getResultCode(), shadowOf(settings.get()).getResultIntent());
		run(200);
	}

	/** A first start: Settings -> the adapter and a protocol, Back, Run, and a little polling. */
	public static MainActivity startRunning(int protocolItem) throws InterruptedException {
		host();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		run(200);
		chooseAdapter(main, protocolItem);
		main.findViewById(R.id.runButton).performClick();
		run(2500);
		return main;
	}

	/** Stops polling and waits for the app's comm thread to end. */
	public static void stopApp() throws InterruptedException {
		OBDBase.stop();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("OBD Comm Thread"))
				thread.join(3000);
	}

	/** The texts of the toasts shown so far. */
	public static List<String> toasts() {
		List<String> texts = new ArrayList<>();
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			texts.add(ReflectionHelpers.getField(shadowOf(toast), "text"));
		return texts;
	}

	@Test
	public void start() throws Exception {
		MainActivity main = startRunning(0);
		run(3500);

		for (String toast : toasts())
			System.out.println("toast: " + toast.replace("\r\n", " "));
		int[][] slots = { { R.id.txVw1, R.id.txVw1Val1, R.id.txVw1Val2 }, { R.id.txVw2, R.id.txVw2Val1, R.id.txVw2Val2 },
				{ R.id.txVw3, R.id.txVw3Val1, R.id.txVw3Val2 }, { R.id.txVw4, R.id.txVw4Val1, R.id.txVw4Val2 },
				{ R.id.txVw5, R.id.txVw5Val1, R.id.txVw5Val2 }, { R.id.txVw6, R.id.txVw6Val1, R.id.txVw6Val2 } };
		for (int[] slot : slots)
			System.out.println("slot: " + text(main, slot[0]).replaceAll("\\s+", " ") + " = " + text(main, slot[1]) + "  " + text(main, slot[2]));

		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/start-screen.png");
	}

	static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}
}
