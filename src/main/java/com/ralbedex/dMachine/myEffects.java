/*
 * Lets the user pick the default layer (0 to 2), layer type (0 to 4) and play mode for the kit,
 * all stored in myDrums. onStart checks the radios and boxes that match those values and draws the
 * wiring diagram. compute1 and compute2 are the click handlers that write new values back, copy
 * them to every pad unless the patch is 12, and redraw. The diagram is three layouts whose
 * backgrounds refreshWireBackgrounds chooses from the current layer and layer type.
 */
package com.ralbedex.dMachine;

import android.app.Activity;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

public class myEffects extends Activity
{
	// display objects
	private RadioButton[] layerRadios = new RadioButton[3];
	/**
	 * Indexed by myDrums.defaultLayerType; onStart checks the entry at that index.
	 */
	private RadioButton[] layerTypeRadios = new RadioButton [5];
	
	private CheckBox tremoloCheckBox;
	private CheckBox vibratoCheckBox;

	/**
	 * The top layout follows the layer, the side layout follows the layer type, and the middle
	 * layout depends on both.
	 */
	private LinearLayout topWireLayout;
	private LinearLayout middleWireLayout;
	private LinearLayout sideWireLayout;

	/**
	 * Drawables are named effect_wire_A_B. The top picks from the layer (0 to 3_3, 1 to 3_2, 2 to
	 * 3_4), the side from the layer type (0 to 3_3, 1 to 1_3, 2 to 5_3, 3 to 2_3, 4 to 4_3), and
	 * the middle combines both. Example: layer 1 with type 2 gives top 3_2, middle 2_5, side 5_3.
	 * Values outside these ranges leave the affected layout unchanged.
	 */
	public void refreshWireBackgrounds()
	{
		// update top and middle
		if (myDrums.defaultLayer == 0) 
		{
			topWireLayout.setBackgroundResource(R.drawable.effect_wire_3_3);
			if (myDrums.defaultLayerType == 0){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_3_3);}
			if (myDrums.defaultLayerType == 1){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_3_1);}
			if (myDrums.defaultLayerType == 2){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_3_5);}
			if (myDrums.defaultLayerType == 3){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_3_2);}
			if (myDrums.defaultLayerType == 4){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_3_4);}
		}	
		
		if (myDrums.defaultLayer == 1) 
		{
			topWireLayout.setBackgroundResource(R.drawable.effect_wire_3_2);
			if (myDrums.defaultLayerType == 0){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_2_3);}
			if (myDrums.defaultLayerType == 1){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_2_1);}
			if (myDrums.defaultLayerType == 2){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_2_5);}
			if (myDrums.defaultLayerType == 3){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_2_2);}
			if (myDrums.defaultLayerType == 4){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_2_4);}
		}		
		
		if (myDrums.defaultLayer == 2) 
		{
			topWireLayout.setBackgroundResource(R.drawable.effect_wire_3_4);
			if (myDrums.defaultLayerType == 0){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_4_3);}
			if (myDrums.defaultLayerType == 1){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_4_1);}
			if (myDrums.defaultLayerType == 2){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_4_5);}
			if (myDrums.defaultLayerType == 3){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_4_2);}
			if (myDrums.defaultLayerType == 4){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_4_4);}
		}
		
		// update sides
		if (myDrums.defaultLayerType == 0) 
		{
			sideWireLayout.setBackgroundResource(R.drawable.effect_wire_3_3);
			// The second pass sets the middle again; for each valid pair it picks the same
			// drawable as the first pass.
			if (myDrums.defaultLayer == 0){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_3_3);}
			if (myDrums.defaultLayer == 1){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_2_3);}
			if (myDrums.defaultLayer == 2){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_4_3);}
		}	
		
		if (myDrums.defaultLayerType == 1) 
		{
			sideWireLayout.setBackgroundResource(R.drawable.effect_wire_1_3);
			if (myDrums.defaultLayer == 0){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_3_1);}
			if (myDrums.defaultLayer == 1){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_2_1);}
			if (myDrums.defaultLayer == 2){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_4_1);}
		}	
		
		if (myDrums.defaultLayerType == 2) 
		{
			sideWireLayout.setBackgroundResource(R.drawable.effect_wire_5_3);
			if (myDrums.defaultLayer == 0){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_3_5);}
			if (myDrums.defaultLayer == 1){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_2_5);}
			if (myDrums.defaultLayer == 2){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_4_5);}
		}	
		
		if (myDrums.defaultLayerType == 3) 
		{
			sideWireLayout.setBackgroundResource(R.drawable.effect_wire_2_3);
			if (myDrums.defaultLayer == 0){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_3_2);}
			if (myDrums.defaultLayer == 1){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_2_2);}
			if (myDrums.defaultLayer == 2){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_4_2);}
		}	

		if (myDrums.defaultLayerType == 4) 
		{
			sideWireLayout.setBackgroundResource(R.drawable.effect_wire_4_3);
			if (myDrums.defaultLayer == 0){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_3_4);}
			if (myDrums.defaultLayer == 1){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_2_4);}
			if (myDrums.defaultLayer == 2){middleWireLayout.setBackgroundResource(R.drawable.effect_wire_4_4);}
		}	
	}
	
	@Override
	public void finish() 
	{
		super.finish();	
		overridePendingTransition(0,R.anim.dialog_exit);
	}
	
	public void close(View view)
	{
		finish();
	}
	
	/**
	 * Play mode is a bit sum: tremolo adds 1 and vibrato adds 2, so both checked gives 3; onStart
	 * turns the same four values back into checkbox states.
	 */
	public void compute1(View view)
	{
		int fx_mode = 0;
		if (tremoloCheckBox.isChecked()) {fx_mode ++;} 
		if (vibratoCheckBox.isChecked()) {fx_mode +=2;} 
		myDrums.defaultPlayMode = fx_mode;

		// Patch 12 keeps its own per-pad settings; any other patch gets the default copied to all
		// nine slots, slot 0 included.
		if (myDrums.patchNumber != 12)
		{   
			for (int i=0;i<9;i++)
			{
				myDrums.padPlayModes[i] = myDrums.defaultPlayMode;
			}
		}
   
		// Views tagged "Null" only update the play mode. Any other tag must decode to a layer 0 to
		// 2, because onStart indexes layerRadios with it.
		if (view.getTag().toString().compareTo("Null") == 0){return;} 
		
		// update colors
		myDrums.defaultLayer = Integer.decode(view.getTag().toString());

		if (myDrums.patchNumber != 12)
		{   
			for (int i=0;i<9;i++)
			{
				myDrums.padLayerModes[i] = myDrums.defaultLayer;
			}
		}
		// Redrawn only after a layer change, because the play mode alone does not affect the wire
		// drawables.
		refreshWireBackgrounds();
	}
	
	public void compute2(View view)
	{
		// The tag must decode to 0 to 4, because onStart indexes layerTypeRadios with it.
		myDrums.defaultLayerType = Integer.decode(view.getTag().toString());

		// Same rule as in compute1: patch 12 keeps its per-pad layer types.
		if (myDrums.patchNumber != 12)
		{   
			for (int i=0;i<9;i++)
			{
				myDrums.padLayerTypes[i] = myDrums.defaultLayerType;
			}
		}

		// update colors
		refreshWireBackgrounds();
	}
	
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE );
		setContentView(R.layout.effects);
		
		myDrums.hideSystemUi(this.getWindow());
		topWireLayout		= findViewById(R.id.linearLayout1);
		middleWireLayout	= findViewById(R.id.linearLayout2);
		sideWireLayout		= findViewById(R.id.linearLayout3);
		
		// onStart checks radios by array index rather than by id order, so each slot must hold the
		// radio for that stored value.
		layerRadios[0] = findViewById(R.id.RadioButtonE02);
		layerRadios[1] = findViewById(R.id.RadioButtonE01);
		layerRadios[2] = findViewById(R.id.RadioButtonE03);

		layerTypeRadios[0] = findViewById(R.id.RadioButtonE13);
		layerTypeRadios[1] = findViewById(R.id.RadioButtonE11);
		layerTypeRadios[2] = findViewById(R.id.RadioButtonE15);
		layerTypeRadios[3] = findViewById(R.id.RadioButtonE12);
		layerTypeRadios[4] = findViewById(R.id.RadioButtonE14);

		// The two boxes are combined into defaultPlayMode by compute1.
		tremoloCheckBox = findViewById(R.id.checkBox1);
		vibratoCheckBox = findViewById(R.id.checkBox2);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		TextView text = findViewById(R.id.fx_description);
	    // If the font asset fails to load, the description keeps its default typeface.
	    try
	    {
	    	Typeface tf = Typeface.createFromAsset(getAssets(), "lcd.ttf");
	    	text.setTypeface(tf);
	    	text.setShadowLayer(myDrums.density * 2, 0, 0, 0x9977FFFF);		
	     }
	     catch(Exception e)
	     {
	         e.printStackTrace();
	     }
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();

		// defaultLayer must be 0 to 2 and defaultLayerType 0 to 4 here, because they index the
		// radio arrays directly.
		layerRadios[myDrums.defaultLayer		].setChecked(true);
		layerTypeRadios[myDrums.defaultLayerType	].setChecked(true);
		
		// A play mode outside 0 to 3 leaves both checkboxes as the layout set them.
		if (myDrums.defaultPlayMode == 0) {tremoloCheckBox.setChecked(false);vibratoCheckBox.setChecked(false);} 
		if (myDrums.defaultPlayMode == 1) {tremoloCheckBox.setChecked(true);vibratoCheckBox.setChecked(false);} 
		if (myDrums.defaultPlayMode == 2) {tremoloCheckBox.setChecked(false);vibratoCheckBox.setChecked(true);} 
		if (myDrums.defaultPlayMode == 3) {tremoloCheckBox.setChecked(true);vibratoCheckBox.setChecked(true);} 
		
		refreshWireBackgrounds();
	}
}
