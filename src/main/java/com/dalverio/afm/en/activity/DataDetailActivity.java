/*
 * Shows the stored measurement records of one data type (mine or friend), grouped under a date
 * header per day with the newest first, and gives each record buttons for its map position,
 * picture, memo and result screen. onCreate builds the views and then the adapter. onResume
 * rebuilds the list from the database through setDataType and registers a Bluetooth broadcast
 * receiver, which onPause unregisters. The group and child lists handed to the adapter are cleared
 * and refilled in place rather than replaced, and every change is followed by
 * notifyDataSetChanged. Records whose stored date cannot be parsed are deleted from the database,
 * along with their gallery photo, while the list is built.
 */
package com.dalverio.afm.en.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalverio.afm.en.Manifest;
import com.dalverio.afm.en.R;
import com.dalverio.afm.en.adapter.DataDetailExpandableAdapter;
import com.dalverio.afm.en.application.App;
import com.dalverio.afm.en.data.AFMObject;
import com.dalverio.afm.en.data.AFMUtil;
import com.dalverio.afm.en.data.Consts;
import com.dalverio.afm.en.data.DBManager;
import com.dalverio.afm.en.preference.Preference;
import com.dalverio.afm.en.preference.PreferenceManager;
import com.dalverio.afm.en.service.BluetoothLeService;
import com.dalverio.afm.en.view.AfmAlertDialog;
import com.dalverio.afm.en.view.AfmCaptureDialog;
import com.melvidex.sunlib.Log.Log;
import com.melvidex.sunlib.Util.GellaryUtil;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The Class DataDetailActivity.<br>
 * 데이터 정보 확인 및 수정/삭제 Class <br>
 */
public class DataDetailActivity extends BaseActivity implements View.OnClickListener{

	// 1 : Mine, 2 : Friend
	private int mDataType = Consts.DATA_TYPE_MINE;

	/**
	 * Edit-mode flag, flipped by the edit button and reapplied to the adapter in onResume.
	 */
	private boolean mIsEdit = false;

	// UI
	private BasicButton mBtnBack;
	private BasicButton mBtnEdit;
	private BasicTextView mTextTestNumber;
	private LinearLayout mLayoutMine;
	private ImageView mImageMine;
	private BasicTextView mTextMine;
	private LinearLayout mLayoutFriend;
	private ImageView mImageFriend;
	private BasicTextView mTextFriend;
	private ExpandableListView mExpandableList;

	private AfmAlertDialog mDialogDelete;
	private AfmCaptureDialog mDialogPicture;

	// Expandable ListView Data
	private ArrayList<String> mGroupList = null;
	/**
	 * Parallel to mGroupList: entry i holds the records for the date text at mGroupList index i,
	 * so both lists must always grow and clear together.
	 */
	private ArrayList<ArrayList<AFMObject>> mChildList = null;
	private DataDetailExpandableAdapter mExpandableAdapter;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_detail);

		// initializeUI must run first because initializeData sets the adapter on mExpandableList,
		// which is only assigned there.
		initializeUI();
		initializeData();
		
		// BLE 연결 상태면 서비스 상태 변경
		BluetoothLeService bleService = App.getInstance().getBLEService();
		if ( bleService != null && bleService.isConnectionState() ) {

			// Only when the service exists and reports a connection is its status switched to the
			// data state; otherwise the service is left alone.
			BluetoothLeService.setChangeStatus(bleService, Consts.BLE_STATUS_DATA);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Because setDataType reloads from the database, the list is rebuilt every time the screen
		// comes back to the foreground, not only on creation.
		setCheckEdit(mIsEdit);
		setDataType(mDataType);
		updateTestNumber();
		// The permission argument limits delivery to broadcasters holding GATT_UPDATE;
		// registration here must stay paired with the unregister in onPause or the receiver leaks.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Manifest.permission.GATT_UPDATE, null);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mGattUpdateReceiver);
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}

	@Override
	public void onClick(View v) {
		switch ( v.getId() ) {
		case R.id.btn_data_detail_back:
			finish();
			break;
		case R.id.btn_data_detail_edit:
			// Toggles between edit and normal mode; setCheckEdit pushes the new flag to the
			// adapter.
			setCheckEdit(mIsEdit ? false : true);
			break;
		case R.id.layout_data_detail_mine:
			// setDataType makes the selected tab non-clickable, so tapping the tab already shown
			// does not reload the list.
			setDataType(Consts.DATA_TYPE_MINE);
			break;
		case R.id.layout_data_detail_friend:
			setDataType(Consts.DATA_TYPE_FRIEND);
			break;
		}
	}
	
	@Override
	protected void initializeUI() {
		super.initializeUI();
		
		// Set Menu Select button
		ImageButton btnBottomData = (ImageButton)findViewById(R.id.btn_bottom_menu_data);
		if ( btnBottomData != null ) {
			btnBottomData.setSelected(true);
		}
		
		mBtnBack = (BasicButton)findViewById(R.id.btn_data_detail_back);
		mBtnBack.setOnClickListener(this);
		
		mBtnEdit = (BasicButton)findViewById(R.id.btn_data_detail_edit);
		mBtnEdit.setOnClickListener(this);
		
		mTextTestNumber = (BasicTextView)findViewById(R.id.text_data_detail_test_number);
		
		mLayoutMine = (LinearLayout)findViewById(R.id.layout_data_detail_mine);
		mLayoutMine.setOnClickListener(this);
		mImageMine = (ImageView)findViewById(R.id.image_data_detail_mine);
		mTextMine = (BasicTextView)findViewById(R.id.text_data_detail_mine);
		
		mLayoutFriend = (LinearLayout)findViewById(R.id.layout_data_detail_friend);
		mLayoutFriend.setOnClickListener(this);
		mImageFriend = (ImageView)findViewById(R.id.image_data_detail_friend);
		mTextFriend = (BasicTextView)findViewById(R.id.text_data_detail_friend);

		mExpandableList = (ExpandableListView)findViewById(R.id.list_data_detail);

		mExpandableList.setOnGroupClickListener(mGroupClickListener);
		mExpandableList.setOnChildClickListener(mChildClickListener);
	}
	
	private void initializeData() {
		mDataType = Consts.DATA_TYPE_MINE;
		mIsEdit = false;
		mGroupList = new ArrayList<String>();
		mChildList = new ArrayList<ArrayList<AFMObject>>();
		
		// Get Setting data
		Preference pref = PreferenceManager.getInstance(this).getSetting();
		String[] arrUnit = getResources().getStringArray(R.array.unit);
		// The unit preference is a 1-based index into the unit string array: unit 1 selects
		// arrUnit[0]; a value of 0 or above the array length throws
		// ArrayIndexOutOfBoundsException.
		String strUnit = arrUnit[pref.unit - 1];

		// Set Data to adapter
		mExpandableAdapter = new DataDetailExpandableAdapter(mActivity, strUnit, mGroupList, mChildList, mChildButtonClickListener);
		mExpandableList.setAdapter(mExpandableAdapter);
	}
	
	// Update Test Number
	private void updateTestNumber() {
		BluetoothLeService bleService = ((App)getApplication()).getBLEService();

		if ( bleService != null && bleService.isConnectionState() ) {
			// While connected the current test number from the service's static field is shown; on
			// disconnect the view is hidden entirely (GONE, not INVISIBLE).
			mTextTestNumber.setText(BluetoothLeService.mTestNumber);
			mTextTestNumber.setVisibility(View.VISIBLE);
		} else {
			mTextTestNumber.setVisibility(View.GONE);
		}
	}
	
	// Mine / Friend 선 택
	private void setDataType(int type) {
		mDataType = type;

		if ( mDataType == Consts.DATA_TYPE_MINE ) {
			mLayoutMine.setClickable(false);
			mImageMine.setBackgroundResource(R.drawable.icon_me_hover);
			mTextMine.setTextColor(getResources().getColor(R.color.main_color_blue));
			mLayoutFriend.setClickable(true);
			mImageFriend.setBackgroundResource(R.drawable.icon_friend);
			mTextFriend.setTextColor(getResources().getColor(R.color.main_color_white));
		} else if ( mDataType == Consts.DATA_TYPE_FRIEND ) {
			mLayoutMine.setClickable(true);
			mImageMine.setBackgroundResource(R.drawable.icon_me);
			mTextMine.setTextColor(getResources().getColor(R.color.main_color_white));
			mLayoutFriend.setClickable(false);
			mImageFriend.setBackgroundResource(R.drawable.icon_friend_hover);
			mTextFriend.setTextColor(getResources().getColor(R.color.main_color_blue));
		}

		// DB에서 타입에 맞는 데이타를 가져와서 List를 구성한다.
		mGroupList.clear();
		// Both parallel lists are emptied before refilling so their indexes stay matched.
		mChildList.clear();
		DBManager DBMgr = App.getInstance().getDBManager();
		List<AFMObject> listData = DBMgr.getDataListByType(mDataType);
		Log.d("sunLog", "[DataDetailActivity_getDataListByType] type : " + mDataType);
		Log.d("sunLog", "[DataDetailActivity_getDataListByType] result count : " + listData.size());
		
		String strPreDate = ""; // 이전 날짜
		ArrayList<AFMObject> arrChild = null;
		// Walking from the last index down shows the newest records first and keeps records of the
		// same day next to each other, which the grouping below depends on.
		for ( int i = listData.size()-1; i >= 0; i-- ) { // DB의 Data는 오름차순으로 되어 있고, 표기되는 Data는 최근 데이타가 위에 있도록.
			AFMObject data = listData.get(i);
			try {
				// Stored dates must match yyyy/MM/dd HH:mm:ss; anything else raises ParseException
				// and sends the record to the delete branch.
				SimpleDateFormat formatSave = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				Date date = formatSave.parse(data.date);
				
				SimpleDateFormat formatDate = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
				SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
				String strDate = formatDate.format(date); // Group Text format
				String strTime = formatTime.format(date); // Child Text format
				
				// Only the previous record's day is compared, so a new header starts whenever the
				// day changes; with days A, A, B in order this yields groups A (two children) and
				// B (one child).
				if ( !strPreDate.equalsIgnoreCase(strDate) ) {
					// 이전 날짜와 다른 경우, parent를 추가한다.
					mGroupList.add(strDate);
					
					// 새로운 child list 생성
					arrChild = new ArrayList<AFMObject>();
					mChildList.add(arrChild);

					// 이전 날짜 변경
					strPreDate = strDate;
				}

				// The record's date field is overwritten with just the HH:mm time for the child
				// row, so this object no longer holds the full timestamp.
				data.date = strTime;
				arrChild.add(data);
			} catch (ParseException e) {
				e.printStackTrace();
				
				// 날짜 오류로 데이타를 지운다.
				if ( data.picture != null && !data.picture.isEmpty() ) {
					GellaryUtil.deletePhotoToGallery(this, data.picture);
				}
				// The unparseable record is removed from the database and never added to the list;
				// no group is created for it.
				DBMgr.deleteData(data.id);
			}
		}
		
		// Data 적용
		mExpandableAdapter.notifyDataSetChanged();
		// notifyDataSetChanged lets the adapter pick up the refilled lists; invalidate requests a
		// redraw.
		mExpandableList.invalidate();
	}

	// 수정 모드 설정
	private void setCheckEdit(boolean isEdit) {
		mIsEdit = isEdit;

		if ( mIsEdit ) {
			mBtnEdit.setTextColor(getResources().getColor(R.color.main_color_light_blue));
		} else {
			mBtnEdit.setTextColor(getResources().getColor(R.color.main_color_white));
		}

		// Edit mode 적용.
		mExpandableAdapter.setEditMode(mIsEdit);
		// Rows are re-rendered so the adapter's new edit mode takes effect on visible items.
		mExpandableAdapter.notifyDataSetChanged();
		mExpandableList.invalidate();
	}

	// 지도 보기
	private void showMap(AFMObject data) {
		Intent intent = new Intent(this, MapActivity.class);
		// Latitude and longitude are parsed with Double.valueOf, so a non-numeric value throws
		// NumberFormatException before the map opens.
		intent.putExtra(MapActivity.INTENT_MAP_POSITION_LAT, Double.valueOf(data.position_lat).doubleValue());
		intent.putExtra(MapActivity.INTENT_MAP_POSITION_LON, Double.valueOf(data.position_lng).doubleValue());
		startActivity(intent);
		
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}

	// 이미지 보기
	private void showPictureDialog(AFMObject data) {
		// The picture dialog is created once and afterwards only given the new record id and
		// picture, so it is reused across records.
		if ( mDialogPicture == null ) {
			mDialogPicture = new AfmCaptureDialog(this, data.id, data.picture);
		} else {
			mDialogPicture.setData(data.id, data.picture);
		}
		mDialogPicture.show();
	}
	// Memo 보기
	private void showMemoDialog(AFMObject data) {
		// A new memo dialog is built on every tap; the null argument passes no button listener.
		AfmAlertDialog dialogMemo = new AfmAlertDialog(this, getResources().getString(R.string.alert_title_memo), data.memo, null);
		dialogMemo.SetAlign(Gravity.LEFT);
		dialogMemo.show();		
	}
	
	// data 삭제 Dialog
	private void showDeleteDialog(final int id) {
		// A fresh confirmation dialog replaces mDialogDelete on each call; confirm deletes and
		// dismisses, cancel only dismisses.
		mDialogDelete = new AfmAlertDialog(this, getString(R.string.alert_title_delete), getString(R.string.msg_delete_data), 
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						deleteData(id);
						mDialogDelete.dismiss();
					}
				}, 
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mDialogDelete.dismiss();
					}
				});
		mDialogDelete.show();
	}
	
	// Data 삭제
	private void deleteData(int id) {
		// Linear search over every group for the matching id; the method returns after the first
		// match, so at most one record is removed.
		for ( int i = 0; i < mChildList.size(); i++ ) {
			ArrayList<AFMObject> arrChild = mChildList.get(i);
			for ( int k = 0; k < arrChild.size(); k++ ) {
				AFMObject data = arrChild.get(k);
				if ( data.id == id ) {
					// 이미지 삭제
					if ( data.picture != null && !data.picture.isEmpty() ) {
						GellaryUtil.deletePhotoToGallery(this, data.picture);
					}

					// DB data 삭제
					DBManager dbMgr = App.getInstance().getDBManager();
					dbMgr.deleteData(id);
					
					// Result List 갱신
					arrChild.remove(k);
					mExpandableAdapter.notifyDataSetChanged();
					mExpandableList.invalidate();
					return;
				}
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////
	// Group Click Listener
	private ExpandableListView.OnGroupClickListener mGroupClickListener = new ExpandableListView.OnGroupClickListener() {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			// Returning false leaves the default expand and collapse behaviour of group headers in
			// place.
			return false;
		}
		
	};
	
	// Child Group Click Listener
	private ExpandableListView.OnChildClickListener mChildClickListener = new ExpandableListView.OnChildClickListener() {
		
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// Returning false leaves child clicks to the default handling; actions come from the
			// child buttons instead.
			return false;
		}
	};
	
	// Child button click listener
	private View.OnClickListener mChildButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each child button must carry its AFMObject as the view tag; another tag type makes
			// this cast throw ClassCastException.
			final AFMObject data = (AFMObject)v.getTag();
			switch ( v.getId() ) {
			case R.id.btn_list_item_data_detail_position: // 위치 정보 보기
				Log.d("sunLog", "[DataDetailActivity_ChildButtonClick] POSITION - id : " + data.id);
				Log.d("sunLog", "[DataDetailActivity_ChildButtonClick] POSITION - " + data.position_lat + " | " + data.position_lng);
				showMap(data);
				break;
			case R.id.btn_list_item_data_detail_picture: // 이미지 보기
				Log.d("sunLog", "[DataDetailActivity_ChildButtonClick] PICTURE - id : " + data.id);
				showPictureDialog(data);
				break;
			case R.id.btn_list_item_data_detail_memo: // 메모 보기
				Log.d("sunLog", "[DataDetailActivity_ChildButtonClick] MEMO - id : " + data.id);
				showMemoDialog(data);
				break;
			// This button opens TestResultActivity for the record, passing its id as a double
			// extra, and closes this screen; no deletion happens here.
			case R.id.btn_list_item_data_detail_delete: // 결과 화면으로 이동
				Log.d("sunLog", "[DataDetailActivity_ChildButtonClick] DELETE - id : " + data.id);
				Intent intent = new Intent(DataDetailActivity.this, TestResultActivity.class);
				intent.putExtra(TestResultActivity.INTENT_DATA_INDEX, (double)data.id);
				startActivity(intent);
				
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
				break;
			}
		}
	};

	
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				// On disconnect the game button is disabled and updateTestNumber hides the test
				// number because the service no longer reports a connection.
				enabledGameButton(false);
				updateTestNumber();
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				// A missing status extra defaults to 0; checkDataResult interprets it together
				// with the raw bytes.
				int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, 0);
				byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);

				AFMUtil.BluetoothData resultData = AFMUtil.checkDataResult(status, data);
				// Only an error result is acted on here, by showing its error dialog; all other
				// results are ignored on this screen.
				if(resultData.status == Consts.BLE_STATUS_ERROR) {
					
					// Cable 연결 해제 에러
					showErrorDialog(resultData.error);
				}
			}
		}
	};
	
	/**
	 * Matches exactly the two actions that mGattUpdateReceiver handles; an action added there must
	 * also be added here to be delivered.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}
}
