/*
 * Edits the settings of one drum pad, chosen by the static padIndex, by writing straight into the
 * per-pad arrays of myDrums. onStart snapshots that pad's values, so close can restore them all
 * and discard edits, while select keeps the edits and stores the typed name. The seek bars turn
 * slider positions into stored values in onProgressChanged, and updateControls maps the stored
 * values back onto the bars and labels. A pad's sample can be cleared, copied in from a file
 * chosen in a load dialog, or recorded for two seconds by RecordTask and then written as a WAV
 * file by SaveTask. Dialog choices reach their handler through a reflected Method. Two timers keep
 * changing the volume (tremolo) and rate (vibrato) of pads 1 to 8 whose play mode asks for it.
 */
package com.ralbedex.dMachine;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;


public class myPad extends Activity implements SeekBar.OnSeekBarChangeListener
{
	/**
	 * Set in onCreate and read by the static updateControls to reach string arrays, so
	 * updateControls must not run before onCreate.
	 */
	private static Context appContext;
	/**
	 * The recording dialog, created in RecordTask.onPreExecute and dismissed in its onPostExecute;
	 * the other dialogs live in local variables of the same name.
	 */
	private Dialog dialog;
	/**
	 * Rows of the load list in display order; a clicked row's index is used directly as an index
	 * into this list.
	 */
	private List<String> fileNames;
	private ArrayAdapter fileAdapter;
	/**
	 * Row chosen by the last long click; update_list operation 1 removes exactly this row after a
	 * delete.
	 */
	private int selectedIndex;
	/**
	 * Static and set from outside before this activity starts; every read and write of the myDrums
	 * arrays here goes through it.
	 */
	public static int padIndex;
	// WAV header for 2 seconds of 44.1 kHz mono 16-bit PCM
	private byte wavHeader[]={82, 73, 70, 70, 52, -79, 2, 0, 87, 65, 86, 69, 102, 109, 116, 32, 16, 0, 0, 0, 1, 0, 1, 0, 68, -84, 0, 0, -120, 88, 1, 0, 2, 0, 16, 0, 100, 97, 116, 97, 16, -79, 2, 0};
	/**
	 * Level of the latest recorded chunk, written on the background thread and drawn by
	 * updateWaveform on the UI thread.
	 */
	private float recordLevel=0.0f;
	/**
	 * Number of level bars drawn so far and the index of the next bar in waveformPoints; recs
	 * resets it before each recording.
	 */
	private int recordPos=0;
	/**
	 * Shared by RecordTask and SaveTask: set in doInBackground and read in onPostExecute to choose
	 * between the error toast and the next step.
	 */
	private boolean recordFailed=false;
	/**
	 * Raw capture of 88200 samples (2 s at 44100 Hz); writeSample scales it in place and copies
	 * the trimmed part into saveBuffer.
	 */
	private short recordBuffer[];
	private short saveBuffer[];
	/**
	 * Size in bytes from AudioRecord.getMinBufferSize; each read moves bufferSize/2 16-bit
	 * samples.
	 */
	private int bufferSize=0;
    /**
     * Static so the static updateControls can reach the views; they are bound in onCreate.
     */
    public static SeekBar volumeBar,panningBar,tuningBar,levelBar,delayBar;
    public static TextView volumeText,panningText,tuningText,levelText,delayText;
    public static EditText textInput;
    public static TextView soundText,effect2Text,effect3Text,lookText,faceText;
	/**
	 * Snapshot of the pad taken in onStart; close writes these values back.
	 */
	private float savedVolume;
	private int savedPanning;
	private float savedTuning;
	private float savedLevel;
    private int savedDelay;
	private String savedText;
	private int savedSound,savedEffect2,savedEffect3,savedLook,savedFace;
	/**
	 * Flips on every volume timer tick, so ticks alternate between full volume and volume scaled
	 * by tremoloLevel.
	 */
	private boolean levelScaled=false;
	/**
	 * Vibrato phase from 0 to 7; it wraps to 0 after 7, so eight ticks make one cycle.
	 */
	private int rateStep=0;
	private Timer volumeTimer,rateTimer;
	private ListView fileList;
	public static float[] waveformPoints;
	/**
	 * Kept parallel to documentUris for the document tree source: the index of a name here gives
	 * the Uri at the same index there.
	 */
	private ArrayList<String> displayNames=new ArrayList<>();
	private ArrayList<Uri> documentUris=new ArrayList<>();
	/**
	 * Remembered by update_list so later calls that pass null extensions or icon 0 reuse them.
	 */
	private String[] lastExtensions;
	private int lastIcon;
	/**
	 * -1 means no picker choice is pending; edit uses this to tell a first tap, which opens the
	 * picker, from the picker's callback.
	 */
	private int pickedIndex=-1;
	private boolean suppressToast=false;
	/**
	 * Kept across the document tree picker so onActivityResult can rebuild the list with the same
	 * filter and icon.
	 */
	private int pendingIcon;
	private String[] pendingExtensions;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Hardware volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_pad);
		myDrums.hideSystemUi(getWindow());
		volumeBar=findViewById(R.id.dialog_sb_volume);
		panningBar=findViewById(R.id.dialog_sb_panning);
		tuningBar=findViewById(R.id.dialog_sb_tuning);
		levelBar=findViewById(R.id.dialog_sb_level);
		delayBar=findViewById(R.id.dialog_sb_delay);
		volumeText=findViewById(R.id.dialog_tx_volume);
		panningText=findViewById(R.id.dialog_tx_panning);
		tuningText=findViewById(R.id.dialog_tx_tuning);
		levelText=findViewById(R.id.dialog_tx_level);
		delayText=findViewById(R.id.dialog_tx_delay);
		textInput=findViewById(R.id.dialog_tx_text);
		soundText=findViewById(R.id.dialog_tx_sound);
		effect2Text=findViewById(R.id.dialog_tx_effect2);
		effect3Text=findViewById(R.id.dialog_tx_effect3);
		lookText=findViewById(R.id.dialog_tx_look);
		faceText=findViewById(R.id.dialog_tx_face);
		// This activity listens to all five bars; onProgressChanged tells them apart by comparing
		// the bar reference.
		volumeBar.setOnSeekBarChangeListener(this);
		panningBar.setOnSeekBarChangeListener(this);
		tuningBar.setOnSeekBarChangeListener(this);
		levelBar.setOnSeekBarChangeListener(this);
		delayBar.setOnSeekBarChangeListener(this);
		appContext=getBaseContext();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(volumeTimer!=null)
		{
			volumeTimer.purge();
			volumeTimer.cancel();
			volumeTimer=null;
		}
		if(rateTimer!=null)
		{
			rateTimer.purge();
			rateTimer.cancel();
			rateTimer=null;
		}
	}

	public void onStart()
	{
		super.onStart();
		// Each label gets the lcd.ttf asset font and the same glow; the title's glow radius is 3
		// dp and the others use 2 dp.
		Typeface appFont=Typeface.createFromAsset(getAssets(),"lcd.ttf");
		TextView titleText=findViewById(R.id.dialog_custom_text);
		titleText.setTypeface(appFont);
		volumeText.setTypeface(appFont);
		panningText.setTypeface(appFont);
		tuningText.setTypeface(appFont);
		levelText.setTypeface(appFont);
		delayText.setTypeface(appFont);
		textInput.setTypeface(appFont);
		soundText.setTypeface(appFont);
		effect2Text.setTypeface(appFont);
		effect3Text.setTypeface(appFont);
		lookText.setTypeface(appFont);
		faceText.setTypeface(appFont);
		titleText.setShadowLayer(myDrums.density*3F,0,0,0x997FFFFF);
		volumeText.setShadowLayer(myDrums.density*2F,0,0,0x997FFFFF);
		panningText.setShadowLayer(myDrums.density*2F,0,0,0x997FFFFF);
		tuningText.setShadowLayer(myDrums.density*2F,0,0,0x997FFFFF);
		levelText.setShadowLayer(myDrums.density*2F,0,0,0x997FFFFF);
		delayText.setShadowLayer(myDrums.density*2F,0,0,0x997FFFFF);
		textInput.setShadowLayer(myDrums.density*2F,0,0,0x997FFFFF);
		soundText.setShadowLayer(myDrums.density*2F,0,0,0x997FFFFF);
		effect2Text.setShadowLayer(myDrums.density*2F,0,0,0x997FFFFF);
		effect3Text.setShadowLayer(myDrums.density*2F,0,0,0x997FFFFF);
		lookText.setShadowLayer(myDrums.density*2F,0,0,0x997FFFFF);
		faceText.setShadowLayer(myDrums.density*2F,0,0,0x997FFFFF);
		// Snapshot of every value this screen can change, taken before any edit, so close can undo
		// all of them.
		savedVolume=myDrums.padVelocities[padIndex];
		savedPanning=myDrums.padPans[padIndex];
		savedTuning=myDrums.padPitches[padIndex];
		savedLevel=myDrums.padAftertouch[padIndex];
		savedDelay=myDrums.padEchoDelays[padIndex];
		savedText=myDrums.padNames[padIndex];
		savedSound=myDrums.padSampleIds[padIndex];
		savedEffect2=myDrums.padLayerTypes[padIndex];
		savedEffect3=myDrums.padPlayModes[padIndex];
		savedLook=myDrums.padSkins[padIndex];
		savedFace=myDrums.padFontModes[padIndex];
		// The controls are filled from the arrays only after the snapshot; the timers are then
		// started or stopped to match the current play modes.
		updateControls();
		scheduleRateTimer();
		scheduleVolumeTimer();
	}

	public void onProgressChanged(SeekBar barView,int value,boolean fromUser)
	{
		// Only user moves write values back; the setProgress calls in updateControls arrive with
		// fromUser false and change nothing.
		if(barView==volumeBar&&fromUser)
		{
			// Velocity is the square of the slider fraction: 50 gives 0.25, and updateControls
			// takes the square root to get 50 back.
			myDrums.padVelocities[padIndex]=(float)Math.pow(value/100F,2);
			// A short vibration marks each end of the range.
			if((value==0||value==100)&&myDrums.vibrateEnabled)
			{
				try
				{
					myDrums.vibrator.vibrate(myDrums.vibrateDuration);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			volumeText.setText(value+"%");
		}
		if(barView==panningBar&&fromUser)
		{
			// Pan runs from 0 to 200 with 100 as center; for example 60 shows "L 40%" and 130
			// shows "30% R".
			myDrums.padPans[padIndex]=value;
			if((value==0||value==100||value==200)&&myDrums.vibrateEnabled) try
			{
				myDrums.vibrator.vibrate(myDrums.vibrateDuration);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			if(myDrums.padPans[padIndex]-100==0) panningText.setText("Center");
			if(myDrums.padPans[padIndex]-100<0) panningText.setText("L "+(100-myDrums.padPans[padIndex])+"%");
			if(myDrums.padPans[padIndex]-100>0) panningText.setText((myDrums.padPans[padIndex]-100)+"% R");
		}
		if(barView==tuningBar&&fromUser)
		{
			// Positions 0 to 100 map linearly onto pitch 0.5 to 1.0, and positions above 100 give
			// value/100 up to 2.0; for example 50 gives 0.75 and 150 gives 1.5.
			myDrums.padPitches[padIndex]=value<=100?0.5f+value*0.5f/100:value/100f;
			// The playback rate follows the pitch at once, so plays uses the new value.
			myDrums.padRates[padIndex]=myDrums.padPitches[padIndex];
			if((value==0||value==100||value==200)&&myDrums.vibrateEnabled) try
			{
				myDrums.vibrator.vibrate(myDrums.vibrateDuration);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// Below 1 the label counts down from 0.5: pitch 0.75 gives 100-round(0.25*200)=50,
			// shown as "-50%"; pitch 1.5 gives "+50%".
			tuningText.setText((myDrums.padPitches[padIndex]<1?"-"+(100-Math.round((myDrums.padPitches[padIndex]-0.5f)*200)):"+"+Math.round((myDrums.padPitches[padIndex]-1)*100))+"%");
		}
		if(barView==levelBar&&fromUser)
		{
			myDrums.padAftertouch[padIndex]=value/100F;
			if((value==0||value==100)&&myDrums.vibrateEnabled) try
			{
				myDrums.vibrator.vibrate(myDrums.vibrateDuration);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			levelText.setText(value+"%");
		}
		if(barView==delayBar&&fromUser)
		{
			// The bar runs from 0 to 999, so the stored delay runs from 1 to 1000 ms;
			// updateControls subtracts 1 again.
			myDrums.padEchoDelays[padIndex]=value+1;
			if((value==0||value==999)&&myDrums.vibrateEnabled) try
			{
				myDrums.vibrator.vibrate(myDrums.vibrateDuration);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			delayText.setText(myDrums.padEchoDelays[padIndex]+"ms");
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

	/**
	 * Shows a file list for the current storage source; a click passes the file name to method
	 * through reflection, and a long click offers to delete the file.
	 */
	public void showLoadDialog(CharSequence message,String[] extensions,int icon,final Method method)
	{
		// The layout is set in onStart, so the views exist only after show(); the findViewById
		// lookups below must come after that call.
		final Dialog dialog=new Dialog(this,R.style.myDialog)
		{
			@Override
			public void onStart()
			{
				super.onStart();
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				setContentView(R.layout.dialog_load);
				myDrums.hideSystemUi(getWindow());
			}
		};
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface objectDialogInterface)
			{
				// This listener has no getWindow of its own, so the call goes to the activity's
				// window, which gets the system UI hidden again.
				myDrums.hideSystemUi(getWindow());
			}
		});
		dialog.show();
		// Stored in a field because update_list fills this view later, including after the
		// document tree picker returns.
		fileList=dialog.findViewById(R.id.dialog_load_list);
		final RadioButton radioButton[]={dialog.findViewById(R.id.dialog_load_device),dialog.findViewById(R.id.dialog_load_storage),dialog.findViewById(R.id.dialog_load_downloads)};
		TextView dialogText=dialog.findViewById(R.id.dialog_load_text);
		dialogText.setText(message);
		// storageSource 0, 1 and 2 select device, external storage or the document tree, in radio
		// button order.
		radioButton[myDrums.storageSource].setChecked(true);
		try
		{
			dialogText.setTypeface(Typeface.createFromAsset(getAssets(),"lcd.ttf"));
			dialogText.setShadowLayer(myDrums.density*3F,0,0,0x997FFFFF);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		dialog.findViewById(R.id.dialog_load_close).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		// Fills the list from the storage source that is current when the dialog opens.
		update_list(0,extensions,icon);
		// Each radio button switches the storage source and rebuilds the list, keeping the same
		// extension filter and icon.
		radioButton[0].setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				selectInternalFolder(extensions,icon,v);
			}
		});
		radioButton[1].setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				selectExternalFolder(extensions,icon,v);
			}
		});
		radioButton[2].setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				openTreeFolder(icon,extensions,v);
			}
		});
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView av,View v,int i,long id)
			{
				onLoadItemClick(dialog,method,av,v,i,id);
			}
		});
		fileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView av,View v,int i,long id)
			{
				return onLoadItemLongClick(extensions,av,v,i,id);
			}
		});
	}

	// Normalizes the recording, skips the quiet lead-in and writes it as a WAV file
	public void writeSample(String fileName) throws IOException
	{
		try
		{
			// The file goes into the app's private files directory under the given name, replacing
			// any earlier file.
			OutputStream output=this.openFileOutput(fileName,MODE_PRIVATE);
			// One stored level per 1000 samples: at a=0 only sample 0 is stored, and after that
			// slot k holds the mean absolute value of samples (k-1)*1000+1 to k*1000. peak tracks
			// the largest absolute sample.
			short blockLevels[] = new short[882],peak=0;
			float levelSum=0;
			for(int a=0;a<88199;a++)
			{
				int trackSample=recordBuffer[a];
				if(trackSample>peak||trackSample*-1>peak) peak=(short)(trackSample<0?trackSample*-1:trackSample);
				levelSum+=(trackSample<0?trackSample*-1:trackSample);
				if(a%1000==0)
				{
					blockLevels[a / 1000]=(short)(levelSum/1000);
					levelSum=0;
				}
			}
			// Gain that brings the loudest sample up to full scale; a peak of 8000 gives a gain of
			// about 4.1.
			float gain=32767F/peak;
			short startBlock=0;
			// Finds the onset: the first block from 2 to 87 whose scaled level rises more than
			// 1000 above the block before it. If block 5 scales to 1500 and block 4 to 200,
			// startBlock is 4 and start is 4000, so one quieter block is kept before the jump;
			// with no such jump, start stays 0.
			for(int a=2;a<88;a++)
			{
				if(blockLevels[a]*gain-blockLevels[a-1]*gain>1000)
				{
					startBlock=(short)(a-1);
					break;
				}
			}
			int start=startBlock*1000;
			// Applies the gain from the onset onward and clamps each result to the 16-bit range
			// -32768 to 32767.
			for(int a=start;a<88199;a++) recordBuffer[a]=(short)(recordBuffer[a]*gain>32767?32767:(recordBuffer[a]*gain<-32768?-32768:recordBuffer[a]*gain));
			// Moves the trimmed audio to the front. saveBuffer stays 88200 samples long, and the
			// part after 88200-start keeps the zeros of the freshly made array, so the data always
			// fills the 2 seconds the header declares.
			System.arraycopy(recordBuffer,start,saveBuffer,0,88200-start);
			// The fixed 44-byte header goes first, then the sample data.
			for(int a=0;a<44;a++) output.write(wavHeader[a]);
			output.write(toBytes(saveBuffer));
			output.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Rethrown so SaveTask records the failure and shows its error toast.
			throw e;
		}
	}

	/**
	 * Writes each sample low byte first, the little-endian order that 16-bit PCM WAV data uses;
	 * 0x1234 becomes 0x34, 0x12.
	 */
	private byte[] toBytes(short[] samples)
	{
		byte[] bytes= new byte[samples.length*2];
		int z=0;
		for(int i=0;i<samples.length-1;i++)
		{
			short value= samples[i];
			bytes[z]=(byte)(value&0xFF);
			bytes[z+1]=(byte)((value&0xFF00)>>8);
			z+=2;
		}
		return bytes;
	}

	/**
	 * A message box with a No button and an optional Yes button; withYes 0 hides Yes, and Yes
	 * passes method to onConfirmYes.
	 */
	public void showConfirmDialog(CharSequence message,int withYes,final Method method)
	{
		final Dialog dialog=new Dialog(this,R.style.myDialog)
		{
			@Override
			public void onStart()
			{
				super.onStart();
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				setContentView(R.layout.dialog_box);
				myDrums.hideSystemUi(getWindow());
			}
		};
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface objectDialogInterface)
			{
				onSimpleDismiss(objectDialogInterface);
			}
		});
		// The view lookups below depend on show() having run onStart, which sets the layout.
		dialog.show();
		TextView text=dialog.findViewById(R.id.dialog_box_text);
		Button button=dialog.findViewById(R.id.dialog_box_yes);
		if(withYes==0)
		{
			button.setVisibility(View.GONE);
		}
		text.setText(message);
		try
		{
			text.setTypeface(Typeface.createFromAsset(getAssets(),"lcd.ttf"));
			text.setShadowLayer(myDrums.density*3F,0,0,0x997FFFFF);
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
		}
		dialog.findViewById(R.id.dialog_box_no).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.dialog_box_yes).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onConfirmYes(method,dialog,v);
			}
		});
	}

	/**
	 * Lists items with one icon; a click stores the position in pickedIndex and calls method again
	 * with parentView, which is how edit gets its second call.
	 */
	private void showPickerDialog(CharSequence title,String[] items,int checkedItem,int icon,View parentView,Method method)
	{
		final Dialog dialog=new Dialog(this,R.style.myDialog)
		{
			@Override
			public void onStart()
			{
				super.onStart();
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				setContentView(R.layout.dialog_list);
			}
		};
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface objectDialogInterface)
			{
				onPickerDismiss(objectDialogInterface);
			}
		});
		dialog.findViewById(R.id.dialog_list_close).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		ListView listView=dialog.findViewById(R.id.dialog_list_list);
		TextView textView=dialog.findViewById(R.id.dialog_list_text);
		textView.setText(title);
		try
		{
			textView.setTypeface(Typeface.createFromAsset(getAssets(),"lcd.ttf"));
			textView.setShadowLayer(myDrums.density*3F,0,0,0x997FFFFF);
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
		}
		final List<String> itemList=new ArrayList<>();
		Collections.addAll(itemList,items);
		listView.setAdapter(new ArrayAdapter(this,R.layout.list_item,itemList)
		{
			@Override
			public View getView(int p,View v,ViewGroup g)
			{
				if(v==null)
				{
					v=((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item,g,false);
				}
				TextView tv=(TextView)v;
				tv.setText(itemList.get(p));
				tv.setCompoundDrawablesWithIntrinsicBounds(icon,0,0,0);
				return v;
			}
		});
		// Scrolls the list to the current choice so it is visible when the dialog opens.
		listView.setSelection(checkedItem);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView av,View v,int i,long id)
			{
				onPickerItemClick(dialog,method,parentView,av,v,i,id);
			}
		});
	}

	public void center(View v)
	{
		// Pan 100 is center; updateControls then moves the bar and label to match.
		myDrums.padPans[padIndex]=100;
		updateControls();
	}

	public void center_(View v)
	{
		// Pitch 1.0 is the neutral tuning; the rate is reset with it so playback matches.
		myDrums.padPitches[padIndex]=1f;
		myDrums.padRates[padIndex]=myDrums.padPitches[padIndex];
		updateControls();
	}

	public void clears(View v)
	{
		// Each pad's sample file name comes from the samples array at padIndex.
		getApplicationContext().deleteFile(getResources().getStringArray(R.array.samples)[padIndex]);
		// The sample id is set to 0 and the sample loader runs again, the same step load_sample
		// and SaveTask take after writing the file.
		myDrums.padSampleIds[padIndex]=0;
		new com.ralbedex.dMachine.SampleLoaderTask().execute();
		myDrums.showToast(getApplicationContext(),"Sample cleared",Toast.LENGTH_SHORT);
		updateControls();
	}

	public void close(View v)
	{
		// Restores every value from the onStart snapshot, discarding all edits made on this
		// screen, then leaves.
		myDrums.padVelocities[padIndex]=savedVolume;
		myDrums.padPans[padIndex]=savedPanning;
		myDrums.padPitches[padIndex]=savedTuning;
		myDrums.padRates[padIndex]=myDrums.padPitches[padIndex];
		myDrums.padAftertouch[padIndex]=savedLevel;
		myDrums.padEchoDelays[padIndex]=savedDelay;
		myDrums.padNames[padIndex]=savedText;
		myDrums.padSampleIds[padIndex]=savedSound;
		myDrums.padLayerTypes[padIndex]=savedEffect2;
		myDrums.padPlayModes[padIndex]=savedEffect3;
		myDrums.padSkins[padIndex]=savedLook;
		myDrums.padFontModes[padIndex]=savedFace;
		finish();
	}

	/**
	 * Called by name through reflection, so it is kept under the name "delete_file".
	 */
	@Keep
	public void delete_file(String file)
	{
		if(file==null||file.isEmpty()) return;
		// Clears the flag that onConfirmYes set just before this call.
		myDrums.overwriteConfirmed=false;
		try
		{
			if(myDrums.storageSource==2)
			{
				// A tree document is found by its name in displayNames; the matching Uri is
				// deleted and both parallel lists drop that entry.
				int folderIndex=displayNames.indexOf(file);
				DocumentFile.fromSingleUri(this,documentUris.get(folderIndex)).delete();
				displayNames.remove(folderIndex);
				documentUris.remove(folderIndex);
			}
			else
			{
				new File(myDrums.currentDir+"/"+file).delete();
			}
			// Operation 1 removes the long-clicked row; null and 0 keep the last filter and icon.
			update_list(1,null,0);
			if(suppressToast)
			{
				suppressToast=false;
				return;
			}
			myDrums.showToast(getApplicationContext(),"Deleted",Toast.LENGTH_SHORT);
		}
		catch(Exception e)
		{
			myDrums.showToast(getApplicationContext(),"Error",Toast.LENGTH_SHORT);
			e.printStackTrace();
		}
	}

	/**
	 * Works in two passes for each labelled field: with pickedIndex -1 it opens a picker whose
	 * callback is edit itself, and when the picker calls back with the same view it stores the
	 * chosen index, resets pickedIndex and refreshes the screen.
	 */
	@Keep
	public void edit(View v) throws NoSuchMethodException
	{
		if(v==findViewById(R.id.dialog_tx_sound))
		{
			if(pickedIndex==-1)
			{
				int pickedSoundOffset = myDrums.padSampleIds[padIndex] > 96 ? 8 : 0;
				String[] soundNames = appContext.getResources().getStringArray(R.array.sounds);
				int currentSoundIndex = myDrums.padSampleIds[padIndex] - pickedSoundOffset;
				// Each branch passes edit itself as the picker's callback, which is what gives
				// this method its second pass.
				Method editMethod = myPad.class.getMethod("edit", View.class);
				showPickerDialog("Select sound", soundNames, currentSoundIndex, R.drawable.icon_sample, v, editMethod);
				return;
			}
			myDrums.padSampleIds[padIndex]=pickedIndex>96?pickedIndex+8:pickedIndex;
			// The loader runs again so the new sample takes effect for this pad.
			new com.ralbedex.dMachine.SampleLoaderTask().execute();
		}
		if(v==findViewById(R.id.dialog_tx_effect2))
		{
			if(pickedIndex==-1)
			{
				String[] effect2Names = appContext.getResources().getStringArray(R.array.effect2);
				Method editMethod = myPad.class.getMethod("edit", View.class);
				showPickerDialog("Select effect", effect2Names, myDrums.padLayerTypes[padIndex], R.drawable.icon_track, v, editMethod);
				return;
			}
			myDrums.padLayerTypes[padIndex]=pickedIndex;
		}
		if(v==findViewById(R.id.dialog_tx_effect3))
		{
			if(pickedIndex==-1)
			{
				String[] effect3Names = appContext.getResources().getStringArray(R.array.effect3);
				Method editMethod = myPad.class.getMethod("edit", View.class);
				showPickerDialog("Select effect", effect3Names, myDrums.padPlayModes[padIndex], R.drawable.icon_track, v, editMethod);
				return;
			}
			myDrums.padPlayModes[padIndex]=pickedIndex;
			// A new play mode can turn tremolo or vibrato on or off, so both timers are checked
			// again.
			scheduleRateTimer();
			scheduleVolumeTimer();
		}
		if(v==findViewById(R.id.dialog_tx_look))
		{
			if(pickedIndex==-1)
			{
				String[] keyNames = appContext.getResources().getStringArray(R.array.keys);
				Method editMethod = myPad.class.getMethod("edit", View.class);
				showPickerDialog("Select pad look", keyNames, myDrums.padSkins[padIndex], R.drawable.icon_machine, v, editMethod);
				return;
			}
			myDrums.padSkins[padIndex]=pickedIndex;
		}
		if(v==findViewById(R.id.dialog_tx_face))
		{
			if(pickedIndex==-1)
			{
				String[] typefaceNames = appContext.getResources().getStringArray(R.array.typeface);
				Method editMethod = myPad.class.getMethod("edit", View.class);
				showPickerDialog("Select font", typefaceNames, myDrums.padFontModes[padIndex], R.drawable.icon_machine, v, editMethod);
				return;
			}
			myDrums.padFontModes[padIndex]=pickedIndex;
		}
		// Cleared so the next tap on any field opens its picker again.
		pickedIndex=-1;
		updateControls();
		scheduleRateTimer();
		scheduleVolumeTimer();
	}

	public void finish()
	{
		super.finish();
		// Every exit path (close, select) goes through here, so each leaves with the same exit
		// animation.
		overridePendingTransition(0,R.anim.dialog_exit);
	}

	public void imports(View v)
	{
		// Only names ending in these extensions are listed; the check lowercases the file name
		// first.
		String[] fileTypes ={".wav",".mp3",".ogg"};
		try
		{
			// load_sample is the callback that receives the chosen file name.
			Method method = myPad.class.getMethod("load_sample", String.class);
			showLoadDialog("Load sample", fileTypes, R.drawable.icon_sample, method);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Keep
	public void load_sample(String file)
	{
		try
		{
			if(myDrums.storageSource==2)
			{
				// Tree files are found through the name's index in displayNames, which stays valid
				// after fileNames is sorted.
				DocumentFile sourceDoc=DocumentFile.fromSingleUri(this,documentUris.get(displayNames.indexOf(file)));
				// Files of 262144 bytes (256 KiB) or more are refused before anything is copied.
				if(sourceDoc.length()>262143L)
				{
					myDrums.showToast(getApplicationContext(),"Sample too big",Toast.LENGTH_SHORT);
					return;
				}
				else
				{
					// The copy overwrites this pad's private sample file named in the samples
					// array.
					if(!sourceDoc.isDirectory()) copyStream(sourceDoc,DocumentFile.fromFile(new File(getApplicationContext().getFilesDir().getAbsolutePath()+"/"+getResources().getStringArray(R.array.samples)[padIndex])));
				}
			}
			else
			{
				File sourceFile = new File(myDrums.currentDir+"/"+file);
				if(sourceFile.length()>262143L)
				{
					myDrums.showToast(getApplicationContext(),"File too big",Toast.LENGTH_SHORT);
					return;
				}
				else
				{
					if(!sourceFile.isDirectory()) copyStream(DocumentFile.fromFile(sourceFile),DocumentFile.fromFile(new File(getApplicationContext().getFilesDir().getAbsolutePath()+"/"+getResources().getStringArray(R.array.samples)[padIndex])));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			myDrums.showToast(getApplicationContext(),"Load failed",Toast.LENGTH_SHORT);
			return;
		}
		// Reached only when no exception was thrown; the pad's sample id is set to 0 and the
		// loader runs again.
		myDrums.padSampleIds[padIndex]=0;
		new com.ralbedex.dMachine.SampleLoaderTask().execute();
		myDrums.showToast(getApplicationContext(),"Loaded",Toast.LENGTH_SHORT);
		updateControls();
	}


	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults)
	{
		switch(requestCode)
		{
			// 1234 is the request code that recs uses when it asks for the microphone.
			case 1234:
				if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED) try
				{
					// On a grant the recording starts at once; recs does not use its view
					// argument.
					recs(textInput);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
		}
	}

	public void plays(View v)
	{
		// Panning only lowers the far side: for velocity 0.25 and pan 150, left is
		// 0.25*(50/100)=0.125 and right stays 0.25; for pan 60, left stays 0.25 and right is
		// 0.25*0.6=0.15.
		myDrums.padGainLeft[padIndex]=myDrums.padVelocities[padIndex]*(myDrums.padPans[padIndex]<=100?1f:(200-myDrums.padPans[padIndex])/100f);
		myDrums.padGainRight[padIndex]=myDrums.padVelocities[padIndex]*(myDrums.padPans[padIndex]<100?myDrums.padPans[padIndex]/100f:1f);
		myDrums.padOutLeft[padIndex]=myDrums.padGainLeft[padIndex];
		myDrums.padOutRight[padIndex]=myDrums.padGainRight[padIndex];
		try
		{
			// Layer type 0 means use the default layer type, so case 0 is reached only when that
			// default is itself 0.
			int layerType = myDrums.padLayerTypes[padIndex] == 0 ? myDrums.defaultLayerType : myDrums.padLayerTypes[padIndex];
			switch(layerType)
			{
				case 1:
					myDrums.streamIds[padIndex] = myDrums.playPadSustained(padIndex, myDrums.padRates[padIndex], myDrums.padOutLeft[padIndex], myDrums.padOutRight[padIndex]);
					// Two echo tasks at fixed delays of 83 ms and 181 ms.
					myDrums.mainHandler.postDelayed(new com.ralbedex.dMachine.EarlyEchoTask(padIndex, myDrums.padRates[padIndex], myDrums.padOutLeft[padIndex], myDrums.padOutRight[padIndex]), 83);
					myDrums.mainHandler.postDelayed(new com.ralbedex.dMachine.LateEchoTask(padIndex, myDrums.padRates[padIndex], myDrums.padOutLeft[padIndex], myDrums.padOutRight[padIndex]), 181);
					break;
				case 2:
					myDrums.streamIds[padIndex] = myDrums.playPadSustained(padIndex, myDrums.padRates[padIndex], myDrums.padOutLeft[padIndex], myDrums.padOutRight[padIndex]);
					// Echo tasks at the pad's own delay and at twice that delay; for a delay of
					// 200 ms they run at 200 ms and 400 ms.
					myDrums.mainHandler.postDelayed(new com.ralbedex.dMachine.EarlyEchoTask(padIndex, myDrums.padRates[padIndex], myDrums.padOutLeft[padIndex], myDrums.padOutRight[padIndex]), myDrums.padEchoDelays[padIndex]);
					myDrums.mainHandler.postDelayed(new com.ralbedex.dMachine.LateEchoTask(padIndex, myDrums.padRates[padIndex], myDrums.padOutLeft[padIndex], myDrums.padOutRight[padIndex]), myDrums.padEchoDelays[padIndex] *2L);
					break;
				case 3:
					// Two streams at 60% volume each, the second 0.25% faster, so they drift
					// slightly apart.
					myDrums.streamIds[padIndex]=myDrums.playPadSustained(padIndex,myDrums.padRates[padIndex],myDrums.padOutLeft[padIndex]*0.6F,myDrums.padOutRight[padIndex]*0.6F);
					myDrums.secondaryStreamIds[padIndex]=myDrums.playPadSustained(padIndex,myDrums.padRates[padIndex]+0.0025F*myDrums.padRates[padIndex],myDrums.padOutLeft[padIndex]*0.6F,myDrums.padOutRight[padIndex]*0.6F);
					break;
				case 4:
					// The main stream plays only on the left and a second stream 2% faster plays
					// only on the right, each at 90%.
					myDrums.streamIds[padIndex]=myDrums.playPadSustained(padIndex,myDrums.padRates[padIndex],myDrums.padOutLeft[padIndex]*0.9F,0);
					myDrums.secondaryStreamIds[padIndex]=myDrums.playPadSustained(padIndex,myDrums.padRates[padIndex]+0.02F*myDrums.padRates[padIndex],0,myDrums.padOutRight[padIndex]*0.9F);
					break;
				case 0:
					myDrums.streamIds[padIndex]=myDrums.playPadSustained(padIndex,myDrums.padRates[padIndex],myDrums.padOutLeft[padIndex],myDrums.padOutRight[padIndex]);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void recs(View v)
	{
		// Without the microphone permission, the method asks for it and returns;
		// onRequestPermissionsResult calls back here once it is granted.
		if(ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.RECORD_AUDIO},1234);
			return;
		}
		Runtime.getRuntime().gc();
		if(myDrums.vibrateEnabled) try
		{
			myDrums.vibrator.vibrate(myDrums.vibrateDuration);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// The target file is this pad's sample file; SaveTask reads the name from here and clears
		// it afterwards.
		myDrums.pendingFileName=getResources().getStringArray(R.array.samples)[padIndex];
		recordPos=0;
		new RecordTask().execute();
	}

	public void select(View v)
	{
		// Keeps all edits and stores the typed name; nothing is restored from the snapshot.
		myDrums.padNames[padIndex]=textInput.getText().toString();
		finish();
	}

	/**
	 * Records two seconds of 44100 Hz mono 16-bit audio in chunks of bufferSize/2 samples while
	 * drawing one level bar per chunk.
	 */
	private class RecordTask extends AsyncTask<String,Void,Void>
	{
		@Override
		protected Void doInBackground(String... params)
		{
			try
			{
				recordBuffer=new short[44100*2];
				saveBuffer=new short[44100*2];
				bufferSize=AudioRecord.getMinBufferSize(44100,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);
				// Four floats per chunk, one level bar each, for the dialog's Display.
				waveformPoints=new float[4*(44100*2/(bufferSize/2))];
				AudioRecord recorder=new AudioRecord(MediaRecorder.AudioSource.MIC,44100,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT,bufferSize);
				short[] buffer=new short[bufferSize/2];
				recorder.startRecording();
				// The first two buffers are read and thrown away, so capture starts after them.
				recorder.read(buffer,0,bufferSize/2);
				recorder.read(buffer,0,bufferSize/2);
				for(int a=0;a<44100*2/(bufferSize/2);a++)
				{
					recorder.read(buffer,0,bufferSize/2);
					// Chunk a lands at offset a times the chunk length, so the chunks fill
					// recordBuffer in order.
					System.arraycopy(buffer,0,recordBuffer,(bufferSize/2)*a,bufferSize/2);
					for(int p=0;p<bufferSize/2;p++)
					{
						recordLevel+=(buffer[p]<0?buffer[p]*-1:buffer[p]);
					}
					recordLevel/=(bufferSize/2);
					// The handler was created with the task on the UI thread, so updateWaveform
					// runs there and can touch the dialog's views.
					handler.post(updateWaveform);
				}
				recorder.stop();
				recorder.release();
				Runtime.getRuntime().gc();
				recordFailed=false;
			}
			catch(Exception e)
			{
				// Any failure, including one creating or starting the recorder, is reported after
				// the task instead of crashing the thread.
				recordFailed=true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void n)
		{
			try
			{
				dialog.dismiss();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			if(recordFailed)
			{
				myDrums.showToast(getApplicationContext(),"Sorry, recording failed",Toast.LENGTH_SHORT);
			}
			else
			{
				// Saving runs as a separate background task once the recording dialog has closed.
				new SaveTask().execute();
			}
			myDrums.hideSystemUi(getWindow());
		}

		@Override
		protected void onPreExecute()
		{
			dialog=new Dialog(myPad.this,R.style.myRecord)
			{
				@Override
				public void onStart()
				{
					super.onStart();
					requestWindowFeature(Window.FEATURE_NO_TITLE);
					setContentView(R.layout.dialog_record);
					// Touches outside the recording dialog do not close it, so it stays up until
					// onPostExecute dismisses it.
					dialog.setCanceledOnTouchOutside(false);
					myDrums.hideSystemUi(getWindow());
				}
			};
			dialog.show();
		}

		private final Handler handler=new Handler();
		// Adds one level bar to the recording display
		private final Runnable updateWaveform=new Runnable()
		{
			public void run()
			{
				TextView display=dialog.findViewById(R.id.Display);
				// Spreads the bars over the view's width: a width of 500 px with 50 chunks gives a
				// step of 10, so bar n is drawn at x=(n+1)*10.
				int step=(int)(display.getWidth()/(44100*2F/(bufferSize/2F)));
				waveformPoints[recordPos*4]=(recordPos+1)*step;
				// Each bar is centered vertically with a half-height of recordLevel/200 dp; a
				// level of 4000 at density 2 gives 40 px above and 40 px below the middle.
				waveformPoints[recordPos*4+1]=display.getHeight()/2F-recordLevel/200F*myDrums.density;
				waveformPoints[recordPos*4+2]=(recordPos+1)*step;
				waveformPoints[recordPos*4+3]=display.getHeight()/2F+recordLevel/200F*myDrums.density;
				recordPos++;
				display.setText("");
			}
		};
	}


	private class SaveTask extends AsyncTask<String,Void,Void>
	{
		@Override
		protected Void doInBackground(String... params)
		{
			try
			{
				// The file name set by recs is cleared on both success and failure.
				writeSample(myDrums.pendingFileName);
				myDrums.pendingFileName="";
				recordFailed=false;
			}
			catch(Exception e)
			{
				myDrums.pendingFileName="";
				recordFailed=true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void n)
		{
			if(recordFailed)
			{
				myDrums.showToast(getApplicationContext(),"Cannot save or i/o error",Toast.LENGTH_SHORT);
			}
			else
			{
				myDrums.showToast(getApplicationContext(),"Saved",Toast.LENGTH_SHORT);
				// The new file takes effect the same way as a loaded one: sample id 0, then the
				// loader runs again.
				myDrums.padSampleIds[padIndex]=0;
				new com.ralbedex.dMachine.SampleLoaderTask().execute();
				myDrums.hideSystemUi(getWindow());
				updateControls();
			}
		}
	}

	private void copyStream(DocumentFile source,DocumentFile target) throws IOException
	{
		// Both streams are closed by try-with-resources; mode "wt" truncates the target, so a
		// shorter file leaves none of the old bytes behind.
		try(InputStream input=getContentResolver().openInputStream(source.getUri());
			OutputStream output=getContentResolver().openOutputStream(target.getUri(),"wt"))
		{
			byte[] buffer =new byte[4096];
			int read=0;
			while((read=input.read(buffer))>0) output.write(buffer,0,read);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Rethrown so load_sample shows "Load failed" and leaves the pad unchanged.
			throw e;
		}
	}

	private void onSimpleDismiss(DialogInterface objectDialogInterface)
	{
		myDrums.hideSystemUi(getWindow());
	}

	private void onConfirmYes(Method m,Dialog dialog,View v)
	{
		// The flag is set before the delete call, and delete_file clears it again at its start.
		myDrums.overwriteConfirmed=true;
		invokeDeleteFile(m);
		dialog.dismiss();
	}

	private void onPickerDismiss(DialogInterface objectDialogInterface)
	{
		myDrums.hideSystemUi(getWindow());
	}

	private void onPickerItemClick(Dialog dialog,Method m,View v,AdapterView av,View view,int position,long id)
	{
		// The choice is stored before the callback runs, since edit reads pickedIndex to know it
		// is on its second pass.
		pickedIndex=position;
		dialog.dismiss();
		try
		{
			// The original field view is passed so edit's view comparisons pick the right branch.
			m.invoke(this,v);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void openTreeFolder(int icon,String[] extensions,View v)
	{
		// The source is switched before the picker returns; the icon and a copy of the extensions
		// are kept for onActivityResult.
		myDrums.storageSource=2;
		pendingIcon=icon;
		try
		{
			pendingExtensions=extensions.clone();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		// 9999 is the request code that onActivityResult checks for.
		startActivityForResult(intent,9999);
	}

	private void onLoadItemClick(Dialog d,Method m,AdapterView av,View v,int i,long id)
	{
		// The dialog is closed before the callback runs, so a callback that opens another dialog
		// is not covered by this one.
		d.dismiss();
		try
		{
			m.invoke(this,fileNames.get(i));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private boolean onLoadItemLongClick(String[] extensions,AdapterView av,View v,int i,long id)
	{
		selectedIndex=i;
		boolean match=false;
		for(String extension:extensions)
		{
			// Only names with one of the dialog's extensions get the delete prompt; other rows
			// ignore long clicks.
			if(fileNames.get(i).toLowerCase().endsWith(extension)) match=true;
		}
		if(match)
		{
			myDrums.pendingFileName=fileNames.get(i);
			try
			{
				// The name to delete travels through myDrums.pendingFileName, which onConfirmYes
				// passes on.
				showConfirmDialog("Delete file?",1,myPad.class.getMethod("delete_file",String.class));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		// Returning true consumes the long click, so no normal item click follows it.
		return true;
	}

	private void selectInternalFolder(String[] extensions,int icon,View v)
	{
		myDrums.storageSource=0;
		// The app's private files directory, where the pad sample files themselves are written.
		myDrums.currentDir=getApplicationContext().getFilesDir().getAbsolutePath();
		update_list(0,extensions,icon);
	}

	private void selectExternalFolder(String[] extensions,int icon,View v)
	{
		myDrums.storageSource=1;
		try
		{
			// getExternalFilesDir can fail here; the previous directory is then kept and the list
			// is rebuilt from it.
			myDrums.currentDir=getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		update_list(0,extensions,icon);
	}

	private void invokeDeleteFile(Method m)
	{
		// Only the delete_file method is invoked; it gets the name stored by the long click in
		// pendingFileName.
		if(m.getName().equals("delete_file"))
		{
			try
			{
				m.invoke(this,myDrums.pendingFileName);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void scheduleVolumeTimer()
	{
		// A pad from 1 to 8 needs tremolo when its play mode is 1 or 3, or when it is 0 and the
		// default play mode is 1 or 3. The first such pad restarts the timer and returns; if none
		// match, the timer is cancelled below.
		for(int a=1;a<9;a++) if((myDrums.padPlayModes[a]==0&&(myDrums.defaultPlayMode==1||myDrums.defaultPlayMode==3))||myDrums.padPlayModes[a]==1||myDrums.padPlayModes[a]==3)
		{
			if(volumeTimer!=null)
			{
				volumeTimer.purge();
				volumeTimer.cancel();
				volumeTimer=null;
			}
			volumeTimer=new Timer();
			TimerTask timerTask=new TimerTask()
			{
				public void run()
				{
					try
					{
						if(levelScaled)
						{
							for(int a=1;a<9;a++) if((myDrums.padPlayModes[a]==0&&(myDrums.defaultPlayMode==1||myDrums.defaultPlayMode==3))||myDrums.padPlayModes[a]==1||myDrums.padPlayModes[a]==3)
							{
								// On alternate ticks volumes go back to the plain pan gains;
								// secondary streams of layer types 3 and 4 keep the 0.6 and 0.9
								// factors that plays uses.
								myDrums.soundPool.setVolume(myDrums.streamIds[a],myDrums.padOutLeft[a],myDrums.padOutRight[a]);
								if(myDrums.layerTypeOf(a)==3) myDrums.soundPool.setVolume(myDrums.secondaryStreamIds[a],myDrums.padOutLeft[a]*0.6F,myDrums.padOutRight[a]*0.6F);
								if(myDrums.layerTypeOf(a)==4) myDrums.soundPool.setVolume(myDrums.secondaryStreamIds[a],myDrums.padOutLeft[a]*0.9F,myDrums.padOutRight[a]*0.9F);
							}
							levelScaled=false;
						}
						else
						{
							for(int a=1;a<9;a++) if((myDrums.padPlayModes[a]==0&&(myDrums.defaultPlayMode==1||myDrums.defaultPlayMode==3))||myDrums.padPlayModes[a]==1||myDrums.padPlayModes[a]==3)
							{
								myDrums.soundPool.setVolume(myDrums.streamIds[a],myDrums.padOutLeft[a]*myDrums.tremoloLevel,myDrums.padOutRight[a]*myDrums.tremoloLevel);
								if(myDrums.layerTypeOf(a)==3) myDrums.soundPool.setVolume(myDrums.secondaryStreamIds[a],myDrums.padOutLeft[a]*0.6F*myDrums.tremoloLevel,myDrums.padOutRight[a]*0.6F*myDrums.tremoloLevel);
								if(myDrums.layerTypeOf(a)==4) myDrums.soundPool.setVolume(myDrums.secondaryStreamIds[a],myDrums.padOutLeft[a]*0.9F*myDrums.tremoloLevel,myDrums.padOutRight[a]*0.9F*myDrums.tremoloLevel);
							}
							levelScaled=true;
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			};
			// One tick every tremoloDelay ms, so a full loud-and-soft cycle takes twice that long.
			volumeTimer.scheduleAtFixedRate(timerTask,0,myDrums.tremoloDelay);
			return;
		}
		if(volumeTimer!=null)
		{
			volumeTimer.purge();
			volumeTimer.cancel();
			volumeTimer=null;
		}
	}

	private void scheduleRateTimer()
	{
		// A pad needs vibrato when its play mode is 2 or 3, or when it is 0 and the default play
		// mode is above 1; the restart and cancel logic matches the volume timer.
		for(int a=1;a<9;a++) if((myDrums.padPlayModes[a]==0&&myDrums.defaultPlayMode>1)||myDrums.padPlayModes[a]==2||myDrums.padPlayModes[a]==3)
		{
			if(rateTimer!=null)
			{
				rateTimer.purge();
				rateTimer.cancel();
				rateTimer=null;
			}
			rateTimer=new Timer();
			TimerTask timerTask=new TimerTask()
			{
				public void run()
				{
					// Nothing changes while the sensor is enabled, and rateStep also stays where
					// it is.
					if(!myDrums.sensorEnabled)
					{
						for(int a=1;a<9;a++) if((myDrums.padPlayModes[a]==0&&myDrums.defaultPlayMode>1)||myDrums.padPlayModes[a]==2||myDrums.padPlayModes[a]==3)
						{
							// With pitchTable 1.0 and vibratoLevel 5, the eight steps give about
							// 1.001, 1.091, 1.2, 1.091, 1.001, 0.909, 0.8, 0.909, one cycle around
							// the base rate.
							if(rateStep==0||rateStep==4) myDrums.padRates[a]=myDrums.pitchTable[a]+0.001F;
							if(rateStep==1||rateStep==3) myDrums.padRates[a]=myDrums.pitchTable[a]*(myDrums.vibratoLevel/55F+1);
							if(rateStep==2) myDrums.padRates[a]=myDrums.pitchTable[a]*(myDrums.vibratoLevel/25F+1);
							if(rateStep==5||rateStep==7) myDrums.padRates[a]=myDrums.pitchTable[a]*(myDrums.vibratoLevel/-55F+1);
							if(rateStep==6) myDrums.padRates[a]=myDrums.pitchTable[a]*(myDrums.vibratoLevel/-25F+1);
							// Rates are clamped to just inside 0.5 to 2.0.
							if(myDrums.padRates[a]>2) myDrums.padRates[a]=2.001F;
							if(myDrums.padRates[a]<0.5) myDrums.padRates[a]=0.501F;
							try
							{
								myDrums.soundPool.setRate(myDrums.streamIds[a],myDrums.padRates[a]);
								// Secondary streams keep the same 0.25% and 2% offsets that plays
								// gave them.
								if(myDrums.layerTypeOf(a)==3) myDrums.soundPool.setRate(myDrums.secondaryStreamIds[a],myDrums.padRates[a]+(0.0025F*myDrums.padRates[a]));
								if(myDrums.layerTypeOf(a)==4) myDrums.soundPool.setRate(myDrums.secondaryStreamIds[a],myDrums.padRates[a]+(0.02F*myDrums.padRates[a]));
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
						rateStep++;
						if(rateStep==8) rateStep=0;
					}
				}
			};
			// Eight ticks make one vibrato cycle, so a full cycle lasts vibratoDelay ms.
			rateTimer.scheduleAtFixedRate(timerTask,0,myDrums.vibratoDelay/8);
			return;
		}
		if(rateTimer!=null)
		{
			rateTimer.purge();
			rateTimer.cancel();
			rateTimer=null;
		}
	}

	public static void updateControls()
	{
		// Shows the square root of the stored velocity, the reverse of the squaring in
		// onProgressChanged: 0.25 shows 50%.
		volumeText.setText((int)Math.round(Math.sqrt(myDrums.padVelocities[padIndex])*100)+"%");
		if(myDrums.padPans[padIndex]-100==0) panningText.setText("Center");
		if(myDrums.padPans[padIndex]-100<0) panningText.setText("L "+(100-myDrums.padPans[padIndex])+"%");
		if(myDrums.padPans[padIndex]-100>0) panningText.setText((myDrums.padPans[padIndex]-100)+"% R");
		tuningText.setText((myDrums.padPitches[padIndex]<1?"-"+(100-Math.round((myDrums.padPitches[padIndex]-0.5f)*200)):"+"+Math.round((myDrums.padPitches[padIndex]-1)*100))+"%");
		levelText.setText(Math.round(myDrums.padAftertouch[padIndex]*100)+"%");
		delayText.setText(myDrums.padEchoDelays[padIndex]+"ms");
		textInput.setText(myDrums.padNames[padIndex]);
		textInput.setSelection(textInput.getText().length());
		// Applies the reverse of the offset used in edit: id 105 shows the name at position 97.
		soundText.setText(appContext.getResources().getStringArray(R.array.sounds)[myDrums.padSampleIds[padIndex]>96?myDrums.padSampleIds[padIndex]-8:myDrums.padSampleIds[padIndex]]);
		effect2Text.setText(appContext.getResources().getStringArray(R.array.effect2)[myDrums.padLayerTypes[padIndex]]);
		effect3Text.setText(appContext.getResources().getStringArray(R.array.effect3)[myDrums.padPlayModes[padIndex]]);
		lookText.setText(appContext.getResources().getStringArray(R.array.keys)[myDrums.padSkins[padIndex]]);
		try
		{
			// An index outside the typeface array shows "Default" instead of failing.
			faceText.setText(appContext.getResources().getStringArray(R.array.typeface)[myDrums.padFontModes[padIndex]]);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			faceText.setText("Default");
		}
		// For each bar the max is set before the real progress, so the value is not clipped by a
		// smaller earlier max.
		volumeBar.setProgress(0);
		volumeBar.setMax(100);
		volumeBar.setProgress((int)Math.round(Math.sqrt(myDrums.padVelocities[padIndex])*100));
		panningBar.setProgress(0);
		panningBar.setMax(200);
		panningBar.setProgress(myDrums.padPans[padIndex]);
		tuningBar.setProgress(0);
		tuningBar.setMax(200);
		// The reverse of the tuning mapping: pitch 0.75 gives (0.75-0.5)*200=50, and pitch 1.5
		// gives 150.
		tuningBar.setProgress(Math.round(myDrums.padPitches[padIndex]<=1? ((myDrums.padPitches[padIndex]-0.5f)*200):(myDrums.padPitches[padIndex]*100)));
		levelBar.setProgress(0);
		levelBar.setMax(100);
		levelBar.setProgress(Math.round(myDrums.padAftertouch[padIndex]*100));
		delayBar.setProgress(0);
		delayBar.setMax(999);
		// Stored delays run from 1 to 1000 ms, so the bar position is one less.
		delayBar.setProgress(myDrums.padEchoDelays[padIndex]-1);
	}

	/**
	 * Operation 0 rebuilds the list from the current source; 1 drops the selectedIndex row after a
	 * delete. A null extensions reuses the last extension list, and icon 0 reuses the last icon.
	 */
	@Keep
	public void update_list(int operation,String[] extensions,int icon)
	{
		// A passed icon replaces the remembered one; 0 keeps the last icon.
		final int iconId=icon==0?lastIcon:icon;
		if(extensions==null) try
		{
			extensions=lastExtensions.clone();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(operation==0)
		{
			// Every rebuild starts a new list and a new adapter, so earlier rows and positions no
			// longer apply.
			fileNames=new ArrayList<>();
			try
			{
				if(myDrums.storageSource==2)
				{
					// For a document tree, the name and Uri lists are rebuilt in listing order;
					// later lookups go by name, so the sort below does not break them.
					DocumentFile[] pickedFiles = DocumentFile.fromTreeUri(this,myDrums.treeUri).listFiles();
					displayNames.clear();
					documentUris.clear();
					for(DocumentFile pickedFile:pickedFiles)
					{
						boolean match=false;
						for(String extension:extensions)
						{
							if(pickedFile.getName().toLowerCase().endsWith(extension)) match=true;
						}
						if(match)
						{
							String name=pickedFile.getName();
							documentUris.add(pickedFile.getUri());
							fileNames.add(name);
							displayNames.add(name);
						}
					}
				}
				else
				{
					for(java.io.File file:new java.io.File(myDrums.currentDir).listFiles())
					{
						boolean match=false;
						for(String extension:extensions)
						{
							if(file.getName().toLowerCase().endsWith(extension)) match=true;
						}
						// In local folders, files named like any pad's sample file are left out,
						// so the pads' own copies are never listed.
						for(String sampleName:getResources().getStringArray(R.array.samples))
						{
							if(file.getName().equals(sampleName)) match=false;
						}
						if(match) fileNames.add(file.getName());
					}
				}
			}
			catch(Exception e)
			{
				// After an error the list still shows whatever entries were collected before it.
				myDrums.showToast(getApplicationContext(),"Error",Toast.LENGTH_SHORT);
				e.printStackTrace();
			}
			// Names are sorted alphabetically, ignoring case.
			Collections.sort(fileNames,String::compareToIgnoreCase);
			fileAdapter=new ArrayAdapter(this,R.layout.list_item,fileNames)
			{
				@Override
				public View getView(int p,View v,ViewGroup g)
				{
					if(v==null)
					{
						v=((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item,g,false);
					}
					TextView tv=(TextView)v;
					tv.setText(fileNames.get(p));
					tv.setCompoundDrawablesWithIntrinsicBounds(iconId,0,0,0);
					return v;
				}
			};
			try
			{
				fileList.setAdapter(fileAdapter);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// The chosen storage source is saved under the key "source".
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("source",myDrums.storageSource).apply();
		}
		if(operation==1)
		{
			// Relies on selectedIndex, which the long click that led to this delete set.
			fileNames.remove(selectedIndex);
			fileAdapter.notifyDataSetChanged();
		}
		// Kept for later calls that pass null extensions or icon 0, including operation 1.
		lastIcon=iconId;
		lastExtensions=extensions;
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		// Only a successful return from the tree picker started in openTreeFolder is handled; a
		// cancel changes nothing here.
		if(requestCode==9999&&resultCode== Activity.RESULT_OK&&data!=null)
		{
			myDrums.treeUri=data.getData();
			// The persistable grant keeps read and write access to the chosen tree after the app
			// restarts; the Uri is saved as a string under "treeUri".
			getContentResolver().takePersistableUriPermission(myDrums.treeUri,Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("treeUri",myDrums.treeUri.toString()).apply();
			// Rebuilds the list from the new tree with the filter and icon saved before the picker
			// opened.
			update_list(0,pendingExtensions,pendingIcon);
		}
	}
}
