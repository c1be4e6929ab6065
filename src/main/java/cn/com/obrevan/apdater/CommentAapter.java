/*
 * Binds a list of Comment items to comment_item rows, each showing a collapsible body, a praise
 * toggle with its count, and at most three nested replies through CommentReplyAapter. Each row has
 * a ViewHolder that stores the position it is bound to and listens for clicks on the row's
 * controls, so a click reads the current item from mData at that position. Praising and
 * un-praising go through ApiHomeUtils; when the reply status is "true", updatePrasied writes the
 * new state into the item and refreshes the row. The collapsible text view is given mHandler, so a
 * message with what 1 reveals the row's "all content" link. Reply and comment taps are passed to
 * the hosting MainActivity or CommentActivity, and the other links open CommentActivity or
 * ReportActivity.
 */
package cn.com.obrevan.apdater;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.obrevan.R;
import cn.com.obrevan.api.ApiHomeUtils;
import cn.com.obrevan.entity.Comment;
import cn.com.obrevan.entity.ParseModel;
import cn.com.obrevan.entity.Voice;
import cn.com.obrevan.ui.CommentActivity;
import cn.com.obrevan.ui.MainActivity;
import cn.com.obrevan.ui.ReportActivity;
import cn.com.obrevan.utils.DeviceInfo;
import cn.com.obrevan.utils.HttpConnectionUtil;
import cn.com.obrevan.utils.StringUtils;
import cn.com.obrevan.utils.ToastUtils;
import cn.com.obrevan.views.AllListView;
import cn.com.obrevan.views.CollapsibleTextView;

import java.util.List;

public class CommentAapter extends BaseListAdapter {

	private Context mContext;
	public List<Comment> mData;
	private LayoutInflater mLayoutInflater;
	/**
	 * The no-argument Handler is bound to the looper of the thread that builds the adapter. Only
	 * what == 1 is acted on, and its obj must be a ViewHolder, because it is cast before
	 * showAllContent is called.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				showAllContent((ViewHolder) msg.obj);
			}
		};
	};
	/**
	 * This is sent as the "voice" extra each time a row opens CommentActivity, and it stays null
	 * until setVoice is called.
	 */
	private Voice voice;

	public CommentAapter(Context context, List<Comment> data) {
		mContext = context;
		mData = data;
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * This only swaps the list reference and does not call notifyDataSetChanged, so the caller
	 * must refresh the list.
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			// Inflating with a null parent means the root's layout params from the XML are not
			// applied.
			convertView = mLayoutInflater.inflate(R.layout.comment_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mImageDown = (ImageView) convertView.findViewById(R.id.comment_down);
			viewHolder.mCommentName = (TextView) convertView.findViewById(R.id.comment_name);
			viewHolder.mPrasied = convertView.findViewById(R.id.comment_praise);
			viewHolder.mContent = (CollapsibleTextView) convertView.findViewById(R.id.content);
			viewHolder.mAllContent = (TextView) convertView.findViewById(R.id.all_content);
			viewHolder.mCommentMessage = convertView.findViewById(R.id.comment_message);
			viewHolder.mDividerLine = convertView.findViewById(R.id.divider_line);
			viewHolder.mReplyListView = (AllListView) convertView.findViewById(R.id.comment_child_listview);
			viewHolder.mViewListView = convertView.findViewById(R.id.view_listView);
			viewHolder.mTvAllComment = (TextView) convertView.findViewById(R.id.all_comment);
			viewHolder.mTvCommentPraiseCount = (TextView) convertView.findViewById(R.id.comment_praise_count);
			// One holder listens for all of the row's clickable views, and onClick tells them
			// apart by view id.
			viewHolder.mImageDown.setOnClickListener(viewHolder);
			viewHolder.mCommentMessage.setOnClickListener(viewHolder);
			viewHolder.mReplyListView.setOnItemClickListener(viewHolder);
			viewHolder.mViewListView.setOnClickListener(viewHolder);
			viewHolder.mAllContent.setOnClickListener(viewHolder);
			viewHolder.mTvAllComment.setOnClickListener(viewHolder);
			viewHolder.mContent.setOnClickListener(viewHolder);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The position has to be reset on every bind, because a recycled holder would otherwise
		// act on the item it showed before.
		viewHolder.setPosition(position);
		final Comment comment = (Comment) getItem(position);
		viewHolder.mCommentName.setText(comment.getUserName());
		// The link starts hidden on each bind, since a recycled row may still show it; only a
		// later message 1 for this holder reveals it again.
		viewHolder.mAllContent.setVisibility(View.GONE);
		// StringUtils.ToDBC converts the content before it is shown, and the holder and mHandler
		// go with it so the view can post back to this row.
		viewHolder.mContent.setDesc(StringUtils.ToDBC(comment.getContent()), TextView.BufferType.NORMAL, 5, null, 1, mHandler, viewHolder);
		// praise_count is a string that is parsed here, so text that is not a number throws
		// NumberFormatException. A count of "0" makes the view INVISIBLE, which keeps its space in
		// the layout.
		if (Integer.valueOf(comment.getPraise_count()) > 0) {
			viewHolder.mTvCommentPraiseCount.setVisibility(View.VISIBLE);
			viewHolder.mTvCommentPraiseCount.setText(comment.getPraise_count());
		} else {
			viewHolder.mTvCommentPraiseCount.setText(comment.getPraise_count());
			viewHolder.mTvCommentPraiseCount.setVisibility(View.INVISIBLE);
		}
		if (comment.getList() == null || comment.getList().isEmpty()) {
			viewHolder.mViewListView.setVisibility(View.GONE);
		} else {
			viewHolder.mViewListView.setVisibility(View.VISIBLE);
			int end;
			// The threshold is checked against comment_count, not against the loaded list. For
			// example, a count of "7" shows "查看全部7条评论" and the first three replies, while "2"
			// shows the whole list and hides the link.
			if (Integer.valueOf(comment.getComment_count()) > 3) {
				viewHolder.mTvAllComment.setVisibility(View.VISIBLE);
				viewHolder.mTvAllComment.setText("查看全部" + comment.getComment_count() + "条评论");
				end = 3;
			} else {
				end = comment.getList().size();
				viewHolder.mTvAllComment.setVisibility(View.GONE);
			}
			// A new reply adapter is created on each bind over the subList view of the replies. It
			// also receives this adapter, the holder and the position, so it can reach back into
			// this row.
			viewHolder.mReplyListView.setAdapter(new CommentReplyAapter(mContext, comment.getList().subList(0, end), this, viewHolder, position, comment.getUserName()));
		}
		viewHolder.mPrasied.setSelected(comment.isMePraise());
		final ViewHolder viewHolderTag = viewHolder;
		// The listener is replaced on each bind so that it captures this row's comment and
		// position. The current isMePraise flag chooses between removing and adding the praise.
		viewHolder.mPrasied.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (comment.isMePraise()) {
					delPraise(comment.getId(), viewHolderTag, position);
				} else {
					praise(comment.getId(), viewHolderTag, position);
				}
			}
		});
		return convertView;
	}

	private void praise(String voiceId, final ViewHolder vh, final int position) {
		// The status must be exactly the string "true" to count as success; otherwise the server's
		// error text is shown and nothing local changes.
		ApiHomeUtils.setPraise(mContext, voiceId, "2", new HttpConnectionUtil.RequestCallback() {

			@Override
			public void execute(ParseModel parseModel) {
				if ("true".equals(parseModel.getStatus())) {
					ToastUtils.showToast(mContext, "点赞成功");
					updatePrasied(true, vh, position);
				} else {
					ToastUtils.showToast(mContext, parseModel.getError());
				}
			}
		});
	}

	private void delPraise(String voiceId, final ViewHolder vh, final int position) {
		// On failure a fixed message is shown instead of the server's error.
		ApiHomeUtils.delPraise(mContext, voiceId, "2", new HttpConnectionUtil.RequestCallback() {

			@Override
			public void execute(ParseModel parseModel) {
				if ("true".equals(parseModel.getStatus())) {
					updatePrasied(false, vh, position);
					ToastUtils.showToast(mContext, "取消点赞");
				} else {
					ToastUtils.showToast(mContext, "取消失败");
				}
			}
		});
	}

	/**
	 * Opens a small popup with one report entry, which starts ReportActivity with the comment id
	 * and then closes the popup. Setting it focusable and outside-touchable with a background
	 * drawable lets a touch outside dismiss it. It is shifted 25dp to the left and 5px down from
	 * the anchor.
	 */
	private void showReportDialog(final View v, final String id) {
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
		popupWindow.showAsDropDown(v, -DeviceInfo.dp2px(mContext, 25), 5);
	}

	/**
	 * Adjusts the item's count by one instead of reloading; the row is updated only while it still
	 * shows that item, since it may have been recycled while the request ran.
	 */
	private void updatePrasied(final boolean isPrased, final ViewHolder vh, final int position) {
		// For example, "4" becomes 5 after a praise, and "1" becomes 0 after an unpraise, which
		// then hides the count.
		int count = Integer.valueOf(mData.get(position).getPraise_count());
		if (isPrased) {
			count = count + 1;
		} else {
			count = count - 1;
		}
		// Both the me-praise flag and the new count are stored back to the item, so a rebind keeps
		// them.
		mData.get(position).setMePraise(isPrased);
		mData.get(position).setPraise_count(String.valueOf(count));
		if (vh.position != position)
			return;
		vh.mPrasied.setSelected(isPrased);
		vh.mTvCommentPraiseCount.setText(String.valueOf(count));
		if (count > 0) {
			vh.mTvCommentPraiseCount.setVisibility(View.VISIBLE);
		} else if (count <= 0) {
			vh.mTvCommentPraiseCount.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * This is an inner class, so it reads the adapter's mData, mContext and voice directly.
	 */
	public class ViewHolder implements View.OnClickListener, AdapterView.OnItemClickListener {
		private int position;
		public ImageView mImageDown;
		public TextView mCommentName;
		public View mPrasied;
		public CollapsibleTextView mContent;
		public TextView mAllContent;
		public View mCommentMessage;
		public View mDividerLine;
		public AllListView mReplyListView;
		public View mViewListView;
		public TextView mTvAllComment;
		public TextView mTvCommentPraiseCount;

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The item is looked up when the click happens, using the position set at the last
			// bind.
			final Comment comment = mData.get(position);
			switch (v.getId()) {
				case R.id.comment_down:
					showReportDialog(v, mData.get(position).getId());
					break;
				case R.id.comment_message:
					// MainActivity also receives true and the row position; any other kind of
					// context ignores the tap.
					if (mContext instanceof MainActivity) {
						((MainActivity) mContext).sendCommentByComment(comment.getId(), comment.getUserName(), comment.getUid(), true, position);
					} else if (mContext instanceof CommentActivity) {
						((CommentActivity) mContext).sendCommentByComment(comment.getId(), comment.getUserName(), comment.getUid());
					}
					break;
				case R.id.comment_praise:
					if (comment.isMePraise()) {
						delPraise(comment.getId(), this, position);
					} else {
						praise(comment.getId(), this, position);
					}
					break;
				// These three cases all open CommentActivity with the same id, isPraise and voice
				// extras.
				case R.id.view_listView:
					Intent intent = new Intent(mContext, CommentActivity.class);
					intent.putExtra("id", comment.getId());
					intent.putExtra("isPraise", comment.isMePraise());
					intent.putExtra("voice", voice);
					mContext.startActivity(intent);
					break;
				case R.id.all_content:
					Intent intentAll2 = new Intent(mContext, CommentActivity.class);
					intentAll2.putExtra("id", comment.getId());
					intentAll2.putExtra("isPraise", comment.isMePraise());
					intentAll2.putExtra("voice", voice);
					mContext.startActivity(intentAll2);
					break;
				case R.id.all_comment:
					Intent intentAll = new Intent(mContext, CommentActivity.class);
					intentAll.putExtra("id", comment.getId());
					intentAll.putExtra("isPraise", comment.isMePraise());
					intentAll.putExtra("voice", voice);
					mContext.startActivity(intentAll);
					break;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int childPosition, long id) {
			final Comment comment = mData.get(position);
			if (comment.getList() == null || comment.getList().isEmpty()) {
			} else {
				Comment commentDetail = comment.getList().get(childPosition);
				if (mContext instanceof MainActivity) {
					((MainActivity) mContext).sendCommentByComment(commentDetail.getPid(), commentDetail.getUserName(), commentDetail.getUid(), true, position);
				} else if (mContext instanceof CommentActivity) {
					((CommentActivity) mContext).sendCommentByComment(commentDetail.getPid(), commentDetail.getUserName(), commentDetail.getUid());
				}
			}
		}

	}

	/**
	 * Shows the "查看全部N条评论" link with N taken from the comment_count of the item at the given
	 * position.
	 */
	public void showAllComment(ViewHolder viewHolder, int position) {
		viewHolder.mTvAllComment.setVisibility(View.VISIBLE);
		viewHolder.mTvAllComment.setText("查看全部" + mData.get(position).getComment_count() + "条评论");
	}

	public void showAllContent(ViewHolder viewHolder) {
		viewHolder.mAllContent.setVisibility(View.VISIBLE);
	}

	public void setVoice(Voice voice) {
		this.voice = voice;
	}

}
