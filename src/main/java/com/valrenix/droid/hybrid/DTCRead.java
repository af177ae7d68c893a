/*
 * Reads diagnostic trouble codes for one vehicle unit (ECU, ABS, air bags or BMS, chosen by the
 * "UnitName" extra) and lists them with status labels through CustomListAdaptor; it can also clear
 * and reread them. onCreate starts a thread that parses the unit's XML code table from assets,
 * then picks an OBD manager class by OBDBase.getProtocol(). It then runs the unit's reads on the
 * UI thread, adding one row per code through ShowDTC. dtcMap is shared between the parser thread
 * and the UI thread, and the handler completes rows that were added before it was ready.
 */
package com.valrenix.droid.hybrid;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DTCRead extends ActionBarActivity 
{	
    /**
     * Message codes for mHandler; GetXml posts SUCCESS_LOAD once dtcMap is set.
     */
    protected static final int SUCCESS_LOAD = 0;
    protected static final int TEMP_LOAD = 1;
	ArrayList<DTCitem> dtcList;
    SimpleAdapter dtcAdapter ;
    private ListView lv;
    public OBDBase obdManager;
    private int dtcReadingUnit = 0;	//0 -> ECU , 1 -> ABS, 2 -> Air Bags, 3 -> BMS
	
    /**
     * SUCCESS_LOAD gives the rows added before the table finished loading their descriptions.
     */
    Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
		   super.handleMessage(msg);
		   switch(msg.what)
		   {
		   // Only null descriptions are looked up, so rows made after the table loaded are left
		   // alone. A code missing from the table stays null.
		   case SUCCESS_LOAD:
			   for (DTCitem item : dtcList)
				   if (item.description == null) item.description = dtcMap.get(item.dtc);
			   ((CustomListAdaptor) lv.getAdapter()).notifyDataSetChanged();
			   break;
		   case TEMP_LOAD:
			   	// Adds a fixed "Temp" row of type 1; the adapter is not notified here.
			   	ShowDTC("Temp", 1);
			   	break;
		   }
		}		
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dtc_view);
        try
        {
               // Hiding the action bar is optional, so any failure here is ignored.
               if(getSupportActionBar()!=null && getSupportActionBar().isShowing())
               getSupportActionBar().hide();
        }catch(Exception e){}
        
        Bundle intentBundle=getIntent().getExtras();
        // Without extras the unit stays 0, the ECU. A unit outside 0 to 3 leaves the title
        // unchanged and reads nothing below.
        if(intentBundle != null)
        	dtcReadingUnit = intentBundle.getInt("UnitName");
        
        TextView tempTv = (TextView)findViewById(R.id.tvPD);
        switch (dtcReadingUnit) {
		case 0:tempTv.setText(tempTv.getText()+" - ECU"); break;
		case 1:tempTv.setText(tempTv.getText()+" - ABS"); break;
		case 2:tempTv.setText(tempTv.getText()+" - Air Bags"); break;
		case 3:tempTv.setText(tempTv.getText()+" - BMS"); break;
		default: break;}
        
        // The table loads on its own thread while the reads below run; early rows get their
        // description once it is loaded.
        LoadDTC();
        OBDBase.stop();
        lv =(ListView) findViewById(R.id.listViewDTC); 
        // dtcList is created after LoadDTC starts the parser. This works because the SUCCESS_LOAD
        // case that walks it runs on the main thread and so cannot run before onCreate returns.
        dtcList = new ArrayList<DTCitem>();
        lv.setAdapter(new CustomListAdaptor(this, dtcList));
	    
        // Protocol values 0 to 4 pick a specific OBD manager subclass; any other value falls back
        // to OBDBase itself.
        switch (OBDBase.getProtocol())
        {
        case 0: obdManager = new OBDKWPJdm(); break;
        case 1: obdManager = new OBDKWPGeneric(); break;
        case 2: obdManager = new OBDKWPSlowInit(); break;
        case 3: obdManager = new OBDKWPFastInit(); break;
        case 4: obdManager = new OBDCANJdm(); break;
        default: obdManager = new OBDBase(); break;	
		}
	
        obdManager.setHandler(mHandler);
        obdManager.InitBt();
	    OBDBase.stop();
        if(obdManager.isObdConnect())
        	MainActivity.Sleep(1000);
        
        // The reads run here on the UI thread, so onCreate returns only after every request for
        // the unit has returned.
        switch (dtcReadingUnit)
        {
			case 0: readEcuDTC(); 			  break;
			case 1: readABSDTC(); 			  break;
			case 2: readAirBagsDTC(); 		  break;
			case 3: readBMSDTC(); 			  break;
			default:	break;
        }
        // The ABS and air-bag reads add no placeholder themselves, so this line adds the type 7
        // "No Data" row when they find nothing. The ECU and BMS reads have already added one.
        if(dtcList.size()==0)
        	  ShowDTC("No Data",7);
    }
	private void refreshDTC()
	{
		// Reuses the adapter set in onCreate. Unlike onCreate, the "No Data" row comes only from
		// readEcuDTC and readBMSDTC, so an empty ABS or air-bag result leaves the list empty.
		dtcList.clear();
		CustomListAdaptor sa=(CustomListAdaptor) lv.getAdapter();
		sa.notifyDataSetChanged();
		
		switch (dtcReadingUnit)
        {
			case 0: readEcuDTC(); 			  break;
			case 1: readABSDTC(); 			  break;
			case 2: readAirBagsDTC(); 		  break;
			case 3: readBMSDTC(); 			  break;
			default:	break;
        }
		sa.notifyDataSetChanged();
		MainActivity.Sleep(1000);
	}
    private void readEcuDTC()
    {    	      
        // A null result is skipped. The type passed to ShowDTC sets the row label in
        // CustomListAdaptor: 1 stored, 2 current, 3 history, 4 pending, 5 the permanent label.
        ArrayList<String>dtcArray = obdManager.ReadStoredDiagnosticTroubleCodes();
        if(dtcArray!=null)
        {	  for(String string : dtcArray)
        		  ShowDTC(string,1);
        }
        
        dtcArray = obdManager.ReadCurrentDiagnosticTroubleCodes();
        if(dtcArray!=null)
        {	  for(String string : dtcArray)
        		  ShowDTC(string,2);
        }
        
        dtcArray = obdManager.ReadHistoryDiagnosticTroubleCodes();
        if(dtcArray!=null)
        {	  for(String string : dtcArray)
        		  ShowDTC(string,3);
        }
        
        dtcArray = obdManager.ReadPendingDiagnosticTroubleCodes();
        if(dtcArray!=null)
        {	  for(String string : dtcArray)
        		  ShowDTC(string,4);
        }
        
        dtcArray = obdManager.ReadPermanantDiagnosticTroubleCodes();
        if(dtcArray!=null)
        {	  for(String string : dtcArray)
        		  ShowDTC(string,5);
        }
        if(dtcList.size()==0)
        	  ShowDTC("No Data",7);
    }
    private void readABSDTC()
	{
    	// ABS codes are read only as current, history and pending, typed 2, 3 and 4.
    	ArrayList<String> dtcArray = obdManager.ReadABSTrubleCodesCurrent();
    	if(dtcArray!=null)
        {
    		for (String string : dtcArray) 
    		{
    			ShowDTC(string,2);
			}
        }
    	dtcArray = obdManager.ReadABSTrubleCodesHistory();
    	if(dtcArray!=null)
        {
    		for (String string : dtcArray) 
    		{
    			ShowDTC(string,3);
			}
        }
    	dtcArray = obdManager.ReadABSTrubleCodesPending();
    	if(dtcArray!=null)
        {
    		for (String string : dtcArray) 
    		{
    			ShowDTC(string,4);
			}
        }
	}
	private void readBMSDTC()
	{
		// BMS codes use the same three kinds as ABS, then fall back to the "No Data" row when none
		// came back.
		ArrayList<String> dtcArray = obdManager.ReadBMSTrubleCodesCurrent();
    	if(dtcArray!=null)
        {
    		for (String string : dtcArray) 
    		{
    			ShowDTC(string,2);
			}
        }
    	dtcArray = obdManager.ReadBMSTrubleCodesHistorical();
    	if(dtcArray!=null)
        {
    		for (String string : dtcArray) 
    		{
    			ShowDTC(string,3);
			}
        }
    	dtcArray = obdManager.ReadBMSTrubleCodesPending();
    	if(dtcArray!=null)
        {
    		for (String string : dtcArray) 
    		{
    			ShowDTC(string,4);
			}
        }
    	if(dtcList.size()==0)
        	  ShowDTC("No Data",7);
	}
	private void readAirBagsDTC()
	{
		// Air-bag codes are read only as current and history.
		ArrayList<String> dtcArray = obdManager.ReadAirBagsTroubleCodesCurrent();
    	if(dtcArray!=null)
        {
    		for (String string : dtcArray) 
    		{
    			ShowDTC(string,2);
			}
        }
    	dtcArray = obdManager.ReadAirBagsTroubleCodesHistory();
    	if(dtcArray!=null)
        {
    		for (String string : dtcArray) 
    		{
    			ShowDTC(string,3);
			}
        }
	}
     
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dtc_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int id = item.getItemId();
        switch (id)
        {
        	// Every item returns true, including unknown ones, so the menu click counts as
        	// handled.
        	case R.id.clear_dtc: clearDTC(); break;
        	default: break; 
        }
        return true;
    }
    public void clearDTC()
    {
    	
    	// For a unit outside 0 to 3 no clear call is made, yet the toast and the reread still
    	// happen. The reread shows what the unit still reports after clearing.
    	switch (dtcReadingUnit)
    	{
			case 0: obdManager.ClearDiagnosticTroubleCodes(); 		break;
			case 2: obdManager.ClearDiagnosticTroubleCodesAirBags();break;
			case 3: obdManager.ClearDiagnosticTroubleCodesBMS(); 	break;
			case 1: obdManager.ClearDiagnosticTroubleCodesABS(); 	break;
			default: 	break;
    	}
	    	Toast.makeText(this,"DTC Cleared",Toast.LENGTH_LONG).show();
	    	refreshDTC();
    }
    /**
     * Same action as clearDTC(), with the View parameter a layout click handler needs.
     */
    public void clearDTC(View view)
    {
    	clearDTC();
    }
    
    /**
     * Volatile so that the UI thread sees the map assigned by the GetXml thread. It is null until
     * parsing finishes, and stays null if parsing fails.
     */
    volatile Map<String, String> dtcMap;
    Map<String, String> dtcMapABS;
    void ShowDTC (String dtc,int type)
    {
    	// The code table is loaded on a background thread and may not be ready yet; SUCCESS_LOAD fills it in
    	DTCitem dt1 = new DTCitem(dtc, dtcMap != null ? dtcMap.get(dtc) : null,type);
    	// The row is only appended to dtcList. The ListView picks it up on its next layout or
    	// after notifyDataSetChanged.
    	dtcList.add(dt1);
    	
    }
    void LoadDTC()
	{
		String dtcFile="";
		// Each unit has its own asset table mapping codes to descriptions.
		switch (dtcReadingUnit)
		{
			case 0: dtcFile="OBDCodes.xml"; break;
			case 1: dtcFile="OBDCodesABS.xml"; break;
			case 2: dtcFile="OBDCodesAirBags.xml"; break;
			case 3: dtcFile="OBDCodesHybrid.xml"; break;
			default:	break;
		}
    	GetXml getXml = new GetXml(dtcFile);
    	getXml.setName("XMLReadThread");
    	getXml.start();
	}
	/**
	 * The constructor builds the parser; run parses and publishes the map. If parsing throws, the
	 * error is only printed, SUCCESS_LOAD is never sent and dtcMap stays null, so rows keep no
	 * description.
	 */
	private class GetXml extends Thread
	{
    	XmlPullParserFactory pullParserFactory;
	    XmlPullParser parser;
	    InputStream in_s;
	    /**
	     * The asset is opened on the creating thread; only parsing runs on this thread, which closes it.
	     */
	    public GetXml(String dtcXmlFile)
	    {
			try 
			{	
				pullParserFactory = XmlPullParserFactory.newInstance();
				parser = pullParserFactory.newPullParser();
	            in_s = getApplicationContext().getAssets().open(dtcXmlFile);                 
	            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	            parser.setInput(in_s, null);               
	        } catch (XmlPullParserException e){e.printStackTrace();} 
			catch (IOException e) {e.printStackTrace();}
	    }
		@Override
		public void run()
		{
			try 
			{
				dtcMap = parseXML(parser);
				mHandler.obtainMessage(SUCCESS_LOAD).sendToTarget();
			} 
			catch (XmlPullParserException e) 
			{e.printStackTrace();} 
			catch (IOException e) 
			{e.printStackTrace();} 
			finally
			{try { if (in_s != null) in_s.close(); } catch (IOException e) {}}
		}
		
	}
	/**
	 * Walks the pull-parser events once and maps each DBDTCCode record's Code text to its
	 * ErrorString text, matching tag names without regard to case. A new record starts with both
	 * fields as empty strings, so a missing tag stores an empty value, and a code that appears
	 * twice keeps the later description.
	 */
	private Map parseXML(XmlPullParser parser)throws XmlPullParserException,IOException
	{
		int eventType = parser.getEventType();
	    Map<String, String> tempDtcMap = new HashMap<String, String>();    
		String tempSt[]=null;
	    while (eventType != XmlPullParser.END_DOCUMENT)
	    {
	        String name=null;
	        switch (eventType)
	        {
        		case XmlPullParser.START_TAG:
                	name = parser.getName();  
                	if(name.equalsIgnoreCase("DBDTCCode"))
                	{
                		tempSt=new String[2];
                		tempSt[0]="";
                		tempSt[1]="";
                	}
                	else if(tempSt!=null)
                	{
	                	// nextText reads the element's text and leaves the parser on its end tag,
	                	// so the END_TAG case never sees Code or ErrorString.
	                	if (name.equalsIgnoreCase("Code"))
	                	 	tempSt[0] = parser.nextText(); 
	                	else if(name.equalsIgnoreCase("ErrorString"))
	                	 	tempSt[1] = parser.nextText(); 
                	}
                	break;
	        	case XmlPullParser.TEXT:
	        		break;
	        	case XmlPullParser.END_TAG:
	        		if(parser.getName().equalsIgnoreCase("DBDTCCode"))
	        		{
	        			if(tempSt!=null)
	        			{					
	        				tempDtcMap.put(tempSt[0], tempSt[1]);
	        				// When the map size reaches a multiple of 200, such as 200 or 400, the
	        				// current record is cleared after it is stored. Code or ErrorString
	        				// tags before the next DBDTCCode start are then ignored, and that
	        				// start creates a fresh record.
	        				if(tempDtcMap.size()%200==0)
	        					tempSt=null;
	        			}
	        		}	       		
	        		break;
	        	default:
	        		break;
	         }
	         eventType = parser.next();
	    }
	    // Returned as a raw Map and assigned to dtcMap in GetXml.run.
	    return tempDtcMap;
	}
}
