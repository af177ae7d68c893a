/*
 * Shows a driving track on a Google map, coloured by fuel economy, and saves trips as text files
 * on external storage. A static handler, shared with MainActivity, receives fuel-economy, average
 * and distance messages; it updates the colour fields Rd, Gr and Bu and the three labels. While
 * logging is on, each GPS fix from the listener in setUpMap draws one segment in the current
 * colour and appends a row through logData. The START/STOP button runs this order:
 * creatLogFile("temp"), startLogging, rows, stopLogging and then setLogFile, which renames
 * temp.trip. Saved trips are read back with the same colour scale, and buildBoundry records the
 * extent that spanMap frames.
 */
package com.valrenix.droid.hybrid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.text.TextPaint;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A single activity holds all map, logging and file state, and the handler, GPS listener and
 * dialog callbacks below all share these fields on the UI thread.
 */
public class TrackView extends ActionBarActivity {

	//-- Variables
	public static  Handler mainHandler;
	/**
	 * This is true only after setUpMap has obtained a map with GPS enabled. Until then the handler
	 * skips its map work in cases 256 and 0xFFFF, and CloseApp clears it again.
	 */
	public boolean runTackView;
	/**
	 * Rd and Gr are the red and green channels, from 0 to 255, of the colour for the next segment.
	 * The handler and the trip readers set them from fuel economy.
	 */
	public int Gr;
	public int Rd;
	/**
	 * This is fuel economy times ten as an integer. For example, it holds 127 while fuelEco reads
	 * "12", and it is compared against fEcoColorLim to choose the colour.
	 */
	public int dataVal = 0;
	/**
	 * onCreate sets this to 255 while Rd and Gr are still 0, so segments drawn before the first
	 * fuel message are pure blue. Every colour computation then resets it to 0.
	 */
	public int Bu=0;
	/**
	 * Holds epoch milliseconds for the duration label. setUpMap and the START branch of
	 * logBtnClick reset it.
	 */
	private long  tripStartTime = 0;
	private long  tripStopTime = 0;
	SimpleDateFormat tFormat = new SimpleDateFormat("HH:mm:ss");

	/**
	 * This stays null until setUpMap gets it from the fragment. readTripData, getDataFromLines and
	 * spanMap use it without a null check, so they rely on that step having succeeded.
	 */
	private GoogleMap mMap;
	LocationListener locationListener;
	/**
	 * Holds the last point drawn, and each new point is joined to it by one segment. Null means
	 * the next point starts a new line, and its first segment has zero length.
	 */
	LatLng positionPrev;
	LatLng tempPoint;
	LatLngBounds.Builder bc = new LatLngBounds.Builder();

	/**
	 * The GPS listener draws and logs fixes only while this is true. START and STOP toggle it, and
	 * choosing a saved trip clears it so live fixes stop drawing over that trip.
	 */
	boolean enbleLogging = false;
 	/**
 	 * These hold the latest values as strings. stopLogging writes distance, fuelEcoAve and
 	 * duration into the summary line, and the listener parses fuelEco and speed for each row.
 	 */
 	String distance = "0.0";
	String fuelEco  ="0.0";
	String fuelEcoAve  ="0.0";
	String duration  ="0.0";
	String speed  ="0.0";

 	/**
 	 * Eight latitude/longitude rows, which case 256 of the handler walks through with index i.
 	 */
 	float[][] points={{6.846460f,79.936330f},{6.845245f,79.934380f},{6.845331f,79.935555f},{6.844713f,79.933780f},{6.844755f,79.933174f}, {6.845799f,79.928780f},{6.847056f,79.926674f},{6.853107f,79.918884f}};
	int i=0;

	/**
	 * The track extent is kept in whole microdegrees (degrees × 1e6, truncated). The extreme start
	 * values let the first buildBoundry call set both ends. Nothing in this class resets them, so
	 * the extent covers every point drawn since the activity was created.
	 */
	int minLat = Integer.MAX_VALUE;
	int maxLat = Integer.MIN_VALUE;
	int minLon = Integer.MAX_VALUE;
	int maxLon = Integer.MIN_VALUE;

	/**
	 * Holds the output for the trip being logged. creatLogFile opens it and stopLogging closes the
	 * writer.
	 */
	FileOutputStream dataFile =null;
	PrintWriter dataFileOutStream =null;

	/**
	 * TripNames holds the names offered in the trip dialogs. TripLines holds, for TripGPSData.txt,
	 * the line after each header plus one entry past the end, so entries k and k+1 bound trip k.
	 */
	ArrayList TripNames = new ArrayList();
	ArrayList TripLines = new ArrayList();

	/**
	 * This is the midpoint of the colour scale in dataVal units: 0 is red, 125 is close to yellow,
	 * and 250 or more is green. 2550/125 is exactly 20, so each dataVal unit moves a channel by 2.
	 */
	int fEcoColorLim=125;

	/**
	 * Holds the name typed at the last save. startLogging writes it into the next file's <Name>
	 * line, before the new trip has been named.
	 */
	String FILENAME = "";


 	//-- Override Methods
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_view);

	    //--Hide Action Bar
		try
		{
			// Any exception from the support action bar is ignored. With the bar hidden,
			// showMenueBtn opens the options menu.
			if ((getSupportActionBar() != null)&&(getSupportActionBar().isShowing()))
			{
				getSupportActionBar().hide();
			}
		}
		catch(Exception e)
		{}
		// This stays false unless setUpMap below reaches its GPS-enabled path.
		runTackView = false;
		Bu = 255;

		//-- Ignore the orientation sensor
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        // The handler is created on the UI thread, so its messages may update views. 256 carries
        // instant fuel economy in arg1. 257 carries the average and 258 the distance, each as a
        // String in obj. 0xFFFF drops a red marker at the last position and reframes the map.
        mainHandler = new Handler()
        {
        	@Override
        	public void handleMessage(Message msg)
        	{
        		super.handleMessage(msg);
        		int pID = msg.what;
        		switch(pID)
        		{
        		case 256:

        			// Worked example: arg1 1270 gives dataVal 127 and fuelEco "12", both by
        			// integer division. Since 127 lies between 125 and 250, Rd = 20 × (250 − 127)
        			// / 10 = 246 and Gr = 255, which is a yellow-green.
        			dataVal = msg.arg1/10;
        			fuelEco=String.valueOf(dataVal/10);
        			if (dataVal <= fEcoColorLim)
        			{
         				Rd = 255;
        				// This is the red-to-yellow half of the scale. For example, dataVal 100
        				// gives Gr = 20 × 100 / 10 = 200, so the colour is (255, 200, 0).
        				Gr = (2550/fEcoColorLim)*dataVal;
        				Gr = Gr/10;
        			}
        			else if (dataVal < (fEcoColorLim*2))
        			{
         				Rd = (2550/fEcoColorLim)*((fEcoColorLim*2)-dataVal);
        				Rd = Rd/10;
        				Gr = 255;
        			}
        			else
        			{
        				Rd = 0;
        				Gr = 255;
        			}
        			Bu = 0;

        			// Only i and tempPoint change here. The segment colour comes from Rd, Gr and
        			// Bu, which the next GPS fix reads.
        			if ((mMap != null)&&(runTackView))
            		{
            			if (positionPrev != null)
            			{
            				i++;
            				if (i>7) i=0;
            				tempPoint = new LatLng(points[i][0],points[i][1]);
            			}
            		}
        			break;
        		case 257:
        			String st = "Fuel Eco:  " + msg.obj + " km/l";
        			// Kept for the summary line that stopLogging writes. msg.obj must be a String,
        			// or this cast throws.
        			fuelEcoAve  = (String) msg.obj;
        			TextView tV = (TextView)findViewById(R.id.textViewFuelEco);
        			tV.setText(st);
        			break;
        		case 258:
        			// Kept for the summary line as well. The duration below is refreshed only when
        			// a distance message arrives.
        			distance = (String) msg.obj;
        			st = "Distance:  " + msg.obj + " km";
        			tV = (TextView)findViewById(R.id.textViewDistance);
        			tV.setText(st);

        			// Duration counts from tripStartTime, which setUpMap and START set. 125 seconds
        			// shows as "2m: 05s".
        			long durat = (System.currentTimeMillis() - tripStartTime) / 1000;
        			// Stored without its label so that it can go into the summary line as is.
        			duration = String.valueOf(durat/60) + "m: " + String.format("%02d", + durat%60) + "s";
        			st = "Duration:  " + String.valueOf(durat/60) + "m: " + String.format("%02d", + durat%60) + "s";
        			tV = (TextView)findViewById(R.id.textViewDuration);
        			tV.setText(st);
        			break;
        		case 0xFFFF:
        			// Besides the gate used in case 256, this also needs a fix drawn since START,
        			// because the marker goes at positionPrev.
        			if ((mMap != null)&&(runTackView))
            		{
        				if (positionPrev != null)
        				{
        					MarkerOptions mOp = new MarkerOptions();
        					mOp.icon(BitmapDescriptorFactory.defaultMarker(0));
        					mOp.position(positionPrev);
        					mMap.addMarker(mOp);
        					// spanMap runs one second later, without blocking the UI thread.
        					postDelayed(new Runnable() { public void run() { spanMap(); } }, 1000);
        				}
            		}
        			break;
        		}
        	}
        };
        // Lets MainActivity send the messages handled above. onDestroy withdraws the handler only
        // if it is still this one.
        MainActivity.trackViewHandler = mainHandler;

        //--Setup Map
	    setUpMap();
	}

	//-- Create Drop down menue items on the Action bar
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		//-- This is the to inflate the menu itemes
		getMenuInflater().inflate(R.menu.track_menu,  menu);
		// Returning true makes the inflated menu show.
		return true;
	}

	//-- Open the drop down menu
	public void showMenueBtn(View vw)
	{
		// onCreate hides the action bar, so this click handler opens the options menu in its
		// place.
		this.openOptionsMenu();
	}

	//-- On Action bar item selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// "Load Data" lists the saved .trip files. Every other item first reframes the map on the
		// track extent and then falls through to the default handling.
		switch (item.getItemId())
		{
		case R.id.action_LoadData:
			getPastTripDatFromFiles();
			return true;
		default:
			spanMap();
			return super.onOptionsItemSelected(item);
    	}
	}

 	/**
 	 * Gets the map once and keeps it in mMap. If GPS is off, it opens location settings and
 	 * finishes. Otherwise it centres on the last known GPS fix with a green marker (hue 120),
 	 * installs the fix listener and starts the trip clock, and runTackView is set only on that
 	 * path.
 	 */
 	private void setUpMap()
    {
 		if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
            	LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
				// getting GPS status
				boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				// The activity closes here, so after enabling GPS the user has to start it again,
				// which runs this method afresh.
				if(!enabled)
				{
					 Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					 startActivity(intent);
					 finish();
				}
				else
				{
					// This is null when GPS has no stored fix. In that case no marker is placed
					// and the camera stays where the map started.
					Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					mMap.setMyLocationEnabled(true);
					if (location != null)
					{
						LatLng position = new LatLng(location.getLatitude(), location.getLongitude());

						MarkerOptions mOp = new MarkerOptions();
						mOp.icon(BitmapDescriptorFactory.defaultMarker(120));
						mOp.position(position);
						mMap.addMarker(mOp);

						mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(),location.getLongitude())));
						// Zoom 16 is used for the live view, while readTripData uses 17 for saved
						// trips.
						mMap.animateCamera(CameraUpdateFactory.zoomTo(16));
					}
					locationListener = new LocationListener()
					{
					    @Override
						public void onStatusChanged(String provider, int status, Bundle extras) {}
					    @Override
						public void onProviderEnabled(String provider) {}
					    @Override
						public void onProviderDisabled(String provider) {}
					    @Override
						public void onLocationChanged(Location location)
					    {
					    	// Fixes that arrive while not logging are dropped, so nothing is drawn
					    	// or written between trips.
					    	if (enbleLogging)
					    	{
						    	LatLng position = new LatLng(location.getLatitude(), location.getLongitude());

						    	// On the first fix of a trip, the segment below runs from the
						    	// point to itself.
						    	if (positionPrev == null)
						    		positionPrev=position;
				        		// The colour is whatever the last fuel message, or the last trip
				        		// read, left in Rd, Gr and Bu.
				        		mMap.addPolyline(new PolylineOptions().add(positionPrev, position).width(10).color(Color.rgb(Rd, Gr, Bu)).geodesic(true));
				        		mMap.moveCamera(CameraUpdateFactory.newLatLng(position));
				        		// If fuelEco or speed does not parse as a float, no row is written
				        		// for this fix, but the segment has already been drawn.
				        		try
				        		{
				            		logData((float)position.latitude, (float)position.longitude,Float.valueOf(fuelEco), Float.valueOf(speed));
				        		}
				        		catch(Exception e){}

				        		// Updated before buildBoundry so that the extent includes the
				        		// newest point.
				        		positionPrev = position;
				        		buildBoundry(positionPrev);
					    	}
					    }
					};
					// Minimum time 0 ms and minimum distance 0 m request every update the provider
					// delivers. The callbacks run on this thread's looper, which is the UI thread.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
					runTackView = true;
					// The duration label counts from here until START resets the clock.
					tripStartTime = System.currentTimeMillis();
				}
            }
        }
    }

	/**
	 * Returns the same static handler that onCreate gave to MainActivity.
	 */
	public Handler getMainHandler() {
		return mainHandler;
	}

	/**
	 * This writes the static field through an instance reference. MainActivity.trackViewHandler
	 * keeps whatever handler it had.
	 */
	public void setMainHandler(Handler mainHandler) {
		this.mainHandler = mainHandler;
	}
	/**
	 * Adds nothing to the superclass, so GPS updates continue while the activity is paused.
	 */
	@Override
    protected void onPause()
    {
        super.onPause();
    }

	// GPS updates, the static handler and a trip still being logged are released with the view.
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (locationListener != null)
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		if (MainActivity.trackViewHandler == mainHandler)
			MainActivity.trackViewHandler = null;
		// Writes the summary and closes the file. No name is asked for on this path, so the trip
		// stays in temp.trip.
		if (enbleLogging)
			stopLogging();
	}

    /**
     * Blocks the calling thread for ms milliseconds. An interruption ends the wait early and is
     * only printed.
     */
    public static void Sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex)
        {
            ex.printStackTrace();
        }
    }

	//-- onBack Key Pressed
	@Override
	public void onBackPressed()
	{
		// Back opens a confirmation dialog rather than closing at once.
		ExitApp();
	}

	//-- Back Button Pressed, Ask to exit App
	public void ExitApp()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(TrackView.this);
		dialog.setTitle("Exit Track View?");
		// Cancel has no listener, so both it and tapping outside just dismiss the dialog.
		dialog.setCancelable(true);
		dialog.setPositiveButton("OK", BackButtonListener);
		dialog.setNegativeButton("Cancel", null);
		dialog.create();
		dialog.show();
	}

	//-- On Back selected to Exit
	DialogInterface.OnClickListener BackButtonListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Only OK closes the view, and any other button does nothing.
			switch(which)
			{
				case DialogInterface.BUTTON_POSITIVE:
					//-- Exit application
				CloseApp();
				break;
				//-- Do nothing
				default:
				break;
			}
		}
	};

	//-- Start Logging data button click
	public void logBtnClick(View v)
	{
		// The same button alternates between START and STOP, and enbleLogging tracks which state
		// it is in.
		TextView tv = (TextView)findViewById(R.id.buttonLog);

		if (!enbleLogging)
		{
			// temp.trip is opened anew, so rows left in it by a cancelled save are dropped. The
			// return value is not checked: if opening fails, logging still turns on and logData
			// writes nothing.
			creatLogFile("temp");
			// The duration and the track count from here, not from the previous trip.
			tripStartTime = System.currentTimeMillis();
			positionPrev = null;
			startLogging();
			enbleLogging = true;
			tv.setText("STOP");
		}
		else
		{
		    // stopLogging writes the summary and closes the writer before setLogFile offers to
		    // rename temp.trip.
		    stopLogging();
		    enbleLogging=false;
		    tv.setText("START");
		    // The name dialog is asynchronous, so this returns at once and the rename happens only
		    // when the user taps OK.
		    setLogFile();
		}
	}

	//-- Share track snapshot button click
	public void shareBtnClick(View v)
	{
		// With a map, the capture is done by captureMapScreen.
		TackeSnapshotMap();
	}

	//-- Close this view
	public void CloseApp()
	{
		// Clearing the flag makes the handler skip map work for any messages still queued.
		runTackView = false;
		this.finish();
		// Calls the superclass back handling directly, because this.onBackPressed would reopen the
		// exit dialog.
		super.onBackPressed();
	}

	/**
	 * Captures the whole window from the view drawing cache, writes it as a JPEG at quality 100
	 * under DCIM, and opens a share chooser.
	 */
	public void TackeSnapshot()
	{
    	Bitmap bitmap = takeScreenshot();
        //Write file
        File root = Environment.getExternalStorageDirectory();
        File file = new File(root.getAbsolutePath() + "/DCIM/image.jpg");
        try {
            file.createNewFile();
            FileOutputStream ostream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
            ostream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri phototUri = Uri.parse("/DCIM/Camera/image.jpg");
        shareIntent.setData(phototUri);
        shareIntent.setType("image/*");
        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, phototUri);
        startActivity(Intent.createChooser(shareIntent, "Share Via"));
	}
    /**
     * Shares the file at path as a file URI through the system chooser.
     */
    public void shareImage(String path)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri phototUri = Uri.fromFile(new File(path));
        shareIntent.setType("image/jpg");
        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, phototUri);
        startActivity(Intent.createChooser(shareIntent, "Share Via"));
    }
    /**
     * Enables the root view's drawing cache and returns the bitmap built from it.
     */
    public Bitmap takeScreenshot()
    {
        View rootView = findViewById(android.R.id.content).getRootView();
        rootView.setDrawingCacheEnabled(true);
        return rootView.getDrawingCache();
    }

	/**
	 * Builds the share image inside the snapshot callback, in three layers. The window's drawing
	 * cache is the background, the map snapshot is pasted over it, and the three summary labels
	 * are redrawn in black. The result is saved with a timestamped name and then shared.
	 */
	public void captureMapScreen()
	{
	   final View mView = findViewById(R.id.trackViewRL).getRootView();
	   final View tView1 = findViewById(R.id.textViewFuelEco).getRootView();
		GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback()
		{
			@Override
			public void onSnapshotReady(Bitmap snapshot)
			{
				try{
					mView.setDrawingCacheEnabled(true);
					Bitmap backBitmap = mView.getDrawingCache();
					tView1.getDrawingCache();
					// The new bitmap has the window bitmap's size and config, so the snapshot and
					// labels can be placed in window coordinates.
					Bitmap bmOverlay =Bitmap.createBitmap(backBitmap.getWidth(), backBitmap.getHeight(),backBitmap.getConfig());
					Canvas canvas = new Canvas(bmOverlay);
					Paint paint = new Paint();
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
					canvas.drawBitmap(backBitmap, new Matrix(), null);
					// The snapshot is aligned to the bottom. For example, with a 1080×1920 window
					// and a 1080×1500 snapshot, the map is drawn from y = 420.
					canvas.drawBitmap(snapshot, 0, backBitmap.getHeight() - snapshot.getHeight(), null);

					TextPaint mTp=new TextPaint(Paint.ANTI_ALIAS_FLAG);
					mTp.setStyle(Paint.Style.FILL);
					final int Pos[] = {0,0};
					TextView tvTem = (TextView)findViewById(R.id.textViewDistance);
					mTp.setTextSize(tvTem.getTextSize());
					String mText = (String) tvTem.getText();
					// getLocationInWindow fills Pos with the label's left and top in window
					// pixels. drawText needs a baseline y, so the text size is added to move down
					// from the top.
					tvTem.getLocationInWindow(Pos);
					mTp.setARGB(255, 0, 0, 0);
					// offset is taken from the distance label's text size and reused for the other
					// two labels.
					int offset =(int)tvTem.getTextSize();
					canvas.drawText(mText, Pos[0], Pos[1]+offset, mTp);
					TextView tvTem1 = (TextView)findViewById(R.id.textViewFuelEco);
					mTp.setTextSize(tvTem1.getTextSize());
					mText = (String) tvTem1.getText();
					tvTem1.getLocationInWindow(Pos);
					mTp.setARGB(255, 0, 0, 0);
					canvas.drawText(mText, Pos[0], Pos[1]+offset, mTp);
					tvTem = (TextView)findViewById(R.id.textViewDuration);
					mTp.setTextSize(tvTem.getTextSize());
					mText = (String) tvTem.getText();
					tvTem.getLocationInWindow(Pos);
					mTp.setARGB(255, 0, 0, 0);
					canvas.drawText(mText, Pos[0], Pos[1]+offset, mTp);

					// A timestamp down to the second gives each snapshot its own file in DCIM.
					SimpleDateFormat s = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
					String timeNow = s.format(new Date());
					String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() +"/DCIM/"+ timeNow +".jpg";
					FileOutputStream out = new FileOutputStream(filePath);

					bmOverlay.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
					shareImage(filePath);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		// snapshot works asynchronously, so the toast below appears before the callback writes the
		// file, and it appears even if writing later fails.
		mMap.snapshot(callback);
		Toast.makeText(this, "Track Snapshot was saved @ /DCIM/",Toast.LENGTH_SHORT).show();
	}
	public void TackeSnapshotMap()
	{
		//Write file
		GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback()
		{
			@Override
			public void onSnapshotReady(Bitmap snapshot)
			{
		    	Bitmap bitmap = snapshot;
		        File root = Environment.getExternalStorageDirectory();
		        File file = new File(root.getAbsolutePath() + "/Tachyon/TripImage.jpg");
		        try {
		            file.createNewFile();
		            FileOutputStream ostream = new FileOutputStream(file);
		            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
		            ostream.close();
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		        Intent shareIntent = new Intent(Intent.ACTION_SEND);
		        Uri phototUri = Uri.parse("/Tachyon/TripImage.jpg");
		        shareIntent.setData(phototUri);
		        shareIntent.setType("image/*");
		        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, phototUri);
		        startActivity(Intent.createChooser(shareIntent, "Share Via"));
			}
		};
        // Without a map, only a "Map Error" toast is shown.
        if(mMap!=null)
        	captureMapScreen();
        else
        {
        	Toast.makeText(getApplicationContext(), "Map Error", Toast.LENGTH_SHORT).show();

        }
	}
    /**
     * Converts the microdegree extent back to degrees and fits the camera to it with 50 px
     * padding. It needs mMap and at least one buildBoundry call; otherwise the start values of
     * minLat to maxLon form the bounds.
     */
    void spanMap()
    {
    	float miLa = (float)minLat / 1e6f;
    	float miLn = (float)minLon / 1e6f;
    	float mxLa = (float)maxLat / 1e6f;
    	float mxLn = (float)maxLon / 1e6f;

		LatLngBounds bounds = new LatLngBounds(new LatLng(miLa, miLn),new LatLng(mxLa, mxLn));

    	mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds , 50));
    }
    /**
     * The point is truncated to int microdegrees. For example, latitude 12.3456789 becomes
     * 12345678.
     */
    void buildBoundry(LatLng point)
    {
    	int lat =(int)(point.latitude*1e6);
    	int lon =(int)(point.longitude*1e6);
        maxLat = Math.max(lat, maxLat);
        minLat = Math.min(lat, minLat);
        maxLon = Math.max(lon, maxLon);
        minLon = Math.min(lon, minLon);
    	bc.include(point);
    }
	void addPoints()
	{
	        if (mMap != null)
	        {
 	        }
	}
	/**
	 * mkdir makes sure the trip folder exists before it is listed. Any regular file whose name
	 * contains ".trip" is offered, with that text removed. Picking one leads to View, which goes
	 * through getDataFromFile into readTripData, or to Delete, which asks for confirmation first.
	 */
	void getPastTripDatFromFiles()
	{
		//-- File Folder
		File root = Environment.getExternalStorageDirectory();
		File dir = new File(root.getAbsolutePath() + "/Tachyon");
		dir.mkdir();
		String tripDataStArray[];

		//-- Read Trip data from the saved files
		TripNames.clear();
        ArrayList DirFile = new ArrayList();
		for (File f : dir.listFiles())
		{
		    if (f.isFile())
		    {
		        String name = f.getName();
		        if (name.contains(".trip"))
		        {
		        	TripNames.add(name.replace(".trip", ""));
		        	DirFile.add(name.replace(".trip", ""));
		        }
		    }
		}

		// The raw ArrayList is copied into a String array because setSingleChoiceItems takes an
		// array. -1 means no item starts checked.
		tripDataStArray = new String[TripNames.size()];
		for(int i=0;i<TripNames.size();i++)
			tripDataStArray[i] =(String) TripNames.get(i);

       	AlertDialog.Builder dialog = new AlertDialog.Builder(TrackView.this);
        dialog.setSingleChoiceItems(tripDataStArray, -1,new DialogInterface.OnClickListener()
        {
        	@Override
			public void onClick(DialogInterface dialog, int which)
        	{
				// Choosing a trip turns off enbleLogging, so live fixes stop drawing over the trip
				// being opened.
				enbleLogging = false;
				final int option = which;

		       	AlertDialog.Builder dialog2 = new AlertDialog.Builder(TrackView.this);
		        dialog2.setTitle((String)DirFile.get(option));
		        dialog2.setPositiveButton("View", new DialogInterface.OnClickListener()
		        {
		            @Override
		            public void onClick(DialogInterface dialogInterface, int i)
		            {
		            	getDataFromFile((String)DirFile.get(option));
		            }
		        });
		        dialog2.setNegativeButton("Delete", new DialogInterface.OnClickListener()
		        {
		            @Override
		            public void onClick(DialogInterface dialogInterface, int i)
		            {
				       	AlertDialog.Builder dialog3 = new AlertDialog.Builder(TrackView.this);
				        dialog3.setTitle("Delete " + (String)DirFile.get(option) + "?");
				        dialog3.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				        {
				            @Override
				            public void onClick(DialogInterface dialogInterface, int i)
				            {
					            deleteTripDataFile((String)DirFile.get(option));
				            }
				        });
				        dialog3.setNegativeButton("Cancel", null);
				        dialog3.setCancelable(true);
				        dialog3.create();
				        dialog3.show();
		            }
		        });
		        dialog2.create();
		        dialog2.show();
		        // Closes the list so that only the View/Delete dialog stays on screen.
		        dialog.dismiss();
		     }
        });
        dialog.create();
        dialog.show();
	}
	void getPastTripDatFromFile()
	{
		FileInputStream dataFile =null;

		//-- File Folder
		File root = Environment.getExternalStorageDirectory();
		File file = new File(root.getAbsolutePath() + "/Tachyon");
		file.mkdir();
		//-- File with saved trips
		File file1 = new File(file, "TripGPSData.txt");

		try
		{
			//-- Open File
			dataFile  = new FileInputStream(file1);
		} catch(Exception e) {}

		if(dataFile!=null)
		{
			String line;
			String[] tripHeader;
			BufferedReader tripGPSData = new BufferedReader(new InputStreamReader(dataFile));
			int lineCnt = 0;
			//-- Read Trip data from the saved file
			TripNames.clear();
			positionPrev = null;
			do
			{
				try
				{
					line = tripGPSData.readLine();
					lineCnt+=1;
					if(line.contains("<"))
					{
						// Splitting "<Header>Trip A" on ">" gives "<Header" and "Trip A".
						tripHeader = line.split(">");
						if (tripHeader[0].equals("<Header"))
						{
				        	TripNames.add(tripHeader[1]);
				        	TripLines.add((lineCnt+1));
						}
					}
				}
				catch (Exception e)
				{
					line=null;
		        	TripLines.add((lineCnt+1));
				}
			} while (line != null);
			try
			{
				tripGPSData.close();
			}
			catch (Exception ex)
			{}
			String tripDataStArray[];
			tripDataStArray = new String[TripNames.size()];
			for(int i=0;i<TripNames.size();i++)
				tripDataStArray[i] =(String) TripNames.get(i);
           	AlertDialog.Builder dialog = new AlertDialog.Builder(TrackView.this);
            dialog.setSingleChoiceItems(tripDataStArray, -1,new DialogInterface.OnClickListener()
            {
            	@Override
				public void onClick(DialogInterface dialog, int which)
            	{
    				enbleLogging = false;
					// Entry which + 1 is the next header's line, or the end entry for the last
					// trip.
					getDataFromLines(((Integer)TripLines.get(which)),((Integer)TripLines.get(which+1))-3);
					dialog.dismiss();
            	}
            });
            dialog.create();
            dialog.show();
		}
	}
	/**
	 * Opens name.trip in the trip folder and hands it to readTripData. If the file cannot be
	 * opened, the exception is swallowed and the screen stays as it was.
	 */
	void getDataFromFile(String fileName)
	{
		String FILENAME=fileName;
		File root = Environment.getExternalStorageDirectory();
		File file = new File(root.getAbsolutePath() + "/Tachyon");
		file.mkdir();
		//-- Saved trip file
		File file1 = new File(file, FILENAME+ ".trip");

		try
		{
			//-- Open File
			FileInputStream dataFile  = new FileInputStream(file1);
			readTripData(dataFile);
		} catch(Exception e) {}
	}
	void deleteTripDataFile(String fileName)
	{
		String FILENAME=fileName;
		File root = Environment.getExternalStorageDirectory();
		File file = new File(root.getAbsolutePath() + "/Tachyon");
		file.mkdir();
		//-- Saved trip file
		File file1 = new File(file, FILENAME+ ".trip");

		try
		{
			file1.delete();
			Toast.makeText(this, "File Deleted",Toast.LENGTH_LONG).show();
		} catch(Exception e) {Toast.makeText(this, "File Delete Error",Toast.LENGTH_LONG).show();}
	}
	/**
	 * Clears the map, then draws each line that contains a comma as one segment coloured by its
	 * third field, and fills the labels from a <Summary> line. Colour uses whole units: a logged
	 * 12.7 gives dataVal 120, so Rd = 255 and Gr = 240.
	 */
	void readTripData(FileInputStream dataFile)
	{
		if(dataFile!=null)
		{
			String line;
			String[] dataPts;
			String[] summaryData;
			double[] latLan;
			BufferedReader tripGPSData = new BufferedReader(new InputStreamReader(dataFile));
			@SuppressWarnings("unused")
			int lineCnt = 0;
			// clear removes the live track and the markers, so only this trip is shown, but the
			// extent fields keep their earlier values.
			mMap.clear();
			positionPrev=null;
			do
			{
				try
				{
					line = tripGPSData.readLine();
					lineCnt+=1;
					if(line.contains(","))
					{
				    	latLan = new double[2];
				    	dataPts = line.split(",");
				    	// Fields follow logData's order of lat, lon, fEco and speed, and speed is
				    	// not used here.
				    	latLan[0] = Float.parseFloat(dataPts[0]);
				    	latLan[1] = Float.parseFloat(dataPts[1]);
				    	LatLng position = new LatLng(latLan[0], latLan[1]);
				    	if (positionPrev == null)
				    		positionPrev=position;
				    	
				    	dataVal = ((int)Float.parseFloat((dataPts[2])))*10;
		    			if (dataVal <= fEcoColorLim)
		    			{
		     				Rd = 255;
		    				Gr = (2550/fEcoColorLim)*dataVal;
		    				Gr = Gr/10;
		    			}
		    			else if (dataVal < (fEcoColorLim*2))
		    			{
		     				Rd = (2550/fEcoColorLim)*((fEcoColorLim*2)-dataVal);
		    				Rd = Rd/10;
		    				Gr = 255;
		    			}
		    			else
		    			{
		    				Rd = 0;
		    				Gr = 255;
		    			}
		    			Bu = 0;

		        		mMap.addPolyline(new PolylineOptions().add(positionPrev, position).width(10).color(Color.rgb(Rd, Gr, Bu)).geodesic(true));

				   		positionPrev = position;
				   		buildBoundry(positionPrev);
					}
					else if(line.contains("<Summary>"))
					{
						// Worked example: "<Summary><1.7><4.5><2m: 05s>" becomes
						// "Summary>1.7>4.5>2m: 05s>", and splitting it gives Summary, 1.7, 4.5 and
						// 2m: 05s at indexes 0 to 3.
						line = line.replaceAll("<", "");
						summaryData = line.split(">");
			        	String st = "Distance:  " + summaryData[1] + " km";
			    		TextView tV = (TextView)findViewById(R.id.textViewDistance);
			    		tV.setText(st);
			        	st = "Fuel Eco:  " + summaryData[2] + " km/l";
			    		TextView tV1 = (TextView)findViewById(R.id.textViewFuelEco);
			    		tV1.setText(st);
			        	st = "Duration:  " + summaryData[3] + " ";
			    		TextView tV2 = (TextView)findViewById(R.id.textViewDuration);
			    		tV2.setText(st);
					}
				}
				catch (Exception e)
				{
					// Reached at end of file when readLine returns null, and also on any row that
					// fails to parse, which stops reading the rest of the file.
					line=null;
				}
			} while (line != null);
			try
			{
				tripGPSData.close();
			}
			catch (Exception ex)
			{}
			//-- A trip without any GPS point has nothing to show
			if (positionPrev != null)
			{
				mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(positionPrev.latitude,positionPrev.longitude)));
	        	mMap.animateCamera(CameraUpdateFactory.zoomTo(17));
			}
		}
    }
	/**
	 * Draws rows startLn to stopLn of TripGPSData.txt, counted from 1 and inclusive, while still
	 * reading the whole file. It then centres on the last drawn point at zoom 17.
	 */
	void getDataFromLines(int startLn, int stopLn)
	{
		
		FileInputStream dataFile =null;
		//-- File Folder
		File root = Environment.getExternalStorageDirectory();
		File file = new File(root.getAbsolutePath() + "/Tachyon");
		file.mkdir();
		//-- File with saved trips
		File file1 = new File(file, "TripGPSData.txt");

		try
		{
			//-- Open File
			dataFile  = new FileInputStream(file1);
		} catch(Exception e) {}

		if(dataFile!=null)
		{
			String line;
			String[] dataPts;
			double[] latLan;
			BufferedReader tripGPSData = new BufferedReader(new InputStreamReader(dataFile));
			int lineCnt = 0;
			positionPrev=null;
			do
			{
				try
				{
					line = tripGPSData.readLine();
					lineCnt+=1;
					// Rows outside the range are read only to advance lineCnt.
					if((lineCnt >= startLn)&&(lineCnt <= stopLn))
					{
				    	latLan = new double[2];
				    	dataPts = line.split(",");
				    	latLan[0] = Float.parseFloat(dataPts[0]);
				    	latLan[1] = Float.parseFloat(dataPts[1]);
				    	LatLng position = new LatLng(latLan[0], latLan[1]);
				    	if (positionPrev == null)
				    		positionPrev=position;
				    	
				    	dataVal = ((int)Float.parseFloat((dataPts[2])))*10;
		    			if (dataVal <= fEcoColorLim)
		    			{
		     				Rd = 255;
		    				Gr = (2550/fEcoColorLim)*dataVal;
		    				Gr = Gr/10;
		    			}
		    			else if (dataVal < (fEcoColorLim*2))
		    			{
		     				Rd = (2550/fEcoColorLim)*((fEcoColorLim*2)-dataVal);
		    				Rd = Rd/10;
		    				Gr = 255;
		    			}
		    			else
		    			{
		    				Rd = 0;
		    				Gr = 255;
		    			}
		    			Bu = 0;

		        		mMap.addPolyline(new PolylineOptions().add(positionPrev, position).width(10).color(Color.rgb(Rd, Gr, Bu)).geodesic(true));

				   		positionPrev = position;
				   		buildBoundry(positionPrev);
					}
				}
				catch (Exception e)
				{
					line=null;
				}
			} while (line != null);
			try
			{
				tripGPSData.close();
			}
			catch (Exception ex)
			{}
			mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(positionPrev.latitude,positionPrev.longitude)));
        	mMap.animateCamera(CameraUpdateFactory.zoomTo(17));

        	String st = "Distance:  " + "1.71" + " km";
    		TextView tV = (TextView)findViewById(R.id.textViewDistance);
    		tV.setText(st);
        	st = "Fuel Eco:  " + "4.51" + " km/l";
    		TextView tV1 = (TextView)findViewById(R.id.textViewFuelEco);
    		tV1.setText(st);
        	st = "Duration:  " + "1:51" + " ";
    		TextView tV2 = (TextView)findViewById(R.id.textViewDuration);
    		tV2.setText(st);
		}
    }
	/**
	 * Draws every line of TripGPSData.txt that has no "<" as one continuous track in the current
	 * colour, without clearing the map first. Header lines are skipped, so the track is not broken
	 * between trips.
	 */
	void getPastDataFromFile()
	{
		FileInputStream dataFile =null;

		//-- File Folder
		File root = Environment.getExternalStorageDirectory();
		File file = new File(root.getAbsolutePath() + "/Tachyon");
		file.mkdir();
		//-- File with saved trips
		File file1 = new File(file, "TripGPSData.txt");

		try
		{
			//-- Open File
			dataFile  = new FileInputStream(file1);
		} catch(Exception e) {}
		if(dataFile!=null)
		{
			String line;
			String[] dataPts;
			double[] latLan;

			BufferedReader tripGPSData = new BufferedReader(new InputStreamReader(dataFile));
			positionPrev=null;
			do
			{
				try
				{
					line = tripGPSData.readLine();
					if(!line.contains("<"))
					{
				    	latLan = new double[2];
				    	dataPts = line.split(",");
				    	latLan[0] = Float.parseFloat(dataPts[0]);
				    	latLan[1] = Float.parseFloat(dataPts[1]);
				    	LatLng position = new LatLng(latLan[0], latLan[1]);
				    	if (positionPrev == null)
				    		positionPrev=position;
				   		mMap.addPolyline(new PolylineOptions().add(positionPrev, position).width(10).color(Color.rgb(Rd, Gr, Bu)).geodesic(true));
				   		positionPrev=position;
				   		buildBoundry(positionPrev);
					}
				}
				catch (Exception e)
				{
					line=null;
				}
			} while (line != null);
			try
			{
				tripGPSData.close();
			}
			catch (Exception ex)
			{}
		}
    }

    /**
     * Asks for a track name, and on OK renames temp.trip to name.trip in the trip folder. It
     * returns false before the user answers, and FILENAME keeps the typed name for the next
     * startLogging.
     */
    boolean setLogFile()
    {
    	EditText input = new EditText(this);

    	new AlertDialog.Builder(this)
    	    .setTitle("Track Name")
    	    .setView(input)
    	    .setPositiveButton("OK", new DialogInterface.OnClickListener()
    	    {
    	        @Override
    	        public void onClick(DialogInterface dialog, int whichButton)
    	        {
    	        	FILENAME = input.getText().toString();
    	        	File tempFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Tachyon/temp.trip");
    	        	File tempFile2 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Tachyon/"+ FILENAME +".trip");
    	        	tempFile.renameTo(tempFile2);
    	        }
    	    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
    	    {
    	        @Override
    	        public void onClick(DialogInterface dialog, int whichButton){}}).show();
    	return false;
    }
    /**
     * Opens fileName.trip in the trip folder with append set to false, which drops any earlier
     * content, and wraps it in a PrintWriter. It returns false only when opening throws.
     * dataFileOutStream is nulled first, so a failed open leaves no writer behind.
     */
    boolean creatLogFile(String fileName)
    {
    	dataFileOutStream =null;
		//-- File Folder
		File root = Environment.getExternalStorageDirectory();
		File file = new File(root.getAbsolutePath() + "/Tachyon");
		file.mkdir();
		//-- File to save trip
		File file1 = new File(file, fileName+ ".trip");

		try
	    {
	    	//-- Open file to write trip data
	    	dataFile = new FileOutputStream(file1,false);
	    }
	    catch(Exception e) {return false;}

	    if(dataFile!=null)
	    	dataFileOutStream = new PrintWriter(dataFile);
	    return true;
    }

    //-- Start writing the trip data
	void startLogging ()
    {
    	// Writes the <Name> line that starts each trip file. Without an open writer it does
    	// nothing.
    	if (dataFileOutStream != null)
    	{
    		enbleLogging=true;
        	try
        	{
        		dataFileOutStream.println("<Name>"+FILENAME);
        	}
        	catch(Exception e){e.printStackTrace();}
    	}
    }

    /**
     * Writes the summary in the form <Summary><distance><average><duration>, which readTripData
     * parses, and then closes the writer.
     */
    void stopLogging ()
    {
    	if (dataFileOutStream != null)
    	{
        	SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	s.format(new Date());
        	try
        	{
        		dataFileOutStream.println("<Summary><" + distance + "><" + fuelEcoAve + "><" + duration + ">");
        		dataFileOutStream.flush();
        		dataFileOutStream.close();
        	}
        	catch(Exception e){e.printStackTrace();}
    	}
    }

    /**
     * Writes one row per fix, for example 6.5,80.1,12.0,0.0, using Float.toString for each field.
     * Nothing is written without an open writer.
     */
    void logData (float lat, float laugn, float fEco, float speed)
    {
    	if (dataFileOutStream != null)
    	{
        	try
        	{
        		dataFileOutStream.println(String.valueOf(lat)+","+String.valueOf(laugn)+","+String.valueOf(fEco)+","+String.valueOf(speed));
        	}
        	catch(Exception e){e.printStackTrace();}
    	}
    }
}
