package com.ralbedex.dMachine;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Usage screen: a few plain lines on the pads, the track buttons, the menu, the sequencer and the
 * editor.
 */
public class myUsage extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.usage);
		myDrums.hideSystemUi(this.getWindow());
		TextView title = findViewById(R.id.usage_title);
		title.setTypeface(Typeface.createFromAsset(getAssets(), "lcd.ttf"));
	}

	public void close(View view)
	{
		finish();
	}

	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(0,R.anim.dialog_exit);
	}
}
