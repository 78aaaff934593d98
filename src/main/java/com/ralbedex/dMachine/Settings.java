/*
 * Hosts the preferences screen loaded from the settings XML resource and wires two clickable
 * entries: one opens the usage screen, the other wipes the stored preferences and resets shared
 * fields in myDrums before closing.
 */
package com.ralbedex.dMachine;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class Settings extends PreferenceActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		addPreferencesFromResource(R.xml.settings);	

		// findPreference returns null when a key is absent, so both keys must exist in
		// R.xml.settings or these lines throw when the screen is created.
		findPreference("set_custom").setOnPreferenceClickListener( preference -> openUsage(preference) );
		findPreference("set_reset").setOnPreferenceClickListener( preference -> resetDefaults(preference)  );
    }
	
	@Override
	public void finish() 
	{
		super.finish();	
		// A zero enter animation keeps the screen underneath still while this one plays the dialog
		// exit animation.
		overridePendingTransition(0,R.anim.dialog_exit);
	}
	
	// open usage screen 
	private boolean openUsage(Preference preference) 
	{
		Intent intent = new Intent(getBaseContext(), myUsage.class);
		startActivity(intent);
		overridePendingTransition(R.anim.dialog_enter,R.anim.dialog_exit);
		return true;
	}
	
	// reset default data
	private boolean resetDefaults(Preference preference) 
	{
		// restore default settings
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
		// commit writes synchronously, so the cleared preferences are stored before the in-memory
		// fields below are reset and the screen closes.
		editor.clear().commit();
		
		myDrums.lastPatch 			= 13;
		myDrums.patchNumber 		= 0;
		myDrums.defaultLayer 		= 0;
		myDrums.defaultLayerType 	= 0;
		myDrums.defaultPlayMode 	= 0;

		// send message to notify the user
		myDrums.showToast(getApplicationContext(), "Default settings loaded", Toast.LENGTH_SHORT);
				
		finish();	
		// Returning true tells the preference framework the click was handled.
		return true;
	}
}
