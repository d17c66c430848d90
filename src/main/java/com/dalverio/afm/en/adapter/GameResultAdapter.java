/*
 * Shows game results as a list in rank order: position selects an entry in mArrRank, and that
 * entry's 1-based number picks the member whose name, estimated value and result fill the row.
 * Rank 1 rows show an image in place of the rank number. The row count comes from the member list,
 * while getItem reads the rank list.
 */
package com.dalverio.afm.en.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalverio.afm.en.R;
import com.dalverio.afm.en.activity.GameResultActivity;
import com.dalverio.afm.en.data.AFMGameMemberObject;
import com.melvidex.sunlib.view.BasicTextView;

import java.util.ArrayList;

public class GameResultAdapter extends BaseAdapter {
	private Context mContext = null;
	private ArrayList<AFMGameMemberObject> mArrGameMember = null;
	private ArrayList<GameResultActivity.GameResultDiff> mArrRank = null;

	public GameResultAdapter(Context _context, ArrayList<AFMGameMemberObject> arrGameMember, ArrayList<GameResultActivity.GameResultDiff> arrRank) {
		mContext = _context;
		mArrGameMember = arrGameMember;
		mArrRank = arrRank;
	}

	public class ViewHolder {
		public ImageView image_rank_1;
		public BasicTextView text_rank;
		public BasicTextView text_name;
		public BasicTextView text_estimated;
		public BasicTextView text_result;
	}

	@Override
	public int getCount() {
		// getView reads mArrRank at every position up to this count, so the rank list must have at
		// least as many entries as the member list or getItem throws IndexOutOfBoundsException.
		return mArrGameMember.size();
	}

	@Override
	public Object getItem(int position) {
		return mArrRank.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the positions themselves.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.list_item_game_result, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.image_rank_1 = (ImageView) view.findViewById(R.id.image_list_item_game_result_ranking_1);
			viewHolder.text_rank = (BasicTextView) view.findViewById(R.id.text_list_item_game_result_ranking);
			viewHolder.text_name = (BasicTextView) view.findViewById(R.id.text_list_item_game_result_name);
			viewHolder.text_estimated = (BasicTextView) view.findViewById(R.id.text_list_item_game_result_estimated);
			viewHolder.text_result = (BasicTextView) view.findViewById(R.id.text_list_item_game_result_result);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// rank.number is a 1-based index into the member list
		GameResultActivity.GameResultDiff rank = (GameResultActivity.GameResultDiff) getItem(position);
		// A number of 3 reads mArrGameMember.get(2); a number of 0 or one above the member count
		// throws IndexOutOfBoundsException.
		AFMGameMemberObject data = mArrGameMember.get(rank.number - 1);

		// INVISIBLE, unlike GONE, keeps both views' space in the layout, so the name column stays
		// in the same place on rank 1 rows and on other rows.
		if (rank.rank == 1) {
			viewHolder.image_rank_1.setVisibility(View.VISIBLE);
			viewHolder.text_rank.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.image_rank_1.setVisibility(View.INVISIBLE);
			viewHolder.text_rank.setVisibility(View.VISIBLE);
			viewHolder.text_rank.setText(String.valueOf(rank.rank));
		}

		viewHolder.text_name.setText(data.getName());
		viewHolder.text_estimated.setText(String.valueOf(data.getValue()));
		viewHolder.text_result.setText(String.valueOf(data.getResultValue()));

		return view;
	}
}
