/*
 * Builds a fixed two-page how-to pager, with each page inflated afresh whenever the ViewPager asks
 * for it. Page 0 has eight guide buttons that share mGuideClickListener, and a click opens an
 * AfmAlertDialog with the title and text for that button. Page 1 fills nine text views with string
 * resources rendered as HTML. instantiateItem adds each page view to the pager and returns that
 * view as the page's key object, destroyItem removes it, and isViewFromObject matches the two by
 * identity. No pager state is saved or restored.
 */
package com.dalverio.afm.en.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;

import com.dalverio.afm.en.R;
import com.dalverio.afm.en.view.AfmAlertDialog;
import com.melvidex.sunlib.view.BasicTextView;

public class HowToUsePagerAdapter extends PagerAdapter {
	private Context mContext;

	public HowToUsePagerAdapter(Context context) {
		super();
		mContext = context;
	}

	@Override
	public int getCount() {
		// instantiateItem handles only positions 0 and 1. A larger count would leave v null for
		// the extra pages and pass null to addView.
		return 2;
	}

	@Override
	public Object instantiateItem(View pager, int position) {
		View v = null;
		if (position == 0) {
			// The page is inflated without a parent and then attached through addView below.
			v = LayoutInflater.from(mContext).inflate(R.layout.layout_how_to_use_pager01, null);

			// All eight buttons use one listener, which tells them apart by view id.
			v.findViewById(R.id.btn_how_to_use_guide01).setOnClickListener(mGuideClickListener);
			v.findViewById(R.id.btn_how_to_use_guide02).setOnClickListener(mGuideClickListener);
			v.findViewById(R.id.btn_how_to_use_guide03).setOnClickListener(mGuideClickListener);
			v.findViewById(R.id.btn_how_to_use_guide04).setOnClickListener(mGuideClickListener);
			v.findViewById(R.id.btn_how_to_use_guide05).setOnClickListener(mGuideClickListener);
			v.findViewById(R.id.btn_how_to_use_guide06).setOnClickListener(mGuideClickListener);
			v.findViewById(R.id.btn_how_to_use_guide07).setOnClickListener(mGuideClickListener);
			v.findViewById(R.id.btn_how_to_use_guide08).setOnClickListener(mGuideClickListener);

		} else if (position == 1) {
			v = LayoutInflater.from(mContext).inflate(R.layout.layout_how_to_use_pager02, null);

			BasicTextView textGuide01 = (BasicTextView) v.findViewById(R.id.text_how_to_use_page02_guide01);
			// Html.fromHtml turns markup in the string resource into styled text, so these strings
			// may hold tags such as bold or line breaks.
			textGuide01.setText(Html.fromHtml(mContext.getString(R.string.how_to_use_page02_guide01_content_02)));
			BasicTextView textGuide02 = (BasicTextView) v.findViewById(R.id.text_how_to_use_page02_guide02);
			textGuide02.setText(Html.fromHtml(mContext.getString(R.string.how_to_use_page02_guide02_content_02)));
			BasicTextView textGuide03 = (BasicTextView) v.findViewById(R.id.text_how_to_use_page02_guide03);
			textGuide03.setText(Html.fromHtml(mContext.getString(R.string.how_to_use_page02_guide03_content_02)));
			BasicTextView textGuide04 = (BasicTextView) v.findViewById(R.id.text_how_to_use_page02_guide04);
			textGuide04.setText(Html.fromHtml(mContext.getString(R.string.how_to_use_page02_guide04_content_02)));
			BasicTextView textGuide05 = (BasicTextView) v.findViewById(R.id.text_how_to_use_page02_guide05);
			textGuide05.setText(Html.fromHtml(mContext.getString(R.string.how_to_use_page02_guide05_content_02)));
			BasicTextView textGuide06 = (BasicTextView) v.findViewById(R.id.text_how_to_use_page02_guide06);
			textGuide06.setText(Html.fromHtml(mContext.getString(R.string.how_to_use_page02_guide06_content_02)));
			BasicTextView textGuide07 = (BasicTextView) v.findViewById(R.id.text_how_to_use_page02_guide07);
			textGuide07.setText(Html.fromHtml(mContext.getString(R.string.how_to_use_page02_guide07_content_02)));
			BasicTextView textGuide08 = (BasicTextView) v.findViewById(R.id.text_how_to_use_page02_guide08);
			textGuide08.setText(Html.fromHtml(mContext.getString(R.string.how_to_use_page02_guide08_content_02)));
			BasicTextView textGuide09 = (BasicTextView) v.findViewById(R.id.text_how_to_use_page02_guide09);
			textGuide09.setText(Html.fromHtml(mContext.getString(R.string.how_to_use_page02_guide09_content_02)));
			
		}
		((ViewPager) pager).addView(v, 0);
		// The page view itself is the key object, which is why destroyItem casts it back to a View
		// and isViewFromObject compares by reference.
		return v;
	}

	@Override
	public void destroyItem(View pager, int position, Object view) {
		((ViewPager) pager).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This holds only because instantiateItem returns the very view it added.
		return view == object;
	}

	/**
	 * Pages hold nothing but fixed resource content, so nothing needs restoring and saveState
	 * returns null.
	 */
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

	@Override
	public void finishUpdate(View container) {
	}

	/**
	 * Maps each guide button's id to its title and content strings.
	 */
	private View.OnClickListener mGuideClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// These defaults stay empty only if a view whose id is not listed below uses this
			// listener; the dialog then opens with both strings empty.
			String strTitle = "";
			String strGuide = "";
			switch (v.getId()) {
			case R.id.btn_how_to_use_guide01:
				strTitle = mContext.getString(R.string.how_to_use_page01_guide01_title);
				strGuide = mContext.getString(R.string.how_to_use_page01_guide01_content);
				break;
			case R.id.btn_how_to_use_guide02:
				strTitle = mContext.getString(R.string.how_to_use_page01_guide02_title);
				strGuide = mContext.getString(R.string.how_to_use_page01_guide02_content);
				break;
			case R.id.btn_how_to_use_guide03:
				strTitle = mContext.getString(R.string.how_to_use_page01_guide03_title);
				strGuide = mContext.getString(R.string.how_to_use_page01_guide03_content);
				break;
			case R.id.btn_how_to_use_guide04:
				strTitle = mContext.getString(R.string.how_to_use_page01_guide04_title);
				strGuide = mContext.getString(R.string.how_to_use_page01_guide04_content);
				break;
			case R.id.btn_how_to_use_guide05:
				strTitle = mContext.getString(R.string.how_to_use_page01_guide05_title);
				strGuide = mContext.getString(R.string.how_to_use_page01_guide05_content);
				break;
			case R.id.btn_how_to_use_guide06:
				strTitle = mContext.getString(R.string.how_to_use_page01_guide06_title);
				strGuide = mContext.getString(R.string.how_to_use_page01_guide06_content);
				break;
			case R.id.btn_how_to_use_guide07:
				strTitle = mContext.getString(R.string.how_to_use_page01_guide07_title);
				strGuide = mContext.getString(R.string.how_to_use_page01_guide07_content);
				break;
			case R.id.btn_how_to_use_guide08:
				strTitle = mContext.getString(R.string.how_to_use_page01_guide08_title);
				strGuide = mContext.getString(R.string.how_to_use_page01_guide08_content);
				break;
			}

			// A new dialog is built and shown on each click, using the adapter's context.
			AfmAlertDialog dialogGuide = new AfmAlertDialog(mContext, strTitle, strGuide, null);
			dialogGuide.show();

		}
	};

}
