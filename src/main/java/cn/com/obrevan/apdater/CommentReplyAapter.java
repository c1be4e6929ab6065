package cn.com.obrevan.apdater;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.obrevan.R;
import cn.com.obrevan.entity.Comment;
import cn.com.obrevan.utils.StringUtils;

import java.util.List;

/**
 * The replies shown under one comment row of CommentAapter, one "name@target:content" line each.
 * Taps on a reply reach the row's ViewHolder through the reply list's item click listener.
 */
public class CommentReplyAapter extends BaseListAdapter {

	private Context mContext;
	private List<Comment> mData;
	private LayoutInflater mLayoutInflater;
	// 评论作者，回复他时不显示 "@名字"
	private String writerName;

	public CommentReplyAapter(Context context, List<Comment> data, CommentAapter commentAdapter,
			CommentAapter.ViewHolder viewHolder, int position, String writerName) {
		mContext = context;
		mData = data;
		this.writerName = writerName;
		mLayoutInflater = LayoutInflater.from(context);
		// When the comment has more replies than are listed here, the row shows its "view all"
		// link.
		if (Integer.valueOf(commentAdapter.mData.get(position).getComment_count()) > getCount()) {
			commentAdapter.showAllComment(viewHolder, position);
		}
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
		TextView mComment;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.comment_child, null);
		}
		// The row layout is a single TextView.
		mComment = (TextView) convertView;
		Comment comment = (Comment) getItem(position);
		StringBuffer sbStr = new StringBuffer(comment.getUserName() == null ? "" : comment.getUserName());
		// A reply to the comment's writer shows no "@name".
		if (!StringUtils.isEmpty(comment.getBy_userName()) && !comment.getBy_userName().equals(writerName)) {
			sbStr.append("@" + comment.getBy_userName());
		}
		sbStr.append(":");
		ForegroundColorSpan nameSpan = new ForegroundColorSpan(mContext.getResources().getColor(R.color.comment_user_name_color));
		SpannableStringBuilder builder = new SpannableStringBuilder(sbStr + (comment.getContent() == null ? "" : comment.getContent()));
		builder.setSpan(nameSpan, 0, sbStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mComment.setText(builder);
		return convertView;
	}

}
