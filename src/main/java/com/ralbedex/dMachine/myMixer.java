/*
 * Builds the mixer in code rather than in the layout. For pads 1 to 8 it adds a row holding the
 * pad's name in a 90 dp label and a 0 to 100 slider that takes the rest of the width. Each slider
 * starts from the square root of padVelocities, so a stored 0.25 shows 50, and it writes back only
 * on user moves. Closing runs gen_config when machine 12 is loaded, then plays the exit animation.
 */
package com.ralbedex.dMachine;

import android.app.Activity;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Mixer: one volume slider for each of the eight pads. Like the pad screen's volume slider, a
 * slider fraction f stores f*f in padVelocities.
 */
public class myMixer extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mixer);
		myDrums.hideSystemUi(this.getWindow());
		TextView title = findViewById(R.id.mixer_title);
		title.setTypeface(Typeface.createFromAsset(getAssets(), "lcd.ttf"));
		LinearLayout channels = findViewById(R.id.mixer_channels);
		for (int pad=1;pad<9;pad++)
		{
			LinearLayout row = new LinearLayout(this);
			TextView name = new TextView(this);
			name.setText(myDrums.padNames[pad]);
			name.setTextColor(0xFFFFFFFF);
			row.addView(name, new LinearLayout.LayoutParams((int)(90*myDrums.density), LinearLayout.LayoutParams.WRAP_CONTENT));
			SeekBar volumeBar = new SeekBar(this);
			volumeBar.setMax(100);
			volumeBar.setProgress((int)Math.round(Math.sqrt(myDrums.padVelocities[pad])*100));
			// Copied to a final so that each listener keeps its own pad rather than the loop's
			// last value.
			final int mixPad = pad;
			volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar bar, int value, boolean fromUser)
				{
					// Changes made in code, such as the initial setProgress, store nothing; a
					// user's 30 stores 0.09.
					if (fromUser) {myDrums.padVelocities[mixPad] = (float)Math.pow(value/100F,2);}
				}

				public void onStartTrackingTouch(SeekBar bar)
				{
				}

				public void onStopTrackingTouch(SeekBar bar)
				{
				}
			});
			row.addView(volumeBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			channels.addView(row);
		}
	}

	public void close(View view)
	{
		finish();
	}

	@Override
	public void finish()
	{
		// On the custom machine the levels are kept in the machine, as the editor keeps pad changes.
		if (myDrums.patchNumber == 12) {myDrums.gen_config();}
		super.finish();
		overridePendingTransition(0,R.anim.dialog_exit);
	}
}
