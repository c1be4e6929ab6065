/*
 * Renders each reply as a single TextView line: a coloured "name@target:" prefix, then the
 * content, then a trailing icon that opens ReportActivity for that reply. Tapping the text calls
 * CommentActivity.sendCommentByComment with the reply's pid, so the context must be a
 * CommentActivity. writerName must be set before any row binds, because getView calls equals on it
 * whenever a reply has a target name.
 */
package cn.com.obrevan.apdater;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.obrevan.R;
import cn.com.obrevan.entity.Comment;
import cn.com.obrevan.ui.CommentActivity;
import cn.com.obrevan.ui.ReportActivity;
import cn.com.obrevan.utils.StringUtils;

import java.util.List;

public class CommentDetailAapter extends BaseListAdapter {

	private Context mContext;
	public List<Comment> mData;
	private LayoutInflater mLayoutInflater;
	private String writerName;

	public CommentDetailAapter(Context context, List<Comment> data) {
		mContext = context;
		mData = data;
		mLayoutInflater = LayoutInflater.from(context);
	}

	public void setWriterName(String writerName) {
		this.writerName = writerName;
	}

	/**
	 * This does not call notifyDataSetChanged, so the caller must refresh the list.
	 */
	public void setData(List<Comment> data) {
		mData = data;
	}

	public void setBusyState(boolean busyState) {
		super.setBusyState(busyState);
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
			convertView = mLayoutInflater.inflate(R.layout.comment_detail_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mImageDown = (ImageView) convertView.findViewById(R.id.comment_down);
			viewHolder.mComment = (TextView) convertView.findViewById(R.id.comment);
			// Only the text line gets the holder as its listener; the report action lives in the
			// clickable span instead.
			viewHolder.mComment.setOnClickListener(viewHolder);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.setPosition(position);
		Comment comment = (Comment) getItem(position);
		// For example, user "A" replying to "B" with writerName "C" gives the prefix "A@B:". If
		// the target is "C" or empty, the prefix is just "A:".
		StringBuffer sbStr = new StringBuffer(comment.getUserName());
		if (!StringUtils.isEmpty(comment.getBy_userName()) && !writerName.equals(comment.getBy_userName())) {
			sbStr.append("@" + comment.getBy_userName());
		}
		sbStr.append(":");
		ForegroundColorSpan redSpan = new ForegroundColorSpan(mContext.getResources().getColor(R.color.comment_user_name_color));
		SpannableStringBuilder builder = new SpannableStringBuilder(sbStr + comment.getContent());
		// The colour covers only the prefix, and the exclusive flags stop it from spreading onto
		// text inserted at its edges.
		builder.setSpan(redSpan, 0, sbStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// LinkMovementMethod is needed for the appended ClickableSpan to receive taps.
		viewHolder.mComment.setMovementMethod(LinkMovementMethod.getInstance());
		viewHolder.mComment.setText(builder);
		// The icon is appended after setText so it follows the content.
		viewHolder.mComment.append(getClickableSpan(position));
		return convertView;
	}

	public class ViewHolder implements View.OnClickListener {
		private int position;
		public ImageView mImageDown;
		public TextView mComment;

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.comment:
				Comment comment = mData.get(position);
				((CommentActivity) mContext).sendCommentByComment(comment.getPid(), comment.getUserName(),comment.getUid());
				break;
			}
		}
	}

	/**
	 * The source string is 8 characters long. The ImageSpan draws the drawable over indices 4 to
	 * 8, the "icon" part, and the four leading spaces leave a gap before it. A ClickableSpan over
	 * the same range opens ReportActivity with the id of the item at the position captured at bind
	 * time, and updateDrawState removes the link underline.
	 */
	private SpannableStringBuilder getClickableSpan(final int position) {
		ImageSpan imgSpan = new ImageSpan(mContext, R.drawable.comment_detail_down);
		SpannableString spanString = new SpannableString("    icon");
		spanString.setSpan(imgSpan, 4, 8, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		SpannableStringBuilder ssb = new SpannableStringBuilder(spanString);
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(mContext, ReportActivity.class);
				intent.putExtra("id", mData.get(position).getId());
				mContext.startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		};
		ssb.setSpan(clickableSpan, 4, 8, 0);
		return ssb;
	}

	/**
	 * Shows the same report popup as a dropdown under v; being focusable and outside-touchable
	 * with a background, it closes on a touch outside.
	 */
	protected void showReportDialog(final View v, final String id) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.report_dialog, null);
		final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		View tvReport = view.findViewById(R.id.report_view);
		tvReport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ReportActivity.class);
				intent.putExtra("id", id);
				mContext.startActivity(intent);
				popupWindow.dismiss();
			}
		});
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// getWidth returns the width given to the constructor, here WRAP_CONTENT, not a measured
		// pixel width.
		int xoffInPixels = popupWindow.getWidth() - v.getWidth();
		popupWindow.showAsDropDown(v, -xoffInPixels, 0);
	}
}
