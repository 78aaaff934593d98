package com.ralbedex.dMachine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The recording dialog's Display: draws the level bars that myPad's RecordTask writes into
 * myPad.waveformPoints, four floats (x, top, x, bottom) a bar.
 */
public class RecordDisplay extends TextView
{
	private final Paint barPaint = new Paint();

	public RecordDisplay(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		barPaint.setColor(0xFF77FFFF);
		barPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (myPad.waveformPoints != null) {canvas.drawLines(myPad.waveformPoints, barPaint);}
	}
}
