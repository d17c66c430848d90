/*
 * A plain record with public fields: id starts at -1 and the strings default to empty rather than
 * null.
 */
package com.dalverio.afm.en.data;

public class AFMObject {
	public int id = -1;
	public int type = 0;
	public String date = "";
	public String value = "";
	public String position_lat = "";
	public String position_lng = "";
	public String picture = "";
	public String memo = "";
	
	public boolean single_test = false;
}
