/*
 * Keeps a few app settings in one private SharedPreferences file and mirrors them in static
 * fields. init must run first: it loads the user name, session id and stored version code, and it
 * resets both notice flags to true whenever the installed version code differs from the stored
 * one. The update methods change a static field and commit it synchronously, and getString reads
 * through the SharedPreferences reference that init or those methods set.
 */
package org.sysadex.manfun.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 
 * Manfun shared preference
 * 
 *
 */
public class ManfunSharePreference {

    /**
     * Name of the preferences file; the other constants are keys inside it.
     */
    private final static String MANFUN_SHARE = "manfun_share";
    private final static String RECENT_READ_NOTICE = "recent_read_notice";
    private final static String PAGE_OPERATION_NOTICE = "page_operation_notice";
    private final static String MANFUN_SESSION = "manfun_jsessionId";
    private final static String VERSION_CODE = "version_code";
    private final static String USER_NAME = "user_name";
    
    public static String username;
    
    public static String jsessionId;
    
    static SharedPreferences manfunSharePreference;
    
    public static boolean recentReadNotice; 
    public static boolean pageOperationNotice; 
    
    /**
     * Stays 0 if the package lookup fails.
     */
    public static int currentVersionCode = 0;
    /**
     * Read with a default of 1. For example, a first launch of version code 5 finds no stored
     * value, sees 1 differ from 5, turns both notices on and stores 5; the next launch sees 5
     * equal 5 and reads the saved flags.
     */
    public static int storeVersionCode;
    
    public static void init(Context context) {
        manfunSharePreference = context.getSharedPreferences(MANFUN_SHARE, Context.MODE_PRIVATE);
        
        username = manfunSharePreference.getString(USER_NAME, "");
        
        jsessionId = manfunSharePreference.getString(MANFUN_SESSION, null);
        storeVersionCode = manfunSharePreference.getInt(VERSION_CODE, 1);
        
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            currentVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        if(currentVersionCode != storeVersionCode) {
            recentReadNotice = true;
            pageOperationNotice = true;

            // Each value is written by its own editor and committed synchronously before the next.
            manfunSharePreference.edit().putBoolean(RECENT_READ_NOTICE, recentReadNotice).commit();
            manfunSharePreference.edit().putBoolean(PAGE_OPERATION_NOTICE, pageOperationNotice).commit();
            manfunSharePreference.edit().putInt(VERSION_CODE, currentVersionCode).commit();
        } else {
            recentReadNotice = manfunSharePreference.getBoolean(RECENT_READ_NOTICE, false);
            pageOperationNotice = manfunSharePreference.getBoolean(PAGE_OPERATION_NOTICE, false);
        }   
    }
    
    /**
     * Only the user name is written back; the session id and notice flags have their own update
     * methods.
     */
    public static void  store(Context context) {
        manfunSharePreference = context.getSharedPreferences(MANFUN_SHARE, Context.MODE_PRIVATE);
        
        manfunSharePreference.edit().putString(USER_NAME, username).commit();
    }
    
    /**
     * Requires manfunSharePreference to have been set by init or by one of the writing methods
     * first.
     */
    public static String getString(String key, String defaultVal) {
        return manfunSharePreference.getString(key, defaultVal);
    }
    
    /**
     * Clears the flag in memory and in the file, so it stays off until the version code changes
     * again.
     */
    public static void updatePageOperationNotice(Context context) {
        pageOperationNotice = false;
        
        manfunSharePreference = context.getSharedPreferences(MANFUN_SHARE, Context.MODE_PRIVATE);
        
        manfunSharePreference.edit().putBoolean(PAGE_OPERATION_NOTICE, pageOperationNotice).commit();
    }
    
    public static void updateRecentOperationNotice(Context context) {
        recentReadNotice = false;
        
        manfunSharePreference = context.getSharedPreferences(MANFUN_SHARE, Context.MODE_PRIVATE);
        
        manfunSharePreference.edit().putBoolean(RECENT_READ_NOTICE, recentReadNotice).commit();
    }
    
    public static void updateJsessionId(Context context, String jSessionId) {
        jsessionId = jSessionId;
        
        manfunSharePreference = context.getSharedPreferences(MANFUN_SHARE, Context.MODE_PRIVATE);
        
        manfunSharePreference.edit().putString(MANFUN_SESSION, jsessionId).commit();
    }
}
