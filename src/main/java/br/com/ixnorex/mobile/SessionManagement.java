/*
 * Stores login state in one SharedPreferences file through a single editor that every write method
 * commits. createLoginSession sets the login flag together with the user id and email after
 * authentication, and addUserInformation adds the name later. setToken and getToken keep the
 * session token. checkLogin and logoutUser both send the user to LoginActivity, logoutUser after
 * erasing every key in the file.
 */
package br.com.ixnorex.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton over the "ClubeWIFISession" preferences, holding the login flag, the user
 * fields and the session token; ManageCache keeps its data apart, so a logout leaves the cache.
 */
public class SessionManagement {
	SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * Holds the context given to the first getInstance call. Later calls return this instance and
     * ignore their argument.
     */
    private static SessionManagement instance;
    Context _context;
    /**
     * 0 is the value of Context.MODE_PRIVATE.
     */
    int PRIVATE_MODE = 0;

    private static final String PREF_NAME = "ClubeWIFISession";

    private static final String IS_LOGIN = "IsLoggedIn";
    
    private SessionManagement(Context c){
    	this._context = c;
    	pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }
    
    public static SessionManagement getInstance(Context c){
    	if(instance == null){
    		instance = new SessionManagement(c);
    	}
    	return instance;
    }

    public void createLoginSession(JSONObject data){
        editor.putBoolean(IS_LOGIN, true);
        // The login flag is put before the try, so it is committed even if the reply lacks a
        // field. For example, a reply of {"id":"5"} stores IsLoggedIn true and userId "5", while
        // userEmail keeps its old value.
        try {
            editor.putString("userId", data.getString("id"));
            editor.putString("userEmail", data.getString("username"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.commit();
    }

    public void addUserInformation(JSONObject data){
        try {
            editor.putString("userName", data.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.commit();
    }

    public void setToken(String sToken){
        editor.putString("sToken", sToken);
        editor.commit();
    }

    public String getToken(){
        return pref.getString("sToken", null);
    }

	/**
	 * Builds a fresh map in which any key never written reads as null. This class itself writes no
	 * userType, userGender or completenessLevel, so those read as null and "1"; note the map key
	 * userCompletenessLevel comes from the pref key completenessLevel.
	 */
	public HashMap<String, String> getUserDetails(){
        HashMap<String, String> user = new HashMap<>();

        user.put("userId", pref.getString("userId", null));
        user.put("userEmail", pref.getString("userEmail", null));
        user.put("userType", pref.getString("userType", null));
        user.put("userName", pref.getString("userName", null));
        user.put("userGender", pref.getString("userGender", null));
        user.put("userCompletenessLevel", pref.getString("completenessLevel", "1"));

        return user;
    }
	
    /**
     * Only starts LoginActivity when the flag is false; the calling screen keeps running.
     */
    public void checkLogin(){
        if(!this.isLoggedIn()){
            Intent i = new Intent(_context, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK is needed to start an activity from a non-activity context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.startActivity(i);
        }

    }
    
    /**
     * Clear session details
     * */
    public void logoutUser(){
        // Clearing all data from Shared Preferences

        editor.clear();
        editor.commit();

        // After the clear, the token and the login flag are gone, so isLoggedIn reads false.
        Intent i = new Intent(_context, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(i);
    }
    
    /**
     * False when the flag was never set or after logoutUser.
     */
    public boolean isLoggedIn(){
        return pref.getBoolean(IS_LOGIN, false);
    }
}
