/*
 * Shows stored test readings as a horizontally scrolling bar graph, with one column per record,
 * for either the "mine" or the "friend" data set over a chosen period: one day, seven days, thirty
 * days or all. onCreate wires the views and labels the scale from the unit setting, then loads
 * records through DBManager and builds the columns in updateUI. mDataType and mAlignDate are
 * shared state read by both getDataList and updateUI, so each setter assigns first, then reloads
 * and rebuilds. A BLE receiver lives from onResume to onPause; it hides the device info on
 * disconnect and shows an error dialog for error results.
 */
package com.dalverio.afm.en.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalverio.afm.en.Manifest;
import com.dalverio.afm.en.R;
import com.dalverio.afm.en.application.App;
import com.dalverio.afm.en.data.AFMObject;
import com.dalverio.afm.en.data.AFMUtil;
import com.dalverio.afm.en.data.Consts;
import com.dalverio.afm.en.data.DBManager;
import com.dalverio.afm.en.preference.PreferenceManager;
import com.dalverio.afm.en.service.BluetoothLeService;
import com.dalverio.afm.en.view.AfmChoiceItemDialog;
import com.melvidex.sunlib.Log.Log;
import com.melvidex.sunlib.Util.Util;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataGraphActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Period codes run 1 to 4 in the same order as the choice dialog's items, so item index +
	 * ALIGN_DATE_DAY gives the code and code - 1 gives the index.
	 */
	static final int ALIGN_DATE_DAY = 1;
	static final int ALIGN_DATE_WEEK = 2;
	static final int ALIGN_DATE_MONTH = 3;
	static final int ALIGN_DATE_ALL = 4;

	private int mDataType = Consts.DATA_TYPE_MINE; // mine - 1, friend - 2
	private int mAlignDate = ALIGN_DATE_DAY; // align date - day - 1, week - 2, month - 3,
								// all - 4
	private int mScrollMax = 0;
	/**
	 * mScrollWidth is the scroll view's visible width and serves as the page step for the arrow
	 * buttons, with mScrollMax as the right bound; both are set by the layout listener in updateUI
	 * and stay 0 before the first layout.
	 */
	private int mScrollWidth = 0;

	private BasicButton mBtnBack;

	private BasicTextView mTextTestNumber;
	private BasicTextView mTextCalibrationReminder;

	private LinearLayout mLayoutMine;
	private ImageView mImageMine;
	private BasicTextView mTextMine;
	private LinearLayout mLayoutFriend;
	private ImageView mImageFriend;
	private BasicTextView mTextFriend;

	private BasicTextView mTextAlignDate;
	private BasicButton mBtnAlignDate;
	private ImageButton mBtnGraphLeft;
	private ImageButton mBtnGraphRight;

	/**
	 * Twenty scale labels and twenty grid lines; index i is scale step i + 1, and the label count
	 * times the step height caps each bar's height.
	 */
	private ArrayList<BasicTextView> mArrTextGraphValue;
	private ArrayList<View> mArrTextGraphLine;
	private HorizontalScrollView mScrollviewGraphData;
	private LinearLayout mLayoutGraphData;

	/**
	 * Replaced, not refilled, by getDataList with whatever list DBManager returns.
	 */
	List<AFMObject> mArrListData;
	private int mUnitType;

	private AfmChoiceItemDialog mDialogAlignDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initializeUI must run before initializeData, which writes into the view lists it fills;
		// getDataList must run before updateUI, which draws mArrListData.
		setContentView(R.layout.activity_data_graph);
		initializeUI();
		initializeData();
		getDataList();
		updateUI();

		BluetoothLeService bleService = App.getInstance().getBLEService();
		// Only a connected service is switched to data status; otherwise nothing is sent.
		if (bleService != null && bleService.isConnectionState() == true) {
			BluetoothLeService.setChangeStatus(bleService, Consts.BLE_STATUS_DATA);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refreshed on every resume because the connection may have changed while the screen was
		// hidden.
		updateTestNumber();
		// Registered with a permission, so only senders holding GATT_UPDATE can deliver; paired
		// with the unregister in onPause.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Manifest.permission.GATT_UPDATE, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must stay paired with the register in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_data_graph_back: {
			finish();
		}
			break;
		case R.id.layout_data_graph_mine: {
			setDataType(Consts.DATA_TYPE_MINE);
		}
			break;
		case R.id.layout_data_graph_friend: {
			setDataType(Consts.DATA_TYPE_FRIEND);
		}
			break;
		case R.id.btn_data_graph_align_date: {
			// The dialog is built lazily once; later clicks only resync its checked item with the
			// current mAlignDate before showing it again.
			if (mDialogAlignDate == null) {
				String[] arrAlign = { getString(R.string.data_graph_align_date_day), getString(R.string.data_graph_align_date_week),
						getString(R.string.data_graph_align_date_month), getString(R.string.data_graph_align_date_all) };
				mDialogAlignDate = new AfmChoiceItemDialog(DataGraphActivity.this, arrAlign, mAlignDate - 1,
						new AfmChoiceItemDialog.OnItemSelectListener() {

							@Override
							public void onSelectItem(int index) {
								// Dialog index 0..3 becomes period code 1..4.
								setAlignDate(index + ALIGN_DATE_DAY);
								mDialogAlignDate.dismiss();
							}
						});
			} else {
				mDialogAlignDate.setSelectIndex(mAlignDate - 1);
			}
			mDialogAlignDate.show();
		}
			break;
		case R.id.btn_data_graph_arrow_left: {
			// Pages one visible width left, clamped at 0; e.g. scrollX 500 and width 400 give 100,
			// while scrollX 300 gives 0.
			int nScrollX = Math.max(mScrollviewGraphData.getScrollX()
					- mScrollWidth, 0);
			mScrollviewGraphData.scrollTo(nScrollX, 0);
		}
			break;
		case R.id.btn_data_graph_arrow_right: {
			// Pages one visible width right, clamped at mScrollMax; e.g. scrollX 100, width 400
			// and max 350 give 350.
			int nScrollX = Math.min(mScrollviewGraphData.getScrollX()
					+ mScrollWidth, mScrollMax);
			mScrollviewGraphData.scrollTo(nScrollX, 0);
		}
			break;
		default:
			break;
		}
	}

	@Override
	protected void initializeUI() {
		super.initializeUI();

		ImageButton btnBottomData = (ImageButton) findViewById(R.id.btn_bottom_menu_data);
		// The bottom menu button may be absent from this layout, hence the null check.
		if (btnBottomData != null) {
			btnBottomData.setSelected(true);
		}

		mBtnBack = (BasicButton) findViewById(R.id.btn_data_graph_back);
		mBtnBack.setOnClickListener(this);

		mTextTestNumber = (BasicTextView) findViewById(R.id.text_data_graph_test_number);
		mTextCalibrationReminder = (BasicTextView) findViewById(R.id.text_data_graph_calibration_reminder);

		mLayoutMine = (LinearLayout) findViewById(R.id.layout_data_graph_mine);
		mLayoutMine.setOnClickListener(this);
		mImageMine = (ImageView) findViewById(R.id.image_data_graph_mine);
		mTextMine = (BasicTextView) findViewById(R.id.text_data_graph_mine);
		mLayoutFriend = (LinearLayout) findViewById(R.id.layout_data_graph_friend);
		mLayoutFriend.setOnClickListener(this);
		mImageFriend = (ImageView) findViewById(R.id.image_data_graph_friend);
		mTextFriend = (BasicTextView) findViewById(R.id.text_data_graph_friend);

		mTextAlignDate = (BasicTextView) findViewById(R.id.text_data_graph_align_date);
		mBtnAlignDate = (BasicButton) findViewById(R.id.btn_data_graph_align_date);
		mBtnAlignDate.setOnClickListener(this);
		mBtnGraphLeft = (ImageButton) findViewById(R.id.btn_data_graph_arrow_left);
		mBtnGraphLeft.setOnClickListener(this);
		mBtnGraphRight = (ImageButton) findViewById(R.id.btn_data_graph_arrow_right);
		mBtnGraphRight.setOnClickListener(this);

		mArrTextGraphValue = new ArrayList<BasicTextView>();
		// Add order defines the index that initializeData uses to match labels with the unit step
		// strings, so the ids must stay in 1..20 order.
		mArrTextGraphValue
				.add((BasicTextView) findViewById(R.id.text_data_graph_value_1));
		mArrTextGraphValue
				.add((BasicTextView) findViewById(R.id.text_data_graph_value_2));
		mArrTextGraphValue
				.add((BasicTextView) findViewById(R.id.text_data_graph_value_3));
		mArrTextGraphValue
				.add((BasicTextView) findViewById(R.id.text_data_graph_value_4));
		mArrTextGraphValue
				.add((BasicTextView) findViewById(R.id.text_data_graph_value_5));
		mArrTextGraphValue
				.add((BasicTextView) findViewById(R.id.text_data_graph_value_6));
		mArrTextGraphValue
				.add((BasicTextView) findViewById(R.id.text_data_graph_value_7));
		mArrTextGraphValue
				.add((BasicTextView) findViewById(R.id.text_data_graph_value_8));
		mArrTextGraphValue
				.add((BasicTextView) findViewById(R.id.text_data_graph_value_9));
		mArrTextGraphValue
				.add((BasicTextView) findViewById(R.id.text_data_graph_value_10));
		mArrTextGraphValue
				.add((BasicTextView) findViewById(R.id.text_data_graph_value_11));
		mArrTextGraphValue
				.add((BasicTextView) findViewById(R.id.text_data_graph_value_12));
		mArrTextGraphValue
				.add((BasicTextView) findViewById(R.id.text_data_graph_value_13));
		mArrTextGraphValue
				.add((BasicTextView) findViewById(R.id.text_data_graph_value_14));
		mArrTextGraphValue
				.add((BasicTextView) findViewById(R.id.text_data_graph_value_15));
		mArrTextGraphValue
				.add((BasicTextView) findViewById(R.id.text_data_graph_value_16));
		mArrTextGraphValue
				.add((BasicTextView) findViewById(R.id.text_data_graph_value_17));
		mArrTextGraphValue
				.add((BasicTextView) findViewById(R.id.text_data_graph_value_18));
		mArrTextGraphValue
				.add((BasicTextView) findViewById(R.id.text_data_graph_value_19));
		mArrTextGraphValue
				.add((BasicTextView) findViewById(R.id.text_data_graph_value_20));

		mArrTextGraphLine = new ArrayList<View>();
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_1));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_2));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_3));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_4));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_5));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_6));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_7));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_8));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_9));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_10));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_11));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_12));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_13));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_14));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_15));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_16));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_17));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_18));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_19));
		mArrTextGraphLine.add(findViewById(R.id.text_data_graph_line_20));

		mScrollviewGraphData = (HorizontalScrollView) findViewById(R.id.scroll_data_graph_data);
		mLayoutGraphData = (LinearLayout) findViewById(R.id.layout_data_graph_data);
		// Drops any children the layout inflated so that only the generated columns appear.
		mLayoutGraphData.removeAllViews();
	}

	private void initializeData() {
		// Resets the view to "mine" and one day, then reads the alarm limit and unit from the
		// saved settings.
		mDataType = Consts.DATA_TYPE_MINE;
		mAlignDate = ALIGN_DATE_DAY;
		mArrListData = new ArrayList<AFMObject>();

		int alarmLimit = PreferenceManager.getInstance(this).getSetting().alarmLimit;
		mUnitType = PreferenceManager.getInstance(this).getSetting().unit;

		// The returned array needs at least as many entries as there are labels (20), or the loop
		// below throws ArrayIndexOutOfBoundsException.
		String[] arrUnitString = AFMUtil.getUnitStepList(mUnitType, this);

		int i;
		for (i = 0; i < mArrTextGraphValue.size(); i++) {
			mArrTextGraphValue.get(i).setText(arrUnitString[i]);
		}

		for (i = 0; i < mArrTextGraphLine.size(); i++) {
			// Lines count from 1: an alarmLimit of 5 colours index 4, the fifth line, light blue,
			// and every other line gets the normal colour; a limit outside 1..20 highlights none.
			if (i + 1 == alarmLimit) {
				int color = getResources().getColor(
						R.color.main_color_light_blue);
				mArrTextGraphLine.get(i).setBackgroundColor(color);
			} else {
				int color = getResources().getColor(R.color.line_color);
				mArrTextGraphLine.get(i).setBackgroundColor(color);
			}
		}
	}

	private void setDataType(int type) {
		// Assign before reloading, since getDataList and updateUI read the field.
		mDataType = type;
		getDataList();
		updateUI();
	}

	private void setAlignDate(int alignDate) {
		mAlignDate = alignDate;
		getDataList();
		updateUI();
	}

	private void getDataList() {
		// Clears the old list before replacing it; if mAlignDate is none of the four codes, no
		// branch runs and the graph shows no columns.
		mArrListData.clear();
		Calendar toDay = Calendar.getInstance();
		int todayYear = toDay.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so +1 gives 1..12 for DBManager.
		int todayMonth = toDay.get(Calendar.MONTH) + 1;
		int todayDay = toDay.get(Calendar.DAY_OF_MONTH);
		DBManager dbMgr = App.getInstance().getDBManager();

		switch (mAlignDate) {
		case ALIGN_DATE_DAY: {
			// Day, week and month differ only in the span passed with today's date: 1, 7 or 30.
			mArrListData = dbMgr.getDataListInDuring(mDataType, todayYear,
					todayMonth, todayDay, 1);

		}
			break;
		case ALIGN_DATE_WEEK: {
			mArrListData = dbMgr.getDataListInDuring(mDataType, todayYear,
					todayMonth, todayDay, 7);
		}
			break;
		case ALIGN_DATE_MONTH: {
			mArrListData = dbMgr.getDataListInDuring(mDataType, todayYear,
					todayMonth, todayDay, 30);
		}
			break;
		case ALIGN_DATE_ALL: {
			// "All" has no date bound and asks for every record of the data type.
			mArrListData = dbMgr.getDataListByType(mDataType);
		}
			break;
		}

		Log.d("sunLog", "[DataGraphActivity_getDataList] data count : "
				+ mArrListData.size());
	}

	private void updateTestNumber() {
		BluetoothLeService bleService = ((App) getApplication()).getBLEService();
		// While connected, the test number and calibration reminder are copied from the service's
		// static fields; otherwise both are set to GONE so their space collapses.
		if (bleService != null && bleService.isConnectionState() == true) {
			mTextTestNumber.setText(BluetoothLeService.mTestNumber);
			mTextCalibrationReminder
					.setText(BluetoothLeService.mCalibrationDday);

			mTextTestNumber.setVisibility(View.VISIBLE);
			mTextCalibrationReminder.setVisibility(View.VISIBLE);
		} else {
			mTextTestNumber.setVisibility(View.GONE);
			mTextCalibrationReminder.setVisibility(View.GONE);
		}
	}

	private void updateUI() {
		if (mDataType == Consts.DATA_TYPE_MINE) {
			// The active tab is drawn highlighted and made unclickable, so tapping it again does
			// not reload; the other tab stays clickable. A data type that is neither value leaves
			// both tabs unchanged.
			mLayoutMine.setClickable(false);
			mImageMine.setBackgroundResource(R.drawable.icon_me_hover);
			mTextMine.setTextColor(getResources().getColor(
					R.color.main_color_blue));
			mLayoutFriend.setClickable(true);
			mImageFriend.setBackgroundResource(R.drawable.icon_friend);
			mTextFriend.setTextColor(getResources().getColor(
					R.color.main_color_white));
		} else if (mDataType == Consts.DATA_TYPE_FRIEND) {
			mLayoutMine.setClickable(true);
			mImageMine.setBackgroundResource(R.drawable.icon_me);
			mTextMine.setTextColor(getResources().getColor(
					R.color.main_color_white));
			mLayoutFriend.setClickable(false);
			mImageFriend.setBackgroundResource(R.drawable.icon_friend_hover);
			mTextFriend.setTextColor(getResources().getColor(
					R.color.main_color_blue));
		}

		// Stays empty if mAlignDate is none of the four codes.
		String strDate = "";
		switch (mAlignDate) {
		case ALIGN_DATE_DAY:
			strDate = getResources()
					.getString(R.string.data_graph_align_date_day);
			break;
		case ALIGN_DATE_WEEK:
			strDate = getResources().getString(
					R.string.data_graph_align_date_week);
			break;
		case ALIGN_DATE_MONTH:
			strDate = getResources().getString(
					R.string.data_graph_align_date_month);
			break;
		case ALIGN_DATE_ALL:
			strDate = getResources().getString(
					R.string.data_graph_align_date_all);
			break;
		}
		mTextAlignDate.setText(strDate);

		// set graph data
		mLayoutGraphData.removeAllViews();
		// Bar height is converted value / cellDistance * 17 dp, capped at 20 steps; e.g. a
		// converted 250 with cellDistance 50 gives 5 steps, 85 dp in pixels.
		float cellDistance = AFMUtil.getGraphCellDistance(mUnitType, this);
		// Each column is 20 dp wide with a 3 dp bar, and a 25 dp date strip at the bottom that the
		// bar sits above through its bottom margin.
		int nGraphLayoutWidth = Util.convertDpToPixel(20, this);
		int nGraphLineWidth = Util.convertDpToPixel(3, this);
		int nGraphDateHeight = Util.convertDpToPixel(25, this);
		int nValueHeight = Util.convertDpToPixel(17, this);

		// These carry the previous column's month and hour, so a label repeats them only when they
		// change.
		String strPreMonth = "";
		String strPreHour = "";
		String strSingleDataDate = getString(R.string.data_single_test_graph);

		for (int i = 0; i < mArrListData.size(); i++) {
			AFMObject data = mArrListData.get(i);

			// parseInt throws NumberFormatException on a non-numeric value; readings below
			// TEST_RESULT_MIN are drawn as 0 and those above TEST_RESULT_MAX are clamped.
			int nValue = Integer.parseInt(data.value);
			if (nValue < Consts.TEST_RESULT_MIN) {
				nValue = 0;
			}
			if (nValue > Consts.TEST_RESULT_MAX) {
				nValue = Consts.TEST_RESULT_MAX;
			}

			// The product is truncated to int before the cap; e.g. 3.9 steps * 17 dp truncates,
			// not rounds.
			int unitHeight = Math.min((int) (Float.parseFloat(AFMUtil
					.convertValueToUnitString(mUnitType, nValue))
					/ cellDistance * nValueHeight), mArrTextGraphValue.size()
					* nValueHeight);
			String strShowDate = "";
			Date saveDate = null;
			try {
				// Only dated, non-single records are parsed; single-test records or empty dates
				// leave saveDate null and get the single-test label. On a ParseException the rest
				// is skipped, the label stays empty and the carried hour or month stays unchanged,
				// but the column is still added.
				if (data.date.isEmpty() == false && data.single_test == false) {
					SimpleDateFormat formatSave = new SimpleDateFormat(
							"yyyy/MM/dd HH:mm:ss");
					saveDate = formatSave.parse(data.date);
				}

				// Month names are forced to English through Locale.UK; the other formats use the
				// default locale.
				SimpleDateFormat formatMonth = new SimpleDateFormat("MMM",
						Locale.UK);
				SimpleDateFormat formatDay = new SimpleDateFormat("d");
				SimpleDateFormat formatHour = new SimpleDateFormat("HH");
				SimpleDateFormat formatMin = new SimpleDateFormat("mm");

				// Day view labels show the hour over the minute, with the hour blanked when it
				// matches the previous column; e.g. 09:05, 09:40, 10:10 give "09\n05", " \n40",
				// "10\n10". A single-test column resets strPreHour so the next dated column shows
				// its hour.
				if (mAlignDate == ALIGN_DATE_DAY) {
					if (saveDate == null) {
						strShowDate = strSingleDataDate;
						strPreHour = strSingleDataDate;
					} else {
						String strHour = formatHour.format(saveDate);
						String strMin = formatMin.format(saveDate);

						if (strPreHour.equalsIgnoreCase(strHour) == false) {
							strShowDate = strHour + "\n" + strMin;
						} else {
							strShowDate = " \n" + strMin;
						}
						strPreHour = strHour;
					}
				} else {
					// Longer periods show the day over the month, with the month only where it
					// changes; e.g. 30 Mar, 2 Apr, 5 Apr give "30\nMar", "2\nApr", "5".
					if (saveDate == null) {
						strShowDate = strSingleDataDate;
						strPreMonth = strSingleDataDate;
					} else {
						String strMonth = formatMonth.format(saveDate);
						String strDay = formatDay.format(saveDate);

						if (strPreMonth.equalsIgnoreCase(strMonth) == false) {
							strShowDate = strDay + "\n" + strMonth;
						} else {
							strShowDate = strDay;
						}
						strPreMonth = strMonth;
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Each column is a full-height RelativeLayout holding a white bar that is
			// bottom-aligned and centred, and a date label pinned to the bottom.
			RelativeLayout relativeLayout = new RelativeLayout(this);

			LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
					nGraphLayoutWidth, LinearLayout.LayoutParams.MATCH_PARENT);

			View graph = new View(this);
			graph.setBackgroundColor(getResources().getColor(
					R.color.main_color_white));
			RelativeLayout.LayoutParams graphParam = new RelativeLayout.LayoutParams(
					nGraphLineWidth, unitHeight);
			graphParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			graphParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			graphParam.setMargins(0, 0, 0, nGraphDateHeight);
			relativeLayout.addView(graph, graphParam);

			BasicTextView date = new BasicTextView(this);
			date.setCustomFont(this,
					getResources().getString(R.string.font_m));
			date.setGravity(Gravity.CENTER_HORIZONTAL);
			date.setText(strShowDate);
			date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			date.setTextColor(getResources().getColor(R.color.main_color_white));
			RelativeLayout.LayoutParams dateParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, nGraphDateHeight);
			dateParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			relativeLayout.addView(date, dateParam);

			mLayoutGraphData.addView(relativeLayout, layoutParam);
		}

		mScrollviewGraphData.invalidate();
		// Widths are only known after layout, so a one-shot listener measures them, scrolls to the
		// right end where the last record sits, and shows the arrows only when the content is
		// wider than the viewport; e.g. content 1200 px in a 400 px view gives mScrollMax 800. It
		// removes itself so that later layouts do not jump back to the end.
		mScrollviewGraphData.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						mScrollWidth = mScrollviewGraphData.getMeasuredWidth();
						mScrollMax = Math.max(
								0,
								mScrollviewGraphData.getChildAt(0)
										.getMeasuredWidth()
										- mScrollviewGraphData
												.getMeasuredWidth());
						mScrollviewGraphData.scrollTo(mScrollMax, 0);

						if (mScrollMax != 0) {
							mBtnGraphLeft.setVisibility(View.VISIBLE);
							mBtnGraphRight.setVisibility(View.VISIBLE);
						} else {
							mBtnGraphLeft.setVisibility(View.INVISIBLE);
							mBtnGraphRight.setVisibility(View.INVISIBLE);
						}

						mScrollviewGraphData.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On disconnect, the base class's game button is disabled and the device info is
			// hidden. On data, the status (0 if missing) and the payload go to
			// AFMUtil.checkDataResult, and only an error status opens a dialog; other results are
			// ignored here.
			String action = intent.getAction();
			if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				enabledGameButton(false);
				updateTestNumber();
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				int status = intent.getIntExtra(
						BluetoothLeService.EXTRA_STATUS, 0);
				byte[] data = intent
						.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				AFMUtil.BluetoothData resultData = AFMUtil.checkDataResult(status, data);

				if (resultData.status == Consts.BLE_STATUS_ERROR) {
					showErrorDialog(resultData.error);
				}
			}
		}
	};

	/**
	 * Lists exactly the two actions mGattUpdateReceiver handles; it is static because it uses no
	 * instance state.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}
}
