/*
 * Plain holder of public, mutable fields for one location: its id, a group id, position, bearing
 * and memo.
 */
package com.torratec.sqzshared;

public class SQZLocationRecord  {
	public long mlLocationId;
	public long mlGroupId;

	public double mdLongtitude;
	public double mdLatitude;
	public String mstrMemo;
	public double mdBearing;
	
}
