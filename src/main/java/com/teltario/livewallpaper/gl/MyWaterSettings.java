/*
 * Shows the wallpaper's preference screen from an XML resource and offers a static check of the
 * rotation switch that other code can call with any context. Clicking the about entry opens a
 * dialog whose text combines a version label with the package's version name.
 */
package com.teltario.livewallpaper.gl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.teltario.livewallpaper.R;

public class MyWaterSettings extends PreferenceActivity{
	
	static String KEY_ENABLE_ROTATION 	= "rotate";
	static String KEY_ABOUT 			= "about";
	static int DIALOG_ABOUT = 1;
	
	/**
	 * Falls back to true when the context or preferences are null or the key has never been set.
	 */
	public static boolean isEnableRotation(Context ctx) {
		boolean result = true;
		if(ctx == null)
			return result;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		if(prefs != null)
			result = prefs.getBoolean(KEY_ENABLE_ROTATION, true);
		
		return result;
	}
	
	
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        getActionBar().setDisplayShowHomeEnabled(false); //hide the home icon in the action bar
        addPreferencesFromResource(R.xml.mywater_settings);
        
        Preference pref_about = findPreference(KEY_ABOUT);
        pref_about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {  
            @Override  
            public boolean onPreferenceClick(Preference preference) {  
            	showDialog(DIALOG_ABOUT);
				return true;  
            }    
        });
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Any id other than DIALOG_ABOUT yields null, so no dialog appears.
    	AlertDialog d = null;
    	
    	if (id == DIALOG_ABOUT) {
    		View about_view = View.inflate(this, R.layout.about, null);
    		
            final StringBuilder version = new StringBuilder(getString(R.string.version)).append(" ");
            
            // Managed dialogs are built once and reused, so the version text is fixed when the
            // dialog first opens; any lookup failure falls back to a fixed version string.
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(
                        "com.teltario.livewallpaper", PackageManager.GET_SIGNATURES);
                version.append(packageInfo.versionName);
                
            } catch (Exception e) {
                version.append("1.0.1");
            }
            
            ((TextView)about_view.findViewById(R.id.version)).setText(version.toString());
    		
    		d = new AlertDialog.Builder(this)
	    		.setTitle(R.string.app_name)
	    		.setView(about_view)
	    		.setPositiveButton(android.R.string.yes, null)
	    		.create();
    	}
    	
    	return d;
    }
}
