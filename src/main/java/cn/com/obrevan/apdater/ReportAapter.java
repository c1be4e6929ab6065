/*
 * List adapter for report categories that shows each Report's title beside a radio button. Which
 * row is checked lives in one index, not in the radio buttons: setSelectedIndex stores it and
 * redraws, getView checks only the row that matches it, and getCheckId reads it back.
 */
package cn.com.obrevan.apdater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.com.obrevan.R;
import cn.com.obrevan.entity.Report;

import java.util.List;

/**
 * The report categories, one title with a radio button each; at most one row is checked.
 */
public class ReportAapter extends BaseListAdapter {

	private List<Report> mData;
	private LayoutInflater mLayoutInflater;
	// 选中的行，-1 为未选
	private int mSelectedIndex = -1;

	public ReportAapter(Context context, List<Report> data) {
		mData = data;
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Checks the row at index and unchecks the others.
	 */
	public void setSelectedIndex(int index) {
		// The previous row is unchecked by the redraw, because getView sets every visible radio
		// button from this index.
		mSelectedIndex = index;
		notifyDataSetChanged();
	}

	/**
	 * @return the checked row, or -1 when none is checked
	 */
	public int getCheckId() {
		return mSelectedIndex;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.report_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mTitle = (TextView) convertView.findViewById(R.id.title);
			viewHolder.mRadio = (RadioButton) convertView.findViewById(R.id.rb);
			// The holder is stored on the view, so recycled rows skip the findViewById lookups.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Report report = (Report) getItem(position);
		viewHolder.mTitle.setText(report.getTitle());
		// This is set on every bind, so a recycled view never keeps another row's checked state.
		viewHolder.mRadio.setChecked(position == mSelectedIndex);
		return convertView;
	}

	static class ViewHolder {
		public TextView mTitle;
		public RadioButton mRadio;
	}

}
