/*
 * Reads pending, stored and permanent trouble codes by sending a one-byte request through
 * writeCommand; current and history reads return null. A reply is accepted only when byte 3 equals
 * the request plus 0x40, and it is then read as 11-byte blocks, each holding three code pairs.
 * writeCommand frames the request with a length byte, two fixed bytes and a checksum, optionally
 * XORs it with encryptKey, writes it, waits responceDelay and reads the reply.
 */
package com.valrenix.droid.hybrid;

import java.util.ArrayList;

public class OBDKWPFastInit extends OBDBase {

	@Override
	public	ArrayList<String> ReadCurrentDiagnosticTroubleCodes() {
		
		return null;
	}

	@Override
	public ArrayList<String> ReadHistoryDiagnosticTroubleCodes() {
		
		return null;
	}
	
	@Override
	public ArrayList<String> ReadPendingDiagnosticTroubleCodes() {
		
		ArrayList<String> codes= new ArrayList<String>();
		
		byte response[]=writeCommand(new byte[]{0x07});
		
		int errorResponseCount=0;
		
		if(response.length<4||response[3]!=0x47) return codes;
		
			// A 22-byte reply gives 2 blocks with pairs at bytes 4/5, 6/7, 8/9, 15/16, 17/18 and
			// 19/20; a reply of 4 to 10 bytes gives 0 blocks and an empty list.
			errorResponseCount=response.length/11;
		for(int i=0;i<errorResponseCount;i++)
		{
			// The highest byte read in block i is 11i+9, which is below the reply length, so every
			// index stays in range.
			String code=FindErrorCode(response[4+i*11], response[5+i*11]);
			if(!code.equalsIgnoreCase(""))
				codes.add(code);
			
			code=FindErrorCode(response[6+i*11], response[7+i*11]);
			if(!code.equalsIgnoreCase(""))
				codes.add(code);
			
			code=FindErrorCode(response[8+i*11], response[9+i*11]);
			if(!code.equalsIgnoreCase(""))
				codes.add(code);
		}
		return codes;
	}

	@Override
	public ArrayList<String> ReadStoredDiagnosticTroubleCodes() {
		ArrayList<String> codes= new ArrayList<String>();
		
		byte response[]=writeCommand(new byte[]{0x03});
		
		int errorResponseCount=0;
		
		if(response.length<4||response[3]!=0x43) return codes;
		
			errorResponseCount=response.length/11;
		for(int i=0;i<errorResponseCount;i++)
		{
			// Same block layout as the pending read, checked against 0x43.
			String code=FindErrorCode(response[4+i*11], response[5+i*11]);
			if(!code.equalsIgnoreCase(""))
				codes.add(code);
			
			code=FindErrorCode(response[6+i*11], response[7+i*11]);
			if(!code.equalsIgnoreCase(""))
				codes.add(code);
			
			code=FindErrorCode(response[8+i*11], response[9+i*11]);
			if(!code.equalsIgnoreCase(""))
				codes.add(code);
		}
		return codes;
	}

	@Override
	public ArrayList<String> ReadPermanantDiagnosticTroubleCodes() {
		ArrayList<String> codes= new ArrayList<String>();
		
		byte response[]=writeCommand(new byte[]{0x0A});
		
		int errorResponseCount=0;
		
		if(response.length<4||response[3]!=0x4A) return codes;
		
			errorResponseCount=response.length/11;
		for(int i=0;i<errorResponseCount;i++)
		{
			// Same block layout again, checked against 0x4A.
			String code=FindErrorCode(response[4+i*11], response[5+i*11]);
			if(!code.equalsIgnoreCase(""))
				codes.add(code);
			
			code=FindErrorCode(response[6+i*11], response[7+i*11]);
			if(!code.equalsIgnoreCase(""))
				codes.add(code);
			
			code=FindErrorCode(response[8+i*11], response[9+i*11]);
			if(!code.equalsIgnoreCase(""))
				codes.add(code);
		}
		return codes;
	}

	@Override
	public byte[] writeCommand(byte[] command) {
		int len=command.length+3;
		byte temp[];
		temp=new byte[len+1];
		temp[1]=0x33;temp[2]=(byte) 0xF0;
		for(int i=0;i<command.length;i++)
		{
			temp[i+3]=command[i];
		}
		// The low six bits hold the command length, so the length must stay below 64 to avoid
		// clashing with the 0xC0 bits.
		temp[0]=(byte) (((command.length)|0xC0)&0xFF);
		// checksum byte
		for(int i=0;i<len;i++)
		{
			// The byte sum wraps modulo 256. For command 0x03 the frame is C1 33 F0 03:
			// 0xC1+0x33+0xF0+0x03 = 487 = 0x1E7, so the checksum is 0xE7.
			temp[len]+=(temp[i]);
		}
		if(encryption)
		{
			// Applied after the checksum, so the checksum is also XORed; the reply is XORed back
			// with the same key before parsing.
			for(int i=0;i<temp.length;i++)
				temp[i]^=encryptKey;
		}
		BtWrite(temp);
		Sleep(responceDelay);
		byte []resp=BtRead();
		if(encryption)
		{
			for(int i=0;i<resp.length;i++)
				resp[i]^=encryptKey;
		}
		return resp;
		
	}

}
