package com.jalroria.hellocctvp1;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helpers over one private SharedPreferences file, plus process-wide status fields that are
 * never persisted.
 */
public class SharedPreferenceData {
    
    public static final boolean FLAG_USE_BROADCASTER = true;
    /**
     * Default for int reads when the key is absent, so stored values of -1 cannot be told apart
     * from missing ones.
     */
    public static final int DEFAULT_INT = -1;
    public static final String DEFAULT_STRING = "";
    public static int m_menu_select;
    public static boolean status_Live_ConnectedMDSI = false;
    public static boolean status_Setup_ConnectedMDSI = false;
    public static boolean status_Search_ConnectedMDSI = false;
    public static boolean status_Site_ConnectedMDSI = false;
    public static int receive_audio_channel = DEFAULT_INT;
    
    /**
     * Not used by getPreferences, which opens "incon_setting"; every read and write here goes to
     * that file.
     */
    private static final String preferencesDataName = "PreferencesData";
    
    /**
     * Returns true if the SharedPreferences contains a preference value for the given resource identifier
     * 
     * @param context
     * @param resId
     *            Identifies the preference, by resource identifier
     * @return boolean
     */
    public static boolean contains(Context context, int resId) {
        // resId is resolved to its string first, so the key is the resource's text, not its
        // numeric id.
        return getPreferences(context).contains(context.getString(resId));
    }
    
    /**
     * Returns true if the SharedPreferences contains a preference under the given name
     * 
     * @param context
     * @param name
     *            identifier of the requested preference
     * @return boolean
     */
    public static boolean contains(Context context, String name) {
        return getPreferences(context).contains(name);
    }
    
    /**
     * Returns the application's preferences (SharedPreferences) object.
     * 
     * @param context
     * @return SharedPreferences
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("incon_setting", Context.MODE_PRIVATE);
    }
    
    /**
     * Retrieves a boolean value from the application's preferences data file. If the identifier does not exist, the
     * default value is returned.
     * 
     * @param context
     * @param name
     *            identifier of the requested preference
     * @return boolean
     */
    public static boolean getPreferencesBoolean(Context context, String name) {
        return getPreferences(context).getBoolean(name, false);
    }
    /**
     * Same as getPreferencesBoolean but reports true for a missing key.
     */
    public static boolean getPreferencesBooleanTrue(Context context, String name) {
        return getPreferences(context).getBoolean(name, true);
    }
    
    public static int getPreferencesInt(Context context, String name) {
        
        return getPreferencesInt(context, name, DEFAULT_INT);
    }

    public static int getPreferencesInt(Context context, String name, int def) {
        return getPreferences(context).getInt(name, def);
    }
    
    public static Long getPreferencesLong(Context context, String name) {
        // Returns -1 when the key is absent; stored with putLong, so the key must not hold another
        // type.
        return getPreferences(context).getLong(name, (long) -1);
    }
    
    /**
     * Retrieves a string value from the application's preferences data file. If the identifier does not exist, the
     * default value is returned.
     * 
     * @param context
     * @param name
     *            identifier of the requested preference
     * @return String
     */
    public static String getPreferencesString(Context context, String name) {
        
        return getPreferencesString(context, name, DEFAULT_STRING);
    }
    
    /**
     * Retrieves a string value from the application's preferences data file. If the identifier does not exist, the
     * default value is returned.
     * 
     * @param context
     * @param name
     *            the name of the preference to retrieve
     * @param defaultValue
     *            value to return if the preference does not exist
     * @return String
     */
    public static String getPreferencesString(Context context, String name, String defaultValue) {
        return getPreferences(context).getString(name, defaultValue);
    }
    
    /**
     * Sets or modifies a boolean value in the application's preference data file.
     * 
     * @param context
     * @param name
     *            the name of the preference to save
     * @param value
     *            the boolean value to set
     */
    public static void setPreferencesBoolean(Context context, String name, boolean value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(name, value);
        // commit writes synchronously and blocks the caller until the file is saved; the other
        // setters do the same.
        editor.commit();
    }
    
    /**
     * Sets or modifies an int value in the application's preference data file.
     * 
     * @param context
     * @param name
     *            the name of the preference to save
     * @param value
     *            the int value to set
     */
    public static void setPreferencesInt(Context context, String name, int value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(name, value);
        editor.commit();
    }
    
    /**
     * Sets or modifies an long value in the application's preference data file.
     * 
     * @param context
     * @param name
     *            the name of the preference to save
     * @param value
     *            the long value to set
     */
    public static void setPreferencesLong(Context context, String name, long value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong(name, value);
        editor.commit();
    }
    
    /**
     * Sets or modifies a string value in the application's preference data file.
     * 
     * @param context
     * @param name
     *            the name of the preference to save
     * @param value
     *            the String value to set
     */
    public static void setPreferencesString(Context context, String name, String value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(name, value);
        editor.commit();
    }
}
