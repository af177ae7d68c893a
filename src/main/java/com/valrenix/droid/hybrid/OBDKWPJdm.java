/*
 * Reads trouble codes over the Bluetooth link inherited from OBDBase. Each reader sends one
 * request through writeCommand, which frames and checksums it, optionally XORs it with encryptKey,
 * writes it, waits responceDelay and reads the reply while counting bad replies. The readers split
 * the reply into 11-byte frames and pass three byte pairs per flagged frame to FindErrorCode.
 */
package com.valrenix.droid.hybrid;

import android.util.Log;

import java.util.ArrayList;

public class OBDKWPJdm extends OBDBase {

	
	@Override
	public ArrayList<String> ReadCurrentDiagnosticTroubleCodes() {
		
		ArrayList<String> dtcList = new ArrayList<String>();

		String temp;
		byte[] response = writeCommand(new byte[] {});
				
		if (response.length>3 && response[3]==0x53)
		{		
		// Only whole 11-byte frames count: a 25-byte reply gives 2 frames with its last 3 bytes
		// ignored, and the highest index read, x*11+9, stays inside the array.
		int errorResponseCount = response.length/11;
		// stops at the first frame without the 0x80 flag
		for(int x=0; x<errorResponseCount && (response[(x*11)] & 0x80) == 0x80;x++)
		{
				// Codes sit as byte pairs at frame offsets 4-5, 6-7 and 8-9, so frame 1 uses bytes
				// 15 to 20.
				temp = FindErrorCode(response[(x*11)+4],response[(x*11)+5]); 
				if (!temp.equalsIgnoreCase("")) dtcList.add(temp);	
				temp = FindErrorCode(response[(x*11)+6],response[(x*11)+7]); 
				if (!temp.equalsIgnoreCase("")) dtcList.add(temp);				
				temp = FindErrorCode(response[(x*11)+8],response[(x*11)+9]); 
				if (!temp.equalsIgnoreCase("")) dtcList.add(temp);	
		}
		}
		return dtcList;
	}

	@Override
	public ArrayList<String> ReadHistoryDiagnosticTroubleCodes() {
		
		ArrayList<String> dtcList = new ArrayList<String>();

		String temp;
		byte[] response = writeCommand(new byte[] {});
				
		if (response.length>3 && response[3]==0x53)
		{		
		int errorResponseCount = response.length/11;
		for(int x=0; x<errorResponseCount;x++)
		{
			// Here a frame lacking the 0x80 flag is skipped and later frames are still read.
			if ((response[(x*11)] & 0x80) == 0x80)
			{				
				temp = FindErrorCode(response[(x*11)+4],response[(x*11)+5]); 
				if (!temp.equalsIgnoreCase("")) dtcList.add(temp);	
				temp = FindErrorCode(response[(x*11)+6],response[(x*11)+7]); 
				if (!temp.equalsIgnoreCase("")) dtcList.add(temp);				
				temp = FindErrorCode(response[(x*11)+8],response[(x*11)+9]); 
				if (!temp.equalsIgnoreCase("")) dtcList.add(temp);	
			}
		}
		}
		return dtcList;
	}

	@Override
	public ArrayList<String> ReadPendingDiagnosticTroubleCodes() {
		
		ArrayList<String> dtcList = new ArrayList<String>();

		String temp;
		byte[] response = writeCommand(new byte[] {(byte)0x07});
				
		if (response.length>3 && response[3]==0x47)
		{		
		int errorResponseCount = response.length/11;
		for(int x=0; x<errorResponseCount;x++)
		{
			if ((response[(x*11)] & 0x80) == 0x80)
			{				
				temp = FindErrorCode(response[(x*11)+4],response[(x*11)+5]); 
				if (!temp.equalsIgnoreCase("")) dtcList.add(temp);	
				temp = FindErrorCode(response[(x*11)+6],response[(x*11)+7]); 
				if (!temp.equalsIgnoreCase("")) dtcList.add(temp);				
				temp = FindErrorCode(response[(x*11)+8],response[(x*11)+9]); 
				if (!temp.equalsIgnoreCase("")) dtcList.add(temp);	
			}
		}
		}
		
		return dtcList;
	}

	@Override
	public ArrayList<String> ReadStoredDiagnosticTroubleCodes() {
		return null;
	}

	@Override
	public ArrayList<String> ReadPermanantDiagnosticTroubleCodes() {
		return null;
	}
	@Override
	public byte[] writeCommand(byte[] command) {
		
			byte[] temp = new byte[3+command.length+1];
			
			temp[1]=(byte)0x13;
			temp[2]=(byte)(0xf0);
			
			for	(int x=0; x<command.length;x++)
            {
               temp[x+3] = command[x];
            }
		
			// The header is 0x80 ORed with the command length, so {0x07} gives 0x81.
			temp[0]= (byte)((0x80 | command.length)& 0xff);
			
			// The checksum is the sum of all earlier bytes wrapped to a byte: 0x81+0x13+0xF0+0x07
			// = 0x18B is stored as 0x8B.
			for	(int y=0; y<(temp.length-1);y++)
			{
			   	temp[temp.length-1]+=temp[y];
			}

    		// XOR comes after the checksum, so the checksum covers the plain bytes, and the same
    		// key restores the reply below.
    		if (encryption)
    		{
    			for (int y=0;y<temp.length;y++)
        		{
    				temp[y] = (byte) (temp[y]^encryptKey);
    			}
    		}

    		BtWrite(temp);
		 	Sleep(responceDelay);

    		byte[] resp = BtRead();
    		
    		String str = "";

    		if (encryption)
    		{
    			for (int y=0;y<resp.length;y++)
    			{
        			resp[y] = (byte) (resp[y]^encryptKey);
        			str = str + String.format("",resp[y]);        			 
    			}
    		}
    		
			Log.d("",str);
			
			// A reply starting with 0x00 raises NoDataError. Once it passes 5, and only if
			// obdHandler is set, a "No Data" message and 0xFFFF are posted and the counter is
			// cleared. Replies with any other first byte don't clear it.
			if (resp[0]==0x00)
	    	{
	    		NoDataError++;
	    		if (NoDataError>5)
	    		if(obdHandler != null)
	    		{
	    			obdHandler.obtainMessage(0xFFDD,-1,-1,"No Data").sendToTarget();
	    			obdHandler.obtainMessage(0xFFFF,-1,-1).sendToTarget();
	    			NoDataError=0;
	    		}
	    	}
			// Either three-byte prefix raises MsgErrorCnt with the same reporting. Any other reply
			// resets it, so only consecutive hits count.
			if ((resp[0] == 0x4f && resp[1] == 0x42 && resp[2] == 0x44) || 
					(resp[0] == 0x43 && resp[1] == 0x41 && resp[2] == 0x4E) )
			{
				MsgErrorCnt++;
	    		if (MsgErrorCnt>5)
	    		if (obdHandler != null)
	    		{
	    			obdHandler.obtainMessage(0xFFDD,-1,-1,"OBD Timeout").sendToTarget();
	    			obdHandler.obtainMessage(0xFFFF,-1,-1).sendToTarget();
	    			MsgErrorCnt=0;
	    		}
			} else MsgErrorCnt=0;
			
			return resp;
		
	}

}
