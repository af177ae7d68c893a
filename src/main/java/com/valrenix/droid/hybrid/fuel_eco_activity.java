/*
 * Shows one live reading, chosen by the "Parameter" intent extra and titled from
 * MainActivity.PIDList, plus an optional companion reading. Its Handler is published as
 * MainActivity.tempHandler and receives messages whose what is a parameter code and whose obj is
 * the display string. The handler routes each message to txVal1 or txVal2 by that code. onDestroy
 * clears the shared reference only if it still points to this handler.
 */
package com.valrenix.droid.hybrid;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

public class fuel_eco_activity extends ActionBarActivity {
	private TextView tV;
	/**
	 * Static, so both codes are shared by every instance and the most recently created screen
	 * decides the routing.
	 */
	private static int DisplayParam1 = 0,DisplayParam2 = 0;
	public static Handler mainHandler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fuel_eco);
		
		try {
			if(getSupportActionBar() != null && getSupportActionBar().isShowing()) {
				getSupportActionBar().hide();
			}
		} catch (Exception e) {}
		
		DisplayParam1 = getIntent().getIntExtra("Parameter", 0);
		
		tV = (TextView) findViewById(R.id.txTitle);
		tV.setText(MainActivity.PIDList.get(DisplayParam1));
		
		// Reset first so that a companion code left by an earlier screen does not carry over.
		DisplayParam2 = 0;
		
		// Some parameters are shown together with a companion value
		switch (DisplayParam1) {
		case 0x000D:
			DisplayParam2 = 0x0102;
			break;
		case 0x0100:
			DisplayParam2 = 0x0101;
			break;
		default:
			break;
		}
		
		mainHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String tempVal = (String) msg.obj;
				// For example, with Parameter 0x000D, messages with what 0x000D fill txVal1 and
				// those with 0x0102 fill txVal2; any other code is ignored.
				if (DisplayParam1 == msg.what) {
					TextView tempTv = (TextView) findViewById(R.id.txVal1);
					tempTv.setText(tempVal);
				} else if (DisplayParam2 == msg.what) {
					TextView tempTv = (TextView) findViewById(R.id.txVal2);
					tempTv.setText(tempVal);
				}
			}
		};

		MainActivity.tempHandler = mainHandler;
		OBDBase tempObd = new OBDBase();
		if (tempObd.isObdConnect()) {
			// Requests fresh data only while connected, so the new handler starts receiving
			// values.
			OBDBase.RefeshData();
		}
	}

	public Handler getMainHandler() {
		return mainHandler;
	}

	public void setMainHandler(Handler mainHandler) {
		fuel_eco_activity.mainHandler = mainHandler;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Compared first so that the handler of a newer screen is not cleared.
		if (MainActivity.tempHandler == mainHandler)
			MainActivity.tempHandler = null;
	}
}
