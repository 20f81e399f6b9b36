/*
 * Reads and writes app state in the private "WeavePreferences" SharedPreferences file. The state
 * is the app version code recorded at setup plus four groups: first-run flags, the signed-in
 * user's profile, the last known location, and OAuth access data. Each group has save, clear and
 * load methods. Save and clear batch their keys in one editor and commit them synchronously. Load
 * builds a new inner-class object and fills any missing key with a default. The inner data classes
 * are not static, so they can only be created through a LocalStore instance.
 */
package com.lorberix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Date;

/**
 *The following class is responsible for storing persistent Shared Preferences (settings/app data)
 *and user data
 *
 */
public class LocalStore{
	private static final String TAG = "LocalStore";
	Context mContext = null;
	
	SharedPreferences mPreferences = null;	
	
	//Shared preferences
	public static final String LS_LAST_SETUP_VERSION = "last_setup_version";	
	public static final String LS_FIRSTMEET = "first_meet";
	public static final String LS_FIRSTPASS = "first_pass";
	public static final String LS_LATITUDE = "latitude"; //last known location
	public static final String LS_LONGITUDE = "longitude"; //last known location
	public static final String LS_LASTLOCATIONUPDATE = "last_location_update"; //time of last location update
	
	//linkedin data
	public static final String LS_ID = "id";
	public static final String LS_FIRSTNAME = "firstname";
	public static final String LS_LASTNAME = "lastname";
	public static final String LS_PICTURE_URL = "picture_url";
	public static final String LS_LINKEDIN_ID = "linkedin_id";
	
	//auth
	public static final String LS_ACCESSTOKEN = "access_token";
	public static final String LS_ACCESSSECRET = "access_secret";
	public static final String LS_CREATIONDATE = "creation_date";
	public static final String LS_EXPIRYDATE = "expiry_date";

	
	public LocalStore(Context context) {
		mContext = context;
		mPreferences = mContext.getSharedPreferences("WeavePreferences", Context.MODE_PRIVATE);
	}
	
	public int getLastSetupVersion()
	{
		// Defaults to 0 when never written, so a fresh install counts as older than any positive
		// version code.
		return mPreferences.getInt(LS_LAST_SETUP_VERSION, 0);
	}
	
	public boolean isLastSetupVersionOld()
	{
		// Starts false, so a failed package lookup reports the setup as current.
		boolean isOld = false;
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			int version = pInfo.versionCode;
			// True only when the stored version is below the installed versionCode. Stored 3 with
			// installed 5 gives true; stored 5 with installed 5 gives false.
			if(getLastSetupVersion() < version)
			{
				isOld = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			LOG.e(TAG, "Unable to get version code", e);
		}
		
		return isOld;
	}
	
	public void setLastSetupVersion()
	{
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			int version = pInfo.versionCode;
			// Recording the installed versionCode makes isLastSetupVersionOld return false until
			// the app is upgraded. If the lookup fails, the stored value is left as it was.
			mPreferences.edit().putInt(LS_LAST_SETUP_VERSION, version).commit();
		} catch (PackageManager.NameNotFoundException e) {
			LOG.e(TAG, "Unable to get version code", e);
		}
	}
	
	public void saveAppData(AppData Appdata) {		
		SharedPreferences.Editor editor = mPreferences.edit();

		editor.putBoolean(LS_FIRSTMEET, Appdata.isFirstMeet);		
		editor.putBoolean(LS_FIRSTPASS, Appdata.isFirstPass);

		editor.commit();
	}
	
	public void clearAppData() {
		SharedPreferences.Editor editor = mPreferences.edit();

		editor.remove(LS_FIRSTMEET);		
		editor.remove(LS_FIRSTPASS);

		editor.commit();
	}

	public AppData loadAppData() {
		AppData Appdata = new AppData();

		// Missing flags read as true, so a new or cleared store behaves as first meet and first
		// pass.
		Appdata.isFirstMeet = mPreferences.getBoolean(LS_FIRSTMEET, true);
		Appdata.isFirstPass = mPreferences.getBoolean(LS_FIRSTPASS, true);

		return Appdata;
	}
	
	//Linkedin user info
	public void saveUserData(UserData userdata) {		
		SharedPreferences.Editor editor = mPreferences.edit();

		editor.putString(LS_ID, userdata.id);
		editor.putString(LS_FIRSTNAME, userdata.firstname);
		editor.putString(LS_LASTNAME, userdata.lastname);
		editor.putString(LS_PICTURE_URL, userdata.picture_url);
		editor.putString(LS_LINKEDIN_ID, userdata.linkedin_id);

		editor.commit();
	}
	
	public void clearUserData() {
		SharedPreferences.Editor editor = mPreferences.edit();

		editor.remove(LS_ID);		
		editor.remove(LS_FIRSTNAME);
		editor.remove(LS_LASTNAME);
		editor.remove(LS_PICTURE_URL);
		editor.remove(LS_LINKEDIN_ID);

		editor.commit();
	}

	public UserData loadUserData() {
		UserData userdata = new UserData();

		// Profile fields that were never saved or were cleared come back null.
		userdata.id = mPreferences.getString(LS_ID, null);
		userdata.firstname = mPreferences.getString(LS_FIRSTNAME, null);
		userdata.lastname = mPreferences.getString(LS_LASTNAME, null);			
		userdata.picture_url = mPreferences.getString(LS_PICTURE_URL, null);
		userdata.linkedin_id = mPreferences.getString(LS_LINKEDIN_ID, null);

		return userdata;
	}
	
	//Location
	public void saveLocation(Location location) {
		SharedPreferences.Editor editor = mPreferences.edit();
		
		// SharedPreferences has no double type, so each coordinate is stored as its raw 64-bit
		// pattern in a long and restored bit for bit by loadLocation. Both coordinates must be
		// non-null, because they are unboxed here.
		editor.putLong(LS_LATITUDE, Double.doubleToRawLongBits(location.latitude));		
		editor.putLong(LS_LONGITUDE, Double.doubleToRawLongBits(location.longitude));
		// lastLocationUpdate must be non-null. It is saved as milliseconds since the epoch.
		editor.putLong(LS_LASTLOCATIONUPDATE, location.lastLocationUpdate.getTime());
		
		editor.commit();
	}
	
	public void clearLocation() {
		SharedPreferences.Editor editor = mPreferences.edit();
		
		editor.remove(LS_LATITUDE);		
		editor.remove(LS_LONGITUDE);
		editor.remove(LS_LASTLOCATIONUPDATE);
		
		editor.commit();
	}
	
	public Location loadLocation() {
		Location location = new Location();

		// With nothing stored, the 0 default decodes to 0.0 for both coordinates.
		location.latitude = Double.longBitsToDouble(mPreferences.getLong(LS_LATITUDE, 0));
		location.longitude = Double.longBitsToDouble(mPreferences.getLong(LS_LONGITUDE, 0));
		
		// A missing update time becomes the epoch start, never null.
		location.lastLocationUpdate = new Date(mPreferences.getLong(LS_LASTLOCATIONUPDATE, 0));

		return location;
	}
	
	//Auth Data
	/**
	 * for Saving or updating the authdata
	 */
	public void saveAccessData(AccessData accessdata) {  
		SharedPreferences.Editor editor = mPreferences.edit();

		editor.putString(LS_ACCESSTOKEN, accessdata.accessToken);
		editor.putString(LS_ACCESSSECRET, accessdata.secret);
		// A null date is skipped rather than removed, so an older stored date survives a save that
		// has none.
		if(accessdata.creationDate != null)
			editor.putLong(LS_CREATIONDATE, accessdata.creationDate.getTime());
		if(accessdata.expiryDate != null)
			editor.putLong(LS_EXPIRYDATE, accessdata.expiryDate.getTime());
		
		editor.commit();
	}
	
	public void clearAccessData() {
		SharedPreferences.Editor editor = mPreferences.edit();
		
		editor.remove(LS_ACCESSTOKEN);		
		editor.remove(LS_ACCESSSECRET);
		editor.remove(LS_CREATIONDATE);
		editor.remove(LS_EXPIRYDATE);
		
		editor.commit();
	}
	
	public AccessData loadAccessData() {
		AccessData accessdata = new AccessData();

		accessdata.accessToken = mPreferences.getString(LS_ACCESSTOKEN, null);
		accessdata.secret = mPreferences.getString(LS_ACCESSSECRET, null);
		// Missing dates load as the epoch start rather than null, even right after
		// clearAccessData.
		accessdata.creationDate = new Date(mPreferences.getLong(LS_CREATIONDATE, 0));
		accessdata.expiryDate = new Date(mPreferences.getLong(LS_EXPIRYDATE, 0));
		
		return accessdata;
	}
	
	public class AppData {
		public boolean isFirstMeet;	//first Meet
		public boolean isFirstPass; //first Pass
	}

	//Class data to hold user data
	public class UserData {
		public String id;
		public String firstname;
		public String lastname;
		public String picture_url;
		public String linkedin_id;
	}
	
	public class Location {
		/**
		 * The fields are boxed Double, so a new Location starts with null coordinates, which
		 * saveLocation cannot unbox.
		 */
		public Double latitude;
		public Double longitude;
		public Date lastLocationUpdate;
	}

	public class AccessData {
		public String accessToken;
		public String secret;
		public Date creationDate;
		public Date expiryDate;
	}

}
