/*
 * Adapts a list of Reply objects to rows of my_comment_item, caching each row's views in a
 * ViewHolder stored as the view tag so recycled rows skip the lookups. getView binds one reply: an
 * optional quoted-parent block, a name line, content, date and a source label. Tapping the source
 * label opens MainActivity with a Voice that carries only the reply's article id, under the extra
 * key "voice". The list is held by reference and can be swapped through setData or the public
 * field.
 */
package cn.com.obrevan.apdater;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.obrevan.R;
import cn.com.obrevan.entity.Reply;
import cn.com.obrevan.entity.Voice;
import cn.com.obrevan.ui.MainActivity;
import cn.com.obrevan.utils.StringUtils;

import java.util.List;

public class MyCommentAapter extends BaseListAdapter {
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	public List<Reply> mData;

	public MyCommentAapter(Context mContext, List<Reply> mData) {
		this.mContext = mContext;
		this.mData = mData;
		mLayoutInflater = LayoutInflater.from(mContext);
	}

    /**
     * Only swaps the reference; the list view shows the new rows once the adapter is notified of
     * the change.
     */
    public void setData(List<Reply> mData) {
        this.mData = mData;
    }

    @Override
	public void setBusyState(boolean isBusy) {
		super.setBusyState(isBusy);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows.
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

	public class ViewHolder {
		public TextView mCommentName;
		public TextView mContent;
		public TextView mCommentDate;
		public TextView mFromVoice;
		public View mParentView;
		public TextView mByUserName;
		public TextView mReplyContent;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.my_comment_item,
					null);
			mViewHolder = new ViewHolder();
			mViewHolder.mCommentName = (TextView) convertView
					.findViewById(R.id.comment_name);
			mViewHolder.mContent = (TextView) convertView
					.findViewById(R.id.content);
			mViewHolder.mCommentDate = (TextView) convertView
					.findViewById(R.id.comment_date);
			mViewHolder.mFromVoice = (TextView) convertView
					.findViewById(R.id.from_voice);
			mViewHolder.mParentView = convertView
					.findViewById(R.id.view_parent);
			mViewHolder.mByUserName = (TextView) convertView
					.findViewById(R.id.parent_user_name);
			mViewHolder.mReplyContent = (TextView) convertView
					.findViewById(R.id.parent_content);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		final Reply reply = (Reply) getItem(position);
        // Both branches set visibility because a recycled row may still show the previous reply's
        // parent block.
        if(reply.getParent() == null){
            mViewHolder.mParentView.setVisibility(View.GONE);
        }else{
            mViewHolder.mParentView.setVisibility(View.VISIBLE);
            mViewHolder.mByUserName.setText(reply.getParent().getUserName());
            mViewHolder.mReplyContent.setText(reply.getParent().getContent());
        }


		// Shows the plain user name when by_userName is empty or names the same person; otherwise
		// joins them, e.g. by_userName "A" and userName "B" give "A@B".
		if (StringUtils.isEmpty(reply.getBy_userName()) || reply.getBy_userName().equals(reply.getUserName())){
			mViewHolder.mCommentName.setText(reply.getUserName());
		}else{
			mViewHolder.mCommentName.setText(reply.getBy_userName() + "@" + reply.getUserName());
		}
		mViewHolder.mContent.setText(reply.getContent());
		mViewHolder.mCommentDate.setText(reply.getDateTmp());
		mViewHolder.mFromVoice.setText("来自: " + reply.getTitle());
		// A new listener is set on every bind so the click uses this row's reply, not the one the
		// recycled view first held.
		mViewHolder.mFromVoice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
					Intent mIntent = new Intent(mContext,MainActivity.class);
					// Only the id is set on this Voice, so MainActivity gets no title or audio URL
					// from here.
					Voice mVoice =new Voice();
					mVoice.setId(reply.getArticle_id());
				    mIntent.putExtra("voice",mVoice);
				    mContext.startActivity(mIntent);
			}
		});
		return convertView;
	}

}
