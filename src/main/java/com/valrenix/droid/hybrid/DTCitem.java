/*
 * Holds one trouble code with its description text and an integer type.
 */
package com.valrenix.droid.hybrid;

class DTCitem{
	String dtc;
	String description;
	int type;
	DTCitem(String DTC, String desp, int Type)
	{
		dtc=DTC;
		description=desp;
		type=Type;
	}
}
