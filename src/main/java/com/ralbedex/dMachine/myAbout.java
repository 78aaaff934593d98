/*
 * About screen opened without a title bar: onCreate hides the system UI, sets the title in the
 * lcd.ttf asset typeface and writes Version plus the package's versionName from the package
 * manager.
 */
package com.ralbedex.dMachine;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * About screen: the app's name and version.
 */
public class myAbout extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		myDrums.hideSystemUi(this.getWindow());
		TextView title = findViewById(R.id.about_title);
		title.setTypeface(Typeface.createFromAsset(getAssets(), "lcd.ttf"));
		try
		{
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about_version)).setText("Version " + version);
		}
		catch (Exception e)
		{
			// A failed package lookup only prints its stack trace, leaving the version view as the
			// layout set it.
			e.printStackTrace();
		}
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
