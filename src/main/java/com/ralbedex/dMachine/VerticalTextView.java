package com.ralbedex.dMachine;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Sequencer pad label: a TextView whose text is drawn turned upright, reading from bottom to top.
 */
public class VerticalTextView extends TextView
{
	public VerticalTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Measured as a lying text, then width and height swap.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		getPaint().setColor(getCurrentTextColor());
		canvas.save();
		canvas.translate(0, getHeight());
		canvas.rotate(-90);
		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
		getLayout().draw(canvas);
		canvas.restore();
	}
}
