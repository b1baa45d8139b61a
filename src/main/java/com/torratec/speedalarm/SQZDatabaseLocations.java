/*
 * Stores saved locations in an SQLite file that has a groups table and a locations table, though
 * only the locations table is read or written here. openDatabase must run first: it builds the
 * file path, opens or creates the database into mDB and creates any missing tables. Every other
 * method works through mDB. Most of them catch exceptions and report failure as false, an empty
 * list or zero instead of throwing. initDatabase wipes both tables and recreates them empty.
 */
package com.torratec.speedalarm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torratec.sqzshared.SQZLocationRecord;

import java.util.ArrayList;

public class SQZDatabaseLocations {
	/**
	 * Directory of the database file; an empty string selects the app's files directory, and the
	 * name locations.db is always appended.
	 */
	public String mstrDBFilePath;
	/**
	 * Null until openDatabase succeeds, and reset to null if opening throws; initDatabase returns
	 * false while it is null.
	 */
	public SQLiteDatabase mDB = null;
	
	Context mParent;
	
	public SQZDatabaseLocations(Context parent, String strDBFilePath) {
		mParent = parent;
		
		mstrDBFilePath = strDBFilePath;
	}
	
	/**
	 * Drops and recreates both tables, deleting every stored group and location; returns true only
	 * if all four statements ran.
	 */
	public boolean initDatabase() {
		boolean bResult = false;
		
		if(mDB == null) return bResult;
		
		try {
			mDB.execSQL("DROP TABLE IF EXISTS groups");
			mDB.execSQL("DROP TABLE IF EXISTS locations");
			mDB.execSQL("create TABLE groups (group_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name text, display_order integer)");
			mDB.execSQL("create TABLE locations (location_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id integer, longtitude real, latitude real, bearing real, display_name text, display_order integer)");
			bResult = true;
		} catch (Exception e) {}
		
		return bResult;
	}
	
	public boolean openDatabase() {
		boolean bResult = false;
		
		String strDBFileFullPath;
		
		if(mstrDBFilePath.equals("") == true)
			strDBFileFullPath = mParent.getFilesDir() + "/locations.db";
		else {
			// For example "dir" and "dir/" both resolve to "dir/locations.db", without a doubled
			// slash.
			if(mstrDBFilePath.endsWith("/") == true)
				strDBFileFullPath = mstrDBFilePath + "locations.db";
			else
				strDBFileFullPath = mstrDBFilePath + "/" + "locations.db";
			}
		
		try {
			mDB = mParent.openOrCreateDatabase(strDBFileFullPath, Context.MODE_PRIVATE, null);
		} catch (Exception e) {
			mDB = null;
			return bResult;
		}
		
		if(mDB != null) {
			try {
				// "if not exists" keeps existing rows, unlike the drop-and-create in initDatabase.
				mDB.execSQL("create TABLE if not exists groups (group_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name text, display_order integer)");
				mDB.execSQL("create TABLE if not exists locations (location_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id integer, longtitude real, latitude real, bearing real, display_name text, display_order integer)");
				bResult = true;
			} catch (Exception e) {}
		}
		
		return bResult;
	}
	
	/**
	 * Returns true if both tables can be queried; the lock state is only logged and does not
	 * change the result.
	 */
	public boolean checkDatabase() {
		Cursor curGet;
		
		if(mDB.isDbLockedByCurrentThread() == true) {
			Log.d("sa", "isDbLockedByCiurrentThread()=true");
		}
		
		if(mDB.isDbLockedByOtherThreads() == true) {
			Log.d("sa", "isDbLockedByOtherThreads()=true");
		}
		
		boolean bResult = false;
		
		try {
			// Ten rows are enough because only whether the query runs matters, not its contents.
			curGet = mDB.rawQuery("select * from groups limit 10", null);
			try { curGet.close(); } catch (Exception e) {}
			curGet = mDB.rawQuery("select * from locations limit 10", null);
		} catch (Exception e) { return bResult; }
		
		bResult = true;
		
		try { curGet.close(); } catch (Exception e) {}
		
		return bResult;
	}
	
	public void closeDatabase() {
		try { mDB.close(); } catch (Exception e) {}
	}
	
	public void removeLocation(long lLocationId) {
		try {
			// A location id of -1 means delete every location.
			if(lLocationId == -1)
				mDB.execSQL("delete from locations");
			else
				mDB.execSQL("delete from locations where location_id=?", new Object[] {lLocationId});
		} catch (Exception e) {}
	}
	
	public boolean addLocation(long lGroupId, double dLongtitude, double dLatitude, double dBearing, String strMemo) {
		boolean bResult;
		
		try {
			// The null id lets SQLite assign location_id through AUTOINCREMENT; display_order is
			// left null. Failures are logged and reported as false rather than thrown.
			mDB.execSQL("insert into locations values (null, ?, ?, ?, ?, ?, null)",
					new Object[] {lGroupId, dLongtitude, dLatitude, dBearing, strMemo});
			bResult = true;
		} catch (Exception e) {
			Log.e("sa", "write db err" + e.toString());
			bResult = false;
			}
		
		return bResult;
	}
	
	/**
	 * A group id of -1 returns locations from all groups; ordering by location_id follows
	 * insertion order because AUTOINCREMENT ids only increase, so bReversed lists the newest
	 * first.
	 */
	public ArrayList<SQZLocationRecord> getLocations(long lGroupId, boolean bReversed) {
		String strSQL;
		ArrayList<String> arrayListParameters;
		Cursor curGet;
		SQZLocationRecord sqzLocationRecord;
		ArrayList<SQZLocationRecord> arrayListResult;
		
		arrayListParameters = new ArrayList<String>();
		arrayListResult = new ArrayList<SQZLocationRecord>();
		
		strSQL = "select * from locations ";
		
		if(lGroupId != -1) {
			strSQL += " where group_id = ?";
			// The group id is bound as a string because rawQuery only takes String[] arguments.
			arrayListParameters.add(String.valueOf(lGroupId));
			}
		
		if(bReversed == true)
			strSQL += String.format(" order by location_id desc ");
		else
			strSQL += String.format(" order by location_id asc ");

		try {
			if(lGroupId != -1) {
				String[] arrayStrParameters = new String[arrayListParameters.size()];
				arrayListParameters.toArray(arrayStrParameters);
				curGet = mDB.rawQuery(strSQL, arrayStrParameters);
				}
			else
				curGet = mDB.rawQuery(strSQL, null);
		} catch (Exception e) { return arrayListResult; }
		
		if(curGet.getCount() <= 0) {
			try { curGet.close(); } catch (Exception e) {}
			return arrayListResult;
		}
		
		curGet.moveToFirst();
		
		if(curGet.getCount() > 0) {
			while(true) {
				try {
					sqzLocationRecord = new SQZLocationRecord();
					// Column indexes follow the create statement: 0 location_id, 1 group_id, 2
					// longtitude, 3 latitude, 4 bearing, 5 display_name; display_order is not
					// read.
					sqzLocationRecord.mlLocationId = curGet.getLong(0);
					sqzLocationRecord.mlGroupId = curGet.getLong(1);
					sqzLocationRecord.mdLongtitude = curGet.getDouble(2);
					sqzLocationRecord.mdLatitude = curGet.getDouble(3);
					sqzLocationRecord.mdBearing = curGet.getDouble(4);
					sqzLocationRecord.mstrMemo = curGet.getString(5);
					
					arrayListResult.add(sqzLocationRecord);
					
					if(curGet.isLast() == false) curGet.moveToNext();
					else break;
				} catch (Exception e) {}
			}
		}
		
		try { curGet.close(); } catch (Exception e) {}
		
		return arrayListResult;
	}
	
	/**
	 * Counts one group's locations by wrapping the group filter in a count(*) subquery; returns 0
	 * when the query fails or yields no row, and -1 here matches only group_id -1.
	 */
	public long getLocationsCount(long lGroupId) {
		long lResult = 0;
		
		String strSQL;
		Cursor curGet;
		
		strSQL = "select * from locations where group_id=" + String.valueOf(lGroupId);
		strSQL = "select count(*) from ( " + strSQL + " )";
		
		try {
			curGet = mDB.rawQuery(strSQL, null);
		} catch (Exception e) { return lResult; }
		
		if(curGet.getCount() <= 0) {
			try { curGet.close(); } catch (Exception e) {}
			return lResult;
		}
		
		lResult = 0;
		
		try {
			curGet.moveToFirst();
			if(curGet.getCount() > 0) lResult = curGet.getLong(0);
		} catch (Exception e) {}
		
		try { curGet.close(); } catch (Exception e) {}
		
		return lResult;
	}
	
	/**
	 * Deletes only the group's locations, not any row in the groups table; returns false only if
	 * the delete throws.
	 */
	public boolean removeGroup(long lGroupId) {
		boolean bResult = true;
		
		try {
			mDB.execSQL("delete from locations where group_id=?", new Object[] {lGroupId});
		} catch (Exception e) {
			bResult = false;
		}
		
		return bResult;
	}
}
