/*
 * Plain holder of public, mutable fields for a location group record: its id, title and memo.
 */
package com.torratec.sqzshared;

public class SQZLocationGroupRecord  {
	public long mlLocationGroupId;
	public String mstrTitle;
	public String mstrMemo;
}
