package com.torratec.sqzshared;

/**
 * Plain row holder; strings start null and the logo id zero.
 */
public class SQZDisplayItem {
	public String mstrTitle;
	public String mstrDetails;
	public int miLogoResourceId;
	// We put a reference to any object/variable in this tag
	public Object mObjectTag;	
}
