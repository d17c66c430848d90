/*
 * Feeds an ExpandableListView with one header row per string in mGroupList and, under it, rows
 * built from the AFMObject list at the same index in mChildList. Each header forces its group open
 * when it is drawn, so children stay on view. Each child row shows a time or a single-test label,
 * a value formatted with the unit setting read once in the constructor, and four buttons. All four
 * buttons share the caller's click listener and carry their row's record as a tag. setEditMode
 * only stores a flag that child rows read when they are next bound.
 */
package com.dalverio.afm.en.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import com.dalverio.afm.en.R;
import com.dalverio.afm.en.data.AFMObject;
import com.dalverio.afm.en.data.AFMUtil;
import com.dalverio.afm.en.data.Consts;
import com.dalverio.afm.en.preference.PreferenceManager;
import com.melvidex.sunlib.view.BasicTextView;

import java.util.ArrayList;

public class DataDetailExpandableAdapter extends BaseExpandableListAdapter {

	private Context mContext = null;
	private View.OnClickListener mClickListener;
	/**
	 * Read once from the stored settings in the constructor, so a later change to the unit setting
	 * is not seen by this adapter.
	 */
	private int mUnitType;
	private String mUnit;
	private ArrayList<String> mGroupList = null;
	/**
	 * Entry i holds the children of group i, so this list needs at least as many entries as
	 * mGroupList or getChildrenCount throws for the extra groups.
	 */
	private ArrayList<ArrayList<AFMObject>> mChildList = null;
	private boolean mEditMode = false;

	public DataDetailExpandableAdapter(Context context, String unit, ArrayList<String> groupForDayList,
			ArrayList<ArrayList<AFMObject>> mapForDayList, View.OnClickListener listener) {
		super();

		mContext = context;
		mUnit = unit;
		mGroupList = groupForDayList;
		mChildList = mapForDayList;
		mClickListener = listener;
		mUnitType = PreferenceManager.getInstance(mContext).getSetting().unit;
	}

	/**
	 * Only sets the flag; rows already on screen keep their delete-button visibility until
	 * getChildView binds them again.
	 */
	public void setEditMode(boolean isEdit) {
		mEditMode = isEdit;
	}

	// Group
	@Override
	public String getGroup(int groupPosition) {
		return mGroupList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mGroupList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are the positions themselves, as are child ids in getChildId.
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		ExpandableListView eLV = (ExpandableListView) parent;
		// Expanding here, on every bind, means a group the user collapses is opened again the next
		// time its header is drawn.
		eLV.expandGroup(groupPosition);

		View view = convertView;
		ViewGroupHolder viewHolder;
		// Recycled views keep their holder in the tag, so the findViewById lookups run only when a
		// row is first inflated.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.list_item_data_detail_group, parent, false);

			viewHolder = new ViewGroupHolder();
			viewHolder.text_date = (BasicTextView) view.findViewById(R.id.text_list_item_data_detail_date);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewGroupHolder) view.getTag();
		}

		viewHolder.text_date.setText(getGroup(groupPosition));

		return view;
	}

	// Child
	@Override
	public AFMObject getChild(int groupPosition, int childPosition) {
		return mChildList.get(groupPosition).get(childPosition);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mChildList.get(groupPosition).size();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {

		View view = convertView;
		ViewChildHolder viewHolder;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.list_item_data_detail_child, null);

			viewHolder = new ViewChildHolder();
			viewHolder.view_time_icon = (View) view.findViewById(R.id.view_list_item_data_detail_time_icon);
			viewHolder.text_time = (BasicTextView) view.findViewById(R.id.text_list_item_data_detail_time);
			viewHolder.text_single_data = (BasicTextView) view.findViewById(R.id.text_list_item_data_detail_single);
			viewHolder.text_unit = (BasicTextView) view.findViewById(R.id.text_list_item_data_detail_unit);
			viewHolder.text_value = (BasicTextView) view.findViewById(R.id.text_list_item_data_detail_value);
			viewHolder.btn_position = (ImageButton) view.findViewById(R.id.btn_list_item_data_detail_position);
			viewHolder.btn_picture = (ImageButton) view.findViewById(R.id.btn_list_item_data_detail_picture);
			viewHolder.btn_memo = (ImageButton) view.findViewById(R.id.btn_list_item_data_detail_memo);
			viewHolder.btn_delete = (ImageButton) view.findViewById(R.id.btn_list_item_data_detail_delete);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewChildHolder) view.getTag();
		}

		AFMObject data = getChild(groupPosition, childPosition);

		// Single-test records show only the single-test label; other records hide it and show the
		// clock icon with data.date as the time.
		if (data.single_test) {
			viewHolder.text_single_data.setVisibility(View.VISIBLE);
			viewHolder.view_time_icon.setVisibility(View.GONE);
			viewHolder.text_time.setVisibility(View.GONE);
		} else {
			viewHolder.text_single_data.setVisibility(View.GONE);
			viewHolder.view_time_icon.setVisibility(View.VISIBLE);
			viewHolder.text_time.setVisibility(View.VISIBLE);
			viewHolder.text_time.setText(data.date);
		}

		viewHolder.text_unit.setText(mUnit);
		// data.value must be a decimal integer string or parseInt throws NumberFormatException.
		// Values below TEST_RESULT_MIN are shown as 0 rather than their own number.
		int nValue = Integer.parseInt(data.value);
		if (nValue < Consts.TEST_RESULT_MIN) {
			nValue = 0;
		}

		String strValue = AFMUtil.convertValueToUnitString(mUnitType, nValue);
		// The check uses the value after clamping, so only values above TEST_RESULT_MAX swap the
		// formatted text for the max_test_result string.
		if (nValue > Consts.TEST_RESULT_MAX) {
			strValue = mContext.getString(R.string.max_test_result);
		}
		viewHolder.text_value.setText(strValue);

		// The position button is enabled only when both latitude and longitude are non-empty;
		// disabled buttons are drawn at half opacity. These fields must be non-null, since isEmpty
		// is called on them.
		if (data.position_lat.isEmpty() || data.position_lng.isEmpty()) {
			viewHolder.btn_position.setAlpha(0.5F);
			viewHolder.btn_position.setEnabled(false);
		} else {
			viewHolder.btn_position.setAlpha(1.0F);
			viewHolder.btn_position.setEnabled(true);
		}

		if (data.picture.isEmpty()) {
			viewHolder.btn_picture.setAlpha(0.5F);
			viewHolder.btn_picture.setEnabled(false);
		} else {
			viewHolder.btn_picture.setAlpha(1.0F);
			viewHolder.btn_picture.setEnabled(true);
		}

		if (data.memo.isEmpty()) {
			viewHolder.btn_memo.setAlpha(0.5F);
			viewHolder.btn_memo.setEnabled(false);
		} else {
			viewHolder.btn_memo.setAlpha(1.0F);
			viewHolder.btn_memo.setEnabled(true);
		}

		// The listener receives the clicked button, so it can take the row's record back out of
		// getTag. Tags are reset on every bind because a recycled row may hold another record.
		viewHolder.btn_position.setTag(data);
		viewHolder.btn_picture.setTag(data);
		viewHolder.btn_memo.setTag(data);
		viewHolder.btn_delete.setTag(data);

		// Listeners are set on every bind, so a recycled row always carries mClickListener.
		viewHolder.btn_position.setOnClickListener(mClickListener);
		viewHolder.btn_picture.setOnClickListener(mClickListener);
		viewHolder.btn_memo.setOnClickListener(mClickListener);
		viewHolder.btn_delete.setOnClickListener(mClickListener);

		// GONE removes the delete button from the layout, so outside edit mode it takes up no
		// space.
		if (mEditMode) {
			viewHolder.btn_delete.setVisibility(View.VISIBLE);
		} else {
			viewHolder.btn_delete.setVisibility(View.GONE);
		}

		return view;
	}

	class ViewGroupHolder {
		public BasicTextView text_date;
	}

	/**
	 * Caches a child row's views in the row's tag so that recycled rows skip the lookups.
	 */
	class ViewChildHolder {
		public View view_time_icon;
		public BasicTextView text_time;
		public BasicTextView text_single_data;
		public BasicTextView text_unit;
		public BasicTextView text_value;
		public ImageButton btn_position;
		public ImageButton btn_picture;
		public ImageButton btn_memo;
		public ImageButton btn_delete;
	}
}
