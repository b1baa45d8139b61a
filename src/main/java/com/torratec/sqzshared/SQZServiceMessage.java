package com.torratec.sqzshared;

import java.io.Serializable;
import java.util.HashMap;

// Serializable string key/value message; get returns an empty string for keys that were never put.
public class SQZServiceMessage implements Serializable {
	/**
	 * Changing this stops previously serialized messages from deserializing.
	 */
	private static final long serialVersionUID = 2L;
	
	HashMap<String, String> mHashMapData = new HashMap<String,String>();
	
	public void put (String strKey, String strData){
		mHashMapData.put(strKey, strData);
	}
	
	public String get (String strKey){
		// A key stored with a null value returns null, not "".
		return  mHashMapData.containsKey(strKey)?mHashMapData.get(strKey):"";
	}
	
}
