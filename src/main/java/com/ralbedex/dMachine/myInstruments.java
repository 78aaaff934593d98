/*
 * Shows seventeen patch radios, indexed 0 to 16, and saves the tapped one as the current patch.
 * onStart marks the radio for myDrums.patchNumber. compute is the click handler: it reads the
 * patch from the view's tag, updates myDrums.patchNumber, stores it under "set_patch" and closes
 * the screen.
 */
package com.ralbedex.dMachine;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;

public class myInstruments extends Activity 
{
	// display objects
	private RadioButton[] instrumentRadios = new RadioButton[17];

	public void compute(View view)
	{
		// The tag must decode to 0 to 16, since it indexes instrumentRadios below.
		myDrums.patchNumber = Integer.decode(view.getTag().toString());
		
		for (int i=0;i<17;i++)
		{
			instrumentRadios[i].setChecked(false);
		}
		
		instrumentRadios[myDrums.patchNumber].setChecked(true);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("set_patch", "" + myDrums.patchNumber); 
		// commit stores the choice synchronously as text, in the same format that select in
		// myEditor writes.
		editor.commit();
		finish();
	}
	
	@Override
	public void finish() 
	{
		super.finish();	
		overridePendingTransition(0,R.anim.dialog_exit);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE );
        setContentView(R.layout.instruments);
        
		myDrums.hideSystemUi(this.getWindow());
        instrumentRadios[0] 	= findViewById(R.id.RadioButtonI00);
        instrumentRadios[1] 	= findViewById(R.id.RadioButtonI01);
        instrumentRadios[2] 	= findViewById(R.id.RadioButtonI02);
        instrumentRadios[3] 	= findViewById(R.id.RadioButtonI03);
        instrumentRadios[4] 	= findViewById(R.id.RadioButtonI04);

        instrumentRadios[5] 	= findViewById(R.id.RadioButtonI05);
        instrumentRadios[6] 	= findViewById(R.id.RadioButtonI06);
        instrumentRadios[7] 	= findViewById(R.id.RadioButtonI07);
        instrumentRadios[8] 	= findViewById(R.id.RadioButtonI08);
        instrumentRadios[9] 	= findViewById(R.id.RadioButtonI09);

        instrumentRadios[10] 	= findViewById(R.id.RadioButtonI10);
        instrumentRadios[11] 	= findViewById(R.id.RadioButtonI11);
        instrumentRadios[12] 	= findViewById(R.id.RadioButtonI12);
        instrumentRadios[13] 	= findViewById(R.id.RadioButtonI13);
        instrumentRadios[14] 	= findViewById(R.id.RadioButtonI14);

        instrumentRadios[15] 	= findViewById(R.id.RadioButtonI15);
        instrumentRadios[16] 	= findViewById(R.id.RadioButtonI16);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
	@Override
	public void onStart() 
	{
		super.onStart();
		
		// Clearing every radio first means at most one is shown checked.
		for (int i=0;i<17;i++)
		{
			instrumentRadios[i].setChecked(false);
		}
   
        try 
        {
        	// Patch 12 leaves every radio unchecked here; an index outside 0 to 16 is caught and
        	// logged, so onStart does not crash.
        	if (myDrums.patchNumber != 12){instrumentRadios[myDrums.patchNumber].setChecked(true);} 
        	
        } 
        catch (Exception e) { e.printStackTrace();}
	}
}
