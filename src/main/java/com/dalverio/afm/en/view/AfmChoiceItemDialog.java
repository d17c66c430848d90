/*
 * Shows a dimmed list of text choices as buttons and reports the tapped position to a listener.
 * The constructor stores the items, the selected index and the listener, and onCreate only finds
 * the empty container. Each show() clears that container and builds one button per item, tagging
 * each with its position and giving the selected one a highlighted background. A tap reads the tag
 * back, calls the listener and then dismisses the dialog.
 */
package com.dalverio.afm.en.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.dalverio.afm.en.R;
import com.melvidex.sunlib.Util.Util;
import com.melvidex.sunlib.view.BasicButton;

public class AfmChoiceItemDialog extends Dialog {
	
	/*
	 *************************************************************************
	 * 변수 정의
	 *************************************************************************
	*/
	
	/* 
	 * 필수 변수 정의
	*/
	
	private Context				mContext;
	
	/*
	 * UI
	 */
	
	private LinearLayout		mLayoutItem;
	
	/*
	 * 데이터
	 */
	private String []			mArrItems;
	/**
	 * Position of the item that gets the highlighted background. It is read only while show()
	 * builds the buttons, so setSelectIndex takes effect at the next show.
	 */
	private int					mSelectIndex;
	
	/**
	 * When null, taps on items do nothing and the dialog stays open.
	 */
	private OnItemSelectListener mSelectListener;

	/*
	 * 리스너
	 */
	
	private View.OnClickListener mItemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// The tag is the Integer set in addItem, so this yields the tapped item's position.
			selectItem((Integer)v.getTag());
		}
	};
	
	private View.OnTouchListener mItemTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				{
					((BasicButton)view).setTextColor(mContext.getResources().getColor(R.color.main_color_white));
				}
				break;
				
				case MotionEvent.ACTION_UP:
				{
					((BasicButton)view).setTextColor(mContext.getResources().getColor(R.color.main_color_blue));
				}
				break;
				
			}
			
			return false;
		};
		
	};
	
	/*
	 *************************************************************************
	 * 생성자 정의
	 *************************************************************************
	*/
	
	public AfmChoiceItemDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.mContext = context;
		// An empty array lets show() build no buttons instead of failing on a null array.
		this.mArrItems = new String[0];
	}
	
	public AfmChoiceItemDialog(Context context, String[] arrItem, int selectIndex, OnItemSelectListener selectListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.mContext = context;
		this.mArrItems = arrItem;
		this.mSelectIndex = selectIndex;
		this.mSelectListener = selectListener;
	}
	
	/*
	 *********************************************************************************
	 * Dialog 생애 주기 메소드 재정의
	 *********************************************************************************
	*/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        WindowManager.LayoutParams	lpWindow	= new WindowManager.LayoutParams();
        lpWindow.flags 			= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount 		= 0.5f;
        getWindow().setAttributes( lpWindow );
        
        
        setContentView(R.layout.layout_choice_item_dialog);
        
        mLayoutItem = (LinearLayout)findViewById(R.id.layout_alert_item);
	}

	@Override
	public void show() {
		// super.show() creates the views on first display, so mLayoutItem exists before the list
		// is rebuilt. The rebuild runs on every show, which picks up a changed selection and never
		// leaves buttons from an earlier show.
		super.show();
		
		//기존 데이터 삭제.
		mLayoutItem.removeAllViews();
		
		//데이터 재구성
		for(int i = 0 ; i < mArrItems.length ; ++i)
		{
			addItem(i, mArrItems[i]);
		}
		
		mLayoutItem.invalidate();
	}
	
	/*
	 *****************************************************************************
	 * 개별 구현 메소드 재정의
	 *****************************************************************************
	 */
	
	public void setSelectIndex(int selectIndex)
	{
		this.mSelectIndex = selectIndex;
	}
	
	private void addItem(int index, String item)
	{
		BasicButton	btnItem = new BasicButton(mContext);
		// The click listener reads this tag back to learn the position.
		btnItem.setTag(Integer.valueOf(index));
		btnItem.setClickable(true);
		btnItem.setOnClickListener(mItemClickListener);
		btnItem.setGravity(Gravity.LEFT);
		
		int padding = Util.convertDpToPixel(15, mContext);
		int paddingTop = Util.convertDpToPixel(10, mContext);
		
		btnItem.setPadding(padding, paddingTop, padding, paddingTop);
		btnItem.setText(item);
		btnItem.setCustomFont(mContext, mContext.getString(R.string.font_r));
		// The size is already converted to pixels, so it is set with the pixel unit rather than
		// scaled again.
		btnItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.convertDpToPixel(18, mContext));
		
		// Color states are matched in order and the first match wins, so the pressed color is
		// listed before its negation.
		final int [][] colorStates = new int [][]
				{
					new int[] {android.R.attr.state_pressed},
					new int[] {-android.R.attr.state_pressed},
					};
		
		final int[] colors = new int[] {
				mContext.getResources().getColor(R.color.main_color_white), // pressed color.
				mContext.getResources().getColor(R.color.main_color_blue), // default color.
				};
		
		ColorStateList statesTextColor = new ColorStateList(colorStates, colors);
		btnItem.setTextColor(statesTextColor);
		
		
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, mContext.getResources().getDrawable(R.drawable.select03));
		// The empty state set matches every state, so it must come after the pressed entry. Only
		// the selected item gets a background when not pressed.
		if(index == mSelectIndex)
			states.addState(new int[] { }, mContext.getResources().getDrawable(R.drawable.edittext_bg));
		btnItem.setBackgroundDrawable(states);
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				 LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		mLayoutItem.addView(btnItem, param);
	}
	
	private void selectItem(int index)
	{
		if(mSelectListener != null)
		{
			// The listener is called before dismissing, with the position taken from the button's
			// tag.
			mSelectListener.onSelectItem(index);
			dismiss();
		}
	}
	
	/*
	 ******************************************************************************
	 * 외부 사용 인터페이스 정의
	 ******************************************************************************
	 */
	
	public interface OnItemSelectListener
	{
		void onSelectItem(int index);
	}
}
