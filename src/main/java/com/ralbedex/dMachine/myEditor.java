/*
 * Shows the eight pads of the custom kit as labels that open a per-pad screen, and can reset every
 * pad to default values. onCreate binds the labels. onStart sets the background from
 * myDrums.backgroundStyle and loads the LCD font. onResume then paints each label's name, skin and
 * font from the shared pad arrays in myDrums, so it depends on onStart having set lcdTypeface
 * first. menu and showDialog cooperate through myDrums.overwriteConfirmed: the first call asks for
 * confirmation, and the dialog's yes button sets the flag and calls menu again.
 */
package com.ralbedex.dMachine;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import java.lang.reflect.Method;

public class myEditor extends Activity implements View.OnTouchListener
{
	private LinearLayout backgroundLayout;
	/**
	 * Slots 1 to 8 hold the pad labels and slot 0 stays null, matching the 1-based pad indexes
	 * used with the myDrums arrays.
	 */
	private TextView[] padLabels 	= new TextView[9];
	private TextView titleText;
	Typeface lcdTypeface;

	public void close(View view)
	{
		// Puts the patch held in lastPatch back as the current patch before lastPatch is
		// overwritten, so that earlier value is not lost.
		myDrums.patchNumber = myDrums.lastPatch;
		myDrums.lastPatch 	= 17;
		finish();
	}
	
	public void showDialog( final CharSequence dialogText, final int showCancel, Method asyncMethod )
	{
    	// Anonymous subclass whose onStart lays out the dialog each time it is shown, dropping the
    	// title bar and hiding the system UI.
    	final Dialog dialog = new Dialog(myEditor.this,R.style.myDialog)
    	{
			@Override
			public void onStart()
			{
				super.onStart();

				this.requestWindowFeature(Window.FEATURE_NO_TITLE);
				this.setContentView(R.layout.dialog_box);
				myDrums.hideSystemUi(this.getWindow());
			}
    	};
    	// Closing by either button or by cancelling hides the system UI of this activity again.
    	dialog.setOnDismissListener(alert -> onDialogDismissed(alert));
		
    	// show() runs the dialog's onStart, which sets the content view, so the findViewById calls
    	// below only find the text and buttons after this line.
    	dialog.show();

    	TextView text = dialog.findViewById(R.id.dialog_box_text);
    	Button yesBtn = dialog.findViewById(R.id.dialog_box_yes);
    	// A showCancel of 0 hides the yes button, leaving only the no button to close the dialog.
    	if (showCancel == 0) 
    	{
            yesBtn.setVisibility(View.GONE);
    	}
        text.setText(dialogText);
        
        try
        {
            // If the font asset fails to load, the text keeps its default typeface and the dialog
            // still works.
            Typeface tf = Typeface.createFromAsset(getAssets(), "lcd.ttf");
            text.setTypeface(tf);
            text.setShadowLayer(myDrums.density * 3, 0, 0, 0x9977FFFF);		
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        dialog.findViewById(R.id.dialog_box_no).setOnClickListener(v -> dialog.dismiss());

		// confirm and rerun the pending action
        dialog.findViewById(R.id.dialog_box_yes).setOnClickListener(yes -> onConfirmClicked(asyncMethod, text, dialog, yes));
    }

    /**
     * The flag is set before the pending method runs, so menu skips its confirmation branch. Only
     * a method named "menu" is invoked; any other is ignored and the dialog just closes. The
     * TextView is passed as menu's View argument, which menu does not read.
     */
    private void onConfirmClicked(Method asyncMethod, TextView text, Dialog dialog, View yes) {
        myDrums.overwriteConfirmed = true;

        if (asyncMethod.getName().equals("menu")) 
        {
            try
            {
            	asyncMethod.invoke(myEditor.this,text);
            } catch (Exception e) {
                e.printStackTrace();
            } 
        }
        dialog.dismiss();
    }

    private void onDialogDismissed(DialogInterface alert) {
        myDrums.hideSystemUi(getWindow());
    }
    
    @Override
    public void finish() 
    {
    	super.finish();	
		overridePendingTransition(0,R.anim.dialog_exit);
    }

    @Keep
    public void menu(View view) throws NoSuchMethodException
    {
    	// Example: tap reset with the flag false and the dialog appears; tap yes, the flag becomes
    	// true, menu runs again, resets the pads and sets the flag back to false.
    	if (!myDrums.overwriteConfirmed)
    	{
        	// Looked up by reflection because showDialog takes a Method; @Keep stops code
        	// shrinking from removing or renaming it, so this lookup and the name check in
        	// onConfirmClicked still match.
        	Method method = myEditor.class.getMethod("menu",View.class);
			showDialog("Reset machine?",1,method);
        	return;
    	}

    	// set default instrument
    	int tempPatch =0;
        try 
        {
        	// Integer.decode also accepts hex and octal forms; if patchPref cannot be parsed,
        	// tempPatch stays 0.
        	tempPatch = Integer.decode(myDrums.patchPref);
        	
        } 
        catch (Exception e) 
        { 
        	e.printStackTrace();
        }
    	if (tempPatch == 12) {tempPatch = 0;} // do not convert custom   

    	

    	// load default data
    	myDrums.overwriteConfirmed = false;

    	// Index 0 of each pad array is not touched; only pads 1 to 8 are reset.
    	myDrums.padNames[1] = "Crash";	
    	myDrums.padNames[2] = "Tom";		
    	myDrums.padNames[3] = "Rim";		
    	myDrums.padNames[4] = "Clap";	
    	myDrums.padNames[5] = "Kick";	
    	myDrums.padNames[6] = "Snare";	
    	myDrums.padNames[7] = "O-Hat";	
    	myDrums.padNames[8] = "C-Hat";
    	
    	// format pads data
		for (int i=1;i<9;i++)
		{
			myDrums.padVelocities[i] 	= 1;	
			myDrums.padAftertouch[i] 	= myDrums.aftertouchLevel;

			myDrums.padPitches[i] 		= 1;
			myDrums.padPans[i] 			= 100;
			// Each patch owns a block of eight sample ids: patch 3 gives pad 1 id 25 and pad 8 id
			// 32, while patch 0 gives 1 to 8.
			myDrums.padSampleIds[i] 	= tempPatch * 8 + i;
       		
			myDrums.padLayerModes[i] 	= myDrums.defaultLayer;
    		myDrums.padLayerTypes[i] 	= myDrums.defaultLayerType;
        	myDrums.padPlayModes[i] 	= myDrums.defaultPlayMode;

			myDrums.padEchoDelays[i] 	= myDrums.defaultEchoDelay;
			myDrums.padSkins[i] 		= myDrums.defaultPadSkin;
			myDrums.padFontModes[i]		= myDrums.defaultTypeface;	
		}
		
    	// save new data
    	myDrums.gen_config();
    	// onResume is called directly to repaint the labels with the new names, skins and fonts
    	// without leaving the screen.
    	onResume();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        setContentView(R.layout.editor);		
        myDrums.hideSystemUi(this.getWindow());
		// The views found here are reused by onStart, onResume and onTouch, which all rely on
		// onCreate having run.
		backgroundLayout = findViewById(R.id.dialog_edit_background);
        titleText 		= findViewById(R.id.dialog_edit_text);

        padLabels[1] 	= findViewById(R.id.text1);
        padLabels[2] 	= findViewById(R.id.text2);
        padLabels[3] 	= findViewById(R.id.text3);
        padLabels[4] 	= findViewById(R.id.text4);
        padLabels[5] 	= findViewById(R.id.text5);
        padLabels[6] 	= findViewById(R.id.text6);
        padLabels[7] 	= findViewById(R.id.text7);
        padLabels[8] 	= findViewById(R.id.text8);
	}
	
    @Override
	public void onResume()
	{
		super.onResume();

		int pad;

		// update labels		
		for (pad=1;pad<9;pad++)
		{padLabels[pad].setText(myDrums.padNames[pad]);}
		
		// colorize button
		for (pad=1;pad<9;pad++)
		{
			// Skin 0 means follow the global defaultPadSkin; other values index padDrawableIds directly.
			// Column 0 is the released image and column 1 the pressed one.
			if (myDrums.padSkins[pad] == 0)
			{padLabels[pad].setBackgroundResource(myDrums.padDrawableIds[myDrums.defaultPadSkin][0]);}
			else
			{
				padLabels[pad].setBackgroundResource(myDrums.padDrawableIds[myDrums.padSkins[pad]][0]);
			}
				
			// Released padding; onTouch shifts the text one density unit right and down while
			// pressed and restores these values on release, so both places must change together.
			padLabels[pad].setPadding((int)(12*myDrums.density), 0, 0, (int)(10*myDrums.density));
			
			// Set touch listener
			padLabels[pad].setOnTouchListener(this);
			
			// update button text font (-> 0 default, 1 LCD, 2 Default ITALIC, 3 Serif ITALIC, 4 Monospace ITALIC)
			int fontIndex = myDrums.padFontModes[pad];
			// Font 0 means use the global defaultTypeface. If that is also 0, the LCD font applies.
			// Values outside 0 to 4 leave the typeface unchanged.
			if (fontIndex == 0) {fontIndex = myDrums.defaultTypeface;}
			
			switch(fontIndex)
			{
			// lcdTypeface is loaded in onStart, which the activity lifecycle runs before onResume.
			case 0:	padLabels[pad].setTypeface(lcdTypeface); break;
			case 1:	padLabels[pad].setTypeface(lcdTypeface); break;
			case 2:	padLabels[pad].setTypeface(Typeface.DEFAULT,Typeface.ITALIC); break;
			case 3:	padLabels[pad].setTypeface(Typeface.SERIF,Typeface.ITALIC); break;
			case 4: padLabels[pad].setTypeface(Typeface.MONOSPACE,Typeface.ITALIC); break;
			}
		}
	}
    
	
	@Override
	public void onStart() 
	{
		super.onStart();

		// update background
		switch (myDrums.backgroundStyle)
		{
			case 1:	backgroundLayout.setBackgroundResource(R.drawable.background); break;
			case 2:	backgroundLayout.setBackgroundResource(R.drawable.background1);break;
			case 3:	backgroundLayout.setBackgroundResource(R.drawable.background2); break;
			case 4:	backgroundLayout.setBackgroundResource(R.drawable.background3);break;

			case 5:	backgroundLayout.setBackgroundResource(R.drawable.background4); break;
			case 6:	backgroundLayout.setBackgroundResource(R.drawable.background5);break;
			case 7:	backgroundLayout.setBackgroundResource(R.drawable.background6); break;
			case 8:	backgroundLayout.setBackgroundResource(R.drawable.background7);break;
		}
		
		lcdTypeface = Typeface.createFromAsset(getAssets(), "lcd.ttf");
	    try
	    {
	        titleText.setTypeface(lcdTypeface);
	        titleText.setShadowLayer(myDrums.density * 3, 0, 0, 0x9977FFFF);		
	     }
	     catch(Exception e)
	     {
	         e.printStackTrace();
	     }
	}

    public boolean onTouch(View v, MotionEvent event) 
    {
        // Masking strips the pointer index bits so the action can be compared with the plain down
        // and up codes.
        int touchEvent = event.getAction() & MotionEvent.ACTION_MASK; 

        // Each label's tag holds its pad number 1 to 8 as text. That number indexes padLabels
        // and the pad arrays.
        int labelPad = Integer.decode(v.getTag().toString());
        
        // Touch pressed
        if (touchEvent == MotionEvent.ACTION_DOWN)
        {
			if (myDrums.padSkins[labelPad] == 0)
			{padLabels[labelPad].setBackgroundResource(myDrums.padDrawableIds[myDrums.defaultPadSkin][1]);}	
			else
			{padLabels[labelPad].setBackgroundResource(myDrums.padDrawableIds[myDrums.padSkins[labelPad]][1]);}
			
			// Pressed look: the column 1 image plus padding that nudges the text right and down.
			padLabels[labelPad].setPadding((int)(13*myDrums.density), 0, 0, (int)(9*myDrums.density));
        }

        // Touch released
        if (touchEvent == MotionEvent.ACTION_UP)
        {
			if (myDrums.padSkins[labelPad] == 0)
			{padLabels[labelPad].setBackgroundResource(myDrums.padDrawableIds[myDrums.defaultPadSkin][0]);}	
			else
			{padLabels[labelPad].setBackgroundResource(myDrums.padDrawableIds[myDrums.padSkins[labelPad]][0]);}
			
			padLabels[labelPad].setPadding((int)(12*myDrums.density), 0, 0, (int)(10*myDrums.density));
        	
        	// Release opens the pad screen and records the touched pad number in myPad.padIndex.
        	Intent intent = new Intent(getBaseContext(), myPad.class);
    		startActivity(intent);
    		overridePendingTransition(R.anim.dialog_enter,R.anim.dialog_exit);
        	
        	myPad.padIndex = Integer.decode(v.getTag().toString());
        }
        
        // Returning false passes the event on to the view's own touch handling.
        return false;
    }
    
    public void select(View view) 
    {
    	myDrums.lastPatch 	= 17;
		// Patch 12 is the one whose per-pad values myEffects leaves alone; it is saved as text
		// under the same key myInstruments writes.
		myDrums.patchNumber = 12;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("set_patch", "" + myDrums.patchNumber); 
		// apply writes in the background, unlike the commit used in Settings and myInstruments;
		// the in-memory patchNumber is already updated before gen_config runs.
		editor.apply();
		myDrums.gen_config();
    	finish();	
    }    
}
