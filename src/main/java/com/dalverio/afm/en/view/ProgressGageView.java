/*
 * Draws a gauge as a filled arc on a white background, whose sweep grows with a progress value
 * from 0 to 100. onLayout creates the paint and the bounding rectangle that onDraw needs. onDraw
 * turns the progress into a whole number of 6-degree steps, out of 45, and draws a wedge from a
 * fixed start angle. setProgress only stores the value, so the arc changes at the next draw.
 */
package com.dalverio.afm.en.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dalverio.afm.en.R;

public class ProgressGageView extends View {
	
	/*
	**************************************************************************************
	변수 정의
	**************************************************************************************
	*/
	
	private final int TOTAL_ANGLE = 270;
	/**
	 * At 6 degrees per step, 45 steps cover the 270 degrees of TOTAL_ANGLE.
	 */
	private final int TOTAL_PROGRESS_COUNT = 45;
	
	private Paint mPaint;
	/**
	 * Starts full, so the gauge shows its whole arc until setProgress is called.
	 */
	private int mProgress = 100;
	private int mGageColor;
	private RectF mRectF;
	
	/*
	***************************************************************************************
	생성자 정의
	***************************************************************************************
	*/
	
	public ProgressGageView(Context context) {
		super(context);
		
		mGageColor = context.getResources().getColor(R.color.main_color_light_blue);
		
	}
	
	public ProgressGageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mGageColor = context.getResources().getColor(R.color.main_color_light_blue);
		
	}
	
	public ProgressGageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mGageColor = context.getResources().getColor(R.color.main_color_light_blue);
		
	}
	
	/*
	***************************************************************************************
	기능 메서드 정의
	***************************************************************************************
	*/
	
	public void setProgress(int progress)
	{
		mProgress = progress;
	}
	
	/*
	******************************************************************************************
	View 생애 주기 메서드 재정의
	******************************************************************************************
	*/
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		
		super.onLayout(changed, left, top, right, bottom);
		
		// onDraw uses this paint and rectangle, so drawing relies on layout having run first.
		mPaint = new Paint();
		// The canvas is the view's own, so the bounds start at 0, 0 whatever the view's place.
		mRectF = new RectF(0, 0, right - left, bottom - top);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Opaque white clears the previous frame.
		canvas.drawColor(Color.WHITE);
		
		mPaint.setColor(mGageColor);
		
		// The integer division already drops the fraction. For example, 50 gives 50*45/100 = 22
		// steps, a 132-degree sweep, and 100 gives 45 steps, the full 270 degrees. Values above
		// 100 sweep past 270.
		int nGageCount = (int)Math.floor(mProgress * TOTAL_PROGRESS_COUNT / 100);
		float sweepAngle = nGageCount * 6;
				
		// Angles run clockwise from the 3 o'clock position. Passing true joins the arc to the
		// centre, so a filled wedge is drawn rather than a ring.
		canvas.drawArc(mRectF, 136 /* start angle */
				, sweepAngle /* sweep angles */
				, true
				, mPaint);
	}
}
