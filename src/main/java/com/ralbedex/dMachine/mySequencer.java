package com.ralbedex.dMachine;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Step sequencer screen over myDrums.patternGrid. Rows 1..8 are pads and steps 1..16 are columns;
 * index 0 of the 9- and 17-long arrays is never used. A cell lives at patternGrid[pad][pattern*16
 * + step], so pattern 1 step 1 is column 17 and pattern 99 step 16 is column 1600. Cell values are
 * 0 off, 1 soft, 2 full and 3 flam.
 */
public class mySequencer extends Activity implements View.OnLongClickListener {

	//Scrolled to the bottom at start up
	private ScrollView verticalScrollView;
	
	//Use current sequencer as a track button
	private Button useButton;

	//Pattern and tempo displays
	private CheckBox lastPatternBox;
	private TextView bpmDisplay;
	private TextView patternDisplay;

	//Pad name labels
	private VerticalTextView[] seqLabels = new VerticalTextView[9];
	
	//Step buttons
	private ImageView[][] stepButtons = new ImageView[9][17]; 
	
	//Step LEDs
	private ImageView[] leds = new ImageView[17];
	
	//To keep track of the current sequencer button toggle state displayed on screen
	private int[][] buttonState = new int[9][17];
	
	//Clipboard for copy/paste
	private int[][] clipboard = new int[9][17];
	
	//To keep track of the current sequencer LED on state
	private int[] ledLit = new int[17];

	//Handlers for LED updates, pattern updates and MIDI note off
	final Handler uiHandler = new Handler();
	/**
	 * Like uiHandler, these handlers are built while the activity is constructed on the main
	 * thread, so their posts run on the UI thread. The playback thread routes every view change
	 * through them.
	 */
	final Handler patternHandler = new Handler();
	final Handler noteOffHandler = new Handler();
	
	//A runnable to run on the UI thread to update the LEDs
	final Runnable updateLedsTask = () -> updateLeds();

	//Play back control
	private boolean playingAll = false;
	/**
	 * These flags are read by the playback loop on another thread. The shown code never sets both
	 * true. Clearing both ends the loop at its next check.
	 */
	private boolean playingPattern = false;
	//The loop that plays; one that a newer start has replaced leaves at its next check
	private PlaybackTask playbackTask;

	//Current pattern displayed
	private int currentPattern = 1;

	//Step currently playing and LED step
	private int currentStep = 1;
	/**
	 * This is the step the LEDs show. It is copied from currentStep before currentStep advances,
	 * so it names the step just played.
	 */
	private int ledStep = 1;
	
	//Time between steps
	private long stepMillis;
	
	//For long click event
	private boolean skipNextToggle = false;
	
	//Refreshes the grid when the pattern advances
	final Runnable advancePatternTask = () -> {
		// Runs on the UI thread via patternHandler, because the playback thread must not touch the
		// step buttons.
		refreshGrid();
	};
	
	//Sends a MIDI note off for a pad
	private static class NoteOffTask implements Runnable {
		/**
		 * Pad row 1..8 whose MIDI note is turned off.
		 */
		private int track;
		
		NoteOffTask(int track) {
			this.track = track;
		}
		
		@Override
		public void run() {
			if(myDrums.protocol > 0) {
				// A note off is status 0x80 with the channel in the low nibble and velocity 0. For
				// example, channel 9 gives 0x89.
				myDrums.midiBuffer[0] = (byte) (0x80 | myDrums.midiChannel);
				myDrums.midiBuffer[1] = myDrums.midiNotes[track];
				myDrums.midiBuffer[2] = 0;
				try {
					myDrums.midiPacket.setData(myDrums.midiBuffer);
					myDrums.midiSocket.send(myDrums.midiPacket);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Route volume buttons to STREAM_MUSIC
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//No title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//Load the layout and go full screen
		setContentView(R.layout.sequencer);
		// Called after setContentView so the full-screen flags apply to the window that now holds
		// the layout.
		myDrums.hideSystemUi(getWindow());
		
		//Get the view that will be scrolled at start up
		verticalScrollView = (ScrollView) findViewById(R.id.sequencer);
		
		//Use button
		useButton = (Button) findViewById(R.id.dialog_sequencer_use);

		//Pattern and tempo displays
		lastPatternBox = (CheckBox)findViewById(R.id.last_pattern_box);
		bpmDisplay = (TextView)findViewById(R.id.bpm_display);
		patternDisplay = (TextView)findViewById(R.id.pat_display);
		
		//Pad name labels
		seqLabels[1] = (VerticalTextView) findViewById(R.id.text_seq1);
		seqLabels[2] = (VerticalTextView) findViewById(R.id.text_seq2);
		seqLabels[3] = (VerticalTextView) findViewById(R.id.text_seq3);
		seqLabels[4] = (VerticalTextView) findViewById(R.id.text_seq4);
		seqLabels[5] = (VerticalTextView) findViewById(R.id.text_seq5);
		seqLabels[6] = (VerticalTextView) findViewById(R.id.text_seq6);
		seqLabels[7] = (VerticalTextView) findViewById(R.id.text_seq7);
		seqLabels[8] = (VerticalTextView) findViewById(R.id.text_seq8);
		
		//Bind LEDs to xml
		leds[1] = (ImageView) findViewById(R.id.led1);
		leds[2] = (ImageView) findViewById(R.id.led2);
		leds[3] = (ImageView) findViewById(R.id.led3);
		leds[4] = (ImageView) findViewById(R.id.led4);
		leds[5] = (ImageView) findViewById(R.id.led5);
		leds[6] = (ImageView) findViewById(R.id.led6);
		leds[7] = (ImageView) findViewById(R.id.led7);
		leds[8] = (ImageView) findViewById(R.id.led8);
		leds[9] = (ImageView) findViewById(R.id.led9);
		leds[10] = (ImageView) findViewById(R.id.led10);
		leds[11] = (ImageView) findViewById(R.id.led11);
		leds[12] = (ImageView) findViewById(R.id.led12);
		leds[13] = (ImageView) findViewById(R.id.led13);
		leds[14] = (ImageView) findViewById(R.id.led14);
		leds[15] = (ImageView) findViewById(R.id.led15);
		leds[16] = (ImageView) findViewById(R.id.led16);
			
		//Bind onscreen buttons to xml
		stepButtons[1][1] = (ImageView) findViewById(R.id.seq1_1);
		stepButtons[1][2] = (ImageView) findViewById(R.id.seq1_2);
		stepButtons[1][3] = (ImageView) findViewById(R.id.seq1_3);
		stepButtons[1][4] = (ImageView) findViewById(R.id.seq1_4);
		stepButtons[1][5] = (ImageView) findViewById(R.id.seq1_5);
		stepButtons[1][6] = (ImageView) findViewById(R.id.seq1_6);
		stepButtons[1][7] = (ImageView) findViewById(R.id.seq1_7);
		stepButtons[1][8] = (ImageView) findViewById(R.id.seq1_8);
		stepButtons[1][9] = (ImageView) findViewById(R.id.seq1_9);
		stepButtons[1][10] = (ImageView) findViewById(R.id.seq1_10);
		stepButtons[1][11] = (ImageView) findViewById(R.id.seq1_11);
		stepButtons[1][12] = (ImageView) findViewById(R.id.seq1_12);
		stepButtons[1][13] = (ImageView) findViewById(R.id.seq1_13);
		stepButtons[1][14] = (ImageView) findViewById(R.id.seq1_14);
		stepButtons[1][15] = (ImageView) findViewById(R.id.seq1_15);
		stepButtons[1][16] = (ImageView) findViewById(R.id.seq1_16);
		
		stepButtons[2][1] = (ImageView) findViewById(R.id.seq2_1);
		stepButtons[2][2] = (ImageView) findViewById(R.id.seq2_2);
		stepButtons[2][3] = (ImageView) findViewById(R.id.seq2_3);
		stepButtons[2][4] = (ImageView) findViewById(R.id.seq2_4);
		stepButtons[2][5] = (ImageView) findViewById(R.id.seq2_5);
		stepButtons[2][6] = (ImageView) findViewById(R.id.seq2_6);
		stepButtons[2][7] = (ImageView) findViewById(R.id.seq2_7);
		stepButtons[2][8] = (ImageView) findViewById(R.id.seq2_8);
		stepButtons[2][9] = (ImageView) findViewById(R.id.seq2_9);
		stepButtons[2][10] = (ImageView) findViewById(R.id.seq2_10);
		stepButtons[2][11] = (ImageView) findViewById(R.id.seq2_11);
		stepButtons[2][12] = (ImageView) findViewById(R.id.seq2_12);
		stepButtons[2][13] = (ImageView) findViewById(R.id.seq2_13);
		stepButtons[2][14] = (ImageView) findViewById(R.id.seq2_14);
		stepButtons[2][15] = (ImageView) findViewById(R.id.seq2_15);
		stepButtons[2][16] = (ImageView) findViewById(R.id.seq2_16);

		stepButtons[3][1] = (ImageView) findViewById(R.id.seq3_1);
		stepButtons[3][2] = (ImageView) findViewById(R.id.seq3_2);
		stepButtons[3][3] = (ImageView) findViewById(R.id.seq3_3);
		stepButtons[3][4] = (ImageView) findViewById(R.id.seq3_4);
		stepButtons[3][5] = (ImageView) findViewById(R.id.seq3_5);
		stepButtons[3][6] = (ImageView) findViewById(R.id.seq3_6);
		stepButtons[3][7] = (ImageView) findViewById(R.id.seq3_7);
		stepButtons[3][8] = (ImageView) findViewById(R.id.seq3_8);
		stepButtons[3][9] = (ImageView) findViewById(R.id.seq3_9);
		stepButtons[3][10] = (ImageView) findViewById(R.id.seq3_10);
		stepButtons[3][11] = (ImageView) findViewById(R.id.seq3_11);
		stepButtons[3][12] = (ImageView) findViewById(R.id.seq3_12);
		stepButtons[3][13] = (ImageView) findViewById(R.id.seq3_13);
		stepButtons[3][14] = (ImageView) findViewById(R.id.seq3_14);
		stepButtons[3][15] = (ImageView) findViewById(R.id.seq3_15);
		stepButtons[3][16] = (ImageView) findViewById(R.id.seq3_16);

		stepButtons[4][1] = (ImageView) findViewById(R.id.seq4_1);
		stepButtons[4][2] = (ImageView) findViewById(R.id.seq4_2);
		stepButtons[4][3] = (ImageView) findViewById(R.id.seq4_3);
		stepButtons[4][4] = (ImageView) findViewById(R.id.seq4_4);
		stepButtons[4][5] = (ImageView) findViewById(R.id.seq4_5);
		stepButtons[4][6] = (ImageView) findViewById(R.id.seq4_6);
		stepButtons[4][7] = (ImageView) findViewById(R.id.seq4_7);
		stepButtons[4][8] = (ImageView) findViewById(R.id.seq4_8);
		stepButtons[4][9] = (ImageView) findViewById(R.id.seq4_9);
		stepButtons[4][10] = (ImageView) findViewById(R.id.seq4_10);
		stepButtons[4][11] = (ImageView) findViewById(R.id.seq4_11);
		stepButtons[4][12] = (ImageView) findViewById(R.id.seq4_12);
		stepButtons[4][13] = (ImageView) findViewById(R.id.seq4_13);
		stepButtons[4][14] = (ImageView) findViewById(R.id.seq4_14);
		stepButtons[4][15] = (ImageView) findViewById(R.id.seq4_15);
		stepButtons[4][16] = (ImageView) findViewById(R.id.seq4_16);

		stepButtons[5][1] = (ImageView) findViewById(R.id.seq5_1);
		stepButtons[5][2] = (ImageView) findViewById(R.id.seq5_2);
		stepButtons[5][3] = (ImageView) findViewById(R.id.seq5_3);
		stepButtons[5][4] = (ImageView) findViewById(R.id.seq5_4);
		stepButtons[5][5] = (ImageView) findViewById(R.id.seq5_5);
		stepButtons[5][6] = (ImageView) findViewById(R.id.seq5_6);
		stepButtons[5][7] = (ImageView) findViewById(R.id.seq5_7);
		stepButtons[5][8] = (ImageView) findViewById(R.id.seq5_8);
		stepButtons[5][9] = (ImageView) findViewById(R.id.seq5_9);
		stepButtons[5][10] = (ImageView) findViewById(R.id.seq5_10);
		stepButtons[5][11] = (ImageView) findViewById(R.id.seq5_11);
		stepButtons[5][12] = (ImageView) findViewById(R.id.seq5_12);
		stepButtons[5][13] = (ImageView) findViewById(R.id.seq5_13);
		stepButtons[5][14] = (ImageView) findViewById(R.id.seq5_14);
		stepButtons[5][15] = (ImageView) findViewById(R.id.seq5_15);
		stepButtons[5][16] = (ImageView) findViewById(R.id.seq5_16);

		stepButtons[6][1] = (ImageView) findViewById(R.id.seq6_1);
		stepButtons[6][2] = (ImageView) findViewById(R.id.seq6_2);
		stepButtons[6][3] = (ImageView) findViewById(R.id.seq6_3);
		stepButtons[6][4] = (ImageView) findViewById(R.id.seq6_4);
		stepButtons[6][5] = (ImageView) findViewById(R.id.seq6_5);
		stepButtons[6][6] = (ImageView) findViewById(R.id.seq6_6);
		stepButtons[6][7] = (ImageView) findViewById(R.id.seq6_7);
		stepButtons[6][8] = (ImageView) findViewById(R.id.seq6_8);
		stepButtons[6][9] = (ImageView) findViewById(R.id.seq6_9);
		stepButtons[6][10] = (ImageView) findViewById(R.id.seq6_10);
		stepButtons[6][11] = (ImageView) findViewById(R.id.seq6_11);
		stepButtons[6][12] = (ImageView) findViewById(R.id.seq6_12);
		stepButtons[6][13] = (ImageView) findViewById(R.id.seq6_13);
		stepButtons[6][14] = (ImageView) findViewById(R.id.seq6_14);
		stepButtons[6][15] = (ImageView) findViewById(R.id.seq6_15);
		stepButtons[6][16] = (ImageView) findViewById(R.id.seq6_16);

		stepButtons[7][1] = (ImageView) findViewById(R.id.seq7_1);
		stepButtons[7][2] = (ImageView) findViewById(R.id.seq7_2);
		stepButtons[7][3] = (ImageView) findViewById(R.id.seq7_3);
		stepButtons[7][4] = (ImageView) findViewById(R.id.seq7_4);
		stepButtons[7][5] = (ImageView) findViewById(R.id.seq7_5);
		stepButtons[7][6] = (ImageView) findViewById(R.id.seq7_6);
		stepButtons[7][7] = (ImageView) findViewById(R.id.seq7_7);
		stepButtons[7][8] = (ImageView) findViewById(R.id.seq7_8);
		stepButtons[7][9] = (ImageView) findViewById(R.id.seq7_9);
		stepButtons[7][10] = (ImageView) findViewById(R.id.seq7_10);
		stepButtons[7][11] = (ImageView) findViewById(R.id.seq7_11);
		stepButtons[7][12] = (ImageView) findViewById(R.id.seq7_12);
		stepButtons[7][13] = (ImageView) findViewById(R.id.seq7_13);
		stepButtons[7][14] = (ImageView) findViewById(R.id.seq7_14);
		stepButtons[7][15] = (ImageView) findViewById(R.id.seq7_15);
		stepButtons[7][16] = (ImageView) findViewById(R.id.seq7_16);

		stepButtons[8][1] = (ImageView) findViewById(R.id.seq8_1);
		stepButtons[8][2] = (ImageView) findViewById(R.id.seq8_2);
		stepButtons[8][3] = (ImageView) findViewById(R.id.seq8_3);
		stepButtons[8][4] = (ImageView) findViewById(R.id.seq8_4);
		stepButtons[8][5] = (ImageView) findViewById(R.id.seq8_5);
		stepButtons[8][6] = (ImageView) findViewById(R.id.seq8_6);
		stepButtons[8][7] = (ImageView) findViewById(R.id.seq8_7);
		stepButtons[8][8] = (ImageView) findViewById(R.id.seq8_8);
		stepButtons[8][9] = (ImageView) findViewById(R.id.seq8_9);
		stepButtons[8][10] = (ImageView) findViewById(R.id.seq8_10);
		stepButtons[8][11] = (ImageView) findViewById(R.id.seq8_11);
		stepButtons[8][12] = (ImageView) findViewById(R.id.seq8_12);
		stepButtons[8][13] = (ImageView) findViewById(R.id.seq8_13);
		stepButtons[8][14] = (ImageView) findViewById(R.id.seq8_14);
		stepButtons[8][15] = (ImageView) findViewById(R.id.seq8_15);
		stepButtons[8][16] = (ImageView) findViewById(R.id.seq8_16);

		//Initialize button grid
		for(int s = 1;s < 17;s++) {
			for(int p = 1;p < 9;p++) {
				buttonState[p][s] = 0;
			}	
		}
		
		//Set long click listener on all the buttons
		for(int s = 1;s < 17;s++) {
			for(int p = 1;p < 9;p++) {
				// A long press places a flam (value 3); see onLongClick and skipNextToggle.
				stepButtons[p][s].setOnLongClickListener(this);
			}	
		}
	}

	@Override
	public void onStart() {
		super.onStart();	

		//Dialog text and text inputs will be LCD font
		final TextView use_text = (TextView)findViewById(R.id.dialog_sequencer_text);
		Typeface lcdFont  = Typeface.createFromAsset(getAssets(), "lcd.ttf");

		//If we encounter problems of any kind, we will recover gracefully with standard fonts
		try {
			use_text.setTypeface(lcdFont);
			patternDisplay.setTypeface(lcdFont);
			bpmDisplay.setTypeface(lcdFont);
			use_text.setShadowLayer(3 * myDrums.density, 0, 0,  0x9977FFFF);
			bpmDisplay.setShadowLayer(3 * myDrums.density, 0, 0,  0x9977FFFF);
			patternDisplay.setShadowLayer(3 * myDrums.density, 0, 0,  0x9977FFFF);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//Force scroll to bottom
		verticalScrollView.post(() -> scrollDown());
		
		//In case they changed labels name last time - get names for sequencer labels
		for(int i = 1;i < 9;i++) {
			// Labels are re-read on every start, so a pad renamed elsewhere shows here on return.
			seqLabels[i].setText(myDrums.padNames[i]);
		}
		
		//Load pattern data stored in memory, if there is any
		if(myDrums.noteTimes[0] == 1) {
			//Get tempo
			myDrums.tempo = (int)myDrums.noteTypes[0];
			//Out of range tempo is reset to 120 BPM
			if(myDrums.tempo > 250 || myDrums.tempo < 30) {
				// A stored tempo outside 30..250 falls back to 120 rather than being clamped,
				// unlike the entry and +/- paths.
				myDrums.tempo = 120;	
			} 
			//Get loop bars
			myDrums.loopBars = (int)myDrums.noteVelocities[0];
			// 0 means no loop end, so playback runs through all 99 patterns.
			if(myDrums.loopBars > 99 || myDrums.loopBars < 0) {
				//Bad values can safely be replaced with 0
				myDrums.loopBars = 0;
			}
			//Start at 1 not 0 since 0 is tempo data
			for(int i = 1;i < 1000;i++) {
				//Step index field has value greater than 2?
				if(myDrums.noteTypes[i] > 2) {
					//We can get the row from the pitch
					int p;		
					//Search the rows for the pitch
					for(p = 1;p < 9 && myDrums.notePitches[i] != myDrums.pitchTable[p];p++) {
					}
					//We can find the step index from the step index field
					if(p > 0) {
						// The stored velocity encodes the cell value: 0.50 gives 1, 1.00 gives 2,
						// 0.75 gives 3, and any other velocity leaves the cell untouched. The
						// column is noteTypes[i] itself, so 35 is pattern 2 step 3.
						if(myDrums.noteVelocities[i] == 0.50f) {
							//If it's a 1
							myDrums.patternGrid[p][(int)myDrums.noteTypes[i]] = 1;
						}
						if(myDrums.noteVelocities[i] == 1.00f) {
							//If it's a 2
							myDrums.patternGrid[p][(int)myDrums.noteTypes[i]] = 2;
						}
						if(myDrums.noteVelocities[i] == 0.75f) {
							//If it's a 3
							myDrums.patternGrid[p][(int)myDrums.noteTypes[i]] = 3;
						}
					} 
				}
			}
		}		
		//Show tempo and work out the step time
		bpmDisplay.setText(""+myDrums.tempo);
		// One step is a sixteenth note, a quarter of the 60000 ms beat. For example, 120 BPM gives
		// 125 ms, 30 BPM gives 500 ms and 250 BPM gives 60 ms.
		stepMillis = (long)(15000.0f / myDrums.tempo);
		
		//Set default pattern to 1
		currentPattern = 1;
		
		//Sets button grid for the current pattern 
		//(which can vary from 1 to 99)
		refreshGrid();

	}

	@Override
	public void finish() {
		//Close the activity using the window animation for dialog boxes
		super.finish();

		// This must follow super.finish so the dialog exit animation replaces the default close
		// transition.
		overridePendingTransition(0, R.anim.dialog_exit);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		//Turn off any running task
		playingAll = false;
		// Clearing both flags lets the playback thread leave its loop, so it does not keep
		// sounding while the screen is hidden.
		playingPattern = false;		
	}

	@Override
	public void onDestroy() { 
		super.onDestroy();
		//Turn off any running task
		playingAll = false;
		playingPattern = false;
	}

	//Dismiss listener for dialog box
	private void onBoxDismissed(DialogInterface dialog) {
		// Showing a dialog can bring the system bars back, so full screen is restored when it
		// closes.
		myDrums.hideSystemUi(getWindow());
	}
	
	//Dismiss listener for input box
    private void onInputDismissed(DialogInterface dialog) {
		myDrums.hideSystemUi(getWindow());
	}

	private void onMenuDismissed(DialogInterface dialog) {
		myDrums.hideSystemUi(getWindow());
	}	
	
	//Set action to take if the user clicks "Yes"
	private void confirmAndInvoke(Method method, Dialog dialog, View view) {
		//They pushed Yes, so set global flag to tell called method
		//that overwrite is confirmed
		myDrums.overwriteConfirmed = true;
		//Now go on with the method
		invokeByName(method);
		// The flag is set before the call so the target method takes the confirmed branch. The
		// target method resets it.
		dialog.dismiss();
	}

	//Dialog control for user input
	public void showInputDialog(final CharSequence message, int inputType, CharSequence editText, final Method method) {
		// The layout is set in onStart, which runs inside show(). The findViewById calls below
		// therefore only find views after show().
		final Dialog inputDialog = new Dialog(mySequencer.this,R.style.myDialog) {
			@Override
	        public void onStart() {
				super.onStart();
				//No title
				this.requestWindowFeature(Window.FEATURE_NO_TITLE);
				//Text box for user input
				setContentView(R.layout.dialog_input);
				myDrums.hideSystemUi(this.getWindow());
			}
		};
	    inputDialog.setOnDismissListener(dl -> onInputDismissed(dl));
   		inputDialog.show();
   		//Get the title text
	    final TextView input_text = inputDialog.findViewById(R.id.dialog_input_text);
	    //Get the user input field
	    final EditText input_field = inputDialog.findViewById(R.id.dialog_input_input);
	    //Set input type
	    if(inputType == 0) {
	    	//Integer
	    	input_field.setInputType(InputType.TYPE_CLASS_NUMBER);	
	    }
	    if(inputType == 1) {
	    	//Number NUMBER_FLAG_SIGNED
	    	input_field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);	
	    }
	    if(inputType == 2) {
	    	//Number NUMBER_FLAG_DECIMAL
	    	input_field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);	
	    }
	    if(inputType == 3) {
	    	//Number NUMBER_FLAG_DECIMAL | NUMBER_FLAG_SIGNED
	    	input_field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
	    			| InputType.TYPE_NUMBER_FLAG_SIGNED);	
	    }
	    if(inputType == 4) {
	    	//Text TYPE_TEXT_FLAG_NO_SUGGESTIONS
	    	input_field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);	
	    }
		//Display the annotation passed in when dialog is called
		input_text.setText(message);
		//Pre-load dialog edit text with passed in text
		input_field.setText(editText);
		//Also set hint, same as annotation
		input_field.setHint(message);
		//Set cursor at end of text
		input_field.setSelection(input_field.getText().length());
		//Set typeface and shadow layer colour
		Typeface lcdFont  = Typeface.createFromAsset(getAssets(), "lcd.ttf");
		//On failure we keep the standard fonts
		try {
		    //For aesthetics override font
			input_text.setTypeface(lcdFont);
			//Colour specifies RGB and transparency of shadow
			input_text.setShadowLayer(3 * myDrums.density, 0, 0,  0x9977FFFF);
		} catch (Exception e) {
			//Nothing to do here, will keep standard font set
			e.printStackTrace();
		}
		try {
		    //For aesthetics override font
			input_field.setTypeface(lcdFont);
			//Colour specifies RGB and transparency of shadow
			input_field.setShadowLayer(3 * myDrums.density, 0, 0,  0x9977FFFF);
		} catch (Exception e) {
			//Nothing to do here, will keep standard font set
			e.printStackTrace();
		}
		//Set up buttons
		final Button input_yes_button = inputDialog.findViewById(R.id.dialog_input_yes);
		//If the user pushes return, treat that as "yes"
		input_field.setOnEditorActionListener((v, i, e) -> {
        	//If the event is a key event on the "enter" button
        	if ((e != null) && (e.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
        		//Pass event
        		input_yes_button.performClick();
        	}
            // Returning false leaves the editor's default action handling in place after Enter has
            // triggered Yes.
            return false;
         });		
 		//Get the No button
		Button dialog_no_button = inputDialog.findViewById(R.id.dialog_input_no);
		//Set "no" click listener
		dialog_no_button.setOnClickListener(v -> {
			inputDialog.dismiss();	
		});
		//Set "yes" click listener
		input_yes_button.setOnClickListener(v -> {
			submitInput(input_field, method, inputDialog, v);
		});
	}
	
	/**
	 * pendingFileName is the shared hand-off buffer. The target method sees it non-empty, uses it
	 * and clears it. If the user submits an empty field, the target method opens the dialog again.
	 */
	private void submitInput(EditText input_field, final Method method, Dialog dialog, View view) {
		//Get user input from dialog box
		myDrums.pendingFileName = input_field.getText().toString();
		//Now go on with the method
		invokeByName(method);
		dialog.dismiss();	
	}

	//To call methods passed in by name
	private void invokeByName(Method method) {		
		//Only the methods known here are called, each with the view it expects
		String methodName = method.getName();
		// Only these four names are dispatched; any other Method passed in is ignored without a
		// message. Each name gets the argument its signature expects.
		if(methodName.equals("select")) {
			try {
				method.invoke(this, useButton);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(methodName.equals("clear_all")) {
			try {
				// clear_all takes no parameters, so a null argument array is passed.
				method.invoke(this, (Object[])null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(methodName.equals("enter_p")) {
			try {
				method.invoke(this, patternDisplay);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(methodName.equals("enter_b")) {
			try {
				method.invoke(this, bpmDisplay);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//Dialog control for yes/no
	public void showConfirmDialog(final CharSequence message, int showOkButton, final Method method) {
		final Dialog sequencerDialog = new Dialog(mySequencer.this,R.style.myDialog) {
			@Override
   	        public void onStart() {
   	            super.onStart();
   	         	//No title
   	            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
   	         	//Yes/no dialog box
   	         	setContentView(R.layout.dialog_box);
   	         	myDrums.hideSystemUi(this.getWindow());
   	        }
		};
	    sequencerDialog.setOnDismissListener(dl -> onBoxDismissed(dl));
	    sequencerDialog.show();
	    //Get the title text
	    final TextView confirm_text = sequencerDialog.findViewById(R.id.dialog_box_text);
		Button dialog_yes_button = sequencerDialog.findViewById(R.id.dialog_box_yes);
	    //Check if we need to show a confirm button or not
	    if(showOkButton == 0) {
	    	// With 0 only the No button remains, and the dialog acts as a message box.
	    	dialog_yes_button.setVisibility(View.GONE);
	    }
		//Display the string passed in when dialog is called
		confirm_text.setText(message);
		//Set typeface and shadow layer colour, keeping the standard font on failure
		try {
			Typeface lcdFont  = Typeface.createFromAsset(getAssets(), "lcd.ttf");
		    //For aesthetics override font
			confirm_text.setTypeface(lcdFont);
			//Colour specifies RGB and transparency of shadow
			confirm_text.setShadowLayer(3 * myDrums.density, 0, 0,  0x9977FFFF);
		} catch (Exception e) {
			//Nothing to do here, will keep standard font set
			e.printStackTrace();
		}
		//Get the No button
		Button dialog_no_button = sequencerDialog.findViewById(R.id.dialog_box_no);
		//Set "no" click listener
		dialog_no_button.setOnClickListener(v -> {
			sequencerDialog.dismiss();	
		});
		//Set "yes" click listener
		dialog_yes_button.setOnClickListener(v -> {
			confirmAndInvoke(method, sequencerDialog, v);
		});
	}
	
	@Keep
	public void enter_p(View view) {
		// An empty buffer means this is the first call, so ask for input. The dialog's Yes stores
		// the text and calls this method again.
		String patternString = myDrums.pendingFileName;
		if(patternString.isEmpty()) {
			//No input, throw up a dialog
			try {
				showInputDialog("Enter Pattern", 0, ""+currentPattern,  mySequencer.class.getMethod("enter_p", View.class));			
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			//We have some input
			int patternNumber = 1;
			try {	
				// Integer.decode also accepts hex such as "0x10". Unparseable text leaves 1. The
				// result is clamped to 1..99.
				patternNumber = Integer.decode(patternString);
			} catch (NumberFormatException nfe){
				//Do nothing, we have given 1
			}
			//If pattern > 99 reset to 99
			if(patternNumber > 99) {
				patternNumber = 99;
			}
			//If pattern < 1 reset to 1
			if(patternNumber < 1) {
				patternNumber = 1;
			}
			currentPattern = patternNumber;
			patternDisplay.setText(""+currentPattern);
			refreshGrid();
			//Clear pendingFileName
			myDrums.pendingFileName = "";
		}
	}
	
	
	@Keep
	public void enter_b(View view) {
		String tempoString = myDrums.pendingFileName;
		if(tempoString.isEmpty()) {
			//No input, throw up a dialog
			try {
				showInputDialog("Enter BPM", 0, ""+myDrums.tempo,  mySequencer.class.getMethod("enter_b", View.class));			
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			//We have some input
			int tempoInt = 120;
			try {	
				// Unparseable text gives 120. The value is then clamped to 30..250, so stepMillis
				// stays within 60..500 ms.
				tempoInt = Integer.decode(tempoString);
			} catch (NumberFormatException nfe){
				//Do nothing, we have given 120
			}
			//If tempo > 250 reset to 250
			if(tempoInt > 250) {
				tempoInt = 250;
			}
			//If tempo < 30 reset to 30 BPM
			if(tempoInt < 30) {
				tempoInt = 30;
			}
			myDrums.tempo = tempoInt;
			stepMillis = (long)(15000.0f / myDrums.tempo);
			bpmDisplay.setText(""+myDrums.tempo);
			//Clear pendingFileName
			myDrums.pendingFileName = "";
		}
	}
	
	/**
	 * Redraws only buttons whose cached state differs from the stored cell, so unchanged buttons
	 * are not reloaded. A cell value outside 0..3 leaves its button as it was.
	 */
	public void refreshGrid() {
		//Updates the status for the current pattern
		for(int s = 1;s < 17;s++) {
			for(int p = 1;p < 9;p++) {
				// For example, pattern 3 step 5 reads column 53.
				if(myDrums.patternGrid[p][currentPattern*16 + s] == 0) {
					//Update display if needed
					if(buttonState[p][s] != 0) {
						stepButtons[p][s].setImageResource(R.drawable.btn);
						buttonState[p][s] = 0;
					}
				}
				if(myDrums.patternGrid[p][currentPattern*16 + s] == 1) {
					//Update display if needed
					if(buttonState[p][s] != 1) {
						stepButtons[p][s].setImageResource(R.drawable.btnl);
						buttonState[p][s] = 1;
					}
				}
				if(myDrums.patternGrid[p][currentPattern*16 + s] == 2) {
					//Update display if needed
					if(buttonState[p][s] != 2) {
						stepButtons[p][s].setImageResource(R.drawable.btnh);
						buttonState[p][s] = 2;
					}
				}
				if(myDrums.patternGrid[p][currentPattern*16 + s] == 3) {
					//Update display if needed
					if(buttonState[p][s] != 3) {
						stepButtons[p][s].setImageResource(R.drawable.btnf);
						buttonState[p][s] = 3;
					}
				}
			}	
		}
		//Update display if needed
		if(myDrums.loopBars == currentPattern) {
			// The box is ticked only when the shown pattern is the loop end.
			lastPatternBox.setChecked(true);
		} else {
			lastPatternBox.setChecked(false);
		}
		//Update displayed pattern number
		patternDisplay.setText(""+currentPattern);
	}
	
	/**
	 * Runs the timing loop on a pool thread. It shares currentStep, currentPattern and stepMillis
	 * with the UI thread through plain fields.
	 */
	private class PlaybackTask extends AsyncTask<String, Integer, Void> {
		//Time the current step started
		long lastTickMillis;
		//Used to determine what to do for MIDI note off
		boolean[] noteSounding = new boolean[9];
		//To re-sound the note if Flam was used on this step
		boolean reTrigger = false;
		
		/**
		 * Each pass plays one step for all 8 pads, then advances step and pattern, then waits out
		 * the step time.
		 */
		protected Void playLoop(String...arg0)
		{
			//Make this the highest priority thread!
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			//Start the loop
			while((playingPattern || playingAll) && playbackTask == this) {
				//Poll the time
				lastTickMillis = System.currentTimeMillis();
				//For all sounds in the bank, unless user has hit stop.
				for(int sound = 1;sound < 9;sound++) {
		   			// Notes started on the previous step get their MIDI note off here, before this
		   			// step's notes start. They therefore last exactly one step.
		   			if(noteSounding[sound] == true) {
		   				//Send MIDI out if necessary
						if(myDrums.protocol > 0) {
							//Send note off message
							myDrums.midiBuffer[0] = (byte) (0x80 | myDrums.midiChannel);
							myDrums.midiBuffer[1] = myDrums.midiNotes[sound];
							myDrums.midiBuffer[2] = 0;
							try {
								myDrums.midiPacket.setData(myDrums.midiBuffer);
								myDrums.midiSocket.send(myDrums.midiPacket);
							} catch (Exception ex) {
								ex.printStackTrace();
							}	
						} 
						//Clear that note sounding
						noteSounding[sound] = false;
		   			}
		   			//Reset this just in case we never get set to 3 below
			   		reTrigger = false;
					//Play the step sound
					if(myDrums.patternGrid[sound][currentPattern*16 + currentStep] == 1) {
						//Change the stereo gain and volume for this sound 				
						myDrums.padGainLeft[sound] = myDrums.padVelocities[sound] * ((myDrums.padPans[sound] <= 100) ? 1.0f : ((200 - myDrums.padPans[sound]) / 100.0f)) * 0.5f;
						// For pans from 0 to 200 with 100 as centre, the near side stays at full
						// gain and the far side falls linearly. Pan 150 gives left 0.5 and right
						// 1.0; pan 50 gives left 1.0 and right 0.5. Soft steps then scale both
						// sides by 0.5.
						myDrums.padGainRight[sound] = myDrums.padVelocities[sound] *  ((myDrums.padPans[sound] < 100) ? (myDrums.padPans[sound] / 100.0f) : 1.0f) * 0.5f;
					} else {
						if(myDrums.patternGrid[sound][currentPattern*16 + currentStep] == 2) {
							//Change the stereo gain and volume for this sound 				
							myDrums.padGainLeft[sound] = myDrums.padVelocities[sound] * ((myDrums.padPans[sound] <= 100) ? 1.0f : ((200 - myDrums.padPans[sound]) / 100.0f));
							myDrums.padGainRight[sound] = myDrums.padVelocities[sound] * ((myDrums.padPans[sound] < 100) ? (myDrums.padPans[sound] / 100.0f) : 1.0f);
						} else {
							// Flams scale by 0.75 and also set reTrigger for a second hit half a
							// step later.
							if(myDrums.patternGrid[sound][currentPattern*16 + currentStep] == 3) {
								//Re-trigger at double the speed
								reTrigger = true;
								//Change the stereo gain and volume for this sound 				
								myDrums.padGainLeft[sound] = myDrums.padVelocities[sound] * ((myDrums.padPans[sound] <= 100) ? 1.0f : ((200 - myDrums.padPans[sound]) / 100.0f)) * 0.75f;
								myDrums.padGainRight[sound] = myDrums.padVelocities[sound] * ((myDrums.padPans[sound] < 100) ? (myDrums.padPans[sound] / 100.0f) : 1.0f) * 0.75f;
							}
						}
					}
					//They may have clicked on a step but no sound on this row...
					if(myDrums.patternGrid[sound][currentPattern*16 + currentStep] != 0) {
						//Apply the master volume
						myDrums.padOutLeft[sound] = myDrums.padGainLeft[sound] * myDrums.masterVolume;
						// The pad gain is scaled by the master volume here; padOut is what every
						// layer case below plays.
						myDrums.padOutRight[sound] = myDrums.padGainRight[sound] * myDrums.masterVolume;
						try {
							//Get the layer type for this particular sound
				   			int layerType = myDrums.padLayerTypes[sound];
				   			//If sound is default then re-set it to the current default
				   			if(layerType == 0) {
				   				// A pad layer type of 0 means use the shared default type.
				   				layerType = myDrums.defaultLayerType;
				   			}
				   			switch(layerType) {
				   				case 0:
				   					//Single layer
				   					//Play the sound, no choking, only sustained pads. gain determined by velocity
				   					myDrums.streamIds[sound] = myDrums.playPadSustained(sound, myDrums.padRates[sound], myDrums.padOutLeft[sound], myDrums.padOutRight[sound]);
				   					// The retrigger is half the step time; at 120 BPM that is 62
				   					// ms.
				   					if(reTrigger) {
				   						//Do the same sound again half a step length later
				   						myDrums.mainHandler.postDelayed(new com.ralbedex.dMachine.UnscaledEchoTask(sound, myDrums.padRates[sound], myDrums.padOutLeft[sound], myDrums.padOutRight[sound]), (stepMillis/2));
				   					}
				   					break;
				   				case 1:
				   					//Triple flam
				   					//Play the sound, no choking, only sustained pads. gain determined by velocity
				   					myDrums.streamIds[sound] = myDrums.playPadSustained(sound, myDrums.padRates[sound], myDrums.padOutLeft[sound], myDrums.padOutRight[sound]);
				   					if(reTrigger) {
				   						//Do the same sound again half a step later
				   						myDrums.mainHandler.postDelayed(new com.ralbedex.dMachine.UnscaledEchoTask(sound, myDrums.padRates[sound], myDrums.padOutLeft[sound], myDrums.padOutRight[sound]), (stepMillis/2));
				   					}
									//Play the sound again after 83 ms
				   					myDrums.mainHandler.postDelayed(new com.ralbedex.dMachine.EarlyEchoTask(sound, myDrums.padRates[sound], myDrums.padOutLeft[sound], myDrums.padOutRight[sound]), 83);
									//Play the sound again after 181 ms
				   					myDrums.mainHandler.postDelayed(new com.ralbedex.dMachine.LateEchoTask(sound, myDrums.padRates[sound], myDrums.padOutLeft[sound], myDrums.padOutRight[sound]), 181);
				   					break; 
				   				case 2:
				   					//Flam
				   					//Play the sound, no choking, only sustained pads. gain determined by velocity
				   					myDrums.streamIds[sound] = myDrums.playPadSustained(sound, myDrums.padRates[sound], myDrums.padOutLeft[sound], myDrums.padOutRight[sound]);
				   					if(reTrigger) {
				   						//Do the same sound again half a step later
				   						myDrums.mainHandler.postDelayed(new com.ralbedex.dMachine.UnscaledEchoTask(sound, myDrums.padRates[sound], myDrums.padOutLeft[sound], myDrums.padOutRight[sound]), (stepMillis/2));
				   					}
				   					//Get echo delay for pad and use it
				   					myDrums.mainHandler.postDelayed(new com.ralbedex.dMachine.EarlyEchoTask(sound, myDrums.padRates[sound], myDrums.padOutLeft[sound], myDrums.padOutRight[sound]), myDrums.padEchoDelays[sound]);				   				
				   					// The second echo lands at twice the pad's echo delay. For
				   					// example, a delay of 40 gives echoes at 40 and 80 ms.
				   					myDrums.mainHandler.postDelayed(new com.ralbedex.dMachine.LateEchoTask(sound, myDrums.padRates[sound], myDrums.padOutLeft[sound], myDrums.padOutRight[sound]), (myDrums.padEchoDelays[sound] * 2L));
				   					break; 
				   				// Two streams at 0.6 gain each, the second 0.25% faster. A rate of
				   				// 1.0 pairs with 1.0025.
				   				case 3:
				   					//Detuned
				   					//Fundamental part
				   					myDrums.streamIds[sound] = myDrums.playPadSustained(sound, myDrums.padRates[sound], myDrums.padOutLeft[sound] * 0.6f, myDrums.padOutRight[sound] * 0.6f);
				   					//Dissonant part
				   					myDrums.secondaryStreamIds[sound] = myDrums.playPadSustained(sound, myDrums.padRates[sound] + (myDrums.padRates[sound] * 0.0025f), myDrums.padOutLeft[sound] * 0.6f, myDrums.padOutRight[sound] * 0.6f);
				   					if(reTrigger) {
				   						//Do the same sound again half a step later
				   						myDrums.mainHandler.postDelayed(new com.ralbedex.dMachine.UnscaledEchoTask(sound, myDrums.padRates[sound], myDrums.padOutLeft[sound], myDrums.padOutRight[sound]), (stepMillis/2));
				   					}
				   					break; 
				   				// One stream is left-only at the pad rate and the other right-only
				   				// 2% faster, each at 0.9 gain. A rate of 1.0 pairs with 1.02.
				   				case 4:
				   					//Glimmer - two tracks detuned with opposing pans
				   					myDrums.streamIds[sound] = myDrums.playPadSustained(sound, myDrums.padRates[sound], myDrums.padOutLeft[sound] * 0.9f, 0.0f);
				   					myDrums.secondaryStreamIds[sound] = myDrums.playPadSustained(sound, myDrums.padRates[sound] + (myDrums.padRates[sound] * 0.02f), 0.0f, myDrums.padOutRight[sound] * 0.9f);
				   					if(reTrigger) {
				   						//Do the same sound again half a step later
				   						myDrums.mainHandler.postDelayed(new com.ralbedex.dMachine.UnscaledEchoTask(sound, myDrums.padRates[sound], myDrums.padOutLeft[sound], myDrums.padOutRight[sound]), (stepMillis/2));
				   					}
				   					break; 
				   			}				
						} catch (Exception e) {
							// A failed play is only logged. The note is still marked sounding and
							// still sent as MIDI.
							e.printStackTrace();
						}
						//Note is sounding
						noteSounding[sound] = true;
						//Send MIDI out if necessary
						if(myDrums.protocol > 0) {
							//Send note on message
							myDrums.midiBuffer[0] = (byte) (0x90 | myDrums.midiChannel);
							myDrums.midiBuffer[1] = myDrums.midiNotes[sound];
							// Soft steps send half velocity and flams send full. For example, pad
							// velocity 1.0 gives 63 soft and 127 full, because the cast truncates
							// 63.5.
							if(myDrums.patternGrid[sound][currentPattern*16 + currentStep] == 1) {
								//Soft note, half velocity
								myDrums.midiBuffer[2] = (byte)(127*myDrums.padVelocities[sound] * 0.5f);
							} else {
								//Full or flam, full velocity
								myDrums.midiBuffer[2] = (byte)(127 * myDrums.padVelocities[sound]);
							}
							//Send message
							try {
								myDrums.midiPacket.setData(myDrums.midiBuffer);
								myDrums.midiSocket.send(myDrums.midiPacket);
							} catch (IOException ioex) {
								ioex.printStackTrace();
							}
							
						}
					}
				}
		   		//We get here after all sounds in the bank have started
		   		ledStep = currentStep;
				//Update LEDS on UI thread
		   		uiHandler.post(updateLedsTask);
		   		//Advance pattern
		   		if(playingAll && (currentStep >= 16)) {
		   			//We increment FIRST because step will only be 1->16
		   			if(currentPattern < 99) {
		   				// The pattern advances while currentStep is still 16, so the next pass
		   				// plays step 1 of the new pattern. Pattern 99 wraps to 1.
		   				currentPattern = currentPattern + 1;
		   			} else {
		   				currentPattern = 1;
		   			}
		   			//Overall loop
		   			if(currentPattern == (myDrums.loopBars+1)) {
		   				// For example, loopBars 4 turns pattern 5 back into 1. loopBars 0 only
		   				// matches after the 99-to-1 wrap, which already gives 1.
		   				currentPattern = 1;
		   			}
		   			//Update the pattern number, checkbox, and pad on/off states
		   			patternHandler.post(advancePatternTask);
		   		}
				//Increment step
		   		if(currentStep < 16) {
		   			currentStep = currentStep + 1;
		   		} else {
		   			currentStep = 1;
		   		}
		   		//If we are still playing wait until step interval has passed
				if(playingAll == true || playingPattern == true) {
					// The wait is measured from the start of the pass, so time spent playing
					// counts inside the interval. stepMillis is re-read here, so tempo changes
					// apply on the next step.
					while(System.currentTimeMillis() < lastTickMillis + stepMillis) {
						//Busy wait
					}
				}
			}
			return null;
		}
		
		@Override
		protected Void doInBackground(String... params) {
			// The AsyncTask worker thread enters the loop here and stays until both play flags are
			// false or a newer task has started.
			return playLoop(params);
		}
		
		protected void onPreExecute() {
			//Things to do before loop starts
		}
		
		protected void onResult(Void result)
		{
			//Things to do when loop finished
		}
		
		@Override
		protected void onPostExecute(Void result) {
			onResult(result);
		}
	}

	public void close(View view) {
		//Stop playing and close
		playingAll = false;
		playingPattern = false;
		finish();
	}

	public void play_all(View view) {
		//If TWO PRESSES, will just keep playing and not have another
		//instance of asyncTask running!
		if(playingAll || playingPattern) {
			//Already playing, keep playing with all patterns and bars
			playingPattern = false;
			// While a task is running only the mode flag flips, so at most one PlaybackTask runs
			// at a time.
			playingAll = true;
		} else {
			//Turn on the pattern in async task
			playingAll = true;
			playingPattern = false;
			// The pool executor lets this long-running loop run without occupying the serial
			// executor.
			playbackTask = new PlaybackTask();
			playbackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		}
	}
	
	public void play_pat(View view) {
		//If TWO PRESSES, will just keep playing and not have another
		//instance of asyncTask running!
		if(playingAll || playingPattern) {
			//If just the pattern is playing, keep it playing
			//by just looping back and not advancing pattern
			playingPattern = true;
			// In pattern-only mode the loop repeats the current pattern and never advances it.
			playingAll = false;
		} else {
			//Turn on the pattern in async task
			playingAll = false;
			playingPattern = true;
			playbackTask = new PlaybackTask();
			playbackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		}
	}
	
	/**
	 * Runs on the UI thread. When stopped, all LEDs go dark. When playing, the LED for ledStep
	 * shows how many pads sound on that step and the rest go dark.
	 */
	private void updateLeds() {
		//Turn off
		if(playingAll == false && playingPattern == false) {
			for(int led = 1;led < 17;led++) {
				leds[led].setImageResource(R.drawable.led);
			}
		} else {
			//See how many notes in the bank are playing
			int totalNotes = 0;
			for(int s = 1;s < 9;s++) {
				if(myDrums.patternGrid[s][currentPattern*16 + ledStep] > 0) {
					totalNotes++;
				}
			}
			if(totalNotes == 0) {
				// No pads gives led_on, one pad gives led_med, and two or more give led_sound.
				leds[ledStep].setImageResource(R.drawable.led_on);
			} else {
				if(totalNotes == 1) {
					leds[ledStep].setImageResource(R.drawable.led_med);
				} else {
					leds[ledStep].setImageResource(R.drawable.led_sound);
				}
			}
			ledLit[ledStep] = 1;
			//Turn off all the other ones except the one turned on this time
			for(int otherLed = 1;otherLed < 17;otherLed++) {
				// ledLit marks LEDs lit at some point, so only those are reset here.
				if((ledLit[otherLed] == 1) && (otherLed != ledStep)) {
					leds[otherLed].setImageResource(R.drawable.led);
				}
			}
		}	
	}

	@Override
	public boolean onLongClick(View view) {
		//Long click sets a flam
		String coords = view.getTag().toString();
		// The tag holds row*100 + step. For example, "316" is pad 3 step 16.
		int gridX = Integer.decode(coords) % 100; 
		int gridY = Integer.decode(coords) / 100;
		//Put this on the grid
		myDrums.patternGrid[gridY][currentPattern*16 + gridX] = 3;
		//Update button
		stepButtons[gridY][gridX].setImageResource(R.drawable.btnf);
		// Lifting the finger after a long press still fires the tap handler. skipNextToggle makes
		// that tap keep the flam instead of clearing it.
		buttonState[gridY][gridX] = 3;
		//Don't toggle next press, which is sure to happen
		//when they lift their finger!
		skipNextToggle = true;
		//Not consumed
		return false;
	}
	
	public void last_pat(View view) {
		//Keep track of where the loop should finish
		if(myDrums.loopBars == currentPattern) {
			lastPatternBox.setChecked(false);
			// Pressing on the current loop end removes it; pressing on any other pattern makes
			// that pattern the loop end.
			myDrums.loopBars = 0; //Loop all
		} else {
			lastPatternBox.setChecked(true);
			myDrums.loopBars = currentPattern;
		}
	}
	
	public void bpm_up(View view) {
		myDrums.tempo++;
		if(myDrums.tempo > 250) {
			myDrums.tempo = 250;
		}
		bpmDisplay.setText(""+myDrums.tempo);
		// Recomputed on every change so the playback loop's next wait uses the new tempo.
		stepMillis = (long)(15000.0f / myDrums.tempo);
	}
	
	public void bpm_down(View view) {
		myDrums.tempo--;
		if(myDrums.tempo < 30) {
			myDrums.tempo = 30;
		}
		bpmDisplay.setText(""+myDrums.tempo);
		stepMillis = (long)(15000.0f / myDrums.tempo);
	}
	
	public void pat_up(View view) {
		// Clamped to 1..99. The grid is refreshed even when the number did not change.
		if(currentPattern < 99) {
			currentPattern++;
		}
		refreshGrid();
	}
	
	public void pat_down(View view) {
		if(currentPattern > 1) {
			currentPattern--;
		}
		refreshGrid();
	}

	@Keep
	public void select(View view) {
		//Stop playing
		playingAll = false;
		playingPattern = false;
		//Ask before overwriting an existing track
		if(myDrums.noteTimes[0] > 1) {
			// A noteTimes[0] of 1 marks stored sequencer data (see onStart), and larger values are
			// confirmed before being overwritten. The first call stops playback, shows the dialog
			// and returns. Yes sets overwriteConfirmed and calls select again, which clears the
			// flag and continues.
			if(myDrums.overwriteConfirmed == false) {
				try {
					showConfirmDialog("Overwrite track?", 1, mySequencer.class.getMethod("select", View.class));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			//Reset
			myDrums.overwriteConfirmed = false;
		}
		//Use the sequencer patterns as the track
		myDrums.gen_track();
		// gen_track builds the track from the sequencer patterns; the screen closes after that.
		finish();
	}

	//Toggle a step from off to soft to full and back to off, or clear a flam
	public void set(View view) {
		String coords = view.getTag().toString();
		int gridX = Integer.decode(coords) % 100; 
		int gridY = Integer.decode(coords) / 100;
		if(myDrums.vibrateEnabled) {
			myDrums.vibrator.vibrate(myDrums.vibrateDuration);
		}
		// padArray is the pad's row in patternGrid itself, so the writes below change the stored
		// pattern.
		int[] padArray = myDrums.patternGrid[gridY];
		//If button is blank, fill in
		if(padArray[(currentPattern*16) + gridX] == 0) {
			padArray[(currentPattern*16) + gridX] = 1;
			stepButtons[gridY][gridX].setImageResource(R.drawable.btnl);
			buttonState[gridY][gridX] = 1;
		} else {
			//If button is soft, fill
			if(padArray[(currentPattern*16) + gridX] == 1) {
				padArray[(currentPattern*16) + gridX] = 2;
				stepButtons[gridY][gridX].setImageResource(R.drawable.btnh);
				buttonState[gridY][gridX] = 2;
			} else {
				if(padArray[(currentPattern*16) + gridX] == 2) {
					//Button is filled, empty
					padArray[(currentPattern*16) + gridX] = 0;
					stepButtons[gridY][gridX].setImageResource(R.drawable.btn);
					buttonState[gridY][gridX] = 0;
				} else {
					// A flam is cleared by a plain tap, except for the tap that ends the long
					// press that just set it.
					if(padArray[(currentPattern*16) + gridX] == 3) {
						//Button is flam, empty
						if(skipNextToggle) {
							//Skip this one
							skipNextToggle = false;
						} else {
							padArray[(currentPattern*16) + gridX] = 0;
							stepButtons[gridY][gridX].setImageResource(R.drawable.btn);
							buttonState[gridY][gridX] = 0;
						}
					}
				}
			}
		}	
		//Set gain first
		if(myDrums.patternGrid[gridY][currentPattern*16 + gridX] == 1) {
			//Change the stereo gain and volume for this sound 				
			myDrums.padGainLeft[gridY] = myDrums.padVelocities[gridY] * ((myDrums.padPans[gridY] <= 100) ? 1.0f : ((200 - myDrums.padPans[gridY]) / 100.0f)) * 0.5f;
			myDrums.padGainRight[gridY] = myDrums.padVelocities[gridY] *  ((myDrums.padPans[gridY] < 100) ? (myDrums.padPans[gridY] / 100.0f) : 1.0f) * 0.5f;
		} else {
			if(myDrums.patternGrid[gridY][currentPattern*16 + gridX] == 2) {
				//Change the stereo gain and volume for this sound 				
				myDrums.padGainLeft[gridY] = myDrums.padVelocities[gridY] * ((myDrums.padPans[gridY] <= 100) ? 1.0f : ((200 - myDrums.padPans[gridY]) / 100.0f));
				myDrums.padGainRight[gridY] = myDrums.padVelocities[gridY] * ((myDrums.padPans[gridY] < 100) ? (myDrums.padPans[gridY] / 100.0f) : 1.0f);
			} else {
				if(myDrums.patternGrid[gridY][currentPattern*16 + gridX] == 3) {
					//Change the stereo gain and volume for this sound 				
					myDrums.padGainLeft[gridY] = myDrums.padVelocities[gridY] * ((myDrums.padPans[gridY] <= 100) ? 1.0f : ((200 - myDrums.padPans[gridY]) / 100.0f)) * 0.75f;
					myDrums.padGainRight[gridY] = myDrums.padVelocities[gridY] * ((myDrums.padPans[gridY] < 100) ? (myDrums.padPans[gridY] / 100.0f) : 1.0f) * 0.75f;
				} else { 
					// A step left at 0 gets no preview sound and no MIDI.
					return;
				}
			}
		}
		//Apply the master volume
		myDrums.padOutLeft[gridY] = myDrums.padGainLeft[gridY] * myDrums.masterVolume;
		myDrums.padOutRight[gridY] = myDrums.padGainRight[gridY] * myDrums.masterVolume;
		//Get the layer type for this particular sound
   		int layerType = myDrums.padLayerTypes[gridY];
   		//If sound is default then re-set it
   		if(layerType == 0) {
   			layerType = myDrums.defaultLayerType;
   		}
   		switch(layerType) {
	   		case 0:
					//Single, no choking, only sustained pads. gain determined by velocity
					myDrums.streamIds[gridY] = myDrums.playPadSustained(gridY, myDrums.padRates[gridY], myDrums.padOutLeft[gridY], myDrums.padOutRight[gridY]);
					// Only the single-layer preview adds the half-step flam retrigger; the other
					// layer types preview without it.
					if(myDrums.patternGrid[gridY][currentPattern*16 + gridX] == 3) {
						//Add a re-trigger here to simulate Flam and show preview
						myDrums.mainHandler.postDelayed(new com.ralbedex.dMachine.UnscaledEchoTask(gridY, myDrums.padRates[gridY], myDrums.padOutLeft[gridY], myDrums.padOutRight[gridY]), (stepMillis/2));
					}
					break;
	   		case 1:
		   			//Triple flam
					//Play the sound, no choking, only sustained pads. gain determined by velocity
					myDrums.streamIds[gridY] = myDrums.playPadSustained(gridY, myDrums.padRates[gridY], myDrums.padOutLeft[gridY], myDrums.padOutRight[gridY]);
					//Play the sound again after 83 ms
					myDrums.mainHandler.postDelayed(new com.ralbedex.dMachine.EarlyEchoTask(gridY, myDrums.padRates[gridY], myDrums.padOutLeft[gridY], myDrums.padOutRight[gridY]), 83);
					//Play the sound again after 181 ms
					myDrums.mainHandler.postDelayed(new com.ralbedex.dMachine.LateEchoTask(gridY, myDrums.padRates[gridY], myDrums.padOutLeft[gridY], myDrums.padOutRight[gridY]), 181);
	   				break; 	   
	   		case 2:
					//Flam
	   				//Play the sound, no choking, only sustained pads. gain determined by velocity
					myDrums.streamIds[gridY] = myDrums.playPadSustained(gridY, myDrums.padRates[gridY], myDrums.padOutLeft[gridY], myDrums.padOutRight[gridY]);
					//Get echo delay for pad and use it
					myDrums.mainHandler.postDelayed(new com.ralbedex.dMachine.EarlyEchoTask(gridY, myDrums.padRates[gridY], myDrums.padOutLeft[gridY], myDrums.padOutRight[gridY]), myDrums.padEchoDelays[gridY]);
					myDrums.mainHandler.postDelayed(new com.ralbedex.dMachine.LateEchoTask(gridY, myDrums.padRates[gridY], myDrums.padOutLeft[gridY], myDrums.padOutRight[gridY]), (myDrums.padEchoDelays[gridY]*2L));
	   				break; 	   
	   		case 3:
					//Detuned
					//Fundamental part
					myDrums.streamIds[gridY] = myDrums.playPadSustained(gridY, myDrums.padRates[gridY], myDrums.padOutLeft[gridY] * 0.6f, myDrums.padOutRight[gridY] * 0.6f);
					//Dissonant part
					myDrums.secondaryStreamIds[gridY] = myDrums.playPadSustained(gridY, myDrums.padRates[gridY] + (myDrums.padRates[gridY] * 0.0025f), myDrums.padOutLeft[gridY] * 0.6f, myDrums.padOutRight[gridY] * 0.6f);
	   				break;
	   		case 4:
					//Glimmer - two tracks detuned with opposing pans
					myDrums.streamIds[gridY] = myDrums.playPadSustained(gridY, myDrums.padRates[gridY], myDrums.padOutLeft[gridY] * 0.9f, 0.0f);
					myDrums.secondaryStreamIds[gridY] = myDrums.playPadSustained(gridY, myDrums.padRates[gridY] + (myDrums.padRates[gridY] * 0.02f), 0.0f, myDrums.padOutRight[gridY] * 0.9f);
	   				break;
   		}	
		//Send MIDI out if necessary
		if(myDrums.protocol > 0) {
			//Send note on message
			myDrums.midiBuffer[0] = (byte) (0x90 | myDrums.midiChannel);
			// The note-on velocity mirrors playback. A note off follows stepMillis later through
			// noteOffHandler, since no playback pass will send one.
			myDrums.midiBuffer[1] = myDrums.midiNotes[gridY];
			if(myDrums.patternGrid[gridY][currentPattern*16 + gridX] == 1) {
				//Soft note, half velocity
				myDrums.midiBuffer[2] = (byte)(127* myDrums.padVelocities[gridY] * 0.5f);
			} else {
				//Full or flam, full velocity
				myDrums.midiBuffer[2] = (byte)(127 * myDrums.padVelocities[gridY]);
			}
			//Send message
			try {
				myDrums.midiPacket.setData(myDrums.midiBuffer);
				myDrums.midiSocket.send(myDrums.midiPacket);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			//Schedule a note off for a step period from now
			noteOffHandler.postDelayed(new NoteOffTask(gridY), stepMillis);	
		}	
	}
	
	//Stop pattern and start same pattern
	public void stop_all(View view) {
		// The first press stops playback and darkens the LEDs. A press while stopped rewinds to
		// pattern 1 step 1.
		if(playingAll || playingPattern) {
			//Stop
			playingAll = false;
			playingPattern = false;	
			//Re-zero lights
			for(int led = 1;led < 17;led++) {
				leds[led].setImageResource(R.drawable.led);
			}
		} else {
			//Reset pattern and step
			currentPattern = 1;
			currentStep = 1;			
			//Re-zero lights
			for(int led = 1;led < 17;led++) {
				leds[led].setImageResource(R.drawable.led);
			}
			//Update the pattern number, checkbox, and pad on/off states
			refreshGrid();
		}
	}	
	
	@Keep
	public void clear_all() {
		// The first call asks for confirmation and returns. Yes sets overwriteConfirmed and calls
		// this again to clear the grid.
		if(myDrums.overwriteConfirmed == false) {
			//If they have not yet pushed the Yes button in the Overwrite Confirmation dialog
			try {
				showConfirmDialog("Are you sure?", 1, mySequencer.class.getMethod("clear_all"));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		} else {
			//Reset
			myDrums.overwriteConfirmed = false;
			//Clear the grid
			for(int i = 1;i < 1601;i++) {
				// Columns 1..1600 cover every pattern up to pattern 99 step 16, plus the unused
				// pattern-0 slot.
				for(int p = 1;p < 9;p++) {
					myDrums.patternGrid[p][i] = 0;
				}
			}
			//Reset loop bars
			myDrums.loopBars = 0;
			//Update the pattern number, checkbox, and pad on/off states
			refreshGrid();
			//Status message
			myDrums.showToast(getApplicationContext(), "Cleared", Toast.LENGTH_SHORT);
		}
	}
	
	public void menu(View view) {
		//The popup menu dialog
		final Dialog sequencerDialog = (new Dialog(mySequencer.this,R.style.myDialog) {
			@Override
	        public void onStart() {
				super.onStart();
				//No title
				this.requestWindowFeature(Window.FEATURE_NO_TITLE);
				//Menu layout
				setContentView(R.layout.dialog_menu);
		        myDrums.hideSystemUi(this.getWindow());
			}
        });
		//Set dismiss listener
		sequencerDialog.setOnDismissListener(dl -> onMenuDismissed(dl));
		// The menu views come from the layout set in the dialog's onStart, so they can only be
		// looked up after show().
		sequencerDialog.show();
		//Get the title text and set its attributes
		final TextView menu_text = sequencerDialog.findViewById(R.id.dialog_menu_text);
		try {
			menu_text.setTypeface( Typeface.createFromAsset(getAssets(), "lcd.ttf"));
			menu_text.setShadowLayer(3 * myDrums.density, 0, 0,  0x9977FFFF);
		} catch (Exception e) {
			//Nothing to do here, standard font is ok also
			e.printStackTrace();
		}

		//Set the listeners needed for all the options on the menu
		final Button dialog_close_button = sequencerDialog.findViewById(R.id.dialog_menu_close);
		dialog_close_button.setOnClickListener(v -> {
			//Simply dismiss the dialog	
			sequencerDialog.dismiss();
		});
		//Get a reference to the copy button and set its listener
		final Button dialog_copy_button = sequencerDialog.findViewById(R.id.dialog_menu_copy);
		dialog_copy_button.setOnClickListener(v -> {
			copyPattern(sequencerDialog, v);
		});
		//Get a reference to the paste button and set its listener
		final Button dialog_paste_button = sequencerDialog.findViewById(R.id.dialog_menu_paste);
		dialog_paste_button.setOnClickListener(v -> {
			pastePattern(sequencerDialog, v);
		});
		//Get a reference to the clear pattern button and set its listener
		final Button dialog_clear_pad_button = sequencerDialog.findViewById(R.id.dialog_menu_clear);
		dialog_clear_pad_button.setOnClickListener(v -> {
			clearPattern(sequencerDialog, v);
		});
		//Get a reference to the remove pattern button and set its listener
		final Button dialog_remove_pad_button = sequencerDialog.findViewById(R.id.dialog_menu_remove);
		dialog_remove_pad_button.setOnClickListener(v -> {
			removePattern(sequencerDialog, v);
		});
		//Get a reference to the insert pattern button and set its listener
		final Button dialog_insert_pad_button = sequencerDialog.findViewById(R.id.dialog_menu_insert);
		dialog_insert_pad_button.setOnClickListener(v -> {
			insertPattern(sequencerDialog, v);
		});
		//Get a reference to the clear all button and set its listener
		final Button dialog_clall_pad_button = sequencerDialog.findViewById(R.id.dialog_menu_clall);
		dialog_clall_pad_button.setOnClickListener(v -> {
			clearAllFromMenu(sequencerDialog, v);
		});
	}
	
	private void copyPattern(Dialog dialog, View view) {
		//Dismiss the menu
		dialog.dismiss();
		//Copy any pattern to the clipboard					
		for(int i = 1;i < 17;i++) {
			for(int p=1;p < 9;p++) {
				// The clipboard is per activity instance and starts all zero, so pasting before
				// any copy clears the pattern.
				clipboard[p][i] = myDrums.patternGrid[p][currentPattern*16 + i];
			}
		}
		myDrums.showToast(getApplicationContext(), "Copied", Toast.LENGTH_SHORT);
	}
	
	private void pastePattern(Dialog dialog, View view) {
		//Dismiss the menu
		dialog.dismiss();
		//Paste any pattern from the clipboard
		for(int i = 1;i < 17;i++) {
			for(int p=1;p < 9;p++) {
				myDrums.patternGrid[p][currentPattern*16 + i] = clipboard[p][i];
			}
		}
		refreshGrid();
		myDrums.showToast(getApplicationContext(), "Pasted", Toast.LENGTH_SHORT);
	}
	
	private void clearPattern(Dialog dialog, View view) {
		//Dismiss the menu
		dialog.dismiss();
		//Clear any pattern						
		for(int i = 1;i < 17;i++) {
			for(int p=1;p < 9;p++) {
				myDrums.patternGrid[p][currentPattern*16 + i] = 0;
			}
		}
		refreshGrid();
		//Status message
		myDrums.showToast(getApplicationContext(), "Cleared", Toast.LENGTH_SHORT);
	}
	
	private void removePattern(Dialog dialog, View view) {
		//Dismiss the menu
		dialog.dismiss();
		//Remove any pattern - shift all patterns down
		for(int i = currentPattern;i < 99;i++) {
			for(int s = 1;s < 17;s++) {
				for(int p=1;p < 9;p++) {
					// Copying runs upward so each source pattern is read before it is overwritten.
					// Pattern i takes pattern i+1 for every pattern from the current one to 98.
					myDrums.patternGrid[p][i*16 + s] = myDrums.patternGrid[p][(i+1)*16 + s];
				}
			}
		}
		//Clear last pattern
		for(int s = 1;s < 17;s++) {
			for(int p=1;p < 9;p++) {
				// After the shift, pattern 99 is a duplicate of pattern 98's former slot and is
				// emptied.
				myDrums.patternGrid[p][(99*16) + s] = 0;
			}
		}
		//Decrement loop bars if after current bar
		if(myDrums.loopBars != 0 && myDrums.loopBars > currentPattern) {
			// A loop end after the removed pattern moves down with its pattern.
			myDrums.loopBars--;
		}
		refreshGrid();
		//Status message
		myDrums.showToast(getApplicationContext(), "Removed", Toast.LENGTH_SHORT);
	}
	
	private void insertPattern(Dialog dialog, View view) {
		//Dismiss the menu
		dialog.dismiss();
		//Insert a blank pattern - shift all patterns up from current pattern
		for(int i = 98;i >= currentPattern;i--) {
			for(int s = 1;s < 17;s++) {
				for(int p=1;p < 9;p++) {
					// Copying runs downward from 98 so no source is overwritten before it is read.
					// The old pattern 99 is lost.
					myDrums.patternGrid[p][(i+1)*16 + s] = myDrums.patternGrid[p][i*16 + s];
				}
			}
		}
		//Clear current pattern
		for(int s = 1;s < 17;s++) {
			for(int p=1;p < 9;p++) {
				myDrums.patternGrid[p][currentPattern*16 + s] = 0;
			}
		}
		//Increment loop bars if after current bar - if there are any
		if(myDrums.loopBars != 0 && myDrums.loopBars >= currentPattern) {
			// A loop end at or after the inserted slot moves up one with its pattern.
			myDrums.loopBars++;
		}
		//Bars can never be over 99
		if(myDrums.loopBars > 99) {
			myDrums.loopBars = 99;
		}
		refreshGrid();
		//Status message
		myDrums.showToast(getApplicationContext(), "Inserted", Toast.LENGTH_SHORT);
	}
	
	private void clearAllFromMenu(Dialog dialog, View view) {
		//Dismiss the menu
		dialog.dismiss();
		//Clear all patterns, after confirmation
		clear_all();
	}
	
	/**
	 * Posted from onStart so the scroll runs after the current setup instead of before the layout
	 * has its height.
	 */
	private void scrollDown() {
		//Force scroll to bottom
		verticalScrollView.fullScroll(ScrollView.FOCUS_DOWN);
	}
	
}
