/*
 * Reads current and history trouble codes by sending a two-byte request through writeCommand and
 * parsing one of two reply layouts; stored and permanent reads return null, not an empty list. A
 * reply shorter than 4 bytes, with a first byte other than 0x07, or with 0x7E in byte 3 yields an
 * empty list.
 */
package com.valrenix.droid.hybrid;

import java.util.ArrayList;

public class OBDCANJdm extends OBDBase {

	@Override
	public	ArrayList<String> ReadCurrentDiagnosticTroubleCodes() {
		
		ArrayList<String> codes= new ArrayList<String>();
		
		byte response[]=writeCommand(new byte[]{0x13, (byte) 0x82});
		
		if(response.length<4||response[0]!=0x07||response[3]==0x7E) return codes;
		
		// Byte 0 is already known to be 0x07 here, so byte 3 alone selects the layout: a count in
		// byte 4 followed by code pairs from byte 5.
		if(response[0]!=0x10&&response[3]==0x53)// sid
		{
			// With a count of 2, codes are built from bytes 5 and 6, then from 7 and 8; the loop
			// stops early if the reply runs short.
			int cnt=response.length>4?response[4]&0xFF:0;
			int index=5;
			for(int i=0;i<cnt&&index+1<response.length;i++)
			{
				String DTC=FindErrorCode(response[index], response[index+1]);
				if(!(DTC.equalsIgnoreCase("")))
					codes.add(DTC);
				index=index+2;
			}
		}
		else{
			// Second layout: count in byte 5, first pair at byte 6.
			int cnt=response.length>5?response[5]&0xFF:0;
			int index=6;
			for(int i=0;i<cnt&&index<response.length;i++)
			{
				String DTC="";
				// At these offsets the code's second byte is taken four bytes further on, not from
				// the next byte.
				if(index==19||index==29)
				{
					if(response.length>index+4)
						DTC=FindErrorCode(response[index], response[index+4]);
				}
				else 
				if(response.length>index+1)
					DTC=FindErrorCode(response[index], response[index+1]);
				
				if(!(DTC.equalsIgnoreCase("")))
					codes.add(DTC);
				
				// Offsets go 6, 8, 13, 15, 17, 19, 24, 26 and onward, skipping the gaps between
				// groups.
				if(index==8) index=13;
				else if(index==19||index==29)
				index=index+5;
				else index+=2;
				
				
			}
		
		}
		
		return codes;
	}

	@Override
	public ArrayList<String> ReadHistoryDiagnosticTroubleCodes() {
		// Same parsing as the current-code read; only the request's second byte differs.
		ArrayList<String> codes= new ArrayList<String>();
		
		byte response[]=writeCommand(new byte[]{0x13, (byte) 0x81});
		
		if(response.length<4||response[0]!=0x07||response[3]==0x7E) return codes;
		
		if(response[0]!=0x10&&response[3]==0x53)// sid
		{
			int cnt=response.length>4?response[4]&0xFF:0;
			int index=5;
			for(int i=0;i<cnt&&index+1<response.length;i++)
			{
				String DTC=FindErrorCode(response[index], response[index+1]);
				if(!(DTC.equalsIgnoreCase("")))
					codes.add(DTC);
				index=index+2;
			}
		}
		else{
			int cnt=response.length>5?response[5]&0xFF:0;
			int index=6;
			for(int i=0;i<cnt&&index<response.length;i++)
			{
				String DTC="";
				if(index==19||index==29)
				{
					if(response.length>index+4)
						DTC=FindErrorCode(response[index], response[index+4]);
				}
				else 
				if(response.length>index+1)
					DTC=FindErrorCode(response[index], response[index+1]);
				
				if(!(DTC.equalsIgnoreCase("")))
					codes.add(DTC);
				
				if(index==8) index=13;
				else if(index==19||index==29)
				index=index+5;
				else index+=2;
				
				
			}
		
		}
		
		return codes;
	}

	@Override
	public ArrayList<String> ReadStoredDiagnosticTroubleCodes() {
		return null;
	}

	@Override
	public ArrayList<String> ReadPermanantDiagnosticTroubleCodes() {
		return null;
	}
	
}
