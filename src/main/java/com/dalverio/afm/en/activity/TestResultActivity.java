/*
 * Shows one stored measurement, loaded from the database by the id in the launching intent,
 * together with a bar graph of up to twenty recent results of the same type, and offers retest,
 * memo and sharing. Opening the screen locks it for PAGE_LOCK_TIME ms with the screen kept on; a
 * delayed handler message then clears the lock and redraws. While the activity is resumed, a
 * broadcast receiver follows Bluetooth disconnects and device data, and a start-test signal can
 * trigger a retest. Once the graph has been laid out, the share area is captured to a bitmap and a
 * temporary image that the share buttons use and onDestroy deletes.
 */
package com.dalverio.afm.en.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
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
import com.dalverio.afm.en.preference.Preference;
import com.dalverio.afm.en.preference.PreferenceManager;
import com.dalverio.afm.en.service.BluetoothLeService;
import com.dalverio.afm.en.view.AfmAlertDialog;
import com.dalverio.afm.en.view.AfmMemoDialog;
import com.dalverio.afm.en.view.AfmShareDialog;
import com.melvidex.sunlib.Log.Log;
import com.melvidex.sunlib.Util.GellaryUtil;
import com.melvidex.sunlib.Util.Util;
import com.melvidex.sunlib.share.ShareActivity;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicTextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TestResultActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Extra key for the database id of the result to show; it is read as a double with default -1
	 * and cast to int for the query.
	 */
	public static final String INTENT_DATA_INDEX = "intent_data_index";
	
	/**
	 * Milliseconds after opening during which back presses and device-started retests are ignored
	 * and the lock overlay is visible.
	 */
	public static final int PAGE_LOCK_TIME = 10500;
	/**
	 * Upper bound passed to the database when fetching graph entries.
	 */
	public static final int RECENT_GRAPH_DATA_COUNT = 20; 
	/**
	 * Set true in initializeData and cleared only when the handler's delayed message arrives.
	 */
	private boolean mIsPageLock = false;
	
	private BasicTextView mTextTestNumber;
	private BasicTextView mTextCalibrationReminder;
	private RelativeLayout mLayoutShareResult;
	private	BasicTextView mTextDate;
	private BasicTextView mTextValue;
	private BasicTextView mTextUnit;
	private FrameLayout mLayoutCapture;
	private ImageView mImageCapture;
	private ImageButton mBtnGraphLeft;
	private ImageButton mBtnGraphRight;
	/**
	 * Ten axis labels and ten guide lines, filled in the same order, so index i gets unit step i
	 * and line number i + 1.
	 */
	private ArrayList<BasicTextView> mArrTextGraphValue;
	private ArrayList<View> mArrTextGraphLine;
	private HorizontalScrollView mScrollviewGraphData;
	private LinearLayout mLayoutGraphData;
	private List<AFMObject> mArrRecentData = new ArrayList<AFMObject>(); 
	private RelativeLayout mLayoutLock;
	
	/**
	 * Set only in the global layout listener: the maximum is content width minus viewport width,
	 * never below 0, and the width is one viewport, the step for each arrow tap; both stay 0 until
	 * layout, so the arrows cannot scroll before then.
	 */
	private int mScrollMax = 0;
	private int mScrollWidth = 0;
	
	/**
	 * Both stay null until the first layout pass captures the share area, so the share buttons do
	 * nothing before that.
	 */
	private Bitmap mBitmapShare = null;
	private Uri mUriShare = null;
	
	/**
	 * Built once on the first warning and reused; while it is showing, device-started retests are
	 * suppressed.
	 */
	private AfmAlertDialog mDialogWarning;
	private AFMObject mTestData;
	/**
	 * Kept as the double from the intent; compared with each graph entry's id to pick the
	 * highlighted bar.
	 */
	private double mDataIndex;
	/**
	 * Null when the record has no picture name; otherwise whatever the gallery loader returns for
	 * the file.
	 */
	private Bitmap mBitmapPicture;
	
	private AfmShareDialog mShareDialog;
	
	private Handler mPageLockHandler;
	
	/**
	 * Registered in onResume and unregistered in onPause, so it only reacts while this screen is
	 * in front. The raw status and bytes are decoded by AFMUtil.checkDataResult, and only the
	 * error and start-test outcomes are acted on.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
           
            if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
            	// A disconnect disables the inherited game button and hides the test number and
            	// calibration texts.
            	enabledGameButton(false);
            	updateTestNumber();
            	
            }else if(BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)){
            	int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS,0);
			    byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);			   
			    AFMUtil.BluetoothData resultData = AFMUtil.checkDataResult(status, data);
			    if(resultData.status == Consts.BLE_STATUS_ERROR){
			    	showErrorDialog(resultData.error);
			    	
			    }else if(resultData.status == Consts.BLE_STATUS_START_TEST){
			    	
			    	// A start-test signal from the device opens a new test only after the lock
			    	// period, with no warning dialog on screen and a live connection; otherwise it
			    	// is dropped.
			    	if(!mIsPageLock && (mDialogWarning == null || mDialogWarning.isShowing() == false))
			    	{
			    		BluetoothLeService service = ((App)getApplication()).getBLEService();
			    		if(service != null)
			    		{
			    			if(service.isConnectionState())
			    			{
			    				onRetest();
			    			}
			    		}
			    	}
			    }
            }
        }
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_result);
		// Falls back to -1 when the extra is absent.
		mDataIndex = getIntent().getDoubleExtra(INTENT_DATA_INDEX, -1);
		// Views must be looked up first, because initializeData fills them immediately.
		initializeUI();
		initializeData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateTestNumber();
		// Only senders holding the GATT_UPDATE permission can reach the receiver.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Manifest.permission.GATT_UPDATE, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending unlock message so the handler does not touch this activity's window
		// after it is destroyed.
		mPageLockHandler.removeMessages(0);
		// Removes the temporary image written by saveShareData; the Uri is null if layout never
		// finished.
		ShareActivity.deleteShareTempImage(mUriShare);
	}

	@Override
	public void finish() {
		super.finish();
		// The slide animation applies to every finish, including the one in onRetest.
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while locked; otherwise it goes home rather than to the previous screen.
		if(!mIsPageLock){
			moveToHomeActivity();
		}	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_test_result_retest:
			onRetest();
			break;
		case R.id.btn_test_result_density_retest:
			onRetest();
			break;
		case R.id.btn_test_result_share_memo:
			showMemoDialog();
			break;
		case R.id.btn_test_result_share_sms:
			shareSMS();
			break;
		case R.id.btn_test_result_share_facebook:
			shareData(ShareActivity.SHARE_TYPE_FACEBOOK);
			break;
		case R.id.btn_test_result_share_twitter:
			shareData(ShareActivity.SHARE_TYPE_TWITTER);
			break;
		case R.id.btn_testing_graph_arrow_left:
			{
				// One page left, clamped at 0: with a 300 px viewport, a scroll of 450 becomes
				// 150, and a scroll of 200 becomes 0.
				int nScrollX =  Math.max(mScrollviewGraphData.getScrollX() - mScrollWidth, 0);
				mScrollviewGraphData.scrollTo(nScrollX, 0);
			}
			break;
		case R.id.btn_testing_graph_arrow_right:
		{
			// One page right, clamped at mScrollMax so the view never scrolls past the last bar.
			int nScrollX = Math.min(mScrollviewGraphData.getScrollX() + mScrollWidth, mScrollMax);
			mScrollviewGraphData.scrollTo(nScrollX, 0);
			
		}
			break;

		default:
			break;
		}
	}	
	/**
	 * Must run after layout, since an unlaid view yields no drawing cache; the global layout
	 * listener calls it once the graph is measured.
	 */
	private void saveShareData(){
		mBitmapShare = null;
		mLayoutShareResult.buildDrawingCache();
		mBitmapShare = mLayoutShareResult.getDrawingCache();
		
		if(mBitmapShare != null){
			mUriShare = null;
			mUriShare = ShareActivity.saveShareTempImage(mBitmapShare);
		}
	}
	
	/**
	 * When a matching app is found, it gets the saved temporary file Uri through ACTION_SEND.
	 * Otherwise the library ShareActivity receives the JPEG bytes, quality 100, and an empty
	 * message.
	 */
	private void shareData(int type)
	{
		if(mBitmapShare != null)
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			mBitmapShare.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byteBitmap = stream.toByteArray();
			
			String message ="";
			
			ComponentName appName = ShareActivity.findShareApp(this, type);
			if(appName == null){
				Intent intent = new Intent(this, ShareActivity.class);
				intent.putExtra(ShareActivity.INTENT_SHARE_TYPE, type);
				intent.putExtra(ShareActivity.INTENT_SHARE_UPLOAD_BITMAP, byteBitmap);
				intent.putExtra(ShareActivity.INTENT_SHARE_UPLOAD_MESSAGE, message);
				startActivity(intent);
				
			}else{
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setComponent(appName);
				intent.putExtra(Intent.EXTRA_TEXT, "");
				intent.putExtra(Intent.EXTRA_STREAM, mUriShare);
				intent.setType("image/*");
				startActivity(intent);
			}
		
		}
	}
	
	/**
	 * Sends the temporary image with an sms_body text; no component is set, so the system picks
	 * the receiving app.
	 */
	private void shareSMS(){
		if(mUriShare != null){
			String message = getResources().getString(R.string.test_result_share_message);
			Intent it = new Intent(Intent.ACTION_SEND);
			it.putExtra("sms_body", message);  
			it.putExtra(Intent.EXTRA_STREAM, mUriShare);
			it.setType("image/*");
			startActivity(it); 
		}
	}
	
	@Override
	protected void initializeUI() {
		super.initializeUI();
		
		ImageButton btnBottomHome = (ImageButton)findViewById(R.id.btn_bottom_menu_home);
		// The home button may be absent from this layout, hence the null check.
		if(btnBottomHome != null)
		{
			btnBottomHome.setSelected(true);
		}
		
		BasicButton btnRetest = (BasicButton)findViewById(R.id.btn_test_result_retest);
		btnRetest.setOnClickListener(this);
		
		ImageButton btnDensityRetest = (ImageButton)findViewById(R.id.btn_test_result_density_retest);
		btnDensityRetest.setOnClickListener(this);		

		mTextTestNumber = (BasicTextView)findViewById(R.id.text_test_result_test_number);
		mTextCalibrationReminder = (BasicTextView)findViewById(R.id.text_test_result_calibration_dday);
		
		mLayoutShareResult = (RelativeLayout)findViewById(R.id.layout_test_result_share);
		mTextDate = (BasicTextView)findViewById(R.id.text_test_result_date);
		mTextValue = (BasicTextView)findViewById(R.id.text_test_result_value);
		mTextUnit = (BasicTextView)findViewById(R.id.text_test_result_unit);
		mLayoutCapture = (FrameLayout) findViewById(R.id.layout_test_result_picture);
		mImageCapture = (ImageView)findViewById(R.id.image_test_result_picture);

		mBtnGraphLeft = (ImageButton) findViewById(R.id.btn_testing_graph_arrow_left);
		mBtnGraphLeft.setOnClickListener(this);
		
		mBtnGraphRight = (ImageButton) findViewById(R.id.btn_testing_graph_arrow_right);
		mBtnGraphRight.setOnClickListener(this);
		
		mArrTextGraphValue = new ArrayList<BasicTextView>();
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_testing_graph_value_1));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_testing_graph_value_2));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_testing_graph_value_3));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_testing_graph_value_4));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_testing_graph_value_5));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_testing_graph_value_6));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_testing_graph_value_7));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_testing_graph_value_8));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_testing_graph_value_9));
		mArrTextGraphValue.add((BasicTextView) findViewById(R.id.text_testing_graph_value_10));
		
		mArrTextGraphLine = new ArrayList<View>();
		mArrTextGraphLine.add( findViewById(R.id.text_testing_graph_line_1));
		mArrTextGraphLine.add( findViewById(R.id.text_testing_graph_line_2));
		mArrTextGraphLine.add( findViewById(R.id.text_testing_graph_line_3));
		mArrTextGraphLine.add( findViewById(R.id.text_testing_graph_line_4));
		mArrTextGraphLine.add( findViewById(R.id.text_testing_graph_line_5));
		mArrTextGraphLine.add( findViewById(R.id.text_testing_graph_line_6));
		mArrTextGraphLine.add( findViewById(R.id.text_testing_graph_line_7));
		mArrTextGraphLine.add( findViewById(R.id.text_testing_graph_line_8));
		mArrTextGraphLine.add( findViewById(R.id.text_testing_graph_line_9));
		mArrTextGraphLine.add( findViewById(R.id.text_testing_graph_line_10));
		
		mScrollviewGraphData = (HorizontalScrollView) findViewById(R.id.scroll_testing_graph_data);
		mLayoutGraphData = (LinearLayout) findViewById(R.id.layout_testing_graph_data);
		// Clears anything the layout put in the bar container; setRecentData rebuilds its
		// children.
		mLayoutGraphData.removeAllViews();	
				
		mLayoutLock = (RelativeLayout)findViewById(R.id.layout_test_result_lock);
		
		ImageButton btnMemo = (ImageButton)findViewById(R.id.btn_test_result_share_memo);
		btnMemo.setOnClickListener(this);
		ImageButton btnSms = (ImageButton)findViewById(R.id.btn_test_result_share_sms);
		btnSms.setOnClickListener(this);
		ImageButton btnFacebook = (ImageButton)findViewById(R.id.btn_test_result_share_facebook);
		btnFacebook.setOnClickListener(this);
		ImageButton btnTwitter = (ImageButton)findViewById(R.id.btn_test_result_share_twitter);
		btnTwitter.setOnClickListener(this);
		
	}
	
	/**
	 * Starts the lock timer, then loads the record, draws it, builds the graph and checks the
	 * warning rule; each later step reads mTestData, so getTestData must come first.
	 */
	private void initializeData()
	{	
		mIsPageLock = true;
		
		// Created without a Looper argument, so it is bound to the calling thread, the UI thread
		// here, and handleMessage can safely touch views.
		mPageLockHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 0){
					Log.e("sunLog","%%%%%%%%%%%%%%%%");
					mIsPageLock = false;
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					// Redraws with mIsPageLock false, which hides the lock overlay.
					updateUI();
				}
			}			
		};
		
		mPageLockHandler.sendEmptyMessageDelayed(0, PAGE_LOCK_TIME);
		// Keeps the display on during the lock; the handler clears this flag when the lock ends.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		getTestData(mDataIndex);
		updateUI();
		setRecentData();
		
		checkWarningMessage();
	}
	
	/**
	 * Reformats the stored timestamp from yyyy/MM/dd HH:mm:ss into a US month abbreviation, a
	 * two-digit day and the year. If parsing fails, the date text is left empty.
	 */
	private void updateUI()
	{
		String strDate = "";
		try {
			SimpleDateFormat formatSave = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date saveDate = formatSave.parse(mTestData.date);
			
			SimpleDateFormat formatNew = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
			strDate = formatNew.format(saveDate);
			
		} catch (ParseException e) {
			e.printStackTrace();			
		}				
		
		mTextDate.setText(strDate);
			
		// The unit setting is 1-based: setting 1 picks the first name in R.array.unit.
		int unitIndex = PreferenceManager.getInstance(this).getSetting().unit;		
		String[] arrUnitName = getResources().getStringArray(R.array.unit);
		mTextUnit.setText(String.format(getString(R.string.test_result_setting_unit), arrUnitName[unitIndex - 1]));
		
		// The value is stored as a string and parsed here; a non-numeric string throws
		// NumberFormatException. Readings below TEST_RESULT_MIN are shown as 0.
		int nValue = Integer.parseInt(mTestData.value);
		if(nValue < Consts.TEST_RESULT_MIN)
		{
			nValue = 0;
		}
		
	
		String strValue = AFMUtil.convertValueToUnitString(unitIndex, nValue);
		// Readings above TEST_RESULT_MAX show the max-result string instead of a number.
		if(nValue > Consts.TEST_RESULT_MAX)
		{
			strValue = getString(R.string.max_test_result);
		}
		mTextValue.setText(strValue);
			
		// The picture frame is shown only when a bitmap was loaded.
		if(mBitmapPicture == null){
			mLayoutCapture.setVisibility(View.GONE);
		}else{
			mImageCapture.setImageBitmap(mBitmapPicture);
			mLayoutCapture.setVisibility(View.VISIBLE);
		}
		
		if(mIsPageLock){
			mLayoutLock.setVisibility(View.VISIBLE);
		}else{
			mLayoutLock.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The test number and calibration reminder come from static fields on the service. They are
	 * shown only while a connection exists, otherwise hidden.
	 */
	private void updateTestNumber()
	{
		BluetoothLeService bleService = ((App)getApplication()).getBLEService();
		if(bleService != null && bleService.isConnectionState())
		{
			mTextTestNumber.setText(BluetoothLeService.mTestNumber);
			mTextCalibrationReminder.setText(BluetoothLeService.mCalibrationDday);
			mTextTestNumber.setVisibility(View.VISIBLE);
			mTextCalibrationReminder.setVisibility(View.VISIBLE);
		}
		else
		{
			mTextTestNumber.setVisibility(View.GONE);
			mTextCalibrationReminder.setVisibility(View.GONE);
			
		}
	}
	
	/**
	 * The id is truncated to int. The picture is loaded only when a record is found.
	 */
	private void getTestData(double dataIndex)
	{
		DBManager dbMgr = App.getInstance().getDBManager();
		mTestData = dbMgr.getData((int) dataIndex);
		
		if(mTestData != null){
			Log.i("sunLog", "[TestResultActivity_getTestData] ---------------------------------------");
			Log.i("sunLog", "[TestResultActivity_getTestData] id : " + mTestData.id);
			Log.i("sunLog", "[TestResultActivity_getTestData] type : " + mTestData.type);
			Log.i("sunLog", "[TestResultActivity_getTestData] date : " + mTestData.date);
			Log.i("sunLog", "[TestResultActivity_getTestData] picture : " + mTestData.picture);
			Log.i("sunLog", "[TestResultActivity_getTestData] ---------------------------------------");
			getPictureData();
		}
	}
	
	private void getPictureData(){
		if(mTestData == null || mTestData.picture == null  || mTestData.picture.isEmpty()){
			mBitmapPicture = null;
			return;
		}
		
		// The picture name is resolved inside the AFM folder at the root of external storage.
		Uri pictureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory()
				+ "/AFM/", mTestData.picture));
		mBitmapPicture = GellaryUtil.getBitmapToUri(mActivity, pictureUri); 
	}
	
	/**
	 * Labels each axis step for the current unit, colours the guide line whose 1-based number
	 * equals the alarm limit light blue and the rest with the normal line colour, then rebuilds
	 * one bar column per recent entry.
	 */
	private void setRecentData()
	{
		DBManager dbMgr = App.getInstance().getDBManager();
		mArrRecentData = dbMgr.getRecentDataListByType(mTestData.type,RECENT_GRAPH_DATA_COUNT);
		
		// Set Guide Lines
		int alarmLimit = PreferenceManager.getInstance(this).getSetting().alarmLimit;
		int unitType = PreferenceManager.getInstance(this).getSetting().unit;
		String[] arrUnitStep = AFMUtil.getUnitStepList(unitType,this);
		float cellDistance = AFMUtil.getGraphCellDistance(unitType,this);

		for (int i = 0; i < mArrTextGraphValue.size(); i++) {
			mArrTextGraphValue.get(i).setText(arrUnitStep[i]);
		}

		for (int i = 0; i < mArrTextGraphLine.size(); i++) {
			int lineNumber = i + 1;
			if (lineNumber == alarmLimit) {
				int color = getResources().getColor(R.color.main_color_light_blue);
				mArrTextGraphLine.get(i).setBackgroundColor(color);
			} else {
				int color = getResources().getColor(R.color.line_color);
				mArrTextGraphLine.get(i).setBackgroundColor(color);
			}
		}
		
		mLayoutGraphData.removeAllViews();

		// Set Graph Data
		int nGraphLayoutWidth = Util.convertDpToPixel(20, this);
		int nGraphLineWidth = Util.convertDpToPixel(3, this);
		int nGraphDateHeight = Util.convertDpToPixel(25, this);
		int nValueHeight = Util.convertDpToPixel(13, this);

		String strPreMonth = "";
		String strSingleDataDate = getString(R.string.data_single_test_graph);
		for (int i=0;i< mArrRecentData.size() ; i++) {
			
			AFMObject data = mArrRecentData.get(i);
			
			int nValue = Integer.parseInt(data.value);
			if(nValue < Consts.TEST_RESULT_MIN)
			{
				nValue = 0;
			}
			// Bar height is the unit-converted value divided by the cell distance, times the 13 dp
			// step, capped at ten steps. Example: 2.5 / 0.5 * 26 px = 130 px, under the 260 px
			// cap.
			int unitHeight = Math.min((int)(Float.parseFloat(AFMUtil.convertValueToUnitString(unitType, nValue)) / cellDistance * nValueHeight), (mArrTextGraphValue.size() * nValueHeight));
			
			String strMonth;
			String strDay;
			String strShowDate ="";
			
			// The month is added below the day only when it differs from the previous bar's month.
			// Single-test entries show a fixed label and store it as the previous month, so the
			// next dated bar shows its month again.
			if(data.single_test == false){
				try {
					SimpleDateFormat formatSave = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					Date saveDate = formatSave.parse(data.date);				
					SimpleDateFormat formatMonth = new SimpleDateFormat("MMM", Locale.UK);
					SimpleDateFormat formatDay = new SimpleDateFormat("d");
					strMonth = formatMonth.format(saveDate);
					strDay = formatDay.format(saveDate);
					if(!strPreMonth.equalsIgnoreCase(strMonth)){
						strShowDate = strDay + "\n" + strMonth;
					}else{
						strShowDate = strDay;
					}
					strPreMonth = strMonth;
					
				} catch (ParseException e) {
					e.printStackTrace();			
				}
			}else{
				strShowDate = strSingleDataDate;
				strPreMonth = strSingleDataDate;
			}
			// Each column is 20 dp wide: a 3 dp bar sits bottom-aligned above a 25 dp date label.
			RelativeLayout relativeLayout = new RelativeLayout(this);
			LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(nGraphLayoutWidth, LinearLayout.LayoutParams.MATCH_PARENT);

			int graphColor = getResources().getColor(R.color.main_color_white);
			// The bar and label for the record on screen are drawn light blue; all others are
			// white.
			if(data.id == mDataIndex)
			{
				graphColor = getResources().getColor(R.color.main_color_light_blue);
			}
			
			View graph = new View(this);
			graph.setBackgroundColor(graphColor);
			
			RelativeLayout.LayoutParams graphParam = new RelativeLayout.LayoutParams(nGraphLineWidth, unitHeight);
			graphParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			graphParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			graphParam.setMargins(0, 0, 0, nGraphDateHeight);
			relativeLayout.addView(graph, graphParam);

			BasicTextView date = new BasicTextView(this);
			date.setCustomFont(this, getResources().getString(R.string.font_m));
			date.setGravity(Gravity.CENTER_HORIZONTAL);
			date.setText(strShowDate);
			date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			date.setTextColor(graphColor);

			RelativeLayout.LayoutParams dateParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, nGraphDateHeight);
			dateParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			relativeLayout.addView(date, dateParam);

			mLayoutGraphData.addView(relativeLayout, layoutParam);
		}
		
		mScrollviewGraphData.invalidate();
		
		// Sizes are only known after layout, so the listener scrolls to the far right and shows
		// the arrows only when the content is wider than the viewport. It then removes itself so
		// it runs once, and captures the finished share area.
		mScrollviewGraphData.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				 	mScrollWidth = mScrollviewGraphData.getMeasuredWidth();
				 	mScrollMax = Math.max(0,  mScrollviewGraphData.getChildAt(0).getMeasuredWidth() - mScrollviewGraphData.getMeasuredWidth());					
	        		mScrollviewGraphData.scrollTo(mScrollMax, 0);
	        		
	        		if(mScrollMax != 0){
	        			mBtnGraphLeft.setVisibility(View.VISIBLE);
		        		mBtnGraphRight.setVisibility(View.VISIBLE);
	        		}else{
	        			mBtnGraphLeft.setVisibility(View.INVISIBLE);
		        		mBtnGraphRight.setVisibility(View.INVISIBLE);
	        		}	        		
	        		mScrollviewGraphData.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        		saveShareData();
			}
		});
		
	}
	
	/**
	 * Applies only to DATA_TYPE_MINE records with warnings enabled. The threshold is the entry of
	 * R.array.value at the 1-based warningLimit index. If this reading reaches the threshold and
	 * the database count for this type, start date and threshold is at least warningLimitNumber,
	 * the dialog shows. Example: threshold 50, limit 3, count 3 shows it.
	 */
	private void checkWarningMessage() {
		if(mTestData.type == Consts.DATA_TYPE_MINE){
			Preference pref = PreferenceManager.getInstance(this).getSetting();
			if(pref.warningMessage){
				String warningOnDate = pref.warningMessageOnDate;
				int warningCount = pref.warningLimitNumber;
				int warningValueIndex = pref.warningLimit;
				int warningValue = Integer.valueOf(getResources().getStringArray(R.array.value)[warningValueIndex - 1]);
				
				if(warningValue <= Integer.parseInt(mTestData.value)){
					DBManager dbMgr = App.getInstance().getDBManager();
					int currentWarningNumber =  dbMgr.getWarningValueCount(mTestData.type, warningOnDate, warningValue);
					if(warningCount <= currentWarningNumber){
						if(mDialogWarning == null){
							mDialogWarning = new AfmAlertDialog(this, getString(R.string.alert_title_warning_message), getString(R.string.msg_warning_message), new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									mDialogWarning.dismiss();
								}
							});
						}	
						mDialogWarning.show();
					}
				}
			}
		}
	}
	
	/**
	 * Without a connected service it goes home instead. Otherwise it opens TestingActivity for the
	 * same user type and closes this screen, repeating the slide animation after finish.
	 */
	private void onRetest(){
		
		BluetoothLeService service = App.getInstance().getBLEService();
		if(service == null || !service.isConnectionState()){
			moveToHomeActivity();
			return;
		}
		
		Intent intent = new Intent(this, TestingActivity.class);
		intent.putExtra(TestingActivity.INTENT_USER_TYPE, mTestData.type);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);	
	}

	/**
	 * The dialog reports the edited memo back through the callback, which stores it.
	 */
	private void showMemoDialog(){
		AfmMemoDialog dialogMemo = new AfmMemoDialog(this, mTestData.id, mTestData.memo, new AfmMemoDialog.OnMemoEditListener() {
			
			@Override
			public void onEditMemo(int id, String memo) {
				editMemo(id, memo);
			}
		});
		dialogMemo.show();
	}
	
	/**
	 * Writes the memo into the record, saves it, and reloads by id so mTestData matches the stored
	 * row.
	 */
	private void editMemo(int id, String memo){
		DBManager dbMgr = App.getInstance().getDBManager();
		mTestData.memo = memo;
		dbMgr.updateData(mTestData);
		mTestData = dbMgr.getData(mTestData.id);
	}
	
	/**
	 * The two actions match the two branches handled in mGattUpdateReceiver.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }
	
}
