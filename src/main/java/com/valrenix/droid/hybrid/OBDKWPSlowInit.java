/*
 * Uses the same request-and-parse scheme as OBDKWPJdm for pending (0x07), stored (0x03) and
 * permanent (0x0A) codes, each checked by its expected byte at reply index 3. Unlike that class,
 * each whole 11-byte frame of a matching reply is parsed with no 0x80 flag test. Its writeCommand
 * frames with header 0xC0|length and second byte 0x33, and keeps no error counters.
 */
package com.valrenix.droid.hybrid;

import java.util.ArrayList;

public class OBDKWPSlowInit extends OBDBase {
	@Override
	public ArrayList<String> ReadCurrentDiagnosticTroubleCodes() {
		
		return null;
	}

	@Override
	public ArrayList<String> ReadHistoryDiagnosticTroubleCodes() {
		return null;
	}

	@Override
	public ArrayList<String> ReadPendingDiagnosticTroubleCodes() {
		
		ArrayList<String> dtcList = new ArrayList<String>();

		String temp;
		byte[] response = writeCommand(new byte[] {(byte)0x07});
				
		if (response.length>3 && response[3]==0x47)
		{		
		// Only length/11 whole frames are read, so a 22-byte reply yields 2 frames and up to 6
		// codes, taken from offsets 4 to 9 of each.
		int errorResponseCount = response.length/11;
		for(int x=0; x<errorResponseCount;x++)
		{				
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
	public ArrayList<String> ReadStoredDiagnosticTroubleCodes() {
		
		ArrayList<String> dtcList = new ArrayList<String>();

		String temp;
		byte[] response = writeCommand(new byte[] {(byte)0x03});
				
		if (response.length>3 && response[3]==0x43)
		{		
		int errorResponseCount = response.length/11;
		for(int x=0; x<errorResponseCount;x++)
		{			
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
	public ArrayList<String> ReadPermanantDiagnosticTroubleCodes() {

		ArrayList<String> dtcList = new ArrayList<String>();

		String temp;
		byte[] response = writeCommand(new byte[] {(byte)0x0A});
				
		if (response.length>3 && response[3]==0x4A)
		{		
		int errorResponseCount = response.length/11;
		for(int x=0; x<errorResponseCount;x++)
		{			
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
	public byte[] writeCommand(byte[] command) {
		
			// The frame is the command plus four bytes, three header bytes and a trailing
			// checksum, so {0x03} becomes 5 bytes.
			byte[] temp = new byte[3+command.length+1];
			
			temp[1]=(byte)0x33;
			temp[2]=(byte)(0xf0);
			
			for	(int x=0; x<command.length;x++)
            {
               temp[x+3] = command[x];
            }
		
			// 0xC0 ORed with the length leaves room only for lengths under 64 before they overlap
			// the flag bits; one byte gives 0xC1.
			temp[0]= (byte)((0xc0 | command.length)& 0xff);
			
			// The checksum wraps through byte narrowing: for {0x03}, 0xC1+0x33+0xF0+0x03 = 0x1E7
			// is stored as 0xE7.
			for	(int y=0; y<(temp.length-1);y++)
			{
			   	temp[temp.length-1]+=temp[y];
			}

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
    		
    		// The reply is XOR-decoded in place and returned without any check of its content.
    		if (encryption)
    		{
    			for (int y=0;y<resp.length;y++)
    			{
        			resp[y] = (byte) (resp[y]^encryptKey);
    			}
    		}			
			
			return resp;
		
	}
}
